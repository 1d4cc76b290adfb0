/*
 * Handles the request side of incoming service-desk mail: it finds the work order a reply belongs
 * to, decides whether a reply to a closed request threads or starts a new one, records recipients,
 * and appends replies as conversations with status updates, notifications and first-response-time
 * bookkeeping. It also turns mail command text into a WorkOrder bean with
 * getEntityBeanObjectForWorkOrder, and then trims and checks that bean against the request
 * template in removeExtraFieldsInBean. That method calls the user, allowed-value, site and group
 * validators in turn and gathers unfilled mandatory fields into one shared list. Per-mail state
 * such as bounced-mail flags and the reopen prediction passes through the SDPThreadLocal map. The
 * single instance comes from getInstance and may be a configured subclass, which overrides the
 * protected hook methods at the end.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.servlet.util.UserOperationUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers get the object through getInstance, not the protected constructor, so a subclass
 * returned by the configured lookup takes the place of any method it redefines, including the
 * empty or default hooks at the bottom.
 */
public class RequestMailUtil 
{
	/**
	 * Lazy holder: the JVM initialises this nested class, and so runs the lookup, only on the
	 * first getInstance call. Class initialisation runs once and is thread-safe, so no locking is
	 * needed. By then the outer class's static logger is already set, because calling getInstance
	 * initialises RequestMailUtil first.
	 */
	private static class ObjectHolder
	{
	    public static RequestMailUtil instance;
	    static
	    {
	        try
	        {
	             ServiceDeskUtil.getInstance();
	             // The lookup result is cast to RequestMailUtil, so a configured class must be
	             // this type or a subclass. Otherwise the ClassCastException is caught below and
	             // instance stays null.
	             instance = (RequestMailUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_MAIL_UTIL",null);
	             if(instance==null)
	             {
	                // When no class is configured under that key, the plain base implementation is
	                // used.
	                instance = new RequestMailUtil();
	             }
	             
	        }
	        catch(Exception e)
	        {
	            // Every call that can throw here comes before the assignment, so after a failure
	            // instance stays null. A failed holder initialisation is not retried, so
	            // getInstance then returns null.
	            logger.log(Level.SEVERE, "Unable to instantiate class for RequestMailUtil:",e);
	        }
	    }
	}
	
	private static Logger logger = Logger.getLogger(RequestMailUtil.class.getName());
    private static int bufferSize = 1024;
	
	
	protected RequestMailUtil() {}

    /**
     * Returns the shared instance built in ObjectHolder; every caller sees the same object.
     */
    public static RequestMailUtil getInstance()
	{
        return ObjectHolder.instance;
    }
    /**
     * The mail argument is not used here; the result depends only on the work order id.
     */
    public DataObject getWODOFromParentID(Long woId, IncomingMail incomingMail) throws Exception{
    	return getWODOFromParentID(woId);
    }
    //To get the wodo if the request is a threaded request - this is based on only request id
    public DataObject getWODOFromParentID(Long woId) throws Exception{
    	// WorkOrderStates is inner-joined, so a work order without a states row gives an empty
    	// DataObject. WorkOrder_Queue is left-joined, so a request with no queue still returns.
    	// The WorkOrder, WorkOrderStates and queue rows are the same tables addConversation reads
    	// from its dataO argument, such as OWNERID, UNREPLIEDCOUNT and REQUESTERID.
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
    	Join j3 = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},Join.INNER_JOIN);
  		sqImpl.addJoin(j3);
		Join j4 = new Join("WorkOrder","WorkOrder_Queue",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},Join.LEFT_JOIN);
		sqImpl.addJoin(j4);
		sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woId,QueryConstants.EQUAL));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder","*"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
		sqImpl.addSelectColumn(new Column("WorkOrder_Queue","*"));
		DataObject dataO = DataAccessUtil.getInstance().get(sqImpl);
		logger.log(Level.FINE, " getWODO4ThreadedRequest dataO for woId : {0}", dataO);
		return dataO;
    }
    //To get the WODO from the notifications
    public DataObject getWODOFromHeader(Long replyid_notifId, Long messageid_notifId) throws Exception{
    	// Either header id may be absent; only the non-null ones go into the IN list. With one id
    	// given, the query matches on that id alone.
    	ArrayList<Long> idList=new ArrayList<Long>();
    	if (replyid_notifId!=null) {
			idList.add(replyid_notifId);
		}
    	if(messageid_notifId!=null){
			idList.add(messageid_notifId);
		}
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
		// The left join from Notify_WorkOrder is followed by an inner join to WorkOrderStates on
		// the WorkOrder id. A notification whose work order has no states row therefore adds no
		// rows to the result.
		Join j2 = new Join("Notify_WorkOrder","WorkOrder",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},Join.LEFT_JOIN);
		sqImpl.addJoin(j2);
  		Join j3 = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},Join.INNER_JOIN);
  		sqImpl.addJoin(j3);
		Join j4 = new Join("WorkOrder","WorkOrder_Queue",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},Join.LEFT_JOIN);
		sqImpl.addJoin(j4);
		// IN matching means either the reply-to or the message-id notification can identify the
		// thread. If both match, the DataObject can hold two Notify_WorkOrder rows for one work
		// order.
		sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder","NOTIFICATIONID"), idList.toArray(), QueryConstants.IN));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder","*"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
		sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder","*"));
		sqImpl.addSelectColumn(new Column("WorkOrder_Queue","*"));
		DataObject dataO = DataAccessUtil.getInstance().get(sqImpl);
		logger.log(Level.FINE, " getWODO4ThreadedRequest dataO using both message and replyid based : {0}", dataO);
		return dataO;
    }
    //checking the globalConfig for RequestReopen
    public boolean checkRequestReopenOption(boolean isThreadedReq, Long parentId, String ziaPrediction) throws Exception{
    	// Returns isThreadedReq unchanged unless the parent is Closed and the global reopen option
    	// is "New" or "TimePeriod" with the age reached. In those cases it returns false, so the
    	// reply becomes a new request, unless the prediction is "Retain Closure". An incoming
    	// false is never turned into true.
    	String varReOpenDays = null;		
        String globalReqOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption(); 
        // An empty personality DataObject, or a null or empty global option, skips every check and
        // returns the input flag as is.
        DataObject parentWODO = WorkOrderUtil.getInstance().getWorkOrderPersonality(parentId);      
        // to check global option to reopen the request if needed based on the option selected
        if ((!parentWODO.isEmpty()) && (globalReqOption!=null) && (!"".equals(globalReqOption))) {
            Row woRow = parentWODO.getFirstRow("WorkOrder");
            //StateRow
            Row wosRow = parentWODO.getRow("WorkOrderStates");
            Long statusID = (Long) wosRow.get("STATUSID");
            Long woID = (Long) wosRow.get("WORKORDERID");
            // The Closed status id is looked up by name and compared with equals, so Long identity
            // plays no part.
            Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed"); 
            
            logger.log(Level.INFO, "ziaprediction::"+ziaPrediction);
            // Under "New", any reply to a closed request leaves the thread. With a "Retain
            // Closure" prediction, matched case-insensitively, the reply stays threaded instead,
            // and a thread-local map carries reopenprediction=nonewticket to later steps of the
            // same mail. Statuses other than Closed are left alone under both options.
            if((globalReqOption.equals("New"))&& ((statusID).equals(closedID))){ 
            	if("Retain Closure".equalsIgnoreCase(ziaPrediction)) {
            		HashMap reopenMap = new HashMap();
            		reopenMap.put("reopenprediction", "nonewticket");
            		SDPThreadLocal.set(reopenMap);
            	} else {
            		isThreadedReq=false;
            	}
            }else if((globalReqOption.equals("TimePeriod"))&& ((statusID).equals(closedID))){ 
                // The reopen age comes back as a string and is parsed at the comparison below. A
                // non-numeric value makes new Long throw NumberFormatException out of this method.
                varReOpenDays =ServiceDeskUtil.getInstance().getReOpenAgingConf();
                // COMPLETEDTIME is unboxed into a long, so a closed request is expected to carry a
                // completion time.
                long coTime = (Long) woRow.get("COMPLETEDTIME");
                long varsysTime = new Long(System.currentTimeMillis());
                // days elapsed since the request was completed
                long diffTime = ((varsysTime/1000) - (coTime/1000))/60/60/24;                
       
                logger.log(Level.INFO, "Completed Time {0}:::::::::Sys Time {1}:::::::::: {2}",new Object[]{coTime,varsysTime,diffTime});
                logger.log(Level.INFO, "varReOpenDays{0}",varReOpenDays);
                
                // Days are counted with whole-number division. Completed at 1,000,000,000 ms and
                // now 1,129,600,000 ms gives 129,600 seconds, then 36 hours, then 1 day, not 1.5.
                // A configured age of "1" then treats the reply as a new request, while "2" keeps
                // it threaded.
                if(diffTime >= new Long(varReOpenDays)){
                	if("Retain Closure".equalsIgnoreCase(ziaPrediction)) {
                		HashMap reopenMap = new HashMap();
                		reopenMap.put("reopenprediction", "nonewticket");
                		SDPThreadLocal.set(reopenMap);
                	} else {
                		isThreadedReq=false;
                	}
                }   
            }
        }
        logger.log(Level.INFO, "isThreadedReq (after GlobalReqReOpenOption check) :::{0} ",isThreadedReq);
        return isThreadedReq;
    }
    //Parsing to, cc & bcc address
    public void addWorkOrder_RecipientsEntries( String toAddress, String ccAddress, String bccAddress, DataObject dataObj ) throws Exception
     {
    	
	  // Recipient rows are only added to the given DataObject; this method makes no update call,
	  // so the caller must persist dataObj. Each row takes WORKORDERID from this WorkOrder row. If
	  // there is none, every address fails inside its own try block and nothing is added.
	  Row woRow = dataObj.getRow( "WorkOrder" );
	  // "Not Provided" is the placeholder for an empty header and is skipped regardless of case,
	  // like null.
	  if ( toAddress != null && !toAddress.equalsIgnoreCase( "Not Provided" )  ) {
		  logger.log(Level.FINE, "Inside 'To' address parsing... : {0}",toAddress);
		  String[] list = toAddress.split( "," );
		  for(String address : list ) {

			try {
					logger.log(Level.FINE, "eachAdd : {0}",address);
					address = address.toLowerCase();
			 		logger.log(Level.FINE, "eachAdd lower case: {0}",address);
			 		Row wo_rec = new Row( "WorkOrder_Recipients" );
			
			 		wo_rec.set(  "WORKORDERID", woRow.get( "WORKORDERID" ) );
			 		wo_rec.set(  "RECIPIENT_EMAIL", address );
			 		wo_rec.set( "TO_CC_BCC", "TO" );
			 		logger.log(Level.FINE, "Adding address...");
			 		dataObj.addRow( wo_rec );
		  		}
			catch(Exception etttn) {
				etttn.printStackTrace();	
				}
		 	}

		}

	  if ( ccAddress != null && ! ccAddress.equalsIgnoreCase( "Not Provided" )  ) {
		  logger.log(Level.FINE, "Inside 'CC' address parsing : {0} ...",ccAddress);
		  // Same splitting, lowercasing and per-address error handling as the To list, but rows
		  // here are tagged CC.
		  String[] list = ccAddress.split( "," );
		  for(String address : list ) {
			   logger.log(Level.FINE, "inside for");
			   try   {
					logger.log(Level.FINE, "eachAdd : {0}",address);
					address = address.toLowerCase();
			 		logger.log(Level.FINE, "eachAdd lower case: {0}",address);
			 		Row wo_rec = new Row( "WorkOrder_Recipients" );
			
			 		wo_rec.set(  "WORKORDERID", woRow.get( "WORKORDERID" ) );
			 		wo_rec.set(  "RECIPIENT_EMAIL", address );
			 		wo_rec.set( "TO_CC_BCC", "CC" );
			 		logger.log(Level.FINE, "Adding address...");
			 		dataObj.addRow( wo_rec );
		  		}
			catch(Exception etttn) {
				etttn.printStackTrace();	
				}
		 	   }

		}

	  if ( bccAddress != null && !bccAddress.equalsIgnoreCase( "Not Provided" )  ) {
		  logger.log(Level.FINE, "Inside 'BCC' parsing .. : {0}",bccAddress);
		  // The Bcc header goes through the same comma split, lowercasing and per-address try
		  // block as the lists above.
		  String[] list = bccAddress.split( "," );
		         for ( String address : list ) {
			         logger.log(Level.FINE, "inside for");
			         try   {
							logger.log(Level.FINE, "eachAdd : {0}",address);
							address = address.toLowerCase();
					 		logger.log(Level.FINE, "eachAdd lower case: {0}",address);
					 		Row wo_rec = new Row( "WorkOrder_Recipients" );
					
					 		wo_rec.set(  "WORKORDERID", woRow.get( "WORKORDERID" ) );
					 		wo_rec.set(  "RECIPIENT_EMAIL", address );
					 		wo_rec.set( "TO_CC_BCC", "TO" );
					 		logger.log(Level.FINE, "Adding address...");
					 		dataObj.addRow( wo_rec );
				  		}
					catch(Exception etttn) {
						etttn.printStackTrace();	
						}
	                }

		 }

    }
  //Builds the conversation details map
  public HashMap getConversationDetails(String subject, Long parentId,Long userID, String htmlMailContent, String toAddress, String ccAddress, String bccAddress, String fromAddress, boolean isPublic) throws Exception{
	  // Builds the map that addConversation and WorkOrderUtil.addConversationEntries read. MODE is
	  // fixed to CONVERSATIONMAIL and ISPUBLIC goes in as a Boolean.
	  HashMap conversationDetails = new HashMap();  
	  conversationDetails.put("MODE", "CONVERSATIONMAIL");
      conversationDetails.put("TITLE",subject);
      conversationDetails.put("ISPUBLIC",isPublic);
      conversationDetails.put("PARENTWOID", parentId);
      // The address vectors exist only for real headers and are built from the lowercased string.
      // The raw header strings are also stored unchanged further down, and addConversation uses
      // them for its technician-reply and forwarding checks.
      if(!(null == toAddress) && (!"Not Provided".equalsIgnoreCase(toAddress))){
    	  Vector toAddressVt = StringUtil.getInstance().makeVector(toAddress.toLowerCase(), ",");
    	  conversationDetails.put("TO_ADDRESS_LIST", toAddressVt);
      }
      if(!(null == ccAddress) && (!"Not Provided".equalsIgnoreCase(ccAddress))){
    	  Vector ccAddressVt = StringUtil.getInstance().makeVector(ccAddress.toLowerCase(), ",");
    	  conversationDetails.put("CC_ADDRESS_LIST",ccAddressVt);
      }
      // REQUESTERID is left out when no sender user is known. addConversation then reads null and
      // skips the requester acknowledgment and its forwarding step.
      if(userID != null){
    	  conversationDetails.put("REQUESTERID", userID);
      }
      conversationDetails.put("DESCRIPTION", htmlMailContent);
      conversationDetails.put("TOADDRESS", toAddress);
      conversationDetails.put("CCADDRESS", ccAddress);
      conversationDetails.put("BCCADDRESS", bccAddress);
      conversationDetails.put("FROMADDRESS", fromAddress);
      return conversationDetails;
  }
  
    //Adding Conversation
    public void addConversation(HashMap conversationDetails,boolean hasInLine, LinkedHashMap inlineAttMap, ArrayList fileNamesList,HashMap fileAttachmentsMap,DataObject dataO,LinkedHashMap inlineId,IncomingMail incomingMail) throws Exception{
    	// Uses true for reOpenValue, so a reply may reopen the request whenever checkReplyAction
    	// allows it.
    	addConversation(conversationDetails,hasInLine,inlineAttMap,fileNamesList,fileAttachmentsMap,dataO,inlineId,true,incomingMail);
    }
    public void addConversation(HashMap conversationDetails,boolean hasInLine, LinkedHashMap inlineAttMap, ArrayList fileNamesList,HashMap fileAttachmentsMap,DataObject dataO,LinkedHashMap inlineId,boolean reOpenValue,IncomingMail incomingMail) throws Exception{
        
    	// Bounced or automated mail is flagged earlier in the same thread through SDPThreadLocal.
    	// Such a conversation is still stored and attached, but the status update and every
    	// notification below are skipped, and one system-log entry records the subject.
    	HashMap bouncedMailMap = getBouncedMailVariables();
		boolean isBouncedMail = false;
		String bouncedMailSubject = "";
		if(bouncedMailMap != null){
			String isBounced = String.valueOf(bouncedMailMap.get("isBouncedMail"));
			if(isBounced != null && "true".equals(isBounced)){
				isBouncedMail = true;
				bouncedMailSubject = String.valueOf(bouncedMailMap.get("bouncedMailSubject"));
			}
		}
		if(isBouncedMail){
			logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the conversation with subject -> "+bouncedMailSubject+" will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
		}
    	
		Long parentId = (Long) conversationDetails.get("PARENTWOID");
	    Long userID = (Long) conversationDetails.get("REQUESTERID");
    	String htmlMailContent = (String) conversationDetails.get("DESCRIPTION");
    	
        // The conversation rows are created first because everything after needs the new
        // CONVERSATIONID: inline image paths, attachments, history and notifications.
        DataObject conversationDO = WorkOrderUtil.getInstance().addConversationEntries(conversationDetails);
        
        String toAddress = (String) conversationDetails.get("TOADDRESS");
        String ccAddress = (String) conversationDetails.get("CCADDRESS");
        String bccAddress = (String) conversationDetails.get("BCCADDRESS");
        String fromAddress = (String) conversationDetails.get("FROMADDRESS");
        String subject = (String) conversationDetails.get("TITLE");

        // This stays false when the check is turned off, so the first setParentRequestProperties
        // call then records a requester reply.
        boolean isTechReplyToUser = false;
       	boolean isTechReplyCheckEnabled = isTechReplyCheckEnabled(); //global config flag that can turn the tech reply check off
        if(isTechReplyCheckEnabled){
        	isTechReplyToUser = handle_WO_FRT_ForTechReply(parentId, userID, toAddress, ccAddress, bccAddress);
        }
        
        Long conversationID  = (Long) conversationDO.getFirstValue("Conversation", "CONVERSATIONID");
        // moduleBean must be a RequestMail. The new conversation is registered in it against the
        // parent id, which ties this mail to the request it extended.
        RequestMail requestMail=(RequestMail)incomingMail.moduleBean;
        requestMail.addInAddedRequestList(parentId,conversationID,incomingMail);
        
    	Boolean addConversationDescAttachment = false;
        Row conversationDescRow = conversationDO.getFirstRow("ConversationDescription");
        String conversationDesc = htmlMailContent;
        // Inline images are stored under the conversation id before the body is saved. Each
        // placeholder key in inlineId is then replaced with /inlineimages/Conversation/<folder for
        // id>/<conversationID>/<actual file name>. String.replace is literal and replaces every
        // occurrence.
        if(hasInLine){
		    WorkOrderUtil.getInstance().storeInlineImages(inlineAttMap,conversationID,"Conversation");
			Iterator itr=inlineId.keySet().iterator();
			while(itr.hasNext()){
				String key=(String)itr.next();
				String actualName=(String)inlineId.get(key);
				logger.info("--STRREPLACE CHANGED CODE1--");
				conversationDesc = conversationDesc.replace(key, "/inlineimages/Conversation/"+AttachmentUtil.getInstance().getFolderNameForID(conversationID)+"/"+conversationID.toString() +"/" + actualName);
				}
			
		}
     	// Bodies shorter than the configured size are stored whole. Longer ones are stored trimmed
     	// and marked for attachment: with a size of 1000 and a 1500-character body, the row holds
     	// the trimmed text and the full 1500 characters go into an attachment after the update.
     	int descsize = (int)ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
    	if(conversationDesc.length()<descsize){
        	conversationDescRow.set("DESCRIPTION", conversationDesc);
        }else{
       		conversationDescRow.set("DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(conversationDesc, descsize));
        	addConversationDescAttachment = true; //set addAttachmentFlag
       	}
    	// The row is updated and the DataObject persisted before the description attachment is
    	// made, and that same DataObject is passed to the attachment handler.
    	conversationDO.updateRow(conversationDescRow);
    	ResourcesUtil.getInstance().update(conversationDO);
        if(addConversationDescAttachment){  
			AttachmentUtil.getInstance().handleNotifConvDescAsAttachment(conversationDesc, "Conversation", conversationID, conversationDO);
        }
        
        
      //---- To notify technician as well
        Long woOwnerID = null;
        Integer unRepliedCount = null;
        // Owner and unreplied count come from the caller's snapshot taken before this reply. The
        // count drives the yet-to-reply update just below, and the owner decides the technician
        // notification at the end.
        if(dataO != null && dataO.containsTable("WorkOrderStates")){
        	woOwnerID = (Long) dataO.getRow("WorkOrderStates").get("OWNERID");
        	unRepliedCount = (Integer) dataO.getRow("WorkOrderStates").get("UNREPLIEDCOUNT");
        }
        // The history entry for the appended conversation is recorded as the system user, not the
        // sender.
        HdServiceDeskUtil.getInstance().addHistoryForConversation(parentId,conversationID,HdServiceDeskUtil.getInstance().getSystemUser());
        // This first write records either a technician reply (TECH_REPLY) or a requester reply
        // (REQ_REPLY). The forwarding branch below may overwrite it with a technician reply.
        setParentRequestProperties(parentId,isTechReplyToUser,unRepliedCount); //update flag in top level wo.
         
       	// Bounced mail leaves the status untouched. Otherwise reopening needs both reOpenValue and
       	// checkReplyAction to be true.
       	if(!isBouncedMail){
			// a closed request that may not be reopened (reopen option Never) keeps its status
			WorkOrderUtil.getInstance().updateWorkorderStatus(parentId,userID,reOpenValue && WorkOrderUtil.getInstance().checkReplyAction(parentId),WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST,conversationID);   
		}
       	// Attachments are stored after the status update and stamped with the current time. A
       	// storage failure is logged and not rethrown, so the conversation and the later
       	// notifications remain.
       	if(!(fileNamesList == null || fileNamesList.size() == 0)){
			if(!conversationDO.isEmpty() && conversationDO.containsTable("Conversation")){
				conversationDO.getFirstRow("Conversation");
				try{
			  		WorkOrderUtil.getInstance().storeAttachments(fileNamesList, fileAttachmentsMap, new Long(System.currentTimeMillis()), conversationID ,userID,"Conversation");
		  		}catch(Exception fileE){
		  			fileE.printStackTrace();
		  			logger.log(Level.SEVERE,"Error in storing attachment in request",fileE);
		  		}
		  	}
		  	
		}
	    else{
	    	logger.log(Level.INFO,"No attachments found for conversation... ");
		}
	    // notifyOnRequest takes a list of ids; here it holds only the parent.
	    ArrayList idList=new ArrayList();
		idList.add(parentId);
		// One try block covers the requester acknowledgment and the forwarding logic. A failure in
		// either is logged, and the technician notification after the block still runs.
		try{
			if(userID!=null){
				logger.log(Level.INFO,"Acknowledging requester on the thread for the request : {0}",new Object[]{parentId});
				if(!isBouncedMail){
					WorkOrderUtil.getInstance().notifyOnRequest(idList, userID, "RequesterAck_Thread", null, conversationDO);
		    		WorkOrderUtil.getInstance().notifySalesRep(parentId, null, "SalesRepAck_Thread", conversationDO);
				}
				
			//----------***** To forward requester acknowledgment when tech replies to the user as conversation to the request and also to update FRT ***********--------------------
	    		if(canForwardTechreplyToReq(parentId, toAddress, ccAddress, bccAddress, fromAddress, subject, dataO)){
	        		
	    			// Forwarding needs the caller's dataO with a WorkOrder row, since the
	    			// requester and the response times come from it. The swap flag and the
	    			// first-response update run even for bounced mail; only the notification is
	    			// skipped.
	    			Long woRequesterId = null;
					if (dataO != null && dataO.containsTable("WorkOrder")) {
						Row woRow = dataO.getRow("WorkOrder");
						woRequesterId = (Long) woRow.get("REQUESTERID");	
						if(!isBouncedMail){
							WorkOrderUtil.getInstance().notifyOnRequest(idList, woRequesterId, "Notify_Req_On_Tech_Thread", null,conversationDO); //sendNotification
						}
    					//Update the swapped Conversation-----
    					ConversationUtil.getInstance().updateSwapConverse("Conversation", "true", "CONVERSATIONID", String.valueOf(conversationDO.getFirstValue("Conversation", "CONVERSATIONID"))); //swapFlagUpdate
    					
    					//Update FRT as soon as the tech replies to the user Request Info. - While users are added to the request as cc's
    					Long respondedTime = (Long)woRow.get("RESPONDEDTIME");
    					// A RESPONDEDTIME of zero or less means no first response has been
    					// recorded. For example, a request created at T with no response gets
    					// RESPONDEDTIME set to now and RESPONSE_TIMESPENT computed from T to now
    					// for its SLA and site. A null value fails the unboxing here and lands in
    					// the catch below.
    					if(respondedTime <= 0){	
    						Long newRespondedTime = new Long(System.currentTimeMillis());
    						Long createdTime = (Long)woRow.get("CREATEDTIME");
    						Long slaId = (Long)woRow.get("SLAID");
    						Long siteId = (Long)woRow.get("SITEID");
    						Long woId = (Long)woRow.get("WORKORDERID");
    						Long responseTimeSpent = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, newRespondedTime,woId,siteId,slaId);
    						
    						woRow.set("RESPONDEDTIME", newRespondedTime); //update RESPONDEDTIME
    						woRow.set("RESPONSE_TIMESPENT", responseTimeSpent);// update RESPONSE_TIMESPENT
    						dataO.updateRow(woRow);
    		        		ResourcesUtil.getInstance().update(dataO);  	
    						logger.log(Level.INFO,"respondedTime @ handle_WO_FRT_ForTechReply ::: {0}",respondedTime);
    					}
    					// A forwarded technician reply always ends as TECH_REPLY with the
    					// unreplied count cleared, replacing what the earlier call wrote for this
    					// conversation.
    					setParentRequestProperties(parentId,true,0);  							
					}
				}
			}
		}catch(Exception reqEx){
			logger.log(Level.SEVERE,"Exception while acknowledging requester on request getting appended.{0}",reqEx);
		}
		
		logger.log(Level.FINE, "after sending notification >> OwnerID is "+woOwnerID);
		
		// The owner is notified only when the request has one and it is not the sender, so a
		// technician replying on their own request gets no notice.
		if(woOwnerID!=null && !woOwnerID.equals(userID)){
			//----- to notify technician on any requester reply as a conversation
			logger.log(Level.INFO,"Notifying technician on request getting appended...");
			try {
				if(!isBouncedMail){
					WorkOrderUtil.getInstance().notifyOnRequest(idList, woOwnerID, "Technician_Thread", null,conversationDO);
				}
			} catch (Exception etn) {
				logger.log(Level.SEVERE,"Unable to notify tech",etn);
			}
		}	
    }
    
    /**
     * Returns null when the thread-local map has no isBouncedMail entry. Values are stored as
     * strings, so Boolean.TRUE becomes "true", which matches the check in addConversation. A
     * missing subject becomes the text "null".
     */
    public HashMap getBouncedMailVariables() {
		HashMap bouncedMailMap = new HashMap();
		HashMap threadLocalMap = SDPThreadLocal.get();
		if(threadLocalMap != null && threadLocalMap.get("isBouncedMail") != null){ 
			bouncedMailMap.put("isBouncedMail", String.valueOf(threadLocalMap.get("isBouncedMail")));
			bouncedMailMap.put("bouncedMailSubject", String.valueOf(threadLocalMap.get("bouncedMailSubject")));
			return bouncedMailMap;
		}
		return null;
	}
    
    /**
	 * Updates the first response time when a technician's reply includes the requester,
	 * and tells whether it was such a reply.
	 **/
	private boolean handle_WO_FRT_ForTechReply(Long woID, Long fromUserID, String toAddress, String ccAddress, String bccAddress){
		boolean isTechReplyToUser = false;
		try{
			String addressList = toAddress+","+ccAddress+","+bccAddress;
			Vector<String> to_cc_bcc_List  = StringUtil.getInstance().makeVector(addressList, ",");
			
			boolean isTechnician = false;
			if(fromUserID != null){
				// Only technician senders are checked. A null sender, or a work order id of null,
				// leaves woDO null, and the method returns false without touching the request.
				isTechnician = UserOperationUtil.getInstance().isTechnician(fromUserID); //check for this case only if 'from address' is of a technician
			}
			logger.log(Level.FINE,"isTechnician @ handle_WO_FRT_ForTechReply ::: {0}",isTechnician);
			DataObject woDO = null;
			
			if(isTechnician && woID != null){
				Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
				// The work order is read fresh from the database here instead of from the caller's
				// snapshot, so RESPONDEDTIME reflects any earlier update.
				woDO = DataAccessUtil.getInstance().get("WorkOrder",criteria); //get WO-DO
			}
			logger.log(Level.FINE,"woDO @ handle_WO_FRT_ForTechReply ::: {0}",woDO);
			
			if(woDO != null && woDO.containsTable("WorkOrder") && to_cc_bcc_List != null){
				Row woRow = woDO.getFirstRow("WorkOrder");				
				Long requesterId = (Long)woRow.get("REQUESTERID");
				
				if(requesterId != null){
					String reqEmailID = ServiceDeskUtil.getInstance().getUserEMailID(requesterId);
					// Only the requester's primary address counts, compared case-insensitively.
					// Secondary addresses play no part here, unlike in canForwardTechreplyToReq.
					if(reqEmailID != null && to_cc_bcc_List.stream().anyMatch(reqEmailID::equalsIgnoreCase)){ //check only if the requester mail id is found in the to list
						Long respondedTime = (Long)woRow.get("RESPONDEDTIME");
						// The first-response time is set only once. A later technician reply to
						// the same requester still returns true but leaves RESPONDEDTIME and
						// RESPONSE_TIMESPENT as they are.
						if(respondedTime <= 0){
							Long newRespondedTime = new Long(System.currentTimeMillis());
							woRow.set("RESPONDEDTIME", newRespondedTime); //update RESPONDEDTIME
        					
    						Long createdTime = (Long)woRow.get("CREATEDTIME");
							Long slaId = (Long)woRow.get("SLAID");
    						Long siteId = (Long)woRow.get("SITEID");
    						Long responseTimeSpent = WorkOrderUtil.getInstance().getTimeSpentOnReq(createdTime, newRespondedTime,woID,siteId,slaId);
    						woRow.set("RESPONSE_TIMESPENT", responseTimeSpent);// update RESPONSE_TIMESPENT
        					woDO.updateRow(woRow);
    		        		ResourcesUtil.getInstance().update(woDO);  	
        					logger.log(Level.INFO,"respondedTime @ handle_WO_FRT_ForTechReply ::: {0}",respondedTime);
						}
						// True means a technician wrote to the requester, whether or not this
						// reply set the first response.
						isTechReplyToUser = true;
					}
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"EXCEPTION @ update_WO_FRT_ForTechReply ::: {0}",e.getMessage());
			e.printStackTrace();
		}
		return isTechReplyToUser;
	}
      
    public void setParentRequestProperties(Long parentWOID,boolean isTechReplyToUser,Integer unRepliedCount) throws Exception{
		
		// A single update on the parent's WorkOrderStates row, with no read first; it changes
		// nothing if the id has no states row.
		UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
		Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentWOID, QueryConstants.EQUAL);
		woUpdQuery.setCriteria(wosCriteria);
		
		// A technician reply sets TECH_REPLY and nulls UNREPLIEDCOUNT. A requester reply sets
		// REQ_REPLY and lets updateYetToReplyCount add the count column from the passed value,
		// which is null when the caller had no states snapshot.
		if(isTechReplyToUser){
			woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "TECH_REPLY");
			woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT", null);
		}else{
			woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "REQ_REPLY");
			WorkOrderUtil.getInstance().updateYetToReplyCount(woUpdQuery,unRepliedCount);
		}
		
		ResourcesUtil.getInstance().update(woUpdQuery);
	}
    
    /**
	 * Decides whether the requester acknowledgment should be forwarded when a technician replies as conversation to the request
	 **/
    private boolean canForwardTechreplyToReq(Long woID, String toAddress, String ccAddress, String bccAddress, String fromAddress, String subject, DataObject woDO) throws Exception{
		// Forwarding needs four things: the Notify_Req_On_Tech_Thread e-mail notification is
		// enabled for the request; the sender maps to a technician; the subject lacks the
		// exclusion keyword; and none of the requester's addresses already appears among the
		// mail's addresses.
		boolean canForward = false;
		if(WorkOrderUtil.getInstance().checkNotifyEnabled("Notify_Req_On_Tech_Thread", "E-Mail", woID)){
			Long fromUser = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
			if(fromUser != null && HdServiceDeskUtil.getInstance().isTechnicianCheck(fromUser)){
				String addressList = toAddress+","+ccAddress+","+bccAddress;
				Vector<String> to_cc_bcc_List  = StringUtil.getInstance().makeVector(addressList, ",");
				// The sender's own address joins the list, so a technician who is also the
				// request's requester is treated as already informed.
				to_cc_bcc_List.add(fromAddress);
				// woDO must hold a WorkOrder row with a REQUESTERID, because the value is unboxed
				// into a long. subject must be non-null for the keyword check below.
				long requesterId = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
				// The keyword check ignores case on both sides: a subject containing the keyword
				// in any case disables forwarding for this mail.
				if(!subject.toLowerCase().contains(MailAPI.getInstance().getKeywordForTechReplyExclusion().toLowerCase())){
					canForward = true;
					String requesterMailId = HdServiceDeskUtil.getInstance().getUserEMailID(requesterId);
					// The secondary-address vector is cloned, so adding the primary address does
					// not change the vector that UserAdminUtil returned.
					Vector secondaryMails = (Vector) UserAdminUtil.getInstance().getRequesterSecondaryEmail(woID).clone();
					if(requesterMailId != null){ secondaryMails.add(requesterMailId); }
					for(Iterator itr = secondaryMails.iterator(); itr.hasNext();  ){
						String email = (String)itr.next();
						// One matching address, primary or secondary, is enough to block
						// forwarding, since the requester already got the original mail.
						if(to_cc_bcc_List.stream().anyMatch(email::equalsIgnoreCase)){	
							canForward = false;
							break;
						}
					}
				}
			}
		}
		return canForward;
	}
    
    /**
	 * Reads the ENABLE_TECH_REPLY_CHECK email processing setting; only an explicit FALSE turns the tech reply check off.
	 **/
	public boolean isTechReplyCheckEnabled() throws Exception{
		// Examples: PARAMVALUE "false" turns the check off, while "No", an empty value or a
		// missing row all leave it on. The row is read from the cached GlobalConfig DataObject,
		// not queried.
		boolean isTechReplyCheckEnabled = true;
		
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PROCESSING", QueryConstants.EQUAL);
		Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLE_TECH_REPLY_CHECK", QueryConstants.EQUAL);
		Row row = globalConfigDO.getRow("GlobalConfig", catCriteria.and(paramCriteria));
		if(row != null){
			String paramValue = (String)row.get("PARAMVALUE");
			isTechReplyCheckEnabled = !"FALSE".equalsIgnoreCase(paramValue);
		}
		
		logger.log(Level.INFO,"isTechReplyCheckEnabled ::: {0}",isTechReplyCheckEnabled);
		return isTechReplyCheckEnabled;
	}
    
   // Parsing the email commands for the workorder entityBean operation
    public void getEntityBeanObjectForWorkOrder( String contentStr, WorkOrder woBean, Long userID ) throws Exception
	{
		
		if(woBean == null) {
			woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		}

		// The mail body is trimmed once up front; the marker positions below are offsets into this
		// trimmed text.
		contentStr = contentStr.trim();

		// Write the parse string as <m>. Each command has the form <m>field=value<m>. Everything
		// outside such pairs is ignored, and field names match in any case.
		String parseId = MailAPI.getInstance().getParseString();
		String EQUAL = "=";
		int parseIdLen = parseId.length();
		int index = contentStr.indexOf( parseId );
		int equalIndex = -1;
		EntityBeanObject requester = null;
		EntityBeanObject technician = null;
		EntityBeanObject closureInfo = null;
		EntityBeanObject editor = null;
		EntityBeanObject resources = null;
		EntityBeanObject additionalFields = null;
		// In MSP or SCP mode the technician and requester beans are created up front so
		// handleForOtherFields can fill them. They are still attached after the loop only if they
		// got at least one property.
		if(ServiceDeskUtil.isMSPOrSCP()){
			technician = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
			requester = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("user"));	
		}
		// These lists decide how newlines in a value are treated. The multi-line list also gets
		// the lowercased alias names of multi-line UDFs defined on request or service field
		// tables, read from the cached UDF DataObject.
		ArrayList<String> multiLineFieldsName = new ArrayList<>(Arrays.asList("impactdetails", "closecomment","update_reason"));
		ArrayList<String> htmlFieldsName = new ArrayList<String>(Arrays.asList("resolution","description"));
		Criteria udfMultiLineCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL);
		udfMultiLineCriteria = udfMultiLineCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"),"Multi Line", QueryConstants.EQUAL));
		Criteria udfRequestFields = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_*Fields*", QueryConstants.LIKE);
		udfRequestFields = udfRequestFields.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Service*", QueryConstants.LIKE));
		udfMultiLineCriteria = udfMultiLineCriteria.and(udfRequestFields);
		DataObject udfDo = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
		DataObject dob = udfDo.getDataObject("ColumnAliases",udfMultiLineCriteria);
		if(dob.containsTable("ColumnAliases") && dob.size("ColumnAliases")>0){
			Iterator woItr = dob.getRows("ColumnAliases");
			while(woItr.hasNext()){
				Row row = (Row)woItr.next();
				String udfFieldDisplayName = (String)row.get("ALIASNAME");
				multiLineFieldsName.add(udfFieldDisplayName.toLowerCase());
			}
		}
		// After a value, the search resumes past its closing marker, so each command needs its own
		// opening marker. "<m>subject=Printer down<m><m>priority=High<m>" sets both fields.
		// "<m>subject=Printer down<m>priority=High<m>" sets only the subject, because the next
		// marker found is the last one, no '=' follows it, and the loop stops.
		while( index != -1 )
		{
			
			equalIndex = contentStr.indexOf( EQUAL, index + parseIdLen );
				
			if( equalIndex == -1 )
				break;
			// A marker with no '=' before the next marker is stray text: the scan jumps to that
			// next marker. When no later marker exists the index becomes -1 and parsing ends.
			int nextParseIndex = contentStr.indexOf( parseId, index+parseIdLen );
			if( nextParseIndex < equalIndex )
			{
				
				index = nextParseIndex;
				continue;
			}

			int endIndex = -1;
			if( equalIndex >= index+parseIdLen ) {
				String field = contentStr.substring( index+parseIdLen, equalIndex );
				if( field != null )
					field = field.trim();
				// A blank field name, as in "<m> =x<m>", skips ahead to the next marker without
				// reading a value.
				if(field.equals("")) {
					// no field name before '=': skip past this marker
					index = contentStr.indexOf( parseId, index+parseIdLen );
					continue;
				}

				field = field.replaceAll( "\\n", "" );

				// The value runs from '=' to the next marker. A command with no closing marker is
				// dropped and parsing stops.
				endIndex = contentStr.indexOf( parseId, equalIndex );
				if( endIndex == -1 )
					break;

				String value = contentStr.substring( equalIndex + EQUAL.length(), endIndex );
				if( value != null )
					value = value.trim();
				// A blank value sets nothing and the scan moves past its closing marker. So an
				// empty command cannot clear a field; clearing uses the "NULL" or "0" value
				// handled during validation.
				if(value.equals("")) {
					index = contentStr.indexOf( parseId, endIndex+parseIdLen );
					continue;
				}

				// Values are passed through getUnHTMLTrimmedString with a limit of 3500 before
				// newline handling and any field-specific truncation.
				value = StringUtil.getInstance().getUnHTMLTrimmedString(value, 3500);
				// Description and resolution turn newlines into <br />. Multi-line fields,
				// including multi-line UDF aliases, keep them. Every other field has its newlines
				// removed.
				if(multiLineFieldsName.contains(field.toLowerCase()) || htmlFieldsName.contains(field.toLowerCase())){
					if(htmlFieldsName.contains(field.toLowerCase())){
						value = value.replaceAll( "\\n", "<br />" );
					}
				}else{
					value = value.replaceAll( "\\n", "" );
				}
				// REQUESTID is mapped to its parent request. A non-numeric value throws inside the
				// try and is only logged, leaving workOrderID unset.
				if( field.equalsIgnoreCase("REQUESTID") ) {
					try {
						Long woId = new Long( value );
						woId = WorkOrderUtil.getInstance().checkParentRequest(woId);
						if(woId != null){
							woBean.put("workOrderID",woId.toString());
						}
					}catch (Exception e) {
						logger.log(Level.SEVERE,"Exception while trying to get parent id for the request id",e);
					}
				} else if( field.equalsIgnoreCase( "OPERATION" ) ) { 
					woBean.put("operation",value);
				} else if( field.equalsIgnoreCase( "subject" ) ) { 
					// Long values are cut, not rejected: a 300-character subject keeps its first
					// 250 characters. callbackurl is likewise cut to 50.
					if(value.length()>250){
						woBean.setSubject(value.substring(0,250));
					} else {
						woBean.setSubject(value);
					}
				} else if( field.equalsIgnoreCase( "duebytime" ) || field.equalsIgnoreCase( "duebydate" ) ) {
					// "NULL", "0" and blank leave the due-by time unset. Other values go through
					// convertDateToLong; a value it cannot convert is logged and skipped.
					if (value != null && !value.equals("NULL") && !value.equals("") && !value.equals("0")) {
						try{
							value = APIUtil.getInstance().convertDateToLong(value);
		    				woBean.setDueByTime((long) Long.parseLong(value));
		    			}catch(Exception ex){
		    				logger.log(Level.SEVERE,"Exception while converting date value for field : {0}. ",field);
		    				ex.printStackTrace();
		    			}
					}
				} else if( field.equalsIgnoreCase( "frduebytime" ) || field.equalsIgnoreCase( "Response DueBy Time" ) ) {
		    		if (value != null && !value.equals("NULL") && !value.equals("") && !value.equals("0")) {
						try{
							value = APIUtil.getInstance().convertDateToLong(value);
		    				woBean.setFRDueByTime((long) Long.parseLong(value));
		    			}catch(Exception ex){
		    				logger.log(Level.SEVERE,"Exception while converting date value for field : {0}. ",field);
		    				ex.printStackTrace();
		    			}
		    		}
				} else if( field.equalsIgnoreCase( "callbackurl" ) ) {
					if(value != null && !value.equals("NULL") && !value.equals("")){
						if(value.length()>50){
							woBean.setCallBackURL(value.substring(0,50));
						} else {
							woBean.setCallBackURL(value);
						}
		    		} 
				} else if( field.equalsIgnoreCase( "description" ) ) {
					// Description HTML is cleaned before it is set, so the bean never holds the
					// raw mail markup for this field.
					value = StringUtil.getInstance().getCleanHTML(value);
					woBean.setDescription(value);
				} else if( field.equalsIgnoreCase( "category" ) ) { // category
					// Lookup fields such as category, status or priority are stored as {name:
					// value} beans. The name is matched against allowed values later in
					// handleAllowedValues and is not resolved here.
					EntityBeanObject category = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("category"));
					category.put("name", value);
					woBean.put("category", category);
				} else if( field.equalsIgnoreCase( "subcategory" ) ) { // subcategory
					EntityBeanObject subcategory = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("subcategory"));
					subcategory.put("name", value);
					woBean.put("subcategory",subcategory);
				} else if( field.equalsIgnoreCase( "item" ) ) { // item
					EntityBeanObject item = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("item"));
					item.put("name",value);
					woBean.put("item",item);
				} else if( field.equalsIgnoreCase( "status" ) ) { // status
					EntityBeanObject status = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("status"));
					status.put("name",value);
					woBean.put("status",status);
				} else if( field.equalsIgnoreCase( "level" ) ) { // level
					EntityBeanObject level = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("level"));
					level.put("name",value);
					woBean.put("level",level);
				} else if( field.equalsIgnoreCase( "mode" ) ) { // mode
					EntityBeanObject modeJson = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("mode"));
					modeJson.put("name",value);
					woBean.put("mode",modeJson);
				} else if( field.equalsIgnoreCase( "priority" ) ) { // priority
					EntityBeanObject priority = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("priority"));
					priority.put("name",value);
					woBean.put("priority",priority);
				} else if( field.equalsIgnoreCase( "urgency" ) ) { // urgency
					EntityBeanObject urgency = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("urgency"));
					urgency.put("name",value);
					woBean.put("urgency",urgency);
				} else if( field.equalsIgnoreCase( "impact" )){ // impact 
					EntityBeanObject impact = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("impact"));
					impact.put("name",value);
					woBean.put("impact",impact);
				} else if( field.equalsIgnoreCase( "IMPACTDETAILS" ) ){ // impact details
					woBean.put("impact_details",value);
				} else if(  field.equalsIgnoreCase( "group" ) ) { // group
					EntityBeanObject group = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("support_group"));
					group.put("name", value);
					woBean.put("group",group);
					logger.log(Level.INFO,"Request Group details given in Mail: {0}",group);
				} else if( field.equalsIgnoreCase( "technician" )) { // technician 
					// Name and e-mail commands fill the same technician bean in either order, so
					// both can identify one user. The bean is attached only after the loop.
					if(technician == null) {
					  technician = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
					}
					technician.put("name", value);
				} else if( field.equalsIgnoreCase( "TECHNICIANEMAIL" ) ) {
					if(technician == null) {
						 technician = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
					}
					technician.put("email_id", value);
				} else if( field.equalsIgnoreCase( "requester" ) ) { // requester
					if(requester == null) {
						requester = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
					}
					requester.put("name", value);
				} else if( field.equalsIgnoreCase( "REQUESTEREMAIL" )) { 
					if(requester == null) {
						requester = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
					}
					requester.put("email_id", value);
				} else if( field.equalsIgnoreCase( "REQUESTTEMPLATE" ) ) { // REQUESTTEMPLATE
					EntityBeanObject requesttemplate = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"));
					requesttemplate.put("name",value);
					woBean.put("template",requesttemplate);
				} else if( field.equalsIgnoreCase( "REQUESTTYPE" ) ) { // REQUESTTYPE
					EntityBeanObject requesttype = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("request_type"));
					requesttype.put("name",value);
					woBean.put("request_type",requesttype);
				} else if( field.equalsIgnoreCase( "site" )) { // site
					EntityBeanObject site = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
					site.put("name", value);
					woBean.put("site",site);
					logger.log(Level.INFO,"Request Site details given in Mail: {0}",site);
				}  else if( field.equalsIgnoreCase( "ASSET" ) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) { // ASSET
					// Asset names are resolved to ids at parse time. When no asset matches, the
					// command is dropped and the bean's assets stay as they were.
					Long assetId = getAssetIdFromAssetName(userID, value);
					if (assetId != null){
						EntityBeanObject asset = new EntityBeanObject();
						asset.put("id", assetId);
						JSONArray assetArray = new JSONArray();
						assetArray.put(asset);
						woBean.setAssets(assetArray);
					}
				} else if( field.equalsIgnoreCase( "resolution" ) ) { // Resolution
					String resolution = value;
	                // Escaped angle brackets are restored before cleaning. Resolution is also in
	                // the HTML list, so its newlines are already <br />.
	                resolution = resolution.replaceAll( "&lt;", "<" );
	                resolution = resolution.replaceAll( "&gt;", ">" );
	                resolution = StringUtil.getInstance().getCleanHTML(resolution);
					woBean.setResolutionContent(resolution);
				}  else if( field.equalsIgnoreCase( "UPDATE_REASON" )) {
					woBean.put("update_reason", value);

				}  else if( field.equalsIgnoreCase( "MEMO" )) {
					woBean.put("memo",value);
				}  else if( field.equalsIgnoreCase( "CLOSECOMMENT" )) { 
					// Closure comment, requester acknowledgment and closure code all go into one
					// closure_info object. A closure code is kept only when its name resolves to
					// an id.
					if(closureInfo == null){
						closureInfo = new EntityBeanObject();
					} 
					closureInfo.put("closure_comments",value);
				} else if( field.equalsIgnoreCase( "closeAccepted" ) ) { 
					if(closureInfo == null){
						closureInfo = new EntityBeanObject();
					} 
					closureInfo.put("requester_ack_resolution",value);
				} else if( field.equalsIgnoreCase( "editor" ) ) { // editor
					if(editor == null) {
							editor = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
					}
					editor.put("name", value);
				} else if( field.equalsIgnoreCase( "EDITOREMAIL" ) ) {
					if(editor == null) {
							editor = (EntityBeanObject) EntityBeanObject.getNewBeanObject(Entity.getByName("user"));	
					}
					editor.put("email_id", value); 
				} else if( field.equalsIgnoreCase( "closurecode" ) ) {
					if(WorkOrderUtil.getInstance().getClosureCodeId(value) != null){
						if(closureInfo == null){
							closureInfo = new EntityBeanObject();
						} 
						EntityBeanObject closureCode = new EntityBeanObject();
						closureCode.put("name", value);
						closureInfo.put("closure_code", closureCode);
					}
				} else if( field.equalsIgnoreCase( "FCR" ) ) {
					woBean.put("is_fcr", value);
				} else if( field.equalsIgnoreCase( "interestedParty" ) ) { 
					// HTML is stripped from the address text, which is then split on commas
					// without trimming; each piece becomes one entry of email_ids_to_notify.
					value = MailAPI.getInstance().removeHTMLInMailAddress(value);
					logger.log(Level.INFO,"The returned emailcc value : {0}",value);
					String emailCC[]  = value.split( "," );
					JSONArray emailArray = new JSONArray();
					for ( String email: emailCC ) {
						emailArray.put(email);
					}
					woBean.put("email_ids_to_notify",emailArray);
                } else if( !ServiceDeskUtil.isMSPOrSCP() && field.equalsIgnoreCase( "Account" ) ) {
                	// Account is parsed here only outside MSP/SCP mode. In that mode the field
                	// goes to handleForOtherFields, and if that returns false it ends up in
                	// udf_fields.
                	EntityBeanObject account = new EntityBeanObject();
	   				account.put("name",value);
	   				woBean.put("account",account);
                } else if( ServiceDeskUtil.isMSPOrSCP() && handleForOtherFields(field, value, woBean, technician, requester)) {
                	// already handled by the subclass
				} 
				else{
					// Field names are lowercased before matching. "res_12.qstn_check_7=a,b,,c"
					// gives resources.res_12.qstn_check_7 = [{name:a},{name:b},{name:c}], with
					// blank parts dropped. Text questions store {value: ...}, and select or radio
					// questions store {name: ...}. Several commands for one resource merge into
					// the same object, and a repeated question overwrites the earlier answer.
					String pattern = "^res\\_\\d+\\.qstn\\_(select|text|check|radio)\\_\\d+$";
					field= field.toLowerCase();
					if(field.matches(pattern)) {
						if(resources == null) {
							resources = new EntityBeanObject();
						}
						String[] fieldArr = field.split("\\.");
						String resourceId = fieldArr[0];
						String qstnId = fieldArr[1];
						EntityBeanObject existingQstn = null;
						if(!JSONObject.NULL.equals(resources.optJSONObject(resourceId))){
							existingQstn = (EntityBeanObject) resources.optJSONObject(resourceId);
						}
						if(existingQstn == null) {
							existingQstn = new EntityBeanObject();
						}
						if(qstnId.contains("check")) {
							JSONArray valueArr = new JSONArray();
							String[] values = value.split(",");
							for(int i=0; i< values.length; i++) {
								String answer = values[i];
								if(answer != null && !answer.equals("")) {
									valueArr.put(new EntityBeanObject().put("name", answer));
								}
							}
							existingQstn.put(qstnId, valueArr);
						} else if(qstnId.contains("text")) {
							existingQstn.put(qstnId, new EntityBeanObject().put("value", value));
						} else {
							existingQstn.put(qstnId, new EntityBeanObject().put("name",value));
						}
						resources.put(resourceId, existingQstn);
					} else {
						// Every unmatched field is kept in udf_fields under its lowercased name.
						// handleAllowedValues later matches these names case-insensitively against
						// each template UDF's label and drops the rest.
						if(additionalFields == null){
							additionalFields = new EntityBeanObject();
						}
						additionalFields.put(field, value);
					}
				}
			} else { 
			  endIndex = index;   // If only ## is given and no corresponding =value
			}

			index = contentStr.indexOf( parseId, endIndex+parseIdLen );
		}

		// The grouped beans are attached only after every command is read, so their pieces may
		// come in any order. A later command for the same property overwrites an earlier one.
		if(requester != null && requester.length() > 0) {
			logger.log(Level.INFO,"Requester details given in Mail: {0}",requester);
			woBean.put("requester",requester);
		}  
		if(technician != null && technician.length() > 0) {
			  logger.log(Level.INFO,"Technician details given in Mail: {0}",technician);
			  woBean.put("technician",technician);
		}
		if(closureInfo != null && closureInfo.length() > 0){
			woBean.put("closure_info",closureInfo);
		}
		if(additionalFields != null && additionalFields.length() > 0){
			woBean.put("udf_fields",additionalFields);
		}
		if(editor != null && editor.length() > 0){
			woBean.put("editor",editor);
		}
		if(resources != null && resources.length() > 0){
			woBean.put("resources",resources);
		}
		logger.log(Level.FINE,"Fields parsed from Email : {0}",woBean);
	}
    

    
	/**
	 * The base hook handles no extra fields, so in MSP/SCP mode every field that reaches it goes
	 * on to the resource or UDF branch.
	 */
	public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception{
		return false;
	
	}
    
    public void handleAllowedValues(WorkOrder woBean,JSONObject templateFields, Long templateId , Long userID, String operation, ArrayList toFill) throws Exception {
    	// Walks the template's fields, not the bean's keys. It checks each supplied value against
    	// its allowed values, applies the "NULL" or "0" clear convention, and adds to toFill every
    	// mandatory field that ends up missing or rejected. The checked UDF and resource values
    	// then replace the bean's udf_fields and resources.
    	try{
    	logger.log(Level.INFO, "Going to validate email command fields based on allowed values");
    	ArrayList<Long> tempIdList = new ArrayList<>();
    	tempIdList.add(templateId);
    	String userType = ServiceDeskUtil.getInstance().getUserType();
		JSONObject allValues = WorkOrderAPIUtil.getInstance().getAllAllowedValues(tempIdList, true,null);
		JSONObject allAllowedValues = allValues.getJSONObject("allowed_values");
		// Both option limits come from GlobalConfig and are parsed with Integer.parseInt. A
		// missing or non-numeric value throws and ends validation through the outer catch.
		int maxOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED","Multi_Select_Additional_Field"));
		int maxOptions4CheckBox = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED","CheckBox_Additional_Field"));
		JSONObject udfFieldsJSON = null;
		JSONObject resources = null;
		JSONObject updatedResources = new JSONObject();
		JSONObject updatedUDFJSON = new JSONObject();
		if(woBean.has("udf_fields")) {
			udfFieldsJSON = woBean.optJSONObject("udf_fields");
		}
		if(woBean.has("resources")) {
			resources = woBean.optJSONObject("resources");
		}
    	for (Iterator it = templateFields.keys(); it.hasNext(); ) {
            String key = it.next().toString();
            // A UDF key is only handled here when the mail supplied udf_fields. Without them, a
            // UDF key falls through the later branches to the final else, where it is listed if
            // mandatory.
            if((key.indexOf("UDF_") >= 0 || key.indexOf("udf_") >= 0 )&& udfFieldsJSON != null) {
            	JSONObject field = templateFields.getJSONObject(key);
	            String fieldType = field.getString("display_type");
	            // The mail stores UDFs under their display labels, so the lookup goes by the
	            // template field's label. A UDF the mail did not mention is skipped and not listed
	            // as missing.
	            String udfValue = getUDFValueForKey(udfFieldsJSON, field.getString("label"));
	            if(udfValue == null) {
	            	continue;
	            }
	            
	            // "NULL" or "0" clears the field: an empty array for multi-select and check box,
	            // JSON null for others. A mandatory field cleared this way is also listed in
	            // toFill.
	            if(udfValue.equals("NULL") || udfValue.equals("0")) {
	            	if(fieldType.equalsIgnoreCase("multi_select") || fieldType.equalsIgnoreCase("check_box")) {
	            		updatedUDFJSON.put(key, new JSONArray());
	            	} else {
	            		updatedUDFJSON.put(key, JSONObject.NULL);
	            	}
					includeMandatoryFieldsInList(key, toFill, templateFields);
	            } else {
	            	if(fieldType.equalsIgnoreCase("multi_select") || fieldType.equalsIgnoreCase("check_box")) {
	            		int maxOptions = 0;
			            if(field.getString("display_type").equalsIgnoreCase("multi_select"))
			            {
			                maxOptions = maxOptions4MultiSelect;
			            }
			            else
			            {
			                maxOptions = maxOptions4CheckBox;
			            }
		            	JSONArray allowedValues = allAllowedValues.getJSONArray(key);
		            	if(!udfValue.equals("")){
		            		JSONArray values = null;
		            		try {
		            			// getUDFValueForKey returns toString of the stored value, so an
		            			// array arrives as JSON text such as ["a","b"] and parses
		            			// directly. Plain text such as "a,b" fails to parse and is split
		            			// on commas.
		            			values = new JSONArray(udfValue);
		            		}catch(Exception e) {
		            			values = new JSONArray(udfValue.split(","));
		            		}
		            		JSONArray valueBuffer = null;
		            		int validOptionCount = 0;
		            		// At most maxOptions allowed values are kept, in input order. With a
		            		// limit of 2 and input "a,x,b,c", where x is not allowed, the result
		            		// is [a,b]. Disallowed entries do not count toward the limit.
		            		for(int i = 0; i<values.length() && validOptionCount<maxOptions; i++) {
		            			if(checkAllowedValueInJSONArray(key,allowedValues, values.getString(i),"name")){
		            				if(valueBuffer == null) {
		            					valueBuffer = new JSONArray();
		            				}
		            				valueBuffer.put(values.getString(i));
		            				validOptionCount++;
		            			}
		            		}
		            		// When no entry was valid, valueBuffer is null, and org.json's put
		            		// with a null value removes the key, so the field is left out.
		            		updatedUDFJSON.put(key, valueBuffer);
		            		continue;
		            	}
	            	}
	            	// A pick list or radio value must match an allowed name ignoring case. A
	            	// mismatch drops the value and lists the field if it is mandatory.
	            	if(fieldType.equalsIgnoreCase("pick_list") || fieldType.equalsIgnoreCase("radio")) {
	            		JSONArray allowedValues = allAllowedValues.getJSONArray(key);
	            		if(!checkAllowedValueInJSONArray(key, allowedValues,udfValue,"name")) {
	            			udfValue = null;
	            			includeMandatoryFieldsInList(key, toFill, templateFields);
	            		}
	            	}
	            	if(udfValue != null && !udfValue.equals("")) {
	            		// The value's type comes from the key name. Dates are converted to a long,
	            		// long fields must parse, and decimals are normalised. A value that fails
	            		// its check becomes "" and is not stored.
	            		if(key.indexOf("UDF_DATE") >= 0 || key.indexOf("udf_date") >= 0) {
	            			try{
		                         udfValue = APIUtil.getInstance().convertDateToLong(udfValue);
		            		}catch(Exception ex){
		            			logger.log(Level.SEVERE,"Exception while setting {0}. ", key);
		            			udfValue = "";
		            		}
	            		} else if(key.indexOf("UDF_LONG") >= 0 || key.indexOf("udf_long") >= 0) {
	            			try {
	            				Long.parseLong(udfValue);
	            			} catch(Exception ex) {
	            				logger.log(Level.FINE,"Invalid input passed for long udf via mail");
	            				udfValue = "";
	            			}
	            		} else if(key.indexOf("UDF_DECIMAL") >= 0 || key.indexOf("udf_decimal") >= 0) {
	            			try {
	            				udfValue = RequestOperationUtil.getInstance().validateDecimalValue(udfValue.toString());
	            			} catch(Exception ex) {
	            				logger.log(Level.FINE,"Invalid input passed for decimal udf via mail");
	            				udfValue = "";
	            			}
	            		}
	            	}
	            	if(udfValue != null && !"".equals(udfValue)) {
	            		updatedUDFJSON.put(key, udfValue);
	            	}
	            	continue;
            	} 
            	
            } else if((key.indexOf("RES_") >= 0 || key.indexOf("res_") >= 0) && resources != null) {
            	JSONObject inputResource = resources.optJSONObject(key);
            	// org.json's NULL.equals also returns true for Java null, so a template resource
            	// the mail did not mention skips the question checks.
            	if(!JSONObject.NULL.equals(inputResource)){
            		List<String> keysToBeRemoved = new ArrayList();
            		JSONObject templateResource = templateFields.getJSONObject(key);
            		// When the template has cost details, the first entry becomes the bean's
            		// service cost, and each answer check is told that cost is enabled.
            		ArrayList templateCostInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(templateId);
	            	boolean isCostEnabled = false;
	            	if(!(templateCostInfo.isEmpty())){
	            		woBean.setServiceCost((Double)templateCostInfo.get(0));
	            		isCostEnabled=true;
	            	}
            		for(Iterator itr = inputResource.keys(); itr.hasNext();) {
            			String inputQuestionKey = (String) itr.next();
            			// Questions the template's resource lacks are queued for removal together
            			// with rejected answers.
            			if(templateResource.has(inputQuestionKey)) {
            				Object inputAnswer = inputResource.get(inputQuestionKey);
            				if(inputAnswer != null) {
            					
            					// The question id is the number after the last underscore:
            					// "qstn_select_34" gives 34.
            					Long questionId = Long.valueOf(inputQuestionKey.substring(inputQuestionKey.lastIndexOf("_")+1));
            					if(inputQuestionKey.contains("check")) {
            						JSONArray checkValueArr = ((JSONArray)inputAnswer);
            						// A check box given the single answer "NULL" or "0" is cleared
            						// to an empty array and not validated further.
            						if(checkValueArr.length() == 1 && !JSONObject.NULL.equals(checkValueArr.optJSONObject(0)) && ("NULL".equals(checkValueArr.optJSONObject(0).optString("name")) || "0".equals(checkValueArr.optJSONObject(0).optString("name")))) {
            							//Check box field as null
            							inputResource.put(inputQuestionKey, new JSONArray());
            							continue;
            						}
            						JSONArray updatedCheckValues = new JSONArray();
                					for(int c=0; c<checkValueArr.length(); c++) {
                						if(WorkOrderValidationUtil.getInstance().isResourceAnswerValid(questionId, checkValueArr.opt(c), inputResource, key, isCostEnabled, woBean)) {
                							updatedCheckValues.put(checkValueArr.optJSONObject(c));
                						}
                					}
                					// Only valid check-box answers are kept. If none pass, the
                					// question is queued for removal instead of being stored
                					// empty.
                					if(updatedCheckValues.length()>0) {
                						inputResource.put(inputQuestionKey, updatedCheckValues);
                						continue;
                					}
            						keysToBeRemoved.add(inputQuestionKey);
            					} else {
            						String resourceValue = ((JSONObject)inputAnswer).optString("name");
            						// For single-choice questions, "NULL" or "0" clears the answer
            						// to JSON null. Any other answer must pass
            						// isResourceAnswerValid or the question is removed.
            						if(resourceValue != null && ( resourceValue.equals("NULL") || resourceValue.equals("0")) ) {
            							//Single Select field as null
            							inputResource.put(inputQuestionKey, JSONObject.NULL);
            							continue;
            						}
            						if(!WorkOrderValidationUtil.getInstance().isResourceAnswerValid(questionId,inputAnswer, inputResource, key, isCostEnabled, woBean)) {
            							keysToBeRemoved.add(inputQuestionKey);
            						}
            					}
            					
            				}
            			} else {
            				keysToBeRemoved.add(inputQuestionKey);
            			}
            		}
            		// Removals happen after the key loop, so the key set is not changed while it
            		// is being iterated.
            		for(Iterator itr = keysToBeRemoved.iterator();itr.hasNext();) {
						inputResource.remove((String)itr.next());
            		}		
            	}
            	if(inputResource.length() > 0) {
            		updatedResources.put(key, inputResource);
            	}
            	continue;

            	
            } else if(allAllowedValues.has(key) && woBean.has(key)) {
            	JSONArray allowedValues = allAllowedValues.getJSONArray(key);
            	JSONObject field = woBean.getJSONObject(key);
            	// A technician without the AssigningTechnician role cannot set the technician or
            	// group by mail: the field is dropped and listed if it is mandatory.
            	if(("technician".equalsIgnoreCase(key) || "group".equalsIgnoreCase(key)) && "Technician".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")) {
	           	 woBean.remove(key);
				 includeMandatoryFieldsInList(key, toFill, templateFields);
				 continue;
	            }
	            // An id is checked against allowed ids, otherwise a name against allowed names. A
	            // bean object with neither is removed as unusable.
	            if(field.has("id") && field.opt("id") != null ) {
	            	 if(!checkAllowedValueInJSONArray(key, allowedValues,field.getString("id"),"id")) {
	            		woBean.remove(key);
	            		includeMandatoryFieldsInList(key, toFill, templateFields);
	            	 }
	            	 continue;
	  
	            } else if(field.has("name") && field.optString("name") != null ) {
	            	 String fieldValue = field.optString("name");
	            	 // "NULL" or "0" sets the field to JSON null, which clears it, rather than
	            	 // removing it from the bean.
	            	 if(fieldValue.equals("NULL") || fieldValue.equals("0")) {
	            		 woBean.put(key, JSONObject.NULL);
		            	 includeMandatoryFieldsInList(key, toFill, templateFields);
		            	 continue;
	            	 }
	            	 if(!checkAllowedValueInJSONArray(key, allowedValues,fieldValue,"name")) {
	            		 woBean.remove(key);
		            	 includeMandatoryFieldsInList(key, toFill, templateFields);
	            	 }
	            	 continue;
	            	
	            } else {
	            	 woBean.remove(key);
	            	 includeMandatoryFieldsInList(key, toFill, templateFields);
	            	 continue;
	            }
            	 	
            } else if(templateFields.has(key) && woBean.has(key)) {
            	// Free-text template fields without allowed values get only the clear convention.
            	// Resolution also needs the ModifyResolution role when the user is a technician.
            	if(key.equalsIgnoreCase("impact_details")){
    				String impactDetails = woBean.getImpactDetails();
    				if(impactDetails != null && (impactDetails.equals("NULL") || impactDetails.equals("0")) ){
    					woBean.setImpactDetails(null);
	                	includeMandatoryFieldsInList(key, toFill, templateFields);
    				}
            	} else if(key.equalsIgnoreCase("resolution")){
            		if("Technician".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")){
            			woBean.remove(key);
	                	includeMandatoryFieldsInList(key, toFill, templateFields);
	                	continue;
            		}
    				String resolution = woBean.getResolution();
    				if(resolution != null && (resolution.equals("NULL") || resolution.equals("0")) ){
    					woBean.setResolutionContent(null);
	                	includeMandatoryFieldsInList(key, toFill, templateFields);
    				}		
            	}
            	continue;
            } else {	            	
	            // Template fields the mail did not set reach this branch, so a mandatory one is
	            // listed in toFill.
	            includeMandatoryFieldsInList(key, toFill, templateFields);
	            continue;
            } 
        }
    	// The checked UDF and resource objects replace the parsed ones. When nothing survived, the
    	// key is removed, so the bean never keeps an unchecked udf_fields or resources.
    	if(updatedUDFJSON.length()>0) {
    		woBean.put("udf_fields", updatedUDFJSON);
    	} else {
    		woBean.remove("udf_fields");
    	}
    	if(updatedResources.length() > 0) {
    		woBean.put("resources", updatedResources);
    	} else {
    		woBean.remove("resources");
    	}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    public void includeMandatoryFieldsInList(String key, ArrayList toFill, JSONObject templateFields) throws Exception {
    	// Subject and description are never listed. Any other key is added once, and only when the
    	// template marks it with is_mandatory true. A second call for the same key leaves the list
    	// unchanged.
    	JSONObject otherFields = templateFields.optJSONObject(key);
	    if(!"subject".equalsIgnoreCase(key) && !"description".equalsIgnoreCase(key)) {
	    	if(!JSONObject.NULL.equals(otherFields) && otherFields.has("is_mandatory") && otherFields.opt("is_mandatory") != null) {
	    		if(otherFields.optBoolean("is_mandatory")) {
	    			if(!toFill.contains(key)){
	    				toFill.add(key);
	    			}
	    		} 
	    	} 
	    }
    }
	
	public Boolean checkAllowedValueInJSONArray(String key, JSONArray allowedValues, String field, String keyToCheck) throws Exception {
		if(field == null) {
			return false;
		}
		// Status is checked through the status allowed-values API. Every other key is matched
		// ignoring case against the keyToCheck property of each allowed entry, either "id" or
		// "name".
		Boolean containsFlag = false;
		if(!"status".equalsIgnoreCase(key)){
			for(int i=0; i<allowedValues.length(); i++) {
				JSONObject tempJson = allowedValues.getJSONObject(i);
				String allowedValue = tempJson.optString(keyToCheck);
				if(allowedValue != null && field.equalsIgnoreCase(allowedValue)) {
					containsFlag = true;
					break;
				}
			}
		} else {
			containsFlag = validateStatusAllowedValues(key, field,keyToCheck);
		}
		
		return containsFlag;
	}
    
    public String getUDFValueForKey(JSONObject inputUdfJson, String udfMappingKey) throws Exception {
    	if(!JSONObject.NULL.equals(inputUdfJson)){
    		if(udfMappingKey != null) {
    			// The first key equal to the label, ignoring case, wins. Its value comes back
    			// through toString, so arrays come back as JSON text.
    			for(Iterator itr = inputUdfJson.keySet().iterator(); itr.hasNext();) {
	        		String key = (String) itr.next();
	        		if(udfMappingKey.equalsIgnoreCase(key) && inputUdfJson.opt(key) != null) {
	        			return inputUdfJson.opt(key).toString();
	        		}
		    	 }
	    	} 
    	} 
    	return null;
    }
    
    public Boolean validateStatusAllowedValues(String key, Object value, String keyToCheck) throws Exception {
		try {
			// Asks the status list API, in allowed-values mode, for entries whose keyToCheck "is"
			// the value. True means at least one status matched. Any failure is logged and gives
			// false.
			if("status".equalsIgnoreCase(key) && value != null) {
				   String urlPath = "/requests/status";
			        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
			        
			        JSONObject listInfo = new JSONObject();
			        JSONObject searchCrit = new JSONObject();
			        JSONArray searchCriteriaArr = new JSONArray();
					
					searchCrit.put("field", keyToCheck);
					searchCrit.put("condition", "is");
					searchCrit.put("value", value);
					searchCrit.put("logical_operator", "and");
					searchCriteriaArr.put(searchCrit);
					listInfo.put("search_criteria", searchCriteriaArr);
					APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("status", new JSONObject().put("list_info", listInfo), (NavigationInfo)navInfo, null, null, null, false, false, "allowed_values", null, null, false);
					JSONObject allowedValues = (((AllowedValues)apiRequest.result.er).getAllowedValuesAsJSON());
					if(allowedValues != null && allowedValues.has(key)){
						if(allowedValues != null && allowedValues.has(key)  && allowedValues.optJSONArray(key) != null){
							JSONArray response = allowedValues.optJSONArray(key); 
							if(response.length()>0){
								return true;
							}
						}
					}
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception occurred while checking status allowed values");
			e.printStackTrace();
		}
		return false;
	}
    
    public Long getAssetIdFromAssetName(Long userId, String assetName) throws Exception {
		Long assetId = null;
		try {
			    String urlPath = "/requests/"+"assets";
		        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		        
		        JSONObject listInfo = new JSONObject();
		        JSONObject searchCrit = new JSONObject();
		        JSONArray searchCriteriaArr = new JSONArray();
				
				searchCrit.put("field", "name");
				searchCrit.put("condition", "is");
				searchCrit.put("value", assetName);
				searchCrit.put("logical_operator", "and");
				searchCriteriaArr.put(searchCrit);
				listInfo.put("search_criteria", searchCriteriaArr);
			 	// Asks the asset list API, in allowed-values mode, for an asset whose name is
			 	// exactly assetName, and takes the first match.
			 	APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset", new JSONObject().put("list_info", listInfo), (NavigationInfo)navInfo, null, null, null, false, false, "allowed_values", null, null, false);
				JSONObject allowedValues = (((AllowedValues)apiRequest.result.er).getAllowedValuesAsJSON());
				if(allowedValues != null && allowedValues.has("assets")){
					if(allowedValues != null && allowedValues.has("assets")  && allowedValues.optJSONArray("assets") != null){
						JSONArray response = allowedValues.optJSONArray("assets");
						if(response.length() > 0){
							JSONObject assetObj = response.optJSONObject(0);
							// optLong returns 0 when the id is missing or not a number, and 0 is
							// turned into null, meaning no asset.
							assetId = assetObj.optLong("id");
							if(assetId == 0){
								assetId = null;
							}
						}
					}
				}
		}catch(Exception e){
				logger.log(Level.INFO, "Exception occurred while checking asset allowed values");
				e.printStackTrace();
		}
		return assetId;
	}
    
    /**
     * Validation entry point for a parsed mail bean. It settles the template and its fields,
     * removes fields the template lacks, resolves users, applies allowed values, settles the site,
     * then checks group, CSI and MSP-only fields. At the end it logs any mandatory fields left
     * unfilled. All steps share one toFill list.
     */
    public void removeExtraFieldsInBean(WorkOrder woBean, String operation, Long userID) throws Exception {
    	logger.log(Level.INFO, "Removing extra fields in bean based on user/template scopt - Allowed values validation");
    	String userType = ServiceDeskUtil.getInstance().getUserType(userID);
    	Long templateID = null;
    	Long templateSite = null;
    	String operationType = "add";
    	String woID = null;
    	// For an edit, the work order's current template is the default, and workOrderID is always
    	// removed from the bean because it is not a template field.
    	if("EditRequest".equalsIgnoreCase(operation)) {
    		operationType="edit";
    		Object woIdObj = woBean.opt("workOrderID");
    		if(woIdObj != null) {
    			if(woIdObj instanceof String) {
    				woID = (String)woIdObj;
        		} else if(woIdObj instanceof Long) {
        			woID = woIdObj.toString();
        		}
    			templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID);
    		}
    		 woBean.remove("workOrderID");
    	}
    	if(woBean.has("template") && !JSONObject.NULL.equals(woBean.optJSONObject("template"))) {
    		JSONObject templateObj = (JSONObject) woBean.remove("template");
    		String templateName = templateObj.optString("name");
    		Long newTemplateID = WOTemplateUtil.getInstance().getTemplateId(templateName);
    		// A template named in the mail is used only if it exists and the user may use it.
    		// During an edit a catalog template is never switched to or away from; the current
    		// template stays.
    		if(newTemplateID != null  && checkTemplateAvailability(newTemplateID, woBean)){
    			if("EditRequest".equalsIgnoreCase(operation) && templateID != null) {
    				if(ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateID) || (ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID) && !ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateID))) {
    					logger.log(Level.INFO, "Incident to service conversion / service - service conversion /service - incident (request update) is not supported in mail flow for now");
    				} else {
    					templateID = newTemplateID;
    				}
    			} else {
    				templateID = newTemplateID;
    			}
    		}
    	}
    	// A new request with no usable template, or an edit whose work order has no template,
    	// falls back to the default template.
    	if(templateID == null) {
    		templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
    	}
    	if(templateID != null) {
    		woBean.setTemplateID(templateID);
    		SelectQuery rtSQL = WOTemplateUtil.getInstance().getRequestTemplateSQL(templateID.toString());
			DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
			// The template's own site is kept for the site decision below; a null SITEID means the
			// template is not tied to a site.
			Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
			templateSite = (Long) rtfRow.get("SITEID");
    	}
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, operationType,userType);
    	if(templateFields != null) {	
	    	List<String> extraFields = new ArrayList();
	    	// These keys stay even when the template lists no such field, because they are checked
	    	// separately: requester, UDFs, resources and closure info have their own validation.
	    	// MSP/SCP subclasses may extend the set.
	    	HashSet<String> skipFields = new HashSet<>();
	    	skipFields.add("requester");
	    	skipFields.add("udf_fields");
	    	skipFields.add("email_to");
	    	skipFields.add("email_cc");
	    	skipFields.add("resources");
	    	skipFields.add("closure_info");
	    	if(ServiceDeskUtil.isMSPOrSCP()){
	    		modifySkipFields(skipFields);	        
	        }
	    	skipFields.add("callback_url");
	    	// Extra keys are collected first and removed in a second loop, so the bean is not
	    	// changed while its keys are being iterated.
	    	for(Iterator<String> it = woBean.keys(); it.hasNext();) {
	    		String field = it.next();
	    		if( (!skipFields.contains(field.toLowerCase())) && (!templateFields.has(field)) ){
	    			extraFields.add(field);
	    		}
	    	}
	    	for(Iterator<String> it = extraFields.iterator();it.hasNext();) {
	    		String field = it.next();
	    		woBean.remove(field);
	    	}
	    	if(woBean.has("technician")) {
            	validateAndSetTechAndRequesterInBean(woBean, "technician");
            } 
	    	if(woBean.has("requester")) {
	    		// On an edit, a requester of "NULL" or "0" is dropped instead of cleared, so mail
	    		// cannot remove the requester of an existing request.
	    		if("EditRequest".equalsIgnoreCase(operation)){
	    			JSONObject requesterJson = woBean.optJSONObject("requester");
	    			if(!JSONObject.NULL.equals(requesterJson)){
	    				if(requesterJson.optString("name") != null && ( "NULL".equals(requesterJson.optString("name")) || "0".equals(requesterJson.optString("name")) )) {
		    				woBean.remove("requester");
		    			}
	    			}
	    		}
	    		if(woBean.has("requester")) {
		    		validateAndSetTechAndRequesterInBean(woBean, "requester");	    	
		    		validateUsersBasedOnScope(woBean, "requester");
		    	}
        	}
        	if(woBean.has("editor")) {
        		validateAndSetTechAndRequesterInBean(woBean, "editor");
        		validateUsersBasedOnScope(woBean, "editor");
        	}
	    	// One list collects mandatory-field failures from handleAllowedValues, site, group,
	    	// CSI and subclass checks. It is only logged at the end and does not stop the request.
	    	ArrayList toFill = new ArrayList();
	    	handleAllowedValues(woBean, templateFields,templateID,userID,operation, toFill);
	    	
	        
	        Long siteIdFromInput = null;
	    	if(woBean.has("site") && !JSONObject.NULL.equals(woBean.optJSONObject("site"))){
	    		JSONObject siteJson = woBean.optJSONObject("site");
	    		if(siteJson.has("id") && siteJson.opt("id") != null){
	    			siteIdFromInput = siteJson.optLong("id");
	    		}else if(siteJson.has("name") && siteJson.opt("name") != null){
	    			siteIdFromInput = ServiceDeskUtil.getInstance().getSiteId(siteJson.optString("name"));
	    		}
	    	}
	    	if("AddRequest".equalsIgnoreCase(operation)){		    	
		    	// For new requests without a site, and for all requester-sent new requests, the
		    	// site is decided here. The template's site wins if it has one, and a requester's
		    	// differing site is removed.
		    	if(!woBean.has("site") || "Requester".equals(userType)) {
		    		Long requesterSite = -1L;
			    	if(templateSite != null) {
			    		if(woBean.has("site") && "Requester".equals(userType) && !templateSite.equals(siteIdFromInput)) {
			    			woBean.remove("site");
			    		}
			    		woBean.setSiteID(templateSite);
			    	} else {
			    			if(!ServiceDeskUtil.isMSPLicense() || compareRequesterSiteWithInputSite(userID, siteIdFromInput)){
			    				if( woBean.has("requester") && !JSONObject.NULL.equals(woBean.optJSONObject("requester"))) {
			            			JSONObject requesterJson = woBean.optJSONObject("requester");
			            			if(requesterJson.has("id") && requesterJson.opt("id") != null ) {
			            				requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterJson.optLong("id"));
			            			} else if(requesterJson.has("name") && requesterJson.opt("name") != null) {
			            				Long requesterId = ServiceDeskUtil.getInstance().getUserID(requesterJson.optString("name"));
			            				if(requesterId != null) {
			            					requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
			            				}
			            			}
			            		} else {
			            			requesterSite = ServiceDeskUtil.getInstance().getUserSite(userID);
			            		}	 
			            		// The user-site lookup can return -1, which is read as no site.
			            		// The site is then removed if the mail gave one, and the mandatory
			            		// check runs for status.
			            		requesterSite = requesterSite.equals(-1L) ? null : requesterSite;
			        			// With requester site 5, a mail site of 7 is removed and 5 is set.
			        			// A mail site of 5 is kept and 5 is set again. With no requester
			        			// site, any mail site is removed.
			        			if((requesterSite == null && siteIdFromInput != null) || (requesterSite != null && !requesterSite.equals(siteIdFromInput))){
			        				woBean.remove("site");
			        			}
			        			if(requesterSite != null) {
			        				woBean.setSiteID(requesterSite);
			            		} else {
			        				includeMandatoryFieldsInList("status", toFill, templateFields);
			        			}
			    			}
			    	}
		    	}
	    	} else if("EditRequest".equalsIgnoreCase(operation)){
	    		// An edit without a site in the mail keeps the request's current site, so group
	    		// checking below sees the real site.
	    		if(!woBean.has("site")){
		    		Long requestSiteId = RequestOperationUtil.getInstance().getRequestSiteID(woID);
		    		if(requestSiteId != null){
		    			woBean.setSiteID(requestSiteId);
		    		}
		    	}
	    	}
	    	if(ServiceDeskUtil.isMSPOrSCP()) {
	    		validateAndSetRequesterAccount(woBean, userID);
	    	}
	    	validateGroupCompatibility(woBean, operation, woID, toFill, templateFields);
	    	WorkOrderAPIUtil.getInstance().validateCSI(woBean, toFill, templateFields);
			if(ServiceDeskUtil.isMSPOrSCP()){
				validateOtherFields(woBean, operation, woID, toFill, templateFields);
			}

	    	// The message is built by prepending, so toFill [a, b, c] logs "c , b , a". Add and
	    	// update failures go to different system-log calls.
	    	if(toFill.size() > 0) {
                String msg="";
                for(int i=0; i< toFill.size(); i++) {
                    if(i == 0) {
                        msg = (String) toFill.get(i);
                    } else {
                        msg = (String) toFill.get(i) + " , "+msg;
                    }
                }
                if("AddRequest".equalsIgnoreCase(operation)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Add Request is  :"+msg, "", 3, 1);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Update Request is  :"+msg, "", 3, 2);
                }
            }
    	}
    }
    
    public void validateAndSetTechAndRequesterInBean(WorkOrder requestMailPropertyBean, String userType) throws Exception {
    	// The second argument is the bean key, "technician", "requester" or "editor". Name and
    	// e-mail go to getUserIDForName, which adds USER_ID when it finds the user. The bean entry
    	// then gets that id and the stored display name.
    	if(requestMailPropertyBean.has(userType) && requestMailPropertyBean.opt(userType) != null) {
    		JSONObject reqJson = requestMailPropertyBean.getJSONObject(userType);
    		String reqEmail = reqJson.optString("email_id", null);
    		HashMap userMap = new HashMap();
    		String reqName = reqJson.optString("name", null);
    		userMap.put("name", reqName);
    		userMap.put("email" , reqEmail);
    		userMap.put("isTech", (userType.equals("technician")));
    		
    		if(ServiceDeskUtil.isMSPOrSCP()){
    		    modifySearchUserMap(userMap, requestMailPropertyBean, userType);
    		}
    		
    		RequestOperationUtil.getInstance().getUserIDForName(userMap);
    		if(userMap.containsKey("USER_ID")){
    			String objectId = String.valueOf(userMap.get("USER_ID"));
    			reqJson.put("id", userMap.get("USER_ID"));
    			reqJson.put("name", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(objectId)));

    			requestMailPropertyBean.put(userType, reqJson);
    		} else {
    			logger.info("Invalid email passed.");
    			// An unknown requester is created or linked only when the current user has the
    			// CreateRequester role. If that fails, the requester is removed. Without the role,
    			// the unresolved name and e-mail stay in the bean. An unknown technician or editor
    			// is always removed.
    			if("requester".equals(userType)) {
    				Long newUserId = null;
    				if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")) {
    					JSONObject userInputJSON = new JSONObject();
    					if(reqName != null) {
    						userInputJSON.put("name", reqName);
    					}
    					if(reqEmail != null) {
    						userInputJSON.put("email_id", reqEmail);
    					}
    					
    					if(ServiceDeskUtil.isMSPOrSCP()){
    						modifyUserInputJSON(userInputJSON, requestMailPropertyBean);
    					}
    					newUserId = UserAPIUtil.getInstance().addOrAssociateUserIntoInstance(userInputJSON, true);
    				
    		    		if(newUserId != null) {
    		    			requestMailPropertyBean.setRequesterID(newUserId);
    		    		} else {
    		    			requestMailPropertyBean.remove(userType);	
    		    		}
    				}
    			} else {
    				requestMailPropertyBean.remove(userType);
    			}
    		}
    	}
    }
    
    private void validateGroupCompatibility(WorkOrder woBean, String operation, String woID, ArrayList toFill , JSONObject templateFields) throws Exception {
    	// The group must belong to the queues of the effective site. For an explicit site id or
    	// name that is the site it refers to, and for an edit without a site it is the request's
    	// current site. A new request without a site looks up queues for a null site.
    	if(woBean.has("group") && !JSONObject.NULL.equals(woBean.optJSONObject("group"))) {
	    	JSONObject groupJson = woBean.optJSONObject("group");
	    	Long siteId = null;
	    	if(woBean.has("site")){
	    		JSONObject siteJson = woBean.optJSONObject("site");
	    		if(siteJson.has("id") && siteJson.opt("id") != null){
	    			siteId = siteJson.optLong("id");
	    			siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
	    		}else if(siteJson.has("name") && siteJson.opt("name") != null){
	    			siteId = ServiceDeskUtil.getInstance().getSiteId(siteJson.optString("name"));
	    			if(siteId != null) {
	    				siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
	    			}
	    		}
	    	}else{
	    		Long requestSiteId = null;
	    		if(!"AddRequest".equalsIgnoreCase(operation)){
	    			requestSiteId = RequestOperationUtil.getInstance().getRequestSiteID(woID);
	    		}
	    		siteId = AdminOperationalUtil.getInstance().getReferedSiteID(requestSiteId, 4);
	    	}
	    	Hashtable queueHash = QueueUtil.getInstance().getAllQueues(siteId);
	    	// No queues for the site means no group is valid, so the group is removed and listed
	    	// if mandatory.
	    	if(queueHash == null || queueHash.size() == 0){
	    		woBean.remove("group");
	            includeMandatoryFieldsInList("group", toFill, templateFields);
	    	} else {
	    		// An id must be a key of the queue table. A name must equal one of its values,
	    		// ignoring case. A group object with neither is removed.
	    		if(groupJson.has("id") && groupJson.opt("id") != null) {
				    Long groupId = groupJson.optLong("id",0);
				    if(!queueHash.containsKey(groupId)) {
						woBean.remove("group");
						includeMandatoryFieldsInList("group", toFill, templateFields);
					}
	    		} else if(groupJson.has("name") && groupJson.optString("name") != null){
    				String groupName = groupJson.optString("name");
    				Boolean isValidGroup = false;
    				Iterator<String> itr = queueHash.keySet().iterator();
    				while (itr.hasNext()) {
    					String value = (String) queueHash.get(itr.next());
    					if(value.equalsIgnoreCase(groupName)){
    						isValidGroup = true;
    						break;
    					}
    				}
    				if(!isValidGroup) {
    					woBean.remove("group");
    					includeMandatoryFieldsInList("group", toFill, templateFields);
    				}
    	    	} else {
    	    		woBean.remove("group");
					includeMandatoryFieldsInList("group", toFill, templateFields);
    	    	}
	    	}
    	}
    }

    private void validateUsersBasedOnScope(WorkOrder woBean, String referEntity) throws Exception {
    	// Asks the user list API, in allowed-values mode for this request field, for an exact name
    	// match. The user stays only when the call succeeds and returns at least one match; every
    	// other outcome removes the field.
    	if(("editor".equals(referEntity)|| "requester".equals(referEntity)) && woBean.has(referEntity)) {
			String urlPath = "/requests/"+referEntity;
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
            
            JSONObject listInfo = new JSONObject();
	        JSONObject referEntityJson = woBean.optJSONObject(referEntity);
	        JSONObject searchCrit = new JSONObject();
	        JSONArray searchCriteriaArr = new JSONArray();
			
			searchCrit.put("field", "name");
			searchCrit.put("condition", "is");
			searchCrit.put("value", referEntityJson.optString("name"));
			searchCrit.put("logical_operator", "and");
			searchCriteriaArr.put(searchCrit);
			listInfo.put("search_criteria", searchCriteriaArr);
		 	
			HashMap transientMap = null;
			// For the requester lookup the transient object allows technicians as requesters, so a
			// technician named as requester is not filtered out of the search.
			if(("requester".equals(referEntity))){
				transientMap = new HashMap();
				WorkOrderTransientObject woTrans  = new WorkOrderTransientObject();
				woTrans.setCanIncludeTechnicianAsRequester(true);
				transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTrans);
			}
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("list_info", listInfo), (NavigationInfo)navInfo, null, null, null, false, false, "allowed_values", null, transientMap, false);
			if(apiRequest != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS){
				JSONObject allowedValues = (((AllowedValues)apiRequest.result.er).getAllowedValuesAsJSON());
				if(allowedValues != null && allowedValues.has(referEntity)){
					if(allowedValues != null && allowedValues.has(referEntity)  && allowedValues.optJSONArray(referEntity) != null){
						JSONArray response = allowedValues.optJSONArray(referEntity); 
						if(response.length() == 0){
							woBean.remove(referEntity);
						}
					} else {
						woBean.remove(referEntity);
					}
				} else {
					woBean.remove(referEntity);
				}
			} else {
				woBean.remove(referEntity);
			}
    	}
    }
    
    public void appendDefaultTaskIdsFromTemplateInTransObject(WorkOrder woBean, WorkOrderTransientObject woTransObj, String operation, Long workOrderID) throws Exception {
        try
        {
            logger.log(Level.INFO, "Appending TaskIds from template in Transient Object -- API Flow");
            Long templateID = null;
            
            if(woTransObj == null){
            	woTransObj = new WorkOrderTransientObject();
            }
			// The template comes from the bean by id or name, with the default template as
			// fallback.
			if(woBean.has("template") && !JSONObject.NULL.equals(woBean.optJSONObject("template"))) {
			    JSONObject templateObject = woBean.optJSONObject("template");  
			    if(templateObject.has("id") && templateObject.opt("id") != null){
			    	templateID = templateObject.optLong("id");
			    } else if(templateObject.has("name") && templateObject.optString("name") != null){
			    	String templateName = templateObject.optString("name");
				   	templateID =  WOTemplateUtil.getInstance().getTemplateId(templateName);
				}
			}
			if(templateID == null) {
				templateID = WOTemplateUtil.getInstance().getDefaultTemplateID(); 
			}
			// A blank operation counts as "add". This method compares with lowercase "edit", not
			// the "EditRequest" name used elsewhere in this class.
			if(operation == null || operation.trim().equals(""))
			    operation = "add";
			// On an edit that keeps the same template, no default tasks are added, so the
			// request's existing tasks are not duplicated.
			if("edit".equals(operation) && workOrderID != null)
			{
			    Long oldTemplateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(workOrderID.toString());
			    if(oldTemplateId != null && templateID != null && oldTemplateId.equals(templateID))
			    {
			        logger.log(Level.INFO, "Old template Id and new templateId is equal here in edit - Email command. Hence not adding task in bean");
			        return;
			    }
			}
			ArrayList templateTaskList = new ArrayList();
    		// Default task ids come back as strings for the chosen template and are stored as a
    		// list on the transient object; an empty result leaves its task list untouched.
    		String [] templTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());
    		if(templTasks != null && templTasks.length > 0) {                 
    		    templateTaskList.addAll(Arrays.asList(templTasks));
    		    woTransObj.setTemplateTaskList(templateTaskList);
    		    logger.log(Level.INFO, "Default Task Ids : {0} for template : {1}",new Object[]{templateTaskList, templateID});
    		} else {
				logger.log(Level.INFO, "No default tasks available for the template :{0} to add during request",new Object[]{templateID});
            }
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while setting TaskIds in Transient Object");
			e.printStackTrace();
		}
	}
    
    public void setRLCConfigurationsBasedOnOperation(String operation, WorkOrderTransientObject woTrans){
    	// A blank operation is treated as AddRequest. Add sets all three flags, EditRequest sets
    	// only setIgnoreNewValueForInvalidTransition, and any other name sets none.
    	if(operation == null || "".equals(operation.trim())){
    		operation = "AddRequest";
    	}
    	if(woTrans == null){
    		woTrans = new WorkOrderTransientObject();
    	}
    	if("AddRequest".equals(operation)){
    		woTrans.setCanResetRLCForInvalidTransition(true);
    		woTrans.setSkipRLCMandatoryValidation(true);
    		woTrans.setIgnoreNewValueForInvalidTransition(true);
    	} else if("EditRequest".equals(operation)){
    		woTrans.setIgnoreNewValueForInvalidTransition(true);	
    	}
    }
    
    //Hooks for subclasses; no-op here
    protected void modifySearchUserMap(HashMap userMap, WorkOrder requestMailPropertyBean, String userType){
		
	}
	
	/**
	 * In the shown code this hook is called only in MSP/SCP mode, before a new requester is
	 * created, so a subclass can add fields to the new user.
	 */
	protected void modifyUserInputJSON(JSONObject userInputJSON, WorkOrder requestMailPropertyBean) throws Exception {

	}
	
	/**
	 * Called only in MSP/SCP mode, before extra fields are removed, so a subclass can protect more
	 * bean keys from removal.
	 */
	public void modifySkipFields(HashSet<String> skipFields) {
		
	}
	
	/**
	 * Called only in MSP/SCP mode after group and CSI checks; a subclass can add entries to toFill
	 * here.
	 */
	protected void validateOtherFields(WorkOrder woBean, String operation, String woIDStr,ArrayList toFill, JSONObject templateFields) throws Exception {
	}

	/**
	 * Called only in MSP/SCP mode, after the site is settled and before group validation.
	 */
	protected void validateAndSetRequesterAccount(WorkOrder woBean, Long mailUserID) throws Exception {

	}
	
    protected void setAdditionalPropertiesInWOBean(WorkOrder woBean,IncomingMail incomingMail){
	}
    /**
     * Base rule: the template must be available to the current user. Returning false keeps the
     * previous or default template.
     */
    protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception{
    	return ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId);
    }

    protected boolean handledAccountForNormalMail(WorkOrder woBean, IncomingMail incomingMail) {
    	return false; 		
    }
    
    /**
     * The base version always returns true, so outside MSP licences, and here even within them,
     * the requester-site step for new requests runs unconditionally.
     */
    protected boolean compareRequesterSiteWithInputSite(Long userID, Long siteID) throws Exception {
    	return true; 		
    }

	/**
	 * Base lookup of a group's site through HdServiceDeskUtil; subclasses may take the bean into
	 * account.
	 */
	protected Long getSiteFromGroup(Long groupID, WorkOrder woBean) throws Exception {
		return HdServiceDeskUtil.getInstance().getSiteForGroup(groupID);		
	}
     
}
