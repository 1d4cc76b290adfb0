package com.calvodex.servicedesk.mailutils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.sdpai.utils.AIQueryUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-mail fields, only the logger, the singleton and a MailAPI reference, so every piece
 * of per-mail state travels on the IncomingMail and its RequestMail bean.
 */
public class RequestMailHandler {

	private static Logger logger = Logger.getLogger(RequestMailHandler.class.getName());
	
	/**
	 * Built eagerly when the class loads; with the constructor private, getInstance is the only
	 * way callers reach an instance.
	 */
	private static RequestMailHandler reqHandler = new RequestMailHandler();
	/**
	 * Shared MailAPI used for subject parsing, queue lookup, restriction checks, rejection mails
	 * and parser-string handling.
	 */
	private MailAPI mailAPI = MailAPI.getInstance();
	
	private RequestMailHandler(){
		
	}
	
	public static RequestMailHandler getInstance(){
		return reqHandler;
	}
	
	/**
	 * Decides in a fixed order whether the mail is a loop-back notification, which request it
	 * threads to, whether a threaded bounce must stop, whether the sender may open new requests
	 * and whether an unknown sender gets a user id, then hands off to processRequestAddition. Each
	 * rejection is a MailException; any other exception is wrapped in one.
	 */
	public void handleMailObject(IncomingMail incomingMail) throws MailException {
		try {
			// The bean must be on moduleBean before any helper runs, because
			// checkIsAddableRequest, getParentDO and processRequestAddition all cast moduleBean
			// back to RequestMail.
			RequestMail requestMail = new RequestMail(incomingMail);
			incomingMail.moduleBean = requestMail;

			logger.log(Level.INFO, "handlemailobject called:::");
			logger.log(Level.INFO, "module received::" + incomingMail.module);
			logger.log(Level.INFO, "IsAddableRequest started before processing incoming mail");

			logger.log(Level.INFO, "getting parent do using messageid/replyid based notificationid");
			// Loaded from the notification ids found through the reply and message headers; the
			// same object is used by the notification check below and as the last threading
			// fallback inside getParentDO.
			DataObject parentDataObject = RequestMailUtil.getInstance().getWODOFromHeader(incomingMail.notificationIdForReplyId, incomingMail.notificationIdForMessageId);
			
			// A false result means the mail is this instance's own notification with no other
			// queue recipient, so no request or conversation is made from it.
			if (!checkIsAddableRequest(parentDataObject, incomingMail)) {
				throw new MailException("Since this is a notification mail sent from ServiceDesk, it is not processed as new request.", null, false, true, null, 1, 2);
			}
			
			// The subject is parsed before the module is forced to "Request", so a mail from
			// another module uses the old-title format; a parse failure only logs and leaves
			// parentId null.
			if ("Request".equals(incomingMail.module)) {
				try {
					requestMail.parentId = mailAPI.getParentIdFromTitle(incomingMail.subject, "Request");

				} catch (Exception e) {
					logger.log(Level.INFO, "Exception occured while getting parentid:::", e.getMessage());
				}
			} else {
				try {
					requestMail.parentId = mailAPI.getParentIdFromOldTitle(incomingMail.subject);

				} catch (Exception e) {
					logger.log(Level.INFO, "Exception occured while getting parentid from OldTitle:::", e.getMessage());
				}
			}
			
			// From here on the mail is always handled as a request, whatever module it arrived
			// with.
			incomingMail.module = "Request";
			// getParentDO sets isThreaded and may replace parentId, so the threading checks below
			// depend on it running first.
			requestMail.parentDO = getParentDO(parentDataObject, incomingMail);
			
			if (requestMail.isThreaded) {
				// Bounced mails skip the content-based reopen prediction, so an automated reply
				// never drives reopening.
				if(!incomingMail.isBouncedMail) {		//Perform contentBased ZIA reopenPrediction
					JSONObject ziaResult = AIQueryUtil.getInstance().doZiaReopenPrediction(requestMail.parentDO, incomingMail.htmlContent, true, ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress()));
					if (ziaResult.getBoolean("isZiaPredicted")) {
						requestMail.contentBasedReopenStatus = ziaResult.getString("reopenPrediction");
						HashMap reopenMap = new HashMap();
						reopenMap.put("reopenprediction", requestMail.contentBasedReopenStatus);                      
						// This replaces the thread-local map with a new one holding only the
						// prediction, which is where later reopen handling on this thread can read
						// it.
						SDPThreadLocal.set(reopenMap);
					}
				}
				//check certain options to reopen the already resolved/closed requests
				requestMail.isThreaded = RequestMailUtil.getInstance().checkRequestReopenOption(requestMail.isThreaded, requestMail.parentId, requestMail.contentBasedReopenStatus);

				//if it is a bounced mail, avoid the possibility to reopen the already resolved/closed request
				if (!requestMail.isThreaded && incomingMail.isBouncedMail){
					// Reached when the reopen settings turned a threaded reply into a non-threaded
					// one for a bounced mail; instead of opening a new request from the bounce, a
					// note is added to the existing request and the mail is dropped.
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					String noteContent = "";

					// A Return-Path of "<>" marks a delivery-status bounce; otherwise an
					// Auto-Submitted header marks auto-replies such as out-of-office; if neither
					// matches the note content stays empty.
					if(incomingMail.getAllHeaders().containsKey("return-path") && "<>".equals(String.valueOf(incomingMail.getAllHeaders().get("return-path")))) {
						noteContent = bnd.getString("sdp.request.bounce.mail.info") + "<br><br>" + 
								bnd.getString("sdp.request.note.mail.title") + "<br><br>" +
								bnd.getString("sdp.feedback.subject") + " " + incomingMail.subject + "<br>" + 
								bnd.getString("sdp.admin.schedule.time") + " " + ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), incomingMail.getSentDate(), "N/A");
					}
					//case for automated mails like -- delivery failed, out of office autoresponder
					else if(incomingMail.getAllHeaders().get("auto-submitted") != null) {
						noteContent = bnd.getString("sdp.request.auto.mail.info") + "<br><br>" + 
								bnd.getString("sdp.request.note.mail.title") + "<br><br>" +
								bnd.getString("sdp.feedback.subject") + " " + incomingMail.subject + "<br>" + 
								bnd.getString("sdp.itil.common.from") +" "+incomingMail.getFromAddress()+"<br>" + 
								bnd.getString("sdp.admin.schedule.time") + " " + ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), incomingMail.getSentDate(), "N/A");
					}

					// The note is added as the system user on the request found through threading.
					RequestNotesAPIUtil.getInstance().addNotes(requestMail.parentId, noteContent, ServiceDeskUtil.getInstance().getSystemUser(), "true", "on", Boolean.FALSE, Boolean.FALSE);

					// The two false flags make this mail stop without stopping mail fetching.
					throw new MailException("This is a bounced mail and tried to reopen the already resolved / closed request. " + "Hence, a notes has been to the request and proceed to the next mail", null, false, false);
				}
			}

			// Only non-threaded mails face the new-request restriction, since a reply to an
			// existing request creates nothing new.
			if (!requestMail.isThreaded && !mailAPI.checkNewRequestRestriction(incomingMail.getFromAddress(), incomingMail.subject)) {
				// A parser command is let through with restrictNewRequest set, so commands on
				// existing requests can still run; processInformationForRequestAdd later sends the
				// rejection if a new request would be created.
				if (requestMail.emailParserEnabled && requestMail.subjectContainsParserString) {
					requestMail.restrictNewRequest = true;
				} else {
					mailAPI.sendRequestRejectionMail(incomingMail);
					throw new MailException("No new request creation is allowed from this mail address. Hence, moving to the next mail", null, false, true, null, 1, 2);
				}
			}

			// Runs only for senders with no user id and only when processing mail from new users
			// is allowed.
			if (incomingMail.userId == null && incomingMail.processMailFromNewUser) {

				StringBuffer toAddressBuffer = new StringBuffer();
				String address = incomingMail.getToAddress();
				if (address != null && !address.equalsIgnoreCase("Not Provided")) {
					toAddressBuffer.append(address);
				}
				address = incomingMail.getCcAddress();
				if (address != null && !address.equalsIgnoreCase("Not Provided")) {
					if (toAddressBuffer.length() != 0) {
						toAddressBuffer.append(",");
					}
					toAddressBuffer.append(address);
				}
				// Asks MailAPI for a user id for the sender, passing the recipient list and sender
				// name; a null result means no user could be obtained.
				incomingMail.userId = mailAPI.getAddedUserID(incomingMail.getFromAddress(), toAddressBuffer.toString(), incomingMail.getSenderName());
				if (incomingMail.userId == null) {
					logger.log(Level.INFO, "New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
					logger.log(Level.INFO, "Going to change the requester as System for the request with subject ::" + incomingMail.subject + ". Because, the requester with mail id ::" + incomingMail.getFromAddress() + " isn't available in this portal");
					// Falls back to the system user as requester and prepends a localized line
					// naming the real sender address to the HTML body, so the sender stays visible
					// on the request.
					incomingMail.userId = ServiceDeskUtil.getInstance().getSystemUser();
					requestMail.isSystemRequester = true;
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					String systemString = bnd.getString("mdh.mail.system.requester", new Object[]{incomingMail.getFromAddress()});
                    incomingMail.htmlContent =  systemString + incomingMail.htmlContent;
				}
				// Reached only if the system-user fallback above also left the id null, in which
				// case the mail is dropped.
				if (incomingMail.userId == null) {
					String msg = "Contact availability check failed. Mail not processed further";
					logger.log(Level.INFO, msg);
					throw new MailException(msg, null, false, true, null, 1, 2);
				}

			}

			// All checks have passed; what remains is conversation, parser command or new request.
			processRequestAddition(incomingMail);
			
		} catch (MailException me) {
			// Rethrown as is so the flags set by the throwing code survive; any other exception is
			// wrapped below.
			throw me;
		} catch (Exception ex) {
			throw new MailException("Exception occurred in RequestMailHandler : " + ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * Tries four threading sources in order, each only while no earlier one has threaded the mail:
	 * the request id taken from the subject, the In-Reply-To header against stored message ids,
	 * the notification id behind the reply id, and finally the References header. It sets
	 * isThreaded and parentId on the RequestMail bean and returns the request data it found, which
	 * may be null.
	 */
	private DataObject getParentDO(DataObject parentDataObject, IncomingMail incomingMail) throws Exception {
		
		RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
		DataObject dataO = null;
		//For Request threading based on request LinkID/TitleID
		if (requestMail.parentId != null) {
			// A non-empty result is the only way the subject id alone threads the mail.
			dataO = RequestMailUtil.getInstance().getWODOFromParentID(requestMail.parentId, incomingMail);
			if (dataO != null && !dataO.isEmpty()) {
				requestMail.isThreaded = true;
			}
		}
		logger.log(Level.INFO, "isThreadedReq (after mail subject check) :: {0} ", requestMail.isThreaded);
		//request threading based on messageid
		if (!requestMail.isThreaded) {
			// Falls back to a plain id found in the subject when the earlier parse gave no parent
			// id; with no id at all the In-Reply-To check is skipped.
			Long parentID = requestMail.parentId != null ? requestMail.parentId : mailAPI.getIDFromTitle(incomingMail.subject, "Request");
			if (parentID != null) {
				boolean isParentIdInHelpdeskRange = false;

				//To check whether the request id mentioned in subject is in the allowed range
				Map<Long, Long> rangeMap = MDHSettings.getInstance().getAllowedRange();
				for (Long start : rangeMap.keySet()) {
					Long end = rangeMap.get(start);
					if (parentID >= start && parentID <= end) {
						isParentIdInHelpdeskRange = true;
						break;
					}
				}

				// Only an id outside every allowed range leads to the message-id lookup; an
				// in-range id that did not load is not looked up by header.
				if (incomingMail.getInReplyTo() != null && !isParentIdInHelpdeskRange) {
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
					sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
					Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
					sq.addJoin(woJoin);
					Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), incomingMail.getInReplyTo(), 0);
					// ISPARENT TRUE restricts the match to parent requests, so a reply never
					// threads onto a child request.
					crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));
					sq.setCriteria(crit);
					DataObject dobj = DataAccessUtil.getInstance().get(sq);
					if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
						// Takes the first matching row when the same message id was stored for
						// more than one request.
						Long woId = (Long) dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
						// Unlike the subject stage, this match sets isThreaded without checking
						// whether the loaded data is empty.
						dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
						requestMail.isThreaded = true;
						requestMail.parentId = woId;
					}
				}
			}
			logger.log(Level.INFO, "isThreadedReq (after in-reply-to mail header check in the wo_to_messageid table) :: {0}", requestMail.isThreaded);
		}
		
		//request threading based on notificationIdForReplyId
		if (!requestMail.isThreaded) {
			// Uses the notification id taken from the reply header to find which request that
			// notification was sent for.
			if (incomingMail.notificationIdForReplyId != null) {
				// dataO takes the notification data even when no request row is found, so the
				// caller gets that object back as parentDO.
				dataO = parentDataObject;
				Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"), incomingMail.notificationIdForReplyId, 0);
				Long woId = (Long) dataO.getValue("Notify_WorkOrder", "WORKORDERID", notifyCri);

				Criteria woCri = new Criteria(new Column("WorkOrder", "WORKORDERID"), woId, 0);
				Row woRow = dataO.getRow("WorkOrder", woCri);
				logger.log(Level.INFO, "WO Row for notificationID {0},{1}", new Object[]{incomingMail.notificationIdForReplyId, woRow});
				if (woRow != null) {
					requestMail.parentId = woId;
					// parentId is set as soon as the request row exists, but the mail counts as
					// threaded only when checkTrash returns true for it.
					if (WorkOrderUtil.getInstance().checkTrash(woId)) {
						requestMail.isThreaded = true;
					}
				}
			}
			logger.log(Level.INFO, "isThreadedReq (after in-reply-to mail header check in the notification table) ::: {0}", requestMail.isThreaded);
		}
		
		//request threading based on the references header
		if (!requestMail.isThreaded && incomingMail.getReferencesHeader() != null) {
			// This last stage runs only when the AppendOnRequestReferences setting under
			// EMAIL_PROCESSING is "true" (any case).
			String isAppendOnHeader = GlobalConfigUtil.getInstance().getGlobalConfigValue("AppendOnRequestReferences", "EMAIL_PROCESSING");
			if ("true".equalsIgnoreCase(isAppendOnHeader)) {
				// Splitting on ">" and adding it back rebuilds each id: "<a@x> <b@y>" splits into
				// "<a@x" and " <b@y", which become "<a@x>" and "<b@y>".
				String[] refHeader = incomingMail.getReferencesHeader().split(">");
				ArrayList<String> referenceMsgIdList = new ArrayList<>();
				for (String msgId : refHeader) {
					referenceMsgIdList.add(msgId.trim() + ">");
				}
				if (!referenceMsgIdList.isEmpty()) {
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
					sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
					Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
					sq.addJoin(woJoin);
					Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), referenceMsgIdList.toArray(), 8);
					crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));
					sq.setCriteria(crit);
					DataObject dobj = DataAccessUtil.getInstance().get(sq);
					if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
						// With several matching requests the rows are sorted by WORKORDERID so the
						// first row taken is chosen the same way each time.
						if (dobj.size("WO_TO_MESSAGEID") > 1) {
							SortColumn sc = new SortColumn(Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"), true);
							dobj.sortRows("WO_TO_MESSAGEID", new SortColumn[]{sc});
						}
						Long woId = (Long) dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
						dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
						// The mail threads only if the request data actually loaded; otherwise
						// parentId keeps its earlier value.
						requestMail.isThreaded = !dataO.isEmpty();
						if (requestMail.isThreaded) {
							requestMail.parentId = woId;
						}
						logger.log(Level.INFO, "Parent woId in Reference Header : {0}", requestMail.parentId); 
					}
				}
			}
			logger.log(Level.INFO, "isThreadedReq (after mail Reference Header check) ::: " + requestMail.isThreaded);
		}
		// May be null, or notification data that did not lead to threading; isThreaded, not this
		// value, tells callers whether a parent was found.
		return dataO;
		
	}
	
	
	/**
	 * Returns false for mails this desk must not turn into a request: notifications from this same
	 * instance, and notifications sent from a request's queue that reach no other queue. It also
	 * leaves the recipient queue ids on requestMail.queueList, and handleRequestCreateOperation
	 * later makes one request per active queue in that list.
	 */
	private boolean checkIsAddableRequest(DataObject parentDO, IncomingMail incomingMail) throws MailException {
		
		try {
			RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
			//Take notification mail from same server as a normal mail 
			if (incomingMail.getAllHeaders().containsKey("sdp-system-mail")) {
				logger.log(Level.INFO, "This is a notification mail from the SDP application matched based on sdp-system-mail header.");
	                logger.log(Level.INFO, "Going to check whether the notification is from same application instance");
				String instanceIdHeaderValue = (String) incomingMail.getAllHeaders().get("sdp-instance-id");
				String currentInstanceId = MailUtilities.getInstance().getInstanceIdHeaderValue();
				logger.log(Level.INFO, "sdp-instance-id header value :: " + (String) incomingMail.getAllHeaders().get("sdp-instance-id"));
				logger.log(Level.INFO, "current instance id :: " + currentInstanceId);
				if (currentInstanceId.equals(instanceIdHeaderValue)) {
					logger.log(Level.INFO, "This notification mail is from the same application instance. Hence, not going to process this mail");
					return false;
				} else {
					logger.log(Level.INFO, "This notification mail is from different application instance. Hence, going to process this mail");
				}
			}

			// Queue ids are matched from the To, Cc and Bcc addresses.
			ArrayList<Long> queueList = mailAPI.getQueueIdsForEmail(incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress());

			boolean isAddableRequest = true;
			Long remove_queue_id = null;

			// Only when the mail is a notification by message id and notification data was loaded
			// is the queue of the notified request looked up.
			if (incomingMail.notificationIdForMessageId != null && !parentDO.isEmpty()) {

				Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"), incomingMail.notificationIdForMessageId, 0);
				Long woId = (Long) parentDO.getValue("Notify_WorkOrder", "WORKORDERID", notifyCri);
				Criteria queueCri = new Criteria(new Column("WorkOrder_Queue", "WORKORDERID"), woId, 0);
				remove_queue_id = (Long) parentDO.getValue("WorkOrder_Queue", "QUEUEID", queueCri);
			}

			if (remove_queue_id != null) {
				isAddableRequest = false;
				// Cleared so a notification is not added as a conversation by the parser;
				// getParentDO runs afterwards and can set it back to true.
				requestMail.isThreaded = false; //This is for avoid addconversation call in the email parser

				if (queueList.contains(remove_queue_id)) { // If recepient queue mail and sent queue same it is normol threaded request . no need to create as new request .

					// Passing a Long picks List.remove(Object), so the queue id value is removed,
					// not the element at that index.
					queueList.remove(remove_queue_id);
					logger.log(Level.INFO, "This is a notification mail from this server but this mail contains same sender queue recepient. So no need to add that as a new request . Notification for {0}", remove_queue_id);
				} else {
					logger.log(Level.INFO, "This is a notification mail from this server but this mail  doesn't contains same sender & Recepient queue . Notification for {0}", remove_queue_id);
				}
			}
			
			// Any remaining queue means the mail also reached another queue. For example, a
			// notification from queue 5 addressed to queues 5 and 7 leaves [7], so it becomes a
			// new request for queue 7.
			if (queueList.size() > 0) { //If there is more than 1 Qid available it is working like new request .So remove threaded check .But it need to verify during update request
				logger.log(Level.INFO, "This mail contains more than one queue recepient . Notification for {0}", remove_queue_id);
				isAddableRequest = true;
			}
			// A notification from this server with no queue on the notified request is never
			// addable, whatever queues it was sent to.
			if (remove_queue_id == null && incomingMail.notificationIdForMessageId != null) { //if there is no Qid and it is as a notification mail  from this server . so do normol notification parent woorkder check 
				logger.log(Level.INFO, "This is a notification mail from this server but this mail not contains queue recepient .So check for normol notification check ");
				isAddableRequest = false;
			}
			// Stored even when false, since handleRequestCreateOperation reads this list to decide
			// how many requests to create.
			requestMail.queueList = queueList;
			return isAddableRequest;
			
		} catch (Exception ex) {
			throw new MailException("Exception occurred while checking for the notification mail", ex);
		}
	}
	
	/**
	 * Either appends a threaded reply as a conversation, runs an email-parser command, or falls
	 * back to adding a new request as the system user. Parser commands that succeed or are turned
	 * into conversations return early; every parser failure drops through to the normal add.
	 * MailException passes through unchanged and other exceptions are wrapped.
	 */
	private void processRequestAddition(IncomingMail incomingMail) throws MailException {
		try {
			RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
			Long emailModeID = null;

			WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
			// Mode names are matched case-insensitively against "E-Mail" and "Email"; if none
			// matches, emailModeID stays null and requests are added without a mode.
			Hashtable modes = woUtil.modeDefinition();
			Iterator iter = modes.keySet().iterator();
			while (iter.hasNext()) {
				Long modeId = (Long) iter.next();
				String modeName = (String) modes.get(modeId);
				if ("E-Mail".equalsIgnoreCase(modeName) || "Email".equalsIgnoreCase(modeName)) {
					emailModeID = modeId;
					break;
				}
			}

			if (incomingMail.isBouncedMail) {
				// Marks the thread so notifications for what this mail creates can be suppressed.
				setStopNotificationVariable(incomingMail);
			}

			//email parsing starts here
			boolean parseAsConversation = true;
			Properties requestProp = null;
			// Only the part above any quoted blockquote is used for parser keys, so quoted older
			// commands in a reply are not run again.
			String currentMailContent = MailAPI.getInstance().getCurrentMailContentFromBlockquote(incomingMail.plainTextContent);

			if (requestMail.emailParserEnabled && requestMail.subjectContainsParserString) {
				requestProp = mailAPI.getMailProperties(currentMailContent);
				String operation = (String) requestProp.get("operation");
				// A threaded mail whose parsed keys include an operation skips the conversation
				// branch and is handled as a command below.
				parseAsConversation = operation == null; //without an operation the mail is added as a conversation
			}

			// Reply to an existing request: it is added as a conversation and the method returns
			// without creating anything.
			if (requestMail.isThreaded && requestMail.parentId != null && parseAsConversation) {
				long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(requestMail.parentId);
				String ownerEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterId, "E-Mail");
				Long oboId = WorkOrderUtil.getInstance().getWorkOrderOBOID(requestMail.parentId);
				String oboEmailId = null;
				// Null, 0 and -1 all mean the request has no on-behalf-of user, so no address is
				// looked up.
				if (oboId != null && oboId != 0 && oboId != -1) {
					oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboId, "E-Mail");
				}

				boolean isPublic = Boolean.FALSE;

				ownerEmailId = ownerEmailId != null ? ownerEmailId.toLowerCase() : null;

				String toAddress = incomingMail.getToAddress();
				String ccAddress = incomingMail.getCcAddress();
				toAddress = toAddress != null ? toAddress.toLowerCase() : null;
				ccAddress = ccAddress != null ? ccAddress.toLowerCase() : null;
				oboEmailId = oboEmailId != null ? oboEmailId.toLowerCase() : null;

				// The reply is public when the requester has no address, or the requester's
				// address appears in To, From or Cc, or the on-behalf-of address appears in From,
				// To or Cc. For example, a reply from a technician that copies the requester's
				// address is public; one sent only among technicians is not.
				if (ownerEmailId == null || "".equals(ownerEmailId) || toAddress.contains(ownerEmailId) || incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId) || (ccAddress != null && ccAddress.contains(ownerEmailId)) || (oboId != null && oboEmailId != null && !"".equals(oboEmailId.trim()) && ((incomingMail.getFromAddress().contains(oboEmailId)) || toAddress.contains(oboEmailId) || (ccAddress != null && ccAddress.contains(oboEmailId))))) {
					isPublic = Boolean.TRUE;
				}
				// A mail not yet public can still become public when any To, Cc or From address is
				// one of the requester's secondary addresses.
				if (ownerEmailId != null && !isPublic) {
					String[] mailArray = (toAddress + "," + ccAddress + "," + incomingMail.getFromAddress()).split(",");
					isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterId, mailArray);
				}

				// Starts true; a reply from a technician who is neither the requester nor the
				// on-behalf-of user is added with reopening off, so a technician's reply does not
				// reopen the request.
				boolean reOpenValue = Boolean.TRUE;
				try {
					Long fromAddrOwnerID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());
					if (ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID).equalsIgnoreCase("Technician")) {
						if ((ownerEmailId == null || "".equals(ownerEmailId.trim()) || !incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId)) && (oboId == null || oboEmailId == null || "".equals(oboEmailId.trim()) || !incomingMail.getFromAddress().contains(oboEmailId))) {
							reOpenValue = Boolean.FALSE;
						}
					}
				} catch (NullPointerException npe) {
					npe.printStackTrace();
				}

				// The subject, body, addresses and public flag are packed into the map that
				// addConversation stores together with attachments and inline images.
				HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, requestMail.parentId, incomingMail.userId, incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress(), incomingMail.getFromAddress(), isPublic);
				RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, reOpenValue, incomingMail);

				// Re-reads the request as the system user so the custom-trigger workflows for a
				// reply run on the current stored state; if the read returns no bean, no workflow
				// runs.
				WorkOrder bean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), requestMail.parentId).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke().getOutputData();
				if (bean != null) {
					RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST);
				}
				return;
			}

			/* Request Add operation */
			WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
			// The transient flags relax template and requester validation and mark the call as
			// internal and from mail; the same woTrans is later shared with the parser add and
			// edit paths.
			WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
			woTrans.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
			HashMap transientMap = new HashMap();
			woTrans.setIsFromMail(Boolean.TRUE);
			woTrans.setIgnoreInvalidFieldsForRequester(Boolean.TRUE);
			woTrans.setSkipValidTemplateCheck(Boolean.TRUE);
			woTrans.setIsInternalAPICall(Boolean.TRUE);
			if(incomingMail.isBouncedMail) {
				woTrans.setIsCreatedFromBouncedMail(Boolean.TRUE);
			}
			woTrans.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);

			woBean.setSubject(incomingMail.subject);

			// The HTML body is cleaned before it becomes the description; an empty body leaves the
			// description unset.
			String mailDescription = new String(incomingMail.htmlContent);
			if (mailDescription != null && !"".equals(mailDescription)) {
				mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
				woBean.setDescription(mailDescription);
			}

			woBean.setModeID(emailModeID);
			// The normal add runs as the system user, whereas parser commands run as the sender.
			Long userIdForAddAPI = ServiceDeskUtil.getInstance().getSystemUser();

			logger.log(Level.INFO, "Going to check email parsing of content...");
			Long emailUserId = incomingMail.userId;

			// Every failed condition in this block only logs and falls through to the normal add
			// after the finally; only a completed command or a conversation returns early.
			try {
				if (!requestMail.emailParserEnabled) {
					logger.log(Level.INFO, "Mail parser content not enabled.  Hence going for normal mail process .");
				} else {
					// The sender's login row is needed both to allow commands and to load that
					// user's credential.
					Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(incomingMail.userId);
					logger.log(Level.INFO, "User id : {0} ", new Object[]{incomingMail.userId});
					if (!requestMail.subjectContainsParserString) {
						logger.log(Level.SEVERE, "Email subject does not contain the email parser string.  Hence processing as normal email request.");
					} else {
						logger.log(Level.INFO, "Going to replace the parse string with empty string");
						// The parser string is removed from the subject before the login check, so
						// even a mail that falls back to normal processing gets the stripped
						// subject.
						String replaceStr = mailAPI.getSubjectString();
						incomingMail.subject = mailAPI.replaceParseString(incomingMail.subject, replaceStr);
						if (loginRow == null) {
							String errorStr = "Though the email parser is enabled and email subject contains parser string, login is not enabled for the email requester , hence going to process as normal email";
							logger.log(Level.SEVERE, errorStr);
							HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
						} else {
							WorkOrder requestMailPropertyBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
							// Fills the bean from the key lines of the current, unquoted content,
							// checked for the sender's user id.
							RequestMailUtil.getInstance().getEntityBeanObjectForWorkOrder(currentMailContent, requestMailPropertyBean, incomingMail.userId);
							logger.log(Level.FINE, "Properties from email : {0}", new Object[]{requestProp});
							// With no parseable keys there is nothing to run, so the mail goes the
							// normal way.
							if (requestMailPropertyBean == null || requestMailPropertyBean.length() == 0) {
								String errorStr = "Though email parser is enabled, user has login, email subject contains parse string, there is no parseable keys present in the email.  Hence proceeding with normal email processing.";
								logger.log(Level.SEVERE, errorStr);
								HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
							} else {
								String loginName = (String) loginRow.get("NAME");
								String domainName = (String) loginRow.get("DOMAINNAME");
								if (domainName == null) {
									domainName = "-";
								}
								logger.log(Level.INFO, "Loading the credentials in the thread");
								// Puts the sender's credential on this thread, so the role and
								// permission checks below run for that user; the finally block
								// flushes it.
								HdSDAuthorizationUtil.getInstance().loadUserCredential(loginName, domainName);
								if (AuthUtil.getUserCredential() == null) {
									String errorStr = "No credential present for the user.  Hence processing mail in normal mode";
									logger.log(Level.SEVERE, errorStr);
									HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Error in parsing email.", errorStr);
								} else {
									logger.log(Level.INFO, "Credential for userid : " + incomingMail.userId + " got loaded");
									// A missing operation means AddRequest; the key is removed so
									// it is not sent to the API as a request field.
									String operation = (String) requestMailPropertyBean.opt("operation");
									if (operation == null) {
										operation = "AddRequest";
									} else {
										requestMailPropertyBean.remove("operation");
									}
									// Close command: the target comes from the workOrderID key or
									// else from the threaded parent id.
									if (operation.equalsIgnoreCase("CloseRequest")) {
										String woId = null;
										if (requestMailPropertyBean.has("workOrderID")) {
											woId = requestMailPropertyBean.getString("workOrderID");
										}
										if (woId == null && requestMail.parentId != null) {
											woId = requestMail.parentId.toString();
										}
										// Without the ClosingRequest role the mail becomes a
										// conversation on the named request instead.
										if (ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) {
											if (woId != null && !"".equals(woId.trim())) {
												requestMail.parentId = new Long(woId);
												// A child request id is swapped for its parent, so
												// the close acts on the parent.
												requestMail.parentId = WorkOrderUtil.getInstance().checkParentRequest(requestMail.parentId);
												// Keys are gathered first and removed afterwards, so
												// the key iterator is not walked while the bean
												// changes; only closure_info and is_fcr stay for the
												// close call.
												ArrayList<String> keyList = new ArrayList<String>();
												Iterator it = requestMailPropertyBean.keys();
												while (it.hasNext()) {
													String key = (String) it.next();
													if ("closure_info".equalsIgnoreCase(key) || "is_fcr".equalsIgnoreCase(key)) {
														continue;
													}
													keyList.add(key);
												}
												for (String key : keyList) {
													requestMailPropertyBean.remove(key);
												}
												String result = "Request : " + woId + " is tried to get closed through email";
												logger.log(Level.INFO, result);
												ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request close operation through email.", result, 2, 2);

												// Access is checked against the id as parsed from
												// the mail, while the close call below uses the
												// resolved parent id.
												boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(woId)));
												if (permissionGranted) {
													JSONObject resultJson = handleAPICallForMailOperation(requestMailPropertyBean, null, EntityOperation.UPDATE, incomingMail.userId, "Close Request", "e-mail", Boolean.TRUE, requestMail.parentId, WOConvenienceOperations.CLOSE.getURLString(), Boolean.TRUE, incomingMail, requestMail);
													// handleAPICallForMailOperation returns null on
													// success, so null ends processing here.
													if (resultJson == null) {
														result = "Request : " + woId + " successfully closed through email.";
														logger.log(Level.INFO, result);
														ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request close operation through email success.", result, 2, 2);
														return;
													}
													// A failed close is logged and the mail falls
													// through to the normal add.
													result = "Failed to close the request : " + woId + " through email. Failure reason : " + resultJson.optString("message");
													logger.log(Level.INFO, result);
													HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email failed.", result);
												} else {
													result = "User does not have enough permission to perform the Close operation over the request " + woId + ".  Going to proceed with normal mail processing";
													logger.log(Level.INFO, result);
													HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request Close operation through email failed.", result);
												}
											} else {
												String result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
												logger.log(Level.SEVERE, result);
												HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
											}
										} else {
											String result = "User does not have permission to close the request.  Hence going to process as normal email";
											logger.log(Level.SEVERE, result);
											HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
											logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
											// Credentials are flushed before the conversation is
											// added, so it is not stored under the sender's loaded
											// login.
											AuthUtil.flushCredentials();
											if (woId != null && !"".equals(woId.trim())) {
												HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, Long.parseLong(woId), incomingMail.userId, incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
												// Goes to the request id from the command, not
												// necessarily the one found by threading; without an
												// id the mail falls through to the normal add.
												RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
												return;
											} else {
												result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
												logger.log(Level.SEVERE, result);
												HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
											}
										}
									} else if (operation.equalsIgnoreCase("PickupRequest")) {
										String woId = null;
										if (requestMailPropertyBean.has("workOrderID")) {
											woId = requestMailPropertyBean.getString("workOrderID");
										}
										if (woId == null && requestMail.parentId != null) {
											woId = requestMail.parentId.toString();
										}
										/* Request pick up operation */
										if (ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")) {
											if (woId != null && !"".equals(woId.trim())) {
												requestMail.parentId = new Long(woId);
												String result = "Request : " + woId + " is tried to get picked up through email from email address : " + incomingMail.getFromAddress();
												logger.log(Level.INFO, result);
												ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request pickup operation through email.", result, 2, 2);
												// Converts the id to its parent request before the
												// access check and the pickup call.
												woId = WorkOrderUtil.getInstance().getParentRequest(woId);
												boolean isPermissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(woId)));
												if (isPermissionGranted) {
													JSONObject resultJson = null;
													// No bean is sent: the PICKUP convenience operation
													// needs only the request id plus the transient
													// settings.
													resultJson = handleAPICallForMailOperation(null, transientMap, EntityOperation.UPDATE, incomingMail.userId, "Pickup Request", "e-mail", true, new Long(woId), WOConvenienceOperations.PICKUP.getURLString(),Boolean.TRUE, incomingMail, requestMail);
													String apiResult = "";
													if (resultJson == null) {
														apiResult = "Request : " + woId + " is pickedup successfully through email.";
														logger.log(Level.INFO, apiResult);
														ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request pickup operation through email success.", apiResult, 2, 2);
														return;
													}
													apiResult = "Failed to pickup Request : " + woId + " through email. Going for normal email processing. Reason : " + resultJson.optString("message");
													logger.log(Level.INFO, apiResult);
													ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pickup operation through email failed.", apiResult);
												} else {
													result = "User does not have enough permission to perform the pickup operation over the request " + woId + ".  Going to proceed with normal mail processing";
													logger.log(Level.INFO, result);
													HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pickup operation through email failed.", result);
												}
											} else {
												String result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
												logger.log(Level.SEVERE, result);
												HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
											}
										} else {
											String result = "User does not have permission to pickup the request.  Hence going to process as normal email";
											logger.log(Level.SEVERE, result);
											HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
											logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
											AuthUtil.flushCredentials();
											if (woId != null && !"".equals(woId.trim())) {
												HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, Long.parseLong(woId), incomingMail.userId, incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
												RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
												return;
											} else {
												result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
												logger.log(Level.SEVERE, result);
												HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
											}
										}
									} else if (operation.equalsIgnoreCase("EditRequest")) {
										/* Edit Request */
										String requestIdStr = null;
										// The id key is removed here and put back later as the
										// resolved parent id, so a child id from the mail never
										// reaches the update.
										if (requestMailPropertyBean.has("workOrderID")) {
											requestIdStr = (String) requestMailPropertyBean.get("workOrderID");
											requestMailPropertyBean.remove("workOrderID");
										}
										if (requestIdStr == null && requestMail.parentId != null) {
											requestIdStr = requestMail.parentId.toString();
										}
										logger.log(Level.INFO, "Going to update the request : {0} through email", new Object[]{requestIdStr});
										if (requestIdStr != null) {
											Long requestId = null;
											try {
												// A non-numeric id logs and leaves requestId null,
												// which ends the edit and falls through to the
												// normal add.
												requestId = new Long(requestIdStr);
												requestMail.parentId = requestId;
											} catch (Exception e) {
												logger.log(Level.SEVERE, "Improper request id passed in email parsing.  Hence going to process as normal email : {0}", requestIdStr);
											}
											if (requestId != null) {
												// A null result means neither the request nor a
												// parent exists.
												Long requestIdNew = WorkOrderUtil.getInstance().checkParentRequest(requestId);
												if (requestIdNew != null) {
													if (!requestIdNew.equals(requestId)) {
														logger.log(Level.SEVERE, "The request id received in the email is that of child request : {0}.  Hence changing the request id to parent request : {1}", new Object[]{requestId, requestIdNew});
														requestId = requestIdNew;
													}
													// Users who may not modify the request get the mail
													// added as a conversation instead.
													if (HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestId)) {
														boolean isPermissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
														if (isPermissionGranted) {
															// The update reason records the raw parsed content;
															// a memo key from the mail is placed before it,
															// separated by two line breaks.
															String updatedMemo = "The request with request id : " + requestId + " is updated through email.";
															updatedMemo += "Content received in email : " + requestMailPropertyBean + ".";
															if (requestMailPropertyBean.has("memo")) {
																String memo = requestMailPropertyBean.getString("memo");
																updatedMemo = memo + "<br><br>" + updatedMemo;
															}
															requestMailPropertyBean.put("workOrderID", requestId);
															RequestMailUtil.getInstance().removeExtraFieldsInBean(requestMailPropertyBean, operation, incomingMail.userId);
															requestMailPropertyBean.setUpdateReason(updatedMemo);
															transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);

															// A closed request without the EditClosedRequest
															// role makes the method return after flushing
															// credentials, with no update, no conversation and
															// no new request.
															String oldStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString());
															if (oldStatus != null && oldStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")) {
																logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
																AuthUtil.flushCredentials();
																logger.log(Level.SEVERE, "User does not have permission to update the request.  Hence processing on normal email mode.");
																return;
															}
															// Due-by and first-response-due-by times are
															// silently dropped unless the user holds
															// ModifyingDueTime.
															if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && requestMailPropertyBean.has("due_by_time")) {
																requestMailPropertyBean.remove("due_by_time");
															}
															if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && requestMailPropertyBean.has("first_response_due_by_time")) {
																requestMailPropertyBean.remove("first_response_due_by_time");
															}
															// JSONObject.NULL.equals is true for a null value,
															// so this block runs only when a status object was
															// given; the status is kept only if it resolves to a
															// known id and passes every role and transition rule
															// below.
															JSONObject statusJson = requestMailPropertyBean.optJSONObject("status");
															if (!JSONObject.NULL.equals(statusJson)) {
																Long statusId = null;
																if (statusJson.has("id") && statusJson.opt("id") != null) {
																	statusId = statusJson.optLong("id");
																} else if (statusJson.has("name") && statusJson.optString("name") != null) {
																	String statusName = statusJson.optString("name");
																	// A status given by name is mapped to its id through
																	// the id-to-name table; an unknown name leaves
																	// statusId null and the status is removed.
																	Object serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().getStatusID_NameHash(false), statusName);
																	if (serviceDeskId != null) {
																		statusId = (Long) serviceDeskId;
																	}
																}
																if (statusId == null) {
																	requestMailPropertyBean.remove("status");
																} else {
																	// Resolved needs ResolvingRequest and Closed needs
																	// ClosingRequest.
																	if ((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")) || (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) {
																		requestMailPropertyBean.remove("status");
																	} else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
																		if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
																			if (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "AllowToCancelDirectly")) {
																				requestMailPropertyBean.remove("status");
																			}
																		} else if (!ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) {
																			requestMailPropertyBean.remove("status");
																		} else if (oldStatus != null && (!HdServiceDeskUtil.getInstance().getIsPending(new Long(oldStatus)))) {
																			requestMailPropertyBean.remove("status");
																		}
																	} else if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId) && !ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer")) {
																		requestMailPropertyBean.remove("status");
																	} else if (!RequestOperationUtil.getInstance().canReopenRequest(requestId.toString(), statusId.toString())) {
																		requestMailPropertyBean.remove("status");
																	}
																}
															} else if (oldStatus != null && requestMailPropertyBean.has("closure_info") && !JSONObject.NULL.equals(requestMailPropertyBean.optJSONObject("closure_info"))) {
																JSONObject closureInfo = requestMailPropertyBean.optJSONObject("closure_info");
																if (closureInfo.has("requester_ack_resolution")) {
																	closureInfo.remove("requester_ack_resolution");
																}
															}
															WorkOrderAPIUtil.getInstance().validateSGT(requestMailPropertyBean);
															// Edits take attachments from the mail but not
															// inline images.
															requestMail.setCanIncludeAttachmentsForProcessing(Boolean.TRUE);
															requestMail.setCanIncludeInlineImgsForProcessing(Boolean.FALSE);
															RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean,woTrans,"edit",requestId);
															RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("EditRequest",woTrans);
															transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
															RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean,woTrans,"edit",requestId);
															RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("EditRequest",woTrans);
															transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
															// Runs as the sender with the parent id as entity id
															// and no convenience operation, so this is a plain
															// update.
															JSONObject resultJson = handleAPICallForMailOperation(requestMailPropertyBean, transientMap, EntityOperation.UPDATE, incomingMail.userId, "Request Edit", "e-mail", Boolean.TRUE, requestId,null,Boolean.FALSE, incomingMail, requestMail);
															if (resultJson == null) {
																logger.log(Level.INFO, "Request updated successfully using Email commands.");
																String result = "Request : " + requestId + " is updated successfully through email";
																ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request update operation through email success.", result, 2, 2);
																return;
															}
															String result = "Failed to update Request : " + requestId + " through email. Going for normal email processing.Reason : " + resultJson.optString("message");
															ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request update operation through email failed.", result);
															// A field-level permission failure still keeps the
															// mail as a conversation on the parent; other
															// failures fall through to the normal add.
															if (Integer.parseInt(resultJson.optString("status_code")) == APICodes.CodeEnum.FGA_FAILED.getCode()) {
																logger.log(Level.SEVERE, "User does not have permission to update certain field of the request, hence adding as conversation.");
																HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, requestMail.parentId, incomingMail.userId, incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
																RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
																return;
															}
															logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
															AuthUtil.flushCredentials();
														} else {
															String result = "User does not have enough permission to perform the Update operation over the request " + requestId + ".  Going to proceed with normal mail processing";
															logger.log(Level.INFO, result);
															HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request Update operation through email failed.", result);
														}
													} else {
														logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
														AuthUtil.flushCredentials();
														logger.log(Level.SEVERE, "User does not have permission to update the request.  Hence processing on normal email mode.");
														// Credentials are already flushed, so the
														// conversation is not stored under the sender's
														// loaded login.
														HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, requestId, incomingMail.userId, incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
														RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
														return;
													}
												} else {
													// Nothing is added for the missing request here; the
													// mail continues to the normal add.
													String errorStr = "Seems the request id : " + requestIdStr + " or its parent request does not exist in the application.  Hence parsing request as normal email";
													logger.log(Level.SEVERE, errorStr);
												}
											} else {
												logger.log(Level.SEVERE, "Request id : {0} is not valid one.  Processing the request as a normal one.", requestIdStr);
											}
										}
									} else if (!"AddRequest".equalsIgnoreCase(operation) || requestMail.restrictNewRequest) {
										String result = "Unknown operation " + operation + " in email parsing or user : " + loginName + " does not have permission to create request or this could be a threaded request. Hence proceeding with normal email processing.";
										logger.log(Level.SEVERE, result);
										ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request operation through email.", result);
									} else if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
										/* Request Add operation */
										Long requesterID = null;
										if (ServiceDeskUtil.isMSPLicense()) {
											RequestMailUtil.getInstance().setAdditionalPropertiesInWOBean(requestMailPropertyBean, incomingMail);
										}
										RequestMailUtil.getInstance().removeExtraFieldsInBean(requestMailPropertyBean, operation, incomingMail.userId);
										// The requester defaults to the sender when the command
										// names none.
										if (!requestMailPropertyBean.has("requester")) {
											if (incomingMail.userId != null) {
												requestMailPropertyBean.setRequesterID(incomingMail.userId);
												requesterID = incomingMail.userId;
											}
										} else {
											requesterID = requestMailPropertyBean.getRequesterID();
										}
										// Assets are defaulted from the requester only when the
										// command names none.
										if (!requestMailPropertyBean.has("assets")) {
											setAssetForRequestAdd(requestMailPropertyBean, requesterID);
										}
										// Subject fallback order: the command's subject, then the
										// trimmed mail subject, then "Not Provided". For example
										// an empty command subject and mail subject "  Printer
										// down " give "Printer down".
										String woTitle = requestMailPropertyBean.getSubject();
										if (incomingMail.subject != null && (woTitle == null || "".equals(woTitle))) {
											woTitle = incomingMail.subject;
											woTitle = woTitle.trim(); 
										}
										if (woTitle == null || "".equals(woTitle)) {
											woTitle = "Not Provided";
										}
										requestMailPropertyBean.setSubject(woTitle);
										String woDescription = requestMailPropertyBean.getDescription();
										if (woDescription == null || "".equals(woDescription)) {
											requestMailPropertyBean.setDescription(mailDescription);
										}
										if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && requestMailPropertyBean.has("due_by_time")) {
											requestMailPropertyBean.remove("due_by_time");
										}
										if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime") && requestMailPropertyBean.has("first_response_due_by_time")) {
											requestMailPropertyBean.remove("first_response_due_by_time");
										}
										// Same status resolution as for edits, except a Cancelled
										// status is always removed because a request cannot be
										// created cancelled.
										JSONObject statusJson = requestMailPropertyBean.optJSONObject("status");
										if (!JSONObject.NULL.equals(statusJson)) {
											Long statusId = null;
											if (statusJson.has("id") && statusJson.opt("id") != null) {
												statusId = statusJson.optLong("id");
											} else if (statusJson.has("name") && statusJson.optString("name") != null) {
												String statusName = statusJson.optString("name");
												Object serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().getStatusID_NameHash(false), statusName);
												if (serviceDeskId != null) {
													statusId = (Long) serviceDeskId;
												}
											}
											if (statusId == null) {
												requestMailPropertyBean.remove("status");
											} else {
												if ((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")) || (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) {
													requestMailPropertyBean.remove("status");
												}else if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))){
													logger.log(Level.INFO, "Request cant be created with cancelled status. Hence removing it from Mail-Workorder bean");
													requestMailPropertyBean.remove("status");
												}
											}
										}
										if (!requestMailPropertyBean.has("mode")) {
											requestMailPropertyBean.setModeID(emailModeID);
										}
										RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean, woTrans, "add", null);
										RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("AddRequest", woTrans);
										transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
										// Unlike the normal add, this runs as the sender; a
										// non-null result is an error object and the mail then
										// falls through to a second add in normal mode.
										JSONObject resultJson = processInformationForRequestAdd(requestMail, incomingMail, requestMailPropertyBean, incomingMail.userId, transientMap);
										if (resultJson != null) {
											String errorStr = "Error occurred while adding request via email command.  Hence processing mail in normal mode.Reason : " + resultJson;
											logger.log(Level.SEVERE, errorStr);
											HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Adding Request via Email command failed", errorStr);
										} else {
											logger.log(Level.INFO, "Request Successfully created via Email-Command");
											return;
										}

									}
								}
							}
						}
					}
				}

			} catch (Exception ee) {
				// Any exception in the parser flow only logs and lets the mail go on to the normal
				// add.
				String errorStr = "Exception [ " + ee + " ] occurred while parsing email with message id : " + incomingMail.getMessageId() + " , subject : " + incomingMail.subject + " based on email parser.  Going to process email in normal mode";
				logger.log(Level.SEVERE, errorStr, ee);
				HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Error in parsing email.", errorStr);
			} finally {
				logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
				// Runs on every exit from the parser block, including the early returns, so the
				// sender's credential never stays on the thread for the normal add or for later
				// mails.
				AuthUtil.flushCredentials();
			}
			//email parse flow ends here
			RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(woBean, woTrans, "add", null);
			RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("AddRequest", woTrans);
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
			setAppropriateSiteInBean(woBean,incomingMail);
			// An error object from the add is turned into a MailException by
			// handleMailExceptionForAPICall; null lets the mail finish.
			JSONObject errorMsg = processInformationForRequestAdd(requestMail, incomingMail, woBean, userIdForAddAPI, transientMap);
			handleMailExceptionForAPICall(errorMsg);
			
		} catch (MailException me) {
			throw me;
		} catch (Exception ex) {
			throw new MailException("Exception occurred in processRequestAddition method", ex);
		}
	}
	
	/**
	 * For error code 4510 or the life cycle negate code, incoming processing for that mail must be stopped
	 * without stopping mail fetching.
	 * @param errorMsg
	 * @throws MailException
	 */
	private void handleMailExceptionForAPICall(JSONObject errorMsg) throws MailException {
		try {
			// JSONObject.NULL.equals is also true for null, so a null result passes through
			// without any exception.
			if (!JSONObject.NULL.equals(errorMsg) && errorMsg.has("status_code") && errorMsg.optString("status_code") != null) {
				logger.log(Level.INFO, "Exception occurred while adding requests via mail : {0}", new Object[]{errorMsg});
				HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request ADD operation through email failed.Reason : ", errorMsg.optString("message"));
				int errorCode = Integer.parseInt(errorMsg.optString("status_code"));
				final String errorMessage = "Failed to add request => error response message :: " + errorMsg;

				// Other codes produce a two-argument MailException whose flags are left to its own
				// defaults.
				if (errorCode != 4510 && errorCode != APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()) {
					throw new MailException(errorMessage, null);
				}
				throw new MailException(errorMessage, null, false, false);
			}
		} catch (MailException e) {
			// Rewrapping keeps the stop-fetching and system-log flags of the inner exception; a
			// non-numeric status_code reaches the generic catch instead.
			throw new MailException("Error while adding request via mail ", e, e.isStopMailFetching(), e.doPopulateSystemLog());
		} catch (Exception e) {
			throw new MailException("Error while adding request via mail", e);
		}
	}

	/**
	 * Sets the request site from the template's site when it has one; otherwise it uses the
	 * requester's site, on MSP licenses only when handledAccountForNormalMail returns false.
	 * Errors are logged and ignored, so the add goes on with whatever site the bean already had.
	 */
	private void setAppropriateSiteInBean(WorkOrder woBean,IncomingMail incomingMail) throws Exception {
		try{
			// Uses the default template when the bean names none.
			Long templateId = woBean.getTemplateID();
			if(templateId == null){
				templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}
			Long templateSite = WorkOrderAPIUtil.getInstance().getTemplateSite(templateId);
			if(templateSite != null){
				woBean.setSiteID(templateSite);
			}else{
				if (!ServiceDeskUtil.isMSPLicense() || (ServiceDeskUtil.isMSPLicense() && !RequestMailUtil.getInstance().handledAccountForNormalMail(woBean, incomingMail))) {
					Long requesterId=woBean.getRequesterID();
					// Falls back to the sender's user id when the bean has no requester.
					requesterId=requesterId==null?incomingMail.userId:requesterId;
					Long requesterSite=ServiceDeskUtil.getInstance().getUserSite(requesterId);
					// A null or -1 site from the lookup leaves the site unset.
					if(requesterSite != null && !requesterSite.equals(-1L)){
						woBean.setSiteID(requesterSite);
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Error inside setAppropriateSiteInBean method ");
			e.printStackTrace();
		}
	}

	/**
	 * Adds the bounce marker and subject to the thread's existing map, or to a new one, instead of
	 * replacing it, so values already placed for this thread are kept.
	 */
	private void setStopNotificationVariable(IncomingMail incomingMail) {
		HashMap threadLocalMap = SDPThreadLocal.get();
		if (threadLocalMap == null) {
			threadLocalMap = new HashMap();
		}
		threadLocalMap.put("isBouncedMail", "true");
		threadLocalMap.put("bouncedMailSubject", incomingMail.subject);
		SDPThreadLocal.set(threadLocalMap);
	}
	
	/**
	 * Finishes the bean for creation: requester, Cc, To plus Bcc and default assets, then hands
	 * off to handleRequestCreateOperation. Any exception is logged and gives null, the same value
	 * as success.
	 */
	private JSONObject processInformationForRequestAdd(RequestMail requestMail, IncomingMail incomingMail, WorkOrder woBean, Long userIdForAddAPI, HashMap transientMap) throws Exception {
		JSONObject resultJson = null;
		try {
			// When new requests are restricted for this sender, the rejection mail goes out before
			// any bean is prepared.
			if(requestMail.restrictNewRequest) {
				mailAPI.sendRequestRejectionMail(incomingMail);
				throw new MailException("No new request creation is allowed from this mail address. Hence, moving to the next mail",null,false,true,null,1,2);
			}
			// Uses the sender as requester when none was set; under an SCP license a sender who is
			// a technician is replaced by the system user.
			if (!woBean.has("requester")) { //requester not given by the mail parser
				woBean.setRequesterID(incomingMail.userId);
				if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(incomingMail.userId)) {
					woBean.setRequesterID(ServiceDeskUtil.getInstance().getSystemUser());
				}
			}
			// Cc is split on commas into a JSON array; the "Not Provided" placeholder means no Cc.
			if (incomingMail.getCcAddress() != null && !incomingMail.getCcAddress().equalsIgnoreCase("Not Provided")) {
				woBean.setEmailCC(new JSONArray(incomingMail.getCcAddress().split(",")));
			}
			// To and Bcc are merged into one recipient list. For example To "a@x,b@x" and Bcc
			// "c@x" give ["a@x","b@x","c@x"]; with no To, the Bcc list alone is used.
			JSONArray toAddr = null;
			if (incomingMail.getToAddress() != null && !incomingMail.getToAddress().equalsIgnoreCase("Not Provided")) {
				toAddr = new JSONArray(incomingMail.getToAddress().split(","));
			}
			if (incomingMail.getBccAddress() != null && !incomingMail.getBccAddress().equalsIgnoreCase("Not Provided")) {
				if (toAddr == null) {
					toAddr = new JSONArray(incomingMail.getBccAddress().split(","));
				} else {
					String[] emailBcc = incomingMail.getBccAddress().split(",");
					for (String email : emailBcc) {
						toAddr.put(email);
					}
				}
			}
			if (toAddr != null) {
				woBean.setEmailTO(toAddr);
			}
			if (!woBean.has("assets")) { //no data from mailParser so set asset to req.
				setAssetForRequestAdd(woBean, incomingMail.userId);
			}
			// New requests take both attachments and inline images from the mail.
			requestMail.setCanIncludeAttachmentsForProcessing(Boolean.TRUE);
			requestMail.setCanIncludeInlineImgsForProcessing(Boolean.TRUE);
			resultJson = handleRequestCreateOperation(woBean,transientMap,userIdForAddAPI,Boolean.TRUE, requestMail, incomingMail);
		}catch(Exception e){
			logger.log(Level.INFO,"Error occurred inside processInformationForRequestAdd method");
			e.printStackTrace();
		}
		return resultJson;
	}

	/**
	 * Creates one request per recipient queue that is not on an inactive site, or a single request
	 * in normal mode when no such queue remains. Only the result of the last call is returned, and
	 * an exception for one queue is logged so the loop goes on with the next.
	 */
	private JSONObject handleRequestCreateOperation(WorkOrder woBean, HashMap transientMap, Long userId, Boolean trackKeys, RequestMail requestMail, IncomingMail incomingMail) throws Exception {
		JSONObject resultJson = null;
		// Queues whose site is inactive are dropped first; groups with no site stay.
		ArrayList<Long> activeGrpList = removeInactiveSiteGroups(requestMail.queueList); //Remove inactive sites queues 
		if(activeGrpList != null && activeGrpList.size() > 0) {
			for(int prloop = 0;prloop < activeGrpList.size();prloop++){//one request per active group
				try{
					// Each queue gets its own copies of the bean and transient object, so group,
					// site and technician changes for one request do not carry into the next.
					WorkOrder newWOBean = (WorkOrder)woBean.clone();
					WorkOrderTransientObject woTrans = (WorkOrderTransientObject)transientMap.get("WORKORDER_TRANSIENT_OBJECT");
					WorkOrderTransientObject newWOTrans = (WorkOrderTransientObject)woTrans.clone();
					HashMap newTransientMap = new HashMap();
					newTransientMap.put("WORKORDER_TRANSIENT_OBJECT", newWOTrans);
					logger.log(Level.INFO,"Inside For loop prloop{0}",prloop);
					Long groupId = activeGrpList.get(prloop);
					if(incomingMail.isBouncedMail) {
						logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the request with subject -> " + newWOBean.getSubject() + " will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
					}
					newWOBean.setGroupID(groupId);
					// The group's site wins; when there is none and the license is not MSP, the
					// site already in the bean (by id, or looked up by name) is used only if
					// getReferedSiteID returns null for it.
					Long siteId = RequestMailUtil.getInstance().getSiteFromGroup(groupId, newWOBean);
					if(siteId == null && !ServiceDeskUtil.isMSPLicense()) { //Add the request to refered site if group site doest match the property bean site. and not applicable in msp
						Long sitePresentInBean = newWOBean.getSiteID();
						if(sitePresentInBean == null && newWOBean.has("site") && !JSONObject.NULL.equals(newWOBean.optJSONObject("site"))) {
							JSONObject siteJSON = newWOBean.optJSONObject("site");
							if(siteJSON.has("name") && siteJSON.optString("name") != null) {
								sitePresentInBean = ServiceDeskUtil.getInstance().getSiteId(siteJSON.optString("name"));
							}
						}
						Long reqSite=sitePresentInBean;
					    reqSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSite, 4);
						if(reqSite==null){
							siteId = sitePresentInBean;
						}
					}
					// The site entry is cleared before the chosen site id is set, and stays unset
					// when no site was found.
					newWOBean.remove("site");
					if(siteId !=null){
						newWOBean.setSiteID(siteId);
					}
					if(ServiceDeskUtil.isMSPLicense()){
					}
					if(newWOBean.has("technician")) {
						Long technicianId = null;
						JSONObject techJSON = newWOBean.optJSONObject("technician");
						if(techJSON != null && techJSON.has("name") && techJSON.opt("name") != null) {
							technicianId = ServiceDeskUtil.getInstance().getUserID(techJSON.optString("name"));
						}
						// A technician named by the command who is not mapped to this group is
						// removed, so the request is not assigned outside the group.
						if(technicianId != null && !WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), technicianId.toString())) {
							// Tech is not mapped for this group. Hence not setting the tech
							newWOBean.remove("technician");
						}
					}
					logger.log(Level.FINE, "Workorder bean used for addition from mail : {0}", new Object[]{newWOBean});
					// resultJson is overwritten on each pass, so an error from an earlier queue is
					// lost when a later one succeeds.
					resultJson = handleAPICallForMailOperation(newWOBean, newTransientMap, EntityOperation.ADD, userId, "Request Addition", "e-mail", trackKeys, Boolean.TRUE, incomingMail, requestMail);
				}catch(Exception e){
					logger.log(Level.INFO,"Unknown error occurred while adding request by email");
					e.printStackTrace();
				}
			}
		}else{
			logger.log(Level.INFO,"Going to add mail in normal mode");
			if(incomingMail.isBouncedMail) {
					logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the request with subject -> " + woBean.getSubject() + " will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
			}
			// Site, group and technician checks run here only for the single request in normal
			// mode.
			WorkOrderAPIUtil.getInstance().validateSGT(woBean);
			
			logger.log(Level.FINE, "Workorder bean used for addition from mail : {0}", new Object[]{woBean});
			resultJson = handleAPICallForMailOperation(woBean, transientMap, EntityOperation.ADD, userId, "Request Addition", "e-mail", trackKeys, Boolean.TRUE, incomingMail, requestMail);
		}
		return resultJson;
	}

	/**
	 * Shorthand for calls with no entity id and no convenience operation, as used for request
	 * additions.
	 */
	public JSONObject handleAPICallForMailOperation(WorkOrder woBean, HashMap inputData, EntityOperation operation, Long userId, String logType, String mode, Boolean trackKeys, Boolean skipAuthorization, IncomingMail incomingMail, RequestMail requestMail) throws Exception {
		return handleAPICallForMailOperation(woBean, inputData, operation, userId, logType, mode, trackKeys, null, null,skipAuthorization, incomingMail, requestMail);//No I18N
	}

	/**
	 * Runs one internal request API call carrying the mail's attachments and body, and returns
	 * null for success or a JSON error object for a failure with a status code. On a successful
	 * add it stores the mail's message id for the new request and records the request on the
	 * RequestMail bean.
	 */
	public JSONObject handleAPICallForMailOperation(WorkOrder woBean, HashMap inputData, EntityOperation operation, Long userId, String logType, String mode, Boolean trackKeys, Long entityID, String convenienceOperation,Boolean skipAuthorization, IncomingMail incomingMail, RequestMail requestMail) throws Exception {//No I18N
		try{
			// Tags the transient map with the mail-fetching add or update event so workflow rules
			// can tell this call came from mail.
			inputData = WorkFlowRuleUtil.setInternalEventInTransientObject(operation == EntityOperation.ADD ? WorkOrderAPIUtil.INTERNAL_OPERATIONS.MAIL_FETCHING_ADD_REQUEST : WorkOrderAPIUtil.INTERNAL_OPERATIONS.MAIL_FETCHING_UPDATE_REQUEST, inputData);
			WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
			// The transient object from the caller's map is used when present, so the mail
			// properties are attached to the object the API call sees.
			if(inputData!=null && inputData.containsKey("WORKORDER_TRANSIENT_OBJECT")){
				woTrans = (WorkOrderTransientObject)inputData.get("WORKORDER_TRANSIENT_OBJECT");
			}
			// Attachments, inline images and the HTML body travel to the API layer through this
			// map instead of through the bean fields.
			HashMap requestMailProperties = new HashMap();
			requestMailProperties.put("attachmentList",incomingMail.attachmentList);//No I18N
			requestMailProperties.put("attachmentMap",incomingMail.attachmentMap);//No I18N
			requestMailProperties.put("userId",incomingMail.userId);//No I18N
			requestMailProperties.put("htmlContent",incomingMail.htmlContent);//No I18N
			requestMailProperties.put("hasInline",incomingMail.hasInline);//No I18N
			requestMailProperties.put("inlineFileNameVsStreamMap",incomingMail.inlineFileNameVsStreamMap);//No I18N
			requestMailProperties.put("inlineCidVsFileNameMap",incomingMail.inlineCidVsFileNameMap);//No I18N
			woTrans.setRequestMailProperties(requestMailProperties);
			woTrans.setRequestMail(requestMail);
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", entityID, operation, woBean, null, convenienceOperation, skipAuthorization, userId, trackKeys, inputData);//No I18N
			if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
				// Successful results are processed only for mode "e-mail"; any other mode falls to
				// the final null.
				if (mode.equalsIgnoreCase("e-mail")) {
					JSONObject resultJson = apiRequest.er.getResultJSON(operation).optJSONObject("request");
					if(resultJson != null && resultJson.has("id")){
						String woId = resultJson.optString("id");
						if( woId != null && !"".equals(woId)){
							// Storing the Message-ID is what later lets In-Reply-To and References
							// headers thread replies to this request in getParentDO.
							if(EntityOperation.ADD.equals(operation)) {
								populateMessageID(Long.parseLong(woId), incomingMail);
							}
							logger.log(Level.INFO, "Operation : {0} performed successfully for WorkOrderId : {1} ", new Object[]{operation, woId});
							// Records the created or updated request id on the RequestMail bean.
							requestMail.addInAddedRequestList(Long.parseLong(woId), null, incomingMail);
						}
						return null;
					}
					return null;
				}
			} else {
				JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
				logger.log(Level.INFO, "Error occurred while adding request via Email : {0}", new Object[]{errMsg});
				if(errMsg.has("status_code")) {
					int errorCode = Integer.parseInt(errMsg.optString("status_code"));
					// Errors other than 4510 and the life-cycle negate code go back to the caller
					// without a negate log.
					if (errorCode != 4510 && errorCode != APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()) {
						return errMsg;
					}
					try {
						//Add more info in the exception message for the particular scenario if SSP sends mails as new request if reply to already closed/resolved request as new option is enabled.
						if(requestMail.parentId != null && operation == EntityOperation.ADD && "New".equals(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption())) {
							DataObject dobj = WorkOrderUtil.getInstance().getDataObjectForTable("WorkOrder", "WORKORDERID", requestMail.parentId.toString());
							if(!dobj.isEmpty() && incomingMail.userId != null && incomingMail.userId.equals(dobj.getFirstValue("WorkOrder","REQUESTERID"))) {
								String errorMsg = errMsg.optString("message") + ". " + "\nMail as reply to requestID: "+requestMail.parentId+" which has to get created as new ticket based on SSP settings, failed.";//No I18N
								errMsg.putOpt("message",errorMsg);//No I18N
							}
						}
					}catch(Exception e){
						logger.log(Level.WARNING,"Couldn't find WorkOrder details for workorderID: "+requestMail.parentId);
					}
					// 4510 and life-cycle negate failures are written to the system log as negate
					// actions before the error object is returned.
					handleAPINegateResponse("MAIL_FETCHING", errMsg, logType, operation.toString());
					return errMsg;
				}
			}
		}catch(Exception e){
			// An exception here gives null, which callers read as success.
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in handleAPICallForMailOperation");
			return null;
		}
		return null;
	}
	
	/**
	 * Returns a copy of the queue list without groups whose site is inactive; groups without a
	 * site are kept, and lookup errors leave the remaining groups in the copy.
	 */
	private ArrayList<Long> removeInactiveSiteGroups(ArrayList<Long> queueList) throws Exception {
		// The original list is iterated while removals go to the copy, so indexes in the loop
		// never shift.
		ArrayList<Long> activeGrpList= (ArrayList<Long>)queueList.clone();
		try {
			if (queueList != null && queueList.size() > 0) {
				int i;
				logger.log(Level.INFO, "Group Ids formed from mail headers : {0}", new Object[]{queueList});
				for (i = 0; i < queueList.size(); i++) {
					Long groupId = queueList.get(i);
					Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);
					if (siteId != null) {
						if (!ServiceDeskUtil.getInstance().isActiveSite(siteId)) {
							activeGrpList.remove(groupId);
						}
					}
				}
				logger.log(Level.INFO, "List after removing inactive group ids : {0}", new Object[]{activeGrpList});
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to remove inactive site groups from list");
			e.printStackTrace();
		}
		return activeGrpList;
	}

	/**
	 * Links the new request to the mail's Message-ID in WO_TO_MESSAGEID; a failure is only logged,
	 * and replies to that mail then cannot thread by header.
	 */
	public void populateMessageID(Long woID,IncomingMail incomingMail) throws Exception {
		try {
			DataObject woMsgIdDO = DataAccessUtil.getInstance().constructDataObject();
			Row woMessageIdRow = new Row("WO_TO_MESSAGEID");
			woMessageIdRow.set("WORKORDERID", woID);
			woMessageIdRow.set("MESSAGEID", incomingMail.getMessageId()); //NO I18N
			woMsgIdDO.addRow(woMessageIdRow);
			ResourcesUtil.getInstance().add(woMsgIdDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured while adding messageId for Request {0}  ##### {1}", new Object[]{woID,e});
		}
	}
	
	
	
	/**
	 * Writes a negate entry to the system log with the error message and a code chosen from the
	 * operation name; errors while logging are printed and ignored.
	 */
	public void handleAPINegateResponse(String module,JSONObject errMsg,String logType,String operation) throws Exception {
		try{
				int errorCode;
				// The name is lower-cased first, so "ADD" gives 1, "update" gives 2, "Delete"
				// gives 3 and any other name gives 4.
				switch (operation.toLowerCase()){
					case "add":{
						errorCode = 1;
						break;
					}
					case "update":{
						errorCode = 2;
						break;
					}
					case "delete":{//No I18N
						errorCode = 3;
						break;
					}
					default:{
						errorCode = 4;
					}
				}
				logger.log(Level.INFO, "Operation : {0} : {1} ", new Object[]{operation, errMsg.optString("message")});
				ServiceDeskUtil.getInstance().populateSystemLog(module, logType, errMsg.optString("message"), "Negate Action", 1, errorCode);
			}catch(Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO,"Exception while constructing negate response for API call");
			}
		}

	/**
	 * Adjusts a request's data so its site and queue fit both the sender and the queue's site. The
	 * request takes the requester's site when one is set; a technician moves it to the queue's
	 * site when allowed to. Otherwise the queue row is deleted when the sender cannot reach that
	 * site or has no site privileges. The same data object is returned.
	 */
	private DataObject checkQueueCompatibility(DataObject workorderDO, Long queueID, Long userID) throws Exception {
		boolean isTech = false;
		Long reqSiteID = null;
		isTech = ServiceDeskUtil.getInstance().getUserType(userID).equalsIgnoreCase("Technician");
		reqSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userID);

		DataObject queue_do = QueueUtil.getInstance().getAllQueuesDO(Long.valueOf("-1"));
		Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, 0);
		// Starts at -1 so an unknown queue is handled like a queue with a site; only a found queue
		// row with a null SITEID takes the no-site branch.
		Object queueSite = -1;
		if (queue_do != null) {
			Row queue_row = queue_do.getRow("QueueDefinition", crit);
			if (queue_row != null) {
				queueSite = (Long) queue_row.get("SITEID");
			}
		}
		if (queueSite != null) {
			// for group with site id
			if (workorderDO != null && workorderDO.containsTable("WorkOrder") && (reqSiteID != null && reqSiteID != -1)) {
				// if yes,place workorder under requester site
				workorderDO.set("WorkOrder", "SITEID", reqSiteID);
			}
			if (isTech) {
				// specific technician has access to specific site only.
				ArrayList techSiteList = ServiceDeskUtil.getInstance().getTechSiteIDs(userID);
				// A technician who works in the queue's site has the request moved there;
				// otherwise the queue assignment is removed.
				if (techSiteList.contains(queueSite)) {
					workorderDO.set("WorkOrder", "SITEID", queueSite);
				} else {
					if (workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")) {
						logger.log(Level.INFO, "Mail sent to group for which technician has no privileges, so dropping queue setting");
						Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), queueID, 0);
						workorderDO.deleteRows("WorkOrder_Queue", crit2);
					}
				}
			} else {
				// requester has access to specific site only.
				// check if requester has access to it or is it's reference
				// sites.if not remove queue.
				if (reqSiteID == null || reqSiteID == -1) {
				} else if (!reqSiteID.equals(queueSite)) {
					// For a requester outside the queue's site the queue is kept only when the
					// referred site equals the queue's site. For example requester site 10 and
					// queue site 20 keep the queue only if the referred site is 20.
					Long referSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSiteID, new Integer(4));
					if (referSite != null && referSite.equals(reqSiteID)) {
						if (workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")) {
							logger.log(Level.INFO, "Mail sent to group for which requester has no privileges, so dropping queue setting");
							Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), queueID, 0);
							workorderDO.deleteRows("WorkOrder_Queue", crit2);
						}
					} else if (referSite == null || (referSite != null && !referSite.equals(queueSite))) {
						if (workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")) {
							logger.log(Level.INFO, "Mail sent to group for which requester has no privileges, so dropping queue setting");
							Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), queueID, 0);
							workorderDO.deleteRows("WorkOrder_Queue", crit2);
						}
					}
				}
			}
		} else if (queueSite == null) {
			// No-site queue: the request goes under the requester's site when it has one.
			if (workorderDO != null && workorderDO.containsTable("WorkOrder") && (reqSiteID != null && reqSiteID != -1)) {
				workorderDO.set("WorkOrder", "SITEID", reqSiteID);
			}
			if (isTech) {
				List<Long> referSites = MSPFactory.getMSPDeskUtil().getTechReferSites(userID, 4);
				// Technicians allowed to see requests outside any site, see associated account
				// data, or with all-site access keep the queue; a single referred site, or failing
				// that a single account referred site, becomes the request's site, while several
				// leave the site as set.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userID) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedAccountData", userID) || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(userID)) {
					if (referSites.size() > 1) {
						logger.log(Level.INFO, "Mail sent to default group by technician.Technician has more than one refer site so placing it under his site");
					} else if (referSites.size() == 1) {
						logger.log(Level.INFO, "Mail sent to default group by technician.Technician has only one refer site so placing it under that site");
						if (workorderDO != null && workorderDO.containsTable("WorkOrder")) {
							workorderDO.set("WorkOrder", "SITEID", referSites.get(0));
						}
					} else {
						logger.log(Level.INFO, "Mail sent to default group by technician.Technician has no refer site associated to him so checking under his associated account");
						List<Long> accReferSites = MSPFactory.getMSPDeskUtil().getTechAccountReferSites(userID, 4);
						if (accReferSites.size() > 1) {
							logger.log(Level.INFO, "Mail sent to default group by technician.Technician has more than one refer site under his associated account so placing it under his site");
						} else if (accReferSites.size() == 1) {
							logger.log(Level.INFO, "Mail sent to default group by technician.Technician has only one refer site under his associated account so placing it under that site");
							if (workorderDO != null && workorderDO.containsTable("WorkOrder")) {
								workorderDO.set("WorkOrder", "SITEID", accReferSites.get(0));
							}
						}
					}
				} else {
					// Technicians without those roles lose the queue assignment.
					if (workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")) {
						logger.log(Level.INFO, "Mail sent to default group by technician.Technician has no refer site privileges so dropping queue setting");
						Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), queueID, 0);
						workorderDO.deleteRows("WorkOrder_Queue", crit2);
					}
				}
			} else {
				// A requester with a referred site loses the queue assignment; one with no
				// referred site keeps it.
				Long referSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSiteID, new Integer(4));
				if (referSite != null) {
					logger.log(Level.INFO, "Mail sent to default group by requester to which he has no access.So placing it under his site and dropping queue setting");
					if (workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")) {
						Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), queueID, 0);
						workorderDO.deleteRows("WorkOrder_Queue", crit2);
					}
				}
			}
		}
		return workorderDO;
	}
	
	/**
	 * Picks a default asset for a new request from the requester's assets when automatic resource
	 * assignment is on and assets may be set; errors are logged and the request goes on without an
	 * asset.
	 */
	private void setAssetForRequestAdd(WorkOrder woBean, Long requesterID) throws Exception {
		try{
			Long assetId = null;
			if(HdServiceDeskUtil.getInstance().autoResourceAssignEnabled() && WorkOrderUtil.getInstance().canSetAsset()){
				Hashtable<Long,String> userAssets = AssetUtil.getInstance().getAssetsByUser(requesterID);
				if(userAssets != null && userAssets.size()>0){
					Iterator<Long> ids = userAssets.keySet().iterator();
					// Takes the first key a Hashtable yields, and Hashtable defines no iteration
					// order, so with several assets the one chosen is not fixed.
					assetId = (Long)ids.next();
				}           
			}
			if(assetId != null){
				JSONObject asset = new JSONObject();
				asset.put("id",assetId);
				JSONArray assetArray = new JSONArray();		    
				assetArray.put(asset);
				// Stored as an "assets" array holding one object with the asset id.
				woBean.put("assets",assetArray);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception occurred inside setAssetForRequestAdd method");
			e.printStackTrace();
		}
	}
}
