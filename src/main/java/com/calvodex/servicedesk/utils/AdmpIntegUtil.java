/*
 * Wraps the HTTP calls this help desk makes to a remote directory-management server, and shapes
 * the request and user data those calls need. Each remote operation builds a URL-encoded form body
 * with encode(), posts it to getAdmpURL() plus an endpoint path through CommonUtil, and parses the
 * reply into JSON. Errors are caught and printed, so callers get an empty or null result rather
 * than an exception. getAuthInfo, getAllowedDomains and isActionAllowedForUser work together to
 * list the domains where the user may do an action. Other methods read the create-user field
 * layout from an XML file, fetch a request as JSON, add a request note and delete stored tokens.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AdmpIntegUtil 
{
	/**
	 * Shared by every method; the FINE-level messages pass "*****" in place of the auth token so
	 * the token itself is not logged.
	 */
	private static Logger logger = Logger.getLogger(AdmpIntegUtil.class.getName());
	
	/**
	 * Cached singleton; stays null until the first getInstance() call fills it.
	 */
	private static AdmpIntegUtil admpUtil=null;
	/**
	 * Lazily builds the instance on first call: it asks ServiceDeskUtil for a class registered
	 * under the key "ADMPINTEG_UTIL", and if that lookup gives null it falls back to a plain
	 * AdmpIntegUtil. Later calls return the cached object without a new lookup.
	 */
	public static AdmpIntegUtil getInstance() throws Exception {
        if (admpUtil == null) {
        	// Called before the registry lookup, and its return value is discarded.
        	ServiceDeskUtil.getInstance();
            admpUtil = (AdmpIntegUtil)ServiceDeskUtil.getUtilClassInstance("ADMPINTEG_UTIL",null);
            if(admpUtil==null)
            {
		    		admpUtil=new AdmpIntegUtil();
            }
        }
        return admpUtil;
	}
	
	/**
	 * Sends one user to the bulk-create endpoint with template category 5 and a fresh handshake
	 * key. Returns the reply as an array; a reply that is a single JSON object is wrapped as the
	 * array's only element. If the call fails or the reply parses as neither form, the empty array
	 * is returned.
	 */
	public JSONArray createADUser(String authToken,JSONObject userDetails,String domainName,JSONObject otherData){
		JSONArray resultObject = new JSONArray();
		try{
			HSKeyGenerator.getInstance();
	        String handShakeKey = HSKeyGenerator.getKey();
	        JSONArray usersDetails = new JSONArray();
	        // The endpoint takes a list, so the single user object is wrapped in a one-element
	        // array.
	        usersDetails.put(userDetails);
	        String postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus&HANDSHAKE_KEY="+encode(handShakeKey)+"&AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&templateCategoryId=5&inputFormat="+encode(usersDetails.toString())+"&additionalData="+encode(otherData.toString());
            String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/RestAPI/CreateBulkUser","POST",postContent);
            try{
            	resultObject = new JSONArray(response);
            }catch(JSONException e){
            	JSONObject resultObject1 = new JSONObject(response);
            	resultObject.put(resultObject1);
            }
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultObject;
	}
	
	/**
	 * Bulk-modifies users with template category 6. actionStr picks which extra field goes into
	 * the body: "addAdUsersToGroup" adds modifyList.groupList as addGroup,
	 * "removeAdUsersFromGroup" adds it as removeGroup, and any other action sends the whole
	 * modifyList. Reply handling matches createADUser.
	 */
	public JSONArray modifyADUser(String authToken,String domainName,String actionStr,String layoutId,JSONArray inputFormat,JSONObject modifyList,JSONObject otherData){
		JSONArray resultObject = new JSONArray();
		String postContent = "";
		try{
			HSKeyGenerator.getInstance();
	        String handShakeKey = HSKeyGenerator.getKey();
	        postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus&HANDSHAKE_KEY="+encode(handShakeKey)+"&AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&templateCategoryId=6&modifyAction="+encode(actionStr)+"&tempId="+encode(layoutId)+"&inputFormat="+encode(inputFormat.toString())+"&additionalData="+encode(otherData.toString());
	        if(actionStr.equals("addAdUsersToGroup")){
	        	// For either group action modifyList must hold a "groupList" array; if it is
	        	// missing, getJSONArray throws and the method returns an empty array without
	        	// calling the server.
	        	JSONArray groupList = modifyList.getJSONArray("groupList");
	        	postContent = postContent+"&addGroup="+encode(groupList.toString());
	        }else if(actionStr.equals("removeAdUsersFromGroup")){
	        	JSONArray groupList = modifyList.getJSONArray("groupList");
	        	postContent = postContent+"&removeGroup="+encode(groupList.toString());
	        }else{
	        	postContent = postContent+"&modifyList="+encode(modifyList.toString());
	        }
            String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/ADMPAPI/BulkUserModify","POST",postContent);
            try{
            	resultObject = new JSONArray(response);
            }catch(JSONException e){
            	JSONObject resultObject1 = new JSONObject(response);
            	resultObject.put(resultObject1);
            }
		}catch(Exception e)
		{
			logger.log(Level.FINE,"Exception in Modifying ADMP Users, authToken: {0}, inputFormat :{1} and domainName: {2}",new Object[] {"*****",inputFormat.toString(),domainName});    
			e.printStackTrace();
		}
		return resultObject;
	}
	
	/**
	 * Fetches one page of directory users. range and fromIndex are passed through as RANGE and
	 * FROM_INDEX, so paging is done by the server. A null argument is sent as the text "null",
	 * because encode() uses String.valueOf. Returns an empty object on failure.
	 */
	public JSONObject getADUsersList(String authToken, String domainName, String range, String refresh, String fromIndex, String searchText) {
        JSONObject usersList = new JSONObject();
        try {
            String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&RANGE="+encode(range)+"&refresh="+encode(refresh)+"&FROM_INDEX="+encode(fromIndex)+"&searchText="+encode(searchText);
            String response = CommonUtil.getInstance().getResponseObjectFromURL(
                    getAdmpURL()+"/MobileAPI/ADUserList", "POST", postContent);
            usersList = new JSONObject(response);
        } catch (Exception e) {
        	logger.log(Level.FINE,"Exception in getting admp users list, authToken: {0}, domainName: {1}, range :{2}, fromIndex: {3} and searchText: {4}",new Object[] {"*****",domainName,range,fromIndex,searchText});    
            e.printStackTrace();
        }
        return usersList;
    }
	
	/**
	 * Same request shape and paging as getADUsersList, against the group-list endpoint.
	 */
	public JSONObject getADGroupsList(String authToken, String domainName, String range, String refresh, String fromIndex, String searchText) {
        JSONObject groupsList = new JSONObject();
        try {
        	String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&RANGE="+encode(range)+"&refresh="+encode(refresh)+"&FROM_INDEX="+encode(fromIndex)+"&searchText="+encode(searchText);
            String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/MobileAPI/ADGroupList", "POST", postContent);
            groupsList = new JSONObject(response);
        } catch (Exception e) {
        	logger.log(Level.FINE,"Exception in getting admp groups list, authToken: {0}, domainName: {1}, range :{2}, fromIndex: {3} and searchText: {4}",new Object[] {"*****",domainName,range,fromIndex,searchText});    
        	e.printStackTrace();
        }
        return groupsList;
    }
	
	/**
	 * Unlike the other lookups, this returns null rather than an empty object when the call or the
	 * parse fails, so callers must check for null.
	 */
	public JSONObject getDomainsList() {
        JSONObject domainList = null;
        try {
        	String postContent="methodToCall=domainList";
            String response = CommonUtil.getInstance().getResponseObjectFromURL(
                    getAdmpURL()+"/MobileAPI/MobileLogin", "POST",postContent);
            domainList = new JSONObject(response);
        } catch (Exception e) {
        	logger.log(Level.INFO,"Exception in get admp domain list");
            e.printStackTrace();
        }
        return domainList;
    }
	
	
	/**
	 * Deletes the given users in one call. The reply must be a JSON array; an object reply is not
	 * wrapped here, so it ends in the catch and an empty array is returned.
	 */
	public JSONArray deleteADUser(String authToken,JSONArray userDetails,String domainName,JSONObject otherData){
		JSONArray resultObject = new JSONArray();
		try{
			String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&inputFormat="+encode(userDetails.toString())+"&additionalData="+encode(otherData.toString());
			String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/MobileAPI/DeleteUser","POST",postContent);
			resultObject = new JSONArray(response);
		}catch(Exception e)
		{
			logger.log(Level.FINE,"Exception in Admp Delete User, authToken: {0}, userDetails :{1} and domainName: {2}",new Object[] { "*****", userDetails.toString(), domainName });
			e.printStackTrace();
		}
		return resultObject;
	}
	
	/**
	 * Unlocks the given users; like deleteADUser, it accepts only an array reply and returns an
	 * empty array otherwise.
	 */
	public JSONArray unlockADUser(String authToken,JSONArray userDetails,String domainName){
		JSONArray resultObject = new JSONArray();
		try{
			String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&inputFormat="+encode(userDetails.toString());
			String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/MobileAPI/UnlockUser","POST",postContent);
			resultObject = new JSONArray(response);
		}catch(Exception e)
		{
			logger.log(Level.FINE,"Exception in Unlock ADMP Users, authToken: {0}, userDetails :{1} and domainName: {2}",new Object[] {"*****", userDetails.toString(), domainName } );    
			e.printStackTrace();
		}
		return resultObject;
	}
	
	/**
	 * Builds the create-user form layout from the "create_user" menu in Admp.xml. Fields are
	 * grouped by "groupid", fields flagged is_selected are also collected, and mapping fields are
	 * copied as they are. The three result keys are set to empty arrays first, so a caller still
	 * gets all of them if any step throws partway.
	 */
	public JSONObject getCreateUserFields(){
		JSONObject responseJson = new JSONObject();
		JSONArray selectedFieldsArr = new JSONArray();
		JSONArray mappingFieldsArr = new JSONArray();
		try{
			responseJson.put("allFields", new JSONArray());
			responseJson.put("selectedFields", new JSONArray());
			responseJson.put("mappingFields", new JSONArray());
			String findQuery = "menus>menu#name=create_user";
			// The file is found relative to the JVM working directory: up one level, then
			// integration/resources/admp/conf/Admp.xml.
			String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "resources" + File.separator +"admp"+ File.separator +"conf" + File.separator + "Admp.xml";
			Document admpDoc = CommonUtil.getInstance().getXmlDocument(xmlPath);
			Node node = CommonUtil.getInstance().findElement(admpDoc,findQuery);
			JSONObject configurationJson = new JSONObject();
			configurationJson = CommonUtil.getInstance().convertXmlNodeToJsonObject(node);
			configurationJson = configurationJson.getJSONObject("menu");
			JSONObject groupFieldsObject = new JSONObject();
			JSONObject groupFieldsJSON = new JSONObject();
			// Each section value is turned into a string and reparsed; an empty string is skipped
			// and leaves an empty object, so the section is treated as having no fields.
			if(configurationJson.has("group_fields")){
				String groupFields = configurationJson.get("group_fields").toString();
				if(!groupFields.equals("")){
					groupFieldsJSON = new JSONObject(groupFields);
				}
				if(groupFieldsJSON.has("field")){
					// "field" can hold either an array of fields or a single field object, so both
					// shapes are handled. The same check is repeated for html_fields and
					// mapping_fields.
					Object fields = groupFieldsJSON.get("field");
					if(fields instanceof JSONArray){
						JSONArray fieldsArr = groupFieldsJSON.getJSONArray("field");
						for(int i=0;i<fieldsArr.length();i++){
							JSONObject fieldJson = (JSONObject)fieldsArr.get(i);
							// Each group starts with an empty "fields" array that the html_fields
							// pass below appends to. groupFieldsObject is keyed by groupid, so a
							// later group with the same id replaces an earlier one.
							fieldJson.put("fields", new JSONArray());
							groupFieldsObject.put(fieldJson.get("groupid").toString(),fieldJson);
						}
					}else if(fields instanceof JSONObject){
						JSONObject fieldJson = groupFieldsJSON.getJSONObject("field");
						fieldJson.put("fields", new JSONArray());
						groupFieldsObject.put(fieldJson.get("groupid").toString(),fieldJson);
					}
				}
			}
			// This pass must run after the group pass, because each field is attached only to a
			// group already present in groupFieldsObject. Fields whose groupid matches no group
			// are left out of allFields, but can still appear in selectedFields.
			JSONObject htmlFieldsJSON = new JSONObject();
			if(configurationJson.has("html_fields")){
				String htmlFields = configurationJson.get("html_fields").toString();
				if(!htmlFields.equals("")){
					htmlFieldsJSON = new JSONObject(htmlFields);
				}
				if(htmlFieldsJSON.has("field")){
					Object fields = htmlFieldsJSON.get("field");
					if(fields instanceof JSONArray){
						JSONArray fieldsArr = htmlFieldsJSON.getJSONArray("field");
						for(int i=0;i<fieldsArr.length();i++){
							JSONObject fieldJson = (JSONObject)fieldsArr.get(i);
							String grpId = fieldJson.get("groupid").toString();
							if(groupFieldsObject.has(grpId)){
								JSONObject grpJson = groupFieldsObject.getJSONObject(grpId);
								grpJson.getJSONArray("fields").put(fieldJson);
							}
							// getBoolean throws if "is_selected" is absent or not a boolean. The
							// method then stops, and all three result keys stay as empty arrays.
							if(fieldJson.getBoolean("is_selected")){
								selectedFieldsArr.put(fieldJson);
							}
						}
					}else if(fields instanceof JSONObject){
						JSONObject fieldJson = htmlFieldsJSON.getJSONObject("field");
						String grpId = fieldJson.get("groupid").toString();
						if(groupFieldsObject.has(grpId)){
							JSONObject grpJson = groupFieldsObject.getJSONObject(grpId);
							grpJson.getJSONArray("fields").put(fieldJson);
						}
						if(fieldJson.getBoolean("is_selected")){
							selectedFieldsArr.put(fieldJson);
						}
					}
				}
			}
			JSONObject mappingFieldsJSON = new JSONObject();
			if(configurationJson.has("mapping_fields")){
				String mappingFields = configurationJson.get("mapping_fields").toString();
				if(!mappingFields.equals("")){
					mappingFieldsJSON = new JSONObject(mappingFields);
				}
				if(mappingFieldsJSON.has("field")){
					Object fields = mappingFieldsJSON.get("field");
					if(fields instanceof JSONArray){
						JSONArray fieldsArr = mappingFieldsJSON.getJSONArray("field");
						for(int i=0;i<fieldsArr.length();i++){
							JSONObject fieldJson = (JSONObject)fieldsArr.get(i);
							mappingFieldsArr.put(fieldJson);
						}
					}else if(fields instanceof JSONObject){
						JSONObject fieldJson = mappingFieldsJSON.getJSONObject("field");
						mappingFieldsArr.put(fieldJson);
					}
				}
			}
			JSONArray allFieldsArr = new JSONArray();
			// allFields holds only the groups, each carrying its own fields, listed in the order
			// keys() returns them.
			Iterator itr = groupFieldsObject.keys();
	    	while(itr.hasNext()){
	    		String key = (String)itr.next();
	    		allFieldsArr.put(groupFieldsObject.getJSONObject(key));
	    	}
	    	responseJson.put("allFields",allFieldsArr);
	    	responseJson.put("selectedFields",selectedFieldsArr);
	    	responseJson.put("mappingFields",mappingFieldsArr);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in Getting User Creation Fields from Admp.xml");    
			e.printStackTrace();
		}
		return responseJson;
	}
	
	/**
	 * Loads the request with this id, renders it with the "Success" status, and merges resource
	 * information into that JSON before parsing it. additionalProps is not read. Returns null on
	 * any failure.
	 */
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps)
	{	
		try
		{
			LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(entityId.toString());
			String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Success");
			entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(entityId.toString(), entityJSONString);
			
			JSONObject jsonObject = new JSONObject(entityJSONString);
			return jsonObject;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * domainObj maps a domain name to its flat name. The input matches if it equals a key or a
	 * value, ignoring case, and the value is returned. Example: with {"sales.local":"SALES"}, both
	 * "SALES.LOCAL" and "sales" give "SALES". If nothing matches, or a value is not a string, the
	 * input domain is returned unchanged.
	 */
	public String getDomainFlatName(JSONObject domainObj, String domain)
	{
		String domainFlatName = domain;
		try
		{
			Iterator<String> keys = domainObj.keys();
			
			while(keys.hasNext())
			{
				String value = keys.next();
				String name = domainObj.getString(value);
				
				if(value.equalsIgnoreCase(domain) || name.equalsIgnoreCase(domain))
				{
					domainFlatName = name;
					break;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in getting domain flat name, domainObj: {0} and domain: {1}",new Object[] { domainObj.toString(), domain });    
			e.printStackTrace();
		}
		return domainFlatName;
	}
	
	/**
     * Get Auth Ticket and Domains Info
     * 1. Get Authentication ticket
     * 2. Domains with actions.
     */
    public JSONObject getAuthInfo(String authToken,Long userId,Boolean isTemplatesRequired,Boolean isDeptListRequired){
    	// Stays null if the call or the parse fails, and the null is returned to the caller.
    	JSONObject authInfo = null;
        try {
        	HSKeyGenerator.getInstance();
	        String handShakeKey = HSKeyGenerator.getKey();
        	String postContent = "AuthToken="+encode(authToken)+"&PRODUCT_NAME=CalvoDex ServiceDesk Plus&HANDSHAKE_KEY="+encode(handShakeKey);
        	// Unboxing a null Boolean here throws; the catch then makes the method return null.
        	if(isTemplatesRequired){
        		postContent = postContent + "&FILL_RESPONSE_WITH=USER_CREATION_TEMPLATES";
        	}
        	if(isDeptListRequired){
        		postContent = postContent + "&IS_DEPT_LIST_REQ=true";
        	}
            String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/RestAPI/GetAuthInfo","POST",postContent);
            authInfo = new JSONObject(response);
            // On this error code the stored field data for the user is deleted, and a new ticket
            // is fetched through IntegrationUtil. With a ticket, the whole call is repeated with
            // the new token and its result replaces authInfo. Otherwise the error reply is
            // returned, tagged with sdp_status "auth_failed" (with the status object under
            // "message") or "server_down".
            if(authInfo.has("ERROR_CODE") && authInfo.get("ERROR_CODE").toString().equals("00000007")){
	        	//Invalid/Expired AuthToken. delete fields data and get new token
	        	IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", userId.toString());
	        	JSONObject authObj = IntegrationUtil.getInstance().getAuthToken(userId,"ADManager Plus");
	        	String authTok = null;
	        	if(authObj != null && authObj.has("AuthTicket"))
	        	{
	        		authTok = authObj.get("AuthTicket").toString();
	        		//retry getAuthInfo() with the new token
	        		authInfo = getAuthInfo(authTok, userId,isTemplatesRequired,isDeptListRequired);
	        	}else if(authObj != null && authObj.has("STATUS_MESSAGE")){
	        		authInfo.put("sdp_status", "auth_failed");
	        		authInfo.put("message", authObj);
	        	}else{
	        		authInfo.put("sdp_status", "server_down");
	        	}
	        }
        }catch (Exception e) {
        	logger.log(Level.FINE,"Exception in ADMP getAuthInfo, authToken: {0}, isTemplatesRequired :{1}",new Object[] { "*****", isTemplatesRequired });    
            e.printStackTrace();
        }
        return authInfo;
    }
    
    /**
     * Loads the ids into a set, then returns true only when the action name is one of the fixed
     * names and the set holds the id that name needs. create_user accepts either of two ids, and
     * enable_user and disable_user share one id. An unknown action name gives false, and so does a
     * non-integer entry, which throws and is caught.
     */
    public boolean isActionAllowedForUser(JSONArray actionIdsList,String action){
    	boolean isActionAllowed = false;
    	try{
    		Set<Integer> actionIds = new HashSet<Integer>();
    		for(int i=0;i<actionIdsList.length();i++){
    			actionIds.add(actionIdsList.getInt(i));
    		}
			if(action.equals("create_user") && (actionIds.contains(1002) || actionIds.contains(1003)))
			{
				return true;
			}
			else if(action.equals("delete_user") && actionIds.contains(1046))
			{
				return true;
			}
			else if(action.equals("unlock_user") && actionIds.contains(1015))
			{
				return true;
			}
			else if((action.equals("enable_user") || action.equals("disable_user")) && actionIds.contains(1208))
			{
				return true;
			}
			else if(action.equals("reset_password") && actionIds.contains(1012))
			{
				return true;
			}
			else if(action.equals("add_to_group") && actionIds.contains(1233))
			{
				return true;
			}
			else if(action.equals("remove_from_group") && actionIds.contains(1234))
			{
				return true;
			}
			else if(action.equals("modify_dept") && actionIds.contains(1211))
			{
				return true;
			}
			else if(action.equals("modify_manager") && actionIds.contains(1213))
			{
				return true;
			}else if(action.equals("set_folder_permission") && actionIds.contains(1909))
			{
				return true;
			}else if(action.equals("remove_folder_permission") && actionIds.contains(1910))
			{
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isActionAllowed;
    }
    
    /**
     * Keeps the entries of domainNameList whose domain is allowed the action. domainsVsActionList
     * must map each DOMAIN_NAME to a string holding a JSON array of action ids. If a domain has no
     * entry, the loop stops at that domain and only the domains already kept are returned.
     */
    public JSONArray getAllowedDomains(JSONObject authInfo,String action,HashMap additionalProps){
    	JSONArray filteredDomains = new JSONArray();
    	try{
    		JSONArray allowedDomainsArray = authInfo.getJSONArray("domainNameList");
			JSONObject domainActionsListObj = authInfo.getJSONObject("domainsVsActionList");
			for(int i=0;i<allowedDomainsArray.length();i++){
				JSONObject domainObj = allowedDomainsArray.getJSONObject(i);
				String domain = domainObj.getString("DOMAIN_NAME");
				JSONArray domainActionsList = new JSONArray(domainActionsListObj.getString(domain));
				if(isActionAllowedForUser(domainActionsList,action))
				{
					filteredDomains.put(domainObj);
				}
			}
    	}catch(Exception e){
    		logger.log(Level.FINE,"Exception in ADMP getAllowedDomains, authInfo: {0} and action :{1}",new Object[] { authInfo, action });    
    		e.printStackTrace();
    	}
    	return filteredDomains;
    }
    
    /**
     * Sends the input to the naming-format endpoint with template category 5, the same category
     * used by createADUser, and returns the parsed object, or an empty one on failure.
     */
    public JSONObject getNamingFormattedData(String authToken,String domainName,String templateName,JSONObject inputFormat){
    	JSONObject resultObject = new JSONObject();
    	try{
    		String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&templateCategoryId=5&templateName="+encode(templateName)+"&inputFormat="+encode(inputFormat.toString());
            String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/MobileAPI/GetNamingFormat","POST",postContent);
            resultObject = new JSONObject(response);
    	}catch(Exception e){
    		logger.log(Level.INFO,"Exception in Getting naming formatted data");    
    		e.printStackTrace();
    	}
    	return resultObject;
    }
    
    /**
     * Sends its parameters as a form string with the "GET" method. How that string reaches the
     * server is up to CommonUtil.getResponseObjectFromURL.
     */
    public JSONObject getFolders(String authToken, String startIndex, String range, String refresh, String searchText, String folderPath){
    	JSONObject folderList = new JSONObject();
    	try{
    		String postContent = "AuthToken="+encode(authToken)+"&startIndex="+encode(startIndex)+"&range="+encode(range)+"&refresh="+encode(refresh)+"&searchText="+encode(searchText)+"&folderPath="+encode(folderPath);
            String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/RestAPI/FSMFolderList","GET",postContent);
            folderList = new JSONObject(response);
    	}catch(Exception e){
    		logger.log(Level.INFO,"Exception in getFolders() ");    
    		e.printStackTrace();
    	}
    	return folderList;
    }
    
    public JSONObject getGroupsWithPermissions(String authToken, String domainName, String folderPath, String folderType,JSONArray permissions){
    	JSONObject groupList = new JSONObject();
    	try{
    		// permissions goes through encode(), which uses String.valueOf, so the array's JSON
    		// text is sent.
    		String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&folderPath="+encode(folderPath)+"&folderType="+encode(folderType)+"&permissions="+encode(permissions);
            String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/RestAPI/GroupsWithPermission","GET",postContent);
            groupList = new JSONObject(response);
    	}catch(Exception e){
    		logger.log(Level.INFO,"Exception in getFolders() ");    
    		e.printStackTrace();
    	}
    	return groupList;
    }
    
    /**
     * Grants folder permissions in one call. folders, permissions, revertDuration and otherData
     * are all sent as JSON text, so none of them may be null: a null makes toString throw and the
     * method returns an empty array. Like createADUser, it accepts an array reply or wraps a
     * single object reply.
     */
    public JSONArray setFolderPermissions(String authToken,String domainName,String actionId,String actionValue,String actionValueId,JSONObject folders,JSONArray permissions,JSONObject revertDuration,JSONObject otherData){
    	JSONArray resultObject = new JSONArray();
		try{
			String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&actionId="+encode(actionId)+"&actionValue="+encode(actionValue)+"&actionValueId="+encode(actionValueId)+"&folders="+encode(folders.toString())+"&PERMISSION_COMPONENT="+encode(permissions.toString())+"&revertDuration="+encode(revertDuration.toString())+"&additionalData="+encode(otherData.toString());
			String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/RestAPI/SetFolderPermissions","POST",postContent);
			try{
            	resultObject = new JSONArray(response);
            }catch(JSONException e){
            	JSONObject resultObject1 = new JSONObject(response);
            	resultObject.put(resultObject1);
            }
		}catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in setFolderPermissions() ");    
			e.printStackTrace();
		}
		return resultObject;
    }
    
    /**
     * Like setFolderPermissions but without the action and revert-duration fields, against the
     * remove endpoint.
     */
    public JSONArray removeFolderPermissions(String authToken,String domainName,JSONObject folders,JSONArray permissions,JSONObject otherData){
    	JSONArray resultObject = new JSONArray();
		try{
			String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&folders="+encode(folders.toString())+"&PERMISSION_COMPONENT="+encode(permissions.toString())+"&additionalData="+encode(otherData.toString());
			String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/RestAPI/RemoveFolderPermissions","POST",postContent);
			try{
            	resultObject = new JSONArray(response);	
            }catch(JSONException e){
            	JSONObject resultObject1 = new JSONObject(response);
            	resultObject.put(resultObject1);
            }
		}catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in removeFolderPermissions() ");    
			e.printStackTrace();
		}
		return resultObject;
    }
    
	public JSONArray resetADUserPassword(String authToken,JSONArray userDetails,String password,String mustChangePassword,String domainName){
		JSONArray resultObject = new JSONArray();
		try{
			// The encoded mustChangePassword is wrapped in literal double-quote characters, so for
			// "true" the body carries "true" with the quotes around it.
			String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&inputFormat="+encode(userDetails.toString())+"&pwd="+encode(password)+"&mustChangePassword=\""+encode(mustChangePassword)+"\"";
			String response = CommonUtil.getInstance().getResponseObjectFromURL(getAdmpURL()+"/MobileAPI/ResetPwd","POST",postContent);
			resultObject = new JSONArray(response);
		}catch(Exception e)
		{
			logger.log(Level.FINE,"Exception in Admp Reset User Password, authToken: {0}, userDetails :{1} and domainName: {2}",new Object[] { "*****", userDetails.toString(), domainName });    
			e.printStackTrace();
		}
		return resultObject;
	}
	
	/**
	 * Only a case-insensitive "true" picks the enable endpoint; any other value, including null,
	 * which throws at equalsIgnoreCase and is caught, or "yes", leads to the disable endpoint or
	 * to an empty result. isEnable is also sent in the body.
	 */
	public JSONArray enableDisableADUser(String authToken,JSONArray userDetails,String isEnable,String domainName){
		JSONArray resultObject = new JSONArray();
		try{
			String url = getAdmpURL();
			String postContent = "AuthToken="+encode(authToken)+"&domainName="+encode(domainName)+"&inputFormat="+encode(userDetails.toString())+"&isEnable="+encode(isEnable);
			if(isEnable.equalsIgnoreCase("true")){
				url = url + "/MobileAPI/EnableUser";
			}else{
				url = url + "/MobileAPI/DisableUser";
			}
			String response = CommonUtil.getInstance().getResponseObjectFromURL(url,"POST",postContent);
			resultObject = new JSONArray(response);
		}catch(Exception e)
		{
			logger.log(Level.FINE,"Exception in Enable/Disable ADMP Users, authToken: {0}, userDetails :{1} and domainName: {2}",new Object[] { "*****", userDetails.toString(), domainName });    
			e.printStackTrace();
		}
		return resultObject;
	}
	
	/**
	 * Adds the text as a note on the request, written as the user id from HdServiceDeskUtil.
	 * Returns -1 if that lookup or the note call fails.
	 */
	public Long addToNotes(String requestID, String notesText)
	{
		Long noteId = -1L;
		Properties notesProp = new Properties();
		try
		{
			Long userID = HdServiceDeskUtil.getInstance().getUserId();
			notesProp.setProperty("notestext", notesText);
			noteId = SDPAPIRequestUtil.getInstance().addNote(requestID, notesProp, userID);
		}
		catch(Exception err)
		{
			logger.log(Level.INFO,"Exception in addToNotes() ");    
			err.printStackTrace();
		}
		return noteId;
	}
	
	public static void removeAssociatedAuthTokens() {
        removeAssociatedAuthTokens(null);
    }
	
    /**
     * Deletes every ASSOCIATED_APP_USERDATA row whose APP_ID equals appId. A null appId is first
     * replaced by the service id of the integration; the no-argument overload takes that path.
     */
    public static void removeAssociatedAuthTokens(Long appId) {
        if (appId == null) {
            try {
                appId = IntegrationUtil.getInstance().getServiceID("ADManager Plus");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // comparator 0: equal
        Criteria criteria = new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "APP_ID"), appId, 0);
        try {
        	DataAccessUtil.getInstance().delete(criteria);
        } catch (Exception e) {
        	logger.log(Level.SEVERE,      "Error while removing the associated AuthTokens of the ADManager Plus integration");
            e.printStackTrace();
        }
    }
    
    /**
     * URL-decodes the string first, so "+" and %XX sequences become plain characters, then
     * replaces special characters. "&" is replaced first so the ampersands of later entities are
     * not escaped again. "\r" becomes "<br/>" only after "<" and ">" are done, so the tag stays
     * raw. Example: "a%26b" decodes to "a&b", then becomes "a&amp;b". A malformed % sequence
     * throws during decoding, and the input is then returned unchanged.
     */
    public String htmlEscape(String str) {
        if (str == null) {
            return null;
        }
        try {
            str = URLDecoder.decode(str, "UTF-8");
            String[] chars = new String[]{"&", ">", "<", "\"", "\r", "'"};
            String[] vals = new String[]{"&amp;", "&gt;", "&lt;", "&quot;", "<br/>", "&#39;"};
            for (int i = 0; i < chars.length; ++i) {
                String s = chars[i];
                if (str == null || !str.contains(s)) continue;
                // replaceAll takes a regular expression, but each of these six characters matches
                // itself, so every one is replaced as plain text.
                str = str.replaceAll(s, vals[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    
	/**
	 * URL-encodes a value as UTF-8 for a form body; a null becomes the text "null" through
	 * String.valueOf.
	 */
	private static String encode(Object value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
	
	private String getAdmpURL() {
        String url = null;
        try {
            JSONObject configuration = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("ADManager Plus");
            url = configuration.getString("protocol") + "://" + configuration.getString("server") + ":" + configuration.getString("port");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
	
	/**
	 * Looks up the integration's service id in the same way as removeAssociatedAuthTokens does,
	 * and returns null if the lookup fails.
	 */
	private Long getAdmpId() {
        Long serviceId = null;
        try {
            serviceId = IntegrationUtil.getInstance().getServiceID("ADManager Plus");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceId;
    }
}
