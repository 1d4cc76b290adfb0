package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	private static WorkOrderUtil woUtil = null;

	private HdServiceDeskUtil hdSdUtil = null;

	public static enum EDITOR_EDITING_STATUS {
		NOT_CONFIGURED(0), ACTIVE(1), COMPLETED(2);

		private int edtiting_status_id;

		EDITOR_EDITING_STATUS(int eidtiting_status_id) {
			this.edtiting_status_id = eidtiting_status_id;
		}

		public int val() {
			return edtiting_status_id;
		}
	}

	/**
	 * Keeps the first JSONObject for each "id" and drops later ones in place. Non-object elements
	 * and objects without "id" are always kept, and a null array is left alone.
	 */
	public void removeDuplicatesFromArray(JSONArray array) throws Exception {
		ArrayList<Long> idList = new ArrayList<>();
		if (array == null) {
			return;
		}
		ArrayList<Integer> removeIndices = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			Object obj = array.get(i);
			if (obj instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) obj;
				if (jsonObj.has("id")) {
					// getLong throws if an id cannot be read as a number, which aborts the whole
					// pass before anything is removed.
					if (idList.contains(jsonObj.getLong("id"))) {
						removeIndices.add(i);
					} else {
						idList.add(jsonObj.getLong("id"));
					}
				}
			}
		}
		// Removes from the highest index down, so earlier removals don't shift the positions still
		// waiting. With duplicates at 2 and 4, removing 2 first would move the second duplicate to
		// 3.
		for (int i = removeIndices.size() - 1; i >= 0; i--) {
			array.remove(removeIndices.get(i).intValue());
		}
	}

	/**
	 * Builds a flat list in which each question contributes a "resourceId:questionId" marker
	 * followed by zero or more answer values. Resource keys give their id after the last
	 * underscore. Question keys need at least two underscores: "q_text_12" yields questionId "12"
	 * and answerType "text". With a single underscore the answerType substring throws.
	 */
	public String[] getResourceInfo(JSONObject requestJSON, boolean isADD, Long templateId) throws Exception {
		// Add all resources info in a same list.
		// Based on the key, we will make use of end field_name and question_id
		// [json Structure] resourcesMap {resource_1: questionAndAnsweMap{ question_2 : answer, question_3 };
		// resource_4: questionAndAnsweMap{ question_3 : answer, question_5 };

		ArrayList<String> resourceInfo = new ArrayList<String>();

		try {
			
			if(requestJSON.has("resources") && !requestJSON.isNull("resources")){
				JSONObject inputResourceDetObj = requestJSON.getJSONObject("resources");
				JSONObject reqResourceObj;
				Iterator resItr = inputResourceDetObj.keys();
				String key, questionId, quesKey, answerType, resourceId;
				Object answer = null;
				while (resItr.hasNext()) {
					key = resItr.next().toString();
					resourceId = key.substring(key.lastIndexOf("_") + 1);
					reqResourceObj = inputResourceDetObj.getJSONObject(key);
					Iterator quesItr = reqResourceObj.keys();
					while (quesItr.hasNext()) {
						quesKey = quesItr.next().toString();
						questionId = quesKey.substring(quesKey.lastIndexOf("_") + 1);
	
						// Long.valueOf throws NumberFormatException when the text after the last
						// underscore is not numeric.
						ServiceCatalogUtil.OPTIONTYPE q = ServiceCatalogUtil.getInstance().getQuestionReferenceType(Long.valueOf(questionId));
						String optionKey = "id";
						// Manual options are matched by "name", all others by "id".
						if (q == ServiceCatalogUtil.OPTIONTYPE.MANUAL) {
							optionKey = "name";
						}

						// The marker is added before the answer is inspected, so it can appear
						// with no value after it. A null non-text answer on add is one such case.
						resourceInfo.add(resourceId.concat(":").concat(questionId));

						answer = reqResourceObj.get(quesKey);
						answerType = quesKey.substring(quesKey.indexOf("_") + 1, quesKey.lastIndexOf("_"));
						// On add, a null answer records "null" only for text questions. On edit it
						// records "null" for every type.
						if (JSONObject.NULL.equals(answer)) {
							if ("text".equals(answerType)) {
								resourceInfo.add("null");
							} else if (!isADD) {
								resourceInfo.add("null");
							}
						} else if (answer instanceof JSONObject) {
							JSONObject answerObj = (JSONObject) answer;
							if (answerObj.has(optionKey)) {
								resourceInfo.add(answerObj.get(optionKey).toString());
							} else if (answerObj.has("value")) {
								// An empty or null "value" counts as no value: "null" is recorded
								// on edit and nothing on add.
								if (!"".equals(answerObj.optString("value")) && !answerObj.isNull("value")) {
									resourceInfo.add(answerObj.get("value").toString());
								} else if (!isADD) {
									resourceInfo.add("null");
								}
							}
						}else if (answer instanceof JSONArray) {
							JSONArray ansArr = (JSONArray) answer;
							JSONObject answerObj = null;
							// An empty array records "null" only on edit. Entries lacking the
							// option key are skipped, and a non-object entry makes getJSONObject
							// throw.
							if (!isADD && ansArr.length() == 0) {
								resourceInfo.add("null");
							}
							for (int i = 0; i < ansArr.length(); i++) {
								answerObj = ansArr.getJSONObject(i);
								if (answerObj.has(optionKey)) {
									resourceInfo.add(answerObj.get(optionKey).toString());
								}
							}
						}
	
					}
				}

			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error occurred while converting resourceInfo json");
			ex.printStackTrace();
			throw ex;
		}
		logger.log(Level.INFO,"resource Info : {0}",resourceInfo);
		return resourceInfo.toArray(new String[resourceInfo.size()]);
	}

	/**
	 * Does nothing when notesObj is null or JSONObject.NULL. Attachments are validated first. The
	 * mention-stripped, validated description is then written back into notesObj, and only
	 * non-empty descriptions reach mention handling.
	 */
	public void notesValidationsForMentionsAndAttachments(DataObject woDO, JSONObject notesObj, String notesKeyForRequestOperation) throws Exception {
		if (!JSONObject.NULL.equals(notesObj)) {
			NotesBean notesBean = (NotesBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_note"), notesObj);
			String notesDesc = notesBean.getDescription();
			NotesTransientObject transObj = new NotesTransientObject();
			transObj.setNotesKeyForParentOperation(notesKeyForRequestOperation);
			if (notesBean.has("attachments") && notesBean.getAttachments() != null) {
				NotesAPIUtil.getInstance("request").notesAttachmentValidations(notesBean, transObj);
			}
			if (notesDesc != null && !"".equals(notesDesc)) {
				Map<String, List<String>> mentionsMap = new HashMap();
				transObj.setWorkOrderDO(woDO);
				notesDesc = NotesAPIUtil.getInstance("request").parseMentionsAndRemoveValue(notesDesc, mentionsMap);
				notesDesc = NotesAPIUtil.getInstance("request").validateMentions(notesBean, mentionsMap, transObj, notesDesc);
				notesObj.put("description", notesDesc);
			}
		}
	}

	/**
	 * Notifications go out only on add or when an update actually changes the status. For other
	 * operations oldStatusID stays null, so nothing is sent.
	 */
	public void processStatusRelatedNotifications(DataObject woDO, WorkOrder woBean, EntityEvent event) throws Exception {
		logger.log(Level.FINE, "Inside processStatusRelatedNotifications method");

		Long newStatusID = woBean.getStatusID();
		Long oldStatusID = null;
		Boolean closeWithoutNotif = this.isCloseWithoutNotifEnabled(woBean);
		WorkOrderTransientObject woTransObj = this.getWOTransientObjFromEntityEvent(event);
		EntityOperation currentOperationType = event.request.operation;
		if (currentOperationType == EntityOperation.UPDATE) {
			oldStatusID = woTransObj.getOldWOBean().getStatusID();
		}

		// The old status is read before this check, so on update the old bean must be present even
		// when the new status is null.
		if (newStatusID == null) {
			return;
		}
		if (currentOperationType == EntityOperation.ADD || oldStatusID != null && !oldStatusID.equals(newStatusID)) {
			// Resolved notifies the requester, any on-behalf-of user and the CC list.
			// Close-without-notification does not apply here.
			if (hdSdUtil.getStatusID("Resolved").equals(newStatusID)) {
				woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequestResolved", woDO);
				if (woBean.getReferEntityID("on_behalf_of") != null) {
					woUtil.notifyOnRequest(woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequestResolved", woDO);
				}
				woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqResolved", woDO);
			} else if (!newStatusID.equals(hdSdUtil.getStatusID("Cancelled")) && !hdSdUtil.getIsPending(newStatusID)) {
				if (!ServiceDeskUtil.isSCPLicense() || !closeWithoutNotif.booleanValue()) {
					woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequesterInfo", woDO);
					if (woBean.getReferEntityID("on_behalf_of") != null) {
						woUtil.notifyOnRequest(woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequesterInfo", woDO);
					}
					woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_ReqClosed", woDO);
					woUtil.notifyOnRequest(woBean.getId(), null, "RequestCloseTechNotify", woDO);
				}
				woUtil.notifySalesRep(woBean.getId(), woDO, "SalesRepInfo");

				if (hdSdUtil.getStatusID("Closed").equals(newStatusID)) {
					if (ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
						if (!ServiceDeskUtil.isSCPLicense() || !closeWithoutNotif.booleanValue()) {
							SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID());
							if (woBean.getReferEntityID("on_behalf_of") != null) {
								SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getReferEntityID("on_behalf_of"));
							}
						}
					}
					if (woBean.getCallBackURL() != null) {
						woUtil.invokeCallbackURL(woBean.getId().toString(), woBean.getCallBackURL());
					}
					// The CMDB close update runs only when an update moves a request from a
					// pending status to Closed.
					if ((EntityOperation.UPDATE == currentOperationType) && hdSdUtil.getIsPending(woTransObj.getOldWOBean().getStatusID())) {
						woUtil.updateCMDB("CloseRequest", woDO);
					}
				}
			}
		}
	}

	/**
	 * ADD maps to "add", UPDATE maps to "edit" and any other operation maps to "view".
	 */
	public String getOperationType() {
		String operationType = "view";
		if (EntityOperation.ADD == APIContext.getAPIRequest().operation) {
			operationType = "add";
		} else if (EntityOperation.UPDATE == APIContext.getAPIRequest().operation) {
			operationType = "edit";
		}
		return operationType;
	}

	/**
	 * The first asset becomes primary when it is a JSONObject; otherwise the primary is left
	 * unchanged. No assets clears an existing primary.
	 */
	public void setPrimaryCIForRequest(WorkOrder woNewBean) throws Exception {
		JSONArray assets = woNewBean.getAssets();
		if (assets != null && assets.length() > 0) {
			// link first CI of list as primary CI
			JSONObject firstAssetJSON = assets.optJSONObject(0);
			if (firstAssetJSON != null) {
				woNewBean.setPrimaryAsset(firstAssetJSON);
			}
		} else if (woNewBean.getPrimaryAsset() != null) {
			woNewBean.setPrimaryAsset(null);
		}
	}

	/**
	 * Order: queued deletions, the move-ticket copy, then history for request attachments and, on
	 * update, for resolution attachments. The HASATTACHMENT flag is reset next, and all history
	 * rows are saved in one add at the end.
	 */
	protected void handleAttachments(Long woID, DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
		ArrayList<Long> attachmentsToDelete = woTransObj.getAttachmentToDeleteList();
		Long attCreator = APIContext.getLoggedInUserId();
		if (attachmentsToDelete != null && !attachmentsToDelete.isEmpty()) {
			logger.log(Level.INFO, "Deleting attachments");
			for (Long attachmentID : attachmentsToDelete) {
				AttachmentUtil.getInstance().deleteAttachments(attachmentID);
			}
		}
		boolean fromMoveTicket = woTransObj.getForMoveTicket();
		if (fromMoveTicket) {
			Map<File, Long> attachDetailsMap = woTransObj.getAttachmentDetailsMap();
			Entity MSW_ENTITY = Entity.getByName("request");
			APIResult copyAttachments = AttachmentUtil.getInstance().handleAttachments(attachDetailsMap, null, MSW_ENTITY, woID, attCreator, "attachments", null);
			logger.log(Level.INFO, "Copying attachment from parent to newly moved ticket started");
			// HASATTACHMENT is set only when at least one file was copied and the copy reported
			// success.
			if (attachDetailsMap.size() > 0 && copyAttachments.er.getFinalStatus() == MessageType.SUCCESS) {
				Row wosRow = woDO.getRow("WorkOrderStates");
				wosRow.set("HASATTACHMENT", true);
				woDO.updateRow(wosRow);
				ResourcesUtil.getInstance().update(woDO);
			}
			logger.log(Level.INFO, "Copying attachment from parent to newly moved ticket completed");
		}
		EventType eventType = event.getType();
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
		JSONArray oldAttachments = null;
		JSONArray newAttachments = null;
		if (oldBean != null) {
			if (oldBean.has("attachments")) {
				oldAttachments = oldBean.getAttachments();
			}
		}
		if (newBean != null) {
			if (newBean.has("attachments")) {
				newAttachments = newBean.getAttachments();
			}
		}

		DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();
		JSONArray addedAttachments = null;
		JSONArray deletedAttachments = null;
		HashMap diffAttachments = null;
		// Only old means all deleted and only new means all added. Otherwise the two arrays are
		// diffed by "id".
		if (oldAttachments != null && newAttachments == null) {
			deletedAttachments = oldAttachments;
		} else if (oldAttachments == null && newAttachments != null) {
			addedAttachments = newAttachments;
		} else {
			// handle diff here
			diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldAttachments, newAttachments, "id");
			deletedAttachments = (JSONArray) diffAttachments.get("deleted");
			addedAttachments = (JSONArray) diffAttachments.get("added");
		}

		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		if (addedAttachments != null && addedAttachments.length() > 0) {
			addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "ATTACHMENT");
		}
		if (deletedAttachments != null && deletedAttachments.length() > 0) {
			addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "ATTACHMENT");
		}

		if (EventType.UPDATE.equals(eventType)) {
			// resetting the variables
			addedAttachments = null;
			deletedAttachments = null;
			JSONArray oldResolutionAttachment = null;
			JSONArray newResolutionAttachment = null;

			// On update both beans are dereferenced, so UPDATE events must carry old and new bean
			// objects.
			JSONObject resolObjOld = oldBean.optJSONObject("resolution");

			if (resolObjOld != null && resolObjOld.has("resolution_attachments")) {
				oldResolutionAttachment = oldBean.getResolutionAttachments();
			}
			newBean.optJSONObject("resolution");
			newResolutionAttachment = newBean.getResolutionAttachments();

			if (oldResolutionAttachment != null && newResolutionAttachment == null) {
				deletedAttachments = oldResolutionAttachment;
			} else if (oldResolutionAttachment == null && newResolutionAttachment != null) {
				addedAttachments = newResolutionAttachment;
			} else {
				// handle diff here
				diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldResolutionAttachment, newResolutionAttachment, "id");
				deletedAttachments = (JSONArray) diffAttachments.get("deleted");
				addedAttachments = (JSONArray) diffAttachments.get("added");
			}
			if (addedAttachments != null && addedAttachments.length() > 0) {
				addAttachmentHistory(historyObj, addedAttachments, userID, woID, "ATT_ADD", "WORESOLUTIONATTACHMENT");
			}
			if (deletedAttachments != null && deletedAttachments.length() > 0) {
				addAttachmentHistory(historyObj, deletedAttachments, userID, woID, "ATT_DELETE", "WORESOLUTIONATTACHMENT");
			}
			// Clears HASATTACHMENT when the new bean has null or empty attachments while either
			// the bean or the stored row still says it has some.
			Row wosRow = woDO.getRow("WorkOrderStates");
			if (((newBean.getAttachments() != null && newBean.getAttachments().length() == 0) || newBean.getAttachments() == null)
					&& (newBean.getHasAttachments() || ((Boolean) wosRow.get("HASATTACHMENT")).booleanValue())) {
				UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
				updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
				updtQueryImpl.setUpdateColumn("HASATTACHMENT", Boolean.valueOf(false));
				ResourcesUtil.getInstance().update(updtQueryImpl);
			}
		}
		// Skipped when no history rows were built.
		if (!historyObj.isEmpty()) {
			ResourcesUtil.getInstance().add(historyObj);
		}
	}

	/**
	 * Returns a map whose "added" and "deleted" entries are JSONArrays, matched by comparisonKey.
	 */
	public HashMap getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments, JSONArray newAttachments, String comparisonKey) throws Exception {
		HashMap<String, JSONArray> diffObjects = JSONUtil.getInstance().findDiffJSONArray(oldAttachments, newAttachments, comparisonKey, true);
		return diffObjects;
	}

	/**
	 * Writes two rows per attachment, a history row and a diff row linked by HISTORYID. Entries
	 * that are not objects or lack "name" or "size" are skipped. The diff value is the name
	 * followed by size and units in parentheses, with no space.
	 */
	public void addAttachmentHistory(DataObject historyObj, JSONArray attachments, Long userID, Long workOrderID, String operation, String module) {
		Hashtable fileSizeMap = null;
		try {
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject attchObj = attachments.optJSONObject(i);
				if (attchObj == null) {
					continue;
				}
				if (attchObj.has("name")) {
					String attachmentName = attchObj.optString("name");
					if (attchObj.has("size")) {
						fileSizeMap = AttachmentUtil.getInstance().getFormattedAttachmentSize(attchObj.optJSONObject("size").optLong("value"));
						attachmentName = attachmentName + "(" + fileSizeMap.get("size") + fileSizeMap.get("units") + ")";
						new Long(System.currentTimeMillis());
						Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(workOrderID, userID, operation);
						historyObj.addRow(historyRow);
						historyObj.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), module, "", attachmentName));
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so rows added before the failure stay in
			// historyObj.
			logger.log(Level.INFO, "Exception while adding request attachment history" + e);
		}
	}

	/**
	 * True only when the editor is the given user and the status equals ACTIVE. A null editorID
	 * gives false.
	 */
	public boolean isActiveEditor(Long editorID, int editingStatus, Long loggedInUserID) throws Exception {
		if (editorID != null
				&& ((editorID.equals(loggedInUserID)) && ((EDITOR_EDITING_STATUS.ACTIVE.val()) == editingStatus))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false when woDO has no WorkOrderStates table.
	 */
	public boolean isActiveEditor(DataObject woDO, Long loggedInUserID) throws Exception {
		Boolean isActiveEditor = false;

		if (woDO.containsTable("WorkOrderStates")) {
			Row woStatesRow = woDO.getRow("WorkOrderStates");
			Long editorID = (Long) woStatesRow.get("EDITORID");
			// Unboxing throws NullPointerException if EDITING_STATUS is null.
			int editingStatus = (Integer) woStatesRow.get("EDITING_STATUS");
			isActiveEditor = isActiveEditor(editorID, editingStatus, loggedInUserID);
		}

		return isActiveEditor;
	}

	/**
	 * Builds the row only; the caller adds it to a DataObject to persist it.
	 */
	protected Row createWOHistoryRow(Object woID, Long userId, String operation, Long operationTime, String description) throws Exception{
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", woID);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", operationTime);
		historyRow.set("OPERATION", operation);
		historyRow.set("DESCRIPTION", description);
		
		return historyRow;
	}

	protected Row createWOHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue)
			throws Exception {
		Row historyDiffRow = new Row("WorkOrderHistoryDiff");
		historyDiffRow.set("HISTORYID", historyId);
		historyDiffRow.set("COLUMNNAME", columnName);
		historyDiffRow.set("PREV_VALUE", prevValue);
		historyDiffRow.set("CURRENT_VALUE", currentValue);

		return historyDiffRow;
	}

	/**
	 * Returns SITEID from the template's RequestTemplate_Fields row.
	 */
	public Long getTemplateSite(Long templateId) throws Exception {
		SelectQuery rtSQL = WOTemplateUtil.getInstance().getRequestTemplateSQL(templateId);
		DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
		Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
		
		return (Long)rtfRow.get("SITEID");
	}

}
