/*
 * Serves password-server actions for the service desk through PMP's HTTP API. execute dispatches
 * on the action key and builds either an api/json/request call, with OPERATION_NAME and
 * URL-encoded INPUT_DATA JSON, or a restapi/json/v1 resource path. Every call goes through
 * getPmpResponse. That method refuses non-technicians, reads the protocol, server, port and API
 * key from the integration configuration, prefixes the login name with its domain, and parses the
 * reply body as JSON. getRemoteURL and getResourceRDPAccounts reduce operation.result.status to a
 * flat success or failed, and getInstance hands out one shared instance.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PmpIntegration extends DefaultActionInterface {
	
	/**
	 * This field is created lazily by getInstance; the method is synchronized, so concurrent first
	 * calls still create only one instance.
	 */
	private static PmpIntegration pmpIntegration = null;
	private static Logger logger = Logger.getLogger(PmpIntegration.class.getName());
	
	public static synchronized PmpIntegration getInstance() throws Exception {
		if (pmpIntegration == null) {
			pmpIntegration = new PmpIntegration();
		}
		return pmpIntegration;
	}
	
	/**
	 * A missing action key, an unrecognised action, or a non-JSON reply leaves resultJson null,
	 * which ends up as {"status":"failed"}; a missing resource_id, account_id or ticket_id throws
	 * out of execute instead.
	 */
	@Override
	public JSONObject execute(ExecutorData data) throws Exception {
		JSONObject resultJson = null;
		logger.log(Level.FINE, "--------------------- Inside PMPINTEGRATION ----------------------");
		JSONObject dataJson = data.getHtmlDataJson();
		String action = "";
		if (dataJson.has("action")) {
			action = dataJson.getString("action");
			logger.log(Level.FINE, "PMP Integration - Action ::: "+action);
			try {
				if (action.equals("getAllResources")) {
					String urlPath = "api/json/request";
					String param = "OPERATION_NAME=GET_RESOURCES";
					// The whole INPUT_DATA JSON is URL-encoded as one value, so its braces, quotes
					// and colons survive inside the query string.
					param += "&INPUT_DATA="+URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8");
					resultJson = getPmpResponse(urlPath, "GET", param);
				}
				else if (action.equals("getAccountsForResource")) {
					String urlPath = "api/json/request";
					String resourceId = dataJson.getString("resource_id");
					String param = "OPERATION_NAME=GET_RESOURCEACCOUNTLIST";
					// JSONObject.quote turns the id into an escaped JSON string literal, so a
					// quote in it cannot break the payload; for example a"b becomes "a\"b".
					param += "&INPUT_DATA="+URLEncoder.encode("{\"operation\":{\"Details\":{\"RESOURCEID\":"+JSONObject.quote(resourceId)+",\"VIEWTYPE\":\"ALLMYPASSWORD\"}}}","UTF-8");
					resultJson = getPmpResponse(urlPath, "GET", param);
				}
				else if (action.equals("getPasswordForAccount")) {
					String resourceId = dataJson.getString("resource_id");
					String accountId = dataJson.getString("account_id");
					String ticketId = dataJson.getString("ticket_id");
					// Each id is URL-encoded on its own before being spliced into the path, so a
					// slash inside an id becomes %2F rather than a new path segment.
					String urlPath = "restapi/json/v1/resources/"+URLEncoder.encode(resourceId,"UTF-8")+"/accounts/"+URLEncoder.encode(accountId,"UTF-8")+"/password";
					String param = "INPUT_DATA="+ URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":"+JSONObject.quote(ticketId)+"}}}","UTF-8");
					resultJson = getPmpResponse(urlPath, "GET", param);
				}
				else if (action.equals("getRemoteURL")) {
					String resourceId = dataJson.getString("resource_id");
					String accountId = dataJson.getString("account_id");
					// The reason is optional and defaults to empty. It arrives URL-encoded and is
					// decoded here because getRemoteURL encodes it again inside INPUT_DATA; for
					// example disk%20full becomes disk full.
					String reason = (dataJson.has("reason"))?dataJson.getString("reason"):"";
					reason = URLDecoder.decode(reason,"UTF-8");
					// A null ticket makes getRemoteURL leave TICKETID out of the payload.
					String ticket = dataJson.has("ticket_id")?dataJson.getString("ticket_id"):null;
	                resultJson = getRemoteURL(resourceId, accountId, reason,ticket);
				}
				else if (action.equals("searchResources")) {
					String searchKey = dataJson.getString("search_key");
					String urlPath = "api/json/request";
					String param = "OPERATION_NAME=GET_RESOURCES";
					param += "&INPUT_DATA="+URLEncoder.encode("{\"operation\":{\"Details\":{\"SEARCHCOLUMN\":\"ALL\",\"SEARCHVALUE\":"+JSONObject.quote(searchKey)+",\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\",\"SEARCHTYPE\":\"RESOURCE\"}}}","UTF-8");
					resultJson = getPmpResponse(urlPath, "GET", param);
				}
				else if(action.equals("getAccountPassword")){
					String resourceId = dataJson.getString("resource_id");
					String accountId = dataJson.getString("account_id");
					String ticketId = dataJson.getString("ticket_id");
					// This request matches getPasswordForAccount except that it ends in
					// helpdeskgetpassword instead of password.
					String urlPath = "restapi/json/v1/resources/"+URLEncoder.encode(resourceId,"UTF-8")+"/accounts/"+URLEncoder.encode(accountId,"UTF-8")+"/helpdeskgetpassword";
					logger.log(Level.INFO , "Get password url ::" + urlPath);
					String param = "INPUT_DATA="+ URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":"+JSONObject.quote(ticketId)+"}}}","UTF-8");
					resultJson = getPmpResponse(urlPath, "GET", param);
				}
				else if(action.equals("getOTP")) {
					String resourceId = dataJson.getString("resource_id");
					String accountId = dataJson.getString("account_id");
					String reason = (dataJson.has("reason"))?dataJson.getString("reason"):"";
					reason = URLDecoder.decode(reason,"UTF-8");
					String ticket = dataJson.has("ticket_id")?dataJson.getString("ticket_id"):null;
					// getOTP differs from getRemoteURL only in the operation name handed to the
					// five-argument overload.
					String urlParam = "OPERATION_NAME=get_otpforhelpdeskremotesession";
					resultJson = getRemoteURL(resourceId, accountId, reason,ticket,urlParam);
				}
			}
			catch (UnsupportedEncodingException e) {
				logger.log(Level.SEVERE, "Exception occurred while trying to encode the PMP API URL");
				e.printStackTrace();
			}
		}
		if (resultJson == null) {
			resultJson = new JSONObject();
			resultJson.put("status", "failed");
		}
		return resultJson;
	}
	
	private JSONObject getPmpResponse(String urlPath, String requestType, String param) throws Exception {
		
		// Permission is checked before any configuration lookup, so a non-technician triggers no
		// network call and receives a failure object rather than null.
		if (!ServiceDeskUtil.getInstance().isTechnician()) {
			JSONObject failureResponse = new JSONObject();
			failureResponse.put("status", "failed");
			failureResponse.put("reason", "User doesn't have enough permission");
			return failureResponse;
		}
		
		JSONObject pmpDetails = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Password Manager Pro");
		String appProtocol = pmpDetails.getString("protocol");
		String appServerName = pmpDetails.getString("server");
		String appPortNumber = pmpDetails.getString("port");
		String apiKey = IntegrationUtil.getInstance().getApiKey(IntegrationUtil.getInstance().getServiceID("Password Manager Pro"));
		String userName = ServiceDeskUtil.getInstance().getLoginName();
		String domainName = ServiceDeskUtil.getInstance().getDomainNameForLogin(userName);
		// A domain of "-" or "_" is treated as having no domain. Otherwise the backslash is sent
		// already encoded, so domain CORP with user jdoe becomes CORP%5Cjdoe.
		if (domainName != null && !"-".equals(domainName) && !"_".equals(domainName)) {
			userName = domainName+URLEncoder.encode("\\","UTF-8")+userName;
		}
		
		String url = appProtocol+"://"+appServerName+":"+appPortNumber+"/"+urlPath+"?APP_USERNAME="+userName;
		// The auth token and the caller's parameters travel to CommonUtil as protected_param, kept
		// apart from the url, which carries only APP_USERNAME.
		String protectedParam = "APP_AUTHTOKEN="+apiKey;
		if (param != null) {
			protectedParam += "&"+param;
		}
		
		HashMap<String, Object> connectionDetails = new HashMap<>();
		connectionDetails.put("url", url);
		connectionDetails.put("requestType", requestType);
		connectionDetails.put("protected_param", protectedParam);
		HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
		String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
		JSONObject response = null;
		
			try {
				// server_url records which host:port answered, for example pmp.local:7272, next to
				// the parsed reply.
				response = new JSONObject(responseData);
				response.put("server_url", appServerName+":"+appPortNumber);
			}
			catch (Exception ex) {
				// A body that is not JSON is only logged, so response stays null and the method
				// returns null.
				logger.log(Level.SEVERE, "PMP integration API Key check connection returns not a JSON\n"+ex);
			}
			if (response != null) {
				return response;
			}
		return null;
	}

	/**
	 * Works in two steps: it resolves the resource name to its RESOURCEID, then lists that
	 * resource's accounts. On success it returns the accounts, server_name, resource_id and status
	 * success. Otherwise it returns status failed, plus the server's message when the reply
	 * includes one.
	 */
	public JSONObject getResourceRDPAccounts(String resourceName) {
		JSONObject rdpAccounts = new JSONObject();
		try {
			String urlPath = "restapi/json/v1/resources/resourcename/"+URLEncoder.encode(resourceName,"UTF-8");
			JSONObject resourceDetails = getPmpResponse(urlPath, "GET", null);
			// A reply without operation or operation.result is reported as failed with no message.
			if (resourceDetails.has("operation") && resourceDetails.getJSONObject("operation").has("result")) {
				if ("Success".equals(resourceDetails.getJSONObject("operation").getJSONObject("result").getString("status"))) {
					String resourceId = resourceDetails.getJSONObject("operation").getJSONObject("Details").getString("RESOURCEID");
					String rescUrlPath = "restapi/json/v1/resources/"+URLEncoder.encode(resourceId,"UTF-8")+"/accounts";
					JSONObject accountList = getPmpResponse(rescUrlPath, "GET", null);
					if (accountList.has("operation") && accountList.getJSONObject("operation").has("result")) {
						if ("Success".equals(accountList.getJSONObject("operation").getJSONObject("result").getString("status"))) {
							JSONObject pmpDetails = IntegrationUtil.getInstance().getServiceDetails("Password Manager Pro");
							rdpAccounts.put("accounts", accountList.getJSONObject("operation").getJSONObject("Details").getJSONArray("ACCOUNT LIST"));
							// server_name here comes from getServiceDetails, not from the
							// configuration lookup that getPmpResponse uses.
							rdpAccounts.put("server_name", pmpDetails.getString("server")+":"+pmpDetails.getString("port"));
							rdpAccounts.put("resource_id", resourceId);
							rdpAccounts.put("status", "success");
						}
						else {
							rdpAccounts.put("status", "failed");
							if (accountList.getJSONObject("operation").getJSONObject("result").has("message")) {
								rdpAccounts.put("message", accountList.getJSONObject("operation").getJSONObject("result").getString("message"));
							}
						}
					}
					else {
						rdpAccounts.put("status", "failed");
					}
				}
				else {
					rdpAccounts.put("status", "failed");
					if (resourceDetails.getJSONObject("operation").getJSONObject("result").has("message")) {
						rdpAccounts.put("message", resourceDetails.getJSONObject("operation").getJSONObject("result").getString("message"));
					}
				}
			}
			else {
				rdpAccounts.put("status", "failed");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while trying to get the PMP RDP url for the resource - "+resourceName);
			e.printStackTrace();
			// Any exception, including a null reply dereferenced above, turns into status failed
			// here instead of propagating.
			rdpAccounts.put("status", "failed");
		}
		return rdpAccounts;
	}
	
	/**
	 * Requires the SDAdmin role, which is stricter than the technician check inside
	 * getPmpResponse. When operation.result is present, the server's reply is returned unchanged
	 * whatever its status; a status of failed is added only when that structure is missing.
	 */
	public JSONObject revokePmpAPIKey() {
		JSONObject responseJson = new JSONObject();
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				responseJson.put("status", "failed");
				responseJson.put("reason", "User doesn't have enough permission");
				return responseJson;
			}
			String urlPath = "api/json/request";
			String param = "OPERATION_NAME=DELETE_APPDETAILS";
			responseJson = getPmpResponse(urlPath, "GET", param);
			if (responseJson.has("operation") && responseJson.getJSONObject("operation").has("result")) {
				if ("Success".equals(responseJson.getJSONObject("operation").getJSONObject("result").getString("status"))) {
					logger.log(Level.FINE, "PMP Auth Token has been revoked successfully");
				}
			}
			else {
				responseJson.put("status", "failed");
			}
		}
		catch (Exception e) {
			responseJson.put("status", "failed");
			logger.log(Level.SEVERE, "Exception occured while trying to revoke the Auth token in PMP");
			e.printStackTrace();
		}
		
		return responseJson;
	}
	
	/**
	 * This overload uses GET_OTPFORREMOTESESSION, while the getOTP action passes
	 * get_otpforhelpdeskremotesession to the other overload.
	 */
	public JSONObject getRemoteURL(String resourceId, String accountId, String reason, String ticketId) {
		JSONObject remoteURLResponse = new JSONObject();
		String urlParam = "OPERATION_NAME=GET_OTPFORREMOTESESSION";
		remoteURLResponse = getRemoteURL(resourceId, accountId, reason, ticketId, urlParam);
		return remoteURLResponse;
	}
	
	public JSONObject getRemoteURL(String resourceId, String accountId, String reason, String ticketId, String urlParam) {
		JSONObject remoteURLResponse = new JSONObject();
		String urlPath = "api/json/request";
		
		try {
			// The ids go in as plain query parameters. The payload is built with JSONObject, so
			// the reason and ticket are escaped automatically, giving
			// {"operation":{"Details":{"REASON":"...","TICKETID":"..."}}} before it is
			// URL-encoded.
			urlParam += "&RESOURCEID="+URLEncoder.encode(resourceId, "UTF-8")+"&ACCOUNTID="+URLEncoder.encode(accountId, "UTF-8");
			JSONObject data = new JSONObject();
			data.put("REASON", reason);
			if (ticketId != null) {
				data.put("TICKETID", ticketId);
			}
			JSONObject details = new JSONObject();
			details.put("Details", data);
			JSONObject operation = new JSONObject();
			operation.put("operation", details);
			urlParam += "&INPUT_DATA="+URLEncoder.encode(operation.toString(), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception occured while trying to encode the reason value ::: "+reason);
			remoteURLResponse.put("status", "failed");
			return remoteURLResponse;
		}
		
		
		
		try {
			
			JSONObject remoteResp = getPmpResponse(urlPath, "GET", urlParam);
			if (remoteResp.has("operation") && remoteResp.getJSONObject("operation").has("result")) {
				if ("Success".equals(remoteResp.getJSONObject("operation").getJSONObject("result").getString("status"))) {
					remoteURLResponse.put("status", "success");
					// If Details lacks ONETIME_REMOTE_TOKEN, getString throws and the catch below
					// overwrites the success status with failed.
					remoteURLResponse.put("remote_otp", remoteResp.getJSONObject("operation").getJSONObject("Details").getString("ONETIME_REMOTE_TOKEN"));
				}
				else {
					remoteURLResponse.put("status", "failed");
					if (remoteResp.getJSONObject("operation").getJSONObject("result").has("message")) {
						remoteURLResponse.put("message", remoteResp.getJSONObject("operation").getJSONObject("result").getString("message"));
					}
				}
			}
			else {
				remoteURLResponse.put("status", "failed");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while trying to get the remote access URL from PMP");
			e.printStackTrace();
			remoteURLResponse.put("status", "failed");
		}
		return remoteURLResponse;
	}

}
