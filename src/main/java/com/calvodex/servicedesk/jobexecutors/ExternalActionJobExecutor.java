/*
 * Runs an external action described by a job's JSON input. It chooses one route: a module's action
 * dispatcher, one of several integration services, the request workflow handler, or a generic
 * path. The generic path loads entity, diff and old-data JSON from a temporary file or from the
 * input itself. It packs them with settings into ExecutorData and runs the module executor's
 * pre-invoke step, the named action and then the return handling. The fields hold state across
 * execute and the timeout and failure callbacks, so a failure is reported to the same executor
 * with the same entity id. The temporary file is deleted in every case once execute ends.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.integrations.CalendarIntegrationUtil;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.telephony.TelephonyServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalActionJobExecutor extends SDPJobExecutorImpl
{
	Logger logger = Logger.getLogger(ExternalActionJobExecutor.class.getName());
	public ExternalActionJobExecutor(JobInfoObject jobInfoObject) 
	{
		super(jobInfoObject);
		logger.log(Level.INFO, "Constructor called for job Id: "+this.jobInfoObject.getJobId());
	}
	
	/**
	 * Starts empty and is replaced by the action's result. onJobExecutionTimeOut writes a message
	 * here, and onJobExecutionFailure keeps it because it fills "message" only when that is empty.
	 */
	JSONObject returnJSON = new JSONObject();
	/**
	 * Null until execute reaches the generic path, and onJobExecutionFailure calls return handling
	 * only once the executor is set.
	 */
	ExecutorData executorData = null;
	ActionExecutor moduleActionExectuor = null;
	Long entityId = null;
	
	public void execute() throws Exception{
		try {
		logger.log(Level.INFO, "Started processing job: "+this.jobInfoObject.getJobId());
		
		JobInput jobInput = this.jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		logger.log(Level.FINE, "execute:::jobInput: "+jobInput+"; jobInputObjectStore: "+jobInputObjectStore);
		// optBoolean gives false when the key is missing or not a boolean.
		Boolean executeUsingActionDispatcher = jobInputJSONObject.optBoolean("EXECUTE_USING_ACTION_DISPATCHER");
		if(executeUsingActionDispatcher) {
			String module = jobInputJSONObject.optString("EXECUTOR_MODULE");
			// getInstance returns an Optional, so a module with no workflow util does nothing and
			// the job ends normally.
			WorkFlowRuleUtil.getInstance(module).ifPresent(util -> util.executeExternalActionJob(jobInputJSONObject));
			return;
		}
		// optLong gives 0 when ENTITY_ID is absent; the inline-data path below replaces this with
		// the entity's own id.
		entityId = jobInputJSONObject.optLong("ENTITY_ID");
		String executorModule = jobInputJSONObject.optString("EXECUTOR_MODULE");
		String executorClass = jobInputJSONObject.optString("executorClass");
		
		String executorType = jobInputJSONObject.optString("EXECUTORTYPE");

		// Each matched service returns. An mscalendar job whose module matches none of its three
		// branches, or whose call throws, falls through to the checks below.
		if("external_integration".equals(executorType)) {
			if("mscalendar".equals(jobInputJSONObject.optString("service"))) {
				// The thread's helpdesk is switched to the default one for the calendar calls, and
				// the finally block restores the saved value even on return.
				Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
				try {
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					if("events".equals(jobInputJSONObject.optString("module"))) {
						// Events take moduleId as a JSON object, while calendar and user actions
						// take it as a long, which is 0 if absent.
						CalendarIntegrationUtil.getInstance().readEvents(jobInputJSONObject.optJSONObject("moduleId"));
						return;
					}
					else if("calendar".equals(jobInputJSONObject.optString("module"))) {
						CalendarIntegrationUtil.getInstance().calendarInegration(jobInputJSONObject.optString("action"),jobInputJSONObject.optLong("moduleId"));
						return;
					}
					else if("user".equals(jobInputJSONObject.optString("module"))) {
						CalendarIntegrationUtil.getInstance().userHandle(jobInputJSONObject.optString("action"),jobInputJSONObject.optLong("moduleId"),jobInputJSONObject.optString("email_id"));
						return;
					}
				}
				catch(Exception e) {
					// Calendar errors are printed and swallowed rather than failing the job.
					e.printStackTrace();
				}
				finally {
					MDHThreadLocal.setHelpdeskId(oldHelpDesk);
				}
			}
			else if("telephony".equals(jobInputJSONObject.optString("service"))) {
					TelephonyServer.getInstance().handleOutgoingCall(jobInputJSONObject,true);
					return;
			}else if("jira_attachments".equals(jobInputJSONObject.optString("service"))) {
				// getString and getLong throw JSONException when a key is missing, and the outer
				// catch rethrows it.
				String auth =jobInputJSONObject.getString("auth");
				String attachmentUrl  = jobInputJSONObject.getString("attachments_url");
				Long requestId = jobInputJSONObject.getLong("request_id");
				String filesSentMessage =WorkOrderUtil.getInstance().SendAttachmentsToThirdParty(auth, attachmentUrl,requestId);
				JSONObject action_json = new JSONObject();
				action_json.put("NAME", jobInputJSONObject.getString("menu_name"));
				action_json.put("OPERATION_INVOKE", "Menu Name");
				action_json.put("MESSAGE", filesSentMessage);
				// Records the returned message as an "ACTION RESULT" history entry on the request,
				// under the current user id.
				WorkOrderUtil.getInstance().addWOHistory(ServiceDeskUtil.getInstance().getUserId(), requestId,"ACTION RESULT",action_json.toString());
				return;
			}
			else if("msTeams".equals(jobInputJSONObject.optString("service"))) {
				MicrosoftTeamsHandler.getInstance().executeTeamsAction("sendActivity",jobInputJSONObject.optLong("serviceID"),jobInputJSONObject.optLong("userID"),jobInputJSONObject.optJSONObject("postObj"));
				return;
			}
			// A plain if rather than else-if, so it is also reached by an mscalendar job that fell
			// through.
			if("webhooks".equals(jobInputJSONObject.optString("service")) || "subscription".equals(jobInputJSONObject.optString("service"))) {
				IntegrationUtil.getInstance().executeServiceAction(jobInputJSONObject.optJSONObject("data"));
				return;
			}
		}
		
		// A case-insensitive "request" module hands the whole input to the request workflow
		// handler, even for an integration job that matched no service; other modules use the
		// generic path below.
		if(executorModule != null && executorModule.equalsIgnoreCase("request")) {
			RequestWorkFlowRuleUtil.getInstance().executeOldExternalActionFromJob(entityId,jobInputJSONObject);
			return;
		}
		
		JSONObject entityJSONObject, diffJSONObject, oldJSONObject;
    	HashMap additionalProps = new HashMap();
		// With a file path, the upper-case INPUT_DATA wrapper is checked before the lower-case
		// one, and a file with neither is read from its top-level request, diff and old_data keys.
		if(jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH")) {
	    	JSONObject completeJSONObject = loadFileAsJSONObject(jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH"));
	    	if(completeJSONObject.has("INPUT_DATA")) {
    			JSONObject inputJSON = completeJSONObject.optJSONObject("INPUT_DATA");
    			entityJSONObject = inputJSON.optJSONObject("entity_data");
    			diffJSONObject = inputJSON.optJSONObject("entity_diff_data");
    			oldJSONObject = inputJSON.optJSONObject("old_data");
    		}
    		else if(completeJSONObject.has("input_data")) {
	    		JSONObject inputJSON = completeJSONObject.optJSONObject("input_data");
    			entityJSONObject = inputJSON.optJSONObject("entity_data");
    			diffJSONObject = inputJSON.optJSONObject("entity_diff_data");
    			oldJSONObject = inputJSON.optJSONObject("old_data");
    		}
	    	else {
		    	entityJSONObject = completeJSONObject.optJSONObject("request");
				diffJSONObject = completeJSONObject.optJSONObject("diff");
				oldJSONObject = completeJSONObject.optJSONObject("old_data");
	    	}
	    	// The path is passed on so the action can read the file. The finally block deletes the
	    	// file, so the path is valid only during this run.
	    	additionalProps.put("COMPLETE_JSON_FILE_PATH", jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH"));
		}
		else {
			entityJSONObject = jobInputJSONObject.optJSONObject("data");
			diffJSONObject = jobInputJSONObject.optJSONObject("diff");
			oldJSONObject = jobInputJSONObject.optJSONObject("old_data");
			// Inline data must carry a numeric "id"; it replaces the ENTITY_ID value, and a
			// missing data object or id makes execute throw.
			entityId = entityJSONObject.getLong("id");
		}
		
		// Stored as the string "true", not a Boolean.
		additionalProps.put("isFromAutoIntegration", "true");
		if("script".equalsIgnoreCase(executorType)) {
			// The script name travels in the executorClass field of the input.
			additionalProps.put("scriptName", executorClass);
		}
		else if("custom_function".equalsIgnoreCase(executorType)) {
			additionalProps.put("custom_function_id", jobInputJSONObject.optLong("custom_function_id"));
		}
		additionalProps.put("actionName", jobInputJSONObject.optString("actionName"));
		additionalProps.put("LOGIN_NAME", jobInputJSONObject.optString("LOGIN_NAME"));
		additionalProps.put("LOGGEDIN_USER_NAME", jobInputJSONObject.optString("LOGGEDIN_USER_NAME"));
		additionalProps.put("EXECUTOR_MODULE", jobInputJSONObject.optString("EXECUTOR_MODULE"));
		additionalProps.put("READ_OUTPUT_FROM_INPUTFILE", jobInputJSONObject.optBoolean("READ_OUTPUT_FROM_INPUTFILE"));
		additionalProps.put("EXECUTORTYPE",executorType);
		additionalProps.put("ACTION_INFO_JSON", jobInputJSONObject.optJSONObject("ACTION_INFO_JSON"));
		// Added only when present, so a missing key stays distinguishable from false.
		if(jobInputJSONObject.has("is_empty_crit")){
			additionalProps.put("is_empty_crit", jobInputJSONObject.optBoolean("is_empty_crit"));
		}
		if(jobInputJSONObject.has("operation")){
			additionalProps.put("operation", jobInputJSONObject.getString("operation"));
		}
		
		moduleActionExectuor = ActionExecutionUtil.getInstance().getModuleActionExecutor(executorModule);
		
		// Only custom functions get the old-data JSON; the other types use the constructor without
		// it.
		if("custom_function".equalsIgnoreCase(executorType)) {
			executorData = new ExecutorData( additionalProps, entityJSONObject, diffJSONObject, oldJSONObject, null);
		}
		else {
			executorData = new ExecutorData(additionalProps,entityJSONObject,diffJSONObject, null);
		}
		
		// The module's pre-invoke step runs before the action, with the same ExecutorData the
		// action and return handling see.
		moduleActionExectuor.handlePreInvokeAction(entityId, executorData);
		
		ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(jobInputJSONObject.optString("invokeClass"));

		//execute actioninvoke class/script 
		returnJSON = actionInfClass.execute(executorData);
		logger.log(Level.INFO, ":::returnJSON: "+returnJSON);
		
		// A null result skips return handling.
		if(returnJSON != null){
			moduleActionExectuor.handleReturnOperation(entityId, returnJSON, executorData);
		}
		logger.log(Level.INFO, "Execution successfully completed for JobId: "+this.jobInfoObject.getJobId());
		}
		catch(Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so the job still fails for its caller.
			throw e;
		}
		finally {
			// The input is read again because the try block's local is out of scope here. Deletion
			// runs after success, failure and every early return, and its errors are printed, not
			// thrown, so they cannot replace an exception already in flight. The result of delete
			// is ignored.
			try {
				JSONObject jobInputJSONObject = this.jobInfoObject.getJobInput().toJSONObject();
			if(jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH")) {
				String jsonFilePathToDelete = jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH");
				logger.log(Level.FINE, "COMPLETE_JSON_FILE_PATH jsonFilePathToDelete: "+jsonFilePathToDelete);
				File file = new File(jsonFilePathToDelete);
				file.delete();
			}
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: "+this.jobInfoObject.getJobId());
		// The message is set before the parent handler runs, so a later failure report carries the
		// timeout text rather than the exception message.
		returnJSON.put("message", "JobExecution Failed in ExternalActionJobExecutor due to time out:"+toe);
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: "+this.jobInfoObject.getJobId()+"; returnJSON: "+returnJSON);
		super.onJobExecutionTimeOut(toe);
	}
	
	public void onJobExecutionFailure(Exception e) throws Exception
	{
		logger.log(Level.SEVERE, "onJobExecutionFailure for JobId:: "+this.jobInfoObject.getJobId()+"; returnJSON.optString(message):"+returnJSON.optString("message"));
		try {
			// The exception message is used only when no message is set yet. The root directory in
			// it is replaced with "SDP_HOME" plus the separator: with root "/opt/app/", "cannot
			// read /opt/app/x.json" becomes "cannot read SDP_HOME/x.json".
			returnJSON.put("result", "failure");
			if("".equals(returnJSON.optString("message"))){
				String sdp_home = SDDataManager.getInstance().getRootDir();
				String message = e.getMessage();
				if(message != null && sdp_home != null) {
					message = message.replace(sdp_home, "SDP_HOME"+File.separator);
				}
				returnJSON.put("message", message);
			}
			logger.log(Level.SEVERE, "returnJSON on onJobExecutionFailure for JobId:: "+this.jobInfoObject.getJobId()+" is "+returnJSON);
			// the executor is only set once the job got past input loading
			if(moduleActionExectuor != null) {
				moduleActionExectuor.handleReturnOperation(entityId, returnJSON, executorData);
			}
		}
		catch (JSONException e1) {
			// A JSON error here is logged, and the parent failure handler below still runs.
			logger.log(Level.SEVERE, "onJobExecutionFailure-Error in adding error info. Check the stacktrace in log file for JobId:::: "+this.jobInfoObject.getJobId());
			e1.printStackTrace();
		}
		super.onJobExecutionFailure(e);
	}
	
	/**
	 * Reads the whole file into one string with the platform default charset and parses it. Each
	 * error is printed and rethrown, and the stream is closed in the finally block whether or not
	 * parsing succeeds.
	 */
	private JSONObject loadFileAsJSONObject(String filePathToLoadAsJSONObject) throws JSONException, IOException {
		File f = new File(filePathToLoadAsJSONObject);
		FileInputStream fis = null;
	    JSONObject jsonObject = null;
		try {
			fis = new FileInputStream(f);
			jsonObject = new JSONObject(IOUtils.toString(fis));
			logger.log(Level.INFO, "loadFileAsJSONObject: filePathToLoadAsJSONObject:"+filePathToLoadAsJSONObject);
		}
		catch(FileNotFoundException fnf) {
			fnf.printStackTrace();
			throw fnf;
		}
		catch(JSONException je) {
			je.printStackTrace();
			throw je;
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
		finally {
			if(fis != null) {
				fis.close();
			}
		}
		return jsonObject;
    }
}
