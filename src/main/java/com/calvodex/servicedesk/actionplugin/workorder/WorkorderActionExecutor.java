/*
 * Runs a request's custom menu action and decides which custom menus a request template may show.
 * performMenuAction wraps the request bean in a post-DB workflow execution context. It describes
 * the menu's script or Java class as an external action and dispatches it, then returns the JSON
 * of the last applied operation; any API request it pushes into APIContext is removed at the end.
 * getAllowedMenus checks each configured menu against its enabled flag, integration, resource
 * file, user roles, template kind and MSP account, and keys the kept menus by MENUID. The other
 * hook overrides do nothing or return null.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ExternalActionReturnOperationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.integrations.DCIntegration;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkorderActionExecutor extends ActionExecutor {
	
    private static Logger logger = Logger.getLogger(WorkorderActionExecutor.class.getName());

	/**
	 * Binds the executor to the "Request" module through the superclass.
	 */
	public WorkorderActionExecutor() {
		super("Request");
	}

	public WorkorderActionExecutor(final String module) throws Exception {
		super(module);
	}

	/**
	 * Does nothing, so no preparation happens before a request action is invoked.
	 */
	@Override
	public void handlePreInvokeAction(final Long entityId, final ExecutorData executorData) {
	}

	/**
	 * Does nothing with the return JSON; return operations are registered on the action detail in
	 * performMenuAction instead.
	 */
	@Override
	public void handleReturnOperation(final Long entityId, final JSONObject returnJSON, final ExecutorData executorData) {
	}

	/**
	 * Returns null for every entity, so callers get no JSON form of the request from this
	 * executor.
	 */
	@Override
	public JSONObject fetchEntityAsJSON(final Long entityId, final HashMap additionalProps) {
		return null;
	}

	@Override
	protected JSONObject fetchOldDataObjectAsJSON(final DataObject dataObj, final String requestId) {
		return null;
	}

	@Override
	protected JSONObject getDiffJSONObject(final JSONObject oldJSON, final JSONObject newJSON) {
		return null;
	}

	@Override
	public JSONObject performMenuAction(final Long entityId, final HashMap additionalProps) throws Exception {
	    // Stays empty when there is no executor class or when the dispatched action records no
	    // workflow operation.
	    JSONObject resultJSON = new JSONObject();
	    
	    // Set only when this call pushed an API request, so the finally block never removes one
	    // that a caller created.
	    boolean isAPIRequestCreated = false;
	    try {
	        // Without executorClass there is no command to run, and the method returns before
	        // anything is pushed into APIContext.
	        if (!additionalProps.containsKey("executorClass")) {
	            return resultJSON;
	        }

	        WorkOrder bean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(entityId);
	        Entity requestEntity = Entity.getByName("request");
	        RequestDOHolder bindings = new RequestDOHolder(requestEntity, null, bean);
	        // Optional.get throws if the request module has no custom-menu workflow configuration.
	        WorkFlowConfig workFlowConfig = (WorkFlowConfig) WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.CUSTOM_MENU).get();
	        // POST_DB here must match the invocation type used below to look up return operations
	        // and their dispatcher classes.
	        WorkFlowExecutionIO wfExecutionIO = new WorkFlowExecutionIO("request", WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, workFlowConfig);
	        wfExecutionIO.setWorkFlowHistory(new RequestWorkFlowHistory());
	        wfExecutionIO.persistHistory = true;
	        wfExecutionIO.workFlowInvokerUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
	        
	        // Only the exact value "class" selects Java class execution; any other value, or a
	        // missing one, is treated as a script.
	        ActionType actionType = "class".equals(additionalProps.get("EXECUTORTYPE")) ? ActionType.EXECUTE_CLASS : ActionType.SCRIPT;
	        ExternalActionDispatcher.ExternalActionDetail actionDetail = new ExternalActionDispatcher.ExternalActionDetail("request", actionType, RequestExternalActionDispatcher.class);
	        
	        // Holds a script or a class name, depending on actionType; MENUID must be a Long or
	        // the cast throws ClassCastException.
	        String command = (String) additionalProps.get("executorClass");
	        if (actionType == ActionType.SCRIPT) {
	            actionDetail.setScriptActionDetail((Long) additionalProps.get("MENUID"), (String) additionalProps.get("MENUNAME"), "custom_menu", command);
	        } else if (actionType == ActionType.EXECUTE_CLASS) {
	            actionDetail.setJavaClassActionDetail((Long) additionalProps.get("MENUID"), (String) additionalProps.get("MENUNAME"), "custom_menu", command);
	        }
	        
	        // Each supported return operation is registered under its name and also under its
	        // alias when it has one, with both mapped to the same dispatcher class, so the
	        // action's result can name either form.
	        for (ExternalActionReturnOperationType returnOperationType : workFlowConfig.getSupportedExternalReturnOperations(WorkFlowInvocationType.POST_DB)) {
	            actionDetail.addReturnOperationDetail(returnOperationType.name(), workFlowConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, WorkFlowInvocationType.POST_DB).getName());
	            if (returnOperationType.hasAlias()) {
	                actionDetail.addReturnOperationDetail(returnOperationType.getAlias(), workFlowConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, WorkFlowInvocationType.POST_DB).getName());
                }
            }
	        
	        // The API request has to be in APIContext before executor data is built and the
	        // dispatcher fires.
	        isAPIRequestCreated = ((WorkFlowRuleUtil)WorkFlowRuleUtil.getInstance("request").get()).createAndPushNewAPIRequestToAPIContext(requestEntity, bean);

	        ExternalActionExecutorData executorData = RequestWorkFlowRuleUtil.getInstance().getExecutorData(Optional.of(wfExecutionIO), bindings, actionDetail, additionalProps);
	        // The dispatcher class is created by reflection, so it must keep a public constructor
	        // taking exactly (WorkFlowExecutionIO, ExternalActionExecutorData).
	        ActionDispatcher actionDispatcher = (ActionDispatcher) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ExternalActionExecutorData.class).newInstance(wfExecutionIO, executorData);
	        actionDispatcher.fire(bindings);
	        
	        if (!wfExecutionIO.getWorkFlowOperationInfo().isPresent()) {
                return resultJSON;
            }
	        WorkFlowOperationInfo wfOperationInfo = (WorkFlowOperationInfo) wfExecutionIO.getWorkFlowOperationInfo().get();
	        // Only the most recently applied operation's result is returned; results of earlier
	        // operations in the same run are not included.
	        ActionResult result = (ActionResult) wfOperationInfo.getRecentAppliedWorkFlowOperation().getOperationResult();
	        return result.actionResultJSON;
        } finally {
            // Runs on success and on exception, so a pushed API request never outlives this call.
            if (isAPIRequestCreated) {
                APIContext.removeAPIRequest();
            }
        }
	}

    /**
     * Returns true for every account, so the MSP account check in getAllowedMenus never removes a
     * menu in this class.
     */
    public boolean isMenuAllowedForAccount(Long accountId) throws Exception
    {
	return true;
    }
	
	@Override
    public JSONObject getAllowedMenus(final HashMap additionalProps) {
	    // Maps each allowed MENUID string to its menu object; stays empty when the
	    // AutomationBundle module is not enabled.
	    JSONObject allowedMenus = new JSONObject();
		try {
		    boolean isAMBInstalled = ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle");
	        if (!isAMBInstalled) {
	            return allowedMenus;
	        }
			JSONObject menusObj = RequestActionExecutionUtil.getInstance().getAllMenuDetails();
			JSONArray menusArray = menusObj.getJSONArray("MENUS");
			Long templateId = (Long)additionalProps.get("TEMPLATEID");
			Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
			JSONObject menuDetObj = null;
			// These service IDs are looked up once, before the loop, and compared with each menu's
			// SERVICEID to set APP_NAME and to pick the resource subfolder.
			Long dcAppId = IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");
			Long admpAppId = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
			Long mdmpAppId = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
			Long pmpAppId = IntegrationUtil.getInstance().getIntegrationServiceID("Password Manager Pro");
			List roleList = AuthUtil.getUserCredential().getRoles();

			for (int i = 0; i < menusArray.length(); i++) {
				boolean isMenuAllowed = false;
				menuDetObj = menusArray.getJSONObject(i);
				JSONObject allowedTemplates = new JSONObject();
				// FOR_TEMPLATES, per the test further down: 1 allows any template, 2 only
				// non-catalog templates, 3 only catalog templates, and any other value rejects the
				// menu when it lists no explicit templates.
				int forTemp = menuDetObj.getInt("FOR_TEMPLATES");
				
				if(menuDetObj.has("SERVICEID")){
					Long serviceID = menuDetObj.getLong("SERVICEID");
					if(serviceID.equals(dcAppId)){
						boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
						if(!isDCIntegrated){
							// This changes the menu object itself, so a UEM menu whose app is not
							// integrated fails the ISENABLED check below.
							menuDetObj.put("ISENABLED", false);
						}
						menuDetObj.put("APP_NAME", "UEM Products");
					}
					else if(serviceID.equals(admpAppId)){
						menuDetObj.put("APP_NAME", "ADManager Plus");
					}
					else if(serviceID.equals(mdmpAppId)){
						menuDetObj.put("APP_NAME", "Mobile Device Manager Plus");
					}
					else if(serviceID.equals(pmpAppId)){
						menuDetObj.put("APP_NAME", "Password Manager Pro");
					}
				}
				// A disabled menu skips every check and keeps isMenuAllowed false, so it is never
				// added.
				if (menuDetObj.getBoolean("ISENABLED")) {
					if(menuDetObj.has("TEMPLATES")){
						allowedTemplates = menuDetObj.getJSONObject("TEMPLATES");
					}					
					JSONObject allowedRoles = new JSONObject();
					if(menuDetObj.has("ROLES")){
						allowedRoles = menuDetObj.getJSONObject("ROLES");
					}
					
					if (menuDetObj.has("HTML_LOAD")) {
						// The default location is integration/resources under the parent of the
						// working directory; a service-specific subfolder replaces it below.
						String htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + menuDetObj.get("HTML_LOAD").toString();
						if(menuDetObj.has("SERVICEID")){
							Long serviceID = menuDetObj.getLong("SERVICEID");
							if(serviceID.equals(admpAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "admp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
							}
							else if(serviceID.equals(dcAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "dc" + File.separator + menuDetObj.get("HTML_LOAD").toString();
								DCIntegration.getInstance().desktopCentralAPI = null;
							}
							else if(serviceID.equals(pmpAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "pmp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
							}
							else if(serviceID.equals(mdmpAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "mdmp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
							}
							// The name checks run after the ID branches, so a Site24x7 or Key
							// Manager Plus service takes its own subfolder whatever path was
							// chosen above.
							JSONObject serviceObj = IntegrationUtil.getInstance().getServiceDetails(menuDetObj.getLong("SERVICEID"));
							if(serviceObj.get("name").toString().equalsIgnoreCase("Site24x7 Integration")){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "site24x7" + File.separator + menuDetObj.get("HTML_LOAD").toString();
							}
							else if(serviceObj.getString("name").equalsIgnoreCase("Key Manager Plus")){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "kmp" + File.separator + menuDetObj.getString("HTML_LOAD");
							}
						}
						// HTML_FOUND only records whether the file exists; a missing file does not
						// stop the menu from being allowed.
						File file = new File(htmlFilePath);
						if (!file.exists()) {
							menuDetObj.put("HTML_FOUND", false);
						} else {
							menuDetObj.put("HTML_FOUND", true);
						}
					}
					// When a menu has both HTML_LOAD and DC_TOOLS, this check runs second and
					// overwrites HTML_FOUND.
					if (menuDetObj.has("DC_TOOLS")) {
						String htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + menuDetObj.get("DC_TOOLS").toString();
						if(menuDetObj.has("SERVICEID")){
							Long serviceID = menuDetObj.getLong("SERVICEID");
							if(serviceID.equals(dcAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "dc" + File.separator + menuDetObj.get("DC_TOOLS").toString();
								DCIntegration.getInstance().desktopCentralAPI = null;
							}
						}
						File file = new File(htmlFilePath);
						if (!file.exists()) {
							menuDetObj.put("HTML_FOUND", false);
						} else {
							menuDetObj.put("HTML_FOUND", true);
						}
					}
					
					// The menu is allowed when any role value in ROLES is among the user's roles;
					// an empty ROLES object allows every user.
					if(allowedRoles.length() != 0){						
						Iterator rolesIter = allowedRoles.keys();
						while (rolesIter.hasNext()) {
							String entryId = (String) rolesIter.next();
							if (roleList.contains(allowedRoles.get(entryId).toString())) {
								isMenuAllowed = true;
								break;
							}
						}
					}
					else{
						isMenuAllowed = true;
					}					
					// With no explicit templates, FOR_TEMPLATES decides; for example, forTemp 2 on
					// a catalog template makes isMenuAllowed false.
					if(allowedTemplates.length() == 0 && isMenuAllowed){						
						if(forTemp==1 || (forTemp==2 && !isCatalogTemplate) || (forTemp==3 && isCatalogTemplate)){
							isMenuAllowed = true;
						}
						else{
							isMenuAllowed = false;
						}
					}
					else if(allowedTemplates.length() > 0 && isMenuAllowed){
						// TEMPLATES keys are template IDs, and FOR_TEMPLATES is ignored; the menu
						// is kept only if one key equals TEMPLATEID. A non-numeric key throws
						// NumberFormatException, which the outer catch handles.
						isMenuAllowed = false;
						Iterator tempIter=allowedTemplates.keys();
						while(tempIter.hasNext()){
							String entryId = (String) tempIter.next();
							if(templateId.equals(new Long(entryId))){
								isMenuAllowed = true;
								break;
							} 
						}
					}			
				}							
				if(isMenuAllowed && menuDetObj.has("SERVICEID")){
					Long serviceId = menuDetObj.getLong("SERVICEID");
					JSONObject serviceObj = IntegrationUtil.getInstance().getServiceDetails(serviceId);
					// Key Manager Plus menus also need a "Basic" action ID on their service to
					// stay allowed.
					if(serviceObj.getString("name").equalsIgnoreCase("Key Manager Plus")){
						if(IntegrationUtil.getInstance().getActionID("Basic", serviceId) != null){
							isMenuAllowed = true;
						}
						else{
							isMenuAllowed = false;
						}
					}
				}
				// Under an MSP license, a menu with an accountid must also pass
				// isMenuAllowedForAccount.
				if(ServiceDeskUtil.isMSPLicense() && isMenuAllowed && menuDetObj.has("accountid")){
		            isMenuAllowed = isMenuAllowedForAccount(menuDetObj.getLong("accountid"));
		        }				
				if (isMenuAllowed) {
					// A later menu with the same MENUID replaces an earlier one.
					allowedMenus.put(menuDetObj.get("MENUID").toString(), menuDetObj);
				}
			}
			logger.log(Level.FINE, "Allowed Menus for the Request Template ::: {0}", allowedMenus);
		} catch (Exception ex) {
			// On any exception the loop stops, and the menus added before the failure are still
			// returned.
			ex.printStackTrace();
		}
		return allowedMenus;
	}

}
