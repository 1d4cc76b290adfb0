/*
 * Processes reply emails to approval notifications by finding the approval each reply answers and
 * applying an action predicted from the reply text. handleMailObject is the entry point:
 * getApprovalId runs the query from getSelectQuery to turn the reply headers into a map of
 * approval details, and every later step reads that map. The mail then passes a validation check,
 * the Zia prediction service classifies the reply text, and processApproval applies the predicted
 * action to a request, change, release, purchase order or purchase request. Mails that cannot be
 * tied to an approval, are flagged as bounced, arrive while the Zia action is disabled, or come
 * from a resigned approver (checked only when approval actions require login) go to the default
 * handler. Acknowledgement mails all go through sendApprovalAcknowledgement, which fills
 * placeholders in a stored notification template.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * One eagerly built instance is shared by all callers. It holds no per-mail state, so each call
 * works only from its arguments and from database lookups.
 */
public class ApprovalMailHandler {
    
    private static Logger logger = Logger.getLogger(ApprovalMailHandler.class.getName());
    /**
     * Created when the class loads. The constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static ApprovalMailHandler aprHandler = new ApprovalMailHandler();    
    private DefaultMailHandler defaultHandler;

    /**
     * Captures the shared DefaultMailHandler, which is the fallback for every mail this handler
     * declines.
     */
    private  ApprovalMailHandler () {
        defaultHandler = DefaultMailHandler.getInstance();
    }

    /**
     * Returns the single shared handler, so all callers share the same default-handler reference.
     */
    public static ApprovalMailHandler getInstance () {
        return aprHandler;
    }

    /**
     * Entry point for one incoming reply. A MailException from the default handler is rethrown to
     * the caller. Any other exception is logged at INFO and swallowed, so a mail that fails midway
     * is neither acted on nor forwarded.
     */
    public void handleMailObject (IncomingMail incomingMail) throws MailException {
        try{
            logger.log(Level.INFO, "ApprovalMailHandler handlemailobject called");
            //Code for handling Auto reply mails 
            Boolean isActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
            Boolean isBouncedMail = incomingMail.isBouncedMail;
            // Each condition logs its own reason. When both hold, both messages are written before
            // the mail is handed off once.
            if (isActionEnabled == false || isBouncedMail==true ) {   
                if(isActionEnabled==false) {
                    logger.log(Level.INFO, "Approval Action by Zia is disabled. Hence forwarded to default handler to proceed ");    
                }
                if(isBouncedMail==true) {
                    logger.log(Level.INFO, "The reply mail received for approval process is a Bounced/Auto-generated one, so Approval Prediction using ZIA will not take place!");    
                }                                                                                  
                // removeApprovalLink is called on the mail before the default handler sees it. The
                // same order is used at the end of this method.
                MailAPI.getInstance().removeApprovalLink(incomingMail);                          
                defaultHandler.handleMailObject(incomingMail);           
                return;
            }

             //Code for handling Auto reply mails Ends

            HashMap validationResult = new HashMap();
            // Both maps start empty. validationResult stays empty for Change and Release, which
            // have no validation branch below, and for purchase modules whose details map comes
            // back empty. In all those cases the flow goes straight on to prediction.
            HashMap poApprovalMap = new HashMap();

            //To Get the Approval Id and other details
            HashMap approvalMap = this.getApprovalId(incomingMail);

           //To Find approver is exists or not 
           Boolean isApproverExists  = true;
           // Boolean.valueOf is true only for the text "true", ignoring case. Any other value,
           // including null, leaves the resigned-approver check off and isApproverExists true.
           Boolean isLoginApprovalEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"));
           if(isLoginApprovalEnabled) { 
              // Reads the STATUS of the SDUser row whose USERID equals the approverId taken from
              // the header lookup.
              Criteria usercrit = new Criteria(Column.getColumn("SDUser", "USERID"),approvalMap.get("approverId"),0);
              String userStatus = (String) DBUtilities.getInstance().getResultObject("SDUser", usercrit, "STATUS");
              // Only a status equal to RESIGNED, ignoring case, marks the approver as missing. The
              // mail then skips prediction and goes to the default handler at the end.
              if(userStatus.equalsIgnoreCase("RESIGNED")) {
                  isApproverExists = false;
                }
           
           }   
           logger.log(Level.FINE, "isapprover available::"+isApproverExists);
            String module = ""; 
            Long approverId = null;
            // The sender address is the recipient of every acknowledgement sent from this method.
            String fromAddress = incomingMail.getFromAddress();
            // Proceeds only when the header lookup found an approval id and the approver was not
            // marked resigned. An empty map falls through to the default handler. It is empty when
            // there is no reply header, no matching message id, or a lookup error.
            if(approvalMap.size() > 0 && approvalMap.get("approvalid")!=null && isApproverExists) {
                 module = (String) approvalMap.get("module");
                 Long approvalId = (Long) approvalMap.get("approvalid");    

                String content= incomingMail.htmlContent;
                // The text that MailAPI derives from the HTML body is used three ways: as the
                // validation comment, as the prediction query, and as the stored prediction
                // content.
                String mailcontent = MailAPI.getInstance().getCurrentMailContent(content);
                if(module != null && "Request".equalsIgnoreCase(module) ) {
                        // For requests, the approval id, module, reply text and entity id go into
                        // an ApprovalBean for validateApprovalDetails. A non-empty result is
                        // treated as a reason not to act.
                        ApprovalBean approvalForm = new ApprovalBean();
                        approvalForm.setApprovalId(String.valueOf(approvalId));
                        approvalForm.setModule(module);
                        approvalForm.setComment(mailcontent);
                        approvalForm.setEntityId(String.valueOf(approvalMap.get("entityId")));
                        approverId = approvalForm.getApproverId();
                        validationResult = ApprovalUtil.getInstance().validateApprovalDetails(approvalForm);   
                        
                }
                // For purchase orders, the PO approval details map supplies the level, entity,
                // approver and oboApprId passed to validatePOApproval. The approverId set here is
                // also used for any acknowledgement.
                if(module != null && "PurchaseOrder".equalsIgnoreCase(module) ) {
                        poApprovalMap = POUtil.getInstance().getPOApprovalDetailsMap(approvalId);
                        if (poApprovalMap.size() > 0) {
                            Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
                            Long associatedEntityId = (Long) poApprovalMap.get("EntityId"); 
                            approverId = (Long) poApprovalMap.get("ApproverId");
                            Long oboApproverId = (Long)poApprovalMap.get("oboApprId");
                            validationResult = POUtil.getInstance().validatePOApproval(approvalLevelId, associatedEntityId, approverId,oboApproverId);   
                            
                        } 
                }
                 // Purchase requests follow the same pattern but are validated through
                 // PurchaseRequestRepository, with null as the fourth argument and the
                 // default-locale resource bundle.
                 if(module != null && "PurchaseRequest".equalsIgnoreCase(module) ) {
                    poApprovalMap = POUtil.getInstance().getPurchaseApprovalDetailsMap(approvalId);
                    if (poApprovalMap.size() > 0) {
                        Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
                        Long associatedEntityId = (Long) poApprovalMap.get("EntityId"); 
                        approverId = (Long) poApprovalMap.get("ApproverId");
                        Long oboApproverId = (Long)poApprovalMap.get("oboApprId");
                        PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
                        SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                        validationResult = prRepository.validatePRApproval(associatedEntityId, approvalLevelId,approverId,null,bnd);   
                        
                    } 
                 }
                // A non-empty validation result ends processing. Setting current_action makes
                // sendApprovalAcknowledgement put the validation status text into
                // $ApprovalActionStatus, and the AlreadyApprovedAcknowledgement template is mailed
                // instead of any action being taken.
                if(!validationResult.isEmpty()) {
                  approvalMap.put("current_action", "actiontaken");
                  handleValidationErrors(validationResult,fromAddress,approverId,approvalMap);
                  return;
                }
                else {
                   String approvalActionInfo = null;

                   logger.log(Level.INFO, "Approval action is not yet taken. Approval by Zia starts");
                   AIModuleDAO.getInstance().getModule("general","approvalprediction");
                   logger.log(Level.FINE, "approval query started::with mailcontent::{0}",mailcontent);
                   QueryParameter qrParameter=new QueryParameter();
                   qrParameter.setActionName("approvalprediction").setQueryString(mailcontent);
                   // The reply text is sent as the query string of an approvalprediction request.
                   // org.json's getString throws if the response has no prediction key, and the
                   // generic catch below then logs that exception.
                   JSONObject predictionResult = ZiaOperationHandler.getInstance().queryData(qrParameter);
                   approvalActionInfo= predictionResult.getString("prediction");
           
                   if(approvalActionInfo != null) {
                        
                        // Module, approval id and entity id are read again from the map to build
                        // the properties that record this prediction against the approval.
                        module = (String) approvalMap.get("module");
                        approvalId = (Long) approvalMap.get("approvalid");
                        Long entityId = (Long) approvalMap.get("entityId");
                        Properties appProperties = new Properties();
                        appProperties.put("module",module);
                        appProperties.put("entityId",entityId);
                        appProperties.put("approvalId",approvalId);
                        appProperties.put("content",mailcontent);
                        appProperties.put("prediction",approvalActionInfo);

                        // The prediction is stored and logged-in technicians are notified before
                        // the outcome is checked. An "Unable to predict" result is therefore also
                        // recorded and announced.
                        AIUtil.setApprovalPrediction(appProperties);

                        logger.log(Level.INFO, "Zia predict the approval action as {0}", new Object[]{approvalActionInfo});
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", (Long) approvalMap.get("entityId"));
                        messageJson.put("module", module);
                        messageJson.put("action", "approvalprediction");
                        AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_performed");

                         // "Unable to predict", compared ignoring case, is the only result that
                         // blocks action. The approver gets the ApprovalZiaActionAcknowledgement
                         // template, and every other prediction string is handed to
                         // processApproval.
                         if (approvalActionInfo.equalsIgnoreCase("Unable to predict")) {
                            logger.log(Level.INFO, "Zia could not predict the approval action. Acknowledgement mail sent to the approver.");
                            sendUnknownAcknowledgement(fromAddress,approverId,approvalMap);
                            return;
                         }
                                    // processApproval runs getApprovalId on the mail again rather
                                    // than reusing approvalMap, so the header lookup query runs
                                    // twice for each predicted mail.
                                    processApproval(approvalActionInfo, mailcontent, incomingMail);
                   }
                   // Returns whether or not a prediction was applied, so a mail that reached
                   // prediction is never forwarded to the default handler.
                   return;
               }
                
            }
           // Reached when the header lookup gave no approval id or the approver is resigned. Only
           // the log message differs; the mail is handed off the same way.
           if(!isApproverExists) { 
               logger.log(Level.INFO, "Seems that the approver is not available in the application. Hence forwarded to default handler to proceed ");
           }
            else {
               logger.log(Level.INFO, "Unable to get approval details from the mail. Hence forwarded to default handler to proceed ");
            }
            MailAPI.getInstance().removeApprovalLink(incomingMail);
            defaultHandler.handleMailObject(incomingMail);
            return;
            
        }
        catch(MailException me){
            // Rethrown unchanged so that failures raised by the default handler reach the caller
            // instead of being logged here.
            throw me;
        }
        catch(Exception e){
            // Every other failure stops here. Because the exception is swallowed, the mail is not
            // passed to the default handler.
            logger.log(Level.INFO, "Exception occurs while processing approvaL from mail {0} ",e);
        }
    }

    /**
     * Applies an approval action to the entity behind the reply and acknowledges it to the sender.
     * All exceptions are caught, logged and printed, so the caller cannot tell whether the action
     * succeeded, and a failed action sends no acknowledgement.
     */
    public void processApproval(String approvalAction,String comments , IncomingMail incomingMail) {

        try {
            // Takes the approval details from the mail headers again, so a mail whose headers do
            // not resolve is silently ignored.
            HashMap approvalMap = this.getApprovalId(incomingMail);
            String fromAddress = incomingMail.getFromAddress();
            if(approvalMap.size() > 0 && approvalMap.get("approvalid")!=null) {
                // Stored so the acknowledgement can fill $ApprovalStatus and, with no
                // current_action set, $ApprovalActionStatus.
                approvalMap.put("ApprovalAction",approvalAction); 
                String module = (String) approvalMap.get("module");
                Long approvalId = (Long) approvalMap.get("approvalid");
                // Request is matched ignoring case, but Change and Release must match exactly.
                // getApprovalId writes these module names in exactly these spellings.
                if("Request".equalsIgnoreCase(module) || "Change".equals(module) || "Release".equals(module)) {
                        ApprovalBean approvalForm = new ApprovalBean();
                        approvalForm.setApprovalId(String.valueOf(approvalId));
                        approvalForm.setModule(module);
                        approvalForm.setApprovalAction(approvalAction); 
                        approvalForm.setComment(comments);
                        approvalForm.setIsFromZia(true);
                        // The level id, entity id and approver id come from the header lookup map,
                        // not from the bean. The bean supplies only the isFromZia flag passed as
                        // the last argument.
                        ChangeOldUIUtil.getInstance().takeApprovalAction(approvalId, (Long) approvalMap.get("approvalLevelId"),(Long) approvalMap.get("entityId"),approvalAction, comments,(Long) approvalMap.get("approverId"),module ,  approvalForm.isFromZia() );
                        // Only Change actions reset the change-management thread-local state after
                        // the action is taken.
                        if("Change".equals(module))
                        ChangeManagementUtil.getInstance().resetThreadLocal();
                        // The acknowledgement recipient is the mail sender, and the approver id
                        // used for localisation comes from the bean.
                        sendSuccessAcknowledgement(fromAddress,approvalForm.getApproverId(),approvalMap);
                }
                else  if("PurchaseOrder".equalsIgnoreCase(module) || "PurchaseRequest".equalsIgnoreCase(module) ) {
                    // The purchase modules skip the shared approval call. They update status
                    // through their own PO or PR paths, using the level, entity and approver from
                    // the purchase approval details maps.
                    POUtil poUtil = POUtil.getInstance();
                    if ("PurchaseOrder".equalsIgnoreCase(module)) {
                        HashMap poApprovalMap = poUtil.getPOApprovalDetailsMap(approvalId);
                       if (poApprovalMap.size() > 0) {
                            Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
                            Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
                            Long approverId = (Long) poApprovalMap.get("ApproverId");
                            String approvalStatus = null;
                            String mailSubject = null;
                            // The comparison is case-sensitive. Only the exact string Approve
                            // gives Approved; every other action value gives Rejected and the
                            // rejected-notification template.
                            if ("Approve".equals(approvalAction)) {
                                approvalStatus = "Approved";
                                // The subject is the first element of the notification content
                                // produced for the purchase order's details.
                                mailSubject = NotificationFactory.getInstance().getNotificationContent("POApprovedNotification",poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
                            } else {
                                approvalStatus = "Rejected";
                                mailSubject = NotificationFactory.getInstance().getNotificationContent("PORejectedNotification",poUtil.getPurchaseOrderDetails(associatedEntityId))[0];
                            }
                            if(mailSubject != null){
                                mailSubject = mailSubject.replaceAll("\\$Link",ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseOrder.do?module=view&poID="+associatedEntityId);
                            }
            
                            // The approver address list's string form has its first and last
                            // characters removed. A list-style string such as [A, B] becomes A, B,
                            // and [] becomes an empty string.
                            String notifyEmailIds = poUtil.getPOApproverMailIDs(associatedEntityId, approvalLevelId).toString();
                            notifyEmailIds = notifyEmailIds.substring(1, (notifyEmailIds.length() - 1));
                            String ownerMailId = poUtil.getPOOwnerMailID(associatedEntityId.toString());
                            // The owner's address is appended after a comma only if it is not
                            // blank and is not already a substring of the joined list.
                            if(ownerMailId != null && !ownerMailId.trim().equals("")) {
                                if(!notifyEmailIds.contains(ownerMailId)) {
                                    notifyEmailIds += ","+ownerMailId;
                                }
                            }
                            // Tags this status change with the ZIA mode so the update is
                            // attributed to the prediction.
                            String mode = "ZIA";
                            // The acknowledgement below is sent only after updatePOStatus returns.
                            // If the update throws, the outer catch logs it and no acknowledgement
                            // goes out.
                            poUtil.updatePOStatus(associatedEntityId, approvalStatus, null, approverId, comments, notifyEmailIds, mailSubject, ServiceDeskUtil.getInstance().getScheme(), true,approvalLevelId, null,mode);
                            sendSuccessAcknowledgement(fromAddress,approverId,approvalMap);
                        }
                     } else if("PurchaseRequest".equalsIgnoreCase(module)) {
                        // For purchase requests, the form object carries the entity, approver,
                        // level, reply text and subject into updatePRStatus.
                        HashMap poApprovalMap = poUtil.getPurchaseApprovalDetailsMap(approvalId);
                        if(poApprovalMap.size() > 0) {
                            Long approvalLevelId = (Long) poApprovalMap.get("ApprovalLevel");
                            Long associatedEntityId = (Long) poApprovalMap.get("EntityId");
                            Long approverId = (Long) poApprovalMap.get("ApproverId");
                            SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                            PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
                            String approvalStatus = null;
                            // The approver's user name and the entity id are the two parameters of
                            // the approved or rejected subject resource strings.
                            String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
                            PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                            formObj.setRequestId(associatedEntityId);
                            formObj.setApproverId(approverId);
                            formObj.setApprovalLevel(approvalLevelId);
                            formObj.setDescription(comments);
                            // As for purchase orders, only the exact string Approve gives
                            // Approved; any other action is recorded as Rejected.
                            if ("Approve".equals(approvalAction)) {
                                approvalStatus = "Approved";
                                formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.approvedby.subject",new String[] {associatedEntityId.toString(),approverName}));
                            } else {
                                approvalStatus = "Rejected";
                                formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject",new String[] {associatedEntityId.toString(),approverName}));
                            }

                            // The addresses of approvers who have not yet approved at this level
                            // go through the same bracket-stripping step as the PO list.
                            String notifyEmailIds = new PurchaseRepository().getUnApprovedApproverMailIds(associatedEntityId,approvalLevelId).toString();
                            notifyEmailIds = notifyEmailIds.substring(1, (notifyEmailIds.length() - 1));
                            String ownerMailId = prRepository.getPROwnerMailID(associatedEntityId);
                            // Unlike the PO branch, only a null owner address is skipped here.
                            // Duplicates are avoided with a substring search on the joined list.
                            if (ownerMailId != null) {
                                if (notifyEmailIds.indexOf(ownerMailId) == -1) {
                                    notifyEmailIds += "," + ownerMailId;
                                }
                            }
                            // Mail notification is enabled with the assembled address list, and
                            // the action mode is tagged ZIA before the status update.
                            formObj.setMailIds(notifyEmailIds);  
                            formObj.setEnableMailNotify(true);
                            formObj.setApprovalActionMode("ZIA");
                            // The status change is applied through the PurchaseRequest factory
                            // before the success acknowledgement is sent.
                            new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj, approvalStatus);
                            sendSuccessAcknowledgement(fromAddress,approverId,approvalMap);
                        }
                     }
                }
            }
        }
        catch(Exception ex) {
            // Logs and prints the failure. Because of the ordering above, any exception in the
            // status update means no acknowledgement is sent.
            logger.log(Level.INFO, "Exception occurs while updating approvaL action mail {0} ",ex);
            ex.printStackTrace();
        }
    }

   /**
    * Builds the approver's web link for an approval, starting from the scheme and web URL. Module
    * names are matched ignoring case, and any module other than the five handled returns an empty
    * string.
    */
   public String getApprovalLink(Row row,String module,Long entityId) {
     // url is assigned only at the end of each branch. An exception before that returns the empty
     // string from the catch.
     String url="";
        try {
           StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
           // Request, change and release links end with the approval key and the approver's user
           // id. Purchase links instead carry the approval id and the key.
           if(module.equalsIgnoreCase("request") || module.equalsIgnoreCase("change")|| module.equalsIgnoreCase("release")) {
                 String key = (String)row.get("APPROVAL_KEY");
                 String email = (String)row.get("EMAIL");
                 // The user id is looked up by the EMAIL column of the ApprovalDetails row.
                 Long userid = UserAdminUtil.getInstance().getUserId(email);
                 if(module.equalsIgnoreCase("request")) {
                      link.append("/approval/Approve.jsp?ITEMID=").append(entityId).append("&woID=").append(entityId).append("&MODULE=").append(module);
                 } else if(module.equalsIgnoreCase("release")){
                      link.append("/ui/releases?entity_id=").append(entityId).append("&mode=detail");
                 } else {
                      link.append("/sd/ChangeDetails.sd?CHANGEID=").append(entityId).append("&MODULE=Change");
                 }
                 // When a helpdesk is set on the current thread, its value is added as PORTALID
                 // before KEY and the other trailing parameters.
                 if(MDHThreadLocal.getHelpdesk() != null){
                     link.append("&PORTALID="+ MDHThreadLocal.getHelpdesk());
                 }
                 // For request 7 called with module Request, this gives
                 // .../approval/Approve.jsp?ITEMID=7&woID=7&MODULE=Request, then any PORTALID,
                 // then &KEY=key&USERID=id.
                 url = link.toString()+"&KEY="+key+"&USERID="+userid;
            }
            // Purchase request links point to PRApproval with the entity id, the APPROVALID from
            // the row, and module=get.
            if(module.equalsIgnoreCase("purchaserequest")) {
                 String key = (String)row.get("APPROVAL_KEY");
                 Long approvalId = (Long)row.get("APPROVALID");
                 link.append("/PRApproval?id=").append(entityId).append("&approval_id="+approvalId).append("&module=get");
                 if(MDHThreadLocal.getHelpdesk() != null){
                     link.append("&PORTALID="+ MDHThreadLocal.getHelpdesk());
                 }
                 url = link.toString()+"&KEY="+key;
            }
            // Purchase order links have the same shape as purchase request links but point to
            // POApproval.
            if(module.equalsIgnoreCase("purchaseorder")) {
                 String key = (String)row.get("APPROVAL_KEY");
                 Long approvalId = (Long)row.get("APPROVALID");
                 link.append("/POApproval?id=").append(entityId).append("&approval_id="+approvalId).append("&module=get");
                 if(MDHThreadLocal.getHelpdesk() != null){
                     link.append("&PORTALID="+ MDHThreadLocal.getHelpdesk());
                 }
                 url = link.toString()+"&KEY="+key;
            }
               // Each branch overwrites url only when its module matches. The five names are
               // distinct, so at most one branch sets it.
               return url;
            }catch(Exception e) {
                // A failure while building the link is not logged. The caller simply gets whatever
                // url held, which is an empty string unless a branch had already finished.
                return url;
            } 
   }

    /**
     * Resolves a reply mail to its approval. The result map holds module, approvalid, entityId,
     * approvalLevel, approverId, approvalLink and helpdeskUrl, plus approvalLevelId for the
     * request, change and release modules and customId for purchase orders. The map is empty when
     * nothing matches or the lookup fails.
     */
    public   HashMap getApprovalId(IncomingMail incomingMail) {
        HashMap approvalMap = new HashMap();
        String inreplyTo = incomingMail.getInReplyTo();
        String referencesHeader = incomingMail.getReferencesHeader();
                // In-Reply-To is preferred. The whole References header is used as the match value
                // only when In-Reply-To is null, without being split into its separate message
                // ids.
                String replyId = ((inreplyTo != null) ? inreplyTo : referencesHeader);

        if(replyId != null) {
           
            try{
                // The query matches the reply id against stored outgoing approval message ids.
                SelectQueryImpl sql = getSelectQuery(replyId);

                DataObject daob = DataAccessUtil.getInstance().get(sql);
                // The module is decided by which level table the result contains, checked in the
                // order Request, Change, Release, PurchaseOrder, PurchaseRequest. The first table
                // found wins.
                if( !daob.isEmpty() && daob.containsTable("Approval_Messageid")) {
                   // The level id, level number, approver id and link all come from the single row
                   // of each table that getRow returns.
                   if(daob.containsTable("Request_ApprovalLevel")) {
                        Long entityId = (Long) daob.getRow("Request_ApprovalLevel").get("EntityID");
                        approvalMap.put("module","Request");
                        approvalMap.put("approvalid",(Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId",entityId);
                        approvalMap.put("approvalLevelId",daob.getRow("Request_ApprovalLevel").get("LevelID"));
                        approvalMap.put("approvalLevel",daob.getRow("ApprovalLevel").get("level"));
                        approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("approvalLink",getApprovalLink(daob.getRow("ApprovalDetails"),"Request",entityId));
                        // helpdeskUrl differs per module: WorkOrder.do for requests,
                        // ChangeDetails.do for changes, ui/releases for releases, PurchaseOrder.do
                        // for purchase orders and PurchaseRequest.do for purchase requests.
                        approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID="+entityId);
                    } 
                    else if(daob.containsTable("Change_ApprovalLevel")) {
                        Long entityId = (Long) daob.getRow("Change_ApprovalLevel").get("EntityID");
                        approvalMap.put("module","Change");
                        approvalMap.put("approvalid",(Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId",entityId);
                        approvalMap.put("approvalLevelId",daob.getRow("Change_ApprovalLevel").get("LevelID"));
                        approvalMap.put("approvalLevel",daob.getRow("ApprovalLevel").get("level"));
                        approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("approvalLink",getApprovalLink(daob.getRow("ApprovalDetails"),"Change",entityId));
                        approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ChangeDetails.do?CHANGEID="+entityId);
                    }
                    else if(daob.containsTable("ReleaseApprovalLevel")) {
                        Long entityId = (Long) daob.getRow("ReleaseApprovalLevel").get("EntityID");
                        approvalMap.put("module","Release");
                        approvalMap.put("approvalid",(Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId",entityId);
                        approvalMap.put("approvalLevelId",daob.getRow("ReleaseApprovalLevel").get("LevelID"));
                        approvalMap.put("approvalLevel",daob.getRow("ApprovalLevel").get("level"));
                        approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("approvalLink",getApprovalLink(daob.getRow("ApprovalDetails"),"Release",entityId));
                        approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/releases?entity_id="+entityId+"&mode=detail");
                    }
                    else if(daob.containsTable("Purchase_ApprovalLevel") ) {
                        // Purchase orders also read POCUSTOMID, which is parsed into a Long for
                        // customId. The acknowledgement subject shows this custom id instead of
                        // the entity id.
                        Long entityId = (Long) daob.getRow("Purchase_ApprovalLevel").get("EntityID"); 
                        String customID = (String)daob.getRow("PurchaseOrder").get("POCUSTOMID");
                        approvalMap.put("module","PurchaseOrder");
                        approvalMap.put("approvalid",(Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId",entityId);
                        approvalMap.put("customId",new Long(customID));
                        // The level is read as an Integer and stored as a Long. Neither purchase
                        // branch stores approvalLevelId.
                        approvalMap.put("approvalLevel",new Long(((Integer)daob.getRow("ApprovalLevel").get("level")).intValue()));
                        approvalMap.put("approvalLink",getApprovalLink(daob.getRow("ApprovalDetails"),"PurchaseOrder",entityId));
                        approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseOrder.do?module=view&poID="+entityId);
                    } 
                    else if( daob.containsTable("PR_ApprovalLevel")) {
                        // Purchase requests store the same keys as purchase orders except
                        // customId.
                        Long entityId = (Long) daob.getRow("PR_ApprovalLevel").get("EntityID");
                        approvalMap.put("module","PurchaseRequest");
                        approvalMap.put("approvalid",(Long) daob.getRow("Approval_Messageid").get("APPROVALID"));
                        approvalMap.put("entityId",entityId); 
                        approvalMap.put("approvalLevel",new Long(((Integer)daob.getRow("ApprovalLevel").get("level")).intValue()));
                        approvalMap.put("approvalLink",getApprovalLink(daob.getRow("ApprovalDetails"),"PurchaseRequest",entityId));
                        approvalMap.put("approverId",daob.getRow("ApprovalDetails").get("APPROVERID"));
                        approvalMap.put("helpdeskUrl",HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseRequest.do?task=viewPR&requestId="+entityId+"&sectionLoad=false");
                    }
                }
            } catch(Exception e) {
                // Any failure is only logged with the reply id, and whatever the map holds at that
                // point is returned.
                logger.log(Level.INFO, " Exception occurs while getting approvaId from Inreplyto - {0} .   ###   {1}", new Object[]{replyId, e});
            }
        }
        // Returns an empty map when the mail carries neither reply header.
        return approvalMap;    
    }

    /**
     * Builds the lookup query that getApprovalId runs. Every column read by getApprovalId and
     * getApprovalLink must be among the selected columns, including APPROVAL_KEY, EMAIL,
     * APPROVERID, APPROVALID, level, EntityID, LevelID and POCUSTOMID.
     */
    private SelectQueryImpl getSelectQuery(String replyId) throws Exception {
        // The stored message-id table is the root, and all approval data is reached through joins
        // from it.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Approval_Messageid"));
        sql.addSelectColumn(Column.getColumn("Approval_Messageid", "*"));
        // Joins ApprovalDetails on APPROVALID. ApprovalStageMapping and ApprovalLevel then hang
        // off ApprovalDetails.
        Join join = new Join("Approval_Messageid", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
        sql.addJoin(join);
        
        Join join2 = new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 1);
        sql.addJoin(join2);
        
        Join join3 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 1);
        sql.addJoin(join3);
        
        // Each module's level table is joined to ApprovalLevel through LevelID. The module
        // branches in getApprovalId depend on which of these tables appear in the result.
        Join join7 = new Join("ApprovalLevel", "Request_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
        sql.addJoin(join7);
        
        Join join4 = new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
        sql.addJoin(join4);
        
        Join join5 = new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
        sql.addJoin(join5);

        Join join6 = new Join("ApprovalLevel", "PR_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
        sql.addJoin(join6);
        
        // PurchaseOrder is reached through Purchase_ApprovalLevel.EntityID only to supply
        // POCUSTOMID for purchase order subjects.
        Join pucustomInfo = new Join("Purchase_ApprovalLevel", "PurchaseOrder", new String[]{"EntityID"}, new String[]{"PURCHASEORDERID"}, 1);
        sql.addJoin(pucustomInfo);
        
        Join releaseJoin = new Join("ApprovalLevel", "ReleaseApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
        sql.addJoin(releaseJoin);
        
        // The only filter is on MESSAGEID against the reply id taken from the headers.
        Criteria crit = new Criteria(Column.getColumn("Approval_Messageid", "MESSAGEID"), replyId, 0);
        sql.setCriteria(crit);
        
        // The selected columns follow. Removing any of them breaks a later getRow().get() call in
        // getApprovalId or getApprovalLink.
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
        
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "ID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "EntityID"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "LevelID"));
      
        sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID"));
        sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));

        sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "ID"));
        sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "EntityID"));
        sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "LevelID"));
        
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID"));
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"));
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID"));
        
        sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "ID"));
        sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "EntityID"));
        sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "LevelID"));
        
        // These two PurchaseOrder columns are only used by the purchase order branch of
        // getApprovalId.
        sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
        
        return sql;
    }

    /**
     * Mails the ApprovalActionAcknowledgement template. The map passed from processApproval has no
     * current_action, so $ApprovalActionStatus is filled from ApprovalAction and this message text
     * is not substituted.
     */
    public void sendSuccessAcknowledgement(String email,Long approverId,HashMap approvalMap) throws Exception {

        // The bundle is built for the approver id, so the api.updated.success text, given the
        // argument Approval, follows that user's locale.
        SDResourceBundle bnd = new SDResourceBundle(approverId);
        String message = bnd.getString("api.updated.success",new String[] {"Approval"});
        sendApprovalAcknowledgement(message,email,approvalMap,"ApprovalActionAcknowledgement");
    }

    /**
     * Sends the ApprovalZiaActionAcknowledgement template with a fixed English message when the
     * prediction service returned no usable action.
     */
    public void sendUnknownAcknowledgement(String email,Long approverId,HashMap approvalMap) throws Exception {

        new SDResourceBundle(approverId);
        String message = "Approval action could not be predicted by Zia" ;
        sendApprovalAcknowledgement(message,email,approvalMap,"ApprovalZiaActionAcknowledgement");
    }

   /**
    * Sends the AlreadyApprovedAcknowledgement template. Any send failure is logged and not passed
    * on to the caller.
    */
   public void  handleValidationErrors(HashMap validationResult,String email,Long approverID,HashMap approvalMap) {
       boolean ismailSent = true;
       try {
       // The status entry of the validation result becomes the message. The caller has set
       // current_action, so this text fills $ApprovalActionStatus.
       String message = (String) validationResult.get("status");
       sendApprovalAcknowledgement(message,email,approvalMap,"AlreadyApprovedAcknowledgement");
       } catch (Exception ex){
          logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals :{0}", ex);
       }
   }

   /**
    * Fills a stored notification template and mails it to the given address. Returns true only
    * when a message id comes back; any failure is written to the system log under MAIL_FETCHING
    * and the method returns false.
    */
   private boolean sendApprovalAcknowledgement(String message,String email,HashMap approvalMap,String appAction) {
          boolean ismailSent = false;
          Boolean isAckNotificationenabled = true;
          try {
              // When the config value is anything other than "true", ignoring case, no mail is
              // sent and the method returns false.
              isAckNotificationenabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction"));
              if(isAckNotificationenabled) {
                    // The notification named by appAction supplies the subject and body. The user
                    // record for the email address supplies the name placeholders.
                    DataObject dob = NotificationUtil.getInstance().getNotificationDetails(appAction);
                    Row nRow = dob.getRow("NotificationContent");
                    String subject = (String) nRow.get("SUBJECT");
                    String desc = (String) nRow.get("CONTENT");
                    // Only the body gets name placeholders. Each name value is passed through
                    // Matcher.quoteReplacement, so a $ or backslash in a name is inserted
                    // literally.
                    DataObject userDO = ApprovalReminderUtil.getInstance().getUserDO(email);
                        
                    if (desc.contains("$FullName")) {
                      desc = desc.replaceAll("\\$FullName", Matcher.quoteReplacement(ApprovalReminderUtil.getInstance().getFullName(userDO.getRow("AaaUser"))));                            
                    }
                    if (desc.contains("$FirstName")) {                              
                      desc = desc.replaceAll("\\$FirstName", Matcher.quoteReplacement(ApprovalReminderUtil.getInstance().getFirstName(userDO.getRow("SDUser"))));
                    }
                    if (desc.contains("$MiddleName")) {                              
                      desc = desc.replaceAll("\\$MiddleName", Matcher.quoteReplacement(ApprovalReminderUtil.getInstance().getMiddleName(userDO.getRow("SDUser"))));
                    }
                    if (desc.contains("$LastName")) {                                                
                      desc = desc.replaceAll("\\$LastName", Matcher.quoteReplacement(ApprovalReminderUtil.getInstance().getLastName(userDO.getRow("SDUser"))));
                    }
            
                    // Unlike the name values, the $Module, $ApprovalStatus and $EntityID
                    // replacements are not quoted for replaceAll.
                    if(approvalMap != null) {
                        if (desc.contains("$Module")) {
                        // $ApprovalStatus does not match $ApprovalActionStatus, because the
                        // pattern needs Status right after Approval. The two placeholders are
                        // filled separately.
                        desc = desc.replaceAll("\\$Module", (String) approvalMap.get("module"));
                        }
                        if (desc.contains("$ApprovalStatus")) {
                        desc = desc.replaceAll("\\$ApprovalStatus", (String) approvalMap.get("ApprovalAction"));
                        }
                        if (desc.contains("$EntityID")) {
                        // $EntityID in the body uses the module's formatted form of the entity id.
                        // A purchase order subject instead uses its customId.
                        desc = desc.replaceAll("\\$EntityID", DelimiterUtil.getInstance().getModifiedModuleID((String) approvalMap.get("module"), (Long) approvalMap.get("entityId")));
                        }
                        // String.valueOf makes a stored level of 2 appear as "2". $ApprovalLevel
                        // and $ApprovalLink are distinct patterns and never overlap.
                        if(desc.contains("$ApprovalLevel")) {
                            desc= desc.replaceAll("\\$ApprovalLevel",String.valueOf(approvalMap.get("approvalLevel")));
                        }
                        if(desc.contains("$HelpdeskUrl")) {
                            desc= desc.replaceAll("\\$HelpdeskUrl",Matcher.quoteReplacement((String) approvalMap.get("helpdeskUrl")));
                        }
                        if(desc.contains("$ApprovalLink")) {
                            desc= desc.replaceAll("\\$ApprovalLink",Matcher.quoteReplacement((String) approvalMap.get("approvalLink")));
                        }

                        // Only $EntityID is replaced in the subject; all other placeholders are
                        // filled in the body alone.
                        if(subject.contains("$EntityID")) {
                            if("PurchaseOrder".equalsIgnoreCase((String) approvalMap.get("module"))) {
                               subject = subject.replaceAll("\\$EntityID", DelimiterUtil.getInstance().getModifiedModuleID((String) approvalMap.get("module"), (Long) approvalMap.get("customId")));
                            } else {
                               subject = subject.replaceAll("\\$EntityID", DelimiterUtil.getInstance().getModifiedModuleID((String) approvalMap.get("module"), (Long) approvalMap.get("entityId")));
                            }
                        }
                   
                    }
                    // Whether current_action is present decides the source of
                    // $ApprovalActionStatus: the message argument after a validation failure, or
                    // the stored ApprovalAction otherwise.
                    String currentAction = null;
                    if(approvalMap.get("current_action")!= null ) {
                        currentAction =  (String) approvalMap.get("current_action");
                    }
                    if(desc != null) {
                        if(currentAction != null) {    
                            desc = desc.replaceAll("\\$ApprovalActionStatus", message);   
                        }               
                        else {
                            desc = desc.replaceAll("\\$ApprovalActionStatus", (String) approvalMap.get("ApprovalAction"));
                        }
                    }
                      // The mail is sent as HTML unless HTML is disabled for notifications, in
                      // which case it goes as plain text.
                      String contenttype = "text/html";
                      if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                            contenttype = "text/plain";
                      }
          

                      // No sender is passed. The returned message id is the only sign of success.
                      Long messageId =NotificationFactory.getInstance().sendMailNotification(email, subject, desc, null, contenttype);
                    // A null message id leaves the result false without raising an error.
                    if(messageId != null) {
                       ismailSent = true;
                    }
                }
              }
              catch(Exception ex) {
                try{
                  // The failure is logged to the system log with the recipient and the root cause.
                  // An error while logging is printed, and neither is rethrown.
                  ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Approval", "Exception while sending approval Action taken acknowledgement to : "+email, MailUtilities.getInstance().getRootCauseAsString(ex), Integer.valueOf(1), Integer.valueOf(1));
                 }catch(Exception e) {
                    e.printStackTrace();
                 }
                 ex.printStackTrace();
                }
                return ismailSent;
   }    

    /**
     * Returns the FROMEMAILID of the first OutgoingMailAliases row, or null if reading the aliases
     * fails.
     */
    public String getOutGoingEmail() {
        String fromEmailId = null;
        try {
            DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases();
            // getFirstValue takes the first value of the column, so only one alias is ever
            // returned when several are configured.
            fromEmailId = (String) aliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurs while getting outgoing email address");
        }
        return fromEmailId;       
    }

 }
