/*
 * Serves the notification compose-and-send screen for requests, request conversations, solutions,
 * contracts, purchase orders and notices to single users. execute works as a chain of branches
 * that return early: access checks, draft delete, draft save or load, a one-off review mail, the
 * send of a submitted form, and then two prefill paths. One prefill path fills the SDNotifyForm
 * from a recorded notification, the other from the target entity. The send path builds the body
 * and attachments, mails through NotificationFactory and records the notification, then links it
 * to its entity and updates request status, history and drafts. The private helpers resolve
 * recipients, Cc lists, queues, titles and attachment copies for those branches.
 */
package com.adventnet.servicedesk.notification.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.notification.form.SDNotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpai.utils.AIQueryUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Struts 1 shares one action instance across concurrent requests. The instance fields therefore
 * hold only helpers set once in the constructor, and everything that belongs to one call lives in
 * locals, request attributes and the form.
 */
public class SDNotifyAction extends Action
{
    private NotificationFactory notificationFactory = null;
    private ServiceDeskUtil sdUtil = null;
    private StringUtil strUtil = null;
    private static Logger logger = Logger.getLogger(SDNotifyAction.class.getName());

    /**
     * Any exception while getting the helpers aborts creation of the action, so execute never runs
     * with these fields unset.
     */
    public SDNotifyAction() throws Exception {
        strUtil = new StringUtil();
        sdUtil = ServiceDeskUtil.getInstance();
        notificationFactory = NotificationFactory.getInstance();
    }

    /**
     * Branches are tried in a fixed order, and each one that applies ends the call. Returning null
     * tells Struts the response was already written or needs no view. Otherwise a named forward
     * such as success, AuthError, savedDraft or reviewDraft picks the page. Results for the page
     * travel as request attributes (status, module, woID, attDetails, desccontent) and through the
     * form.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
     HttpServletRequest request, HttpServletResponse response) throws Exception {

        // woID, this parameter, and woId, declared below from orgReqIDStr or id, are different
        // variables. Only this one drives the first access check and the draft deletion.
        String woID = request.getParameter("woID");
        try
        {
        // The access check runs only when woID is present. Only a failure whose message names a
        // missing work order ends the call with the invalid-parameter page. Any other exception, a
        // non-numeric woID included, is logged and the method carries on to the later branches.
        if (woID != null && !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(woID))) {
        return mapping.findForward("AuthError");
        }
        }
            catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching request id  : " + woID, e);
            if(e.getMessage().contains("NO WORKORDER WITH ID")){
                return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
            }
        }

        // Deleting a draft is allowed only for technicians holding ViewRequests. The call returns
        // null whether or not the delete worked, so the caller gets an empty response and no page.
        // Failures go to the log and to the Helpdesk error log.
        if(request.getParameter("deleteDraft") != null)
        {
            if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewRequests"))
            {
            String draftID = request.getParameter("deleteDraft");
            try
            {
                // deleteDraft needs both ids because it removes only records that match this draft
                // and this request. A missing or non-numeric woID or draftID throws here and lands
                // in the catch below, so nothing is removed.
                this.deleteDraft(new Long(draftID), new Long(woID));
            }
            catch(Exception e)
            {
                String msg = "Exception while trying to delete the draft ID= "+draftID;
                logger.log(Level.SEVERE, msg);
                sdUtil.populateErrorLog("Helpdesk",msg+" "+e.getMessage(),"");
            }
            return null;
            } else {
                return mapping.findForward("AuthError");

            }
        }
        String draftID = null;
        String draft = request.getParameter("draft");

        // The same technician and ViewRequests rule guards both draft operations. Without draftID
        // the current compose fields are saved; with draftID a stored draft is read back for the
        // compose page.
        if(draft != null)
        {
            if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()) || !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewRequests")) {
                return mapping.findForward("AuthError");
            }

            logger.log(Level.INFO,"============ draft ============={0}",draft);
            draftID = request.getParameter("draftID");
            if(draftID == null)
            {
                // saveDrafts updates the draft that matches this user and request, or creates one
                // when none exists, so repeated saves do not pile up drafts.
                this.saveDrafts(request);
                // The userID test comes only after saveDrafts has already run with the same value.
                // An empty userID still yields the invalid-parameter page instead of the
                // savedDraft view.
                if(request.getParameter("userID").equals(""))
                {
                    return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
                return mapping.findForward("savedDraft");
            }
            else
            {
                logger.log(Level.INFO,"============ draftID ============={0}",draftID);
                Hashtable draftInfo = new Hashtable();

                // Fetches the draft together with its Drafts_Notification row, so the template
                // chosen when the draft was saved comes back with the text fields.
                SelectQueryImpl draftDetailsQuery = new SelectQueryImpl(Table.getTable("Drafts"));
                draftDetailsQuery.addSelectColumn(Column.getColumn("Drafts", "*"));
                draftDetailsQuery.addSelectColumn(Column.getColumn("Drafts_Notification", "*"));
                draftDetailsQuery.addJoin(new Join("Drafts","Drafts_Notification", new String[]{"DRAFTID"},new String[]{"DRAFTID"},2));
                // Long.parseLong throws NumberFormatException on a non-numeric draftID. The catch
                // below takes only DataAccessException, so such input leaves execute as an
                // exception.
                Criteria cri = new Criteria(Column.getColumn("Drafts", "DRAFTID"),Long.parseLong(draftID),0);
                draftDetailsQuery.setCriteria(cri);
                DataObject draftDetailsObj = null;
                try {
                   draftDetailsObj = DataAccessUtil.getInstance().get(draftDetailsQuery);
                 }
                  catch(DataAccessException e) {
                      logger.log(Level.SEVERE, "Exception while fetching draft  : " + draftID, e);
                      return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                  }
                // With no Drafts table in the result, the id matched no draft. That is reported as
                // an invalid parameter rather than shown as an empty form.
                if(!draftDetailsObj.containsTable("Drafts"))
                {
                  return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
                Row row = draftDetailsObj.getFirstRow("Drafts");
                draftInfo.put("TOADDRESS",(String)row.get("TOADDRESS"));
                draftInfo.put("CC",(String)row.get("CC"));
                draftInfo.put("SUBJECT",(String)row.get("SUBJECT"));
                draftInfo.put("DESCRIPTION",(String)row.get("DESCRIPTION"));
                // The template id is copied only when the draft has a notification row and the id
                // is set. draftProps therefore carries RECOMMEND_TEMPLATEID only when a template
                // was chosen at save time.
                Row draftsNotificationRow = draftDetailsObj.getFirstRow("Drafts_Notification");
                if(draftsNotificationRow != null){
                    Long recommendTemplateId = (Long)draftsNotificationRow.get("RECOMMEND_TEMPLATEID");
                    if(recommendTemplateId != null){
                        draftInfo.put("RECOMMEND_TEMPLATEID",recommendTemplateId);
                    }
                }

                // The compose page reads draftProps to refill To, Cc, subject, description and the
                // template choice. The method then goes on, and the form records draftID below.
                request.setAttribute("draftProps",draftInfo);
            }
        }

        // A non-null review parameter turns the call into a standalone review mail further down,
        // handled before any send or prefill.
        String reviewMail = request.getParameter("review");
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);

        // f.setDraftID below records draftID only when a stored draft was loaded above; on every
        // other path draftID is still null here.
        SDNotifyForm f = (SDNotifyForm)form;
        logger.log(Level.INFO," f.getSend() ============ {0}",f.getSend());
        f.setDraftID(draftID);
        String module = request.getParameter("notifyModule");
        // mode defaults to E-Mail. Only the exact value SMS switches the send to
        // sendSMSNotification and the technician prefill to the SMS templates.
        String mode = "E-Mail";
        if (request.getParameter("mode") != null) {
            mode = request.getParameter("mode");
        }
        request.setAttribute("mode",mode);
        // id is the target entity for the entity prefill, and orgReqIDStr is the parent request
        // when id names a conversation. notifyid is a recorded notification for the notification
        // prefill. notifyTo picks the audience or operation, such as REQREPLY, REQTECH,
        // REQFORWARD, RESEND, ADDCONVERSATION or RECOMMEND_TEMPLATE.
        String id = request.getParameter("id");
        String notifyTo = request.getParameter("notifyTo");
        System.out.println("notifyTo::::"+notifyTo);
        String orgReqIDStr = request.getParameter("orgReqIDStr");
        request.getParameter("queueId");
        String inReplyTo=request.getParameter("inReplyTo");
        String notifyType = request.getParameter("notifyType");
        String notifyid = request.getParameter("notifyid");
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.INFO,"Orig req id as parameter : {0}",orgReqIDStr);
        Long woId = null;
        String reopenAction = null;
        // For requests, orgReqIDStr wins over id, so when the screen works on a conversation, woId
        // still names its parent request. All request-level checks below use woId.
        if("Request".equalsIgnoreCase(module)){
          woId = orgReqIDStr != null ?  new Long(orgReqIDStr) : new Long(id);
          DataObject woDo = null;
          // Only a missing work order ends the call here. On any other lookup failure woDo stays
          // null, and the access check below still runs with it.
          try{
          woDo = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
        }catch (Exception e) {
        logger.log(Level.SEVERE, "Exception while fetching request id  : " + woId, e);
        if(e.getMessage().contains("NO WORKORDER WITH ID")){
        return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
        }
  }
          if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(woId), woDo)) {
            return mapping.findForward("AuthError");
          }
          String utype = HdServiceDeskUtil.getInstance().getUserType();
          // Adding a conversation is the only Request operation a requester may reach. Every other
          // notifyTo under the Request module sends requesters to AuthError.
          if("ADDCONVERSATION".equalsIgnoreCase(notifyTo)){
             reopenAction = request.getParameter("actionPerformed");
            boolean replyAllowed = WorkOrderUtil.getInstance().checkReplyAction(woId);
            Long statusID = new Long(WorkOrderUtil.getInstance().getWorkOrderStatus(woId.toString()));
            String status = SDUtil.getInstance().getStatusInternalName(statusID, null);
            // A Reopen is refused for everyone in two cases. One is when getReqReOpenOption is
            // false and the request is not Closed. The other is when the option is true, the
            // request is Closed and the global option is Never or New. For example, with the
            // option false and the status Open, a Reopen is refused even from a technician.
            if("Reopen".equalsIgnoreCase(reopenAction) && (("false".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqReOpenOption()) && !"Closed".equalsIgnoreCase(status))
              || ("true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqReOpenOption()) && "Closed".equalsIgnoreCase(status) && ("Never".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption()) || "New".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption()))))){
            return mapping.findForward("AuthError");
            }
            else if("Requester".equalsIgnoreCase(utype) && !replyAllowed && "Reopen".equalsIgnoreCase(reopenAction) && (("false".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqReOpenOption()) && "Closed".equalsIgnoreCase(status))
               || ("true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqReOpenOption()) && "Closed".equalsIgnoreCase(status) && ("Never".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption()) || "New".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption()))))){
            return mapping.findForward("AuthError");
            }
          }
          else if ("Requester".equalsIgnoreCase(utype)){
            return mapping.findForward("AuthError");
          }
          // Recommending a template needs the ModifyRequests role and the request's general
          // permission, checked here with no template id. The specific template is checked again
          // at send time.
          if("RECOMMEND_TEMPLATE".equals(notifyTo) &&
                  (!HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")
                   || !ServiceCatalogUtil.getInstance().checkRecommendTemplateAllowed(woId, null))
            ) {
                return mapping.findForward("AuthError");
            }
        }
        // Solution notifications need the container role ViewSolutions, checked with the servlet
        // API rather than the helper permission calls used elsewhere.
        if("Solution".equalsIgnoreCase(module) && !request.isUserInRole("ViewSolutions")){
          return mapping.findForward("AuthError");
        }
        // The review mail goes straight to the reviewEmail address as a system notification. It
        // has no attachments and no notification record, and the call always ends on reviewDraft.
        if (reviewMail != null) {
            String toAdd = request.getParameter("reviewEmail");
            String subject = request.getParameter("reviewSubject");
            String description = request.getParameter("reviewDesc");

            String messageID = null;
            try {
                OutgoingMail mail = new OutgoingMailBuilder()
                    .setToAddress(toAdd)
                    .setTitle(subject)
                    .setDescription(description)
                    .setSystemNotification(true)
                    .build();
                // reviewMailStatus is success only when a message id comes back and failed only
                // when sending threw. A null id without an exception sets neither.
                messageID = notificationFactory.sendMail(mail);
            }
            catch (ServiceDeskException e) {

                String msg = "Exception while trying to send mail";
                logger.log(Level.SEVERE,msg,e);
                // The table pairs error code names with user texts and is handed, with the
                // exception's code, to handleException.
                Hashtable ht = new Hashtable();
                ht.put("ER_OUTGOING_MAILSERVER_NAME","Outgoing mail server name is not configured properly. It could be null or empty.");
                ht.put("ER_GETTING_FROM_ADDRESS","Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
                ht.put("ER_WRONGLY_FORMATTED_ADDRESS","Wrongly formatted e-mail address. Check for correct format.");
                ht.put("Default_Message","Problem while sending E-mail.");
                sdUtil.handleException(e.getErrorCode(),request,ht);
                request.setAttribute("reviewMailStatus","failed");
            }

            if (messageID != null) {
                request.setAttribute("reviewMailStatus","success");
            }
            return mapping.findForward("reviewDraft");
        }

        // A non-null send value marks a submitted compose form, and this branch always returns. A
        // failed direct send writes failure to the response and returns null; every other outcome
        // forwards to success.
        if (f.getSend() != null) {
            // f.getId() must be numeric here. longID is used in log texts and when linking the
            // notification to a request, contract or purchase order.
            Long longID = new Long(f.getId());
            String orgReqIDStr1 = f.getOrgReqIDStr();
            String toAddress = f.getTo();
            String ccAddress = f.getCcAddress();
            String userID = f.getUserID();
            String title = f.getSubject();
            String content = f.getDesc();
            Long templateId = null;
            String bccAddress=f.getBccAddress();
            // A solution forward by a requester needs both requester settings enabled: forward
            // access and solution access.
            if(module.equals("Solution") && "SOLFORWARD".equals(notifyTo)){
                boolean showForward = SolutionUtil.getInstance().checkRequesterCanAccessForward();
                boolean showSolution = SolutionUtil.getInstance().checkRequesterCanAccessSolution();
                if((!showForward || !showSolution) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
                    return mapping.findForward("AuthError");
                }
            }
            // The template id from the form is checked against this particular request before
            // anything is sent. A template the request may not use ends the call with AuthError.
            if(request.getParameter("recommend_template_id") != null){
              templateId = Long.valueOf(request.getParameter("recommend_template_id"));
              String requestIDStr = (orgReqIDStr != null) ? orgReqIDStr : id;
              Long requestId = Long.valueOf(requestIDStr);
              if(!ServiceCatalogUtil.getInstance().checkRecommendTemplateAllowed(requestId, templateId)){
                 return mapping.findForward("AuthError");
              }
            }
            // Wrapping the body in a paragraph means it never starts with an image tag. The first
            // img src= can therefore never sit at index 0, and the > 0 test below finds it.
            content = "<p>"+content+"</p>";
            try
            {
                String[] images = request.getParameterValues("INLINEIMAGES");
                String mod = request.getParameter("MOD_IND");
                // For solutions the inline image names are taken from the body instead of
                // INLINEIMAGES. Each pass jumps 9 characters past img src=, the attribute text
                // plus its opening quote. It keeps the text after the last slash up to the closing
                // quote, so img src="/x/y/pic.png" gives pic.png.
                if (module.equals("Solution"))
                {
                    mod = "Solution";
                    String dataTemp = content.substring(0);
                    String imgStr = null;
                    ArrayList<String> imgs = new ArrayList<String>();
                    while (dataTemp.indexOf("img src=") > 0) {
                        String prefix = dataTemp.substring(0, dataTemp.indexOf("img src=") + 9);
                        dataTemp = dataTemp.substring(dataTemp.indexOf("img src=") + 9);
                        imgStr = dataTemp.substring(0, dataTemp.indexOf("\""));
                        imgs.add(imgStr.substring(imgStr.lastIndexOf("/")+1));
                    }
                    // The scanned names replace the parameter values only when at least one image
                    // was found.
                    if (imgs.size() > 0)
                    {
                        images = imgs.toArray(new String[imgs.size()]);
                    }
                }
                // orgReqIDStr1 must parse as a number here even for solutions, since it is passed
                // to the helper along with the image names, the module and the web application's
                // real root path.
                content = ServiceDeskUtil.getInstance().updateImageURLInData(content, new Long(orgReqIDStr1), images, mod, (String)null, request.getRealPath("/"));
            }
            catch(FileNotFoundException fnfe)
            {
                fnfe.printStackTrace();
                logger.log(Level.INFO, "Inline image added earlier would have been deleted. So using the original content itself");
            }

            String module1 = f.getModule();
            String notifyTo1 = f.getNotifyTo();
            String contentType = f.getContentType();

            // Names and sizes are joined by index into two parallel comma lists, so attSize must
            // carry at least as many values as attach. Files a.txt and b.pdf with sizes 10 and 20
            // give a.txt,b.pdf and 10,20.
            String fileAttachments = "";
            String attachArray[] = request.getParameterValues("attach");
            String[] attachSizeArray = request.getParameterValues("attSize");
            String attachSize = "";
            if (attachArray != null) {
                for (int i=0; i<attachArray.length; i++) {
                    fileAttachments = fileAttachments + attachArray[i];
                    attachSize = attachSize + attachSizeArray[i];
                    if (i != (attachArray.length-1)) {
                        fileAttachments = fileAttachments + ",";
                        attachSize = attachSize + ",";
                    }
                }
            }
            String[] attachFiles = null;
            try {
                // attachFiles holds the files for the mail itself. fileAttachments and attachSize
                // are the names and sizes stored with the notification and conversation records.
                // The existing-path loop below extends all three in step.
                attachFiles = NotificationFactory.getInstance().getAttachmentArray(request, fileAttachments);
                // existingFilePaths carry encrypted paths of files already stored on the server.
                // Each one is decrypted, added to the mail list and copied into the sender's
                // notification folder under the name it should have in the mail.
                if (request.getParameter("existingFilePaths") != null) { //No I18N
                    ArrayList list = new ArrayList();
                    for (int cnt=0; cnt<attachFiles.length; cnt++) {
                        list.add(attachFiles[cnt]);
                    }
                    String[] existingPaths = request.getParameterValues("existingFilePaths"); //No I18N
                    for(int cnt = 0; cnt < existingPaths.length; cnt++) {
                        String key = existingPaths[cnt];
                        String existingPath = CryptoUtil.decrypt(key);//Getting the actual file path
                        // A path that does not decrypt was not issued by the server
                        if (key.equals(existingPath)) {
                            PrintWriter out = response.getWriter();
                            out.print("Unsolicited activities detected, Sending notification aborted."); //No I18N
                            out.close();
                            return null;
                        }
                        // The decrypted path is added first. It is replaced below by the renamed
                        // copy only if that copy exists, so the mail still carries the stored file
                        // when copying fails.
                        list.add(existingPath);
                        int lastIndex = existingPath.lastIndexOf(java.io.File.separator);
                        // A path with no separator is mailed as it is but gets no entry in the
                        // name and size lists.
                        if (lastIndex > -1) {
                            // The attachment's own name (the stored file's carries its time stamp), unless this send has one of that name
                            String fileName = (String) DBUtilities.getInstance().getResultObject("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"), AttachmentUtil.getInstance().getStoredPath(new File(existingPath)), 0), "ATTACHMENTNAME");
                            if (fileName == null || Arrays.asList(fileAttachments.split(",")).contains(fileName)) {
                                fileName = existingPath.substring(lastIndex + 1);
                            }
                            // The target folder is
                            // server.home/bin/Attachments/Notifications/<current user id>, created
                            // when missing.
                            String fileDir = System.getProperty("server.home") + java.io.File.separator + "bin" + java.io.File.separator + "Attachments" + java.io.File.separator + "Notifications" + java.io.File.separator + ServiceDeskUtil.getInstance().getUserId().toString();
                            new File(fileDir).mkdirs();
                            String newFilePath = fileDir + java.io.File.separator + fileName;
                            // Deleting any same-named file first makes the exists() test below
                            // prove that this send's copy was made, not that a file from an
                            // earlier send was left behind.
                            new File(newFilePath).delete();
                            try{
                                // A password-protected zip is unzipped first, using the
                                // authentication id found for its path relative to the attachment
                                // root and written with a leading ... Only after a successful
                                // unzip is the file copied and the file at existingPath removed.
                                if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(existingPath)){
                                    String path = ".." + existingPath.substring(ServiceDeskUtil.getInstance().getAttachmentPath().length());
                                    Long authID = AttachmentUtil.getInstance().getAuthenticationIDForMailAttachments(path);
                                    if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(existingPath,authID)){
                                        copyFile(existingPath, newFilePath);
                                        AttachmentUtil.getInstance().deleteAttachmentFile(existingPath);
                                    }
                                }
                                else{
                                    copyFile(existingPath, newFilePath);
                                }
                            }
                            catch(Exception e) {
                                logger.log(Level.FINE, "Exception while copying files" + e);
                            }
                            // Mailed as the copy, which has the attachment's own name
                            if (new File(newFilePath).exists()) {
                                list.set(list.size() - 1, newFilePath);
                            }
                            // The name and size are appended with the commas the join loop above
                            // leaves off, keeping both lists aligned with the mail's files. The
                            // size is read from the stored file, not from the copy.
                            if (!"".equals(fileAttachments)) {
                                fileAttachments = fileAttachments + ",";
                            }
                            if (!"".equals(attachSize)) {
                                attachSize = attachSize + ",";
                            }
                            fileAttachments = fileAttachments + fileName;
                            attachSize = attachSize + new File(existingPath).length();
                        }
                    }
                    // attachFiles now lists the new uploads first, then the existing files in the
                    // order they were given.
                    attachFiles = (String[]) list.toArray(new String[0]);
                }
            }
            catch (Exception e) {
                String msg = "Exception while trying to send notification for "+module1+" ID : "+longID;
                logger.log(Level.SEVERE,msg,e);
                Hashtable ht = new Hashtable();
                ht.put("ER_OUTGOING_MAILSERVER_NAME","Outgoing mail server name is not configured properly. It could be null or empty.");
                ht.put("ER_GETTING_FROM_ADDRESS","Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
                ht.put("ER_WRONGLY_FORMATTED_ADDRESS","Wrongly formatted e-mail address. Check for correct format.");
                ht.put("Default_Message","Problem while sending E-mail.");
                request.setAttribute("status","failed");
                if (module1.equals("Request")) {
                    sdUtil.populateErrorLog("Helpdesk",msg+" "+e.getMessage(),"");
                }
                else {
                    sdUtil.populateErrorLog(module1,msg+" "+e.getMessage(),"");
                }
            }
            logger.log(Level.FINE," fileAttachments --- {0}",fileAttachments);
            logger.log(Level.FINE," content {0}",content);

            // bnd formats the Cc reply text below, while bundle from above serves plain lookups.
            SDResourceBundle bnd = new SDResourceBundle(request);

            String replyStatus = null;
			DataObject woDO = null;

            // An Add of ADDCONVERSATION stores the text as a requester-reply conversation on the
            // parent request and notifies the technician thread. Only the Cc recipients get a
            // mail, sent from here with the reply wrapped by the sdp.common.cc.replyappend
            // resource.
            if (f.getSend().equals("Add") && notifyTo1.equals("ADDCONVERSATION")) {
			  try{
				  // One trailing pair of <br /> tags is removed from the end of the text before it
				  // is stored.
				  if(content.endsWith("<br /><br />")) {
					int index = content.lastIndexOf("<br /><br />");
					logger.log(Level.INFO, "index",index);
					if (index != -1) {
						content = content.substring(0, index);
					}
				  }
			  woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(orgReqIDStr1));
              Long parentOwnerID = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");
              Long serviceID = (Long) woDO.getFirstValue("WorkOrder", "SERVICEID");
              Long assetId = (Long) woDO.getFirstValue("WorkOrder", "ASSETID");
              // The configuration items of the request's asset and its service each get their
              // Request counter raised before the conversation is added.
              if (assetId != null) {
                  HdCMDBUtil.getInstance().incrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(new Long(orgReqIDStr1)), "Request");  // internal purpose . we are fetching CI id linked for asset and mapping it to the ticket
              }
              if(serviceID != null) {
                  HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service");  // No I18N
              }
              HashMap conversationDetails = new HashMap();
              conversationDetails.put("TITLE", title);
              conversationDetails.put("PARENTWOID", Long.parseLong(orgReqIDStr1));
			  boolean addConversationDescAttachment = false;
			  // Text shorter than the configured size is stored as it is. Longer text is stored
			  // trimmed and without HTML, and the full text is then kept as an attachment of the
			  // conversation. With a size of 5000, a 7000-character reply is stored trimmed to
			  // that size, and the whole reply goes into the attachment.
			  int descsize = (int) ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
			  if(content.length() < descsize) {
                  conversationDetails.put("DESCRIPTION", content);
			  }
			  else {
				  conversationDetails.put("DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(content, descsize));
				  addConversationDescAttachment = true;
			  }
              conversationDetails.put("MODE", "REQUESTER_REPLY");
              // The parent request's properties are updated after the conversation exists, passing
              // the Reopen choice and the reply text.
              DataObject dobj = WorkOrderUtil.getInstance().addConversationEntries(conversationDetails);
              ConversationUtil.getInstance().setParentRequestProperties(Long.valueOf(Long.parseLong(orgReqIDStr1)), reopenAction, request,content);

              Row conversationRow = dobj.getFirstRow("Conversation");
			  if(addConversationDescAttachment) {
				  Long convId = (Long) conversationRow.get("CONVERSATIONID");
				  AttachmentUtil.getInstance().handleNotifConvDescAsAttachment(content, "Conversation", convId, dobj);
			  }
              // The attachments are stored as owned by the conversation's requester, stamped with
              // the current time, using the comma lists built above.
              AttachmentUtil.getInstance().addAttachments(fileAttachments, attachSize, "Conversation",(Long)conversationRow.get("REQUESTERID"),(Long) conversationRow.get("CONVERSATIONID"), new Long(System.currentTimeMillis()).longValue());
              if (fileAttachments != null && !fileAttachments.equals("")) {
                  HdAttachmentUtil.getInstance().updateConversationAttachments((Long) conversationRow.get("CONVERSATIONID"));
              }
              if (fileAttachments != null && !fileAttachments.equals("") && ccAddress != null && !ccAddress.equals("")) {
                  // The stored files left the temporary folder: the copy to the Cc is mailed with a copy of each in the notification folder, which its record then takes.
                  String fileDir = System.getProperty("server.home") + java.io.File.separator + "bin" + java.io.File.separator + "Attachments" + java.io.File.separator + "Notifications" + java.io.File.separator + ServiceDeskUtil.getInstance().getUserId().toString();
                  new File(fileDir).mkdirs();
                  ArrayList list = new ArrayList();
                  // Each stored attachment's details give its name at index 0 and its stored path
                  // at index 2, as read here.
                  Iterator stored = AttachmentUtil.getInstance().getAttachments("Conversation", (Long) conversationRow.get("CONVERSATIONID")).values().iterator();
                  while (stored.hasNext()) {
                      ArrayList details = (ArrayList) stored.next();
                      String newFilePath = fileDir + java.io.File.separator + details.get(0);
                      copyFile(AttachmentUtil.getInstance().getAbsolutePath((String) details.get(2)), newFilePath);
                      list.add(newFilePath);
                  }
                  attachFiles = (String[]) list.toArray(new String[0]);
              }
              // The history entry, the woID attribute and the technician thread notification all
              // refer to the parent request, with the new conversation passed along.
              HdServiceDeskUtil.getInstance().addHistoryForConversation(Long.parseLong(orgReqIDStr1), (Long) conversationRow.get("CONVERSATIONID"), ServiceDeskUtil.getInstance().getUserId());  // No I18N
              request.setAttribute("woID", new Long(orgReqIDStr1));
              logger.log(Level.INFO,"parentOwnerID::::::",parentOwnerID);
              ArrayList woList = new ArrayList();
              woList.add(new Long(orgReqIDStr1));
              WorkOrderUtil.getInstance().notifyOnRequest(woList,parentOwnerID,"Technician_Thread",null,dobj);
              request.setAttribute("status","success");
              request.setAttribute("module",module1);
              ServiceDeskUtil.addSuccessMessage(request, "Sent successfully.");
			  }catch(Exception e){
				  e.printStackTrace();
			  }


                // The Cc list is de-duplicated and then becomes the To list of a separate mail
                // with no Cc of its own.
                ccAddress = StringUtil.getInstance().removeDuplicateString(ccAddress,",");
                String messageID = null;

                if (ccAddress != null && !ccAddress.equals("")) {
                    toAddress = ccAddress;
                    ccAddress = "";
                    try {
                        content = bnd.getString("sdp.common.cc.replyappend",new Object[]{content});
                       // This overload gets no queue and no user; inReplyTo comes from the request
                       // parameter.
                       messageID =  notificationFactory.sendMailNotification(toAddress,title,content,ccAddress,contentType,attachFiles,null,null,inReplyTo);
                    }
                    catch (ServiceDeskException e) {
                        String msg = "Exception while trying to send notification for "+module1+" ID : "+longID;
                        logger.log(Level.SEVERE,msg,e);
                        Hashtable ht = new Hashtable();
                        ht.put("ER_OUTGOING_MAILSERVER_NAME","Outgoing mail server name is not configured properly. Contact your administrator.");
                        ht.put("ER_WRONGLY_FORMATTED_ADDRESS","Wrongly formatted e-mail address. Check for correct format.");
                        ht.put("Default_Message","Problem while sending E-mail.");
                        sdUtil.handleException(e.getErrorCode(),request,ht);
                        request.setAttribute("status","failed");
                        sdUtil.populateErrorLog("Helpdesk",msg+" "+e.getMessage(),"");
                    }

                    if (messageID != null) {
                        replyStatus = "success";
                        Long notificationID = null;
                        Long techID = null;
                        try {
							// The Cc copy is always recorded as public, stored with no user ids
							// and with the now empty Cc.
							boolean isPublic = Boolean.TRUE;
                            notificationID = notificationFactory.populateNotificationTable(null,null,title,content,notifyTo1,messageID,toAddress,ccAddress,fileAttachments,attachSize,null,isPublic);
                        }
                        catch (ServiceDeskException sde) {
                            String msg = "Exception while trying to populate table Notification, for notification sent for "+module1+" ID : "+longID;
                            sde.printStackTrace();
                            logger.log(Level.SEVERE,msg);
                            sdUtil.populateErrorLog("Helpdesk",msg,"");
                        }

                        logger.log(Level.FINE," notificationID from SDNotifyAction *************** {0}",notificationID);

                        // The notification is linked to the parent request when orgReqIDStr1 is
                        // set, else to longID.
                        if (notificationID != null) {
                            try {
                                if (orgReqIDStr1 != null && !orgReqIDStr1.equals("")) {
                                    request.setAttribute("woID", new Long(orgReqIDStr1));
                                    f.setOrgReqIDStr(null);
                                    sdUtil.populateNotifyWO(notificationID,new Long(orgReqIDStr1),notifyTo1,false);
                                }
                                else {
                                    sdUtil.populateNotifyWO(notificationID,longID,notifyTo1,false);
                                }
                            }
                            catch (ServiceDeskException sde) {
                                String msg = "DataAccessException while trying to populate table Notify_WorkOrder, for notification sent for Request ID : "+longID;
                                sde.printStackTrace();
                                logger.log(Level.SEVERE,msg);
                                sdUtil.populateErrorLog("Helpdesk",msg+" "+sde.getMessage(),"");
                            }
                        }
                        request.setAttribute("status","success");
                        request.setAttribute("module",module1);
                        ServiceDeskUtil.addSuccessMessage(request, "Sent successfully.");
                    }
                    else {
                        replyStatus = "failure";
                        request.setAttribute("status","failed");
                        ServiceDeskUtil.addFailureMessage(request, "Error occured while sending.", true);
                    }
                }
            }
            else {
                String messageID = null;
                String ccAndBccAddress = ccAddress;

                try {
                    // If the request has a stored message id, it replaces the inReplyTo parameter
                    // so the mail threads to that message. For modules other than Request, woId is
                    // null here.
                    DataObject wo_to_messageidDO = DataAccessUtil.getInstance().get("WO_TO_MESSAGEID",new Criteria(new Column("WO_TO_MESSAGEID","WORKORDERID"),woId, 0));
                    if(!wo_to_messageidDO.isEmpty()){
                        inReplyTo = String.valueOf(wo_to_messageidDO.getRow("WO_TO_MESSAGEID").get("MESSAGEID"));
                    }

                    // For a recommendation, the $Recommend_Template_Link placeholder becomes an
                    // edit link for the request with the template applied. With template 12 and
                    // request 345, the link ends in
                    // /WorkOrder.do?woMode=editWO&reqTemplate=12&woID=345&PORTALID= followed by
                    // the current helpdesk. The dollar sign is escaped because replaceAll treats
                    // its first argument as a regular expression.
                    if("RECOMMEND_TEMPLATE".equals(notifyTo)
                            && templateId != null )
                    {
                        String serverURL = ServiceDeskUtil.getInstance().getScheme() + "://" +ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=editWO&reqTemplate="+templateId+"&woID="+orgReqIDStr1+"&PORTALID="+MDHThreadLocal.getHelpdesk();
                        content = content.replaceAll("\\$Recommend_Template_Link", serverURL);
                    }
                    Long qId = null;
                    // Plain-text mails get every <br>, <br/> and <br />, in any letter case,
                    // turned into a newline. A null content type leaves the breaks as HTML.
                    if(contentType != null && !"text/html".equals(contentType)){
                        content=content.replaceAll("(?i)<br */?>","\n");
                    }
                    // The queue is looked up for the parent request when one is given, else for
                    // id. The literal text null counts as absent.
                    if (orgReqIDStr1 != null && !orgReqIDStr1.equals("") && !orgReqIDStr1.equals("null")) {
                        qId = getQueueId(Long.parseLong(orgReqIDStr1));
                    }
                    else if (id != null && !id.equals("") && !id.equals("null")) {
                        qId = getQueueId(Long.parseLong(id));
                    }

                    if (mode.equals("SMS")) {
                        messageID = notificationFactory.sendSMSNotification("Request",woId,toAddress,title,content,new Long(userid.longValue()));
                    }
                    else {
                       if(!MailUtilities.isNullOrEmptyString(bccAddress)){
                        ccAndBccAddress=ccAddress+"#BCC"+bccAddress;
                        }
                        else{
                        bccAddress=null;
                        }
						// The overload depends on what is known: a queue and a user id, a queue
						// only, or neither.
						if(qId != null){
							if(userID != null && !userID.equals("")){
                             messageID = notificationFactory.sendMailNotification(toAddress,title,content,ccAndBccAddress,contentType,attachFiles,new Long(userID),qId,inReplyTo);
							}else{
							 messageID = notificationFactory.sendMailNotification(toAddress,title,content,ccAndBccAddress,contentType,attachFiles,qId,inReplyTo);
							}
						}
						else{
							messageID = notificationFactory.sendMailNotification(toAddress,title,content,ccAndBccAddress,contentType,attachFiles,inReplyTo);
						}
                    }
                }
                catch (ServiceDeskException e) {
                    String msg = "Exception while trying to send notification for "+module1+" ID : "+longID;
                    logger.log(Level.SEVERE,msg,e);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_OUTGOING_MAILSERVER_NAME","Outgoing mail server name is not configured properly. It could be null or empty.");
                    ht.put("ER_GETTING_FROM_ADDRESS","Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");                    ht.put("ER_WRONGLY_FORMATTED_ADDRESS","Wrongly formatted e-mail address. Check for correct format.");
                    ht.put("Default_Message","Problem while sending E-mail.");
                    sdUtil.handleException(e.getErrorCode(),request,ht);
                    request.setAttribute("status","failed");
                    if (module1.equals("Request")) {
                        sdUtil.populateErrorLog("Helpdesk",msg+" "+e.getMessage(),"");
                    }
                    else {
                        sdUtil.populateErrorLog(module1,msg+" "+e.getMessage(),"");
                    }
                }

                // Only a returned message id counts as sent. The steps below then update the
                // request, record the notification and run the per-module follow-ups.
                if (messageID != null) {
                    replyStatus = "success";
					String changeStatus = request.getParameter("selectStatus");
					// An empty value, the text null, or -1 all mean no status was chosen.
					if(changeStatus == null || "".equals(changeStatus.trim()) || changeStatus.trim().equalsIgnoreCase((String)"null")
							|| changeStatus.trim().equalsIgnoreCase((String)"-1")) {
						changeStatus = null;
					}
					Long changeStatusId = null;
					// One request update through the internal API carries the recommended template
					// and, when given, the new status. For a recommendation, the status is applied
					// only if it is a pending status. A stop-clock status with reopen_schedule on
					// and both reopen fields set also adds an onhold_scheduler object. That object
					// holds change_to_status, scheduled_time and comments next to status and
					// status_change_comments.
					if("RECOMMEND_TEMPLATE".equals(notifyTo)
					|| changeStatus != null){
					   String requestID = orgReqIDStr != null ? orgReqIDStr : id;
                       JSONObject reqData = new JSONObject();
                       if("RECOMMEND_TEMPLATE".equals(notifyTo)){
                           reqData.put("recommend_template", new JSONObject().put("id", templateId));
                       }
                        if(changeStatus != null){
                           changeStatusId = Long.valueOf(changeStatus);
                           if(!"RECOMMEND_TEMPLATE".equals(notifyTo)
                              || HdServiceDeskUtil.getInstance().getIsPending(changeStatusId)){
                                  reqData.put("status", new JSONObject().put("id", changeStatusId));
                                  if(request.getParameter("statusChangeComment") != null){
                                      reqData.put("status_change_comments", request.getParameter("statusChangeComment"));
                                  }
                                if (changeStatusId != null && HdServiceDeskUtil.getInstance().getStatusStopClock(changeStatusId) && request.getParameter("reopen_schedule") != null) {
                                    String reopenEnabled = request.getParameter("reopen_schedule");
                                    if ("on".equals(reopenEnabled)) {
                                       String reopenStatus = request.getParameter("reopen_status");
                                       String reopenDate = request.getParameter("reopen_date");
                                       if (reopenStatus != null && reopenDate != null) {
                                           String onHoldCommentsStr = request.getParameter("reopen_statusChangeComment");
                                           JSONObject onholdScheduler = new JSONObject();
                                           onholdScheduler.put("change_to_status", new JSONObject().put("id", Long.parseLong(reopenStatus)));
                                           onholdScheduler.put("scheduled_time", new JSONObject().put("value", Long.parseLong(reopenDate)));
                                           onholdScheduler.put("comments", onHoldCommentsStr);
                                           reqData.put("onhold_scheduler", onholdScheduler);
                                       }
                                    }
                                }
                           }
                        }
                        try {
						Entity reqEntity = Entity.getByName("request");
                        APIRequest apiRequest = APIRequest.getInstance(new InputData(reqData, reqEntity, Long.valueOf(requestID),false), null, true, EntityOperation.UPDATE);
                        APIHandler handler = reqEntity.getHandlerInstance();
                        handler.handleAPICall(apiRequest);

                        // A failed update does not undo the sent mail. Its message, with any field
                        // names made readable, goes to the session as a warning, and the send
                        // still counts as a success.
                        if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)){
                            JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                            String failureMessage = errMsg.optString("message");
                            if(errMsg.has("fields"))
                            {
                                // Field names starting with udf_ are swapped for their display
                                // names, and the array's JSON text is appended to the message.
                                failureMessage = failureMessage + resolveUDFName(new JSONArray(errMsg.getString("fields")));
                            }
                            int errorCode = errMsg.getInt("status_code");
                            ServiceDeskException sde = new ServiceDeskException(failureMessage);
                            sde.setErrorCode(errorCode);
                            ServiceDeskUtil.addWarningMessageToSession(request, failureMessage);
                        }
                        } catch(Exception ue) {
                            ServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.newrequest.updatefailuremsg"));
                            logger.log(Level.SEVERE, "Exception occurred while updating the status"+requestID, ue);
                        }
					}

                    logger.log(Level.FINE," module1 "+module1);
                    logger.log(Level.FINE," notifyTo1 {0}, user id {1}",new Object[]{notifyTo1,userID});
                    Long notificationID = null;
                    // Solution forwards are not recorded, so no notificationID exists for them and
                    // none of the follow-ups below run.
                    if(!"solutionForward".equals(notifyType))
                    {
                    try {
                        // With no notified user id, the notification is recorded against the
                        // system user.
                        if ( userID == null || userID.equals("") ) {
                            Long systemId = HdServiceDeskUtil.getInstance().getSystemUser();
                            if( systemId != null){
                             userID = systemId.toString();
                            }
                        }
						boolean isPublic = Boolean.FALSE;
						if(module1.equals("Request")) {
							Long requesterid = WorkOrderUtil.getInstance().getWorkOrderRequesterID(new Long(orgReqIDStr1));
							String requesterEmailId = notificationFactory.getNotifyToAddress(new Long(requesterid),"E-Mail");
							Long oboID = WorkOrderUtil.getInstance().getWorkOrderOBOID(new Long(orgReqIDStr1));
							String oboEmailId = null;
							if(oboID != null ) {
							  	oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboID,"E-Mail");
							}
							requesterEmailId = (requesterEmailId != null) ? requesterEmailId.toLowerCase() : null;
							toAddress = (toAddress != null) ? toAddress.toLowerCase() : null;
							ccAddress = (ccAddress != null) ? ccAddress.toLowerCase() : null;
							oboEmailId = (oboEmailId != null) ? oboEmailId.toLowerCase() : null;
							if( (requesterEmailId != null && !requesterEmailId.equals("") && ((toAddress.contains(requesterEmailId)) || (ccAddress != null && ccAddress.contains(requesterEmailId))))
                                || (oboEmailId != null && !oboEmailId.equals("") && ((toAddress != null && toAddress.contains(oboEmailId)) || (ccAddress !=null && ccAddress.contains(oboEmailId)))) ) { // No I18N
								isPublic = Boolean.TRUE;
							}
							if( requesterEmailId != null && !isPublic ) {
								String[] mailArray = (toAddress + "," + ccAddress).split(",");
								isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterid,mailArray);
							}
						}
                        if (userID != null && !userID.equals(""))
                        {
                            // A template recommendation is recorded as an ordinary REQREPLY
                            // notification, and the module parameter is stored with it.
                            notificationID = notificationFactory.populateNotificationTable(new Long(userID),sdUtil.getLoggedInUserID(request),title,content,("RECOMMEND_TEMPLATE".equals(notifyTo1))?"REQREPLY":notifyTo1,messageID,toAddress,ccAndBccAddress,fileAttachments,attachSize,module,isPublic);
                        }
                        String invalidNotification = request.getParameter("invalidNotification");
                        // For an approval request, the notification is linked to the solution and
                        // the solution moves to Approval Pending with a comment. The approvers in
                        // useridlist are then added. An invalidNotification parameter of true
                        // skips all of it.
                        if (notificationID != null && "Notify_ApproveSolution".equals(notifyType) && !"true".equals(invalidNotification) )
                        {
                                Long solutionId = new Long(request.getParameter("solutionID"));
                                request.setAttribute("solutionID",solutionId);
                                DataObject dob = ResourcesUtil.getInstance().constructDataObject();
                                Row row = new Row("Notify_Solution");
                                row.set("NOTIFICATIONID", notificationID);
                                row.set("SOLUTIONID", solutionId);
                                dob.addRow(row);
                                ResourcesUtil.getInstance().add(dob);
                                Long statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending");
                                String comments = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solution.notifications.sentforapproval");
                                SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, statusId, comments, "Submitted for Approval", Boolean.TRUE);
                                String userIDList = request.getParameter("useridlist");
                                SolutionDetailsUtil.getInstance().addApproversToSolution(solutionId, userIDList);
                        }
                    }
                    catch (ServiceDeskException sde) {
                        String msg = "Exception while trying to populate table Notification, for notification sent for "+module1+" ID : "+longID;
                        sde.printStackTrace();
                        logger.log(Level.SEVERE,msg);
                        if (module1.equals("Request")) {
                            sdUtil.populateErrorLog("Helpdesk",msg,"");
                        }
                        else {
                            sdUtil.populateErrorLog(module1,msg,"");
                        }
                    }
                    }

                    logger.log(Level.FINE," notificationID from SDNotifyAction *************** {0}",notificationID);

                    // Follow-ups run only when a notification row was recorded. A send whose
                    // recording failed leaves drafts, history and links untouched.
                    if (notificationID != null) {
                        if (module1.equals("Request")) {
                            try {
                                if(woId != null){
                                // After a recorded send, every draft of the request is deleted,
                                // including those of other users, and the request's HASDRAFT flag
                                // is cleared.
                                deleteDrafts(woId);
                                }
                            }
                            catch (Exception e) {
                                String msg = "Exception while trying to delete the draft, after sending response. DraftID= "+draftID;
                                logger.log(Level.SEVERE,msg);
                                sdUtil.populateErrorLog("Helpdesk",msg+" "+e.getMessage(),"");
                            }
                            try {
                                if (orgReqIDStr1 != null && !orgReqIDStr1.equals("")) {
                                    request.setAttribute("woID", new Long(orgReqIDStr1));
                                    f.setOrgReqIDStr(null);
                                    sdUtil.populateNotifyWO(notificationID,new Long(orgReqIDStr1),notifyTo1,false);
                                }
                                else
                                {
                                    sdUtil.populateNotifyWO(notificationID,longID,notifyTo1,false);
                                }
                            }
                            catch (ServiceDeskException sde) {
                                String msg = "DataAccessException while trying to populate table Notify_WorkOrder, for notification sent for Request ID : "+longID;
                                sde.printStackTrace();
                                logger.log(Level.SEVERE,msg);
                                sdUtil.populateErrorLog("Helpdesk",msg+" "+sde.getMessage(),"");
                            }

                            // From here on orgReqIDStr1 must be a number. The history entry kind
                            // follows notifyTo: FORWARD for REQFORWARD, and RESEND for RESEND,
                            // which also moves the last update time as a technician reply.
                            Long orgReqIDL=Long.parseLong(orgReqIDStr1);
							if(notifyTo != null && notifyTo.equals("REQFORWARD")) {
							   HdServiceDeskUtil.getInstance().addHistoryForConversations(orgReqIDL, notificationID, HdServiceDeskUtil.getInstance().getUserId(),"FORWARD");
							}
                            if(notifyTo!= null && notifyTo.equals("RESEND"))
                            {
                                HdServiceDeskUtil.getInstance().addHistoryForConversations(orgReqIDL, notificationID, HdServiceDeskUtil.getInstance().getUserId(),"RESEND");
                                WorkOrderUtil.getInstance().setLastUpdateTimeInDB(orgReqIDL,WorkOrderUtil.WOAction.TECH_REPLY);
                            }
                            // A reply or recommendation counts as the technician's response: it
                            // sets the response time and last update time and resets the
                            // yet-to-reply count. A recommendation adds a RECOMMEND_TEMPLATE
                            // history entry instead of a conversation entry. When the AI-suggested
                            // template id equals the one sent, that suggestion is recorded against
                            // the new history row.
                            if (notifyTo1.equals("REQREPLY") || "RECOMMEND_TEMPLATE".equals(notifyTo1)) {
								// JOBSHEET is used as the history operation when the reply came
								// from the job sheet screen.
								String operation = "true".equals(request.getParameter("isFromJobSheet")) ? "JOBSHEET" : "REPLY";
                                try {
                                    WorkOrderUtil.getInstance().updateWOResponseTime(orgReqIDL);
                                    WorkOrderUtil.getInstance().setLastUpdateTimeInDB(orgReqIDL,WorkOrderUtil.WOAction.TECH_REPLY);
									WorkOrderUtil.getInstance().resetYetToReplyCount(orgReqIDL);
									if("RECOMMEND_TEMPLATE".equals(notifyTo1)){
                                          DataObject historyObject = WorkOrderUtil.getInstance().addWOHistory(HdServiceDeskUtil.getInstance().getUserId(),orgReqIDL,"RECOMMEND_TEMPLATE",templateId.toString());
                                          String ziaRecommendedTemplateId = request.getParameter("ziaRecommendedTempID");
                                          if(ziaRecommendedTemplateId != null)
                                          {
                                              Long ziaTempID = Long.valueOf(ziaRecommendedTemplateId);
                                              if(ziaTempID.equals(templateId))
                                              {
                                                  AIUtil.recommendAISuggestion(orgReqIDL, templateId, "template", (Long) historyObject.getFirstValue("WorkOrderHistory", "HISTORYID")); // added for ZIA reply template recommendation
                                              }
                                          }
                                    }else {
                                      HdServiceDeskUtil.getInstance().addHistoryForConversations(orgReqIDL, notificationID, HdServiceDeskUtil.getInstance().getUserId(), operation);
                                    }
                                }
                                catch (Exception e) {
                                    String msg = "Exception while trying to update response time, after sending response to the Requester for the Request ID : "+longID;
                                    logger.log(Level.SEVERE,msg);
                                    sdUtil.populateErrorLog("Helpdesk",msg+" "+e.getMessage(),"");
                                }
								        // The work order is read again after the updates above.
								        // Unlike them, a failure here is not caught and leaves
								        // execute.
								        woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(orgReqIDStr1));
												Long parentOwnerID = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");
												Long requesterID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
                                // When the current user is the requester, the technician thread is
                                // notified. If no status was chosen, the request status is then
                                // updated as a requester reply. A reopen prediction made on the
                                // reply text, when one is made, is placed in the thread-local map
                                // first.
                                if(ServiceDeskUtil.getInstance().getUserId().equals(requesterID)) //Reply from requester portal
                                {
                                    logger.log(Level.INFO, "Notifying technician on request getting appended...");
                                    try {
                                         WorkOrderUtil.getInstance().notifyOnRequest(orgReqIDL,parentOwnerID,"Technician_Thread"); // No I18N
                                    }
                                    catch (Exception etn) {
                                       logger.log(Level.SEVERE, "Unable to notify tech", etn);
                                    }
                                    if(request.getParameter("selectStatus") == null || "".equals(request.getParameter("selectStatus")) || request.getParameter("selectStatus").equals("-1")) { //No I18N
                                        JSONObject ziaResult = AIQueryUtil.getInstance().doZiaReopenPrediction(woDO, content);	
                                        if(ziaResult.getBoolean("isZiaPredicted"))
                                        {
                                        HashMap reopenMap = new HashMap();
                                        reopenMap.put("reopenprediction",ziaResult.getString("reopenPrediction"));
                                        SDPThreadLocal.set(reopenMap);   // for reopen prediction  
                                        }
                                        WorkOrderUtil.getInstance().updateWorkorderStatus(new Long(orgReqIDStr1), requesterID, WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST); // No I18N
                                    }
                                }
							}
                        }
                        else if (module1.equals("Contract")) {
                            logger.log(Level.FINE," Contract ............. ");
                            try {
                                sdUtil.populateNotifyMC(notificationID,longID);
                            }
                            catch (ServiceDeskException sde) {
                                String msg = "Exception while trying to populate table Notify_Contract, for notification sent for Contract ID : "+longID;
                                logger.log(Level.SEVERE,msg);
                                sdUtil.populateErrorLog("Contract",msg+" "+sde.getMessage(),"");
                            }
                        }
                        else if (module1.equals("PurchaseOrder")) {
                            logger.log(Level.FINE," PurchaseOrder ............. ");
                            logger.log(Level.FINE," notificationID from SDNotifyAction {0}",notificationID);
                            logger.log(Level.FINE," PurchaseOrder ............. ");
                            try {
                                sdUtil.populateNotifyPO(notificationID,longID,false);
                            }
                            catch (ServiceDeskException sde) {
                                String msg = "Exception while trying to populate table Notify_PO, for notification sent for PurchaseOrder ID : "+longID;
                                logger.log(Level.SEVERE,msg);
                                sdUtil.populateErrorLog("PurchaseOrder",msg+" "+sde.getMessage(),"");
                            }
                        }
                    }
                    request.setAttribute("status","success");
                    request.setAttribute("module",module1);
                    ServiceDeskUtil.addSuccessMessage(request, "Sent successfully.");
                }
                else {
                    replyStatus = "failure";
                    request.setAttribute("status","failed");
                    ServiceDeskUtil.addFailureMessage(request, "Error occured while sending.", true);
                    PrintWriter out = response.getWriter();
                    out.print("failure");
                    out.close();
                    return null;
                }
            }
            f.setId(null);
            f.setSend(null);

			// When page notifications are on, a successful reply or conversation sends a reply-end
			// message to the current user's own pages for this request. It is the counterpart of
			// the reply-start sent when the compose form was filled.
			if(NotificationConfig.getInstance().isPageNotificationsEnabled()
                && "success".equals(replyStatus) && "Request".equals(module1) && ("REQREPLY".equals(notifyTo) || "ADDCONVERSATION".equals(notifyTo))) {
				NotificationUtil.getInstance();
				Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserName(),(long)5000, ServiceDeskUtil.getInstance().getUserId().toString(),"request","reply-end",orgReqIDStr1);
				NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(), messageObj,"request", orgReqIDStr1);
			}
            // woDO is set only when the conversation branch got as far as reading the work order.
            // The request is then fetched as the system user, and the custom-trigger workflow runs
            // with the POST_DB invocation type as a reply to the request.
            if("ADDCONVERSATION".equals(notifyTo) && woDO != null){
                logger.log(Level.FINE,"Invoking custom trigger for conversation.");
                WorkOrder bean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder)InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"),new Long(orgReqIDStr1)).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke().getOutputData();
                RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST);
            }
            return mapping.findForward("success");
        }

        // Prefills the form from the recorded notification or conversation notifyid of request
        // orgReqIDStr. mode is never null here, since it defaults to E-Mail.
        if (module != null && mode != null && notifyid != null && notifyTo != null) {

        // The To address is the email of userID's contact record, falling back to the userName
        // parameter when no email is found.
        String userName = request.getParameter("userName");
        String userID = request.getParameter("userID");
        Long contactID= (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", new Criteria(new Column("AaaUserContactInfo","USER_ID"),userID,0),"CONTACTINFO_ID");
        Object user_email= DBUtilities.getInstance().getResultObject("AaaContactInfo", new Criteria(new Column("AaaContactInfo","CONTACTINFO_ID"),contactID,0),"EMAILID");
        String Email_user=userName;
        if(user_email!=null)
        {
            Email_user=user_email.toString();
        }
        // The conversation details supply the Cc, title and description, and for resends the
        // original To and Bcc.
        HashMap hash = (HashMap)WorkOrderUtil.getInstance().getRequestConversationDetails(notifyid);
        DataObject dobj = WorkOrderUtil.getInstance().getRequestConversationDetailsDO(notifyid);
        String content = null;
        String title;
        Long userID2 = null;
        String toAddress = Email_user;
        logger.log(Level.FINE,"toaddress in sdnotify:::::::::::",toAddress);
        String ccAddress = (String) hash.get("CCADDRESS");
        title = (String) hash.get("TITLE");
        DataObject daob = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(orgReqIDStr));
        String subject = (String)daob.getFirstValue("WorkOrder", "TITLE");
        String desc = (String) hash.get("DESC");

		String i18nModule = null;
		i18nModule = bundle.getString("sdp.requests.viewrequest.tab1");
		try {
			SelectQuery sql = null;

            // The thread query fetches the notification in the context of its request for the
            // templates below. A description kept as an attachment replaces the stored text, and
            // only the first NotificationToDesc row is examined.
            sql = HdNotificationUtil.getInstance().getQueryForConversationThread(new Long(orgReqIDStr),new Long(notifyid),"NOTIFICATION");

			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("NotificationToDesc")) {
                   Iterator tmpItr = dObject.getRows("NotificationToDesc");
                   Row tmpRow = (Row) tmpItr.next();
                   Long attachID = (Long)tmpRow.get("ATTACHMENTID");
                   if(attachID != null) {
                        String despcontent = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                        if(despcontent.length() > 0) {
                            tmpRow.set("DESCRIPTION", despcontent);
                            dObject.updateRow(tmpRow);
                        }
                   }
              }
             // A forward gets the configured forward prefix on its title and a body from the
             // RequestForward_E-Mail template. A conversation reply resolves placeholders in its
             // title and takes the RequestReply_E-Mail body. Any other operation reuses the
             // notification's own description.
             if(notifyTo != null && notifyTo.equals("REQFORWARD")) {
                   title = this.getModifiedForwardTitle(title);
                   String notifyName = "RequestForward_E-Mail";
                   content = NotificationStringParser.getInstance().getContentConfiguration(notifyName);                 
                   content = NotificationStringParser.getInstance().getNotificationString(dObject,content,false,null,notifyTo);
             }
             else if (notifyTo != null && notifyTo.equals("ADDCONVERSATION")) {
                 title = NotificationStringParser.getInstance().getNotificationString(dobj, title);
                 String notifyName = "RequestReply_E-Mail";
                 content = NotificationStringParser.getInstance().getContentConfiguration(notifyName);
                 content = NotificationStringParser.getInstance().getNotificationString(dObject,content,false,null,notifyTo);
             }
             else {
                  content = desc;
             }
			 // As in the send branch, only one trailing pair of <br /> tags is cut.
			 if(content.endsWith("<br /><br />")) {
				int index = content.lastIndexOf("<br /><br />");
				if (index != -1) {
					content = content.substring(0, index);
				}
			  }
             logger.log(Level.INFO,"notifyto::::::{0}",notifyTo);
             logger.log(Level.FINE,"title::::::{0}",title);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

        // Both form ids take the parent request id, which the send branch then uses to link the
        // notification.
        f.setOrgReqIDStr(orgReqIDStr);
        f.setId(orgReqIDStr);

        if(notifyTo != null )
        {
           // A forward starts with empty To and Cc for the user to fill in.
           if (notifyTo.equals("REQFORWARD")) {
                ccAddress = null;
                toAddress = null;
		  if (notifyid  != null) {
                     try {
                        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Notification", new Long(notifyid));
                        request.setAttribute("attDetails",attDetails);
                  }
                 catch (Exception ex) {
                          ex.printStackTrace();
                 }
		  }
           }
        }
		   boolean isConversation = false;
		   if (request.getParameter("isConversation") != null && request.getParameter("isConversation").equals("true")) {
				isConversation = true;
		   }
        // A resend targets the original recipients: the To address comes from the recorded
        // notification. The notified user is the requester only when getUserIDFromWO or
        // getUserIDForConversation accepts RESEND, which they do only under an MSP license.
        if(notifyTo != null && notifyTo.equals("RESEND"))
        {
            Long longid = new Long(orgReqIDStr);
            if(isConversation)
            {
              userID2 = getUserIDForConversation(longid, notifyTo);
            }
            else {
              userID2 = getUserIDFromWO(longid, notifyTo, daob);
            }
            toAddress = (String) hash.get("TOADDRESS");
        }
        // The recorded notification's attachment details are passed to the page on every path of
        // this prefill, forward or not.
        if (notifyid  != null) {
            try {
                   Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Notification", new Long(notifyid));
                   request.setAttribute("attDetails",attDetails);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Only a request resend restores the original Bcc.
        if("request".equalsIgnoreCase(module)&& "RESEND".equalsIgnoreCase(notifyTo)){
            f.setBccAddress((String)hash.get("BCCADDRESS"));
        }
        f.setCcAddress(ccAddress);
        f.setTo(toAddress);
        if (userID2 != null) {
            f.setUserID(userID2.toString());
        }
		  // When notifications are not sent as HTML, encoded quotes in the subject and body become
		  // plain quotes.
		  if(!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                title = title.replace("&quot;","\"");
                content = content.replace("&quot;","\"");
         }
        f.setSubject(title);
        f.setDesc(content);
        f.setNotifyTo(notifyTo);
        f.setModule(module);

        f.setAttachments(null);
        f.setAttSize(null);
        f.setAttach(null);
        f.setAttPath(null);
        f.setDraftID(request.getParameter("draftID"));
        request.setAttribute("desccontent",content);
        request.setAttribute("toNotify","toNotify");
        request.setAttribute("module",module);
        return mapping.findForward("success");
            }
        // Prefills the form from the target entity, building subject, body and recipients for the
        // chosen module and notifyTo. The text null as id skips this branch.
        if (module != null && mode != null && id != null && !id.equals("null") && notifyTo != null) {
            Long longID = new Long(id);
            String content = null;
            Long userID = null;
            Long oboUserID=null;
            String toAddress = null;
            String ccAddress = null;
            boolean isConversation = false;

            if (request.getParameter("isConversation") != null && request.getParameter("isConversation").equals("true")) {
                isConversation = true;
            }
            String i18nModule = null;

			if (module.equals("Request")) {
				i18nModule = bundle.getString("sdp.requests.viewrequest.tab1");
			}
			else if(module.equals("General")) {
				i18nModule = bundle.getString("sdp.admin.leftpanel.general");
			}
			else if (module.equals("PurchaseOrder")) {
				i18nModule = bundle.getString("sdp.purchase.addNew.view.topHead");
			}
			else if(module.equals("Contract")) {
				i18nModule = bundle.getString("sdp.admin.roles.addrole.contract");
			}
			else if(module.equals("Solution")) {
				i18nModule = bundle.getString("sdp.admin.roles.addrole.solutions");
			}
            // The id goes in as a string so MessageFormat does not group its digits: request 1234
            // appears as 1234, not 1,234.
            String title = MessageFormat.format((String)bundle.getString("sdp.common.mail.subject.content") ,new Object[]{i18nModule, longID.toString()});

            Long origId = null;
            Long qId = null;
            // origId is the parent request for conversations and the entity itself otherwise.
            if (orgReqIDStr != null && !orgReqIDStr.equals("")) {
                origId = new Long(orgReqIDStr);
            }
            else {
                origId = longID;
            }

            try {
                // Solutions take their content from the solution record further down instead of
                // from the factory.
                if (!module.equals("Solution")) {
                    content = notificationFactory.getContent(module,mode,longID);
                }

            }
            catch (ServiceDeskException e) {
                String msg = "Exception while trying to get notification content for "+module+" ID : "+longID;
                logger.log(Level.SEVERE,msg,e);
                if (module.equals("Request")) {
                    sdUtil.populateErrorLog("Helpdesk",msg+" "+e.getMessage(),"");
                }
                else {
                    sdUtil.populateErrorLog(module,msg+" "+e.getMessage(),"");
                }
            }
            catch (Exception e) {
                String msg = "Exception while trying to get notification content for "+module+" ID : "+longID;
                logger.log(Level.SEVERE,msg,e);
               if (module.equals("Request")) {
                    sdUtil.populateErrorLog("Helpdesk",msg+" "+e.getMessage(),"");
                }
                else {
                    sdUtil.populateErrorLog(module,msg+" "+e.getMessage(),"");
                }
            }

            // For General, id names a user: the subject starts empty, and the address is that
            // user's address for the mode.
            if (module.equals("General")) {
                title = "";
                try
                {
                    toAddress = notificationFactory.getNotifyToAddress(longID,mode);
                    userID = longID;
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE," Exception while trying to get userID to notify.");
                }
            }


            else if (module.equals("Request")) {
                try
                {
                    SelectQuery sql = null;
                    // Conversations are read through the thread query of their parent request;
                    // other requests go through the factory's request query. Descriptions,
                    // resolutions and conversation texts kept as attachments are then swapped in,
                    // so the templates see the full text.
                    if (isConversation) {
                        sql = HdNotificationUtil.getInstance().getQueryForConversationThread(origId,longID,"CONVERSATION");
                    }
                    else
                    {
                        sql = NotificationFactory.getInstance().getSelectQuery("Request", longID);
                    }

                    DataObject dObject = DataAccessUtil.getInstance().get(sql);
                    updateDOWithAttachmentDescription(dObject, "WorkOrderToDescription", "FULLDESCRIPTION", "ATTACHMENTID");
                    updateDOWithAttachmentDescription(dObject, "RequestResolution", "RESOLUTION", "ATTACHMENTID");
                    updateDOWithAttachmentDescription(dObject, "ConversationDescription", "DESCRIPTION", "ATTACHMENTID");
                    DataObject parentDO = dObject;

                    // hasRefId tells whether the stored title already carries the thread marker
                    // for the parent request. A title that carries it is kept and resolved instead
                    // of being replaced by the template subject.
                    title = getTheRequestTitle(longID, isConversation);
                    boolean hasRefId = false;
                    String thread_title = DelimiterUtil.getInstance().getModifiedModuleID("Request", origId);
                    if(title != null && title.indexOf(thread_title) != -1){hasRefId = true;}

					// A forward uses the RequestForward_E-Mail subject and body, and MSP and SCP
					// setups also pass notifyTo to the parser. The page gets the conversation's or
					// the request's attachments to forward.
					if(notifyTo != null && notifyTo.equals("REQFORWARD")) {
						title = NotificationStringParser.getInstance().getSubjectConfiguration("RequestForward_E-Mail");//No I18N
						title = NotificationStringParser.getInstance().getNotificationString(parentDO, title, isConversation);

						String notifyName = "RequestForward_E-Mail";
						content = NotificationStringParser.getInstance().getContentConfiguration(notifyName);
						if (ServiceDeskUtil.isMSPOrSCP())
						{
							content = NotificationStringParser.getInstance().getNotificationString(dObject, content, isConversation, null, notifyTo);
						}
						else
						{
							content = NotificationStringParser.getInstance().getNotificationString(dObject, content, isConversation);
						}
						Hashtable attDetails = null;
						logger.log(Level.INFO,"notifyid is " + notifyid);
						if (isConversation) {
							attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", new Long(id));
						}
						else {
							attDetails = AttachmentUtil.getInstance().getAttachments("Request", new Long(id));
						}
						request.setAttribute("attDetails",attDetails);
					}
					else if(notifyTo != null && notifyTo.equals("REQTECH")) {
						// Technician notices use the SMS or the email technician templates.
						// parentDO, used for the subject, is the same data object as dObject.
						if(mode!=null && "SMS".equals(mode)){
							title = NotificationStringParser.getInstance().getSubjectConfiguration("Technician_SMS");//No I18N
							title = NotificationStringParser.getInstance().getNotificationString(parentDO, title);//No I18N
							content = NotificationStringParser.getInstance().getContentConfiguration("Technician_SMS");//No I18N
							content = NotificationStringParser.getInstance().getNotificationString(dObject,content,isConversation);
						}
						else{
							title = NotificationStringParser.getInstance().getSubjectConfiguration("ReqTechNotify_E-Mail");//No I18N
							title = NotificationStringParser.getInstance().getNotificationString(parentDO, title);//No I18N
							content = NotificationStringParser.getInstance().getContentConfiguration("ReqTechNotify_E-Mail");//No I18N
							content = NotificationStringParser.getInstance().getNotificationString(dObject,content,isConversation);
						}
					}
					else if(notifyTo != null && notifyTo.equals("ADDCONVERSATION")) {
						 // For conversation replies, the marker is tested with a closing bracket
						 // appended. Only titles without it take the RequestReply_E-Mail subject.
						 boolean hasRefId1 = false;
						 thread_title = thread_title+ "]";
						 if(title != null && title.indexOf(thread_title) != -1){hasRefId1 = true;}
						 if(!hasRefId1){title = NotificationStringParser.getInstance().getSubjectConfiguration("RequestReply_E-Mail");}//No I18N
						 title = NotificationStringParser.getInstance().getNotificationString(dObject, title, isConversation);//No I18N

						 String notifyName = "RequestReply_E-Mail";
						 content = NotificationStringParser.getInstance().getContentConfiguration(notifyName);
						 if (ServiceDeskUtil.isMSPOrSCP())
						 {
							content = NotificationStringParser.getInstance().getNotificationString(dObject,content,isConversation,null,notifyTo);
						 }
						 else
						 {
						    content = NotificationStringParser.getInstance().getNotificationString(dObject,content,isConversation);
						 }
					 }
					 else {
                        // Replies and every other operation use RequestReply_E-Mail, while a
                        // recommendation uses RecommendTemplate_E-Mail. Bare <br> tags become <br
                        // /> in the body.
                        String notificationTemplate = "RequestReply_E-Mail";
                        if("RECOMMEND_TEMPLATE".equals(notifyTo)){
                            notificationTemplate = "RecommendTemplate_E-Mail";
                        }
						 if(!hasRefId){title = NotificationStringParser.getInstance().getSubjectConfiguration(notificationTemplate);}
						 title = NotificationStringParser.getInstance().getNotificationString(dObject, title, isConversation);//No I18N

						 String notifyName = notificationTemplate;
						 content = NotificationStringParser.getInstance().getContentConfiguration(notifyName);
						   if (ServiceDeskUtil.isMSPOrSCP())
						   {
							 content = NotificationStringParser.getInstance().getNotificationString(dObject,content,isConversation,null,notifyTo);
						   }
						   else
						   {
						 	content = NotificationStringParser.getInstance().getNotificationString(dObject,content,isConversation);
						   }
						   content = content.replaceAll("<br>","<br />");
					}
                    // Replies, recommendations and Requestor notices also go to the request's
                    // on-behalf-of user; that id is read only for requests that are not
                    // conversations.
                    if (isConversation) {
                        userID = getUserIDForConversation(longID, notifyTo);
                    }else {
                        userID = getUserIDFromWO(longID,notifyTo,dObject);
                       if(notifyTo.equals("REQREPLY") || notifyTo.equals("Requestor") || "RECOMMEND_TEMPLATE".equals(notifyTo)){
                            oboUserID = (Long) dObject.getFirstValue("WorkOrder", "OBOID");
                        }
                    }

                    toAddress = notificationFactory.getNotifyToAddress(userID,mode);
                    if(oboUserID != null)
                    {
                        String oboEmailId = notificationFactory.getNotifyToAddress(oboUserID, mode);
                        if(oboEmailId != null && !"".equals(oboEmailId.trim()))
                        {// append the on-behalf-of user's address
                            // The on-behalf-of address is appended to the To list, or becomes the
                            // list when the requester has no address.
                            if(toAddress != null) {
                                toAddress = toAddress + "," + oboEmailId;
                            }
                            else {
                                toAddress = oboEmailId;
                            }
                        }
                    }
                    // Group mail aliases are dropped from To; if every address is dropped, To
                    // becomes null.
                    if(toAddress != null)
                      {
						  toAddress = ignoreGroupMails(toAddress);
				      }
                    // Cc starts from the stored recipients minus incoming aliases and group mails.
                    // For replies, recommendations and conversation adds, the request's email Cc
                    // is merged in and duplicates are removed. Recipients a@x with email Cc
                    // a@x,b@x give a@x,b@x.
                    if(isConversation) {
                        ccAddress = getConversationCCAddress(longID);
                    }else{
                        ccAddress = getCCAddress(longID);
                    }
                    if(notifyTo != null && (notifyTo.equals("REQREPLY") || "RECOMMEND_TEMPLATE".equals(notifyTo) || notifyTo.equals("ADDCONVERSATION"))) { //No I18N
                        String emailCC = WorkOrderUtil.getInstance().getEmailCC(parentDO);
                        logger.log(Level.INFO, "Got the following EmailCC address from WO " + longID +" for operation "+notifyTo);
                        if(emailCC != null && !emailCC.equals("")) { //No I18N
                            if(ccAddress!= null && !ccAddress.equals("")) { //No I18N
                                ccAddress = ccAddress + "," + emailCC;
                                ccAddress = StringUtil.getInstance().removeDuplicateString(ccAddress,","); //No I18N
                            }
                            else {
                                ccAddress = emailCC;
                            }
                        }
                    }
                    // Either branch looks up the queue for origId's value, since origId is longID
                    // itself when no parent id was passed.
                    if(longID!=origId){qId = getQueueId(origId);}
                    else{qId = getQueueId(longID);}
                    logger.log(Level.INFO,"Qid{0}",qId);
                    Vector vtr =  ServiceDeskUtil.getInstance().getSenderDetails(qId);
                    if(vtr!=null){
                        Hashtable ht = (Hashtable)vtr.elementAt(0);
                        String sendersName = (String)ht.get("SENDERNAME");
                        String fromAddress = (String)ht.get("REPLYADDRESS");
                        String sender_Name_Email="";
                        if (sendersName != null && !sendersName.equals("")) {
                            request.setAttribute("sendersName",sendersName);
                            sender_Name_Email=sendersName;
                        }
                        if (fromAddress != null && !fromAddress.equals("")) {
                            request.setAttribute("fromAddress",fromAddress);
                            if (sender_Name_Email == null){
                                sender_Name_Email=fromAddress;
                            }
                            else{
                                sender_Name_Email=sender_Name_Email+" <"+fromAddress+">";
                            }
                        }
                        request.setAttribute("sender_Name_Email",sender_Name_Email);
                    }
                    // The reply template choice list is passed on every request prefill that gets
                    // this far.
                    request.setAttribute("reply_templates",replyTemplatesDD());
                }
                catch (DataAccessException dae) {
                    logger.log(Level.SEVERE," DataAccessException while trying to get userID to notify.");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE," Exception while trying to get userID to notify.");
                }

            }
            else if (module.equals("Contract")) {
                // A contract's Owner is the user who created it.
                if (notifyTo.equals("Owner")) {
                    try {
                        userID = getFromContract(longID,notifyTo);
                        toAddress = notificationFactory.getNotifyToAddress(userID,mode);
                    }
                    catch (DataAccessException dae) {
                        logger.log(Level.SEVERE," DataAccessException while trying to get contract ownerID to notify.");
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE," Exception while trying to get contract ownerID to notify.");
                    }
                }
                else if (notifyTo.equals("Users")) {
                    // A renewal notice goes to the users found for the contract's ESCALATETOID,
                    // with the new contract's details before the old ones. For contract 7 renewed
                    // as 9, the body begins: Contract ID 7 renewed and the new Contract ID is 9.
                    // newID must be numeric.
                    title = "Notification for Contract Renewal";

                    String newid = request.getParameter("newID");
                    Long newID = new Long(newid);

                    String content1 = null;
                    try {
                        content1 = notificationFactory.getContent(module,mode,newID);
                        content = "Contract ID "+id+" renewed and the new Contract ID is "+newid+"\n\n\nNew Contract Details : \n"+content1+"\n\n\nOld Contract Details : \n"+content;
                    }
                    catch (ServiceDeskException e) {
                        String msg = "Exception while trying to get notification content for "+module+" ID : "+longID;
                        logger.log(Level.SEVERE,msg,e);
                    }
                    try
                    {
                        Long escalateToID = (Long) DBUtilities.getInstance().getResultObject("MaintenanceContract",new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),longID,0), "ESCALATETOID");
                        Hashtable notifyUsers = notificationFactory.getUsersToNofity(escalateToID,"E-Mail");
                        if (notifyUsers.size() > 0)
                        {
                            toAddress = strUtil.makeString(ServiceDeskUtil.getValuesVector(notifyUsers));
                        }
                    }
                    catch (Exception e) {
                        String msg = "Exception while trying to get notify to user list for "+module+" ID : "+longID;
                        logger.log(Level.SEVERE,msg,e);
                    }
                }
                else if (notifyTo.equals("Vendor")) {
                    try {
                        // A vendor's address is the email of the organization stored as the
                        // contract's vendor; the purchase order branch below does the same with
                        // the order's vendor.
                        Long orgID = getFromContract(longID,notifyTo);
                        toAddress = getOrganizationMailId(orgID);
                    }
                    catch (DataAccessException dae) {
                        logger.log(Level.SEVERE," DataAccessException while trying to get vendor contact to notify.");
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE," Exception while trying to get vendor contact to notify.");
                    }
                }
            }
            else if (module.equals("PurchaseOrder")) {

                // A purchase order's Owner is the user in its REQUESTERID column.
                if (notifyTo.equals("Owner")) {
                    try {
                        userID = getFromPO(longID,notifyTo);
                        toAddress = notificationFactory.getNotifyToAddress(userID,mode);
                    }
                    catch (DataAccessException dae) {
                        logger.log(Level.SEVERE," DataAccessException while trying to get purchase order creatorID to notify.");
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE," Exception while trying to get purchase order creatorID to notify.");
                    }
                }
                else if (notifyTo.equals("Vendor")) {
                    try {
                        Long orgID = getFromPO(longID,notifyTo);
                        toAddress = getOrganizationMailId(orgID);
                    }
                    catch (DataAccessException dae) {
                        logger.log(Level.SEVERE," DataAccessException while trying to get vendor contact to notify.");
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE," Exception while trying to get vendor contact to notify.");
                    }
                }
            }
            else if (module.equals("Solution")) {
                String solutionID = id;
                // An approval request composes its title and body from the Notify_ApproveSolution
                // template and the solution details. A solution that no longer exists gets a fixed
                // text and the invalidNotification attribute.
                if("Notify_ApproveSolution".equals(notifyTo)){
					NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notifyTo);
                        try
                        {
                            SolutionForm solutionForm = new SolutionForm();
                            solutionForm = SolutionUtil.getInstance().getSolutionDetails(new Long(solutionID));
                            title = notifyForm.getComposedTitle(solutionForm);
                            content = notifyForm.getComposedDescription(solutionForm);
                        }
                        catch (ServiceDeskException sde)
                        {
                            title = "Solution Notification";
                            content = "It seems that the solution with Solution id " + solutionID + " got deleted when it is about to send this notification.";
                            request.setAttribute("invalidNotification", "true");
                        }
                    request.setAttribute("solutionID", solutionID);
                }
                else {
                // Forwarding needs the per-solution forward permission and, for requesters, both
                // the forward and the solution settings.
                if(("SOLFORWARD".equals(notifyTo))){
                    boolean solForwardPermission = SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(new Long(solutionID));
                    if(!solForwardPermission){
                            return mapping.findForward("AuthError");
                       }
                    boolean showForward = SolutionUtil.getInstance().checkRequesterCanAccessForward();
                    boolean showSolution = SolutionUtil.getInstance().checkRequesterCanAccessSolution();
                    if((!showForward || !showSolution) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
                        return mapping.findForward("AuthError");
                    }
                }
                // The solution's own attachments are offered on the page, and its title and
                // description become the subject and body. getKB throws when the solution does not
                // exist, which leaves execute as an exception.
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Solutions", new Long(solutionID));
                request.setAttribute("attDetails",attDetails);
                Hashtable solHash = getKB(new Long(solutionID));
                title = (String)solHash.get("TITLE");
                content = (String)solHash.get("RESOLUTION");
                }
            }
			// Both ids go into the form for the send branch: the parent or own id as orgReqIDStr,
			// and the entity id as id.
			f.setOrgReqIDStr(origId.toString());
			f.setId(longID.toString());

            // Forwards start with empty To and Cc, and technician notices with an empty Cc.
            if(notifyTo != null) {
               if (notifyTo.equals("REQFORWARD")) {
                  ccAddress = null;
                  toAddress = null;
		}
               else if (notifyTo.equals("REQTECH")) {
                   ccAddress = null;
               }
           }
            f.setCcAddress(ccAddress);
            f.setTo(toAddress);

            if (userID != null) {
                f.setUserID(userID.toString());
            }
			// The cleaned body is both what the page shows and what the form holds.
			content = StringUtil.getInstance().getCleanHTML(content);
            if(!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                title = title.replace("&quot;","\"");
                content = content.replace("&quot;","\"");
            }
 			// Jsoup parses the subject as HTML and keeps only its text, so tags vanish and
 			// entities are decoded: <b>Printer</b> down becomes Printer down.
 			title = title.trim();
          	Document htmlDoc = Jsoup.parse(title);
		    	title = htmlDoc.text();

            f.setSubject(title);
            f.setDesc(content);
            f.setNotifyTo(notifyTo);
            f.setModule(module);

            f.setAttachments(null);
            f.setAttSize(null);
            f.setAttach(null);
            f.setAttPath(null);
            f.setDraftID(request.getParameter("draftID"));
            request.setAttribute("toNotify","toNotify");
            request.setAttribute("module",module);
            request.setAttribute("desccontent",content);
            Long accountId = null;
            // Under an MSP license, the request's account id is passed to the outgoing mail check
            // below.
            if(HdServiceDeskUtil.isMSPLicense() && "Request".equals(module) && (longID != null)) {
                accountId = MSPFactory.getMSPDeskUtil().getWOAccountId(longID);
            }
            // The reply-start page message goes out only when outgoing mail is configured; the
            // send branch later sends the matching reply-end.
            if(NotificationConfig.getInstance().isPageNotificationsEnabled() && HdServiceDeskUtil.getInstance().isOutgoingMailConfigured(accountId)
                    && "Request".equals(module) && ("REQREPLY".equals(notifyTo) || "ADDCONVERSATION".equals(notifyTo))) {
				NotificationUtil.getInstance();
				Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserName(),(long)5000, ServiceDeskUtil.getInstance().getUserId().toString(),"request","reply-start",origId.toString());
				NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(), messageObj,"request", origId.toString());
			}
            return mapping.findForward("success");
        }

        // Calls that match no branch show the success page without touching the form.
        return mapping.findForward("success");
    }

    /**
     * Maps notifyTo to the user to notify, using an already read work order. REQREPLY,
     * RECOMMEND_TEMPLATE and Requestor give the requester, as does RESEND under an MSP license.
     * REQTECH gives the owner, and anything else gives null.
     */
    private Long getUserIDFromWO(Long woID, String notifyTo, DataObject daob)  throws Exception {
        Long userID = null;
        if (notifyTo.equals("REQREPLY") || "RECOMMEND_TEMPLATE".equals(notifyTo) || notifyTo.equals("Requestor")) {
            userID = (Long)daob.getFirstValue("WorkOrder", "REQUESTERID");
        }
        else if(ServiceDeskUtil.isMSPLicense() && notifyTo.equals("RESEND")){
            userID = (Long)daob.getFirstValue("WorkOrder", "REQUESTERID");
        }
        else if (notifyTo.equals("REQTECH")) {
            userID = (Long)daob.getFirstValue("WorkOrderStates", "OWNERID");
        }
        return userID;
    }

    /**
     * Reads the contract's CREATEDBY for Owner or its MAINTENANCEVENDOR for Vendor; other notifyTo
     * values give null.
     */
    private Long getFromContract(Long cID, String notifyTo)  throws Exception {
        Long id = null;

        if (notifyTo.equals("Owner")) {
            id = (Long)DBUtilities.getInstance().getResultObject("MaintenanceContract",new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),cID,0), "CREATEDBY");
        }
        else if (notifyTo.equals("Vendor")) {
            id = (Long)DBUtilities.getInstance().getResultObject("MaintenanceContract",new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),cID,0), "MAINTENANCEVENDOR");
        }
        return id;
    }

    /**
     * Reads the order's REQUESTERID for Owner or its VENDORID for Vendor; other notifyTo values
     * give null.
     */
    private Long getFromPO(Long poID, String notifyTo)  throws Exception {
        Long id = null;

        if (notifyTo.equals("Owner")) {
            id = (Long)DBUtilities.getInstance().getResultObject("PurchaseOrder",new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poID,0), "REQUESTERID");
        }
        else if (notifyTo.equals("Vendor")) {
            id = (Long)DBUtilities.getInstance().getResultObject("PurchaseOrder",new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poID,0), "VENDORID");
        }
        return id;
    }

    /**
     * Returns the EMAILID entry of the organization details, or null when it has none.
     */
    private String getOrganizationMailId(Long orgID) throws Exception {
        logger.log(Level.FINE," getOrganizationMailId ");
        String mailId = null;
        Hashtable hash = sdUtil.getOrganizationDetails(orgID);
        logger.log(Level.FINE," hash {0}",hash);
        mailId = (String) hash.get("EMAILID");
        logger.log(Level.FINE," mailId {0}",mailId);
        return mailId;
    }

    /**
     * Returns null when the request has no stored recipients. Otherwise it returns their filtered
     * comma list, which is empty when every address was filtered out.
     */
    private String getCCAddress(Long woID) throws Exception {
        logger.log(Level.FINE," getCCAddress : {0}",woID);
        Criteria recipientCrit = new Criteria(Column.getColumn("WorkOrder_Recipients","WORKORDERID"),woID, 0);
        DataObject recipientDO = DataAccessUtil.getInstance().get("WorkOrder_Recipients",recipientCrit);
        logger.log(Level.FINE,"recipientDO : {0}",recipientDO);
        if(recipientDO.isEmpty()) {
            logger.log(Level.FINE,"No workorder recipients, hence returning null");
            return null;
        }
        if(recipientDO.containsTable("WorkOrder_Recipients")){
            String ccAddress = getCCAddressString(recipientDO, woID);
            return ccAddress;
        }
        return null ;
    }
    protected String getCCAddressString(DataObject recipientDO, Long woID) throws Exception{
        Iterator it = recipientDO.getRows("WorkOrder_Recipients");
        String incomingMailAlias = getIncomingMailAlias();
        boolean isFirst = true;
        StringBuilder ccAddress = new StringBuilder();
        while(it.hasNext())
        {
            Row woRecipientRow = (Row) it.next();
            String email = (String) woRecipientRow.get("RECIPIENT_EMAIL");
            logger.log(Level.FINE," email : {0} ",email);
            if (!incomingMailAlias.toLowerCase().contains(email.toLowerCase()) && !isGroupMail(email)) // check condition to avoid loop
            {
                if(!isFirst)
                {
                    ccAddress.append(",");

                }
                isFirst = false;
                ccAddress.append(email);
            }
        }
        logger.log(Level.FINE," ccAddress : {0}" , ccAddress);
        return ccAddress.toString();
    }

    /**
     * Applies the same filter as getCCAddressString to the ConversationRecipients rows.
     */
    protected String getConversationCCAddressString(DataObject recipientDO, Long conversationID) throws Exception {
        StringBuilder ccAddress = new StringBuilder();
        String incomingMailAlias = getIncomingMailAlias();
         Iterator it = recipientDO.getRows("ConversationRecipients");
               boolean isFirst = true;
                   while(it.hasNext())
                   {
                      Row convRecipientRow = (Row) it.next();
                      String email = (String) convRecipientRow.get("RECIPIENT_EMAIL");
                      logger.log(Level.FINE," email : {0} ",email);
                      if (!incomingMailAlias.toLowerCase().contains(email.toLowerCase()) && !isGroupMail(email)) // check condition to avoid loop
                      {
                        if(!isFirst)
                        {
                            ccAddress.append(",");

                        }
                        isFirst = false;
                        ccAddress.append(email);
                      }
                   }
                   logger.log(Level.FINE," ccAddress : {0}" , ccAddress);
                   return ccAddress.toString();
    }
      private String getIncomingMailAlias() throws Exception{
        Criteria c = null;
        List incomingTables = new ArrayList();
        String incomingTableName = null;
        String incomingTableColumn = null;
        try {
                String incomingMailServerConfigured = MailUtilities.getInstance().getSelectedIncomingServer();
                if(!"javamail".equals(incomingMailServerConfigured)) {
                    incomingTableName = "IncomingEWSServer";
                    incomingTableColumn = "EMAILID";
                    incomingTables.add("IncomingEWSServer");
                }
                else{
                    incomingTableName = "IncomingMailAliases";
                    incomingTableColumn = "EMAILID";
                    incomingTables.add("IncomingMailServer");
                    incomingTables.add("IncomingMailAliases");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while fetching current mailserver");
                ServiceDeskException sde = new ServiceDeskException("Exception while trying to fetch current mail server.", e);
                sde.setErrorCode(18009);
                throw sde;
            }
        DataObject incoming = DataAccessUtil.getInstance().get(incomingTables,c);
            logger.log(Level.FINE,"incoming DO : {0}",incoming);
            if(incoming.isEmpty()) {
                logger.log(Level.FINE,"incoming DO is empty, hence returning null");
                return null;
            }
          if(incoming.containsTable(incomingTableName)){
            String incomingEmailID = "";
                Iterator rowItr = incoming.getRows(incomingTableName);
              while(rowItr.hasNext())
              {
                if(incomingEmailID.length() > 0 ){
                    incomingEmailID = incomingEmailID +",";
                }
                Row tmpRow = (Row)rowItr.next();
                String id = (String)tmpRow.get(incomingTableColumn);
                if(id != null && id.length() > 0){
                  incomingEmailID = incomingEmailID +id;
                }
              }
            logger.log(Level.FINE,"incoming email id : {0}",incomingEmailID);
            return incomingEmailID;
          }
          return null;
    }
    /**
     * Reads the title of the request or, for conversations, of the conversation. Any failure is
     * logged and gives null.
     */
    private String getTheRequestTitle(Long longID, boolean isConversation){
        String title = null;
        try {
            if (!isConversation) {
                DataObject daob = WorkOrderUtil.getInstance().getWorkOrderPersonality(longID);
                title = (String)daob.getFirstValue("WorkOrder", "TITLE");
            }
            else {
                title = (String) DBUtilities.getInstance().getResultObject("Conversation",new Criteria(Column.getColumn("Conversation","CONVERSATIONID"),longID,0), "TITLE");
            }

        }
        catch (Exception e) {
              logger.log(Level.SEVERE,"Exception while trying to get the title of the request, to be sent for the notification.");
        }
        return title;
    }
    /**
     * Returns TITLE, and the solution's DESCRIPTION under the key RESOLUTION. A Hashtable cannot
     * hold null values, so a key is left out when its value is null. A missing solution throws
     * with the no-data error code.
     */
    private Hashtable getKB(Long solutionID) throws Exception {
        logger.entering("SDNotifyAction", "getKB", solutionID);
        Hashtable kbContents = new Hashtable();
        Row row = new Row("Solution");
        row.set("SOLUTIONID",solutionID);
        DataObject kbDO = ResourcesUtil.getInstance().getForPersonality("SolutionInfo",row);
        logger.log(Level.FINEST,  "SolutionInfo : {0}" , kbDO);

        if (kbDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if(kbDO.containsTable("Solution")){
            String title = (String) kbDO.getFirstValue("Solution", "TITLE");
            if (title != null) {
              kbContents.put("TITLE",title);
            }
            String resolution = (String) kbDO.getFirstValue("Solution", "DESCRIPTION");
            if (resolution != null) {
              kbContents.put("RESOLUTION",resolution);
            }
        }
        return kbContents;
    }

    /**
     * Updates this user's draft for the request in place, or adds new Drafts and
     * Drafts_Notification rows and sets the request's HASDRAFT flag. Any recommend_template_id
     * parameter marks the draft as a RECOMMEND_TEMPLATE reply. An empty value or -1 still sets
     * that type but stores no template id.
     */
    private void saveDrafts(HttpServletRequest request) throws Exception {
        String userID = request.getParameter("userID");
        String woID = request.getParameter("woID");
          long draftID = 0L;
          SelectQueryImpl draftDetailsQuery = new SelectQueryImpl(Table.getTable("Drafts"));
          draftDetailsQuery.addSelectColumn(Column.getColumn("Drafts", "DRAFTID"));
          draftDetailsQuery.addSelectColumn(Column.getColumn("Drafts_Notification", "*"));
          draftDetailsQuery.addJoin(new Join("Drafts","Drafts_Notification", new String[]{"DRAFTID"},new String[]{"DRAFTID"},2));
          Criteria c1 = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"),woID,0);
          Criteria c2 = new Criteria(Column.getColumn("Drafts_Notification", "USERID"),userID,0);
          c1 = c1.and(c2);
          draftDetailsQuery.setCriteria(c1);
          DataObject draftDetailsObj = DataAccessUtil.getInstance().get(draftDetailsQuery);

        if(!draftDetailsObj.isEmpty())
        {
            Row draftRow = draftDetailsObj.getRow("Drafts");
            draftRow.set("TOADDRESS",request.getParameter("to"));
            draftRow.set("CC",request.getParameter("cc"));
            draftRow.set("SUBJECT",request.getParameter("sub"));
            String descr = request.getParameter("desc");
            draftRow.set("DESCRIPTION",descr);
            draftRow.set("LASTUPDATEDTIME",new Long(System.currentTimeMillis()));
            draftDetailsObj.updateRow(draftRow);
            Row draftNotificationRow = draftDetailsObj.getRow("Drafts_Notification");

            String recommendTemplateStr = request.getParameter("recommend_template_id");
            if(recommendTemplateStr != null){
              if(!"".equals(recommendTemplateStr) && !"-1".equals(recommendTemplateStr)){
                draftNotificationRow.set("RECOMMEND_TEMPLATEID",Long.valueOf(Long.parseLong(recommendTemplateStr)));
              }
              draftNotificationRow.set("REPLY_TYPE","RECOMMEND_TEMPLATE");
            }

            draftDetailsObj.updateRow(draftNotificationRow);
            ResourcesUtil.getInstance().update(draftDetailsObj);
        }
        else {
          try{
              DataObject draftNew = ResourcesUtil.getInstance().constructDataObject();
              Row draftRow = new Row("Drafts");
              draftRow.set("TOADDRESS",request.getParameter("to"));
              draftRow.set("CC",request.getParameter("cc"));
              draftRow.set("SUBJECT",request.getParameter("sub"));
              String descr = request.getParameter("desc");
              // New drafts have the newlines removed from their description.
              descr = StringUtil.getInstance().replaceSomeString(descr,"\n","");
              draftRow.set("DESCRIPTION",descr);
              draftRow.set("LASTUPDATEDTIME",new Long(System.currentTimeMillis()));
              draftNew.addRow(draftRow);
              Row draftNotiRow = new Row("Drafts_Notification");
              // The notification row takes its DRAFTID from the new Drafts row, and both rows are
              // added together in one data object.
              draftNotiRow.set("DRAFTID",draftRow.get("DRAFTID"));
              draftNotiRow.set("WORKORDERID", new Long(request.getParameter("woID")));
              draftNotiRow.set("USERID",new Long(request.getParameter("userID")));
              String recommendTemplateStr = request.getParameter("recommend_template_id");
              if(recommendTemplateStr != null){
                 if(!"".equals(recommendTemplateStr) && !"-1".equals(recommendTemplateStr)){
                    draftNotiRow.set("RECOMMEND_TEMPLATEID",Long.valueOf(Long.parseLong(recommendTemplateStr)));
                 }
                 draftNotiRow.set("REPLY_TYPE","RECOMMEND_TEMPLATE");
              }
              draftNew.addRow(draftNotiRow);
              WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT",true,new Long(request.getParameter("woID")).longValue());
              ResourcesUtil.getInstance().add(draftNew);
          }
          catch(Exception exp)
          {
              // Failures while creating a draft are only printed, so the caller goes on as though
              // the draft was saved.
              exp.printStackTrace();
          }

        }
    }
    /**
     * Deletes every draft linked to the request, one Drafts record at a time by DRAFTID. It then
     * clears HASDRAFT, even when no draft existed.
     */
    private void deleteDrafts(Long woID) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        Join join = new Join("Drafts","Drafts_Notification", new String[] {"DRAFTID"}, new String[] {"DRAFTID"}, 2);
        sql.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("Drafts_Notification","WORKORDERID"),woID, 0);
        sql.setCriteria(crit);

        DataObject dataObject = DataAccessUtil.getInstance().get(sql);

        Iterator iter = dataObject.getRows("Drafts");
        if(iter!=null)
        {
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                Long draftID = (Long)row.get("DRAFTID");
                Criteria c = new Criteria(Column.getColumn("Drafts", "DRAFTID"),draftID,0);
                DBUtilities.getInstance().deleteRecord(c);
            }
        }
        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT",false,woID.longValue());
    }
    /**
     * Deletes the records that match this draft id together with woID. It clears HASDRAFT only
     * once no Drafts_Notification row is left for the request.
     */
    private void deleteDraft(Long draftID, Long woID) throws Exception
    {
        Criteria c = new Criteria(Column.getColumn("Drafts_Notification", "DRAFTID"),draftID,0);
        c = c.and(new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"),woID,0));
        DBUtilities.getInstance().deleteRecord(c);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        Criteria crit = new Criteria(Column.getColumn("Drafts_Notification","WORKORDERID"),woID, 0);
        sql.setCriteria(crit);

        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if(!dataObject.containsTable("Drafts_Notification")){
            logger.log(Level.INFO,"Inside check contains table drafts notification");
            WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT",false,woID.longValue());
        }

    }
    /**
     * Returns the QUEUEID stored for the request in WorkOrder_Queue.
     */
    private Long getQueueId(Long woID) throws Exception {
        Column cl1=new Column("WorkOrder_Queue","WORKORDERID");
        Criteria ct=new Criteria(cl1,woID,0);
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrder_Queue",ct, "QUEUEID");
    }

    /**
     * Builds the reply template choices as an id-to-name map. The LinkedHashMap keeps the order in
     * which the query returned them.
     */
    private HashMap replyTemplatesDD() throws Exception
    {
        HashMap hash = new LinkedHashMap();
        String tableName = "ReplyTemplate";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sql = new SelectQueryImpl(tb);
        sql.addSelectColumn(Column.getColumn(tableName,"TEMPLATEID"));
        sql.addSelectColumn(Column.getColumn(tableName,"TEMPLATENAME"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName,"INACTIVE"),Boolean.TRUE,0));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        Row row = null;
        Iterator iter = dataObject.getRows(tableName);
        while(iter.hasNext())
        {
            row = (Row)iter.next();
            hash.put(row.get("TEMPLATEID"),row.get("TEMPLATENAME"));
        }
        return hash;
    }

    /**
     * Finds the user for a conversation. REQREPLY and Requestor, and RESEND under an MSP license,
     * give its requester. REQTECH gives the owner from the work order read with this id, and
     * anything else gives null.
     */
    private Long getUserIDForConversation(Long id, String notifyTo) throws Exception {
        Long userID = null;
        if(notifyTo.equals("REQREPLY") || notifyTo.equals("Requestor") || (ServiceDeskUtil.isMSPLicense() && notifyTo.equals("RESEND")) ) {
            userID = (Long)DBUtilities.getInstance().getResultObject("Conversation",new Criteria(Column.getColumn("Conversation","CONVERSATIONID"),id,0), "REQUESTERID");
        }
        else if (notifyTo.equals("REQTECH")) {
            DataObject daob = WorkOrderUtil.getInstance().getWorkOrderPersonality(id);
            userID = (Long)daob.getFirstValue("WorkOrderStates", "OWNERID");
        }
        return userID;
    }

    /**
     * Returns null when the conversation has no recipients, or their filtered comma list
     * otherwise.
     */
    private String getConversationCCAddress(Long conversationID) throws Exception {
	        Criteria recipientCrit = new Criteria(Column.getColumn("ConversationRecipients","CONVERSATIONID"), conversationID, 0);
            getIncomingMailAlias();
            DataObject recipientDO = DataAccessUtil.getInstance().get("ConversationRecipients",recipientCrit);
            if(recipientDO.isEmpty()) {
                logger.log(Level.FINE,"No workorder recipients, hence returning null");
				return null;
            }
            if(recipientDO.containsTable("ConversationRecipients")){
                String ccAddress = getConversationCCAddressString(recipientDO,conversationID);
                return ccAddress;
            }
            return null ;
    }

	/**
	 * Prefixes the title with the FORWARD_SPECIFIER value from the cached global configuration, or
	 * with Fwd: when none is set. No space is added, so Printer down becomes Fwd:Printer down. On
	 * any exception the title comes back unchanged.
	 */
	public String getModifiedForwardTitle(String title) {
        try {
            String gcTitle = null;
            Criteria categoryCriteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "FORWARD",0);
			Criteria gcCriteria = categoryCriteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"FORWARD_SPECIFIER",0));
			DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if (!globalConfigDO.isEmpty())
			{
				Row gcRow = globalConfigDO.getRow("GlobalConfig", gcCriteria);
				if (gcRow != null)
				{
					gcTitle = (String) gcRow.get("PARAMVALUE");
				}
			}
			if (gcTitle != null) {
				title = gcTitle + title;
			}
			else
			{
				title = "Fwd:" + title;
			}
        }
		catch(Exception ex)	{
			ex.printStackTrace();
		}
		return title;
	}

	/**
	 * Checks the address against the queue mail aliases without regard to case. Errors while
	 * reading the aliases count as not a group address.
	 */
	public boolean isGroupMail(String email) throws Exception
	{
		boolean isGroup = false;
		try
		{
			//Get all group mail aliases
			DataObject queue_emailDO = WorkOrderUtil.getInstance().getGroupMailAlias();
			logger.log(Level.FINE, "queue_emailDO {0}", queue_emailDO);
			if (queue_emailDO != null && !queue_emailDO.isEmpty())
			{
				Criteria crit = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), email, 0, false);//False for ignoring Case sensitive
				Row row = queue_emailDO.getRow("Queue_Email", crit);
				if (row != null)
				{
					isGroup = true;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while checking whether group mail id {0}", e);
		}
		logger.log(Level.FINE, "is group mail or not ?? {0}", isGroup);
		return isGroup;
	}

	private String ignoreGroupMails(String commaSepEmails) throws Exception
	{
		String mails[]=new String[100];
		String toAddress=null;
		try
		{
			mails = commaSepEmails.split(",");
			for (int i = 0; i < mails.length; i++)
			{
				String email = mails[i];
				if (!isGroupMail(email))
				{
					if (toAddress == null)
					{
						toAddress = mails[i];
					}
					else
					{
						toAddress = toAddress + "," + mails[i];
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while ignoreGroupMails {0}", e);
		}
		return toAddress;
	}

	/**
	 * Replaces the description column of the table's first row with the text kept in its
	 * attachment, when the row has one and that text is not empty. Read errors leave the stored
	 * text in place.
	 */
	private void updateDOWithAttachmentDescription(DataObject dObject, String tableName, String descriptionColumn, String attachmentColumn) throws Exception {
        if (dObject.containsTable(tableName))
        {
            Iterator tmpItr = dObject.getRows(tableName);
            Row tmpRow = (Row) tmpItr.next();
            Long attachID = (Long) tmpRow.get(attachmentColumn);
            if (attachID != null)
            {
            	try
            	{
					String despcontent = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
					if (despcontent.length() > 0)
					{
						tmpRow.set(descriptionColumn, despcontent);
						dObject.updateRow(tmpRow);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					logger.log(Level.INFO,"Exception while reading description from attachment");
				}
            }
        }
    }

	/**
	 * Copies only when both paths pass isAttachmentPathValid. Otherwise it returns silently, which
	 * callers can detect only because no target file appears. Copy errors are logged and rethrown.
	 */
	private void copyFile(String fromloc, String toloc) throws Exception {
        if(!isAttachmentPathValid(fromloc, toloc)) {
            logger.log(Level.INFO,"fromloc : {0}  toloc : {1}",new Object[]{fromloc,toloc});
            logger.log(Level.INFO,"Either fromloc or toloc is invalid. So, filecopy not allowed");
            return;
        }

	    FileOutputStream fos = null;
	    FileInputStream fis=null;
    	BufferedInputStream bis=null;
    	int bufLength = 1024;
    	int c=0;
    	int br =0;

        try {
              fos = new FileOutputStream(toloc);
              fis=new FileInputStream(fromloc);
              bis=new BufferedInputStream(fis,bufLength);
              // The file is copied in chunks of 1024 bytes; c is the count read on each pass, and
              // -1 marks the end of the file.
              byte[] bufr=new byte[bufLength];
              while((c=bis.read(bufr,0,bufLength)) != -1)
              {
                  fos.write(bufr,0,c);
                  br=br+c;
              }
              fos.close();
              bis.close();
              fis.close();
        }
        catch(Exception e)
        {
          logger.log(Level.SEVERE, "Error while copying file.",e);
          e.printStackTrace();
          throw e;
        }
       finally {
          // Closing again in finally covers the error path, and closing a stream that is already
          // closed has no effect.
          try {
              if (fos != null) {
                fos.close();
              }
              if (fis!=null){
                fis.close();
              }
              if (bis!=null){
                  bis.close();
              }
          }
          catch (IOException ex)
          {
               logger.log(Level.SEVERE,"IOException while clearing resources");
               ex.printStackTrace();
          }
        }
   }

    /**
     * Every path must, after canonicalization, start with one of three roots: fileAttachments or
     * bin/Attachments under the server root, or fileAttachments under the configured attachment
     * path. Canonicalizing first resolves .. parts, so root/fileAttachments/../conf/x is judged as
     * root/conf/x and refused. No paths at all, or an exception while resolving the roots, gives
     * false.
     */
    private boolean isAttachmentPathValid(String... paths)
    {
        boolean isValid = false; // false as a precaution to avoid unsolicited access

        if(paths != null && paths.length > 0)
        {
            try
            {
                String rootDir = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
                String localAttachmentPath = rootDir+File.separator+"fileAttachments";
                String localTempAttachmentPath = rootDir+File.separator+"bin"+File.separator+"Attachments";
                String networkAttachmentPath = new File(ServiceDeskUtil.getInstance().getAttachmentPath()).getCanonicalPath()+File.separator+"fileAttachments";

                for(String path : paths)
                {
                    path = new File(path).getCanonicalPath();
                    if(path.startsWith(localAttachmentPath) || path.startsWith(networkAttachmentPath) || path.startsWith(localTempAttachmentPath))
                    {
                        isValid = true;
                    }
                    else
                    {
                        logger.log(Level.INFO,"Invalid path passed:: "+path);
                        return false;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                logger.log(Level.SEVERE,"Exception occured during path validation:: "+ex);
            }
        }

        return isValid;
    }

    /**
     * Swaps each udf_ field name for its display name, changing the given array in place and
     * returning that same array.
     */
    private JSONArray resolveUDFName(JSONArray apiFieldNames)throws Exception {
		for(int i=0 ; i<apiFieldNames.length() ; i++) {
			String field = apiFieldNames.getString(i);
			if(field.startsWith("udf_"))  {
				String udfName = WOTemplateUtil.getInstance().getDisplayNameForUdfName(field);
				apiFieldNames.put(i,udfName);
			}
		}
		return apiFieldNames;
	}
}
