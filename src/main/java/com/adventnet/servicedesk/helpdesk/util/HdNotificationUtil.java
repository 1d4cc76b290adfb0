package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdNotificationUtil implements NotificationUtilInterface
{
	private static HdNotificationUtil notificationUtil=null;

	private ResourcesUtil rUtil=null;
	private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());
	
	private static HashSet notificationURL=new HashSet();
	/**
	 * Runs once at class load and registers every placeholder with NotificationStringParser, each
	 * in its bare form and in its anchor form, so both ways of writing a link in a template are
	 * recognised.
	 */
	static 
	{
		notificationURL.add("$RequestLink");
		notificationURL.add("<a href='$RequestLink'>$RequestLink</a>");
		notificationURL.add("$ProblemLink");
		notificationURL.add("<a href='$ProblemLink'>$ProblemLink</a>");
		notificationURL.add("$ChangeLink");
		notificationURL.add("<a href='$ChangeLink'>$ChangeLink</a>");
		notificationURL.add("$RequestCloseLink");
		notificationURL.add("<a href='$RequestCloseLink'>Close Request</a>");
		notificationURL.add("$RequestAge");
		notificationURL.add("<a href='$RequestAge'>$RequestAge</a>");
		notificationURL.add("$RequesterMail");
		notificationURL.add("<a href='$RequesterMail'>$RequesterMail</a>");
		notificationURL.add("$SolutionLink");
		notificationURL.add("<a href='$SolutionLink'>$SolutionLink</a>");
		notificationURL.add("$TaskLink");
		notificationURL.add("<a href='$TaskLink'>$TaskLink</a>");
		notificationURL.add("$AssociatedModule");
		notificationURL.add("<a href='$AssociatedModule'>$AssociatedModule</a>");
		logger.log(Level.FINE,"NotificationUtil");
		NotificationStringParser.addNotificationURLs(notificationURL);
	}

	public HdNotificationUtil() throws Exception
	{
		logger.log(Level.FINE,"NotificationUtil");
		this.rUtil=ResourcesUtil.getInstance();
	}

	/**
	 * Lazily created singleton. A class configured under HDNOTIFICATION_UTIL takes precedence and
	 * must be HdNotificationUtil or a subclass, or the cast fails. The default constructor is used
	 * only when nothing is configured.
	 */
	public static HdNotificationUtil getInstance() throws Exception
	{ 
		if (notificationUtil==null)
		{
			ServiceDeskUtil.getInstance();
			notificationUtil = (HdNotificationUtil)ServiceDeskUtil.getUtilClassInstance("HDNOTIFICATION_UTIL", null);
			if (notificationUtil==null)
			{
				notificationUtil=new HdNotificationUtil();
			}
		}
		return notificationUtil;
	}

	/**
	 * Builds the query that loads one record for a notification. Request and Request_FR share the
	 * work-order query. moduleName must not be null, and an unknown module returns null.
	 */
	public SelectQueryImpl getQuery4Notification(String moduleName, Object id) 
	{
		SelectQueryImpl sq=null;
		if(moduleName.equals("Request") || moduleName.equals("Request_FR"))
		{
			
			sq=getBaseWorkOrderQuery(id,null);
			sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0));	
			
			
			// Only logs the generated SQL. A failure here is printed and the query is still
			// returned.
			try {
				logger.log(Level.FINE,"test query="+RelationalAPI.getInstance().getSelectSQL(sq));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if("Change".equals(moduleName))
		{
			sq= new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
			sq.addSelectColumn(Column.getColumn("ChangeDefaultFields", "*"));
			sq.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
			sq.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
			sq.addJoin(new Join("ChangeDetails","ChangeDefaultFields",new String[]{"CHANGEID"},new String[]{"CHANGEID"},1));
			sq.addJoin(new Join("ChangeDetails","ChangeToDescription",new String[]{"CHANGEID"},new String[]{"CHANGEID"},1));
			sq.addJoin(new Join("ChangeDetails","Change_StatusDefinition",new String[]{"WFSTATUSID"},new String[]{"WFSTATUSID"},1));
			sq.addJoin(new Join("ChangeDetails","Change_StageDefinition",new String[]{"WFSTAGEID"},new String[]{"WFSTAGEID"},1));
			sq.addSelectColumn(Column.getColumn("Change_Fields", "*"));
			sq.addJoin(new Join("ChangeDetails","Change_Fields",new String[]{"CHANGEID"},new String[]{"CHANGEID"},1));
			sq.setCriteria(new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), id,
								0));
		}
		else if ("Leave".equals(moduleName))
		{
			sq= new SelectQueryImpl(Table.getTable("TechUnavailability"));
			String	column11[] = {"LEAVETYPEID"};
			String	column12[] = {"LEAVETYPEID"};
			Join join1 = new Join("TechUnavailability", "LeaveTypeDefinition", column11, column12, 1);
		
			sq.addJoin(join1);
			String column21[] = {"LEAVEID"};
			String column22[] = {"LEAVEID"};
			Join join2 = new Join("TechUnavailability", "DateUnAvailability", column21, column22, 1);
			sq.addJoin(join2);
			sq.addJoin(new Join("TechUnavailability", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, 1));

			String column41[] = {"CREATEDBY"};
			String column42[] = {"USER_ID"};
			// AaaUser is joined a second time through CREATEDBY under AaaUser_alias. This keeps
			// the technician and the creator apart, matching AppliedFor and AppliedBy in
			// getColumnForOption4Call.
			Join join4 = new Join("TechUnavailability", "AaaUser", column41, column42, "TechUnavailability", "AaaUser_alias", 1);
			sq.addJoin(join4);
			String column51[] = {"TECHNICIANID"};
			String column52[] = {"TECHNICIANID"};
			Join join5 = new Join("TechUnavailability", "Queue_Technician", column51, column52, 1);
			sq.addJoin(join5);
			String column61[] = {"QUEUEID"};
			String column62[] = {"QUEUEID"};
			// Joins from Queue_Technician, so it relies on join5 having brought that table into
			// the query.
			Join join6 = new Join("Queue_Technician", "QueueDefinition", column61, column62, 1);
			sq.addJoin(join6);
			sq.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
			sq.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
			sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
			sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser_alias", "*"));
			// A leave with several DateUnAvailability rows comes back in ascending date order.
			sq.addSortColumn(new SortColumn(Column.getColumn("DateUnAvailability", "LEAVEDATE"), true));
			sq.setCriteria(new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), id, 0));
		
		}
		return sq;
		
		
	}
	/**
	 * Returns a Hashtable from user id to address for type "E-Mail" or "SMS". Users without
	 * contact info or with an empty address are left out, and a user reached by several routes
	 * appears once because ids are the keys. Any failure is rethrown as ServiceDeskException with
	 * code 18020.
	 */
	public Hashtable getUsersToNofity1(Long escalateToID, Object woID, String type, String subModule) throws ServiceDeskException {
		logger.log(Level.FINE, " inside getUsersToNofity1 ");
	    Hashtable hash = new Hashtable();
	    try {
	      String escalationType = "SLA";
	      // Request_FR looks up the FR_SLA escalation row, every other sub-module the SLA row.
	      if((subModule != null) && (subModule.equals("Request_FR")))
	      escalationType = "FR_SLA";
	      Vector users = new Vector();
	      ServiceDeskUtil.getInstance();if(ServiceDeskUtil.isMSPLicense())
	      {
	    	Vector usersStr=HdServiceDeskUtil.getInstance().getNotifyUsers(escalateToID);
	    	Iterator itr=usersStr.iterator();
	    	while(itr.hasNext()){
	    		// Notify users arrive as strings here. A non-numeric entry throws
	    		// NumberFormatException, which ends up in the 18020 exception.
	    		users.add(Long.parseLong(itr.next().toString()));
	    	}
	        // -1 stands for the account managers of the request's account
	        if(users.contains(new Long(-1)))
	        {
	          Long accManagersAccId = MSPFactory.getMSPDeskUtil().getWOAccountId((Long)woID);
	          Hashtable account_details = MSPFactory.getAccountUtil().getAccManagersForAccount(accManagersAccId);
	          Enumeration keys = account_details.keys();
	          while(keys.hasMoreElements())
	          {
	            users.add((Long)keys.nextElement());
	          }
	          // The marker is removed after expansion so it is not treated as a user id below.
	          // indexOf finds only the first occurrence, so one marker is removed per call.
	          users.removeElementAt(users.indexOf(new Long(-1)));
	        }

	        MSPFactory.getMSPDeskUtil(); 
	        // 200 stands for the account's point of contact
	        if(users.contains(Long.valueOf(200)))
	        {
	          Long POCAccId = MSPFactory.getMSPDeskUtil().getWOAccountId((Long)woID);
	          Long POCId = MSPFactory.getAccountUtil().getPointOfContactForAccount(POCAccId);
	          users.add(POCId);
	          MSPFactory.getMSPDeskUtil(); 
	          // Removed for the same reason as the -1 marker above.
	          users.removeElementAt(users.indexOf(Long.valueOf(200)));
	        }
	      }
	      else {
	      users = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0), "USERID");
	      }
	      // Roles are resolved against the work order's group. A role with no assigned user in
	      // that group adds nobody.
	      Vector groupRoles = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0), "ORGROLEID");
	      Long groupId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID",(Long)woID,"WORKORDERID");
	      for(int i = 0; i < groupRoles.size(); i++) {
	        Long assignedUser = RoleUtils.getInstance().getAssignedUserForRole(groupId, (Long)groupRoles.get(i));
	        if(assignedUser != null) {
	          users.add(assignedUser);
	        }
	      }
	      Boolean escToTicOwner = Boolean.valueOf(false);
	      DataObject slaEscDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
	      Criteria cr = new Criteria(Column.getColumn("SLAEscalation", "ESCALATETOID"), escalateToID,0);
	      Criteria cr1 = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), escalationType, 0);
	      cr1 = cr1.and(cr);
	      // The escalation row is picked by both the escalate-to id and the escalation type chosen
	      // above.
	      Row row = slaEscDO.getRow("SLAEscalation", cr1);
	      escToTicOwner = (Boolean)row.get("ESCTOTICKETOWNER");
	      if(escToTicOwner.booleanValue()) {
	        Criteria ticketOwnerCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID,0);
	        DataObject ticketOwnerDO = DataAccessUtil.getInstance().get("WorkOrderStates", ticketOwnerCrit);
	        Long escalateToOwner = (Long)ticketOwnerDO.getFirstValue("WorkOrderStates", "OWNERID");
	        users.add(escalateToOwner);
	      }	      for(int i = 0; i < users.size(); i++) {
	    	
	          Long uID = (Long)users.get(i);
	           DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
	        logger.log(Level.FINE, " userDO " + userDO);
	        // Users whose cached data has no AaaUserContactInfo table get no entry.
	        if(userDO.containsTable("AaaUserContactInfo")) {
	          Long contID = (Long)userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
	          if(contID != null) {
	            // Any type other than "E-Mail" or "SMS" adds nothing, so the result stays empty.
	            if(type.equals("E-Mail")) {
	              String temp = (String)userDO.getFirstValue("AaaContactInfo", "EMAILID");
	              if((temp != null) && (!temp.equals(""))) {
	                hash.put(uID, temp);
	              }
	            }
	            else if(type.equals("SMS")) {
	              String temp = (String)userDO.getFirstValue("SDUser", "SMSMAILID");
	              if((temp != null) && (!temp.equals(""))) {
	                hash.put(uID, temp);
	              }
	            }

	          }
	        }
	      }
	    }
	    catch (Exception e) {
	    	ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
	    	sde.setErrorCode(18020);
			throw sde;	      
	    }
	    logger.log(Level.FINE, " hash getUsersToNofity " + hash);
	    return hash;
	  }
	/**
	 * dObject is ignored, so every record gets the same base URL.
	 */
	public String getWebURL(DataObject dObject) throws Exception
	{
		return getWebURL();
	}
	public String getWebURL() throws Exception{
		String proto=HdServiceDeskUtil.getInstance().getScheme();
		String webAddr=HdServiceDeskUtil.getInstance().getSDWebUrl();
		// No trailing slash is added, so callers append paths that start with "/".
		String url=proto+"://"+webAddr;
		return url;
	}

	public String getURL4Module(DataObject dObject,String linkType,long key) throws Exception
	{
		return getURL4Module(dObject,linkType,key,null);
	}
	public String getURL4Module(DataObject dObject,String linkType,long key,Long userID)
    	throws Exception{
		logger.log(Level.FINE, "in getURL4Module");
		// dObject must hold a WorkOrder_Threaded row. Its WORKORDERID drives every link built
		// here.
		Long woID=(Long)dObject.getFirstRow("WorkOrder_Threaded").get("WORKORDERID");
		String url = getWebURL(dObject);
		if("RequestLink".equals(linkType)){
			url=getRequestLinkForNotifcaiton(url ,woID, MDHThreadLocal.getHelpdesk());
		}
		else if("RequestCloseLink".equals(linkType)){
			try
			{
				Long oboID = null;
				Row searchRow = new Row("WorkOrder");
				searchRow.set("WORKORDERID",woID);
				ArrayList tabname = new ArrayList();
				tabname.add("WorkOrder");
				DataObject dobj = dObject.getDataObject(tabname,searchRow);
				logger.log(Level.FINE,"getURL4Module: >> data object is :"+dobj);
				// When closing requires login, the link carries only woID. Otherwise it carries a
				// key that lets the request be closed without logging in.
				if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE"))){
					url= url+"/workorder/CloseRequest.jsp?woID="+woID;
				} else {
					Long passedKey=(Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder","CLOSEAUTHKEY",woID,"WORKORDERID");
					Long encryptionUrlId=(Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder","ENCRYPTEDURLID",woID,"WORKORDERID");
					if(dobj.getValue("WorkOrder", "OBOID", searchRow) != null)
					{
					  oboID = (Long)dobj.getValue("WorkOrder", "OBOID", searchRow);
					}
					String encodeKey = null;
					// Three cases. With no close key and no encrypted URL id, a new encoded link
					// is created. With an encrypted URL id, its encoded key is reused. With a
					// close key, woID and KEY go into the query string.
					if (passedKey == null){
						if(encryptionUrlId == null){
							Map params = new HashMap();
							params.put("woID",woID);
							// oboID is added only when the recipient is the on-behalf-of user, so
							// only that user's link carries it.
							if(oboID != null && userID != null && oboID.equals(userID))
							{
							  params.put("oboID",oboID);
							}
							encodeKey = "dcID="+addCloseRequestLink(woID, params);
						} else {
							encodeKey = "dcID="+SecurityUtil.getInstance().getEncodeKey(encryptionUrlId);
						}
					} else {
						encodeKey= "woID="+woID + "&KEY=" + passedKey;
						if(oboID != null && userID != null && oboID.equals(userID))
						{
						  encodeKey += "&oboID="+ oboID;	
						}
					}
					url = url+"/workorder/CloseWorkOrder.jsp?" + encodeKey;
					
				}
				// Appended with "&" because both branches above already end in a query string. Any
				// exception is printed and the URL built so far is returned.
				url = url+"&PORTALID="+MDHThreadLocal.getHelpdesk();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else{
			// Link types other than RequestLink and RequestCloseLink yield an empty string.
			url = "";
		}
        logger.log(Level.INFO,"getURL4Module: >> URL is : "+url);
		return url;
	}

	/**
	 * Maps a notification variable to "Table.COLUMN". Unknown names and failed UDF lookups return
	 * the option unchanged.
	 */
	public String getColumnForOption4Call(String optionType)
	{			
		Hashtable workHash = new Hashtable();
		workHash.put("RequestId","WorkOrder_Threaded.WORKORDERID");
		workHash.put("CreatedDate","WorkOrder.CREATEDTIME");
		workHash.put("DueByDate","WorkOrder.DUEBYTIME");
		workHash.put("DueResponseTime","WorkOrder.FR_DUETIME");
		workHash.put("Title","WorkOrder.TITLE");
		workHash.put("ResolvedDate", "WorkOrder.RESOLVEDTIME");
		workHash.put("Description","WorkOrderToDescription.FULLDESCRIPTION");
		workHash.put("Site", "SDOrganization.NAME");
		workHash.put("siteDescription", "SDOrganization.DESCRIPTION");
		workHash.put("siteAddress", "AaaPostalAddress.DOOR_NO");
		workHash.put("siteAddress2", "AaaPostalAddress.STREET");
		workHash.put("siteAddress3", "AaaPostalAddress.LANDMARK");
		workHash.put("siteCity", "AaaPostalAddress.CITY");
		workHash.put("sitePostalcode", "AaaPostalAddress.POSTALCODE");	
		workHash.put("Status","StatusDefinition.STATUSNAME");
		workHash.put("Priority","PriorityDefinition.PRIORITYNAME");
		workHash.put("Mode","ModeDefinition.MODENAME");
		workHash.put("Level","LevelDefinition.LEVELNAME");
		workHash.put("Category","CategoryDefinition.CATEGORYNAME");
		workHash.put("SubCategory","SubCategoryDefinition.NAME");
		workHash.put("Item","ItemDefinition.NAME");
		workHash.put("Urgency","UrgencyDefinition.NAME");
		workHash.put("Impact","ImpactDefinition.NAME");
		workHash.put("RequestType","RequestTypeDefinition.NAME");
		workHash.put("ImpactDetails","WorkOrderStates.IMPACTDETAILS");
		workHash.put("Group","QueueDefinition.QUEUENAME");
		workHash.put("Resolution", "RequestResolution.RESOLUTION");
		workHash.put("SLAName","SLADefinition.SLANAME");
		workHash.put("Resolution", "RequestResolution.RESOLUTION");
		workHash.put("RequestApprovalStatus", "ApprovalStatusDefinition.STATUSNAME");
		workHash.put("LeaveType", "LeaveTypeDefinition.NAME");
		workHash.put("AppliedDate", "TechUnavailability.CREATEDDATE");
		workHash.put("Comments", "TechUnavailability.COMMENTS");
		workHash.put("AppliedFor", "AaaUser.FIRST_NAME");
		workHash.put("CancelledFor", "AaaUser.FIRST_NAME");
		workHash.put("AppliedBy", "AaaUser_alias.FIRST_NAME");
		workHash.put("LeaveDuration", "DateUnAvailability.LEAVEDATE");
		workHash.put("Queue", "QueueDefinition.QUEUENAME");
		workHash.put("ITService", "ServiceDefinition.NAME");
		workHash.put("OBOUserName", "AaaUser_obo.FIRST_NAME");
		workHash.put("IsCatalogTemplate", "WorkOrder.IS_CATALOG_TEMPLATE");
		workHash.put("OBOUserId", "WorkOrder.OBOID");
		workHash.put("ConversationTitle", "Conversation.TITLE");
		workHash.put("ConversationDescription", "ConversationDescription.DESCRIPTION");
		workHash.put("ConversationCreatedDate", "Conversation.CREATEDTIME");
		workHash.put("ConversationRequesterName", "Conversation.REQUESTERID");
		workHash.put("EditorName", "AaaEditor.FIRST_NAME");
		workHash.put("TotalCost", "WorkOrder.TOTAL_COST");
		workHash.put("ServiceCost", "WorkOrder.SERVICE_COST");
		workHash.put("ResourceSummaryWithCost", "ResourcesQAMapping.ANSWER");
		workHash.put("ResourceSummaryWithoutCost", "ResourcesQAMapping.ANSWER");
		workHash.put("NotificationTitle", "Notification.NOTIFICATIONTITLE");
		workHash.put("NotificationDescription", "NotificationToDesc.DESCRIPTION");
		workHash.put("NotificationDate", "Notification.NOTIFICATIONDATE");
		workHash.put("TechnicianShareComments","WO_Share_Comments.TECHNICIAN_COMMENTS");
		workHash.put("UserShareComments","WO_Share_Comments.USER_COMMENTS");
		workHash.put("OLA_DueTime","WorkOrder.OLA_DUETIME");
		workHash.put("Note","Notes.NOTESTEXT");
		workHash.put("CancelRequestedReason","WorkOrderStates.CANCEL_REQUESTED_REASON");
		workHash.put("CancelRequestedBy","WorkOrderStates.CANCEL_REQUESTED_BY");

		// Upper-case UDF_ options keep their own name as the column and only look up the incident
		// UDF table.
		if(optionType.startsWith("UDF_")){			
			 try {
			 String tableName= WorkOrderUtil.getInstance().getIncidentUDFTableName(optionType);
			 return tableName+"."+optionType;
			 }
			 catch (Exception ex) {
					ex.printStackTrace();
					return optionType;
			 }
		}
		
		else if(optionType.startsWith("udf_")){
			 // the column alias id is the last "_"-separated part of the option
			 try {
						 String[] arrOfOptionType=optionType.split("_");
						 // For example "udf_long_301" gives alias id 301. A non-numeric last part
						 // throws and the option is returned unchanged.
						 Long columnAliasId=Long.parseLong(arrOfOptionType[arrOfOptionType.length-1]);
						 return  WOTemplateUtil.getInstance().getColumnNameForColumnAliasId(columnAliasId);
						 }
			 catch (Exception ex) {
					ex.printStackTrace();
					return optionType;
				}
		}
		else{
			if(workHash.get(optionType)!=null){
				return (String) workHash.get(optionType);
			}
			else{
				return optionType;
			}
		}
	}
		
	/**
	 * The shorter overload passes false as the third argument.
	 */
	public ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType)
	{
		return getOptionsForType4Call(request,notifType, false);
	}

}
