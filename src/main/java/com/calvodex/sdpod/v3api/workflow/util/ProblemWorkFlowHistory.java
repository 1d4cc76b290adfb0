/*
 * Records workflow history for problems: each notification or external action, and each
 * custom-trigger run that applied rules, becomes a JSON description of detail entries (field key,
 * i18n value key, optional params). That description is queued as a pending row in historyRows.
 * When the caller asks for persistence, constructHistoryDO turns the queue into ProblemHistory and
 * ProblemHistoryDiff rows and adds them through ResourcesUtil. The two public entry points fill
 * shared fields (entity, action, result, execution IO, user) that every private helper reads, so
 * one of them must run before any helper. Failed external actions are also written to the system
 * log.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo.OperationDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.NotificationModeType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemWorkFlowHistory implements WorkFlowHistory {
	
	/**
	 * Shared state set by the entry points and read by the helpers; each call overwrites the
	 * values left by the previous call on the same instance.
	 */
	Long entityID = null;
	ActionDetail actionDetail;
	ActionResult actionResult;
	WorkFlowConfig.WorkFlowType workFlowType;
	/**
	 * Helpers call get() on this without checking, so history beyond the user lookup needs the
	 * Optional to be present; when it is empty the exception lands in the entry point's catch
	 * block.
	 */
	Optional<WorkFlowExecutionIO> workFlowExecutionIO;
	Optional<WorkFlowOperationInfo.OperationDetail> operationDetail;
	Long userID = null;
	/**
	 * Rows queued until constructHistoryDO builds a DataObject from them and swaps in an empty
	 * list; a call with persistence off leaves its rows here for the next persisting call.
	 */
	ArrayList<ProblemWorkFlowHistoryDetail> historyRows = new ArrayList<>();
	
	/**
	 * Used by getHistoryOperationName for action types with no dedicated name, e.g. RULE gives
	 * "WORKFLOW_RULE".
	 */
	public static final String WORKFLOW_OPERATION_NAME_PREFIX = "WORKFLOW_";
	public static final String OPERATION_WORKFLOW_EMAIL_NOTIFICATION   = "WORKFLOW_E_MAIL_NOTIFICATION";
	public static final String OPERATION_WORKFLOW_SMS_NOTIFICATION      = "WORKFLOW_SMS_NOTIFICATION";
	public static final String OPERATION_WORKFLOW_EXTERNAL_ACTION		="WORKFLOW_EXTERNAL_ACTION";
	
	/**
	 * Keys of the description JSON, shaped as {"workflow":..., "action":...,
	 * "details":[{"field":..., "value_key":..., "value_params":[...]}]}.
	 */
	public static final String HISTORY_WORKFLOW_NAME   = "workflow";
	public static final String HISTORY_ACTION_NAME     = "action";
	public static final String HISTORY_DETAILS         = "details";
	public static final String HISTORY_FIELD           = "field";
	public static final String HISTORY_VALUE_I18N_KEY  = "value_key";
	public static final String HISTORY_VALUE_PARAMS    = "value_params";
	/**
	 * Operation name for the single summary row listing the rules a custom trigger applied.
	 */
	public static final String OPERATION_WORKFLOW_APPLIED_CUSTOM_TRIGGER = "WORKFLOW_APPLIED_CUSTOM_TRIGGER";
	
	/**
	 * Copies the arguments into the shared fields, picks the acting user, skips deletes that have
	 * no API convenience operation name, and adds a row for NOTIFICATION or external action types.
	 * It then persists all queued rows when asked. Exceptions are logged and not rethrown.
	 */
	@Override
	public void handleHistoryForAction(Long entityID, ActionDetail actionDetail, boolean persistHistory, ActionResult actionResult, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Optional<WorkFlowOperationInfo.OperationDetail> workFlowOperationDetail) {
		this.entityID = entityID;
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.actionDetail = actionDetail;
		this.operationDetail = workFlowOperationDetail;
		this.actionResult = actionResult;
		try {
			if(!workFlowExecutionIO.isPresent()) {
				// With no execution IO the user comes from the current session, and workFlowType
				// stays as a previous call left it.
				userID = ServiceDeskUtil.getInstance().getUserId();
			}
			else {
				userID = workFlowExecutionIO.get().workFlowInvokerUserID;
				workFlowType = workFlowExecutionIO.get().workFlowType;
				// This return comes before any row is queued or persisted; the chained get()
				// requires operation info to be present on a delete.
				if(workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() == null) {
					return;
				}
			}

			// Other action types queue nothing, but the persist step below still flushes rows
			// queued by earlier calls.
			if(actionDetail != null) {
				switch (actionDetail.getActionType()) {
					case NOTIFICATION:
						handleNotificationHistory();
						break;                    
					case EXECUTE_CLASS:
					case SCRIPT:
					case CUSTOM_FUNCTION:
						handleExternalActionHistory(actionDetail.getActionType());
						break;
				}
			}
			
			if(persistHistory) {
				// Passing null makes constructHistoryDO use the entityID field.
				DataObject historyDO = constructHistoryDO(null);
				if(historyDO != null) {
					ResourcesUtil.getInstance().add(historyDO);
				}
			}
		}
		catch (Exception e) {
			// A failure after a row was queued but before persisting leaves that row in
			// historyRows.
			WorkFlowRuleUtil.logSevereMessage(this,"Exception occurred while storing history. Actiondetail : " + actionDetail + " Action Result : " + actionResult + "Exception Message : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The IO is read outside the try, so it must be non-null even though it is wrapped with
	 * ofNullable. The shared userID comes from the login user, while the custom-trigger summary
	 * row is owned by the invoker user. Only CUSTOM_TRIGGER runs queue a row here; other types
	 * only flush the queue.
	 */
	public void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo workFlowOperationInfo) {
		this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
		this.entityID = workFlowExecutionIO.entityID;
		userID = workFlowExecutionIO.loginUserID;
		// With no operation info nothing is queued or persisted, including rows left from earlier
		// calls.
		if(workFlowOperationInfo != null) {
			try {
				if(workFlowExecutionIO.entityOperation == EntityOperation.DELETE && workFlowOperationInfo.getAPIConvenienceOperationName() == null) {
					return;
				}
				workFlowType = workFlowExecutionIO.workFlowType;
				if(workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) {
					JSONArray ruleNames = new JSONArray();
					// Each applied stack has its bottom entry as an optional rule list and the
					// next entry as the rule. For example, [RULE_LIST "Group A", RULE "R1", ...]
					// yields "R1 (Group A)", and a stack whose bottom is not a rule list yields
					// just "R1".
					Iterator<Stack<OperationDetail>> appliedWorkFlowStackIter = workFlowOperationInfo.getAppliedWorkFlowOperationsIterator();
					HashSet<Long> appliedRuleIds = new HashSet<>();

					while (appliedWorkFlowStackIter.hasNext()) {
						Stack<OperationDetail> operationDetailStack = appliedWorkFlowStackIter.next();
						// Stacks of size one, or whose top entry belongs to another workflow type,
						// are ignored.
						if(!operationDetailStack.isEmpty() && operationDetailStack.peek().getWorkFlowType().equals(workFlowType) && operationDetailStack.size() > 1){
							String ruleDetail = null;
							String ruleGroup = null;
							if(WorkFlowConfig.ActionType.RULE_LIST.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(0).getOperationType()))){
								OperationDetail opDetail = operationDetailStack.get(0);
								ruleGroup = opDetail.getOperationName();
							}
							if(WorkFlowConfig.ActionType.RULE.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(1).getOperationType()))){
								OperationDetail opDetail = operationDetailStack.get(1);
								// A rule identifier seen in an earlier stack is skipped, so each
								// rule is listed once with the group from its first stack.
								if(!appliedRuleIds.contains(opDetail.getOperationIdentifier())){
									appliedRuleIds.add(opDetail.getOperationIdentifier());
									ruleDetail = opDetail.getOperationName() + ((ruleGroup != null) ? " ("+ruleGroup+")" : "");
									ruleNames.put(ruleDetail);
								}
							}
						}				
					}

					// Every rule name goes into one detail entry as params, after the optional
					// operation entry.
					if (ruleNames.length() != 0) {
						String operationName = OPERATION_WORKFLOW_APPLIED_CUSTOM_TRIGGER;
						JSONObject historyJSON = new JSONObject();
						if(this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
							String i18nKeyForOperationType = this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get().getI18NKeyForOperationDescription();
							appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.history.operation", i18nKeyForOperationType);
						}
						appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.fieldFormRules.listview.rules", null, ruleNames);
						addToHistory(workFlowExecutionIO.workFlowInvokerUserID, System.currentTimeMillis(), operationName, historyJSON.toString());
					}
				}
				// Runs for every workflow type, so rows queued by earlier action calls with
				// persistence off are written here too.
				if(workFlowExecutionIO.persistHistory) {
					DataObject historyDO = constructHistoryDO(null);
					if(historyDO != null) {
						ResourcesUtil.getInstance().add(historyDO);
					}
				} 
			} catch(Exception e) {
				WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while handling request history");
				e.printStackTrace();
			}
		}
	}

	private void handleNotificationHistory() throws Exception {
		NotificationActionDetail notificationActionDetail = (NotificationActionDetail) actionDetail;
		// By operator precedence this reads (result present and (failed or non-empty JSON)) or not
		// scheduled. The inner empty check below still means a row is queued only when the result
		// JSON has content.
		if (actionResult != null && (actionResult.isActionFailed || ((actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0))) || !notificationActionDetail.isExecuteInSchedule()) {
			JSONObject resultJSON = (actionResult != null && actionResult.actionResultJSON != null) ? actionResult.actionResultJSON : new JSONObject();
			if (!resultJSON.isEmpty()) {
				JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.NOTIFICATION);	
				if (this.workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
					if (this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
						String i18nKeyForOperationType = this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get().getI18NKeyForOperationDescription();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", i18nKeyForOperationType);
					}
				}
				populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
				// With an error code the row describes a failure chosen by code; without one it
				// records success with the template and recipients.
				if (resultJSON.has("NOTIFICATION_ERROR_CODE")) {
					Integer notificationErrorCode = resultJSON.getInt("NOTIFICATION_ERROR_CODE");
					// The code is also stored as a string on the description itself, beside the
					// detail entries.
					historyDescriptionJSON.put("NOTIFICATION_ERROR_CODE", notificationErrorCode.toString());
					switch (notificationErrorCode) {
					case 18016:
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message","populate.notification.failure");
						break;
					case 18013:
						// optString yields "" for a missing key; an empty CC is not appended, and
						// a CC of "u2" with TO "u1" gives "u1, u2".
						String notification_template = resultJSON.optString("notification_template");
						String toAddress = resultJSON.optString("NOTIFICATION_SENT_TO");
						String ccAddress = resultJSON.optString("NOTIFICATION_SENT_CC");
						if(ccAddress != null && !ccAddress.isEmpty()) {
							toAddress = toAddress + ", " + ccAddress;
						}
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message","notification.template.mail.failure", new JSONArray().put(notification_template).put(toAddress));
						break;
					case 18020:
						notification_template = resultJSON.optString("notification_template");
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure.no.address", new JSONArray().put(notification_template));
						break;
					default:
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "sdp.common.sendemail.failuremsg");

					}
				} else {
					String notification_template = resultJSON.optString("notification_template");
					String toAddress = resultJSON.optString("NOTIFICATION_SENT_TO");
					String ccAddress = resultJSON.optString("NOTIFICATION_SENT_CC");
					if(ccAddress != null && !ccAddress.isEmpty()) {
						toAddress = toAddress + ", " + ccAddress;
					}
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.success",new JSONArray().put(notification_template).put(toAddress));
				}
				// The operation name depends on the notification mode: SMS mode gives the SMS
				// name, anything else the e-mail name.
				addToHistory(this.userID, System.currentTimeMillis(), getHistoryOperationName(WorkFlowConfig.ActionType.NOTIFICATION), historyDescriptionJSON.toString());
			}
		}
	}

	/**
	 * Queues a row only when the execution IO is present and the result JSON is non-empty. The
	 * result entry comes from the action's own outcome unless a return operation failed, in which
	 * case the first failed one is reported instead. Any failure is also sent to the system log.
	 */
	private void handleExternalActionHistory(ActionType actionType) throws Exception {
		if(this.workFlowExecutionIO.isPresent()) {
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, actionType);
			if (actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0) {
				boolean actionFailure = false;
				if(this.workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
					if(this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
						String i18nKeyForOperationType=this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get().getI18NKeyForOperationDescription();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", i18nKeyForOperationType);
					}
				}
				populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
				JSONObject returnJSON = actionResult.actionResultJSON;
				// additionalInfo is read without a null check, so the result must carry that map;
				// the list itself may be absent.
				List<Pair<String, ActionResult>> returnOperationsList = (List<Pair<String, ActionResult>>) actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS");
				Optional<Pair<String, ActionResult>> failedOperation = returnOperationsList != null ? returnOperationsList.stream().filter(pair -> pair.getRight().isActionFailed).findFirst() : Optional.empty();
				if(!failedOperation.isPresent()) {
					// A "result" value that is neither failure nor success, with the action not
					// failed, adds no result entry.
					if(actionResult.isActionFailed || "failure".equalsIgnoreCase(returnJSON.optString("result"))) {
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.failed");
						actionFailure = true;
					}
					else if("success".equalsIgnoreCase(returnJSON.optString("result"))){
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.success");
					}
				}
				if(actionResult.actionResultMessage != null) {
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionResult.actionResultMessage);
				}
				if(failedOperation.isPresent()) {
					actionFailure = true;
					String returnOperationName = failedOperation.get().getLeft();
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "return.operation.failure", returnOperationName);
					ActionResult returnoperationResult = failedOperation.get().getRight();
					// For a post-DB INTERNAL_API_CALL or notification return operation, or one
					// with no message, the error entry is added only when the stored exception is
					// an InvocationTargetException and a message exists. Otherwise, e.g. a
					// differently invoked operation with message "m", the error entry "m" is added
					// directly.
					if ((workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && (returnOperationName.equalsIgnoreCase("INTERNAL_API_CALL") || returnOperationName.equalsIgnoreCase(WorkFlowConfig.ExternalActionReturnOperationType.NOTIFICATION.toString()))) || failedOperation.get().getRight().actionResultMessage == null) {
						if(returnoperationResult.additionalInfo != null && returnoperationResult.additionalInfo.containsKey("RETURN_OPERATION_EXCEPTION")) {
							Exception returnOperationException = (Exception) returnoperationResult.additionalInfo.get("RETURN_OPERATION_EXCEPTION");
							if(returnOperationException instanceof InvocationTargetException && failedOperation.get().getRight().actionResultMessage != null) {
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
							}
						}
					} else {
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
					}
				}
				String scriptOperationName = getHistoryOperationName(actionType);
				addToHistory(userID, System.currentTimeMillis(), scriptOperationName, historyDescriptionJSON.toString());
				if(actionFailure) {
					populateSystemLog("External action failure." , historyDescriptionJSON);
				}
			}
		}
	}
	
	/**
	 * workFlowType must be non-null, because toString is called on it; the action key is left out
	 * when actionType is null.
	 */
	private JSONObject getNewHistoryJSON(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.ActionType actionType) {
		JSONObject historyJSON = new JSONObject().put(HISTORY_WORKFLOW_NAME, workFlowType.toString());
		if(actionType != null) {
			historyJSON.put(HISTORY_ACTION_NAME, actionType.toString());
		}
		return historyJSON;
	}

	/**
	 * Overload for an entry without params.
	 */
	private void appendToHistoryDescriptionJSON(JSONObject historyJSON,  String fieldKey, String valueI18NKey) {
		appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, (String) null);
	}

	/**
	 * Wraps a single param in a one-element array; null gives no params.
	 */
	private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, String valueParam) {
		appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, valueParam != null ? new JSONArray().put(valueParam) : (JSONArray) null);
	}

	/**
	 * Appends one entry to the details array, creating the array on first use. org.json drops a
	 * key put with a null value, so a null i18n key or params array leaves that key out of the
	 * entry.
	 */
	private void appendToHistoryDescriptionJSON(JSONObject historyJSON,  String fieldKey, String valueI18NKey, JSONArray valueParams) {
		JSONArray detailArr = new JSONArray();
		if(historyJSON.has(HISTORY_DETAILS)) {
			// getJSONArray returns the stored array itself, so the later put stores the same
			// instance again.
			detailArr = historyJSON.getJSONArray(HISTORY_DETAILS);
		}
		JSONObject newInfo = new JSONObject(); 
		newInfo.put(HISTORY_FIELD, fieldKey);
		newInfo.put(HISTORY_VALUE_I18N_KEY, valueI18NKey);
		newInfo.put(HISTORY_VALUE_PARAMS, valueParams);
		detailArr.put(newInfo);				
		historyJSON.put(HISTORY_DETAILS, detailArr);
	}

	/**
	 * Only custom triggers get this entry. When the ongoing stack is deeper than one and an
	 * operation detail was passed, its params are the bottom two entry names, e.g. ["Group A",
	 * "R1"]; otherwise they are "-" and the bottom name. The stack must not be empty, because
	 * get(0) is read in both branches.
	 */
	private void populateActionExecutedFromHistoryEntry(JSONObject historyDescriptionJSON, WorkFlowConfig.WorkFlowType workFlowType) {
		Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack();
		JSONArray actionNameVal = new JSONArray();
		if(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.equals(workFlowType)) {
			String actionValKey = "history.ct";
			if(onGoingStack.size() > 1 && operationDetail.isPresent()) {
				actionNameVal.put(onGoingStack.get(0).getOperationName());
				actionNameVal.put(onGoingStack.get(1).getOperationName());
			} else {
				actionNameVal.put("-");
				actionNameVal.put(onGoingStack.get(0).getOperationName());
			}
			appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.workflow.label", actionValKey, actionNameVal);
		}
	}

	/**
	 * The entity comes from the Problem row of probDO when one is given, else from the entityID
	 * field. It returns null, keeping the queue, when there is no entity, when nothing is queued,
	 * or when an exception occurs. On success the queue is emptied.
	 */
	private DataObject constructHistoryDO(DataObject probDO) {
		try {
			Object entityID = (probDO == null) ? this.entityID : probDO.getFirstValue("Problem", "PROBLEMID");
			if(entityID == null || historyRows.isEmpty()) {
				return null;
			}
			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			for(ProblemWorkFlowHistoryDetail history: historyRows) {
				Row historyRow = new Row("ProblemHistory");
				// Every queued row is written under the same problem ID, whichever call queued it.
				historyRow.set("PROBLEMID", entityID);
				historyRow.set("OPERATIONOWNERID", history.operationOwnerID);
				historyRow.set("OPERATION", history.operationName);
				historyRow.set("DESCRIPTION", history.description);
				historyRow.set("OPERATIONTIME", history.operationTime);
				historyDO.addRow(historyRow);
				if(!history.historyDiff.isEmpty()) {
					// The ID is read from the row after it is added to historyDO, so each diff row
					// carries the value its history row holds.
					Object historyID = historyRow.get("HISTORYID");
					for(ProblemWorkFlowHistoryDetail.ProblemWorkFlowHistoryDiffDetail historyDiff : history.historyDiff) {
						Row historyDiffRow = new Row("ProblemHistoryDiff");
						historyDiffRow.set("HISTORYID", historyID);
						historyDiffRow.set("COLUMNNAME", historyDiff.columnName);
						// Previous and current values are set only as a pair; if either is null,
						// the diff row records just the column name.
						if(historyDiff.prevValue != null && historyDiff.currentValue != null) {
							historyDiffRow.set("PREV_VALUE", historyDiff.prevValue);
							historyDiffRow.set("CURRENT_VALUE", historyDiff.currentValue);
						}
						historyDO.addRow(historyDiffRow);
					}
				}
			}	
			historyRows = new ArrayList<ProblemWorkFlowHistoryDetail>();
			return historyDO;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//WorkFlowHistory Storage
	private class ProblemWorkFlowHistoryDetail{
		/**
		 * One queued history row: owner, time in epoch milliseconds, operation name, JSON
		 * description text and optional column diffs.
		 */
		Long operationOwnerID;
		Long operationTime;
		String operationName;
		String description;
		ArrayList<ProblemWorkFlowHistoryDiffDetail> historyDiff;
		
		/**
		 * One column change, written as a ProblemHistoryDiff row linked to its parent row.
		 */
		private class ProblemWorkFlowHistoryDiffDetail{
			String columnName;
			String prevValue;
			String currentValue;
			
			ProblemWorkFlowHistoryDiffDetail(String columnName, String prevValue, String currentValue){
				this.columnName = columnName;
				this.prevValue = prevValue;
				this.currentValue = currentValue;
			} 
		}
		
		ProblemWorkFlowHistoryDetail(Long operationOwnerID, Long operationTime, String operationName, String description){
			this.operationOwnerID = operationOwnerID;
			this.operationTime = operationTime;
			this.operationName = operationName;
			this.description = description;
			this.historyDiff = new ArrayList<>();
		}
		
		ProblemWorkFlowHistoryDiffDetail addHistoryDiffRowToHistory(String columnName, String prevValue, String currentValue) {
			ProblemWorkFlowHistoryDiffDetail historyDiffDetail = new ProblemWorkFlowHistoryDiffDetail(columnName, prevValue, currentValue);
			this.historyDiff.add(historyDiffDetail);
			return historyDiffDetail;
		}
	}
	
	/**
	 * Only queues the row; nothing is stored until constructHistoryDO runs with persistence
	 * requested.
	 */
	private ProblemWorkFlowHistoryDetail addToHistory(Long operationOwnerID, Long operationTime, String operationName, String description){
		ProblemWorkFlowHistoryDetail detail = new ProblemWorkFlowHistoryDetail(operationOwnerID, operationTime, operationName, description);
		historyRows.add(detail);
		return detail;
	}

	/**
	 * Notifications split into SMS and e-mail names by mode, the three external action types share
	 * one name, and the rest get the prefix plus the upper-cased type.
	 */
	private String getHistoryOperationName(ActionType actionType) {
		switch (actionType) {
		case NOTIFICATION:
			if(actionDetail instanceof NotificationActionDetail && ((NotificationActionDetail) actionDetail).getNotificationMode() == NotificationModeType.SMS){
				return OPERATION_WORKFLOW_SMS_NOTIFICATION;
			}else {
				return OPERATION_WORKFLOW_EMAIL_NOTIFICATION;
			}
		case EXECUTE_CLASS:
		case SCRIPT:
		case CUSTOM_FUNCTION:
			return OPERATION_WORKFLOW_EXTERNAL_ACTION;
		default:
			return WORKFLOW_OPERATION_NAME_PREFIX + actionType.toString().toUpperCase();
		}
	}
	
	/**
	 * Overload that logs the main message with no detail lines.
	 */
	private void populateSystemLog(String mainMessage) {
		populateSystemLog(mainMessage, null);
	}

	/**
	 * The entity operation picks the log code: ADD 1, UPDATE 2, DELETE 3, and 1 for anything else.
	 * The message holds the main text, the entity ID if any, and one "field: value." line per
	 * detail entry. Errors are printed and swallowed.
	 */
	private void populateSystemLog(String mainMessage, JSONObject historyDescriptionJSON){
		try{
			Integer systemLogCode = 1;
			switch (this.workFlowExecutionIO.get().entityOperation) {
			case ADD:
				systemLogCode = 1;
				break;

			case UPDATE:
				systemLogCode = 2;
				break;

			case DELETE:
				systemLogCode = 3;
				break;
			}
			
			StringBuilder sysLogMessage=new StringBuilder(mainMessage+"\n");
			if(this.workFlowExecutionIO.get().entityID!=null) {
				sysLogMessage.append("Entity Id : ").append(this.workFlowExecutionIO.get().entityID).append(".\n");
			}
			if(historyDescriptionJSON != null){
				// A description without a details array throws here and ends in the catch block,
				// so no log is written.
				JSONArray detailArr = historyDescriptionJSON.getJSONArray("details");			
				for(Object detail : detailArr){							
					JSONObject detailJSON = (JSONObject) detail;					
					String field = detailJSON.getString("field");
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
					try{
						// A field key missing from the bundle is kept as the raw key rather than
						// dropping the line.
						field = bnd.getString(field);
					}
					catch(MissingResourceException ex){
					}
					String value = ProblemWorkFlowRuleUtil.getInstance().getDisplayValueFromHistoryJSON(detailJSON,bnd);
					sysLogMessage.append(field).append(": ").append(value).append(".\n");
				}
			}

			ServiceDeskUtil.getInstance().populateSystemLog(this.workFlowExecutionIO.get().baseEntityName, "", sysLogMessage.toString(), "", 3, systemLogCode);
			}
			catch(Exception e){
				e.printStackTrace();
			}
	}

}
