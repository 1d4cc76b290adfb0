/*
 * Connects the service desk to Site24x7. It loads the stored OAuth settings into one shared static
 * holder, calls the Site24x7 REST endpoints and the accounts token endpoint, and mirrors Site24x7
 * IT automation actions as request menu actions in the local database. The static initializer
 * loads the configuration when the class loads. loadConfigurationAndSyncMenus reloads it, and
 * syncMenus then compares remote automations with stored menus and applies adds, renames and
 * deletes through SDPMenuAPI. Every Site24x7 call goes through Site24x7Connector, which refreshes
 * and saves the access token when it gets the invalid-token error code and then retries once.
 * Executed menu actions are tracked as status rows that the log-matching and timeout methods later
 * close, and under an MSP license the thread's account id selects the cookie and the account
 * mapping that each call and menu uses.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only facade: all state lives in static fields, so every caller in the process shares one
 * configuration, one token cache, one delete-counter map and one account cookie map.
 */
public class Site24x7API {

	private static final Logger LOGGER = Logger.getLogger(Site24x7API.class.getName());

	/**
	 * Single mutable holder that every static getter reads. It is written by
	 * loadSite24x7Configuration on each (re)load and by generateAccessToken when a token is
	 * refreshed, so connectors always see the latest loaded token.
	 */
	private static final Site24x7ConfigurationtionInfo SITE24X7_CONFIG = new Site24x7ConfigurationtionInfo();

			
	/**
	 * Milliseconds an initiated action may stay INITIATED before checkAndUpdateTimedOutActions
	 * marks it TIMEOUT. For example, a start time of 1000 checked at 62000 gives a difference of
	 * 61000, which exceeds 60000.
	 */
	private static final int ACTION_EXECUTION_TIMEOUT = 60000;		//1 minute
	
	/**
	 * A stored menu whose automation is missing from the remote list is queued for deletion only
	 * when its counter exceeds this value. The counter starts at 1, so deletion happens on the
	 * third sync that finds it missing, which tolerates brief gaps in the remote list.
	 */
	private static final int MENU_DELETE_COUNTER_THRESHOLD = 2;		//Number of attempt to be tried to check if an action exists in SDP
	
	/**
	 * Keyed by the THIRDPARTY_APP_ID string, this holds how many getMenuStats runs found that
	 * menu's automation missing remotely. It lives in memory only, so a restart starts every count
	 * again from zero.
	 */
	private static Map menuIdVsDeleteCounter = new HashMap();	
	
	/**
	 * Site24x7 returns this error_code when the access token is no longer valid.
	 * checkAndGenerateAccessToken compares the parsed code against it to decide whether to refresh
	 * the token and retry.
	 */
	private static final Integer SITE24X7_INVALID_AUTH_TOKEN_ERROR_CODE = 1120;

	/**
	 * Private so the class is used only through its static members and nested types.
	 */
	private Site24x7API(){

	}
	
	/**
	 * Filled lazily by isServerAction with the first automation map it fetches, then reused by
	 * later calls. getMenuStats uses a local variable of the same name, not this field.
	 */
	private static JSONObject actionIdVsDetailsMap = null;
	
	/**
	 * Maps an MSP account id to a ready-made cookie string of the form "zaaid=<value>".
	 * loadaccountToZaaidMap rebuilds it, syncMenus walks its keys, and
	 * Site24x7Connector.getConnectionDetails sends the entry for the thread's current account.
	 */
	private static HashMap<Long,String> accountToZaaidMap = new HashMap<Long,String>();

	/**
	 * Set to true only when loadaccountToZaaidMap receives a data array from MSP_CUSTOMERS.
	 * Together with the MSP license check, it switches on per-account cookies, per-account menu
	 * lookup and per-account menu mapping.
	 */
	private static boolean isSite24x7MSP = false;

	static {

		// Loads the configuration when the class initialises, so the getters return values before
		// any explicit reload. The method catches its own exceptions, so a failed load leaves the
		// holder unintegrated instead of failing class initialisation.
		loadSite24x7Configuration();
	}

	public static Long getServiceID() {

		return SITE24X7_CONFIG.getServiceID();
	}

	public static String getAppName() {

		return SITE24X7_CONFIG.getAppName();
	}

	public static String getAppUrl() {

		return SITE24X7_CONFIG.getAppUrl();
	}

	static String getClientId() {

		return SITE24X7_CONFIG.getClientId();
	}

	static String getClientSecret() {

		return SITE24X7_CONFIG.getClientSecret();
	}

	static String getRefreshToken() {

		return SITE24X7_CONFIG.getRefreshToken();
	}

	static String getAccessToken() {

		return SITE24X7_CONFIG.getAccessToken();
	}

	public static boolean isIntegrated() {

		return SITE24X7_CONFIG.isIntegrated();
	}
	
	public static boolean isEnabled() {

		return SITE24X7_CONFIG.isEnabled();
	}

	/**
	 * Applies the menu diff for each account under MSP, or once otherwise. In the MSP path each
	 * account's result is discarded, so the method returns null there and returns the SYNC_MENU
	 * result only in the single-account path.
	 */
	public static JSONObject syncMenus() {

		JSONObject toReturn = null;
		Long accountIdInThread = null;

		try {
			// Without a valid integration the connectors would have no app URL or token, so the
			// sync is skipped and null is returned.
			if (!isIntegrated()) {

				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Skipping syncMenus() since Site24x7 is not yet integrated");
				return toReturn;
			}
		
			// IF SDP MSP then syncMenu for all accounts
			if (ServiceDeskUtil.isMSPLicense() && isSite24x7MSP) {
				// Saves the caller's account id so the finally block can restore it after the loop
				// has switched the thread-local account for each MSP customer.
				accountIdInThread = AccountThreadLocal.getAccountId();
				for (Object accountIdInMap : accountToZaaidMap.keySet()){
					// Switching the thread-local account makes getConnectionDetails send that
					// account's cookie, makes getMenuStats read that account's menus, and makes
					// ADD_MENU map new menus to it.
					AccountThreadLocal.setAccountId((Long)accountIdInMap);
					LOGGER.log(Level.INFO,"Inside syncMenus. Syncing for Account ID:: {0}",accountIdInMap);
					SDPMenuAPI.SYNC_MENU.getResponse(null);
				}
			} else { // Otherwise syncMenu for the default account
				toReturn = SDPMenuAPI.SYNC_MENU.getResponse(null);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in syncMenu() : "+e.getMessage());
			e.printStackTrace();
		}
		finally {
			// Restores the account only when one was saved; the non-MSP path never changes it, so
			// the variable is still null there.
			if (accountIdInThread != null) {
				AccountThreadLocal.setAccountId(accountIdInThread);
			}
		}

		return toReturn;
	}

	/**
	 * Entry point used after configuration changes. It rereads the stored settings, then syncs
	 * menus only if the reload left the integration marked valid; otherwise it returns null.
	 */
	public static JSONObject loadConfigurationAndSyncMenus() {

		JSONObject toReturn = null;
		try {

			LOGGER.log(Level.INFO, "=========================== Load Site24x7 Configuration And Sync Menus =============================== ");
			
			//Load Site24x7 configurations
			loadSite24x7Configuration();

			if (isIntegrated()) {

				toReturn = syncMenus();
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in loadConfigurationAndSyncMenus() : "+e.getMessage());
			e.printStackTrace();
		}

		return toReturn;
	}

	/**
	 * Rebuilds the shared holder from the stored "Site24x7 Integration" service and its
	 * "requestData" action. It returns false only when an exception is caught; a missing service
	 * or action still returns true, but with the holder cleared and unintegrated.
	 */
	public static boolean loadSite24x7Configuration() {

		boolean toReturn = true;
		try
		{
			// The service id is needed to find the action; when no service exists, actionID stays
			// null and the else branch clears the holder.
			Long serviceID = IntegrationUtil.getInstance().getServiceID("Site24x7 Integration");
			Long actionID = null;
			if (serviceID != null) {
				
				actionID = IntegrationUtil.getInstance().getActionID("requestData", serviceID);
			}
			if (actionID != null) {
				
				JSONObject actionReqConfig = IntegrationUtil.getInstance().getServiceActionReqConfigDetails(actionID);
				// Credentials and the data center come from the action's url_params. A missing
				// object or key makes these get calls throw, which lands in the catch and returns
				// false.
				JSONObject urlParams = (JSONObject) actionReqConfig.getJSONObject("url_params");

				String clientId = urlParams.getString("client_id");
				String clientSecret = urlParams.getString("client_secret");
				String refreshToken = urlParams.getString("refresh_token");
				String accessToken = urlParams.getString("access_token");
				String dataCenter = urlParams.getString("data_center");

				SITE24X7_CONFIG.setServiceID(serviceID);
				SITE24X7_CONFIG.setClientId(clientId);
				SITE24X7_CONFIG.setClientSecret(clientSecret);
				SITE24X7_CONFIG.setRefreshToken(refreshToken);
				SITE24X7_CONFIG.setAccessToken(accessToken);
				SITE24X7_CONFIG.setDataCenter(dataCenter);
				
				// Without a data center or an access token no call can be made, so the holder is
				// cleared entirely, including the values set just above.
				if ((dataCenter == null) || (accessToken == null)) {
					
					SITE24X7_CONFIG.setIntegrated(false);
					SITE24X7_CONFIG.clear();	
				}
				else {
					JSONObject requestParms = actionReqConfig.getJSONObject("request_params");
					// The app URL must be stored before isValidAuthToken runs, because
					// TEST_CONNECTION builds its URL from getAppUrl when given null details.
					SITE24X7_CONFIG.setAppUrl(requestParms.getString("url"));
					// Passing null makes TEST_CONNECTION build its connection details from the
					// freshly stored URL and token. The integrated flag is set only when the
					// remote check confirms the token.
					if (Site24x7APIUtil.isValidAuthToken(null)) {
						SITE24X7_CONFIG.setIntegrated(true);
					}
				}
				// Check for MSP and Load Accounts MAP
				if (ServiceDeskUtil.isMSPLicense()) {
					// Reset before reloading, because MSP_CUSTOMERS adds an account cookie when
					// this flag is true; with it false, the customer list call goes out without
					// one. Clearing the map drops accounts that no longer exist remotely.
					isSite24x7MSP = false;
					accountToZaaidMap.clear();
					loadaccountToZaaidMap();
				}
			}
			else {
				
				SITE24X7_CONFIG.setIntegrated(false);
				SITE24X7_CONFIG.clear();
			}
			// Runs after any clear() so the enabled flag reflects the global config setting even
			// when the integration is not configured.
			SITE24X7_CONFIG.setEnabled();
			LOGGER.log(Level.INFO, "SITE24X7_ACTION : ============================= Site24x7 configurations loaded serviceID : "+serviceID+", actionID : "+actionID+", IsIntegrated : "+SITE24X7_CONFIG.isIntegrated()+", IsEnabled : "+SITE24X7_CONFIG.isEnabled());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in loadSite24x7Configuration() : "+e.getMessage());
			e.printStackTrace();
			toReturn = false;
		}

		return toReturn;		
	}

	/**
	 * Plain holder for the loaded integration settings. Setters are private to the outer class, so
	 * only loadSite24x7Configuration and generateAccessToken change its values.
	 */
	static class Site24x7ConfigurationtionInfo {

		final static String SITE24X7_APP_NAME = "Site24x7";

		private Long serviceID = null;
		private String dataCenter=null;
		private String appUrl = null;
		private String clientId = null;
		private String clientSecret = null;
		private String refreshToken = null;
		private String accessToken = null;
		private boolean isIntegrated = false;
		private boolean isEnabled = false;

		private Site24x7ConfigurationtionInfo() {

		}

		/**
		 * Each field is appended with a leading comma separator, so the result starts with ", ".
		 */
		public String toString() {

			StringBuilder sb = new StringBuilder();
			sb.append(", serviceID : " + serviceID);
			sb.append(", dataCenter : " + dataCenter);
			sb.append(", appUrl : " + appUrl);
			sb.append(", clientId : " + clientId);
			sb.append(", clientSecret : " + clientSecret);
			sb.append(", accessToken : " + accessToken);
			sb.append(", isIntegrated : " + isIntegrated);
			sb.append(", isEnabled : " + isEnabled);
			return sb.toString();
		}

		public Long getServiceID() {

			return serviceID;
		}

		public String getAppName() {

			return SITE24X7_APP_NAME;
		}

		private void setServiceID(Long serviceID) {
			
			this.serviceID = serviceID;
		}

		public String getDataCenter() {

			return dataCenter;
		}

		public void setDataCenter(String dataCenter) {

			this.dataCenter = dataCenter;
		}

		public String getAppUrl() {
			
			return appUrl;
		}
		private void setAppUrl(String appUrl) {

			this.appUrl = appUrl;
		}		

		private void setClientId(String clientId) {

			this.clientId = clientId;
		}

		private String getClientId() {

			return clientId;
		}

		private void setClientSecret(String clientSecret) {

			this.clientSecret = clientSecret;
		}

		private String getClientSecret() {

			return clientSecret;
		}

		private void setRefreshToken(String refreshToken) {

			this.refreshToken = refreshToken;
		}

		private String getRefreshToken() {

			return refreshToken;
		}

		private String getAccessToken() {

			return accessToken;
		}

		private void setAccessToken(String accessToken) {

			this.accessToken = accessToken;
		}

		public boolean isIntegrated() {

			return isIntegrated;
		}

		private void setIntegrated(boolean isIntegrated) {

			this.isIntegrated = isIntegrated;
		}

		public boolean isEnabled() {

			return isEnabled;
		}

		/**
		 * Reads the SITE24X7_TECH_MENU global setting and sets the flag only when the value is
		 * exactly "true". It never sets the flag false itself; false comes from the initial value
		 * or from clear().
		 */
		private void setEnabled() {		

			try {
				String isEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_TECH_MENU","SITE24X7");
				if("true".equals(isEnabled)) {
					this.isEnabled = true;
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in setEnabled() : "+e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Resets every field, including both flags, so getters return null or false until the next
		 * successful load.
		 */
		private void clear() {

			serviceID = null;
			dataCenter=null;
			appUrl = null;
			clientId = null;
			clientSecret = null;
			refreshToken = null;
			accessToken = null;
			isIntegrated = false;
			isEnabled = false;
		}
	}

	/**
	 * Each constant pairs the numeric value stored in the status table's ACTION_STATUS column with
	 * a localized note text that is added to the request. getStatus gives the stored number;
	 * getMessage builds the note.
	 */
	public enum SDPMenuActionStatus {

		INITIATED(0,null){
			@Override
			public String getMessage(String actionName, String uniqueId, SDResourceBundle bnd) {
				// Produces "<action id label> : <uniqueId>, '<actionName>' <initiated text>",
				// where the labels come from the user's resource bundle.
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", '"+actionName+"' "+bnd.getString("site24x7.custom.action.initiated");
			}
		},
		COMPLETED(1,null){
			@Override
			public String getMessage(String actionName, String uniqueId, SDResourceBundle bnd) {
				// The success and failure texts embed the AUTOMATION_LOGS permalink, which is
				// built from the current app URL, so the loaded configuration determines the link
				// shown in the note.
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", '"+actionName+"' "+bnd.getString("site24x7.custom.action.success",new Object[]{Site24x7Connector.AUTOMATION_LOGS.getPermalink()});
			}
		},
		FAILED(2,null){
			@Override
			public String getMessage(String actionName, String uniqueId, SDResourceBundle bnd) {
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", "+bnd.getString("site24x7.custom.action.failed",new Object[]{actionName,Site24x7Connector.AUTOMATION_LOGS.getPermalink()});
			}
		},
		/**
		 * Only this constant carries a response message. executeITAutomation checks whether the
		 * server's message contains this text to report an execution that is still running.
		 */
		IN_PROGRESS(3, "Automation Execution in progress"){
			@Override
			public String getMessage(String actionName, String uniqueId, SDResourceBundle bnd) {
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", '"+actionName+"' "+bnd.getString("site24x7.custom.action.in.progress");
			}
		},
		TIMEOUT(4,null){
			@Override
			public String getMessage(String actionName, String uniqueId, SDResourceBundle bnd) {
				// The timeout text takes the action name as a bundle argument instead of quoting
				// it inline as the other constants do.
				return bnd.getString("site24x7.action.id")+" : "+uniqueId+", "+bnd.getString("site24x7.custom.action.timeout",new Object[]{actionName});
			}
		};

		private final int actionStatus;
		private final String responseMessage;

		private SDPMenuActionStatus(int actionStatus, String responseMessage) {
			
			this.actionStatus = actionStatus;
			this.responseMessage = responseMessage;
		}

		public int getStatus() {
			return actionStatus;
		}
		
		public String getResponseMessage() {
			return responseMessage;
		}
		
		public abstract String getMessage(String actionName, String uniqueId, SDResourceBundle bnd);
	}

	/**
	 * Per-region accounts hosts used for OAuth token requests. LOOKUP has no host; it exists to be
	 * the receiver of getInstance, which resolves a data-center code to a region constant.
	 */
	public enum ZohoAccountsDomainDetails {

		US("https://accounts.zoho.com"),
		EU("https://accounts.zoho.eu"),
		CN("https://accounts.zoho.cn"),
		IN("https://accounts.zoho.in"),
		LOOKUP(null);

		private final String domain;

		private ZohoAccountsDomainDetails(String baseUrl) {
			
			this.domain = baseUrl;
		}

		public String getOAuthUrl() {
			
			return domain+"/oauth/v2/token";
		}

		/**
		 * Called on LOOKUP, it returns the constant whose name equals the code exactly, e.g. "EU"
		 * gives EU and "eu" gives null. Called on any other constant, it ignores the code and
		 * returns that constant.
		 */
		public ZohoAccountsDomainDetails getInstance(String dataCenterCode) {
			
			ZohoAccountsDomainDetails toReturn = null;
			if (this == ZohoAccountsDomainDetails.LOOKUP) {
				
				for (ZohoAccountsDomainDetails zohoAccountsDomain : ZohoAccountsDomainDetails.values()) {
					
					if (zohoAccountsDomain.toString().equals(dataCenterCode)) {
						
						toReturn = zohoAccountsDomain;
					}
				}
			}
			else {
				
				toReturn = this;
			}
			return toReturn;
		}
	}

	/**
	 * Per-region Site24x7 web hosts. LOOKUP lets callers resolve a data-center code to a host
	 * through the methods below without choosing the region themselves.
	 */
	public enum Site24x7DomainDetails {

		US("https://www.site24x7.com"),
		EU("https://www.site24x7.eu"),
		CN("https://www.site24x7.cn"),
		IN("https://www.site24x7.in"),
		LOOKUP(null);

		private final String url;
		private final String loginPath = "/login.html";
		private final String signUpPath = "/signup.html?pack=44&l=en&utm_source=sdp";
		
		
		private Site24x7DomainDetails(String url) {

			this.url = url;
		}
		
		/**
		 * LOOKUP returns the matching region's host plus the signup path, e.g. "IN" gives the .in
		 * host followed by the signup path. If nothing matches, or if called on a real region, it
		 * uses this constant's own url.
		 */
		public String getSignUpUrl(String dataCenter) {
						
			if (this == Site24x7DomainDetails.LOOKUP) {
				
				for (Site24x7DomainDetails dc : Site24x7DomainDetails.values()) {
					
					if (dc.toString().equals(dataCenter)) {
						
						return dc.url+signUpPath;
					}
				}
			}
			return url+signUpPath;
		}
		
		/**
		 * Works like getSignUpUrl but appends the login path.
		 */
		public String getLoginUrl(String dataCenter) {
			
			if (this == Site24x7DomainDetails.LOOKUP) {
				
				for (Site24x7DomainDetails dc : Site24x7DomainDetails.values()) {
					
					if (dc.toString().equals(dataCenter)) {
						
						return dc.url+loginPath;
					}
				}
			}
			return url+loginPath;
		}

		/**
		 * On a LOOKUP match it returns the bare host with no path; testConnectionAndSyncMenus
		 * appends an API path to it.
		 */
		public String getUrl(String dataCenter) {

			if (this == Site24x7DomainDetails.LOOKUP) {
				
				for (Site24x7DomainDetails dc : Site24x7DomainDetails.values()) {
					
					if (dc.toString().equals(dataCenter)) {
						
						return dc.url;
					}
				}
			}
			
			return url+signUpPath;
		}
		
		/**
		 * Returns this constant's host, which is null for LOOKUP.
		 */
		public String getUrl() {

			return url;
		}
	}

	public enum RequestType {

		GET,
		PUT,
		POST,
		DELETE
	}

	/**
	 * Process-wide holder for the access and refresh tokens obtained by the authorization-code
	 * exchange. fetchAndSetTokens writes them here, and testConnectionAndSyncMenus reads them back
	 * to test and persist them.
	 */
	public static class Site24x7OAuthRegistrationCache {

		private String accessToken = null;
		private String refreshToken = null;
		private static Site24x7OAuthRegistrationCache instance = null;

		private Site24x7OAuthRegistrationCache() {

		}

		/**
		 * Creates the instance on first use; every later call returns the same object, so tokens
		 * from the last exchange remain until overwritten.
		 */
		public static Site24x7OAuthRegistrationCache getInstance() {

			if (instance == null) {
				
				instance = new Site24x7OAuthRegistrationCache();
			}
			return instance;
		}

		public String getAccessToken() {

			return accessToken;
		}

		public void setAccessToken(String accessToken) {

			this.accessToken = accessToken;
		}

		public String getRefreshToken() {

			return refreshToken;
		}

		public void setRefreshToken(String refreshToken) {

			this.refreshToken = refreshToken;
		}

		public String toString() {
			
			StringBuilder sb = new StringBuilder();
			sb.append("Site24x7OAuthRegistrationCache : accessToken : "+accessToken);
			sb.append(", refreshToken : "+refreshToken);
			return sb.toString();
		}
	}

	public static class Site24x7APIUtil {

		/**
		 * Handles a save from the admin screen. It exchanges the submitted authorization code for
		 * tokens, checks them against the submitted data center, optionally removes existing
		 * menus, saves the service with the new tokens, reports success in apiForm, then reloads
		 * the configuration and syncs menus. On failure, the status is written to a new outputJson
		 * object.
		 */
		public static void testConnectionAndSyncMenus(Boolean deleteAllMenus,JSONObject inputJson,JSONObject outputJson,List paramsList,SDPAPIForm apiForm,MessageUtil messageUtil, Long entityID) {

			boolean isValidAuthToken = false;
			try {

				// The submitted JSON must carry actions[0].request_configs.url_params; a missing
				// part throws and ends in the catch without any save.
				JSONObject actionObject = inputJson.getJSONArray("actions").getJSONObject(0);
				JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
				JSONObject urlParams = reqConfigs.getJSONObject("url_params");
				JSONObject integrations = null;

				HashMap oAuthDetails = new HashMap();
				oAuthDetails.put("clientId", urlParams.getString("client_id"));
				// The client secret and the generated code arrive RSA-encrypted and are decrypted
				// before the exchange; the client id and data center are used as sent.
				oAuthDetails.put("clientSecret", SecurityUtil.getInstance().decryptDataWithRSA(urlParams.getString("client_secret")));
				oAuthDetails.put("generatedCode", SecurityUtil.getInstance().decryptDataWithRSA(urlParams.getString("generated_code")));
				oAuthDetails.put("dataCenter", urlParams.getString("data_center"));
				
				// On "success" the new tokens are in Site24x7OAuthRegistrationCache;
				// "invalid_apikey" or "failure" goes to the else branch below.
				String accountsResponse = ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_GENERATED_CODE.fetchAndSetTokens(oAuthDetails);
				if ((accountsResponse != null) && (accountsResponse.equals("success"))) {
					
					// The stored configuration is not yet saved at this point, so the test URL is
					// built from the submitted data center and the authorization header from the
					// freshly cached token, instead of the defaults from getConnectionDetails.
					Map connectionDetails = Site24x7Connector.TEST_CONNECTION.getConnectionDetails();
					connectionDetails.put("url", Site24x7DomainDetails.LOOKUP.getUrl(urlParams.getString("data_center"))+Site24x7Connector.TEST_CONNECTION.getAPI());
					connectionDetails.put("authorization", "Zoho-oauthtoken "+Site24x7OAuthRegistrationCache.getInstance().getAccessToken());
					
					if(isValidAuthToken(connectionDetails)) {				
						if (deleteAllMenus) {
							
							// Runs before the save, while getServiceID still holds the previously
							// loaded service, so the menus removed are those of the old
							// configuration.
							SDPMenuAPI.DELETE_ALL_MENUS.getResponse(null);	//Delete all site24x7 menus
						}
						
						// Writes the new tokens into the submitted config so saveServiceDetails
						// stores them; loadSite24x7Configuration later reads them back from
						// url_params.
						urlParams.put("refresh_token", Site24x7OAuthRegistrationCache.getInstance().getRefreshToken());
						urlParams.put("access_token", Site24x7OAuthRegistrationCache.getInstance().getAccessToken());
						JSONArray actions = new JSONArray();
						reqConfigs.put("url_params", urlParams);
						actionObject.put("request_configs", reqConfigs);
						// Replaces the actions array with one holding only the updated action
						// object.
						inputJson.put("actions", (actions.put(actionObject)));

						Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, entityID);
						integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID);
						outputJson.put("integrations", integrations);

						//Update API Response			
						paramsList.add(IntegrationUtil.bnd.getString("common.services"));
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));

						String serviceName = integrations.has("name") ? integrations.getString("name") : null;
						if(serviceName != null) {
							
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName+" integration is updated.", " ", 2, 2);
						}
						// Runs before the reload so the menu setup for the saved service exists
						// before syncMenus adds the Site24x7 menus.
						IntegrationUtil.getInstance().updateMenusForMEApp(serviceID,true);
						loadConfigurationAndSyncMenus();	//Load Site24x7 configurations and sync menus
					}
					else {
						outputJson = new JSONObject();
						outputJson.put("status", "invalid_apikey");
					}
				}
				else {
					outputJson = new JSONObject();
					outputJson.put("status", accountsResponse);
				}
				LOGGER.log(Level.FINE, "SITE24X7_ACTION : testConnectionAndSyncMenus : outputJson :::::::::::::::::::::::: "+outputJson);
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Exception in testConnectionAndSyncMenus() : "+e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Returns true only when the response message is "success", it has a data object, and
		 * data.is_valid is true. Null details make TEST_CONNECTION use the stored URL and token; a
		 * null response or any exception yields false.
		 */
		public static boolean isValidAuthToken(Map connectionDetails) {
			
			boolean isValidAuthToken = false;
			try { 
				
				JSONObject apiResponse = Site24x7Connector.TEST_CONNECTION.getResponse(connectionDetails);
				if (apiResponse.has("message")) {
					
					String message = (String) apiResponse.get("message");
					if ((message.equals("success")) && (apiResponse.has("data"))) {
						JSONObject apiData = (JSONObject) apiResponse.get("data");
						// This log line calls getBoolean before the has check, so when is_valid is
						// absent it throws and the catch returns false.
						LOGGER.log(Level.FINE, "SITE24X7_ACTION : In isValidAuthToken() apiData :::::::::::::::::::::::: "+ apiData+" is_avalid : "+apiData.getBoolean("is_valid"));
						if (apiData.has("is_valid") && apiData.getBoolean("is_valid")) {
							isValidAuthToken = true;
						}
					}
				}
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : In isValidAuthToken() :::::::::::::::::::::::: "+isValidAuthToken);
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Exception in isValidAuthToken() : "+e.getMessage());
				e.printStackTrace();
			}
			return isValidAuthToken;
		}

		/**
		 * Saves the in-memory access token into the stored "requestData" action, so the next
		 * loadSite24x7Configuration reads the refreshed token instead of the expired one. Errors
		 * are only logged, which leaves the token updated in memory but not saved.
		 */
		private static void updateAccessToken() {

			try
			{
				Long serviceID = IntegrationUtil.getInstance().getServiceID("Site24x7 Integration");
				Long actionID = IntegrationUtil.getInstance().getActionID("requestData", serviceID);

				JSONObject request_configs = IntegrationUtil.getInstance().getServiceActionReqConfigDetails(actionID);

				JSONObject url_params = (JSONObject) request_configs.getJSONObject("url_params");
				url_params.put("access_token", SITE24X7_CONFIG.getAccessToken());

				request_configs.put("url_params", url_params);
				// JSONObject.put returns the same object, so each chained put applies to
				// request_configs and resets these sections to empty values before saving.
				request_configs.put("request_headers", new JSONObject()).put("request_fields", new JSONArray()).put("request_payload", new JSONObject()).put("response_format", new JSONObject());

				IntegrationUtil.getInstance().saveServiceActionReqConfigDetails(actionID,request_configs);
			}

			catch(Exception e) {

				LOGGER.log(Level.SEVERE, "updateAccessToken : Exception while updateAccessToken  :: {0}", e.getMessage());
			}
		}

		/**
		 * Compares the remote automation list with the menus stored for the service and returns
		 * three arrays: menusToAdd, menusToUpdate and menusToDelete. A matched menu is renamed
		 * when the names differ; a menu missing remotely is deleted only past the counter
		 * threshold; and remote actions without a menu are added.
		 */
		private static JSONObject getMenuStats(){

			JSONObject toReturn = new JSONObject();
			JSONArray menusToAdd = new JSONArray();
			JSONArray menusToUpdate = new JSONArray();
			JSONArray menusToDelete = new JSONArray();

			try {

				JSONObject site24x7ActionDetails = getITAutomationAsMap();
				
				JSONObject actionIdVsDetailsMap  =  null;
				Boolean isAPICallSuccessful = Boolean.FALSE;
				// Takes the id map only when the fetch succeeded; otherwise actionIdVsDetailsMap
				// stays null, which is safe only because the diff below runs only on success.
				if(site24x7ActionDetails.has("isSuccess") && site24x7ActionDetails.getBoolean("isSuccess") && site24x7ActionDetails.has("actionIdVsDetailsMap")) {
					actionIdVsDetailsMap  =  (JSONObject) site24x7ActionDetails.getJSONObject("actionIdVsDetailsMap");
				} 
				
				// If getITAutomationAsMap hit an exception before setting isSuccess, this
				// getBoolean throws and the finally block returns three empty arrays.
				isAPICallSuccessful = site24x7ActionDetails.getBoolean("isSuccess");
				
				JSONObject site24x7MenuDetails;
				// Site24x7 MSP Check
				if (ServiceDeskUtil.isMSPLicense() && isSite24x7MSP) {
					// With MSP active, only menus mapped to the thread's current account are
					// compared, so each account's diff stays separate.
					site24x7MenuDetails = RequestActionExecutionUtil.getInstance().getAllMenuDetailsFromServiceID(Site24x7API.getServiceID(), AccountThreadLocal.getAccountId());
				} 
				// Non-MSP condition
				else {
					site24x7MenuDetails = RequestActionExecutionUtil.getInstance().getAllMenuDetailsFromServiceID(Site24x7API.getServiceID());
				}

				
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : getMenuStats : actionIdVsDetailsMap ======================== "+actionIdVsDetailsMap);
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : getMenuStats : site24x7MenuDetails ======================== "+site24x7MenuDetails);
				
				JSONArray menuDetailsArray = null;
				// The diff runs only when the remote list was fetched. After a failed call all
				// three arrays stay empty, so an outage never queues menus for deletion.
				if(isAPICallSuccessful) {
					if(site24x7MenuDetails.has("MENUS")) {

						menuDetailsArray = (JSONArray) site24x7MenuDetails.get("MENUS");
						int size = menuDetailsArray.length();
						for (int i = 0; i < size; i++) {
							JSONObject menuDetails = menuDetailsArray.getJSONObject(i);
							if (menuDetails.has("THIRDPARTY_APP_ID")) {

								String thirdPartyActionId = menuDetails.get("THIRDPARTY_APP_ID").toString();
								// A matched action is removed from the map after the name check,
								// so whatever remains once the loop ends are remote actions with
								// no menu, which become menusToAdd.
								if (actionIdVsDetailsMap.has(thirdPartyActionId)) {

									JSONObject actionDetails = (JSONObject) actionIdVsDetailsMap.get(thirdPartyActionId);

									String menuNameInSDP = menuDetails.getString("NAME");
									String actionNameInSite24x7 = (String) actionDetails.get("action_name");
									// For example, a stored menu "Restart" whose action is now
									// named "Restart IIS" gets NAME replaced and is queued for
									// UPDATE_MENU, which changes only the name.
									if (!menuNameInSDP.equals(actionNameInSite24x7)) {

										menuDetails.put("NAME", actionNameInSite24x7);
										menusToUpdate.put(menuDetails);
									}
									actionIdVsDetailsMap.remove(thirdPartyActionId);
								}
								else {

									// Counts, across sync runs, how often this menu's automation
									// was missing remotely; see MENU_DELETE_COUNTER_THRESHOLD.
									Integer menuNotPresentCounter = (Integer) menuIdVsDeleteCounter.get(thirdPartyActionId);															
									if (menuNotPresentCounter == null) {

										menuNotPresentCounter = 1;
									}
									else {

										menuNotPresentCounter = menuNotPresentCounter + 1;
									}
									LOGGER.log(Level.INFO, "SITE24X7_ACTION : getMenuStats : Menu Id "+thirdPartyActionId+" : menuNotPresentCounter : "+menuNotPresentCounter+" ======================== "+site24x7MenuDetails);

									// For example, counts 1 and 2 only record the miss; at 3 the
									// menu is queued. The count keeps rising afterwards, so a menu
									// that survives deletion is queued again on each later sync.
									if(menuNotPresentCounter > MENU_DELETE_COUNTER_THRESHOLD) {

										menusToDelete.put(menuDetails);
									}							

									menuIdVsDeleteCounter.put(thirdPartyActionId, menuNotPresentCounter);							
								}
							}
						}
					}
					// Runs even when the stored menu list had no MENUS key, so every remote action
					// then becomes a new menu.
					menusToAdd = getMenusToAdd(actionIdVsDetailsMap);
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Exception in getMenuStats() : "+e.getMessage());
				e.printStackTrace();
			}
			finally{
				// Runs in finally so the result always carries all three keys, which SYNC_MENU
				// checks before calling the add, update and delete handlers.
				toReturn.put("menusToAdd", menusToAdd);
				toReturn.put("menusToUpdate", menusToUpdate);
				toReturn.put("menusToDelete", menusToDelete);
			}
			return toReturn;
		}

		/**
		 * Builds the lowercased app name, "_action_" and the action id, e.g. action_id 42 gives
		 * "site24x7_action_42".
		 */
		private static String getMenuInternalName(JSONObject actionDetails) {

			StringBuilder sb = new StringBuilder();
			sb.append(Site24x7API.getAppName().toLowerCase()).append("_").append("action").append("_").append(actionDetails.get("action_id").toString());						
			return sb.toString();
		}

		/**
		 * Returns the localized automation description for the current user, or an empty string if
		 * the bundle cannot be loaded.
		 */
		private static String getDescription(JSONObject actionDetails) {

			StringBuilder sb = new StringBuilder();
			try {					
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				sb.append(bnd.getString("site24x7.automation.action"));									
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Exception in getDescription() : "+e.getMessage());
				e.printStackTrace();
			}
			return sb.toString();
		}	

		/**
		 * Turns each remaining remote action into the field map ADD_MENU expects. Each menu gets
		 * two executors, a class and an HTML page, and THIRDPARTY_APP_ID links the menu back to
		 * the remote action id for later syncs and status rows.
		 */
		private static JSONArray getMenusToAdd(JSONObject actionIdVsDetailsMap) {

			JSONArray menusToAdd = new JSONArray();
			try {

				for (Object actionId : actionIdVsDetailsMap.keySet()) {

					JSONObject actionDetails = (JSONObject) actionIdVsDetailsMap.get(actionId.toString());
					JSONObject menuDetails = new JSONObject();
					menuDetails.put("SERVICEID", getServiceID());
					menuDetails.put("NAME", actionDetails.get("action_name"));
					menuDetails.put("THIRDPARTY_APP_ID", actionDetails.get("action_id"));
					menuDetails.put("DESCRIPTION", "");
					menuDetails.put("FOR_TEMPLATES", 4);		//Value of 4 refers to Request
					menuDetails.put("MODULE", "Request");
					menuDetails.put("INTERNAL_NAME", getMenuInternalName(actionDetails));
					menuDetails.put("EXEC_TYPE", "class");
					menuDetails.put("EXECUTOR", "com.calvodex.servicedesk.integrations.site24x7.Site24x7Integration");
					menuDetails.put("EXEC_TYPE_HTML", "HTML_LOAD");
					menuDetails.put("EXECUTOR_HTML", "site24x7_it_automation.html");
					menusToAdd.put(menuDetails);
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Exception in getMenusToAdd() : "+e.getMessage());
				e.printStackTrace();
			}
			return menusToAdd;
		}
		
		/**
		 * Formats today shifted by dateFactor days in the default time zone. For example, -1 gives
		 * yesterday as "yyyy-MM-dd", and a null format falls back to that pattern.
		 */
		private static String getDate(int dateFactor, String dateFormat) {
			if(dateFormat==null) {
				dateFormat="yyyy-MM-dd";
			}
			String dateToReturn=null;
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, dateFactor);
			Date date = cal.getTime();

			SimpleDateFormat ft =new SimpleDateFormat(dateFormat);   
			dateToReturn = ft.format(date);
			return dateToReturn;
		}
		
		/**
		 * Returns the value under key, or null when the object is null or lacks the key, so status
		 * rows get null columns for omitted fields instead of throwing.
		 */
		private static Object getValueFromJson(JSONObject inputJson, String key) {
			
			Object toReturn = null;
			if(inputJson == null) {
				return toReturn;
			}
			if(inputJson.has(key)) {				
				toReturn = inputJson.get(key);
			}
			return toReturn;
		}
		
		/**
		 * Loads the assets linked to a work order with their resource name, CI id and IP
		 * addresses. It returns one map per linked asset, with keys ciid, resourceName, resourceId
		 * and ipList. On an exception it returns whatever it had collected, possibly empty.
		 */
		public static ArrayList<HashMap<String, Object>> getAssociatedAssetDetails(Long woID){
			ArrayList<HashMap<String,Object>> toReturn=new ArrayList<>();
			
			SelectQuery assQry=new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
			assQry.addSelectColumn(Column.getColumn("WorkOrderToAsset","*"));
			// Joins the linked asset to its resource and the resource to its network entries, so
			// one query brings all three tables into the returned DataObject.
			assQry.addJoin(new Join("WorkOrderToAsset","Resources",new String[]{"ASSETID"},new String[]{"RESOURCEID"},1));
			assQry.addJoin(new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},1));
			assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
			assQry.addSelectColumn(Column.getColumn("Resources", "CIID"));
			assQry.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
			assQry.addSelectColumn(Column.getColumn("NetworkInfo", "WORKSTATIONID"));
			assQry.addSelectColumn(Column.getColumn("NetworkInfo", "IPADDRESS"));
			assQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woID, 0));
			DataObject woassetDO = null;
			try{
				 woassetDO = DataAccessUtil.getInstance().get(assQry);
			
				if (woassetDO.containsTable("WorkOrderToAsset")) {

					Iterator rows=woassetDO.getRows("WorkOrderToAsset");
					while(rows.hasNext()) {
						HashMap<String, Object> assetDetails=new HashMap<>();
						Row temp = (Row) rows.next();
						// A link row without ASSETID still produces an entry, with null ids and
						// name and an empty IP list.
						Long resrcId = (Long) temp.get("ASSETID");
						Long ciid = null;
						String resourceName = null;
						ArrayList resourceIpList = new ArrayList<>();

						if (resrcId != null) {
							// Looks the resource and network rows up in the already-fetched
							// DataObject by RESOURCEID and WORKSTATIONID instead of querying
							// again.
							Row resrcRow = woassetDO.getRow("Resources", new Criteria(
									Column.getColumn("Resources", "RESOURCEID"), resrcId, 0));
							ciid = (Long) resrcRow.get("CIID");
							resourceName = resrcRow.get("RESOURCENAME").toString();
							Iterator networkRows = woassetDO.getRows("NetworkInfo", new Criteria(
									Column.getColumn("NetworkInfo", "WORKSTATIONID"), resrcId, 0));
							while (networkRows.hasNext()) {
								Row networkRow = (Row) networkRows.next();
								String ipAddress = (String) networkRow.get("IPADDRESS");
								// Skips null and empty addresses, so ipList holds only usable
								// addresses, in row order, possibly with duplicates.
								if (ipAddress != null && ipAddress.isEmpty() == false) {
									resourceIpList.add(ipAddress);
								}

							}
						}
						assetDetails.put("ciid", ciid);
						assetDetails.put("resourceName",resourceName);
						assetDetails.put("resourceId",resrcId);
						assetDetails.put("ipList",resourceIpList);
						toReturn.add(assetDetails);
							
					}
				}
						LOGGER.log(Level.INFO, "SITE24X7_ACTION : Associated asset details for the workOrderId : "+ woID+", associated asset list : "+toReturn);
				
				}
				catch(Exception ex) {
					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in getAssociatedAssetDetails() : "+ex.getMessage());
					ex.printStackTrace();
				}
		 return toReturn;
		}	
	}

	/**
	 * Builds OAuth token requests for the accounts endpoint. GET_ACCESS_TOKEN_FROM_REFRESH_TOKEN
	 * renews an access token; GET_ACCESS_TOKEN_FROM_GENERATED_CODE exchanges a one-time code for
	 * both tokens. Both send a form body by POST to the region resolved from dataCenter.
	 */
	public enum ZohoAccountsConnector {

		GET_ACCESS_TOKEN_FROM_REFRESH_TOKEN(RequestType.POST) {
			
			@Override
			public HashMap getConnectionDetails(Map inputDetails) throws Exception {

				String clientSecret = (String) inputDetails.get("clientSecret");
				String clientId = (String) inputDetails.get("clientId");
				String refreshToken = (String) inputDetails.get("refreshToken");
				String serviceName = (String) inputDetails.get("serviceName");
				HashMap connectionDetails = new HashMap();
				connectionDetails.put("serviceName", serviceName);
				connectionDetails.put("url", getAccountsUrl(inputDetails));
				connectionDetails.put("ishttps", true);
				connectionDetails.put("requestType", getRequestType());
				// Form body with the refresh_token grant; the connection map keys are those
				// CommonUtil.getResponseObject reads.
				String postParameters = ("client_id=" + clientId + "&client_secret=" + clientSecret + "&refresh_token=" + refreshToken + "&grant_type=refresh_token");
				connectionDetails.put("content", postParameters);
				
				return connectionDetails;
			}
		},
		
		GET_ACCESS_TOKEN_FROM_GENERATED_CODE(RequestType.POST) {

			@Override
			public HashMap getConnectionDetails(Map inputDetails) throws Exception {

				String serviceName = (String) inputDetails.get("serviceName");
				String clientId = (String) inputDetails.get("clientId");
				String clientSecret = (String) inputDetails.get("clientSecret");
				String generatedCode = (String) inputDetails.get("generatedCode");
				HashMap connectionDetails = new HashMap();
				connectionDetails.put("serviceName", serviceName);
				connectionDetails.put("url", getAccountsUrl(inputDetails));
				connectionDetails.put("ishttps", true);
				connectionDetails.put("requestType", getRequestType());
				// Form body with the authorization_code grant, carrying the decrypted code
				// supplied by testConnectionAndSyncMenus.
				String postParameters = ("client_id=" + clientId + "&client_secret=" + clientSecret + "&code=" + generatedCode + "&grant_type=authorization_code");
				connectionDetails.put("content", postParameters);
				
				return connectionDetails;
			}
		};

		private final RequestType requestType;

		private ZohoAccountsConnector(RequestType requestType) {

			this.requestType = requestType;
		}

		public abstract HashMap getConnectionDetails(Map inputDetails) throws Exception;

		public String getRequestType() {

			return requestType.toString();
		}
		
		/**
		 * A null dataCenter falls back to the US endpoint, which happens on token refresh because
		 * generateAccessToken does not pass one. Otherwise the code is resolved through LOOKUP by
		 * exact constant name.
		 */
		public String getAccountsUrl(Map inputDetails) {
			
			String dataCenter = (String) inputDetails.get("dataCenter");
			if (dataCenter == null) {
				
				return ZohoAccountsDomainDetails.US.getOAuthUrl();
			}
			
			return ZohoAccountsDomainDetails.LOOKUP.getInstance(dataCenter).getOAuthUrl();
		}

		/**
		 * Sends the request and parses the body. A blank body becomes
		 * {"message":"failure","error":...}; a null body reaches the JSONObject constructor, which
		 * throws, so the method returns null, as it does on any exception.
		 */
		public JSONObject getResponse(Map inputDetails) {

			JSONObject toReturn = null;
			HashMap connectionDetails = null;
			try {

				connectionDetails = getConnectionDetails(inputDetails);
				LOGGER.log(Level.INFO, "ZohoAccountsConnector ================================== "+this+" ==================================");
				LOGGER.log(Level.FINE, "ZohoAccountsConnector "+this+" url : "+connectionDetails.get("url"));

				String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
				LOGGER.log(Level.FINE, "ZohoAccountsConnector "+this+" response received : "+(response != null));
				if (response != null && response.trim().equals("")) {

					toReturn = new JSONObject();
					toReturn.put("message", "failure");
					toReturn.put("error", "Error while establishing connection to the server.");
				}
				else {

					toReturn = new JSONObject(response);
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "ZohoAccountsConnector : Exception in getResponse : "+this+" "+e.getMessage());
				e.printStackTrace();
			}
			return toReturn;		
		}

		/**
		 * Acts only for GET_ACCESS_TOKEN_FROM_GENERATED_CODE; any other constant returns "failure"
		 * without a request. The result is "success" once both tokens are cached, "invalid_apikey"
		 * when the response has an error, and "failure" for blank, incomplete or failed responses.
		 */
		public String fetchAndSetTokens(Map oAuthDetails) {

			String toReturn = "failure";
			try {

				if (this == ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_GENERATED_CODE) {

					Map connectionDetails = getConnectionDetails(oAuthDetails);
					LOGGER.log(Level.INFO, "SITE24X7_ACTION : Site24x7Connector : fetchAndSetTokens ================================== "+this+" ==================================");
					LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector : fetchAndSetTokens : "+this+" url : "+connectionDetails.get("url"));
					
					String response = (String) CommonUtil.getInstance().getResponseObject((HashMap) connectionDetails);
					LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector : fetchAndSetTokens : "+this+" response received : "+(response != null));
					if (response != null && response.trim().equals("")) {

						toReturn = "failure";
					}
					else {

						JSONObject jsonResponse = new JSONObject(response);
						
						if (jsonResponse.has("access_token") && jsonResponse.has("refresh_token")) {

							Site24x7OAuthRegistrationCache.getInstance().setAccessToken((String) jsonResponse.get("access_token"));
							Site24x7OAuthRegistrationCache.getInstance().setRefreshToken((String) jsonResponse.get("refresh_token"));
							toReturn = "success";
						}
						else if (jsonResponse.has("error")){

							toReturn = "invalid_apikey";
						}
					}
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Site24x7Connector : Exception in fetchAndSetTokens : "+this+" "+e.getMessage());
				e.printStackTrace();
			}
			return toReturn;		
		}
	}

	/**
	 * Site24x7 endpoints, each with an API path, an HTTP method and an optional UI permalink.
	 * Connection details combine the loaded app URL, the current access token and, under MSP, the
	 * account cookie; getResponse adds one automatic token refresh and retry.
	 */
	public enum Site24x7Connector {

		TEST_CONNECTION("/api/integration/sdp/is_valid_authtoken", RequestType.GET,null),
		AUTOMATION_LIST("/api/it_automation", RequestType.GET,null),
		EXECUTE_AUTOMATION("/api/it_automation/execute", RequestType.PUT,null),
		SERVER_MONITOR_LIST("/api/server_monitors", RequestType.GET,null),
		AUTOMATION_LOGS("/api/it_automation/logs", RequestType.GET,"/app/client#/admin/it-automation/logs"),
		MSP_CUSTOMERS("/api/short/msp/customers",RequestType.GET,null);

		private final String contentType = "application/json;charset=UTF-8";
		private final String api;
		private final RequestType requestType;
		private final String permalink;

		private Site24x7Connector(String api, RequestType requestType,String permalink) {

			this.api = api;
			this.requestType = requestType;
			this.permalink = permalink;
		}

		/**
		 * Built from the currently loaded app URL, so configuration must be loaded before any
		 * call, or the URL begins with "null".
		 */
		public String getUrl() {

			return Site24x7API.getAppUrl()+api;
		}

		public String getAPI() {

			return api;
		}

		public String getRequestType() {

			return requestType.toString();
		}
		
		/**
		 * Only AUTOMATION_LOGS defines a permalink; the status notes for COMPLETED and FAILED
		 * embed it.
		 */
		public String getPermalink() {

			return Site24x7API.getAppUrl()+permalink;
		}

		public String getContentType() {

			return contentType;
		}

		/**
		 * Read on each call, so a token refreshed by generateAccessToken is picked up by the next
		 * request and by the retry in getResponse.
		 */
		private String getAuthorizationHeader() {

			return "Zoho-oauthtoken "+Site24x7API.getAccessToken();
		}

		/**
		 * Builds a fresh mutable map each time, so callers such as executeITAutomation and
		 * getActionLogs can add a body or change the URL without affecting other calls.
		 */
		public HashMap getConnectionDetails() throws Exception {

			HashMap connectionDetails = new HashMap();
			connectionDetails.put("serviceName", "Site24x7");
			connectionDetails.put("url", getUrl());
			connectionDetails.put("ishttps", true);
			connectionDetails.put("requestType", getRequestType());
			connectionDetails.put("authorization", getAuthorizationHeader());
			connectionDetails.put("Content-Type", getContentType());
			// Add the zaaid cookie for all calls other than Test Connection in Site24x7 MSP
			if (ServiceDeskUtil.isMSPLicense() && Site24x7API.isSite24x7MSP && !this.equals(TEST_CONNECTION)) {
				// TEST_CONNECTION is excluded because it validates the token itself. Other calls
				// carry the current account's cookie; an account not in the map sends a null
				// cookie value.
				JSONObject headers = new JSONObject();
				headers.put("Cookie", accountToZaaidMap.get(AccountThreadLocal.getAccountId()));
				connectionDetails.put("headers", headers);
			}

			return connectionDetails;
		}

		/**
		 * Ignores its argument and builds the default details; it exists so this enum has the same
		 * getConnectionDetails(Map) signature as ZohoAccountsConnector.
		 */
		public HashMap getConnectionDetails(Map inputDetails) throws Exception {
			
			return getConnectionDetails();
		}

		public JSONObject getResponse() {

			return getResponse(null);
		}

		/**
		 * Passing null uses the default details; callers pass their own map when they need a body,
		 * a different URL or a different token. Returns null when an exception is caught.
		 */
		public JSONObject getResponse(Map connectionDetails) {

			JSONObject toReturn = null;
			try {

				if (connectionDetails == null) {
					connectionDetails = getConnectionDetails();
				}

				LOGGER.log(Level.INFO, "Site24x7Connector ================================== "+this+" ==================================");
				LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector "+this+" url : "+connectionDetails.get("url"));

				String response = (String) CommonUtil.getInstance().getResponseObject((HashMap) connectionDetails);
				LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector "+this+" response : "+response);
				
				// Any error_code equal to the invalid-token code triggers a refresh. The retry
				// response is not checked again, so each call refreshes at most once.
				Boolean retry = checkAndGenerateAccessToken(response);		//If authtoken is invalid generate and update the access token if any		
				if(retry) {					
					// The header in the map still holds the old token, so it is replaced with one
					// built from the refreshed SITE24X7_CONFIG before resending.
					connectionDetails.put("authorization", getAuthorizationHeader());			//Update the API Request headers with new authorization header
					LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector "+this+" retry url : "+connectionDetails.get("url"));
					//Retry the API Call with new access token
					response = (String) CommonUtil.getInstance().getResponseObject((HashMap) connectionDetails);		
					LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector "+this+" retry response : "+response);
				}
				// A blank body becomes an object whose message is not "success", so callers that
				// check for "success" treat it as a failure.
				if (response != null && response.trim().equals("")) {
					toReturn = new JSONObject();
					toReturn.put("message", "Error while establishing connection to the server.");
				}
				else {

					toReturn = new JSONObject(response);
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "Site24x7Connector : Exception in getResponse : "+this+" "+e.getMessage());
				e.printStackTrace();
			}
			return toReturn;		
		}
		
		public String getResponseAsString() {

			return getResponseAsString(null);
		}
		
		/**
		 * Sends the request with the same single retry, then reduces the reply to "success" when
		 * message is "success", "invalid_apikey" when message contains "Invalid", and "failure"
		 * otherwise; an exception returns a fixed error sentence instead.
		 */
		public String getResponseAsString(Map connectionDetails) {

			String toReturn = "failure";
			try {

				if (connectionDetails == null) {
					connectionDetails = getConnectionDetails();
				}
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Site24x7Connector ================================== "+this+" ==================================");
				LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector "+this+" url : "+connectionDetails.get("url"));
				
				String response = (String) CommonUtil.getInstance().getResponseObject((HashMap) connectionDetails);
				LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector "+this+" response : "+response);
				
				Boolean retry = checkAndGenerateAccessToken(response);		//If authtoken is invalid generate and update the access token if any
				if(retry) {					
					connectionDetails.put("authorization", getAuthorizationHeader());			//Update the API Request headers with new authorization header
					//Retry the API Call with new access token
					response = (String) CommonUtil.getInstance().getResponseObject((HashMap) connectionDetails);
					LOGGER.log(Level.FINE, "SITE24X7_ACTION : Site24x7Connector "+this+" retry response : "+response);
				}
				if (response != null && response.trim().equals("")) {

					toReturn = "failure";
				}
				else {
					
					JSONObject jsonResponse = new JSONObject(response);
					if (jsonResponse.has("message")) {

						String message = (String) jsonResponse.get("message");
						if (message.equals("success")) {

							toReturn = "success";
						}
						else if(message.contains("Invalid")){

							toReturn = "invalid_apikey";
						}
					}
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Site24x7Connector : Exception in getResponseAsString : "+this+" "+e.getMessage());
				toReturn = "Exception while trying to fetch response from Site24x7 server";
				e.printStackTrace();
			}
			return toReturn;		
		}
		
		/**
		 * Returns true only after it has requested a new access token for a response carrying the
		 * invalid-token code. A null or blank response returns false, and a non-JSON body throws
		 * into the caller's catch.
		 */
		public Boolean checkAndGenerateAccessToken(String response) {

			Boolean retry = Boolean.FALSE;
			if (response != null && response.trim().equals("") == false) {
				JSONObject jsonResponse = new JSONObject(response);
				if (jsonResponse.has("error_code")) {
					// Converting through toString lets the code arrive as a JSON number or a
					// numeric string; a non-numeric code throws.
					Integer errorCode = Integer.parseInt(jsonResponse.get("error_code").toString());
					if (errorCode.equals(SITE24X7_INVALID_AUTH_TOKEN_ERROR_CODE)) {
						//Invalid Auth token- retry the API call after generating new authtoken
						generateAccessToken();
						retry = Boolean.TRUE;
					}
				}
			}
			return retry;
		}
	}
	
	/**
	 * Returns true when the cached automation entry for actionId has action_type 2. The map is
	 * fetched once and reused, so actions created remotely after the first call are not found. Any
	 * exception, such as a failed first fetch without the map key, returns false.
	 */
	public static Boolean isServerAction(String actionId) {

		Boolean isServerAction = Boolean.FALSE;
		
		try {
			if(actionIdVsDetailsMap == null) {
				
				JSONObject details = getITAutomationAsMap();
				JSONObject idVsDetails =(JSONObject) details.get("actionIdVsDetailsMap");
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : isServerAction : idVsDetails : "+idVsDetails);
				actionIdVsDetailsMap = idVsDetails;
			}			
			LOGGER.log(Level.INFO,"SITE24X7_ACTION : isServerAction : actionIdVsDetailsMap : "+actionIdVsDetailsMap);
			if (actionIdVsDetailsMap.has(actionId)) {
				
				JSONObject actionDetails = (JSONObject) actionIdVsDetailsMap.get(actionId);
				if(actionDetails.has("action_type")) {
					
					int actionType = actionDetails.getInt("action_type");
					if (actionType == 2) {
						isServerAction = Boolean.TRUE;
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"SITE24X7_ACTION : Exception in isServerAction() : "+e.getMessage());
			e.printStackTrace();
		}
		
		return isServerAction;
	}

	/**
	 * Returns the data.server_list array on success and an empty array for any other response; it
	 * returns null only when an exception is caught, e.g. a null response from getResponse.
	 */
	public static JSONArray getServerMonitorList() {

		JSONArray serverMonitorList = null;
		try {

			JSONObject apiResponse = Site24x7Connector.SERVER_MONITOR_LIST.getResponse();
			if (apiResponse.has("message")) {

				String message = (String) apiResponse.get("message");
				if ((message.equals("success")) && (apiResponse.has("data")) && (((JSONObject)apiResponse.get("data")).has("server_list"))) {

					JSONObject jsonData = (JSONObject) apiResponse.get("data");
					serverMonitorList = jsonData.getJSONArray("server_list");
				}
				else {

					serverMonitorList = new JSONArray();
				}
			}
			else {

				serverMonitorList = new JSONArray();
			}
		}
		catch(Exception e) {

			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in getServerMonitorList() : "+e.getMessage());
			e.printStackTrace();
		}
		return serverMonitorList;

	}
	
	/**
	 * Returns {isSuccess, actionIdVsDetailsMap}, keyed by the string form of each action_id. For
	 * example, data [{"action_id":5,...}] gives {"5":{...}}. A failed call yields isSuccess false
	 * with an empty map; an exception can leave both keys out.
	 */
	public static JSONObject getITAutomationAsMap() {

		JSONObject toReturn = new JSONObject();
		try {

			JSONArray automationList= null;
			JSONObject apiResponse = Site24x7Connector.AUTOMATION_LIST.getResponse();

			if (apiResponse.has("message")) {

				String message = (String) apiResponse.get("message");
				if ((message.equals("success")) && (apiResponse.has("data"))) {

					toReturn.put("isSuccess", Boolean.TRUE);
					automationList = (JSONArray) apiResponse.get("data");
				}
				else {

					toReturn.put("isSuccess", Boolean.FALSE);
					automationList = new JSONArray();
				}
			}
			else {
				
				toReturn.put("isSuccess", Boolean.FALSE);
				automationList = new JSONArray();
			}
			
			JSONObject automationIdVsDetails = new JSONObject();
			int size = automationList.length();
			for (int i=0; i<size; i++){
				
				JSONObject actionDetails = (JSONObject)automationList.getJSONObject(i);
				String actionId = actionDetails.get("action_id").toString();
				automationIdVsDetails.put(actionId,actionDetails);
			}
			toReturn.put("actionIdVsDetailsMap", automationIdVsDetails);
		}		
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in getAutomationIdVsDetails() : "+e.getMessage());
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Same fetch as getITAutomationAsMap but returns the raw list: an empty array on any
	 * non-success response, and null only on exception.
	 */
	public static JSONArray getITAutomationAsList() {

		JSONArray automationList= null;
		try {

			JSONObject apiResponse = Site24x7Connector.AUTOMATION_LIST.getResponse();
			if (apiResponse.has("message")) {

				String message = (String) apiResponse.get("message");
				if ((message.equals("success")) && (apiResponse.has("data"))) {

					automationList = (JSONArray) apiResponse.get("data");
				}
				else {

					automationList = new JSONArray();
				}
			}
			else {

				automationList = new JSONArray();
			}
		}		
		catch(Exception e) {

			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in getITAutomationList() : "+e.getMessage());
			e.printStackTrace();
		}
		return automationList;
	}
	
	/**
	 * Uses the stored refresh token to get a new access token, then updates the shared holder and
	 * saves the token through updateAccessToken. The return value is always null; callers rely
	 * only on these side effects.
	 */
	private static JSONObject generateAccessToken() {

		JSONObject responseJSON = null;
		try {
			Map oAuthDetails = new HashMap();
			oAuthDetails.put("clientId", getClientId());
			oAuthDetails.put("clientSecret", getClientSecret());
			oAuthDetails.put("refreshToken", getRefreshToken());
			oAuthDetails.put("serviceName", "Site24x7");
			JSONObject apiResponse = ZohoAccountsConnector.GET_ACCESS_TOKEN_FROM_REFRESH_TOKEN.getResponse(oAuthDetails);
			// Without access_token in the reply, nothing changes, and the retry in
			// Site24x7Connector resends the old token.
			if (apiResponse.has("access_token")) {
				
				String accessToken = (String)apiResponse.get("access_token");
				SITE24X7_CONFIG.setAccessToken(accessToken);
		    	Site24x7APIUtil.updateAccessToken();
		    }
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in generateAccessToken() : "+e.getMessage());
			e.printStackTrace();
		}
		return responseJSON;
	}
	
	/**
	 * Sends dataToPut as the request body. It returns the response's data object on success,
	 * {"message": ...} when the message contains the IN_PROGRESS text, an empty object for other
	 * replies, and null on exception.
	 */
	public static JSONObject executeITAutomation(JSONObject dataToPut) {
		
		JSONObject responseJSON = null;
		try {

			HashMap connectionDetails = Site24x7Connector.EXECUTE_AUTOMATION.getConnectionDetails();
			connectionDetails.put("content", dataToPut.toString());
			
			JSONObject apiResponse = Site24x7Connector.EXECUTE_AUTOMATION.getResponse(connectionDetails);
			
			if (apiResponse.has("message")) {

				String message = (String) apiResponse.get("message");
				if ((message.equals("success")) && (apiResponse.has("data"))) {

					responseJSON = (JSONObject) apiResponse.get("data");
				}
				else if(message.contains(SDPMenuActionStatus.IN_PROGRESS.getResponseMessage())) {
					
					responseJSON = new JSONObject();
					responseJSON.put("message", (String)apiResponse.get("message"));
				}
				else {

					responseJSON = new JSONObject();
				}
			}
			else {
				
				responseJSON = new JSONObject();
			}
		}
		catch(Exception e) {

			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in executeITAutomation() : "+e.getMessage());
			e.printStackTrace();
		}
		return responseJSON;
	}
	
	/**
	 * Fetches automation logs for yesterday and today. It returns {"yesterdayLogs": [...],
	 * "todayLogs": [...]} with an empty array for each day whose call did not succeed.
	 */
	public static JSONObject getActionLogs() {
		
		JSONObject responseJSON = new JSONObject();
		try {
			// The loop runs with i = -1 and then i = 0. For example, i = -1 becomes yesterdayLogs
			// with yesterday's date, and i = 0 becomes todayLogs with today's date.
			for(int i=-1; i<1; i++) {
				String key;
				// Fresh details are built on each pass, so the date query string is appended to a
				// clean URL instead of being stacked twice.
				HashMap connectionDetails = Site24x7Connector.AUTOMATION_LOGS.getConnectionDetails();
				if(i==0) {
				key = "todayLogs";
				}
				else {
				key="yesterdayLogs";
				}
				String newUrl=(String) connectionDetails.get("url")+"?date="+Site24x7APIUtil.getDate(i,null);
				connectionDetails.put("url", newUrl);
				
				JSONObject apiResponse = Site24x7Connector.AUTOMATION_LOGS.getResponse(connectionDetails);
				
				if (apiResponse.has("message")) {

					String message = (String) apiResponse.get("message");
					if ((message.equals("success")) && (apiResponse.has("data"))) {

						 responseJSON.put(key, apiResponse.get("data"));
						 
					}
					else {
						
						responseJSON.put(key,new JSONArray());
					}
				}
				else {
					
					responseJSON.put(key,new JSONArray());
				}
				
			}	
		}
		catch(Exception e) {

			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in getActionLogs() : "+e.getMessage());
			e.printStackTrace();
		}
		return responseJSON;
	}
	
	/**
	 * Returns the status rows still INITIATED (status 0) from GET_MENU_STATUS, or an empty array
	 * when the key is missing; null only on exception.
	 */
	public static JSONArray getInitiatedActionList() {
		
		JSONArray menuStatusList = null;
		try {
			JSONObject queryCriteria = new JSONObject();
			queryCriteria.put("actionStatus",SDPMenuActionStatus.INITIATED.getStatus());
			
			JSONObject menuStatusObj = SDPMenuAPI.GET_MENU_STATUS.getResponse(queryCriteria);
			
			if(menuStatusObj.has("menuStatusDetails")) {				
				
				menuStatusList = (JSONArray)menuStatusObj.get("menuStatusDetails");
			}
			else {
				
				menuStatusList = new JSONArray();
			}
		}
		catch(Exception e) {
			
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in getInitiatedActionList() : "+e.getMessage());
			e.printStackTrace();
		}
		return menuStatusList;
		
	}

	/**
	 * Closes initiated status rows using yesterday's and today's logs. A log entry matches a row
	 * when its thirdparty_id encodes that row's status id and start time. A matched row becomes
	 * COMPLETED or FAILED, gets a note on its request, and all matches are written in one
	 * UPDATE_MENU_STATUS call.
	 */
	public static void updateStatusForPendingActions() {
		
		try {
			if (!isIntegrated()) {

				LOGGER.log(Level.INFO, "SITE24X7_ACTION : Skipping updateStatusForPendingActions() since Site24x7 is not yet integrated");
				return ;
			}			

			//Initialize the localized Strings
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			
			// Matches are collected here and saved together once both log days have been scanned.
			JSONArray actionStatusUpdateList = new JSONArray();
			JSONArray initiatedActionListFromDB = getInitiatedActionList();
			JSONObject actionLogs = getActionLogs();
			
			Iterator logsItr = actionLogs.keys();
			// Holds status ids already closed in this run, so an execution listed more than once,
			// e.g. in both days' logs, updates its row and adds a note only once.
			ArrayList statusUpdatedList = new ArrayList();
			
			while (logsItr.hasNext()) {

				Object key = logsItr.next();
				JSONArray actionLogList = (JSONArray) actionLogs.get(key.toString());
				int size = actionLogList.length();
				for (int i = 0; i < size; i++) {
					JSONObject executedActionDetailsFromSite24x7 = actionLogList.getJSONObject(i);
					
					LOGGER.log(Level.INFO,"SITE24X7_ACTION : updateStatusForPendingActions : executedActionDetailsFromSite24x7 : "+executedActionDetailsFromSite24x7);
					
					JSONObject thirdpartyDetails = null;
					if (executedActionDetailsFromSite24x7.has("thirdparty_details") && executedActionDetailsFromSite24x7.has("action_id")) {
						
						thirdpartyDetails = (JSONObject) executedActionDetailsFromSite24x7.get("thirdparty_details");
						
						Long actionId = executedActionDetailsFromSite24x7.getLong("action_id");
						String actionResult = executedActionDetailsFromSite24x7.getString("action_reason");
						String actionName = executedActionDetailsFromSite24x7.getString("action_name");
						
						//Match the action details with the ones in DB and sync the status
						for(int j=0; j< initiatedActionListFromDB.length(); j++) {
						
							// Every log entry is compared against every initiated row; the id and
							// start-time pair below decides the match.
							JSONObject initiatedActionDetailsFromDB = initiatedActionListFromDB.getJSONObject(j);
							Long initiatedWoToActionId = initiatedActionDetailsFromDB.getLong("woToActionId");
							Long initiatedActionWorkOrderId = initiatedActionDetailsFromDB.getLong("workOrderId");
							Long actionStartTime = initiatedActionDetailsFromDB.getLong("actionStartTime");
							Long currentTime = System.currentTimeMillis();
							
							if (thirdpartyDetails != null) {
									
								String thirdpartyId = thirdpartyDetails.getString("thirdparty_id");
								Long woToActionIdFromSite24x7 = 0L, actionStartTimeSentFromSdpToSite24x7 = 0L;
								if(thirdpartyId != null) {
									 // thirdparty_id has the form "<status id>-<start time>". For
									 // example, "812-1700000000000" gives 812 and 1700000000000;
									 // without a dash the start time stays 0, so only a row whose
									 // start time is 0 could match.
									 String tempArr[] = thirdpartyId.split("-");
									 woToActionIdFromSite24x7 = Long.parseLong(tempArr[0]);
									 if(tempArr.length > 1) {
										 actionStartTimeSentFromSdpToSite24x7 = Long.parseLong(tempArr[1]);
									 }
								}
								if ((statusUpdatedList.indexOf(initiatedWoToActionId) == -1) && (initiatedWoToActionId.equals(woToActionIdFromSite24x7)) && (actionStartTime.equals(actionStartTimeSentFromSdpToSite24x7))) {

									JSONObject actionToUpdateDetails = new JSONObject();
									String actionStatus = executedActionDetailsFromSite24x7.get("action_status").toString();
									String notesText=null;
									// An action_status of "0" is recorded as FAILED with the
									// remote action_reason; any other value is recorded as
									// COMPLETED with result "success".
									if (actionStatus.equals("0")) {

										actionToUpdateDetails.put("actionStatus", SDPMenuActionStatus.FAILED.getStatus());
										actionToUpdateDetails.put("actionResult", actionResult);
										notesText=SDPMenuActionStatus.FAILED.getMessage(actionName,initiatedWoToActionId.toString(),bnd);
									}
									else {

										actionToUpdateDetails.put("actionStatus", SDPMenuActionStatus.COMPLETED.getStatus());
										actionToUpdateDetails.put("actionResult", "success");
										notesText=SDPMenuActionStatus.COMPLETED.getMessage(actionName,initiatedWoToActionId.toString(),bnd);
									}
									actionToUpdateDetails.put("woToActionId", initiatedWoToActionId);
									actionToUpdateDetails.put("actionId", actionId);
									actionToUpdateDetails.put("actionEndTime", System.currentTimeMillis());
									actionStatusUpdateList.put(actionToUpdateDetails);
									
									statusUpdatedList.add(initiatedWoToActionId);															
									LOGGER.log(Level.INFO,"SITE24X7_ACTION : updateStatusForPendingActions : Adding notes with the following data : , initiatedActionWorkOrderId : "+initiatedActionWorkOrderId+", notesText : "+notesText+", actionToUpdateDetails : "+actionToUpdateDetails);
									// The note is added to the request as the system user, so the
									// request history shows the outcome of the remote execution.
									RequestNotesAPIUtil.getInstance().addNotes(initiatedActionWorkOrderId,notesText,ServiceDeskUtil.getInstance().getSystemUser(),"true","on");				
								}
							}
						}
					}
					else { 
						LOGGER.log(Level.INFO,"SITE24X7_ACTION : updateStatusForPendingActions : thirdparty_details or action_id is not present in action logs from Site24x7 server "+executedActionDetailsFromSite24x7);
					}
				}
			}
			// Skipping an empty update avoids a call whose ID list would be empty.
			if (actionStatusUpdateList.length() > 0) {
				
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : updateStatusForPendingActions : actionStatusUpdateList : "+actionStatusUpdateList);
				SDPMenuAPI.UPDATE_MENU_STATUS.getResponse(actionStatusUpdateList);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in updateStatusForPendingActions() : "+e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Marks every still-INITIATED row older than ACTION_EXECUTION_TIMEOUT as TIMEOUT with result
	 * "failure", adds a timeout note to its request and saves all changes in one batch. Unlike
	 * updateStatusForPendingActions it does not check isIntegrated, so it only reads local rows.
	 */
	public static void checkAndUpdateTimedOutActions() {
		
		try {
			
			JSONArray initiatedActionListFromDB = getInitiatedActionList();
			//Initialize the localized Strings
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			LOGGER.log(Level.INFO,"SITE24X7_ACTION : checkAndUpdateTimedOutActions : "+initiatedActionListFromDB);
			JSONArray actionStatusUpdateList = new JSONArray();
			
			for(int j=0; j< initiatedActionListFromDB.length(); j++) {
				
				JSONObject initiatedActionDetailsFromDB = initiatedActionListFromDB.getJSONObject(j);
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : initiatedActionDetailsFromDB : "+initiatedActionDetailsFromDB);
				Long actionId = initiatedActionDetailsFromDB.getLong("actionId");
				String actionName = initiatedActionDetailsFromDB.getString("actionName");
				Long initiatedWoToActionId = initiatedActionDetailsFromDB.getLong("woToActionId");
				Long initiatedActionWorkOrderId = initiatedActionDetailsFromDB.getLong("workOrderId");
				Long actionStartTime = initiatedActionDetailsFromDB.getLong("actionStartTime");
				Long currentTime = System.currentTimeMillis();
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : checkAndUpdateTimedOutActions : timeout diff : "+(currentTime-actionStartTime));
				// For example, a row started at 1000 and checked at 61000 has a difference of
				// 60000, which is not greater than the limit, so the row is left; at 61001 it
				// times out.
				if((currentTime-actionStartTime) > ACTION_EXECUTION_TIMEOUT) {
					JSONObject actionToUpdateDetails = new JSONObject();
					actionToUpdateDetails.put("actionId", actionId);
					actionToUpdateDetails.put("woToActionId", initiatedWoToActionId);
					actionToUpdateDetails.put("actionStatus", SDPMenuActionStatus.TIMEOUT.getStatus());	//Status set as Timed Out
					actionToUpdateDetails.put("actionEndTime", System.currentTimeMillis());
					actionToUpdateDetails.put("actionResult", "failure");
					actionStatusUpdateList.put(actionToUpdateDetails);
					
					String notesText=SDPMenuActionStatus.TIMEOUT.getMessage(actionName,initiatedWoToActionId.toString(),bnd);
					LOGGER.log(Level.INFO,"SITE24X7_ACTION : checkAndUpdateTimedOutActions : Adding notes with the following data : , initiatedActionWorkOrderId : "+initiatedActionWorkOrderId+", notesText : "+notesText);
					RequestNotesAPIUtil.getInstance().addNotes(initiatedActionWorkOrderId,notesText,ServiceDeskUtil.getInstance().getSystemUser(),"true","on");
				}
			}
			if (actionStatusUpdateList.length() > 0) {
				
				LOGGER.log(Level.INFO,"SITE24X7_ACTION : checkAndUpdateTimedOutActions : actionStatusUpdateList : "+actionStatusUpdateList);
				SDPMenuAPI.UPDATE_MENU_STATUS.getResponse(actionStatusUpdateList);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in checkAndUpdateTimedOutActions() : "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Flattens the IP lists of all assets linked to the work order into one list in asset order.
	 * For example, assets with [a] and [b, c] give [a, b, c], and duplicates are kept.
	 */
	public static ArrayList getIpAddressAssociated(Long woID){
		
		ArrayList ipAddressList=new ArrayList<>();
		try {
			
			ArrayList associatedAssetDetailsList = Site24x7APIUtil.getAssociatedAssetDetails(woID);
			
			for(int i=0;i<associatedAssetDetailsList.size();i++) {
				HashMap assetDetails = (HashMap)associatedAssetDetailsList.get(i);
				ArrayList ipList = (ArrayList)assetDetails.get("ipList");
				if(!ipList.isEmpty()) {
					ipAddressList.addAll(ipList);					
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO, "SITE24X7_ACTION : Exception in getIpAddressAssociated() : "+e.getMessage());
			e.printStackTrace();			
		}
		
		LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : List of IpAddress associated to the workoderId : "+woID+", ipAddressList : "+ipAddressList);
		return ipAddressList;
	}
	//CRUD operations on MenuAction, MenuActionStatus table and WorkOrderToMenuActionStatusMapper tables. 
	//Closure table- WorkOrderToMenuActionStatusMapper is used to referenced the SDP workorderId
	public enum SDPMenuAPI {

		/**
		 * Inserts one menu per entry in the JSONArray argument, all in one DataObject committed by
		 * a single update. It returns MESSAGE "success" with menusAdded entries (MENUID, NAME),
		 * "duplicate" when the commit raises DataAccessException, or "failure" for other errors.
		 */
		ADD_MENU() {			//@param- JSONArray of menu details to add

			public JSONObject getResponse(Object data) {

				JSONArray menuDetailsArray = (JSONArray) data;
				JSONObject responseObj = new JSONObject();
				try
				{
					DataObject menu_DO = DataAccessUtil.getInstance().constructDataObject();

					int size = menuDetailsArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject menuDetails = menuDetailsArray.getJSONObject(i);

						Row menuRow = new Row("MenuAction");
						menuRow.set("NAME", menuDetails.get("NAME"));
						menuRow.set("DESCRIPTION", menuDetails.get("DESCRIPTION"));
						menuRow.set("MODULE", menuDetails.get("MODULE"));

						if(menuDetails.has("INTERNAL_NAME")) {
							menuRow.set("INTERNAL_NAME", menuDetails.getString("INTERNAL_NAME"));
						}
						if(menuDetails.has("SERVICEID")) {
							menuRow.set("SERVICEID", menuDetails.get("SERVICEID"));
						}
						if(menuDetails.has("THIRDPARTY_APP_ID")) {
							menuRow.set("THIRDPARTY_APP_ID", Long.parseLong(menuDetails.get("THIRDPARTY_APP_ID").toString()));
						}
						if(menuDetails.has("FOR_TEMPLATES")) {
							menuRow.set("FOR_TEMPLATES", menuDetails.getInt("FOR_TEMPLATES"));
						}

						menu_DO.addRow(menuRow);

						// Each menu gets two executor rows, one for the class executor and one for
						// the HTML page, and each is linked to the menu by its own MenuToExecutor
						// row.
						Row exAcRow = new Row("ExternalActions");
						exAcRow.set("EXECUTIONTYPE", menuDetails.get("EXEC_TYPE"));
						exAcRow.set("EXECUTOR", menuDetails.get("EXECUTOR"));
						menu_DO.addRow(exAcRow);

						Row extActionsRow = new Row("ExternalActions");
						extActionsRow.set("EXECUTIONTYPE", menuDetails.get("EXEC_TYPE_HTML"));
						extActionsRow.set("EXECUTOR", menuDetails.get("EXECUTOR_HTML"));
						menu_DO.addRow(extActionsRow);

						Row menuExRow = new Row("MenuToExecutor");
						// The link rows copy MENUID and EXECUTORID from the rows built above in
						// the same DataObject, so they are created after those rows.
						menuExRow.set("MENUID", menuRow.get("MENUID"));
						menuExRow.set("EXECUTORID", exAcRow.get("EXECUTORID"));
						menu_DO.addRow(menuExRow);
						
						Row menuExRowForHtml = new Row("MenuToExecutor");
						menuExRowForHtml.set("MENUID", menuRow.get("MENUID"));
						menuExRowForHtml.set("EXECUTORID", extActionsRow.get("EXECUTORID"));					
						menu_DO.addRow(menuExRowForHtml);

						// Site24x7 MSP
						if (ServiceDeskUtil.isMSPLicense() && Site24x7API.isSite24x7MSP) {
							// Under MSP each new menu is tagged with the thread's current account,
							// which getMenuStats later uses to read only that account's menus.
							addMenuActionAccountMapping(menu_DO, menuRow);
						}

					}
					try
					{
						Row menuActionRow;
						Iterator<Row> menuAddedItr;
						// Commits every menu in the batch together, so a single name clash
						// reported as DataAccessException marks the whole batch "duplicate".
						DataObject menuAddedDO = ResourcesUtil.getInstance().update(menu_DO);
						
						JSONArray menusAddedArray = new JSONArray();
						if ((menuAddedDO != null) && (menuAddedDO.containsTable("MenuAction"))) {
							menuAddedItr = menuAddedDO.getRows("MenuAction");
							while (menuAddedItr.hasNext()) {

								menuActionRow = (Row) menuAddedItr.next();
								JSONObject menuDetails = new JSONObject();
								menuDetails.put("MENUID", menuActionRow.get("MENUID"));
								menuDetails.put("NAME", menuActionRow.get("NAME"));								
								menusAddedArray.put(menuDetails);
								
								String s = "Menu  "+menuDetails.getString("NAME")+" added with id "+menuDetails.getLong("MENUID");
								ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", s,null, 2, 1);
								LOGGER.log(Level.INFO, "SITE24X7_ACTION : Added New Action menuDetails : "+menuDetails);
							}
						}
						responseObj.put("menusAdded", menusAddedArray);
						responseObj.put("MESSAGE", "success");
					} 
					catch (DataAccessException dae)
					{	
						String s = dae.toString();
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Action with same name already exists ", s, 1, 1);
						responseObj.put("MESSAGE", "duplicate");
						LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception while adding Request Action Menu  :: {0}", dae.getMessage());
						dae.printStackTrace();
					}

				}
				catch (Exception ex)
				{
					try
					{
						String s = ex.toString();
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while adding menu", s, 1, 1);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE", "failure");
					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception while adding Request Action Menu  :: {0}", ex.getMessage());
					ex.printStackTrace();
				}
				return responseObj;
			}
		},
		
		UPDATE_MENU() {				//@param- JSONArray of menu details to update

			// Renames existing menus: loads the MenuAction rows for the given MENUIDs in one query
			// and sets NAME from the matching input entry. An empty array queries nothing and
			// returns an object with no MESSAGE key.
			public JSONObject getResponse(Object data) {

				JSONArray inputData = (JSONArray) data;
				JSONObject responseObj = new JSONObject();

				try
				{
					HashMap menuIdVsDetailsToUpdate = new HashMap();
					ArrayList<Long> menuIdsToUpdate = new ArrayList<Long>();

					int size = inputData.length();
					for (int i = 0; i < size; i++){
						JSONObject menuDetails = inputData.getJSONObject(i);
						menuIdsToUpdate.add(Long.parseLong(menuDetails.get("MENUID").toString()));

						// Keyed by MENUID as a Long so each fetched row, whose MENUID is a Long,
						// can find its input entry.
						menuIdVsDetailsToUpdate.put(Long.parseLong(menuDetails.get("MENUID").toString()), menuDetails);

					}
					if (!menuIdsToUpdate.isEmpty()) {
						
						DataObject updateMenuDO=DataAccessUtil.getInstance().get("MenuAction",new Criteria(Column.getColumn("MenuAction", "MENUID"),menuIdsToUpdate.toArray(new Long[menuIdsToUpdate.size()]),8));
						try
						{
							Row menuActionRow;
							Iterator<Row> menuUpdatedItr;
							JSONArray menusUpdatedArray = new JSONArray();
							if ((updateMenuDO != null) && (updateMenuDO.containsTable("MenuAction"))) {

								menuUpdatedItr = updateMenuDO.getRows("MenuAction");
								while (menuUpdatedItr.hasNext()) {
									menuActionRow = (Row) menuUpdatedItr.next();
									Long menuId = (Long) menuActionRow.get("MENUID");
									JSONObject menuDetails = (JSONObject) menuIdVsDetailsToUpdate.get(menuId);
									
									menuActionRow.set("NAME", menuDetails.get("NAME"));
									JSONObject menuUpdatedDetails = new JSONObject();
									menuUpdatedDetails.put("MENUID", menuId);
									menuUpdatedDetails.put("NAME", menuDetails.get("NAME"));
									menusUpdatedArray.put(menuUpdatedDetails);
									
									updateMenuDO.updateRow(menuActionRow);
									
									String s = "Menu  "+menuDetails.getString("NAME")+" updated with id "+menuDetails.getLong("MENUID");
									ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", s, null, 2, 2);
								}
							}
							// Commits every rename together; a DataAccessException here is
							// reported as "duplicate" because a new name clashed with an existing
							// one.
							ResourcesUtil.getInstance().update(updateMenuDO);
							responseObj.put("menusUpdated", menusUpdatedArray);
							responseObj.put("MESSAGE", "success");
						}	
						catch (DataAccessException dae)
						{
							String s = dae.toString();
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Action with same name already exists ", s, 1, 1);
							responseObj.put("MESSAGE", "duplicate");
							LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception while adding Request Action Menu  :: {0}", dae.getMessage());
						}
					}

				}
				catch (DataAccessException dae)
				{
					try
					{
						String s = dae.toString();
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Action with same name already exists ", s, 1, 1);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE", "duplicate");
					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception while updating Request Action Menu  :: {0}", dae.getMessage());
					dae.printStackTrace();
				}

				catch (Exception ex)
				{
					try
					{
						String s = ex.toString();
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while adding menu", s, 1, 1);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE", "failure");
					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception while updating Request Action Menu  :: {0}", ex.getMessage());
					ex.printStackTrace();
				}
				return responseObj;
			}
		},
		
		DELETE_MENU() {			//@param- JSONArray of menu details to delete

			// Deletes each listed menu's MenuAction, MenuToTemplates, MenuToRoles and
			// MenuToExecutor rows, along with status rows whose ACTION_ID is one of their
			// THIRDPARTY_APP_IDs. Each entry needs MENUID and NAME; any error returns MESSAGE
			// "failure".
			public JSONObject getResponse(Object data) {

				JSONArray inputData = (JSONArray) data;
				JSONObject responseObj = new JSONObject();
				ArrayList menusToDeleteList = new ArrayList();
				ArrayList thirdPartyActionIdsToDelete = new ArrayList();
				try
				{
					JSONArray menusDeletedArray = new JSONArray();
					
					int size = inputData.length();
					for (int i = 0; i < size; i++)
					{
						JSONObject menuDetails = inputData.getJSONObject(i);
						String menuId = menuDetails.get("MENUID").toString();
						String name = menuDetails.get("NAME").toString();
						
						JSONObject deletedMenuDetails = new JSONObject();
						deletedMenuDetails.put("MENUID", menuId);
						deletedMenuDetails.put("NAME", name);
						menusDeletedArray.put(deletedMenuDetails);	
						menusToDeleteList.add(Long.parseLong(menuId));
						if(menuDetails.has("THIRDPARTY_APP_ID")) {
							thirdPartyActionIdsToDelete.add(menuDetails.get("THIRDPARTY_APP_ID"));
						}

						// The system log entry is written for each menu before the delete runs, so
						// a later failure still leaves these entries.
						String s = "Menu  "+menuDetails.getString("NAME")+" deleted with id "+menuDetails.getLong("MENUID");
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", s, null, 2, 3);
					}

					LOGGER.log(Level.INFO, "SITE24X7_ACTION_DELETE_MENU : menusToDeleteList : "+menusToDeleteList);
					LOGGER.log(Level.INFO, "SITE24X7_ACTION_DELETE_MENU : thirdPartyActionIdsToDelete : "+thirdPartyActionIdsToDelete);

					Criteria menu_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menusToDeleteList.toArray(new Long[menusToDeleteList.size()]), 8);
					Criteria tempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menusToDeleteList.toArray(new Long[menusToDeleteList.size()]), 8);
					Criteria rolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menusToDeleteList.toArray(new Long[menusToDeleteList.size()]), 8);
					Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menusToDeleteList.toArray(new Long[menusToDeleteList.size()]), 8);
					Criteria menuActionStatusCrit = new Criteria(Column.getColumn("MenuActionStatus", "ACTION_ID"), thirdPartyActionIdsToDelete.toArray(new Long[thirdPartyActionIdsToDelete.size()]), 8);

					// Each delete removes rows matching the listed ids in its table; the five
					// criteria cover the menu, its template and role links, its executor links and
					// its status history.
					ResourcesUtil.getInstance().delete(menu_crit);
					ResourcesUtil.getInstance().delete(tempCrit);
					ResourcesUtil.getInstance().delete(rolesCrit);
					ResourcesUtil.getInstance().delete(menuExCrit);
					ResourcesUtil.getInstance().delete(menuActionStatusCrit);

					responseObj.put("menusDeleted", menusDeletedArray);
					responseObj.put("MESSAGE", "success");
				}
				catch (Exception ex) {
					try
					{
						String s = ex.toString();
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while deleting menu", s, 1, 3);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE", "failure");
					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION_DELETE_MENU : Exception while deleting Request Action Menu  :: {0}", ex.getMessage());
				}
				return responseObj;
			}
		},
		
		DELETE_ALL_MENUS() {			//Deletes all menus of the Site24x7 service
		
			// Reads every stored menu for the loaded service id, without account filtering, and
			// passes them to DELETE_MENU. If there is no MENUS key, the response stays empty; the
			// argument is not used.
			public JSONObject getResponse(Object data) {
		
				JSONArray inputData = (JSONArray) data;
				JSONObject responseObj = new JSONObject();
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : ======================== DELETE_ALL_MENUS ======================== ");
				try
				{					
					JSONObject site24x7MenuDetails = RequestActionExecutionUtil.getInstance().getAllMenuDetailsFromServiceID(Site24x7API.getServiceID());
					LOGGER.log(Level.INFO, "SITE24X7_ACTION : getServiceID() "+Site24x7API.getServiceID());
					LOGGER.log(Level.INFO, "SITE24X7_ACTION : site24x7MenuDetails "+site24x7MenuDetails);
					
					JSONArray menuDetailsArray = null;
					if(site24x7MenuDetails.has("MENUS")) {
						
						menuDetailsArray = (JSONArray) site24x7MenuDetails.get("MENUS");	
						LOGGER.log(Level.INFO, "SITE24X7_ACTION : menuDetailsArray "+menuDetailsArray);
						responseObj = SDPMenuAPI.DELETE_MENU.getResponse(menuDetailsArray);
					}			
				}
				catch (Exception ex) {
					try
					{
						String s = ex.toString();
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while deleting all Site24x7 menus", s, 1, 3);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					responseObj.put("MESSAGE", "failure");
					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception while deleting Request Action Menu  :: {0}", ex.getMessage());
					ex.printStackTrace();
				}
				return responseObj;
			}
		},
		
		SYNC_MENU() {

			// Ignores its argument and applies the getMenuStats diff in the order add, update,
			// delete. It returns each handler's response under addMenuResponse, updateMenuResponse
			// and deleteMenuResponse.
			public JSONObject getResponse(Object data) {
				
				JSONArray inputData = (JSONArray) data;
				JSONObject toReturn = new JSONObject();
				try {

					JSONObject menuStats = Site24x7APIUtil.getMenuStats();
					LOGGER.log(Level.INFO, "SITE24X7_ACTION : Menu's to add/Update/Delete ======================== "+menuStats);

					if(menuStats.has("menusToAdd")) {
						
						toReturn.put("addMenuResponse",SDPMenuAPI.ADD_MENU.getResponse((JSONArray)menuStats.get("menusToAdd")));
					}
					if(menuStats.has("menusToUpdate")) {
						
						toReturn.put("updateMenuResponse", SDPMenuAPI.UPDATE_MENU.getResponse((JSONArray)menuStats.get("menusToUpdate")));
					}
					if(menuStats.has("menusToDelete")) {
						
						toReturn.put("deleteMenuResponse", SDPMenuAPI.DELETE_MENU.getResponse((JSONArray)menuStats.get("menusToDelete")));
					}
				}
				catch(Exception e) {
					
					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in syncMenus() : "+e.getMessage());
					e.printStackTrace();
				}
				return toReturn;		
			}
		},
		GET_MENU_STATUS() {			//@param- criteria for querying the menu status table

			// Queries status rows using optional workOrderId, actionId and actionStatus keys ANDed
			// together. Each row is returned with its menu name and work order as fields such as
			// actionName, woToActionId, workOrderId, actionStatus and the action start and end
			// times.
			public JSONObject getResponse(Object inputData) {

				JSONObject menuQueryCriteria = (JSONObject) inputData;
				JSONObject responseObj = new JSONObject();
				JSONArray menusStatusArray = new JSONArray();
				// Set to "success" up front and replaced with "failure" only when an exception is
				// caught; menuStatusDetails is always added, and can be empty or partial.
				responseObj.put("MESSAGE", "success");
				
				try
				{	
					LOGGER.log(Level.INFO, "SITE24X7_ACTION : GET_MENU_STATUS inputData : "+inputData);
					Criteria cri = null;
					if(menuQueryCriteria.has("workOrderId")) {
						
						Long workOrderId = Long.parseLong(menuQueryCriteria.get("workOrderId").toString());
						cri = new Criteria(Column.getColumn("WorkOrderToMenuActionStatusMapper", "WORKORDER_ID"), workOrderId, 0);		
					}
					if(menuQueryCriteria.has("actionId")) {
						
						Long actionId = Long.parseLong(menuQueryCriteria.get("actionId").toString());
						LOGGER.log(Level.INFO, "SITE24X7_ACTION : GET_MENU_STATUS actionId  : "+actionId);
						Criteria menuCrit = new Criteria(Column.getColumn("MenuActionStatus", "ACTION_ID"), actionId, 0);
						if(cri == null) {
							cri = menuCrit;
						}
						else {
							cri = cri.and(menuCrit);
						}
					}
					if(menuQueryCriteria.has("actionStatus")) {
						
						Long actionStatus = Long.parseLong(menuQueryCriteria.get("actionStatus").toString());
						Criteria menuCrit = new Criteria(Column.getColumn("MenuActionStatus", "ACTION_STATUS"), actionStatus, 0);
						if(cri == null) {
							cri = menuCrit;
						}
						else {
							cri = cri.and(menuCrit);
						}
					}
					
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuActionStatus"));
					sq.addSelectColumn(Column.getColumn("MenuActionStatus", "*"));

					// Links each status row to its menu through ACTION_ID = THIRDPARTY_APP_ID, and
					// to its work order through the ACTION_STATUS_ID mapper.
					Join join2 = new Join("MenuActionStatus", "MenuAction", new String[] { "ACTION_ID" }, new String[] { "THIRDPARTY_APP_ID" }, 2);
					sq.addJoin(join2);

					Join mapperJoin = new Join("MenuActionStatus", "WorkOrderToMenuActionStatusMapper", new String[] { "ACTION_STATUS_ID" }, new String[] { "ACTION_STATUS_ID" }, 2);
					sq.addJoin(mapperJoin);

					sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
					sq.addSelectColumn(Column.getColumn("WorkOrderToMenuActionStatusMapper", "*"));
					sq.setCriteria(cri);
					
					DataObject menuStatusDO = DataAccessUtil.getInstance().get(sq);
					Row menuStatusRow;
					Iterator<Row> menuStatusItr;
					if ((menuStatusDO != null) && (menuStatusDO.containsTable("MenuActionStatus"))) {
						
						menuStatusItr = menuStatusDO.getRows("MenuActionStatus");
						while (menuStatusItr.hasNext())
						{
							JSONObject menuStatusDetails = new JSONObject();
							menuStatusRow = menuStatusItr.next();

							// Resolves the menu and mapper rows inside the fetched DataObject
							// instead of querying again for each status row.
							Row menuActionRow = menuStatusDO.getRow("MenuAction", new Criteria(Column.getColumn("MenuAction", "THIRDPARTY_APP_ID"), menuStatusRow.get("ACTION_ID"), 0));
							Row menuStatusMapperRow = menuStatusDO.getRow("WorkOrderToMenuActionStatusMapper", menuStatusRow);

							menuStatusDetails.put("actionName", menuActionRow.get("NAME"));
							menuStatusDetails.put("woToActionId", menuStatusRow.get("ACTION_STATUS_ID"));
							menuStatusDetails.put("workOrderId", menuStatusMapperRow.get("WORKORDER_ID"));
							menuStatusDetails.put("actionId", menuStatusRow.get("ACTION_ID"));
							menuStatusDetails.put("actionStatus", menuStatusRow.get("ACTION_STATUS"));
							menuStatusDetails.put("actionStartTime", menuStatusRow.get("ACTION_START_TIME"));
							menuStatusDetails.put("actionEndTime", menuStatusRow.get("ACTION_END_TIME"));
							menuStatusDetails.put("actionResult", menuStatusRow.get("ACTION_RESULT"));																		
							
							menusStatusArray.put(menuStatusDetails);								
						}
					}
				} 
				catch (Exception ex)
				{								
					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in GET_MENU_STATUS :: {0}", ex.getMessage());
					ex.printStackTrace();
					responseObj.put("MESSAGE", "failure");
				}
				responseObj.put("menuStatusDetails", menusStatusArray);
				return responseObj;
			}
		},
		
		ADD_MENU_STATUS() {				//@param- menu status details to add

			// Starts tracking an execution unless the same work order and action already have an
			// INITIATED row. In that case it returns that row with inProgress true, which prevents
			// duplicate runs; otherwise it inserts a status row and a work-order mapper row and
			// returns the new row's details.
			public JSONObject getResponse(Object inputData) {

				JSONObject menuStatusDetails = (JSONObject) inputData;
				JSONObject responseObj = new JSONObject();
				responseObj.put("MESSAGE", "success");

				try
				{
					JSONObject queryCriteria = new JSONObject();
					// JSONObject.put with a null value removes the key, so a missing workOrderId
					// or actionId leaves that filter out and widens the duplicate check.
					queryCriteria.put("workOrderId",Site24x7APIUtil.getValueFromJson(menuStatusDetails, "workOrderId"));
					queryCriteria.put("actionId",Site24x7APIUtil.getValueFromJson(menuStatusDetails, "actionId"));
					queryCriteria.put("actionStatus",SDPMenuActionStatus.INITIATED.getStatus());
					
					JSONObject menuStatusObj = SDPMenuAPI.GET_MENU_STATUS.getResponse(queryCriteria);
					if(menuStatusObj.has("menuStatusDetails") && ((JSONArray)menuStatusObj.get("menuStatusDetails")).length() > 0) {
						
						JSONArray menuStatusList = (JSONArray)menuStatusObj.get("menuStatusDetails");
						responseObj.put("menuStatusDetails", menuStatusList.get(0));
						responseObj.put("inProgress", true);
					}
					else { 

						DataObject menuStatusDO = DataAccessUtil.getInstance().constructDataObject();

						Row menuRow = new Row("MenuActionStatus");
						menuRow.set("ACTION_ID", Site24x7APIUtil.getValueFromJson(menuStatusDetails, "actionId"));
						menuRow.set("ACTION_STATUS", Site24x7APIUtil.getValueFromJson(menuStatusDetails, "actionStatus"));
						menuRow.set("USER_ID", Site24x7APIUtil.getValueFromJson(menuStatusDetails, "userId"));
						menuRow.set("ACTION_START_TIME", Site24x7APIUtil.getValueFromJson(menuStatusDetails, "actionStartTime"));
						menuRow.set("ACTION_END_TIME", Site24x7APIUtil.getValueFromJson(menuStatusDetails, "actionEndTime"));
						menuRow.set("ACTION_RESULT", Site24x7APIUtil.getValueFromJson(menuStatusDetails, "actionResult"));

						menuStatusDO.addRow(menuRow);

						Row menuStatusMapperRow = new Row("WorkOrderToMenuActionStatusMapper");
						// The mapper row takes ACTION_STATUS_ID from the status row built above in
						// the same DataObject, so both rows are committed together.
						menuStatusMapperRow.set("ACTION_STATUS_ID", menuRow.get("ACTION_STATUS_ID"));
						menuStatusMapperRow.set("WORKORDER_ID",  Site24x7APIUtil.getValueFromJson(menuStatusDetails, "workOrderId"));
						menuStatusDO.addRow(menuStatusMapperRow);

						DataObject menuAddedDO = ResourcesUtil.getInstance().update(menuStatusDO);
						Row menuActionRow;
						Iterator<Row> menuAddedItr;
						if ((menuAddedDO != null) && (menuAddedDO.containsTable("MenuActionStatus"))) {

							menuAddedItr = menuAddedDO.getRows("MenuActionStatus");
							while (menuAddedItr.hasNext()){

								menuActionRow = menuAddedItr.next();
								JSONObject menuDetails = new JSONObject();
								Row statusMapperRow = menuStatusDO.getRow("WorkOrderToMenuActionStatusMapper", menuActionRow);
								menuDetails.put("woToActionId", menuActionRow.get("ACTION_STATUS_ID"));	
								menuDetails.put("workOrderId", statusMapperRow.get("WORKORDER_ID"));								
								menuDetails.put("actionId", menuActionRow.get("ACTION_ID"));	
								menuDetails.put("actionStatus", menuActionRow.get("ACTION_STATUS"));
								menuDetails.put("actionStartTime", menuActionRow.get("ACTION_START_TIME"));
								responseObj.put("menuStatusDetails", menuDetails);
							}
						}
					}
				}
				catch (Exception ex) {

					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in ADD_MENU_STATUS :: {0}", ex.getMessage());
					ex.printStackTrace();
					responseObj.put("MESSAGE", "failure");
				}
				return responseObj;
			}
		},
		
		UPDATE_MENU_STATUS() {				//@param- menu status details to update

			// Applies status, result and end time to each status row identified by woToActionId,
			// which is ACTION_STATUS_ID. All rows are loaded in one query and saved in one update.
			// Any error sets MESSAGE to "failure".
			public JSONObject getResponse(Object inputData) {

				JSONArray menuDetailsArray = (JSONArray) inputData;
				JSONObject responseObj = new JSONObject();
				responseObj.put("MESSAGE", "success");
				LOGGER.log(Level.INFO, "SITE24X7_ACTION : UPDATE_MENU_STATUS input menuDetailsArray :"+menuDetailsArray);
				try
				{
					HashMap menuIdVsDetailsToUpdate = new HashMap();
					ArrayList<Long> menuIdsToUpdate = new ArrayList<Long>();

					int size = menuDetailsArray.length();
					for (int i = 0; i < size; i++){

						JSONObject menuDetails = menuDetailsArray.getJSONObject(i);
						menuIdsToUpdate.add(Long.parseLong(menuDetails.get("woToActionId").toString()));
						// Keyed by the Long id so each fetched row's ACTION_STATUS_ID finds its
						// input entry.
						menuIdVsDetailsToUpdate.put(Long.parseLong(menuDetails.get("woToActionId").toString()), menuDetails);
					}
					LOGGER.log(Level.INFO, "SITE24X7_ACTION : UPDATE_MENU_STATUS menusToUpdate :"+menuIdsToUpdate);
					
					if (!menuIdsToUpdate.isEmpty()) {
						
						DataObject updateMenuDO=DataAccessUtil.getInstance().get("MenuActionStatus",new Criteria(Column.getColumn("MenuActionStatus", "ACTION_STATUS_ID"),menuIdsToUpdate.toArray(new Long[menuIdsToUpdate.size()]),8));
						
						Row menuActionRow;
						Iterator<Row> menuUpdatedItr;
						JSONArray menusUpdatedArray = new JSONArray();
						if ((updateMenuDO != null) && (updateMenuDO.containsTable("MenuActionStatus"))) {
							
							menuUpdatedItr = updateMenuDO.getRows("MenuActionStatus");
							while (menuUpdatedItr.hasNext()) {

								menuActionRow = (Row) menuUpdatedItr.next();
								Long menuId = (Long)menuActionRow.get("ACTION_STATUS_ID");
								JSONObject menuDetails = (JSONObject) menuIdVsDetailsToUpdate.get(menuId);
								menuActionRow.set("ACTION_STATUS", Site24x7APIUtil.getValueFromJson(menuDetails, "actionStatus"));
								menuActionRow.set("ACTION_RESULT", Site24x7APIUtil.getValueFromJson(menuDetails, "actionResult"));
								menuActionRow.set("ACTION_END_TIME", Site24x7APIUtil.getValueFromJson(menuDetails, "actionEndTime"));
														
								updateMenuDO.updateRow(menuActionRow);									
							}
						}
						ResourcesUtil.getInstance().update(updateMenuDO);
					}
				}
				catch (Exception ex) {

					LOGGER.log(Level.SEVERE, "SITE24X7_ACTION : Exception in UPDATE_MENU_STATUS :: {0}", ex.getMessage());
					ex.printStackTrace();
					responseObj.put("MESSAGE", "failure");
				}
				return responseObj;
			}
		};

		public abstract JSONObject getResponse(Object data);
	}

	/**
	 * Fills accountToZaaidMap from MSP_CUSTOMERS. Each remote customer's name is matched to a
	 * local MSP account, and unmatched names are skipped. For example, {name: "A", zaaid: "7"} for
	 * a local account 15 stores 15 → "zaaid=7". The MSP flag turns on only when the response has a
	 * data array.
	 */
	private static void loadaccountToZaaidMap() {
		try {
			LOGGER.log(Level.INFO, "Inside loadaccountToZaaidMap method");
			JSONObject accountsJSON = Site24x7Connector.MSP_CUSTOMERS.getResponse();
			JSONArray accountDetails = accountsJSON.optJSONArray("data");
			if (accountDetails != null) {
				// Set before the loop, so later calls send cookies even if no customer name
				// matches a local account.
				isSite24x7MSP = true;
				for (int index = 0; index < accountDetails.length(); index++) {
					JSONObject accountJSON = accountDetails.getJSONObject(index);
					String accountName = accountJSON.getString("name");
					AccountUtilStub accountUtil = MSPFactory.getAccountUtil();
					Long accountId = accountUtil.getMSPAccountId(accountName);
					if (accountId != null) {
						String zaaid = "zaaid=" + accountJSON.getString("zaaid");
						accountToZaaidMap.put(accountId,zaaid);
						LOGGER.log(Level.INFO, "accountToZaaidMap:: {0}", accountToZaaidMap);
					}
				}
			} else {
				isSite24x7MSP = false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in loadaccountToZaaidMap:: {0}", e.getMessage());
			e.printStackTrace();
		}
	}

	// Site24x7 MSP Methods
	private static void addMenuActionAccountMapping(DataObject menuDO , Row menuRow) throws Exception {
		try {
			// Ties the new menu to the thread's current account. The exception is rethrown so
			// ADD_MENU fails the whole batch instead of adding a menu with no account mapping.
			Row menuActionAccountMappingRow = new Row("MenuActionAccountMapping");
			menuActionAccountMappingRow.set("MENUID", menuRow.get("MENUID"));
			menuActionAccountMappingRow.set("ACCOUNTID", AccountThreadLocal.getAccountId());
			menuDO.addRow(menuActionAccountMappingRow);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in addMenuActionAccountMapping:: {0}", e.getMessage());
			throw e;
		}
	}	
}
