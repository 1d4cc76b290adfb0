/*
 * Turns workflow runs on a request (business rules, custom triggers, life cycles, timers,
 * notifications, external actions and negations) into request history entries, each one a JSON
 * description stored as a WorkOrderHistory row. handleHistoryForAction and
 * handleHistoryForWorkFlow copy their arguments into instance fields, and the private handlers
 * read those fields to fill a JSON "details" array through appendToHistoryDescriptionJSON before
 * queuing an entry with addToHistory. Queued entries go to historyRows, or to
 * accumulatedHistoryEntries when they carry a merge function, as timer start and clear entries do.
 * constructHistoryDO merges accumulated entries, builds a DataObject of history and diff rows and
 * empties the list it was given; the persist methods then add that DataObject through
 * DataAccessUtil. The handlers depend on fields set by the entry methods, so an instance holds
 * state between calls and an entry method must run first.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher.NegateActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ExternalActionReturnOperationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.NotificationModeType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Stack;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorkFlowHistory implements WorkFlowHistory {

	/**
	 * Request id used for the history rows when constructHistoryDO gets no WorkOrder DataObject;
	 * it is also needed by the negate handler. Both entry methods overwrite it on every call.
	 */
	Long entityID = null;
	/**
	 * Set only by handleHistoryForAction; getHistoryOperationName checks it to choose between the
	 * SMS and e-mail notification operation names, and the timer and negate handlers cast it to
	 * their own detail types.
	 */
	ActionDetail actionDetail;
	/**
	 * Result of the action being recorded; its actionResultJSON, actionResultMessage and
	 * additionalInfo map supply most of the values the handlers write.
	 */
	ActionResult actionResult;
	WorkFlowConfig.WorkFlowType workFlowType ;
	/**
	 * Read through get() by most handlers and by populateSystemLog, so those paths expect the
	 * entry method to have been given an execution IO.
	 */
	Optional<WorkFlowExecutionIO> workFlowExecutionIO;
	/**
	 * Only its presence is checked: populateActionExecutedFromHistoryEntry uses the two-level rule
	 * names only when it is present. handleHistoryForWorkFlow never sets it, so it keeps the value
	 * from the last action call.
	 */
	Optional<WorkFlowOperationInfo.OperationDetail> operationDetail;
	/**
	 * Owner of the queued entries. It comes from the invoker user in the execution IO, or from the
	 * current ServiceDeskUtil user when no IO is given; handleHistoryForWorkFlow sets it to the
	 * login user instead.
	 */
	Long userID = null;
	/**
	 * Entries waiting to be written that carry no merge function; constructHistoryDO empties this
	 * list on every call.
	 */
	ArrayList<RequestWorkFlowHistoryDetail> historyRows = new ArrayList<RequestWorkFlowHistoryDetail>();
	
	
	/**
	 * Entries carrying a merge function (timer STARTED or CLEARED); they are held apart so
	 * persistAccumulatedHistoryEntries can fold each operation name's group into a single row.
	 */
	ArrayList<RequestWorkFlowHistoryDetail> accumulatedHistoryEntries = new ArrayList<RequestWorkFlowHistoryDetail>();


	/**
	 * Used by the default branch of getHistoryOperationName: an action type whose toString is
	 * "field_update" becomes "WORKFLOW_FIELD_UPDATE".
	 */
	public static final String WORKFLOW_OPERATION_NAME_PREFIX                  	= "WORKFLOW_";
	public static final String OPERATION_WORKFLOW_NEGATE                       	= "WORKFLOW_NEGATE";
	public static final String OPERATION_WORKFLOW_API_INVOCATION        	 	= "WORKFLOW_API_INVOCATION";
	public static final String OPERATION_WORKFLOW_EMAIL_NOTIFICATION           	= "WORKFLOW_E_MAIL_NOTIFICATION";
	public static final String OPERATION_WORKFLOW_SMS_NOTIFICATION             	= "WORKFLOW_SMS_NOTIFICATION";
	public static final String OPERATION_WORKFLOW_EXTERNAL_ACTION              	= "WORKFLOW_EXTERNAL_ACTION";
	public static final String OPERATION_WORKFLOW_CUSTOM_MENU                  	= "WORKFLOW_CUSTOM_MENU";
	public static final String OPERATION_WORKFLOW_WEBHOOK                  	= "WORKFLOW_WEBHOOK";
	public static final String OPERATION_TIMER_ACTION                  			= "WORKFLOW_TIMER_ACTION";

	/**
	 * Keys of each description JSON: {"workflow": type, "action": type, "details": [{"field":
	 * label key, "value_key": i18n key, "value_params": [...]}]}. timerAccumulationFuncion and
	 * populateSystemLog parse that same shape back.
	 */
	public static final String HISTORY_WORKFLOW_NAME                           	= "workflow" ;
	public static final String HISTORY_ACTION_NAME                             	= "action" ;
	public static final String HISTORY_DETAILS                           			= "details" ;
	public static final String HISTORY_FIELD                           			= "field" ;
	public static final String HISTORY_VALUE_I18N_KEY                           	= "value_key" ;
	public static final String HISTORY_VALUE_PARAMS  					          	= "value_params" ;
	public static final String HISTORY_FILTER_ENTITY  					       	= "filter_entity" ;
	/**
	 * Operation names for the single summary entry that handleHistoryForWorkFlow writes per call,
	 * chosen by workflow type.
	 */
	public static final String OPERATION_WORKFLOW_APPLIED_BUSINESS_RULE  			= "WORKFLOW_APPLIED_BUSINESS_RULE";
	public static final String OPERATION_WORKFLOW_APPLIED_CUSTOM_TRIGGER  			= "WORKFLOW_APPLIED_CUSTOM_TRIGGER";

	/** OBJECTS USED TO STORE HISTORY DETAILS. **/
	private static class RequestWorkFlowHistoryDetail {
		/**
		 * One pending WorkOrderHistory row: owner, time, operation and description map one-to-one
		 * onto row columns, and each historyDiff element becomes a WorkOrderHistoryDiff row.
		 */
		Long operationOwnerID;
		Long operationTime;
		String operationName;
		String description;
		ArrayList<RequestWorkFlowHistoryDiffDetail> historyDiff;
		/**
		 * When present, constructHistoryDO does not write this entry itself; it groups such
		 * entries by operation name and writes the result of applying the first entry's function
		 * to the whole group.
		 */
		Optional<Function<List<RequestWorkFlowHistoryDetail>, RequestWorkFlowHistoryDetail>> accumulateHistoryFunction = Optional.empty();

		/**
		 * Grouping key that constructHistoryDO uses to merge accumulated entries.
		 */
		public String getOperationName() {
			return operationName;
		}
		
	}


	/**
	 * Before and after values for one column of a history row; the plain pair is written when both
	 * of its values are set, otherwise the encrypted pair when both of those are set.
	 */
	private class RequestWorkFlowHistoryDiffDetail {
		String columnName;

		String prevValue;
		String currentValue;

		String prev_encrypted_value;
		String current_encrypted_value;
	}


	/**
	 * Queues an entry that is written as is, through historyRows.
	 */
	private RequestWorkFlowHistoryDetail addToHistory(Long operationOwnerID, Long operationTime, String operationName, String description) {
		return addToHistory(operationOwnerID, operationTime, operationName, description, Optional.empty());
	}
	/**
	 * Routes the entry by the presence of the merge function: with it, the entry goes to
	 * accumulatedHistoryEntries, without it to historyRows. Returns the same object that was added
	 * to the list.
	 */
	private RequestWorkFlowHistoryDetail addToHistory(Long operationOwnerID, Long operationTime, String operationName, String description, Optional<Function<List<RequestWorkFlowHistoryDetail>, RequestWorkFlowHistoryDetail>> accumulateFunction) {
		RequestWorkFlowHistoryDetail detail = new RequestWorkFlowHistoryDetail();
		detail.operationOwnerID	= operationOwnerID;
		detail.operationTime	= operationTime;
		detail.operationName	= operationName;
		detail.description		= description;
		if(accumulateFunction.isPresent()) {
			detail.accumulateHistoryFunction = accumulateFunction;
			accumulatedHistoryEntries.add(detail);
		}
		else {
			historyRows.add(detail);
		}
		return detail;
	}
	

	/**
	 * Builds from historyRows and then replaces the field with a fresh list, even when the build
	 * throws. The inner call has already cleared the old list.
	 */
	public DataObject constructHistoryDO(DataObject woDO) {
	    try {
	        return constructHistoryDO(woDO, historyRows);
	    }
	    finally {
	        historyRows = new ArrayList<>();
	    }
	     
	}

	/**
	 * Takes the entity id from the WorkOrder DataObject's WORKORDERID, or from the entityID field
	 * when woDO is null. It returns null when the id is null, when the list is empty, or when an
	 * exception is caught (its stack trace is printed). The list passed in is cleared in every
	 * case, so its entries are gone after the call whether or not the caller stores the result.
	 */
	public DataObject constructHistoryDO(DataObject woDO, ArrayList<RequestWorkFlowHistoryDetail> historyRows) {
	    try {
	        Object entityID = woDO == null ? this.entityID : woDO.getFirstValue("WorkOrder", "WORKORDERID");
                    if(entityID != null)
			{
                 if(!historyRows.isEmpty())
				 {
				 // Entries with a merge function are grouped by operation name, and each group is
				 // reduced by its first entry's function. For example, three WORKFLOW_TIMER_ACTION
				 // entries give one merged entry, which is appended to the same list. The merged
				 // entries have no merge function of their own, so the loop below writes them.
				 List newList = historyRows.stream().filter(h -> h.accumulateHistoryFunction.isPresent()).collect(Collectors.groupingBy(RequestWorkFlowHistoryDetail::getOperationName)).values().stream()
				 .map(historyArr -> historyArr.get(0).accumulateHistoryFunction.get().apply(historyArr)).collect(Collectors.toList());
				if(!newList.isEmpty()) {
					historyRows.addAll(newList);
				}
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                for(RequestWorkFlowHistoryDetail history : historyRows)
                {
					// The original accumulated entries are skipped here; only their merged result,
					// appended above, becomes a row.
					if(history.accumulateHistoryFunction.isPresent()) continue;

					Row historyRow = new Row("WorkOrderHistory");
					historyRow.set("WORKORDERID", entityID);
					historyRow.set("OPERATIONOWNERID", history.operationOwnerID);
					historyRow.set("OPERATION", history.operationName);
					historyRow.set("DESCRIPTION", history.description);
					historyRow.set("OPERATIONTIME", history.operationTime);
					historyDO.addRow(historyRow);
					if(history.historyDiff != null) {
						// Diff rows are linked to their history row through the HISTORYID value
						// the row holds after it has been added to the DataObject.
						Object historyID = historyRow.get("HISTORYID");
						for(RequestWorkFlowHistoryDiffDetail historyDiff : history.historyDiff) {
							Row historyDiffRow = new Row("WorkOrderHistoryDiff");
							historyDiffRow.set("HISTORYID", historyID);
							historyDiffRow.set("COLUMNNAME", historyDiff.columnName);
							// When neither the plain pair nor the encrypted pair is complete, the
							// diff row is still added, carrying only HISTORYID and COLUMNNAME.
							if(historyDiff.prevValue != null && historyDiff.currentValue != null) {
								historyDiffRow.set("PREV_VALUE", historyDiff.prevValue);
								historyDiffRow.set("CURRENT_VALUE", historyDiff.currentValue);
							}
							else if(historyDiff.prev_encrypted_value != null && historyDiff.current_encrypted_value != null) {
								historyDiffRow.set("PREV_ENCRYPTED_VALUE", historyDiff.prev_encrypted_value);
								historyDiffRow.set("CURRENT_ENCRYPTED_VALUE", historyDiff.current_encrypted_value);
							}
							historyDO.addRow(historyDiffRow);
						}
					}
                }
                return historyDO;
				 }
            }
	    }catch (Exception e) {
	        e.printStackTrace();
        }finally {
	        // Empties the caller's list even after a failure, so the same entries are not written
	        // twice by a later call.
	        historyRows.clear();
	    }
	    return null;
	}

	/*
	 * 	GENERATES THE HISTORY ENTRIES FOR AN EXECUTED ACTION AND PUSHES THEM INTO historyRows
	 */
	@Override
	public void handleHistoryForAction(Long entityID, ActionDetail actionDetail, boolean persistHistory,
											ActionResult actionResult, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Optional<WorkFlowOperationInfo.OperationDetail> workFlowOperationDetail) {
		// The handlers take no parameters and read these fields, so all of them must be set before
		// the dispatch below.
		this.entityID = entityID;
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.actionDetail = actionDetail;
		this.operationDetail = workFlowOperationDetail;
		this.actionResult = actionResult;

		try{
			// With an execution IO, the owner and workflow type come from it; without one,
			// workFlowType keeps whatever value an earlier call left.
			if(workFlowExecutionIO.isPresent()) {
				userID = workFlowExecutionIO.get().workFlowInvokerUserID;
				workFlowType = workFlowExecutionIO.get().workFlowType;


				// A delete with no API convenience operation name records nothing and returns
				// before the persist step, so entries queued earlier stay in historyRows.
				if(workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() == null){
					return;
				}
			}
			else {
				userID = ServiceDeskUtil.getInstance().getUserId();
			}
			/*
			 * 	HISTORY FOR ACTIONS
			 */
			if(actionDetail != null) {
				// Action types not listed here produce no entry from this method; only the persist
				// step below runs for them.
				switch (actionDetail.getActionType()){
					case NOTIFICATION			: { handleNotificationHistory(); }break;
					case EXECUTE_CLASS         :
					case SCRIPT         		:
					case CUSTOM_FUNCTION 		:
					case WEBHOOK				: { handleExternalActionHistory(actionDetail.getActionType()); }break;
					case NEGATE     			: { handleNegateActionHistory(); }break;

					case TIMER					:{ handleTimerHistory(); }break;

				}
			}else if(actionResult.isActionFailed && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().workFlowType == WorkFlowConfig.WorkFlowType.LIFE_CYCLE){
					handleLifeCycleFailureHistory();
			}


			// When persisting, everything in historyRows is written, including entries left by
			// earlier calls. Accumulated entries are not touched here;
			// persistAccumulatedHistoryEntries handles them.
			if(persistHistory) {
				DataObject historyDO = constructHistoryDO(null);
				if(historyDO != null) {
					DataAccessUtil.getInstance().add(historyDO);
				}
			}
		}
		catch (Exception e){
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while storing history." );
			WorkFlowRuleUtil.logSevereMessage(this, "Actiondetail : " + actionDetail );
			WorkFlowRuleUtil.logSevereMessage(this, " Action Result : " + actionResult);
			e.printStackTrace();
		}
	}

	/**
	 * Runs only with an execution IO on a non-delete operation. A failed timer action records the
	 * timer name, a failure result and an optional message; a successful one is recorded only for
	 * the four timer results checked below.
	 */
	private void handleTimerHistory()throws Exception{

		if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityOperation != EntityOperation.DELETE) {
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, ActionType.TIMER);

			if(actionResult.isActionFailed){
				String scriptOperationName = getHistoryOperationName(ActionType.TIMER);
				// The failure entry is queued without a merge function, so each failure is written
				// as its own row.
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.action", "invoked.from.timer", ((TimerActionDispatcher.TimerExecutionDetail) actionDetail).getTimerActionData(workFlowExecutionIO.get()).getName());
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.admin.scriptaction.failure");
				if(actionResult.actionResultMessage != null && !actionResult.actionResultMessage.isEmpty()) {
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionResult.actionResultMessage);
				}
				addToHistory(userID, System.currentTimeMillis(), scriptOperationName, historyDescriptionJSON.toString());
			}
			else if(actionResult.additionalInfo.containsKey("ACTION RESULT")){

				TimerActionDispatcher.TimerExecutionDetail timerDetail = (TimerActionDispatcher.TimerExecutionDetail)actionDetail;

				TimerActionDispatcher.TimerActionResult timerResult = (TimerActionDispatcher.TimerActionResult) actionResult.additionalInfo.get("ACTION RESULT");

				if(timerResult != TimerActionDispatcher.TimerActionResult.EXECUTED_STAGE && timerResult != TimerActionDispatcher.TimerActionResult.STARTED && timerResult != TimerActionDispatcher.TimerActionResult.CLEARED && timerResult != TimerActionDispatcher.TimerActionResult.REPEATED)
					return;

				// Start and clear entries are merged per operation name at build time, so several
				// timers started by one event end up in one row.
				boolean accumulateHistory = false;

				// The triggering event's description is placed first in the details, ahead of the
				// timer-specific lines.
				if(workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
					EntityInternalEvent internalEvent = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get();
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
				}
				String timerName = timerDetail.getTimerActionData(workFlowExecutionIO.get()).getName();
				switch (timerResult){
					case STARTED :
					case CLEARED :{
						accumulateHistory=true;
						// A start or clear raised by a stage event of this same timer (matching
						// timer id) is not recorded, and the method returns.
						if(workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()){
							WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
							if(workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
								EntityInternalEvent internalEvent = workFlowOperationInfo.getEntityInternalEvent().get();
								if(internalEvent instanceof TimerActionDispatcher.TimerStageEvent){
									if(((TimerActionDispatcher.TimerStageEvent) internalEvent).getTimerID().equals(timerDetail.getTimerActionData(workFlowExecutionIO.get()).getTimerID())){
										return;
									}
								}
							}
						}
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.action", timerResult.getHistoryKey(),timerName);

						// Adds a note when the timer was cleared while its stage was running.
						if(actionResult.additionalInfo.containsKey("TIMER_CLEARED_ON_STAGE_EXECUTION") && (boolean)actionResult.additionalInfo.get("TIMER_CLEARED_ON_STAGE_EXECUTION")){
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "timer.cleared.during.execution");
						}
					}
					break;

					case EXECUTED_STAGE :
					case REPEATED :
					{
						// Cast from additionalInfo without a check; the list is expected to hold
						// the stages that just ran.
						List<TimerActionDispatcher.TimerStageData> executedStages = (List<TimerActionDispatcher.TimerStageData>)actionResult.additionalInfo.get("executed_stages");

						TimerActionDispatcher.TimerActionData timerActionData = timerDetail.getTimerActionData(workFlowExecutionIO.get());
						String executedStagesStr = "";
						// Builds the stage list as "number - name" items joined by commas. Stages
						// that the timer data no longer knows are skipped, and a blank stage name
						// leaves just the number: stages 1 "Remind" and 2 (unnamed) give "1 -
						// Remind, 2".
						for(TimerActionDispatcher.TimerStageData executedStage : executedStages){
							Optional<TimerActionDispatcher.TimerStageData> stage = timerActionData.getTimerStage(executedStage.getStageID());
							if(stage.isPresent()){
								Integer stageCardinalNumber = timerActionData.getStageCardinalNumber(executedStage.getStageID());

								//Only stages with a positive cardinal number are listed
								if(stageCardinalNumber > 0){
									if(!executedStagesStr.isEmpty()) executedStagesStr +=", " ;
									executedStagesStr += stageCardinalNumber;

									String stageName = stage.get().getStageName();
									if(stageName != null && !stageName.isEmpty()){
											executedStagesStr+= " - " + stage.get().getStageName();
									}
								}
							}
						}
						// When no listed stage remains, the else branch returns and no entry is
						// queued.
						if(!executedStagesStr.isEmpty()){
							String actionMessageKey = timerResult.getHistoryKey();
							String reason = null;
							// A failed call for the during-rules changes the message key to
							// timer.during.failed and may supply a reason taken from the API
							// result.
							if(actionResult.additionalInfo.containsKey("during_rules_api_result")){
								InternalAPICallDetail.InternalAPICallResult apiCallResult = (InternalAPICallDetail.InternalAPICallResult )actionResult.additionalInfo.get("during_rules_api_result");
								if(apiCallResult != null && !apiCallResult.isAPICallSuccessfull()) {
									actionMessageKey = "timer.during.failed";
									String errorMessage = null;
									// errorMessage is still null at this point, so the exception
									// message is the first candidate; a non-null result JSON
									// replaces it below.
									if(errorMessage == null && apiCallResult.getExceptionMessage() != null) {
										errorMessage = apiCallResult.getExceptionMessage();
									}
									JSONObject resultJSON = apiCallResult.getApiResult().getResultJSON(apiCallResult.getApiRequest().operation);
									if(resultJSON != null) {
										errorMessage = resultJSON.toString();
										// Only the first message of the first error entry decides
										// the outcome. Codes 4510 and LIFE_CYCLE_NEGATE switch to
										// the stage-negated key, and NO_DIFF_ABORT restores the
										// normal key; both clear the reason. Code 4012 uses a
										// mandatory-fields i18n key as the reason. Any other code
										// uses the message text, or the whole message JSON when it
										// has no "message".
										if(apiCallResult.getApiResult().er != null && apiCallResult.getApiResult().er.getMessages() != null && apiCallResult.getApiResult().er.getMessages().get(0).getMessages() != null) {
											Message msg = apiCallResult.getApiResult().er.getMessages().get(0).getMessages().get(0);
											int errorCode = msg.getErrorCode();
											if(errorCode==4510 || errorCode== APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()){
												actionMessageKey = "timer.stage.negated";
												errorMessage = null;
											}else if(errorCode== APICodes.CodeEnum.NO_DIFF_ABORT.getCode()){
												actionMessageKey = timerResult.getHistoryKey();
												errorMessage =null;
											}else if(errorCode== 4012){
												errorMessage = "common.mandatory.fields.notfilled";
											}
											else if(msg.getMessageJSON() != null) {

												if(!msg.getMessageJSON().isNull("message")){
													errorMessage = msg.getMessageJSON().getString("message");
												}
												else {
													errorMessage = msg.getMessageJSON().toString();
												}
											}
										}
									}

									WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Error while applying during rules in timer using internal API call. Error : " + resultJSON);
									if(errorMessage != null) {
										// Long reasons are cut to keep the description small: a
										// 620-character message is stored as its first 500
										// characters followed by "...", 503 in all.
										if(errorMessage.length() > 500) {
											errorMessage = errorMessage.substring(0, 500) + "...";
										}
										reason = errorMessage;
									}
								}
							}

							// The order of the parameters is fixed: the executed stage list first,
							// then the timer name, matching the message key's placeholders.
							JSONArray params = new JSONArray();
							params.put(executedStagesStr).put(timerName);
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.action", actionMessageKey, params);
							if(reason != null){
								// The reason goes in as a literal parameter with no value key, so
								// it is shown as given rather than looked up.
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", null, reason);
							}

							if(actionResult.additionalInfo.containsKey("no_rule_in_stage") && (boolean)actionResult.additionalInfo.get("no_rule_in_stage")){
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.warning", "timer.no.rule.in.stage");
							}

							if(actionResult.additionalInfo.containsKey("is_timer_completed") && (boolean)actionResult.additionalInfo.get("is_timer_completed")){
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "timer.completed");
							}
							if(actionResult.additionalInfo.containsKey("is_timer_cleared") && (boolean)actionResult.additionalInfo.get("is_timer_cleared")){
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "timer.cleared", timerName);
							}
						}else{return;}
					}break;
				}

				// Only STARTED and CLEARED entries carry timerAccumulationFuncion; stage execution
				// and repeat entries are written one per run.
				String scriptOperationName = getHistoryOperationName(ActionType.TIMER);
				addToHistory(userID, System.currentTimeMillis(), scriptOperationName, historyDescriptionJSON.toString(), accumulateHistory ? Optional.of(timerAccumulationFuncion) : Optional.empty());
			}
		}
	}

	/**
	 * The outer test lets through a failed result, a non-empty result JSON or a non-scheduled
	 * notification, but an entry is queued only when the result JSON is non-empty. A failure with
	 * no result JSON therefore records nothing.
	 */
	private void handleNotificationHistory() throws Exception {

		NotificationActionDetail notificationActionDetail = (NotificationActionDetail) actionDetail;
		if((actionResult != null && (actionResult.isActionFailed || actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0)) || !notificationActionDetail.isExecuteInSchedule() ){

			// Substitutes an empty JSON when there is no result or no result JSON, which makes the
			// length check below fail.
			JSONObject resultJSON = actionResult != null && (actionResult.actionResultJSON != null) ? actionResult.actionResultJSON : new JSONObject();

			if(resultJSON.length() > 0 ) {
				JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, ActionType.NOTIFICATION);

				if(workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
					WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
					if(workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
						EntityInternalEvent internalEvent = workFlowOperationInfo.getEntityInternalEvent().get();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
					}
				}
				populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);

				// The error code is also copied as a string into the top level of the description.
				// Codes 18013, 18016 and 18020 each select their own message and parameters; any
				// other code selects a generic send-failure message.
				if(resultJSON.has("NOTIFICATION_ERROR_CODE")) {
					Integer notificationErrorCode = resultJSON.getInt("NOTIFICATION_ERROR_CODE");
					historyDescriptionJSON.put("NOTIFICATION_ERROR_CODE",notificationErrorCode.toString());
					String notification_template;
					String toAddress;
					String ccAddress;
					switch (notificationErrorCode) {
						case 18013:
							notification_template = resultJSON.optString("notification_template");
							toAddress = resultJSON.optString("NOTIFICATION_SENT_TO");
							ccAddress = resultJSON.optString("NOTIFICATION_SENT_CC");
							// The CC list is folded into the recipient parameter: "T" and "C"
							// become "T, C". An empty CC leaves "T" unchanged.
							if(ccAddress != null && !ccAddress.isEmpty()) toAddress = toAddress+", "+ccAddress;
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure",
									new JSONArray().put(notification_template).put(toAddress));
							break;
						case 18016:
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "populate.notification.failure");
							break;
						case 18020:
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure.no.address",
							new JSONArray().put(resultJSON.optString("notification_template")));
							break;
						default:
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "sdp.common.sendemail.failuremsg");

					}
				}
				else {
					// Without an error code, the notification counts as sent and records the
					// template and recipients.
					String notification_template = resultJSON.optString("notification_template");
					String toAddress = resultJSON.optString("NOTIFICATION_SENT_TO");
					String ccAddress = resultJSON.optString("NOTIFICATION_SENT_CC");
					if(ccAddress != null && !ccAddress.isEmpty()) toAddress = toAddress+", "+ccAddress;
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.success",
							new JSONArray().put(notification_template).put(toAddress));
				}
				// The operation name is the SMS one only for an SMS-mode notification detail;
				// every other notification gets the e-mail operation name.
				addToHistory(userID, System.currentTimeMillis(), getHistoryOperationName(ActionType.NOTIFICATION), historyDescriptionJSON.toString());
			}
		}
	}

	private void handleExternalActionHistory(ActionType actionType) throws Exception{
		if(workFlowExecutionIO.isPresent()) {
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, actionType);



			// An entry is written when the action returned a non-empty result JSON, or for any
			// custom menu run; a custom menu run with no result JSON records only where it ran
			// from.
			if((actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0) || WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType)){
				boolean actionFailure = false;
				if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
					WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
					if(workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
						EntityInternalEvent internalEvent = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
					}
				}

				populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
				if(actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0) {
					JSONObject returnJSON = actionResult.actionResultJSON;
					// Each pair holds the name and result of an operation the action asked to run
					// on return; the first failed one decides the failure lines below.
					List<Pair<String,ActionResult>> returnOperationsList = (List<Pair<String,ActionResult>>)actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS");
					Optional<Pair<String,ActionResult>> failedOperation = returnOperationsList != null ? returnOperationsList.stream().filter( pair -> pair.getRight().isActionFailed ).findFirst() : Optional.empty();
					// With no failed return operation, a success line is added only when "result"
					// is "success"; "failure" or a failed action adds a failed line, and any other
					// value adds no result line.
					if(!failedOperation.isPresent()) {
						if(!actionResult.isActionFailed && !"failure".equalsIgnoreCase(returnJSON.optString("result"))) {
							if("success".equalsIgnoreCase(returnJSON.optString("result"))) {
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.success");
							}
						}
						else {
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.failed");
							actionFailure = true;
						}
					}
					// The action's own message is added whether the action succeeded or failed.
					if(actionResult.actionResultMessage != null) {
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionResult.actionResultMessage);
					}
					if(failedOperation.isPresent()) {
						actionFailure = true;
						String returnOperationName = failedOperation.get().getLeft();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "return.operation.failure", returnOperationName);
						ActionResult returnoperationResult = failedOperation.get().getRight();
						// The && binds tighter than ||, so this branch is taken for a POST_DB
						// internal API call or notification return operation, or whenever the
						// failed result has no message. Inside it, an error line is added only for
						// an InvocationTargetException that comes with a message.
						if (workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB
							&& (returnOperationName.equalsIgnoreCase("INTERNAL_API_CALL") || returnOperationName.equalsIgnoreCase(ExternalActionReturnOperationType.NOTIFICATION.toString()))
							|| failedOperation.get().getRight().actionResultMessage == null) {

							if (returnoperationResult.additionalInfo != null && returnoperationResult.additionalInfo.containsKey("RETURN_OPERATION_EXCEPTION")) {
								Exception returnOperationException = (Exception) returnoperationResult.additionalInfo.get("RETURN_OPERATION_EXCEPTION");
								if (returnOperationException instanceof InvocationTargetException) {
									if (failedOperation.get().getRight().actionResultMessage != null) {
										appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
									}
								}
							}
						}
						else {
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
						}
					}

				}

				// The name may be the custom menu operation rather than the external action one;
				// getHistoryOperationName decides this from the result JSON.
				String scriptOperationName = getHistoryOperationName(actionType);
				addToHistory(userID, System.currentTimeMillis(), scriptOperationName, historyDescriptionJSON.toString());

				// Failures are also written to the system log, with every detail line resolved to
				// display text.
				if(actionFailure) {
					populateSystemLog("External action failure.", historyDescriptionJSON);
				}
			}

		}
	}
	/**
	 * Needs an entity id and a triggering event. The entry is not queued in historyRows; the
	 * function built below writes it straight through WorkOrderUtil, now or later.
	 */
	private void handleNegateActionHistory() throws Exception {

		if(entityID != null && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {

			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, ActionType.NEGATE);

			WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
			if(workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
				EntityInternalEvent internalEvent = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get();
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
			}
			populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);

			// Business rules and other types record the action's message as the reason; life
			// cycles add the failed transition or status change and prefer the negate detail's
			// localized reason.
			switch (workFlowType) {
				case BUSINESS_RULES: {
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", null, actionResult.actionResultMessage);
							}break;
				case LIFE_CYCLE:{
							JSONObject additionalInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getWorkFlowAdditionalInfo();

							if (additionalInfo.has("ACTION_INFO_JSON")){
								JSONObject actionInfo = additionalInfo.getJSONObject("ACTION_INFO_JSON");
								String actionValKey = null;
								JSONArray actionNameVal = new JSONArray();
								if(actionInfo != null) {
									if (actionInfo.has("life_cycle")) {
										// Because optString returns an empty string for an absent
										// key, any action info holding life_cycle yields one of
										// the two keys below, possibly with empty node names.
										String sourceStatusName = actionInfo.optString("source_node");
										String targetStatusName = actionInfo.optString("target_node");

										if (actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME") && sourceStatusName != null && targetStatusName != null) {
											actionValKey = "request.history.transition.failed";
											actionNameVal.put(sourceStatusName);
											actionNameVal.put(targetStatusName);
										} else if (sourceStatusName != null && targetStatusName != null) {
											actionValKey = "request.history.status.change.failed";
											actionNameVal.put(sourceStatusName);
											actionNameVal.put(targetStatusName);
										}
									}
								}
								if(actionValKey != null){
									appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionValKey, actionNameVal);
								}
							}
							// A reason key from the negate detail is stored with its parameters so
							// it can be translated later; otherwise the raw result message is
							// used.
							if(actionDetail!=null && ((NegateActionDetail)actionDetail).getNegateReasonI18NStr() != null) {
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", ((NegateActionDetail)actionDetail).getNegateReasonI18NStr(), ((NegateActionDetail)actionDetail).getNegateReasonParams());
							}else {
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", null, actionResult.actionResultMessage);
							}
				}break;
				default: {
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", null, actionResult.actionResultMessage);
				}

			}

			// During an API request, the write is stored on the request's WorkOrderTransientObject
			// as transactionFailureFunction and happens only if that function is later applied.
			// Without a request, the function is applied at once and the entry is written
			// immediately.
			APIRequest apiRequest = APIContext.getAPIRequest();
			Optional<Function> transactionFailureFunction = Optional.of((obj) -> {
				try {
					WorkOrderUtil.getInstance().addWOHistory(userID, entityID, getHistoryOperationName(ActionType.NEGATE), historyDescriptionJSON.toString());
				} catch (Exception ex) {
					Logger.getLogger(RequestLifeCycleExecutor.class.getName()).log(Level.SEVERE, null, ex);
				}
				return obj;
			});
			if(apiRequest != null){
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				woTransObj.transactionFailureFunction = transactionFailureFunction;
			}
			else {
				transactionFailureFunction.ifPresent(function -> function.apply(null));
			}

		}
	}
	
	/**
	 * Reached when a life cycle run fails without an action detail. It reads ACTION_INFO_JSON from
	 * the action result's additionalInfo, not from the workflow's additional info as the negate
	 * handler does.
	 */
	private void handleLifeCycleFailureHistory() throws Exception {
		if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {

			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, null);

			if(workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
				WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
				if(workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
					EntityInternalEvent internalEvent = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get();
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
				}
			}

			String actionValKey = null;
			JSONArray actionValParams = new JSONArray();

			JSONObject actionInfo = (JSONObject) actionResult.additionalInfo.get("ACTION_INFO_JSON");
			String sourceStatusName = actionInfo.optString("source_node");
			String targetStatusName = actionInfo.optString("target_node");
			if(actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME") ){
				actionValKey="request.history.transition.failed";
				actionValParams.put(sourceStatusName).put(targetStatusName);
			}else if(sourceStatusName != null && !sourceStatusName.equals(targetStatusName)){
				actionValKey = "request.history.status.change.failed";
				actionValParams.put(sourceStatusName).put(targetStatusName);
			}

			appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionValKey, actionValParams);


			// The failure reason is stored as an i18n key with optional parameters, so it is
			// translated when the history is shown.
			if(actionResult.additionalInfo.containsKey("LIFE_CYCLE_FAILURE_REASON")){
				JSONArray reasonParamsJSONArr = null;
				if(actionResult.additionalInfo.containsKey("LIFE_CYCLE_FAILURE_REASON_PARAMS")){
					reasonParamsJSONArr = (JSONArray)actionResult.additionalInfo.get("LIFE_CYCLE_FAILURE_REASON_PARAMS");
				}
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", (String) actionResult.additionalInfo.get("LIFE_CYCLE_FAILURE_REASON"), reasonParamsJSONArr);
			}

			// The entry uses the negate operation name and the invoker user, and goes to
			// historyRows, so it is written at the next build.
			addToHistory(workFlowExecutionIO.get().workFlowInvokerUserID, System.currentTimeMillis(), getHistoryOperationName(ActionType.NEGATE), historyDescriptionJSON.toString());

			populateSystemLog("Transition failure.", historyDescriptionJSON);
		}
	}
	/**
	 * Shortcut that logs the main message and entity id without any detail lines.
	 */
	private void populateSystemLog(String mainMessage){
		populateSystemLog(mainMessage, null);
	}
	/**
	 * Maps the entity operation to a log code (ADD 1, UPDATE 2, DELETE 3; any other stays at 1)
	 * and writes a multi-line message. The message holds the main text, the entity id, then one
	 * "label: value" line per detail, with labels localized for the system user. Labels missing
	 * from the bundle keep their raw key, and errors are only printed.
	 */
	private void populateSystemLog(String mainMessage, JSONObject historyDescriptionJSON) {
		try {
			Integer systemLogCode = 1;
			switch ( workFlowExecutionIO.get().entityOperation){
				case ADD : {systemLogCode=1;} break;
				case UPDATE : {systemLogCode=2;} break;
				case DELETE : {systemLogCode=3;} break;
			}
			StringBuilder sysLogMessage = new StringBuilder(mainMessage + "\n" );
			if(workFlowExecutionIO.get().entityID != null){
				sysLogMessage.append("Entity Id : ").append(workFlowExecutionIO.get().entityID).append(".\n");
			}
			if(historyDescriptionJSON != null){
				JSONArray detailArr = historyDescriptionJSON.getJSONArray(HISTORY_DETAILS);
				for(Object detail : detailArr){
					JSONObject detailJSON = (JSONObject)detail;
					String field = detailJSON.getString(HISTORY_FIELD);
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
					try{
						field = bnd.getString(field);
					}catch (MissingResourceException e){

					}
					String value = RequestHistoryUtils.getInstance().getDisplayValueFromHistoryJSON(detailJSON, bnd);
					sysLogMessage.append(field).append(": ").append(value).append(".\n");
				}
			}
			ServiceDeskUtil.getInstance().populateSystemLog(workFlowExecutionIO.get().baseEntityName, "", sysLogMessage.toString(), "", 3 , systemLogCode);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes one summary entry listing the business rules or custom triggers applied in this run,
	 * then optionally persists everything queued. The fields are set first, so a null operation
	 * info still updates them but records and persists nothing.
	 */
	public void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo workFlowOperationInfo) {

		this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
		entityID = workFlowExecutionIO.entityID;
		userID = workFlowExecutionIO.loginUserID;
		if(workFlowOperationInfo == null) return;
		try {

			// Deletes without an API convenience operation name are skipped before the workflow
			// type is updated.
			if(workFlowExecutionIO.entityOperation == EntityOperation.DELETE && workFlowOperationInfo.getAPIConvenienceOperationName() == null){
				return;
			}

			workFlowType = workFlowExecutionIO.workFlowType;

			if(workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES || workFlowType== WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) {
				JSONArray ruleNames = new JSONArray();

				Iterator<Stack<WorkFlowOperationInfo.OperationDetail>> appliedWorkFlowStackIter = workFlowOperationInfo.getAppliedWorkFlowOperationsIterator();

				HashSet<Long> appliedRuleIds = new HashSet<>();

				StringBuilder templateChangeFailureRules = new StringBuilder();

				// Each stack is one chain of applied operations; only chains of at least two whose
				// top matches this workflow type are used. In a stack [list "Group A", rule "Rule
				// 1", ...], the group comes from index 0 and the rule from index 1, giving "Rule 1
				// (Group A)". The loop stops at the first RULE element.
				while (appliedWorkFlowStackIter.hasNext()){
					Stack<WorkFlowOperationInfo.OperationDetail> operationDetailStack = appliedWorkFlowStackIter.next();
					if(!operationDetailStack.isEmpty() && operationDetailStack.peek().getWorkFlowType().equals(workFlowType)){
						if(operationDetailStack.size() > 1) {


							String ruleDetail = null;
							String ruleGroup = null;
							for (int i = 0; i < operationDetailStack.size(); i++) {
								if (operationDetailStack.get(i).getWorkFlowType().equals(workFlowType)) {
									if (WorkFlowConfig.ActionType.RULE_LIST.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(i).getOperationType()))) {
										WorkFlowOperationInfo.OperationDetail opDetail = operationDetailStack.get(0);
										ruleGroup = opDetail.getOperationName();
									}
									if (WorkFlowConfig.ActionType.RULE.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(i).getOperationType()))) {
										WorkFlowOperationInfo.OperationDetail opDetail = operationDetailStack.get(1);
										// Rule ids already listed leave ruleDetail null, so a rule
										// that appears in several chains is named once and checked
										// once for template failures.
										if(!appliedRuleIds.contains(opDetail.getOperationIdentifier())) {
											appliedRuleIds.add(opDetail.getOperationIdentifier());
											ruleDetail = opDetail.getOperationName() + (ruleGroup != null ? " (" + ruleGroup + ")" : "");
											ruleNames.put(ruleDetail);
										}

										break;
									}
								}
							}
							if(ruleDetail != null && workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES){

								// For business rules, a rule is flagged when any FIELD_UPDATE in
								// its chain reported a failure on "template"; flagged rules are
								// joined with commas, as in "Rule 1 (Group A),Rule 2".
								Optional fieldUpdateFailure = operationDetailStack.stream().filter(opDetail -> {
									if(opDetail.getOperationType().equals(WorkFlowConfig.ActionType.FIELD_UPDATE.toString()) && opDetail.getOperationResult().additionalInfo.containsKey("FIELD_UPDATE_FAILURES")){
										JSONObject failureFields = (JSONObject)opDetail.getOperationResult().additionalInfo.get("FIELD_UPDATE_FAILURES");
										return failureFields.has("template");
									}
									return false;
								}).findAny();
								if(fieldUpdateFailure.isPresent()){
									if(templateChangeFailureRules.length() > 0) templateChangeFailureRules.append(",");
									templateChangeFailureRules.append(ruleDetail);
								}
							}
						}
					}
				}
				
				if(ruleNames.length() != 0){
					String operationName = workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES ? OPERATION_WORKFLOW_APPLIED_BUSINESS_RULE : OPERATION_WORKFLOW_APPLIED_CUSTOM_TRIGGER;
					JSONObject historyJSON = new JSONObject();
					if(workFlowOperationInfo.getEntityInternalEvent().isPresent()){
						// The event is read from the operation info held by the stored execution
						// IO, not from the parameter; the presence check above uses the parameter.
						EntityInternalEvent internalEvent = this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get();
						appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
					}
					appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.fieldFormRules.listview.rules", null, ruleNames);
					
					if(templateChangeFailureRules.length() > 0){
						appendToHistoryDescriptionJSON(historyJSON, "sdp.common.warning","br.template.update.failure", templateChangeFailureRules.toString());
					}
									
					// A single entry per call carries every rule name as parameters of one detail
					// line, owned by the invoker user rather than the userID field.
					addToHistory(workFlowExecutionIO.workFlowInvokerUserID, System.currentTimeMillis(), operationName,historyJSON.toString());
				}
			}

			// Persisting here writes all of historyRows, including action entries queued by
			// earlier handleHistoryForAction calls that did not persist.
			if(workFlowExecutionIO.persistHistory){
				DataObject historyDO = constructHistoryDO(null);
				if(historyDO != null) {
					DataAccessUtil.getInstance().add(historyDO);
				}
			}
		} catch (Exception e) {
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while handling request history");
			e.printStackTrace();
		}


	}

	/**
	 * Writes whatever is in historyRows. constructHistoryDO empties the list even when the build
	 * fails, so failed entries are dropped rather than retried.
	 */
	public void persistHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO) {
		if(!historyRows.isEmpty()){
			try {
				DataObject historyDO = constructHistoryDO(null ,historyRows);
				if(historyDO != null) {
					DataAccessUtil.getInstance().add(historyDO);
					historyRows = new ArrayList<>();
				}
			}catch (Exception e){
				e.printStackTrace();
				WorkFlowRuleUtil.logSevereMessage(this,"Exception while persisting history.");
			}
		}
	}
	/**
	 * Folds the accumulated timer entries into one row per operation name and writes them only
	 * when the execution IO asks for persistence. When it does not, the list is still emptied by
	 * constructHistoryDO and those entries are not written.
	 */
	@Override
	public void persistAccumulatedHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO) {
		if(!accumulatedHistoryEntries.isEmpty()){
			try {
				DataObject historyDO = constructHistoryDO(null ,accumulatedHistoryEntries);
				if(workFlowExecutionIO.persistHistory && historyDO != null) {
					DataAccessUtil.getInstance().add(historyDO);
					accumulatedHistoryEntries = new ArrayList<>();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Adds a "common.workflow.label" line naming what the action ran under, taken from the ongoing
	 * operation stack, whose index 0 is the outer operation and index 1 the inner one. Workflow
	 * types not handled below add nothing.
	 */
	private void populateActionExecutedFromHistoryEntry(JSONObject historyDescriptionJSON, WorkFlowConfig.WorkFlowType workFlowType){

		Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack();

		String actionValKey = null;
		JSONArray actionNameVal = new JSONArray();

		switch (workFlowType){

			case BUSINESS_RULES: {
				// Business rules use [group, rule] when the stack has two levels and an operation
				// detail was given, otherwise ["-", outer name]. No line is added when the outer
				// name is null.
				String opName = onGoingStack.get(0).getOperationName();
				if(opName != null) {
					actionValKey = "history.br";
					if (onGoingStack.size() > 1 && operationDetail.isPresent()) {
						actionNameVal.put(opName);
						actionNameVal.put(onGoingStack.get(1).getOperationName());
					} else {
						actionNameVal.put("-");
						actionNameVal.put(onGoingStack.get(0).getOperationName());
					}
				}
			}
				break;

			case LIFE_CYCLE: {
				JSONObject additionalInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getWorkFlowAdditionalInfo();

				if(additionalInfo.has("ACTION_INFO_JSON")) {
					JSONObject actionInfo = additionalInfo.getJSONObject("ACTION_INFO_JSON");

					if(actionInfo != null) {
						if (actionInfo.has("life_cycle")) {
							JSONObject lifeCycleJSON = actionInfo.getJSONObject("life_cycle");
							String lifeCycleName = lifeCycleJSON.getString("name");
							// A life cycle line is added only when both the transition name and
							// the rule name are present and non-null, giving [life cycle name,
							// transition, rule].
							if (actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME")
									&& actionInfo.has("EXECUTED_RULE_NAME") && !actionInfo.isNull("EXECUTED_RULE_NAME")) {
								actionValKey = "request.history.executedfrom.rule";
								actionNameVal.put(lifeCycleName);
								actionNameVal.put(actionInfo.get("EXECUTED_TRANSITION_NAME"));
								actionNameVal.put(actionInfo.get("EXECUTED_RULE_NAME"));
							}
						}
					}
				}
			}
				break;

			case CUSTOM_TRIGGER: {
				actionValKey = "history.ct";
				if (onGoingStack.size() > 1 && operationDetail.isPresent()) {
					actionNameVal.put(onGoingStack.get(0).getOperationName());
					actionNameVal.put(onGoingStack.get(1).getOperationName());
				} else {
					actionNameVal.put("-");
					actionNameVal.put(onGoingStack.get(0).getOperationName());
				}
			}

			break;
			case CUSTOM_MENU: {
								// A custom menu with no result JSON gets a plain action label,
								// while one with a result gets the custom menu label; an empty
								// stack leaves the parameters empty.
								if(actionResult.actionResultJSON == null || actionResult.actionResultJSON.length() == 0) {
									actionValKey = "sdp.request.history.action";
								}
								else {
									actionValKey = "history.cm";
								}
								if(!onGoingStack.isEmpty()) {
									actionNameVal.put(onGoingStack.get(0).getOperationName());
								}

							}break;

			case TIMER_STAGE_PRE_RULES:
			case TIMER_STAGE_POST_RULES:{
				// Timer stage rules name only the inner rule (index 1), or "-" when the stack has
				// one level or no operation detail was given.
				actionValKey = workFlowType == WorkFlowConfig.WorkFlowType.TIMER_STAGE_PRE_RULES ? "timer.during.rule" : "timer.after.rule";
				if(onGoingStack.size() > 1 && operationDetail.isPresent()) {
					actionNameVal.put(onGoingStack.get(1).getOperationName());
				}
				else {
					actionNameVal.put("-");
				}
			}break;


			default : break;
		}

		if(actionValKey != null){
			appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.workflow.label", actionValKey, actionNameVal);
		}

	}

	/**
	 * The action key is left out when actionType is null, as in the life cycle failure entry.
	 */
	private JSONObject getNewHistoryJSON(WorkFlowConfig.WorkFlowType workFlowType, ActionType actionType){
		JSONObject historyJSON = new JSONObject().put(HISTORY_WORKFLOW_NAME,workFlowType.toString());
		if(actionType != null) {
			historyJSON.put(HISTORY_ACTION_NAME, actionType.toString());
		}
		return historyJSON;
	}

	/**
	 * Maps an action type to the OPERATION value of the history row, falling back to the WORKFLOW_
	 * prefix plus the upper-cased type for types not listed.
	 */
	private String getHistoryOperationName(ActionType actionType){
		switch(actionType) {
			case NOTIFICATION:
					if(actionDetail instanceof NotificationActionDetail &&
						((NotificationActionDetail) actionDetail).getNotificationMode() == NotificationModeType.SMS) {
					return OPERATION_WORKFLOW_SMS_NOTIFICATION;
					} else {
						return OPERATION_WORKFLOW_EMAIL_NOTIFICATION;
					}


			case EXECUTE_CLASS         :
			case SCRIPT         		:
			case CUSTOM_FUNCTION 		:
			case WEBHOOK				:
				// A null result JSON gives the custom menu name for any workflow type; an empty
				// one gives it only for custom menus. A business rule webhook with no result JSON
				// is therefore stored under WORKFLOW_CUSTOM_MENU.
				if(actionResult.actionResultJSON == null || (actionResult.actionResultJSON.length() == 0 && WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType))) {
					return OPERATION_WORKFLOW_CUSTOM_MENU;
				}
				return OPERATION_WORKFLOW_EXTERNAL_ACTION;
			case NEGATE     			:
				return OPERATION_WORKFLOW_NEGATE;
			case TIMER					:

				return OPERATION_TIMER_ACTION;

			case INTERNAL_API_CALL_ACTION : return OPERATION_WORKFLOW_API_INVOCATION;


			default : return WORKFLOW_OPERATION_NAME_PREFIX+actionType.toString().toUpperCase();
		}


	}
	/**
	 * Adds a detail line with no parameters.
	 */
	private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey){
		appendToHistoryDescriptionJSON(historyJSON,fieldKey,valueI18NKey,(String)null);
	}
	/**
	 * Wraps a single parameter into a one-element array; a null parameter becomes no parameters.
	 */
	private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, String valueParam){
		appendToHistoryDescriptionJSON(historyJSON,fieldKey,valueI18NKey,valueParam != null ? new JSONArray().put(valueParam):(JSONArray)null);
	}
	/**
	 * Appends one detail to the "details" array, creating the array on first use. org.json's put
	 * drops a key whose value is null, so a null value key or null parameters leave that key out
	 * of the detail.
	 */
	private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, JSONArray valueParams){
		JSONArray detailArr = new JSONArray();
		if(historyJSON.has(HISTORY_DETAILS)) {
			detailArr = historyJSON.getJSONArray(HISTORY_DETAILS);
		}
		JSONObject newInfo = new JSONObject();
		newInfo.put(HISTORY_FIELD, fieldKey);
		newInfo.put(HISTORY_VALUE_I18N_KEY,valueI18NKey);
		newInfo.put(HISTORY_VALUE_PARAMS, valueParams);
		detailArr.put(newInfo);
		historyJSON.put(HISTORY_DETAILS, detailArr);
	}

	/**
	 * Merges a group of timer entries: the copy takes the owner, time, operation, diff and
	 * description of the first entry, and its merge function stays empty so it is written. Timer
	 * names are collected per message key, in the order first seen, from the first "common.action"
	 * line of each entry.
	 */
	private static Function timerAccumulationFuncion = (Function<ArrayList,RequestWorkFlowHistoryDetail>)(historyArr) -> {
		RequestWorkFlowHistoryDetail returnObj = new RequestWorkFlowHistoryDetail();
		RequestWorkFlowHistoryDetail firstObj = (RequestWorkFlowHistoryDetail) historyArr.get(0);

		returnObj.operationTime = firstObj.operationTime;
		returnObj.description = firstObj.description;
		returnObj.operationName = firstObj.operationName;
		returnObj.operationOwnerID = firstObj.operationOwnerID;
		returnObj.historyDiff =firstObj.historyDiff;

		LinkedHashMap<String, ArrayList<String>> timerNamesMap = new LinkedHashMap<>();

		for(int i=0;i < historyArr.size();i++){
			JSONObject timerHistoryJSON = new JSONObject(((RequestWorkFlowHistoryDetail) historyArr.get(i)).description);
			for(int j=0;j<timerHistoryJSON.getJSONArray("details").length();j++){
				JSONObject detail = timerHistoryJSON.getJSONArray("details").getJSONObject(j);
				if(detail.get("field").equals("common.action")){
					ArrayList<String> timerNames = timerNamesMap.containsKey((String)detail.get("value_key")) ? timerNamesMap.get((String)detail.get("value_key")):new ArrayList<>();
					// Only the first parameter of each action line is read, which is the timer
					// name placed there by the start and clear handlers.
					timerNames.add(detail.getJSONArray("value_params").getString(0));
					timerNamesMap.put((String)detail.get("value_key"),timerNames);
					break;
				}
			}
		}
		if(!timerNamesMap.isEmpty()){
			JSONObject timerHistoryJSON = new JSONObject(returnObj.description);
			JSONObject firstActionJSON = null;
			// Keeps the last "common.action" line of the first entry's description; the first
			// entry's own key is the first one in the map.
			for(int i=0;i<timerHistoryJSON.getJSONArray("details").length();i++){
				JSONObject detail = timerHistoryJSON.getJSONArray("details").getJSONObject(i);
				if(detail.get("field").equals("common.action")){
					firstActionJSON =detail;
				}
			}

			Iterator<String> iter = timerNamesMap.keySet().iterator();
			while(iter.hasNext()){
				String value_key= iter.next();
				ArrayList<String> timerNames = timerNamesMap.get(value_key);
				// ArrayList.toString with its brackets removed joins the names: [T1, T2] becomes
				// "T1, T2". A key equal to the first entry's key replaces that line's parameters
				// with the joined names.
				String timerNamesStr = timerNames.toString().substring(1,timerNames.toString().length()-1);
				if(firstActionJSON.get("value_key").equals(value_key)){
					firstActionJSON.put("value_params",new JSONArray().put(timerNamesStr));
				}else {
					// A different key, for example "cleared" after "started", is added as a new
					// action line. The loop then stops, so at most one extra key is added to the
					// merged entry.
					JSONArray detailArr = new JSONArray();
					if (timerHistoryJSON.has("details")) {
						detailArr = timerHistoryJSON.getJSONArray("details");
					}
					JSONObject newInfo = new JSONObject();
					newInfo.put("field", "common.action");
					newInfo.put("value_key", value_key);
					newInfo.put("value_params", new JSONArray().put(timerNamesStr));
					detailArr.put(newInfo);
					timerHistoryJSON.put("details", detailArr);
					break;
				}

			}
			// The merged description replaces the copied one; with no action lines found, the copy
			// of the first entry is returned unchanged.
			returnObj.description = timerHistoryJSON.toString();
			return returnObj;
		}
		return returnObj;
	};
}
