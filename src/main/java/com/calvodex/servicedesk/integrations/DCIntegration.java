/*
 * Handles tool actions that the framework sends in the HTML data JSON, and answers each with a
 * result JSON whose "sdp_status" field tells the client what happened. execute branches on the
 * "action" string. Most computer actions first resolve the workstation through
 * getComputerAvailabeStatus, which checks the local asset tables and then queries the remote
 * server by full name and by domain plus short name. They then call a remote API and copy its
 * outcome into the result. Template actions also write ExternalTask rows tied to the work order.
 * The static API key and API version fields are shared by every call and can be changed by any of
 * them.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import java.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework hands each call an ExecutorData and uses the JSONObject that execute returns. All
 * per-call data lives in local variables; only the static fields below carry state from one call
 * to the next.
 */
public class DCIntegration extends DefaultActionInterface {
    /**
     * Lazily built shared instance: the first getInstance call creates it, and later calls return
     * that same object.
     */
    private static DCIntegration dcIntegration=null;
    public static DCIntegration getInstance(){
        if(dcIntegration == null){
            dcIntegration = new DCIntegration();
        }
        return dcIntegration;
    }
    private static Logger logger = Logger.getLogger(DCIntegration.class.getName());
    /**
     * desktopCentralAPI is the per-user key sent raw in the Authorization header by
     * getResponseFromDC(String), by the power and wake POSTs, and by the lookups in
     * getComputerAvailabeStatus. It stays null until getComputersforId or a lookup retry fills it.
     * desktopCentralAPIVersion is put into every "/api/<version>/" path; it starts at "1.3" and
     * getDesktopCentralAPIVersion rewrites it from the server build number.
     */
    public static String desktopCentralAPI = null,desktopCentralAPIVersion="1.3";

    /**
     * Fills a single resultJson as the branches run and returns it. The outer catch logs any
     * exception and returns whatever had been put so far, so a failure part way through can yield
     * an object with no sdp_status at all. Each action string matches only one branch, even where
     * a chain restarts with a plain if.
     */
    public JSONObject execute(ExecutorData data) throws Exception{
        JSONObject resultJson = new JSONObject();
        try{
            JSONObject dataJson = data.getHtmlDataJson();
            // getString throws when a key is absent, and so do the reads that follow. A missing
            // "action" or "requestId" therefore ends in the outer catch with an empty result,
            // whatever the action was.
            String action = dataJson.getString("action");
            Long userIdforSDP =  ServiceDeskUtil.getInstance().getUserId();
            // The user name and domain are read for every action, but only getComputersforId puts
            // them in the result, when it reports that the user has no remote account.
            String userNameforSDP= HdServiceDeskUtil.getInstance().getUserName(userIdforSDP);
            String domainNameforSDP= ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
            String requestID = dataJson.getString("requestId");

            if(action.equalsIgnoreCase("chat")){
                String workstationNameforDC = dataJson.getString("computerName");
                String requestId =  dataJson.getString("requestId");
                String notesText;
                {
                    notesText = action + " action has been successfully initiated for <b>" + workstationNameforDC + "</b>"+" using Desktop Central";
                }
            }
            // Resolves the computer first and only then asks the remote server which users are
            // signed in to it. Both steps use the shared desktopCentralAPI key.
            if(action.equalsIgnoreCase("getChatUsers")) {
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,desktopCentralAPI,requestID);
                String resource_id = null, computerLiveStatus = null;
                // The lookup returns one of three shapes. It may hold resource_id and
                // computer_live_status for a found computer, an sdp_status for a customer or user
                // problem, or neither when nothing matched or the lookup failed. This if/else-if
                // chain handles the three in that order.
                if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    // Only the exact string "1" counts as live. Any other value, such as "0" or
                    // "2", sends the user to "computerisnotlive" without any further remote call.
                    if (computerLiveStatus != null && computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/userManagement/users/getUsersforComputer?resourceId=" + resource_id;
                        // getServletURL receives the request id so that the helper can adjust the
                        // path for this request. The live-computer actions pass false; the
                        // template calls pass true.
                        servletURL = DCCommonUtil.getInstance().getServletURL(servletURL,Long.parseLong(requestID),false);
                        String response=getResponseFromDC(servletURL);
                        JSONObject responsefromDC=new JSONObject(response);
                        JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                        JSONObject userJSON=responseJSON.getJSONObject("users");
                        // The server reports "no users" as a MESSAGE inside the users object
                        // instead of an array. Only that exact sentence, compared without regard
                        // to case, gives the early return; any other MESSAGE falls through to the
                        // array lookup below.
                        if(userJSON.has("MESSAGE")){
                            String errorMessage = userJSON.getString("MESSAGE");
                            if(errorMessage.equalsIgnoreCase("User is not available for that computer")){
                                resultJson.put("sdp_status", "User is not available for that computer");
                                return resultJson;
                            }
                        }
                        JSONObject resuljs=new JSONObject();
                        // The users array is keyed by the computer's resource id as a string, so
                        // the same resource_id that came from the lookup is used as the key here.
                        JSONArray userArray = userJSON.getJSONArray(resource_id);
                        if(userArray.length()>0) {
                            try {
                                int i =0;

                                // Runs until getJSONObject throws past the end of the array
                                while (userArray.getJSONObject(i) != null) {
                                    // Each user is keyed by display name in resuljs. If two
                                    // entries share a name, the later one replaces the earlier
                                    // one, so the map can hold fewer users than the array.
                                    JSONObject value = userArray.getJSONObject(i);
                                    String userId = value.get("resourceID").toString();
                                    String userName = value.getString("name");
                                    HashMap map = new HashMap();
                                    map.put("userresourceId", userId);
                                    map.put("username", userName);
                                    resuljs.put(userName, map);
                                    i++;
                                }
                            } catch (Exception e) {
                                // An error thrown while reading an entry is only logged. The
                                // status and the users gathered before the error are still
                                // returned below.
                                logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP" + e);
                            }
                            // The flag comes from the raw array length, not from the number of
                            // keys in resuljs. For example, an array of one user gives
                            // "onlyoneuser" and an array of three gives "success". An empty array
                            // puts neither status nor list.
                            if (userArray.length() == 1) {
                                resultJson.put("sdp_status", "onlyoneuser");
                            } else {
                                resultJson.put("sdp_status", "success");
                            }
                            resultJson.put("computerList",                                         resuljs);
                        }
                    }
                    else {
                        resultJson.put("sdp_status", "computerisnotlive");
                    }
                }
                else if(computerStatus.has("sdp_status")){
                    String sdpStatus = computerStatus.getString("sdp_status");
                    String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                    if(status.equalsIgnoreCase("Customer_ID_isnotassociated")){
                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                        resultJson.put("sdp_customer", customerName);
                    }
                    resultJson.put("sdp_status",status);
                }
                else{
                    resultJson.put("sdp_status", "computernotavailable");
                }
            }

            else if(action.equalsIgnoreCase("remotecontrol")){
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,desktopCentralAPI,requestID);
                String resource_id = null, computerLiveStatus = null;
                if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    String requestId = dataJson.getString("requestId");
                    // Here computerLiveStatus comes straight from the lookup's toString of the
                    // value, so it is never null when resource_id is present.
                    if (computerLiveStatus.equalsIgnoreCase("1")){
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/remotecontrol/computers/connect?resource_id=" + resource_id+"&sdp_ticket_id="+requestId;
                        servletURL = DCCommonUtil.getInstance().getServletURL(servletURL,Long.parseLong(requestID),false);
                        String response=getResponseFromDC(servletURL);
                        JSONObject responsefromDC=new JSONObject(response);
                        String success = responsefromDC.getString("status");
                        // On success the client receives the connection URI as "rds_uri" and the
                        // numeric connection id as a string. getRemoteControlHistory expects that
                        // same id in its "connectionid" field.
                        if(success.equalsIgnoreCase("success")) {
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONObject remoteControlJSON = responseJSON.getJSONObject("computers");
                            if(remoteControlJSON != null) {
                                String url = remoteControlJSON.getString("connection_uri");
                                String connectionid=remoteControlJSON.get("connection_id").toString();
                                resultJson.put("sdp_status", "success");
                                resultJson.put("rds_uri", url);
                                resultJson.put("connection_id", connectionid);
                            }
                        } else {
                            // On failure error_description is copied for display. If the response
                            // has no such field, getString throws and the outer catch returns the
                            // result with sdp_status already "failed".
                            resultJson.put("sdp_status", "failed");
                            String errorDesc = responsefromDC.getString("error_description");
                            resultJson.put("errorDesc", errorDesc);
                        }
                    }
                    else {
                        resultJson.put("sdp_status", "computerisnotlive");
                    }
                }
                else if(computerStatus.has("sdp_status")){
                    String sdpStatus = computerStatus.getString("sdp_status");
                    String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                    if(status.equalsIgnoreCase("Customer_ID_isnotassociated")){
                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                        resultJson.put("sdp_customer", customerName);
                    }
                    resultJson.put("sdp_status",status);
                }
                else{
                    resultJson.put("sdp_status", "computernotavailable");
                }
            }
            else if(action.equalsIgnoreCase("system manager")){
                String workstationNameforDC = dataJson.getString("computerName");
                String requestId = dataJson.getString("requestId");
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,desktopCentralAPI,requestID);
                String resource_id = null, computerLiveStatus = null;
                if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")){
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/sysmanager/computers/connect?resource_id=" + resource_id;
                        servletURL = DCCommonUtil.getInstance().getServletURL(servletURL,Long.parseLong(requestID),false);
                        String response=getResponseFromDC(servletURL);
                        JSONObject responsefromDC=new JSONObject(response);
                        String success = responsefromDC.getString("status");
                        if(success.equalsIgnoreCase("success")) {
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONObject systemManagerJSON = responseJSON.getJSONObject("computers");
                            if(systemManagerJSON != null) {
                                String url = systemManagerJSON.getString("system_manager_uri");
                                url = url + ("&isPlugInMode=true");
                                resultJson.put("sdp_status", url);
                                String notesText = action + " action has been successfully initiated for <b>" + workstationNameforDC + " </b>using Desktop Central";
                            }
                        } else {
                            resultJson.put("sdp_status", "failed");
                            String errorDesc = responsefromDC.getString("error_description");
                            resultJson.put("errorDesc", errorDesc);
                        }
                    }
                    else {
                        resultJson.put("sdp_status", "computerisnotlive");
                    }
                }
                else if(computerStatus.has("sdp_status")){
                    String sdpStatus = computerStatus.getString("sdp_status");
                    String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                    if(status.equalsIgnoreCase("Customer_ID_isnotassociated")){
                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                        resultJson.put("sdp_customer", customerName);
                    }
                    resultJson.put("sdp_status",status);
                }
                else{
                    resultJson.put("sdp_status", "computernotavailable");
                }
            }

            else if (action.equalsIgnoreCase("lock") || action.equalsIgnoreCase("shutdown") || action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("standby")|| action.equalsIgnoreCase("Hibernate")) {
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,desktopCentralAPI,requestID);
                String resource_id = null, computerLiveStatus = null;
                if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    String requestId = dataJson.getString("requestId");
                    // The JSON body is built from the request id and the resolved resource_id
                    // before the liveness check, so it is built even when the computer turns out
                    // not to be live.
                    String requestBody = DCCommonUtil.getInstance().setDCRequestBody(requestID,resource_id);
                    if (computerLiveStatus.equalsIgnoreCase("1")){
                        action = action.toLowerCase();
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/remoteshutdown/computers/"+action+"/";
                        // These POSTs use the base URL from getMEAppURL, while getResponseFromDC
                        // uses DCAPIChannel's base URL. Both must point at the same server for the
                        // key to be accepted.
                        String URL  = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
                        HttpClient httpClient = new HttpClient();
                        PostMethod method = new PostMethod(URL + servletURL);

                        // With a null charset, HttpClient chooses the encoding for the JSON body
                        // itself.
                        StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/json", null);

                        method.setFollowRedirects(false);
                        method.addRequestHeader("Authorization", desktopCentralAPI);
                        method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
                        method.setRequestEntity(entity);
                        method.setFollowRedirects(false);
                        httpClient.executeMethod(method);
                        String response = method.getResponseBodyAsString();
                        // The body has already been read into a string, so the connection can go
                        // back to HttpClient before the JSON is parsed.
                        method.releaseConnection();
                        JSONObject toolsJSON=new JSONObject(response);
                        // The remote reply must contain "status"; a reply without it throws here
                        // and ends in the outer catch.
                        String status = toolsJSON.getString("status");
                        if(status.equalsIgnoreCase("success")) {
                            resultJson.put("sdp_status", "success");
                            String notesText = action + " action has been successfully initiated for <b>" + workstationNameforDC + "</b> using Desktop Central";
                        } else {
                            resultJson.put("sdp_status", "failed");
                            String errorDesc = toolsJSON.getString("error_description");
                            resultJson.put("errorDesc", errorDesc);
                        }
                    }
                    else {
                        resultJson.put("sdp_status", "computerisnotlive");
                    }
                }
                else if(computerStatus.has("sdp_status")){
                    String sdpStatus = computerStatus.getString("sdp_status");
                    String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                    if(status.equalsIgnoreCase("Customer_ID_isnotassociated")){
                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                        resultJson.put("sdp_customer", customerName);
                    }
                    resultJson.put("sdp_status",status);
                }
                else{
                    resultJson.put("sdp_status", "computernotavailable");
                }
            }
            else if (action.equalsIgnoreCase("wakeonlan")) {
                String resourceId = dataJson.get("resourceId").toString();
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,desktopCentralAPI,requestID);
                String resource_id = null, computerLiveStatus = null;
                if(computerStatus.has("resource_id") && computerStatus.has("computer_live_status")){
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    String requestId = dataJson.getString("requestId");
                    String requestBody = DCCommonUtil.getInstance().setDCRequestBody(requestID,resource_id);
                    // The wake request is sent only when the lookup reports the computer as live
                    // ("1"); otherwise the result is "computerisnotlive", as with the other
                    // actions.
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/wakeonlan/computers/wake/";
                        String URL  = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
                          HttpClient httpClient = new HttpClient();
                            PostMethod method = new PostMethod(URL + servletURL);

                            StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/json", null);

                            method.setFollowRedirects(false);
                            method.addRequestHeader("Authorization", desktopCentralAPI);
                            method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
                            method.setRequestEntity(entity);
                            method.setFollowRedirects(false);
                            httpClient.executeMethod(method);
                            String response = method.getResponseBodyAsString();
                            JSONObject wolJSON=new JSONObject(response);
                            String status = wolJSON.getString("status");
                            if(status.equalsIgnoreCase("success")) {
                                resultJson.put("sdp_status", "success");

                                {
                                    String notesText = action + " action has been successfully initiated for <b>" + workstationNameforDC + "</b>  using Desktop Central";
                                }
                            }
                            else {
                                resultJson.put("sdp_status", "failed");
                                String errorDesc = wolJSON.getString("error_description");
                                resultJson.put("errorDesc", errorDesc);
                            }

                    }
                    else {
                        resultJson.put("sdp_status", "computerisnotlive");
                    }
                }
                else if(computerStatus.has("sdp_status")){
                    String sdpStatus = computerStatus.getString("sdp_status");
                    String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                    if(status.equalsIgnoreCase("Customer_ID_isnotassociated")){
                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                        resultJson.put("sdp_customer", customerName);
                    }
                    resultJson.put("sdp_status",status);
                }
                else{
                    resultJson.put("sdp_status", "computernotavailable");
                }
            }

            else if(action.equalsIgnoreCase("getComputersforId")){
                boolean isServerRunning = false;
                int compatablity = 0;
                boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                // If any of these three calls throws, isServerRunning stays false and compatablity
                // stays 0, so the user sees a server_down status. The API version then keeps its
                // previous value.
                try {
                    isServerRunning = DCUtil.getInstance().testDCConnection();
                    compatablity = DCCommonUtil.getInstance().getDCBuildNumber();
                    getDesktopCentralAPIVersion(compatablity);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting the DC server details", e);
                }
                // Only the exact string "false" counts as an invalid key. A null result from the
                // validation falls through to the later checks.
                String isValidAPIKey = DCUtil.getInstance().requestValidateAPIKey();
                // API key status check
                if(isValidAPIKey != null && isValidAPIKey.equals("false")){
                    if(isAdmin){
                        resultJson.put("sdp_status","admin_auth_failed");
                    }else{
                        resultJson.put("sdp_status","auth_failed");
                    }
                }else {
                    if (!isServerRunning) {
                        if (isAdmin) {
                            resultJson.put("sdp_status", "admin_server_down");
                        } else {
                            resultJson.put("sdp_status", "server_down");
                        }
                    }
                    else {
                        // Builds below 100316 are rejected. For example, build 100315 gives
                        // "incompatiable", while 100316 continues on to the key step.
                        if (compatablity < 100316) {
                            if (isAdmin) {
                                resultJson.put("sdp_status", "admin_incompatiable");
                            } else {
                                resultJson.put("sdp_status", "incompatiable");
                            }
                        }
                        else {
                            // The first call fetches the user's key from the server and caches it
                            // under "DESKTOPCENTRAL_API". Later calls, which find the static field
                            // already set, replace it with the cached value, so a cache update by
                            // any caller takes effect here.
                            if (desktopCentralAPI == null) {
                                desktopCentralAPI = getAPIKeyforUser();
                                SDCacheUtil.addToCache("DESKTOPCENTRAL_API", desktopCentralAPI, null);

                            } else {
                                desktopCentralAPI = (String) SDCacheUtil.getFromCache("DESKTOPCENTRAL_API");
                            }
                            // getAPIKeyforUser returns this exact sentence when the remote server
                            // has no matching user. The client then gets the user and domain names
                            // so it can show whose account is missing.
                            if (desktopCentralAPI != null && desktopCentralAPI.equalsIgnoreCase("User is not DesktopCentral")) {

                                resultJson.put("userName", userNameforSDP);
                                // A domain of "-" marks a local login, and it is shown as "Local
                                // Authentication" rather than as a dash.
                                if (domainNameforSDP.equalsIgnoreCase("-")) {
                                    domainNameforSDP = "Local Authentication";
                                }
                                resultJson.put("domainName", domainNameforSDP);
                                if (isAdmin) {
                                    resultJson.put("sdp_status", "adminusernot available");

                                } else {
                                    resultJson.put("sdp_status", "usernot available");

                                }
                            } else {
                                dataJson.getString("requestId");
                                HashMap workstationmap = new HashMap();
                                JSONObject citoWorkorderID = new JSONObject();
                                // Starts from the assets linked to this work order. Each one is
                                // resolved to a workstation id by name, because the asset JSON
                                // gives only "id" and "text".
                                JSONArray ciList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(Long.valueOf(requestID));
                                JSONArray computerList = new JSONArray();
                                int size = ciList.length();
                                // "toolAction" is read even when no assets are linked, so it is
                                // required for this action.
                                String toolsAction = dataJson.getString("toolAction");
                                if(size>0){
                                    for (int i = 0; i < size; i++) {
                                        JSONObject ciJSON = ciList.getJSONObject(i);
                                        String workstationId = ciJSON.get("id").toString(); //NO I18N
                                        String workstationName = ciJSON.getString("text"); //NO I18N
                                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                                        Boolean mspcheck = DCCommonUtil.getInstance().needMspCheck(Long.parseLong(requestID),workstationID);
                                        String osName = AssetUtil.getInstance().getOSName(workstationID.longValue());
                                        String os = "notaccepted"; //NO I18N
                                        // OS filter: any OS passes for Remotecontrol; Wakeonlan,
                                        // Chat and System Manager need "windows" in the OS name;
                                        // every other tool accepts "windows" or "mac". The match
                                        // is a lowercase substring test, so "Mac OS X 10.15"
                                        // passes for shutdown but not for Chat. A null OS name
                                        // passes only for Remotecontrol.
                                        if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                                            os = "accepted"; //NO I18N
                                        } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                                            if (osName != null && osName.toLowerCase().contains("windows")) { //NO I18N
                                                os = "accepted"; //NO I18N
                                            }
                                        } else {
                                            if (osName != null && (osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("mac"))) { //NO I18N
                                                os = "accepted"; //NO I18N
                                            }
                                        }
                                        // A computer is kept only when its OS is accepted and
                                        // needMspCheck returns false. needMspCheck receives the
                                        // request id along with the workstation id.
                                        if (os.equalsIgnoreCase("accepted") && !mspcheck) {
                                            JSONObject jobj= new JSONObject();
                                            jobj.put("id",workstationId);
                                            jobj.put("text",workstationName);
                                            computerList.put(jobj);
                                        }
                                    }
                                }
                                // size now counts the filtered list. With zero matches no
                                // sdp_status is put, and the client receives only an empty
                                // "workstationnames" object.
                                size = computerList.length();
                                // With exactly one usable computer, the client is told "onlyone"
                                // and gets its asset id and name, so it can act without asking the
                                // user to choose.
                                if (size == 1) {
                                    JSONObject ciJSON = computerList.getJSONObject(0);
                                    String workstationId = ciJSON.get("id").toString();
                                    String workstationName = ciJSON.getString("text");
                                    Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                                    String osname = CommonAssetUtil.getInstance().getOSName(workstationID.longValue());
                                    workstationmap.put("workstationID", workstationId);
                                    workstationmap.put("ComputerName", workstationName);
                                    citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                                    resultJson.put("sdp_status", "onlyone");
                                } else if (size > 1) {
                                    for (int i = 0; i < size; i++) {
                                        JSONObject ciJSON = computerList.getJSONObject(i);
                                        String workstationId = ciJSON.get("id").toString(); //NO I18N
                                        String workstationName = ciJSON.getString("text"); //NO I18N
                                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                                        String osname = AssetUtil.getInstance().getOSName(Long.valueOf(workstationId));
                                        workstationmap.put("ComputerName", workstationName);
                                        workstationmap.put("resourceId", workstationID);
                                        citoWorkorderID.put(String.valueOf(workstationId), workstationmap);

                                        resultJson.put("sdp_status", "morethanone");
                                    }
                                }
                                resultJson.put("workstationnames", citoWorkorderID);
                            }
                        }
                    }
                }
            }

            else if (action.equalsIgnoreCase("getComputersMapped")) {
                dataJson.getString("requestId");
                HashMap workstationmap=new HashMap();
                JSONObject citoWorkorderID = new JSONObject();
                JSONArray ciList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(Long.valueOf(requestID));
                int size = ciList.length();
                for (int i = 0; i < size; i++) {
                    JSONObject ciJSON = ciList.getJSONObject(i);
                    String workstationId = ciJSON.get("id").toString(); //NO I18N
                    String workstationName = ciJSON.getString("text"); //NO I18N
                    Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                    Boolean mspcheck = DCCommonUtil.getInstance().needMspCheck(Long.parseLong(requestID),workstationID);
                    if (!mspcheck) {
                        workstationmap.put("ComputerName", workstationName);
                        workstationmap.put("resourceId", workstationID);
                        citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                    }
                }
                resultJson.put("computerList",citoWorkorderID);
            }

             else if (action.equalsIgnoreCase("getComputers")) {
                String searchString= dataJson.getString("searchString");
                String toolsAction = dataJson.getString("toolAction");
                SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 2));
                workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                Criteria osCrit= null;
                Criteria searchCrit=new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),searchString,12,false);
                if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                    osCrit = null;
                } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                    osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", 12, false); //NO I18N
                } else {
                    osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", 12, false); //NO I18N
                    Criteria macCrit=new Criteria(Column.getColumn("OsInfo","OSNAME"),"mac",12,false);//NO I18N
                    osCrit=osCrit.or(macCrit);
                }
                searchCrit=searchCrit.and(osCrit);
                workstationQuery.setCriteria(searchCrit);
                workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo","WORKSTATIONID"),true));
                DataObject resultDO = DataAccessUtil.getInstance().get(workstationQuery);
                LinkedHashMap map = new LinkedHashMap();
                Iterator iter = resultDO.getRows("SystemInfo");
                JSONObject resuljs = new JSONObject();
                while (iter.hasNext()) {
                    Row softwareRow = (Row) iter.next();
                    Long workstationID = (Long) softwareRow.get("WORKSTATIONID");
                    // needMspCheck runs once per returned row, using the request id from the
                    // input, and drops the rows it flags.
                    Boolean mspcheck = DCCommonUtil.getInstance().needMspCheck(Long.parseLong(requestID),workstationID);
                    if (!mspcheck) {
                        map.put("ComputerName", (String)softwareRow.get("WORKSTATIONNAME"));
                        map.put("resourceId", (Long)softwareRow.get("WORKSTATIONID"));
                        resuljs.put(((Long) softwareRow.get("WORKSTATIONID")).toString(),map);

                    }
                }
                resultJson.put("computerList",                                         resuljs);
            }




            // Turns the recorded session for a connection id into an HTML note. Only the first
            // history entry is read, and an empty history array throws at getJSONObject(0), which
            // the outer catch logs.
            if (action.equalsIgnoreCase("getRemoteControlHistory")){
                String connectionid= dataJson.get("connectionid").toString();
                String servletURL = "/api/"+desktopCentralAPIVersion+"/remotecontrol/history?connidfilter=" + connectionid;
                servletURL = servletURL = DCCommonUtil.getInstance().getServletURL(servletURL,Long.parseLong(requestID),false);
                // URL is used below only as the prefix for the session-video link.
                String URL  = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
                String response=getResponseFromDC(servletURL);
                JSONObject responsefromDC=new JSONObject(response);
                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                JSONArray historyArray = responseJSON.getJSONArray("history");
                JSONObject value = historyArray.getJSONObject(0);
                String computer_name = value.getString("computer_name");
                String endTime = value.get("end_time").toString();
                String startingTime = value.get("start_time").toString();
                String time_duration = value.get("time_duration").toString();
                // A duration of "0" is shown as "1", so a session shorter than the server's unit
                // never reads "0mins". For example, a duration of "0" is rendered as "1mins".
                if(time_duration.equalsIgnoreCase("0")){
                    time_duration = "1";
                }
                Long startTime,endingTime;
                // start_time and end_time are read as epoch milliseconds and then formatted with
                // the current user's own date-format pattern.
                startTime = Long.valueOf(startingTime);
                endingTime = Long.valueOf(endTime);
                String timeZoneCode = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
                startingTime = new SimpleDateFormat(timeZoneCode).format(new Date(startTime));
                endTime = new SimpleDateFormat(timeZoneCode).format(new Date(endingTime));
                String filePath = value.getString("file_path");
                String notestext = "";
                // The video link depends on the file path. A path containing "server-data" is cut
                // from "\\server-data" onward and put after the base URL. For example,
                // "D:\\data\\server-data\\rec.mp4" becomes URL + "\\server-data\\rec.mp4". An
                // "actionToCall" path is appended whole after a backslash and opens in a new tab.
                // Any other path gives a note with no link.
                if(filePath.contains("server-data")){
                    String indexdata = "\\server-data"; //NO I18N
                    int serverDataIndex = filePath.indexOf(indexdata);
                    filePath=filePath.substring(serverDataIndex);
                    filePath=URL+filePath;
                    notestext="Remote Control Successfully Initiated using Desktop Central.</br> <table><tr><td><b>ComputerName </b></td><td>: "+computer_name+"</td></tr><tr><td><b>StartingTime </b></td><td>: "+startingTime+"</td></tr><tr><td><b>EndingTime </b></td><td>: "+endTime+"</td></tr><tr><td><b>TotalTime </b></td><td>: "+time_duration+"mins</td></tr></br><tr><td>Session Video <a href="+filePath+">click here</a> to download</td></tr></table>";
                }
                else if (filePath.contains("actionToCall")){
                    filePath = URL+"\\"+filePath;
                    notestext="Remote Control Successfully Initiated using Desktop Central.</br> <table><tr><td><b>ComputerName </b></td><td>: "+computer_name+"</td></tr><tr><td><b>StartingTime </b></td><td>: "+startingTime+"</td></tr><tr><td><b>EndingTime </b></td><td>: "+endTime+"</td></tr><tr><td><b>TotalTime </b></td><td>: "+time_duration+"mins</td></tr></br><tr><td>Session Video <a href="+filePath+" target=\"_blank\">click here</a> to download</td></tr></table>";

                }
                else {
                    notestext = "Remote Control Successfully Initiated using Desktop Central.</br>  <table><tr><td><b>ComputerName </b></td><td>: "+computer_name+"</td></tr><tr><td><b>StartingTime </b></td><td>: "+startingTime+"</td></tr><tr><td><b>EndingTime </b></td><td>: "+endTime+"</td></tr><tr><td><b>TotalTime </b></td><td>: "+time_duration+"mins</td></tr></table>";
                }
                String requestId =  dataJson.getString("requestId");

            }


// get the userList to mapped with domain values
            if (action.equalsIgnoreCase("getUserList")) {
                // Lists logins whose names match searchString. getUserListquery and getAccountCrit
                // further restrict the query, the domain column is compared with "-", and the rows
                // are sorted by domain. Each user is keyed by LOGIN_ID, so duplicate login names
                // still appear as separate entries.
                String searchString= dataJson.getString("searchString");
                SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                userQuery = DCCommonUtil.getInstance().getUserListquery(userQuery);
                Criteria domainCrit= new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),"-",1);
                Criteria searchCrit=new Criteria(Column.getColumn("AaaLogin","NAME"),searchString,10,false);
                domainCrit=domainCrit.and(searchCrit);
                domainCrit= DCCommonUtil.getInstance().getAccountCrit(domainCrit,Long.parseLong(requestID));
                userQuery.setCriteria(domainCrit);
                userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin","DOMAINNAME"), true));
                DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                Iterator userIter = userDO.getRows("AaaLogin");
                JSONObject userNameJson=new JSONObject();
                while (userIter.hasNext()) {
                    final Row userNameRow = ((Row) userIter.next());
                    HashMap<String,String> usernameMap = new HashMap<String,String>();
                    final String userName = (String) userNameRow.get("NAME");
                    final Long userID = (Long) userNameRow.get("LOGIN_ID");
                    usernameMap.put("userName",userName);
                    usernameMap.put("userNameid",String.valueOf(userID));
                    userNameJson.put(String.valueOf(userID),usernameMap);
                }
                resultJson.put("usernamelist",userNameJson);
            }
            // get Workstationlist

            else if (action.equalsIgnoreCase("getWorkstationlist")) {
                String searchString = dataJson.getString("searchString");
                // The client sends an OS code: "1" becomes windows, "2" becomes mac and "3"
                // becomes Ubuntu. Any other value is used as the OS-name filter text itself, so
                // "4" filters on OS names matching "4".
                String osType = dataJson.get("ostype").toString();
                if(osType.equalsIgnoreCase("1")){
                    osType="windows";
                }
                else if(osType.equalsIgnoreCase("2")){
                    osType="mac";
                }else if(osType.equalsIgnoreCase("3")){
                    osType="Ubuntu";
                }
                SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 2));
                // getWorkstationListQuery may add to the joined query before the columns and
                // criteria are set. The account restriction from getAccountCrit is then applied to
                // the combined name and OS criteria.
                workstationQuery = DCCommonUtil.getInstance().getWorkstationListQuery(workstationQuery);
                workstationQuery.addSelectColumn(Column.getColumn("SystemInfo","*"));
                workstationQuery.addSelectColumn(Column.getColumn("OsInfo","*"));
                Criteria osCrit = new Criteria(Column.getColumn("OsInfo","OSNAME"),osType, 12,false);
                Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),searchString,10,false);
                searchCrit = searchCrit.and(osCrit);
                searchCrit = DCCommonUtil.getInstance().getAccountCrit(searchCrit,Long.parseLong(requestID));
                workstationQuery.setCriteria(searchCrit);
                workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                DataObject result = DataAccessUtil.getInstance().get(workstationQuery);
                Iterator workstationIter = result.getRows("SystemInfo");
                JSONObject workstationJson=new JSONObject();
                while(workstationIter.hasNext()){
                    final Row workstationRow=(Row)workstationIter.next();
                    HashMap<String,String> workstationmap= new HashMap<String,String>();
                    final String workstationName = (String) workstationRow.get("WORKSTATIONNAME");
                    final Long workstationid=(Long)workstationRow.get("WORKSTATIONID");
                    workstationmap.put("WorkstationName",workstationName);
                    workstationmap.put("Workstationid",String.valueOf(workstationid));
                    workstationJson.put(String.valueOf(workstationid),workstationmap);
                }
                resultJson.put("workstationlist",workstationJson);
            }



            //sending the request and getting the response to and from Desktop Central for template action
            else  if(action.equalsIgnoreCase("TemplateAction")){
                // Deploys a configuration template to a single computer or to a user, whichever
                // the input names. The workstation wins whenever it is not empty. All six input
                // fields are required, so getString throws and skips the branch when one is
                // missing.
                String userNameforDC=dataJson.getString("userName");
                String workstationNameforDC=dataJson.getString("workstation");
                String templateid=dataJson.getString("templateid");
                String template=dataJson.getString("template");
                String isClosed=dataJson.getString("isclose");
                String requestId=dataJson.getString("requestId");
                String domainName=null,osname=null;
                try{
                    String installationstatus=null;
                    /*
                     * check the domain of target workstation is exist or not
                     * */
                    if(workstationNameforDC!=null && !workstationNameforDC.equalsIgnoreCase("")){
                        SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo")); //NO I18N
                        sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*")); //NO I18N
                        sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*")); //NO I18N
                        sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*")); //NO I18N
                        sqlImpl.addJoin(new Join("SystemInfo","SystemInfoDomain",new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},2));  //NO I18N
                        sqlImpl.addJoin(new Join("SystemInfoDomain","DomainInfo",new String[]{"DOMAINID"},new String[]{"DOMAINID"},2)); //NO I18N
                        sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2, false));

                        DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
                        if (domainObject != null) {
                            final Iterator it = domainObject.getRows("DomainInfo"); //NO I18N
                            while (it.hasNext()) {
                                final Row domain = (Row) it.next();
                                domainName = (String) domain.get("DOMAINNAME"); //NO I18N
                            }
                        }
                        String response = getComputerStatus(domainName, workstationNameforDC, null, true,requestID);
                        JSONObject responsefromDC = new JSONObject(response);
                        JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                        JSONArray responseArray = responseJSON.getJSONArray("computers");
                        if(responseArray.length()>0){
                            JSONObject value = responseArray.getJSONObject(0);
                            installationstatus = value.get("installation_status").toString();
                            domainName = value.getString("domain_netbios_name");
                            osname = value.getString("os_name");
                            // The short name is what the domain-based query and the deployment
                            // target use. For example, "PC01.corp.local" becomes "pc01". A name
                            // that starts with a dot (index 0) is not trimmed.
                            int index = workstationNameforDC.toLowerCase().indexOf(".");
                            if(index>0){
                                workstationNameforDC = workstationNameforDC.toLowerCase().substring(0,index);
                            }
                        }
                        else {
                            // When the full-name query finds nothing, the computer is looked up
                            // again by domain plus short name, with "-" standing in when no local
                            // domain was found. An empty second answer ends the action with
                            // "computernotavailable".
                            if(domainName==null){domainName = "-";}

                            int index = workstationNameforDC.toLowerCase().indexOf(".");
                            if(index>0){
                                workstationNameforDC = workstationNameforDC.toLowerCase().substring(0,index);
                            }
                                response = getComputerStatusfromdomain(domainName, workstationNameforDC, null, true,requestID);
                                responsefromDC = new JSONObject(response);
                                responseJSON = responsefromDC.getJSONObject("message_response");
                                responseArray = responseJSON.getJSONArray("computers");
                                if(responseArray.length()<=0){
                                    resultJson.put("sdp_status", "computernotavailable");
                                    return resultJson;
                                }
                                else {
                                    JSONObject value = responseArray.getJSONObject(0);
                                    domainName = value.getString("domain_netbios_name");
                                    installationstatus = value.get("installation_status").toString();
                                    osname = value.getString("os_name");
                                }
                            }
                    }
                    else{
                        // For a user target, the domain comes from the local login whose name
                        // equals the input user name, last row winning. The domain is then
                        // accepted only if the remote server lists at least one computer in it.
                        SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaLogin")); //NO I18N
                        sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "*")); //NO I18N
                        sqlImpl.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNameforDC, 2, false));

                        DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
                        if (domainObject != null) {
                            final Iterator iter = domainObject.getRows("AaaLogin"); //NO I18N
                            while (iter.hasNext()) {
                                final Row domainRow = (Row) iter.next();
                                domainName = (String) domainRow.get("DOMAINNAME"); //NO I18N
                            }
                        }
                        String response = checkDomain(domainName,requestID);
                        JSONObject responsefromDC = new JSONObject(response);
                        JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                        JSONArray responseArray = responseJSON.getJSONArray("computers");
                        if(responseArray.length()>0){
                            installationstatus = "domainexist";

                        }
                        else {
                            installationstatus = "domainnotavailable";
                        }
                    }
                    // Deployment goes ahead for a workstation whose installation status is
                    // anything but "23" or "21", or for a user whose domain check gave
                    // "domainexist". For example, a workstation with status "22" deploys, while
                    // "21" takes the else branch and gives "agentnotinstalled".
                    if( ((workstationNameforDC != null && ! workstationNameforDC.equalsIgnoreCase("")) && (! installationstatus.equalsIgnoreCase("23") ) &&  !installationstatus.equalsIgnoreCase("21") )|| ((userNameforDC != null && !userNameforDC.equalsIgnoreCase("") ) && installationstatus.equalsIgnoreCase("domainexist") ) ){
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        // The ExternalTask row is added first so that its TASKID can be read
                        // afterwards from externalRow and attached to every detail row and to the
                        // callback URL sent to the remote server.
                        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
                        Row externalRow = new Row("ExternalTask");
                        externalRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
                        externalRow.set("CREATEDBY", userId);
                        dataObject.addRow(externalRow);
                        dataObject = ResourcesUtil.getInstance().add(dataObject);
                        // Each detail is a separate name/value row built by addTaskDetails; the
                        // target row is "For Users" or "For Workstations" to match the branch
                        // taken.
                        dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Template Name", template));
                        dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Operation Type", "Deploy Configuration"));
                        dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", "Deploy Configuration"));
                        dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Type", "Deploy Configuration"));
                        if(userNameforDC!=null && !userNameforDC.equalsIgnoreCase("")){
                            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Users", userNameforDC));
                        }else {
                            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Workstations", workstationNameforDC));
                        }
                        Row taskRow = dataObject.getRow("ExternalTask");
                        Long taskId = (Long) dataObject.getFirstValue("ExternalTask", "TASKID");
                        new JSONObject();
                        JSONObject responseJson = new JSONObject();
                        // The target list takes the form
                        // [{"domains":[domain],"filter":{"type":"user" or
                        // "computer","values":[{"value":name,"domain":domain}]}}]. For example,
                        // workstation pc01 in CORP gives type "computer", value "pc01" and domain
                        // "CORP".
                        JSONArray targetJSONarray = new JSONArray();
                        JSONArray valueJSONarray = new JSONArray();
                        JSONObject filterJSONobject = new JSONObject();
                        JSONObject valuesJSONobject = new JSONObject();
                        JSONArray domainArray = new JSONArray();
                        domainArray.put(domainName);
                        responseJson.put("domains", domainArray);
                        if(userNameforDC!=null && !userNameforDC.equalsIgnoreCase("")){
                            valuesJSONobject.put("value", userNameforDC);
                            filterJSONobject.put("type", "user");
                        }
                        else {
                            filterJSONobject.put("type", "computer");
                            valuesJSONobject.put("value", workstationNameforDC);
                        }
                        valuesJSONobject.put("domain",domainName);
                        valueJSONarray.put(valuesJSONobject);
                        filterJSONobject.put("values", valueJSONarray);
                        responseJson.put("filter", filterJSONobject);
                        targetJSONarray.put(responseJson);
                        try {
                            // The remote "status" is stored as sdp_status before the details are
                            // read. colln_id and config_status must be present; if either is
                            // missing, the code throws after the status was set, and the generic
                            // "Exception" status below then overwrites it.
                            String response = deployConfig(taskId,templateid,osname,targetJSONarray,workstationNameforDC,requestID);
                            JSONObject responseJSON = new JSONObject(response);
                            String responsefromDC = responseJSON.getString("status");
                            resultJson.put("sdp_status", responsefromDC);
                            JSONObject messageResponse = responseJSON.getJSONObject("message_response");
                            JSONObject deploytemplate = messageResponse.getJSONObject("deploytemplate");
                            String collid=deploytemplate.get("colln_id").toString();
                            String configStatus= deploytemplate.get("config_status").toString();

                            // The work order is linked to the task only after the remote
                            // deployment answers. IS_CLOSE is set only for an exact "true" (any
                            // case) in the "isclose" field and is otherwise left unset.
                            Row mapper = new Row("WorkOrderToExternalTasks");
                            mapper.set("WORKORDERID", requestId);
                            mapper.set("TASKID", taskRow.get("TASKID"));
                            if(isClosed!=null && isClosed.equalsIgnoreCase("true")){
                                mapper.set("IS_CLOSE", Boolean.valueOf(true));
                            }
                            dataObject.addRow(mapper);
                                    ResourcesUtil.getInstance().update(dataObject);
                                    // The collection id and remote status go into a new data
                                    // object, so they are stored in a separate add after the
                                    // work-order link has been saved.
                                    DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                                    Row detailsRow = addTaskDetails((Long) externalRow.get("TASKID"), "Collection ID", collid);
                                    DO.addRow(detailsRow);
                                    Row statusRow = addTaskDetails((Long) externalRow.get("TASKID"), "Status", configStatus);
                                    DO.addRow(statusRow);
                                    ResourcesUtil.getInstance().add(DO);
                                    return resultJson;
                                }
                        catch (Exception e) {
                            // Any failure in the deploy call, in parsing or in the database writes
                            // is only logged. Control then falls to the generic "Exception" result
                            // after the outer try.
                            logger.log(Level.SEVERE, "Error while deploying template configuration in desktop central" + e);
                        }
                    }
                    else {
                        // Each known non-deployable status returns its own message. Any other
                        // status falls through to the generic "Exception" result.
                        if(installationstatus.equalsIgnoreCase("23")){
                            resultJson.put("sdp_status", "computernotavailable");
                            return resultJson;
                        }
                        else if (installationstatus.equalsIgnoreCase("21")){
                            resultJson.put("sdp_status", "agentnotinstalled");
                            return resultJson;
                        }
                        else if(installationstatus.equalsIgnoreCase("domainnotavailable")){
                            resultJson.put("sdp_status", "domainnotavailable");
                            return resultJson;
                        }
                    }
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while deploying template configuration" + e);
                }
                // Reached after a logged exception, or when the installation status matched none
                // of the cases above.
                resultJson.put("sdp_status", "Exception");
                return resultJson;
            }

            // Runs the same key, server and build checks as getComputersforId, but requires build
            // 100426 or later. Here a failure while testing the server is dropped without a log,
            // leaving isServerRunning false.
            if(action.equalsIgnoreCase("gettemplate")){
                try {
                    String requestId =  dataJson.getString("requestId");
                    LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(requestId);
                    String requesterName = (String) requestDetails.get("REQUESTER");
                    boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                    boolean isServerRunning = false;
                    int compatablity = 0;
                    try{
                        isServerRunning = DCUtil.getInstance().testDCConnection();
                        compatablity = DCCommonUtil.getInstance().getDCBuildNumber();
                        getDesktopCentralAPIVersion(compatablity);
                    }
                    catch (Exception e){

                    }
                    String isValidAPIKey = DCUtil.getInstance().requestValidateAPIKey();
                    // API key status check
                    if(isValidAPIKey != null && isValidAPIKey.equals("false")){
                        if(isAdmin){
                            resultJson.put("sdp_status","admin_auth_failed");
                        }else {
                            resultJson.put("sdp_status","auth_failed");
                        }
                    }else {
                        if(!isServerRunning){
                            if(isAdmin){
                                resultJson.put("sdp_status","admin_server_down");
                            }else {
                                resultJson.put("sdp_status","server_down");
                            }
                        }
                        else {
                            if (compatablity < 100426) {
                                if (isAdmin) {
                                    resultJson.put("sdp_status", "admin_incompatiable");
                                } else {
                                    resultJson.put("sdp_status", "incompatiable");
                                }
                            } else {
                                // The template list is fetched with the bundled key from
                                // getDCAPIKey as a form parameter, not with the user's
                                // Authorization header. The true flag asks getServletURL for the
                                // template form of the path.
                                String servlet = "/api/"+desktopCentralAPIVersion+"/configuration/Template?";
                                servlet=DCCommonUtil.getInstance().getServletURL(servlet,Long.parseLong(requestID),true);
                                JSONObject json  = getResponseFromDC(servlet,"gettemplate",getDCAPIKey());
                                if(json != null&&!json.has("error_code")) {
                                    JSONObject responseJson = json.getJSONObject("message_response");
                                    JSONObject resultJs = responseJson.getJSONObject("template");
                                    JSONObject resuljs = new JSONObject();
                                    Iterator<?> keys = resultJs.keys();
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();
                                        // Only object-valued entries are treated as templates.
                                        // Apostrophes in Name and Desc become "%27", so "Bob's
                                        // laptop" is returned as "Bob%27s laptop".
                                        if (resultJs.get(key) instanceof JSONObject) {
                                            JSONObject tempjson = resultJs.getJSONObject(key);
                                            String desc = tempjson.get("Desc").toString();
                                            desc = desc.replaceAll("'", "%27");
                                            String type = tempjson.get("type").toString();
                                            String name = tempjson.get("Name").toString();
                                            name = name.replaceAll("'", "%27");
                                            String ostype = tempjson.get("ostype").toString();
                                            HashMap map = new HashMap();
                                            map.put("Name", name);
                                            map.put("type", type);
                                            map.put("Desc", desc);
                                            map.put("ostype", ostype);
                                            resuljs.put(key, map);
                                        }
                                    }
                                    String url = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
                                    // The link ends in "templateID=", so the client appends a
                                    // template id to open that template on the remote server.
                                    url = url + "/template.do?actionToCall=showTemplate&ACTION_SOURCE=ConfigTemplateView&&templateID=";
                                    JSONObject urljson = new JSONObject();
                                    JSONObject citoWorkorderID = new JSONObject();
                                    HashMap workstationmap = new HashMap();
                                    JSONArray ciList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(Long.valueOf(requestID));
                                    int size = ciList.length();
                                    // A computer is offered only when exactly one asset is linked
                                    // to the work order. With zero or several, "workstationnames"
                                    // is empty and the client has no computer target filled in.
                                    if (size == 1) {
                                        JSONObject ciJSON = ciList.getJSONObject(0);
                                        String workstationId = ciJSON.get("id").toString(); //NO I18N
                                        String workstationName = ciJSON.getString("text"); //NO I18N
                                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                                        String osname = CommonAssetUtil.getInstance().getOSName(workstationID.longValue());
                                        workstationmap.put("workstationID", workstationId);
                                        workstationmap.put("workstationName", workstationName);
                                        workstationmap.put("osname", osname);
                                        citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                                    }
                                    // Also returns logins whose name matches the request's
                                    // requester, compared by criterion 0 and sorted by domain,
                                    // keyed by LOGIN_ID like getUserList.
                                    SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                                    userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                                    Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 1);
                                    Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), requesterName, 0, false);
                                    domainCrit = domainCrit.and(searchCrit);
                                    userQuery.setCriteria(domainCrit);
                                    userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                                    DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                                    Iterator userIter = userDO.getRows("AaaLogin");
                                    JSONObject userNameJson = new JSONObject();
                                    while (userIter.hasNext()) {
                                        final Row userNameRow = ((Row) userIter.next());
                                        HashMap<String, String> usernameMap = new HashMap<String, String>();
                                        final String userName = (String) userNameRow.get("NAME");
                                        final Long userID = (Long) userNameRow.get("LOGIN_ID");
                                        usernameMap.put("userName", userName);
                                        usernameMap.put("userNameid", String.valueOf(userID));
                                        userNameJson.put(String.valueOf(userID), usernameMap);
                                    }
                                    urljson.put("url", url);
                                    resultJson.put("workstationnames", citoWorkorderID);
                                    resultJson.put("templates", resuljs);
                                    resultJson.put("url", urljson);
                                    resultJson.put("usernames", userNameJson);
                                }
                                else {
                                    // Error "1010" becomes customer_not_available. "1006" returns
                                    // the request's account name with a not-associated message.
                                    // Any other code leaves sdp_status unset.
                                    String errorCode =(String) json.get("error_code");
                                    if(errorCode!=null && errorCode.equalsIgnoreCase("1010")){
                                        resultJson.put("sdp_status","customer_not_available");
                                    }
                                    else if(errorCode!=null && errorCode.equalsIgnoreCase("1006")){
                                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                                        resultJson.put("sdp_customer", customerName);
                                        resultJson.put("sdp_status","Customer ID value is not Associated to this user");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while getting template list from desktop central"+ e);
                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE, "Error in Deploy template configuration"+ e);
        }
        return resultJson;
    }
    /**
     * Posts the deployment as form parameters with the bundled key. The callback URL carries the
     * task id, so task 42 gives "DcServlet?taskId=42". The OS parameter is sent only for a
     * workstation target. Any failure is logged and null is returned, which the caller's JSON
     * parsing then rejects.
     */
    private String deployConfig(Long taskId,String templateid, String osname,JSONArray targetJSONarray,String workstationNameforDC,String requestID) {
        String callbackurl = "DcServlet?taskId="+taskId; //NO I18N
        String DCServlet = "/api/"+desktopCentralAPIVersion+"/configuration/deploytemplate?";
        String targerstring = targetJSONarray.toString();
        try {
            String url  = IntegrationUtil.getInstance().getMEAppURL("UEM Products")+ "";
            DCServlet = DCCommonUtil.getInstance().getServletURL(DCServlet,Long.parseLong(requestID),true);
            HttpClient httpClnt = new HttpClient();
            PostMethod method = new PostMethod(url + DCServlet);
            method.setFollowRedirects(false);
            method.addParameter("OPERATION_NAME","deploytemplate");
            method.addParameter("apiKey",getDCAPIKey());
            method.addParameter("fromSDP","true");
            method.addParameter("templateid", templateid);
            method.addParameter("config_name", "SDP_CONFIG");
            if (workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("")) {
                method.addParameter("os", osname);
            }
            method.addParameter("targets", targerstring);
            method.addParameter("callbackurl", callbackurl);
            method.addParameter("config_desc", "SDP Configuration template action");
            httpClnt.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        }catch (Exception e){
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }

    /**
     * Queries computers by resource id, authenticating with the bundled key as a form parameter.
     * It returns the raw body, or null after a logged failure.
     */
    private String getComputerStatusfromResourceId(String resourceId) {
        try {
            String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?" + "residfilter=" + resourceId;
            String URL  = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addParameter("apiKey",getDCAPIKey());
            method.addParameter("fromSDP","true");
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }

    /**
     * Searches by full name with installstatusfilter=22. fromTemplate chooses how to authenticate:
     * the bundled key and fromSDP as form parameters for template calls, or the given per-user key
     * in the Authorization header otherwise. It returns null after a logged failure.
     */
    private String getComputerStatus(String domainName,String workstationNameforDC,String api,boolean fromTemplate,String requestID) {
        try {
            // The name is put into the query without URL encoding, so it goes out exactly as
            // stored in the asset tables.
            String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?" + "fqdnfilter=" + workstationNameforDC +"&installstatusfilter=22";
            servletURL = DCCommonUtil.getInstance().getServletURL(servletURL,Long.parseLong(requestID),false);
            String URL  = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            if(fromTemplate){
                method.addParameter("apiKey",getDCAPIKey());
                method.addParameter("fromSDP","true");
            }
            else {
                method.addRequestHeader("Authorization", api);
            }
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }

 /**
  * The fallback search, by domain and short computer name, with the same authentication switch as
  * getComputerStatus. It returns null after a logged failure.
  */
 private String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api, boolean fromTemplate, String requestID) {
        try {
            String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?" + "domainfilter=" + domainName + "&computernamefilter="+workstationNameforDC+"&installstatusfilter=22";
            servletURL = DCCommonUtil.getInstance().getServletURL(servletURL,Long.parseLong(requestID),false);
            String URL  = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            if(fromTemplate){
                method.addParameter("apiKey",getDCAPIKey());
                method.addParameter("fromSDP","true");
            }
            else {
                method.addRequestHeader("Authorization", api);
            }
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }
    //fetch the computers of the given domain from DC server, used to check whether the domain is available there
    private String checkDomain(String domainName,String requestId) {
        try {
            // Always authenticates with the bundled key. The caller only checks whether the
            // "computers" array is empty.
            String servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?" + "domainfilter=" + domainName;
            servletURL = servletURL = DCCommonUtil.getInstance().getServletURL(servletURL,Long.parseLong(requestId),false);
            String URL  = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addParameter("apiKey", getDCAPIKey());
            method.addParameter("fromSDP", "true");
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + ex);
        }
        return null;
    }
    /**
     * Sends the operation name and the given key as form parameters and returns the parsed body.
     * It returns null when the request or the JSON parsing fails.
     */
    private JSONObject getResponseFromDC(String servlet, String operation,String apiKey) throws IOException, JSONException {
        try {

            String url = IntegrationUtil.getInstance().getMEAppURL("UEM Products")+ "";
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(url + servlet);
            method.setFollowRedirects(false);
            method.addParameter("OPERATION_NAME", operation);
            method.addParameter("apiKey", apiKey);
            method.addParameter("fromSDP", "true");
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            JSONObject responseJSON = new JSONObject(response);
            return responseJSON;
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }
    /**
     * Asks the remote server for the current user's own key, authenticating with the bundled key.
     * The domain is left out for local logins marked "_" or "-", and both parts are URL-encoded,
     * so "j doe" is sent as "j+doe". A null result means no success status or a failure.
     */
    public static String getAPIKeyforUser(){
        String api = null;
        try {
            Long userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
            String userNameforSDP = (String) HdServiceDeskUtil.getInstance().getLoginNameFor(userIdforSDP);
            String domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
            String servletURL = null;
            if (domainNameforSDP != null && ("_".equalsIgnoreCase(domainNameforSDP) || domainNameforSDP.equalsIgnoreCase("-"))) {
                servletURL = "/api/"+desktopCentralAPIVersion+"/userManagement/users/getAPIKeyForSDPUser?" + "user=" + URLEncoder.encode(userNameforSDP, "UTF-8"); //NO I18N
            } else {
                servletURL = "/api/"+desktopCentralAPIVersion+"/userManagement/users/getAPIKeyForSDPUser?" + "user=" + URLEncoder.encode(userNameforSDP, "UTF-8") + "&domain=" + URLEncoder.encode(domainNameforSDP, "UTF-8"); //NO I18N
            }
            String URL = DCAPIChannel.getInstance().getDCBaseURL();
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addParameter("apiKey",getDCAPIKey());
            method.addParameter("fromSDP","true");
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            JSONObject responsefromDC=new JSONObject(response);
            String status = responsefromDC.getString("status");
            if(status.equalsIgnoreCase("success")) {
                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                JSONObject apiJSON=responseJSON.getJSONObject("users");
                if(apiJSON.has("APIKEY")){
                    String apikey=apiJSON.getString("APIKEY");
                    // The key arrives Base64-encoded and is decoded with the platform default
                    // charset into the header value used later.
                    final byte[] decodedKey = Base64.getDecoder().decode(apikey);
                    api = new String(decodedKey);
                }
                // MESSAGE is checked after APIKEY, so if the reply carries both, the not-in-server
                // sentence replaces the decoded key. Callers compare the result with that exact
                // sentence.
                if(apiJSON.has("MESSAGE")){
                    String errorMessage = apiJSON.getString("MESSAGE");
                    if(errorMessage.equalsIgnoreCase("Requested User is not in DesktopCentral")){
                       api = "User is not DesktopCentral";
                    }
                }
            }
            method.releaseConnection();
            return api;
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while getting the api key from desktop central" , e);
        }
        return api;
    }
    /**
     * Turns a missing bundled key into an empty string, so the form parameters built from it are
     * never given null.
     */
    public static String getDCAPIKey(){
        String apiKey = DCBundlingUtil.getDCAPIKey();
        apiKey = apiKey == null ? "":apiKey;
        return apiKey;
    }

    /**
     * Builds an unsaved detail row; the caller adds it to a data object and stores it.
     */
    public static Row addTaskDetails(final Long taskId, final String paramName, final String paramValue) throws Exception {
        final Row details = new Row("ExternalTaskDetails");
        details.set("TASKID", taskId);
        details.set("PARAMNAME", paramName);
        details.set("PARAMVALUE", paramValue);
        return details;
    }

   /**
    * Picks the API path version from the server build number. For example, build 100371 gives
    * "1.3", while 100370 and below give "1.0". The result is static, so it affects every later
    * call.
    */
   public static void getDesktopCentralAPIVersion(int compatableBuildNumber){
        if(compatableBuildNumber>100370){
            desktopCentralAPIVersion = "1.3";
        }else{
            desktopCentralAPIVersion = "1.0";
        }
    }



    /**
     * Posts to the server with the shared per-user key in the Authorization header. On failure it
     * returns "", which the callers' new JSONObject rejects, so the error surfaces in execute's
     * catch.
     */
    public static String getResponseFromDC(String servletURL) {
        String response = "";
        try {
            String URL  = DCAPIChannel.getInstance().getDCBaseURL();
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addRequestHeader("Authorization", desktopCentralAPI);
            method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            response = method.getResponseBodyAsString();
            method.releaseConnection();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating the computer in DC" , e);
        }
        return response;
    }

    /**
     * Resolves a workstation name to the server's resource id and live status. It uses the local
     * domain, then a full-name query, then a domain plus short-name query, stopping at the first
     * non-empty answer. Only "resource_id"/"computer_live_status" or "sdp_status" guide the
     * callers; for a null or empty name it returns an empty object.
     */
    public JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api, String requestID){
        String computerLiveStatus = null;
        String resource_id =null,domainName = null;
        JSONObject computerStatus = new JSONObject();
        try{
            if(workstationNameforDC!=null && !workstationNameforDC.equalsIgnoreCase("")) {
                SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo")); //NO I18N
                sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*")); //NO I18N
                sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*")); //NO I18N
                sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*")); //NO I18N
                sqlImpl.addJoin(new Join("SystemInfo","SystemInfoDomain",new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},2));  //NO I18N
                sqlImpl.addJoin(new Join("SystemInfoDomain","DomainInfo",new String[]{"DOMAINID"},new String[]{"DOMAINID"},2)); //NO I18N
                sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2, false));

                DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
                if (domainObject != null) {
                    final Iterator it = domainObject.getRows("DomainInfo"); //NO I18N
                    while (it.hasNext()) {
                        final Row domain = (Row) it.next();
                        domainName = (String) domain.get("DOMAINNAME"); //NO I18N
                    }
                }
                String response = getComputerStatus(domainName, workstationNameforDC, api, false,requestID);
                JSONObject responsefromDC = new JSONObject(response);
                // Customer errors "1010" and "1006" return at once. Any other error code is taken
                // to mean the per-user key needs refreshing: the key is fetched again, cached and
                // stored in the static field, and the whole lookup runs again with it.
                if(responsefromDC.has("error_code")){
                    String errorCode =(String) responsefromDC.get("error_code");
                    if(errorCode!=null && errorCode.equalsIgnoreCase("1010")){
                        computerStatus.put("sdp_status","customer_not_available");
                        return computerStatus;
                    }
                    else if(errorCode!=null && errorCode.equalsIgnoreCase("1006")){
                        computerStatus.put("sdp_status","Customer ID value is not Associated to this user");
                        return computerStatus;
                    }
                    else {
                        // Refresh the user's API key and retry the lookup
                        desktopCentralAPI = getAPIKeyforUser();
                        boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                        // When the server has no account for this user, the lookup reports a
                        // user-not-available status, with an "admin" prefix for SDAdmin users,
                        // instead of retrying.
                        if(desktopCentralAPI!=null && desktopCentralAPI.equalsIgnoreCase("User is not DesktopCentral")){
                            if(isAdmin){
                                computerStatus.put("sdp_status","adminusernot available");
                                return computerStatus;
                            }
                            else {
                                computerStatus.put("sdp_status","usernot available");
                                return computerStatus;
                            }


                        }
                        else {
                            SDCacheUtil.addToCache("DESKTOPCENTRAL_API", desktopCentralAPI, null);
                            computerStatus = getComputerAvailabeStatus(workstationNameforDC,desktopCentralAPI,requestID);
                            return computerStatus;
                        }
                    }

                }
                else {
                    // Only the first computer in the answer is used, even when several match the
                    // name.
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    if (responseArray.length() > 0) {
                        JSONObject value = responseArray.getJSONObject(0);
                        domainName = value.getString("domain_netbios_name");
                        resource_id = value.get("resource_id").toString();
                        computerLiveStatus = value.get("computer_live_status").toString();
                        computerStatus.put("resource_id", resource_id);
                        computerStatus.put("computer_live_status", computerLiveStatus);
                        computerStatus.put("domainName", domainName);
                        return computerStatus;
                    }
                    else {
                        // Before the fallback query, the domain defaults to "-" when the local
                        // tables had none, and the name is cut at its first dot, so
                        // "PC01.corp.local" is looked up as "pc01".
                        if (domainName == null) {
                            domainName = "-";
                        }

                        int index = workstationNameforDC.toLowerCase().indexOf(".");
                        if (index > 0) {
                            workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
                        }
                        response = getComputerStatusfromdomain(domainName, workstationNameforDC, api, false,requestID);
                        responsefromDC = new JSONObject(response);
                        responseJSON = responsefromDC.getJSONObject("message_response");
                        responseArray = responseJSON.getJSONArray("computers");
                        if (responseArray.length() > 0) {
                            JSONObject value = responseArray.getJSONObject(0);
                            domainName = value.getString("domain_netbios_name");
                            resource_id = value.get("resource_id").toString();
                            computerLiveStatus = value.get("computer_live_status").toString();
                            computerStatus.put("resource_id", resource_id);
                            computerStatus.put("computer_live_status", computerLiveStatus);
                            computerStatus.put("domainName", domainName);
                            return computerStatus;

                        }
                    }
                    // Not-found is stored under "status", not "sdp_status", so callers find
                    // neither expected key and report "computernotavailable".
                    String status = "computernotavailable";
                    computerStatus.put("status",status);
                }
            }

        }catch (Exception e){
            // A parse or network failure is only logged, and the object built so far, usually
            // empty, is returned for the callers to treat as not found.
            logger.log(Level.SEVERE, "Exception while validating the computer in DC" , e);

        }
        return computerStatus;
    }
}
