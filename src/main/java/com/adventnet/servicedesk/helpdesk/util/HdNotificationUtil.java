/*
 * Supplies the data behind request, change and leave notifications: it builds the select queries
 * whose rows fill a template, and resolves an SLA escalation target into a table of user IDs and
 * e-mail or SMS addresses. It also builds request and close-request links, maps template
 * placeholders to table.column names, and lists the placeholders and localized labels each
 * notification type offers. getQuery4Notification and getQueryForConversationThread both start
 * from getBaseWorkOrderQuery, whose joins and aliases are the tables that getColumnForOption4Call
 * names. A single instance is cached in a static field by getInstance, and a static set of link
 * placeholders is passed to NotificationStringParser once, when the class loads. The class also
 * switches the ISENABLED flag of NotificationContent rows and writes escalation mails into
 * WorkOrderHistory.
 */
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
import com.adventnet.servicedesk.helpdesk.CommonListForm;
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
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Implements NotificationUtilInterface. Callers normally obtain it through getInstance, so
 * whatever ServiceDeskUtil.getUtilClassInstance returns for the key HDNOTIFICATION_UTIL is used in
 * its place, and this class is built directly only when that lookup gives null.
 */
public class HdNotificationUtil implements NotificationUtilInterface
{
	/**
	 * Shared instance handed out by getInstance. It is null until the first call and is kept for
	 * the life of the class after that. Whatever object is stored here is cast to
	 * HdNotificationUtil, so a replacement supplied through the util-class lookup has to be this
	 * class or a subclass of it.
	 */
	private static HdNotificationUtil notificationUtil=null;

	private ResourcesUtil rUtil=null;
	private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());
	
	/**
	 * Placeholder spellings that expand to links, each listed both as a bare token and as an HTML
	 * anchor whose href and text are the token. The static block fills the set once and hands it
	 * to NotificationStringParser. A new link placeholder needs both spellings here, because
	 * getOptionsForType4Call offers the anchor form when HTML notifications are on and the bare
	 * form when they are off.
	 */
	private static HashSet notificationURL=new HashSet();
	/**
	 * Runs once, when the class is initialised. That happens before getInstance can return
	 * anything, so NotificationStringParser has the link placeholders even if no instance of this
	 * class is ever created.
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

	/**
	 * Fetches the ResourcesUtil instance and stores it. Any exception from that lookup escapes the
	 * constructor, and on the fallback path of getInstance it escapes getInstance as well.
	 */
	public HdNotificationUtil() throws Exception
	{
		logger.log(Level.FINE,"NotificationUtil");
		this.rUtil=ResourcesUtil.getInstance();
	}

	/**
	 * Lazy singleton. The first call asks ServiceDeskUtil for a class registered under
	 * HDNOTIFICATION_UTIL and builds a plain HdNotificationUtil only when that lookup returns
	 * null. Later calls skip both steps and return the cached object.
	 */
	public static HdNotificationUtil getInstance() throws Exception
	{ 
		if (notificationUtil==null)
		{
			// Instantiates ServiceDeskUtil ahead of the static getUtilClassInstance lookup below.
			// The returned instance itself is not used.
			ServiceDeskUtil.getInstance();
			// The result is cast without a check. If the lookup returns an object of another class
			// for this key, a ClassCastException escapes getInstance and nothing is cached.
			notificationUtil = (HdNotificationUtil)ServiceDeskUtil.getUtilClassInstance("HDNOTIFICATION_UTIL", null);
			if (notificationUtil==null)
			{
				notificationUtil=new HdNotificationUtil();
			}
		}
		return notificationUtil;
	}

	/**
	 * Returns the select query whose result fills a notification for one record of the given
	 * module. Request and Request_FR share a work-order query, and Change and Leave get their own.
	 * Any other module name returns null. moduleName must not be null, because equals is called on
	 * it in the first test; the later tests call equals on the constant.
	 */
	public SelectQueryImpl getQuery4Notification(String moduleName, Object id) 
	{
		SelectQueryImpl sq=null;
		if(moduleName.equals("Request") || moduleName.equals("Request_FR"))
		{
			
			// The Request path passes id, so getBaseWorkOrderQuery also joins the service catalog
			// fields and the table of the request's service. id must therefore be a Long, which
			// that lookup casts.
			sq=getBaseWorkOrderQuery(id,null);
			// setCriteria sets the only criterion on this query, because getBaseWorkOrderQuery
			// adds none. The query is tied to the work order id through WorkOrder.WORKORDERID.
			sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0));	
			
			
			// This block only renders the SQL text for a FINE trace. Any failure while rendering
			// is printed and ignored, so it does not affect the query that is returned.
			try {
				logger.log(Level.FINE,"test query="+RelationalAPI.getInstance().getSelectSQL(sq));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if("Change".equals(moduleName))
		{
			// Change query rooted at ChangeDetails. It joins the default fields, description and
			// custom fields on CHANGEID, and the status and stage definitions on WFSTATUSID and
			// WFSTAGEID. It selects every column of all six tables and is tied to the change id
			// through CHANGEID.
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
			// Leave query rooted at TechUnavailability. It joins the leave type, the per-day
			// DateUnAvailability rows, the technician as AaaUser, and the technician's queues
			// through Queue_Technician and QueueDefinition. A leave over several days, or a
			// technician in several queues, yields one row per combination. The rows are sorted on
			// LEAVEDATE and tied to the leave id through LEAVEID.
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
			// A second AaaUser join needs the alias AaaUser_alias, because AaaUser is already
			// joined on TECHNICIANID. getColumnForOption4Call maps AppliedFor to
			// AaaUser.FIRST_NAME and AppliedBy to AaaUser_alias.FIRST_NAME, matching these two
			// joins, so renaming the alias means changing both places.
			Join join4 = new Join("TechUnavailability", "AaaUser", column41, column42, "TechUnavailability", "AaaUser_alias", 1);
			sq.addJoin(join4);
			String column51[] = {"TECHNICIANID"};
			String column52[] = {"TECHNICIANID"};
			Join join5 = new Join("TechUnavailability", "Queue_Technician", column51, column52, 1);
			sq.addJoin(join5);
			String column61[] = {"QUEUEID"};
			String column62[] = {"QUEUEID"};
			Join join6 = new Join("Queue_Technician", "QueueDefinition", column61, column62, 1);
			sq.addJoin(join6);
			sq.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
			sq.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
			sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
			sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser_alias", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("DateUnAvailability", "LEAVEDATE"), true));
			sq.setCriteria(new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), id, 0));
		
		}
		return sq;
		
		
	}
	/**
	 * Resolves the recipients of an SLA escalation for one work order into a Hashtable from user
	 * ID to address. Recipients come from the escalation's own user list, from the user assigned
	 * to each listed org role in the request's group, and from the ticket owner when the
	 * SLAEscalation row asks for it. type picks the address: E-Mail reads AaaContactInfo.EMAILID,
	 * SMS reads SDUser.SMSMAILID, and any other value leaves the table empty. Any failure is
	 * wrapped in a ServiceDeskException carrying error code 18020.
	 */
	public Hashtable getUsersToNofity1(Long escalateToID, Object woID, String type, String subModule) throws ServiceDeskException {
		logger.log(Level.FINE, " inside getUsersToNofity1 ");
	    Hashtable hash = new Hashtable();
	    try {
	      String escalationType = "SLA";
	      // Request_FR selects the FR_SLA rows of SLAEscalation. Any other subModule, including
	      // null, keeps SLA. createHistoryForEscalationNotification applies the same rule to its
	      // escType.
	      if((subModule != null) && (subModule.equals("Request_FR")))
	      escalationType = "FR_SLA";
	      Vector users = new Vector();
	      ServiceDeskUtil.getInstance();if(ServiceDeskUtil.isMSPLicense())
	      {
	    	// Under an MSP license the user list comes from getNotifyUsers as values whose
	    	// toString is parsed with Long.parseLong. A non-numeric entry throws, and the whole
	    	// lookup then fails with error code 18020.
	    	Vector usersStr=HdServiceDeskUtil.getInstance().getNotifyUsers(escalateToID);
	    	Iterator itr=usersStr.iterator();
	    	while(itr.hasNext()){
	    		users.add(Long.parseLong(itr.next().toString()));
	    	}
	        // -1 stands for the account managers of the request's account
	        if(users.contains(new Long(-1)))
	        {
	          // woID is cast to Long for the account lookup, so callers on an MSP license must
	          // pass a Long. The keys of the returned Hashtable are the account managers' IDs, and
	          // each one is appended to users.
	          Long accManagersAccId = MSPFactory.getMSPDeskUtil().getWOAccountId((Long)woID);
	          Hashtable account_details = MSPFactory.getAccountUtil().getAccManagersForAccount(accManagersAccId);
	          Enumeration keys = account_details.keys();
	          while(keys.hasMoreElements())
	          {
	            users.add((Long)keys.nextElement());
	          }
	          // Only the first -1 entry is removed, and only after the managers have been
	          // appended, so indexOf still finds the sentinel itself. A list that holds -1 twice
	          // keeps its second copy.
	          users.removeElementAt(users.indexOf(new Long(-1)));
	        }

	        MSPFactory.getMSPDeskUtil(); 
	        // 200 stands for the account's point of contact
	        if(users.contains(Long.valueOf(200)))
	        {
	          // The point of contact of the work order's account is appended before the first 200
	          // entry is removed. This follows the same order rule as the -1 case above.
	          Long POCAccId = MSPFactory.getMSPDeskUtil().getWOAccountId((Long)woID);
	          Long POCId = MSPFactory.getAccountUtil().getPointOfContactForAccount(POCAccId);
	          users.add(POCId);
	          MSPFactory.getMSPDeskUtil(); 
	          users.removeElementAt(users.indexOf(Long.valueOf(200)));
	        }
	      }
	      else {
	      // Without an MSP license the user list is the USERID column of every EscalateToN row for
	      // this escalation target.
	      users = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0), "USERID");
	      }
	      // Org roles are read from EscalateToN under both license modes. Each role is resolved
	      // against the request's group from WorkOrder_Queue.QUEUEID, and only roles that have an
	      // assigned user add a recipient.
	      Vector groupRoles = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0), "ORGROLEID");
	      Long groupId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID",(Long)woID,"WORKORDERID");
	      for(int i = 0; i < groupRoles.size(); i++) {
	        Long assignedUser = RoleUtils.getInstance().getAssignedUserForRole(groupId, (Long)groupRoles.get(i));
	        if(assignedUser != null) {
	          users.add(assignedUser);
	        }
	      }
	      // The SLAEscalation row is matched on both ESCALATETOID and ESCALATION_TYPE, so the
	      // first-response and resolution escalations of one target are kept apart. If no row
	      // matches, row is null, the get throws, and the catch turns this into the 18020
	      // exception. A null ESCTOTICKETOWNER value fails in the same way when it is unboxed.
	      Boolean escToTicOwner = Boolean.valueOf(false);
	      DataObject slaEscDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
	      Criteria cr = new Criteria(Column.getColumn("SLAEscalation", "ESCALATETOID"), escalateToID,0);
	      Criteria cr1 = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), escalationType, 0);
	      cr1 = cr1.and(cr);
	      Row row = slaEscDO.getRow("SLAEscalation", cr1);
	      escToTicOwner = (Boolean)row.get("ESCTOTICKETOWNER");
	      if(escToTicOwner.booleanValue()) {
	        // When the flag is set, the current OWNERID of the request's WorkOrderStates row is
	        // appended as one more recipient.
	        Criteria ticketOwnerCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID,0);
	        DataObject ticketOwnerDO = DataAccessUtil.getInstance().get("WorkOrderStates", ticketOwnerCrit);
	        Long escalateToOwner = (Long)ticketOwnerDO.getFirstValue("WorkOrderStates", "OWNERID");
	        users.add(escalateToOwner);
	      }	      for(int i = 0; i < users.size(); i++) {
	    	
	          // Every collected ID is looked up in the user LRU cache. A user reached twice, for
	          // example listed directly and also through a role, writes the same Hashtable key
	          // again, so each user appears only once in the result.
	          Long uID = (Long)users.get(i);
	           DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
	        logger.log(Level.FINE, " userDO " + userDO);
	        // Users without an AaaUserContactInfo table or with a null CONTACTINFO_ID get no
	        // entry, and null or empty addresses are skipped as well. The result therefore holds
	        // only non-empty addresses. type is compared by calling equals on it, so a null type
	        // throws at the first user that has contact info.
	        if(userDO.containsTable("AaaUserContactInfo")) {
	          Long contID = (Long)userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
	          if(contID != null) {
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
	    	// The original failure is chained as the cause, and the error code is set on the
	    	// exception before it is thrown.
	    	ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
	    	sde.setErrorCode(18020);
			throw sde;	      
	    }
	    logger.log(Level.FINE, " hash getUsersToNofity " + hash);
	    return hash;
	  }
	/**
	 * The DataObject is not read. The result is the same as getWebURL().
	 */
	public String getWebURL(DataObject dObject) throws Exception
	{
		return getWebURL();
	}
	/**
	 * Joins the configured scheme and web address with "://". No trailing slash is added, and each
	 * path that getURL4Module appends begins with "/".
	 */
	public String getWebURL() throws Exception{
		String proto=HdServiceDeskUtil.getInstance().getScheme();
		String webAddr=HdServiceDeskUtil.getInstance().getSDWebUrl();
		String url=proto+"://"+webAddr;
		return url;
	}

	/**
	 * Calls the four-argument form with a null userID, so a close link built through this overload
	 * never carries an oboID.
	 */
	public String getURL4Module(DataObject dObject,String linkType,long key) throws Exception
	{
		return getURL4Module(dObject,linkType,key,null);
	}
	/**
	 * Builds the link for a placeholder in a request notification. RequestLink delegates to
	 * getRequestLinkForNotifcaiton with the current helpdesk from MDHThreadLocal. RequestCloseLink
	 * builds a close-request URL, and any other linkType returns an empty string. WORKORDERID is
	 * read from the first WorkOrder_Threaded row of dObject before the link type is checked, so
	 * every call needs that row.
	 */
	public String getURL4Module(DataObject dObject,String linkType,long key,Long userID)
    	throws Exception{
		logger.log(Level.FINE, "in getURL4Module");
		Long woID=(Long)dObject.getFirstRow("WorkOrder_Threaded").get("WORKORDERID");
		String url = getWebURL(dObject);
		if("RequestLink".equals(linkType)){
			url=getRequestLinkForNotifcaiton(url ,woID, MDHThreadLocal.getHelpdesk());
		}
		else if("RequestCloseLink".equals(linkType)){
			try
			{
				Long oboID = null;
				// The search row narrows dObject to this request's WorkOrder row, so OBOID is read
				// from the record already held by the caller rather than from a new query.
				Row searchRow = new Row("WorkOrder");
				searchRow.set("WORKORDERID",woID);
				ArrayList tabname = new ArrayList();
				tabname.add("WorkOrder");
				DataObject dobj = dObject.getDataObject(tabname,searchRow);
				logger.log(Level.FINE,"getURL4Module: >> data object is :"+dobj);
				// When the RequiresLogin setting for REQUEST_CLOSE is true, the link points to
				// CloseRequest.jsp with only woID, and no key or oboID is attached.
				if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE"))){
					url= url+"/workorder/CloseRequest.jsp?woID="+woID;
				} else {
					// Without the login requirement, the close link carries its own key. A stored
					// CLOSEAUTHKEY is sent as KEY. Otherwise an encoded dcID is used, built from
					// the stored ENCRYPTEDURLID when one exists and from addCloseRequestLink when
					// it does not.
					Long passedKey=(Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder","CLOSEAUTHKEY",woID,"WORKORDERID");
					Long encryptionUrlId=(Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder","ENCRYPTEDURLID",woID,"WORKORDERID");
					if(dobj.getValue("WorkOrder", "OBOID", searchRow) != null)
					{
					  oboID = (Long)dobj.getValue("WorkOrder", "OBOID", searchRow);
					}
					String encodeKey = null;
					// Worked example: woID 42 with a stored key 9 gives
					// CloseWorkOrder.jsp?woID=42&KEY=9. The suffix &oboID=7 is added only when the
					// request's OBOID is 7 and userID is also 7.
					if (passedKey == null){
						if(encryptionUrlId == null){
							Map params = new HashMap();
							params.put("woID",woID);
							// oboID is added to the encoded parameters only when userID equals the
							// request's OBOID. Recipients with any other user ID get a link
							// without it.
							if(oboID != null && userID != null && oboID.equals(userID))
							{
							  params.put("oboID",oboID);
							}
							// The value returned by addCloseRequestLink for these parameters is
							// placed after dcID=.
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
				// PORTALID is appended with &, which relies on a query string already being
				// present. Both branches above end in a ?-started parameter list, so this holds
				// for either.
				url = url+"&PORTALID="+MDHThreadLocal.getHelpdesk();
			}
			catch (Exception e)
			{
				// A failure while building the close link is printed and swallowed. url keeps
				// whatever it had reached, at least the base web URL, and that value is logged and
				// returned.
				e.printStackTrace();
			}
		}
		else{
			// Unsupported link types give an empty string, not null.
			url = "";
		}
        logger.log(Level.INFO,"getURL4Module: >> URL is : "+url);
		return url;
	}

	/**
	 * Maps a template option name to the table.column it is read from. Names starting with UDF_
	 * get the incident UDF table prefixed, and names starting with udf_ are resolved through their
	 * trailing alias id. Anything else is looked up in the fixed table below. An unknown name, or
	 * a failed UDF lookup, is returned unchanged. optionType must not be null, because startsWith
	 * is called on it.
	 */
	public String getColumnForOption4Call(String optionType)
	{			
		// The table is rebuilt on every call. Its table names and aliases are the ones joined by
		// the query builders in this class: AaaEditor, AaaUser_obo and WO_Share_Comments come from
		// getBaseWorkOrderQuery, and LeaveTypeDefinition, DateUnAvailability and AaaUser_alias
		// come from the Leave query. A renamed alias must be changed in both places.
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
		// The three site address lines read DOOR_NO, STREET and LANDMARK of AaaPostalAddress, in
		// that order.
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
		// AppliedFor and CancelledFor both read the technician joined as AaaUser in the Leave
		// query, while AppliedBy reads the creator joined as AaaUser_alias.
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
		// Both resource summary options resolve to the same ResourcesQAMapping.ANSWER column.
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

		// The prefix test is case-sensitive, so UDF_ and udf_ take different routes. For UDF_ the
		// option name itself is the column name: UDF_X becomes the name of the incident UDF table,
		// a dot, and UDF_X.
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
						 // For udf_ the tail is parsed as a Long, so udf_sline_301 splits into
						 // udf, sline and 301 and is looked up as alias 301. A non-numeric tail
						 // throws NumberFormatException, which is caught, and the option is
						 // returned unchanged.
						 String[] arrOfOptionType=optionType.split("_");
						 Long columnAliasId=Long.parseLong(arrOfOptionType[arrOfOptionType.length-1]);
						 return  WOTemplateUtil.getInstance().getColumnNameForColumnAliasId(columnAliasId);
						 }
			 catch (Exception ex) {
					ex.printStackTrace();
					return optionType;
				}
		}
		else{
			// Unknown names fall through unchanged, so callers can receive a plain option name
			// instead of a table.column pair.
			if(workHash.get(optionType)!=null){
				return (String) workHash.get(optionType);
			}
			else{
				return optionType;
			}
		}
	}
		
	/**
	 * Calls the three-argument form with forSubject false, so body-only placeholders such as
	 * descriptions and links are included.
	 */
	public ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType)
	{
		return getOptionsForType4Call(request,notifType, false);
	}

    // Supplies the template variables offered for helpdesk notifications.

    /**
     * This Method returns the list of options and their Display values for the
     * particular Notification type.
     */
    public ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType, boolean forSubject) {
        // Collects placeholder-to-label pairs in map and converts it with
        // ServiceDeskUtil.getAsArrayList at the end. Some branches fill map directly, while others
        // set the parallel options and values arrays, which are copied into map later. An unknown
        // type logs SEVERE and returns the empty list. Custom fields found for the type are added
        // last, and the list is rebuilt to include them.
        ArrayList list = new ArrayList();
        HashMap map = new HashMap();
        // bnd stays null if the bundle lookup fails, and every later getString call then throws.
        // Inside a try block that stops the branch; in branches without one, such as the task,
        // project or campus arrays, the exception leaves the method.
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getResourceBundle.", ex);
        }
        String[] options = null;
        String[] values = null;
        Object[] udf_Lables = null;
        Object[] udf_Columns = null;
        // Link placeholders start as bare tokens. When HTML notifications are on, each becomes an
        // anchor whose href and text are the token, so $RequestLink turns into <a
        // href='$RequestLink'>$RequestLink</a>. The close link instead takes its anchor text from
        // the bundle. These strings are used as map keys, so the option offered to the user is the
        // whole anchor.
        String requestURL = "$RequestLink";
        String requestApprovalLink = "$ApprovalLink";
        String problemURL = "$ProblemLink";
        String changeURL = "$ChangeLink";
        String closeRequestURL = "$RequestCloseLink";
        String requestAge = "$RequestAge";
        String requesterMail = "$RequesterMail";
        String solutionURL = "$SolutionLink";
        String taskURL = "$TaskLink";
        String associatedModuleURL = "$AssociatedLink";
        String projectURL ="$ProjectLink";
        String milestoneURL ="$MileStoneLink";
        String changeApprovalLink = "$ApprovalLink";
        String recommendTemplateLink = "$Recommend_Template_Link";
        String campusURL = "$CampusLink";
        String structureURL = "$StructureLink";
        String floorURL = "$FloorLink";
        String roomURL = "$RoomLink";

        String clarificationLink = "$ClarificationLink";
        try {
            // If the HTML check throws, the bare tokens are kept and only a SEVERE log entry is
            // written.
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                requestURL = "<a href='$RequestLink'>$RequestLink</a>";
                requestApprovalLink = "<a href='$ApprovalLink'>$ApprovalLink</a>";
                problemURL = "<a href='$ProblemLink'>$ProblemLink</a>";
                changeURL = "<a href='$ChangeLink'>$ChangeLink</a>";
                changeApprovalLink = "<a href='$ApprovalLink'>$ApprovalLink</a>";
                solutionURL = "<a href='$SolutionLink'>$SolutionLink</a>";
                closeRequestURL = "<a href='$RequestCloseLink'>" + bnd.getString("sdp.admin.notificationrules.customize.notify.closerequest") + "</a>";
                requesterMail = "<a href='$RequesterMail'>$RequesterMail</a>";
                taskURL = "<a href='$TaskLink'>$TaskLink</a>";
                associatedModuleURL = "<a href='$AssociatedLink'>$AssociatedLink</a>";
                projectURL = "<a href='$ProjectLink'>$ProjectLink</a>";
                milestoneURL = "<a href='$MileStoneLink'>$MileStoneLink</a>";
                recommendTemplateLink = "<a href='$Recommend_Template_Link'>$Recommend_Template_Link</a>";
                campusURL = "<a href='$CampusLink'>$CampusLink</a>";
                structureURL = "<a href='$StructureLink'>$StructureLink</a>";
                floorURL = "<a href='$FloorLink'>$FloorLink</a>";
                roomURL = "<a href='$RoomLink'>$RoomLink</a>";
                clarificationLink = "<a href='$ClarificationLink'>$ClarificationLink</a>";
            } 
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);
        }
        // forMSPNotifType is true only for the four SalesRep types, and only while the sales-rep
        // feature is on. The negated test below uses it to send those types to the request map
        // branch at the end.
        Boolean forMSPNotifType=false;
        try {
            if(FeatureConfigurator.IS_SALESREP_ENABLED){
            	forMSPNotifType =  notifType.equals("SalesRepAck_E-Mail") || notifType.equals("SalesRepUpdate_E-Mail") || notifType.equals("SalesRepInfo_E-Mail") || notifType.equals("SalesRepAck_Thread_E-Mail"); 
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking notification types.", e);
        }
        // $UpdatedProperties is added before branching, for these update types. Entries in map are
        // not cleared later, so it stays in the result whichever branch runs next.
        if (notifType.equals("RequesterUpdate_E-Mail") || notifType.equals("Technician_RequesterEdit_E-Mail") || notifType.equals("EditQueueReqTechNotify_E-Mail") || notifType.equals("SalesRepUpdate_E-Mail")) {
            map.put("$UpdatedProperties", bnd.getString("notification.updatedDiffData"));
        }
        // This negated test sorts the types into two groups. Any type named in it, plus the
        // approval-level types held in RequestMLAUtil.apprLevelNotiftypeMap and the sales-rep
        // types flagged above, skips to the final else, which fills map with the common request
        // placeholders. Every other type is matched by name in the chain that follows.
        if ((!(notifType.equals("Auto_IM_RequestUpdated_Technician") || notifType.equals("RequestCloseTechNotify_E-Mail") || notifType.equals("RequestReOpened_E-Mail") || notifType.equals("RequestResolved_E-Mail") || notifType.equals("RequesterAck_E-Mail") || notifType.equals("TechIntimation_E-Mail") || notifType.equals("TechIntimation_SMS") || notifType.equals("Technician_E-Mail") || notifType.equals("Technician_SMS") || notifType.equals("RequesterUpdate_E-Mail") || notifType.equals("RequestAssignReqrNotify_E-Mail") || notifType.equals("RequesterInfo_E-Mail") || notifType.equals("RequesterAck_Thread_E-Mail") || notifType.equals("Technician_Thread_E-Mail") || notifType.equals("Technician_RequesterEdit_E-Mail") || notifType.equals("RequestForward_E-Mail") || notifType.equals("RequestReply_E-Mail") || notifType.equals("ReqTechNotify_E-Mail") || notifType.equals("QueueReqTechNotify_E-Mail") || notifType.equals("UnpickedQueueReqTechNotify_E-Mail")
                || RequestMLAUtil.apprLevelNotiftypeMap.containsValue(notifType) || notifType.equals("TechSLAEscalation_E-Mail") || notifType.equals("TechFRSLAEscalation_E-Mail") || notifType.equals("EmailCCUsers_NewRequest_E-Mail") || notifType.equals("EmailCCUsers_ReqResolved_E-Mail") || notifType.equals("EmailCCUsers_ReqClosed_E-Mail") || notifType.equals("EditQueueReqTechNotify_E-Mail") || notifType.equals("Notify_Req_On_Tech_Thread_E-Mail") || notifType.equals("NotifyReqOnRequestApproveOrReject")
                || notifType.equals("NotifyOnOrgRoleUnResolved_Email") || notifType.equals("RequestingForCancelAll_E-Mail") || notifType.equals("RevertCancelRequestAll_E-Mail") || notifType.equals("TechsOnRequestCancelled_E-Mail") || notifType.equals("ReqOnRequestingCancel_E-Mail") || notifType.equals("TechOnRequestingCancel_E-Mail") || notifType.equals("ReqOnRevertCancel_E-Mail") || notifType.equals("TechOnRevokeCancel_E-Mail") || notifType.equals("ReqOnCancelled_E-Mail") || notifType.equals("TechOnCancelled_E-Mail") || "RecommendTemplate_E-Mail".equals(notifType) || "NotifyReqOnApprovalClarificationAdd".equals(notifType) || "notifyApprOnApprovalClarificationReply".equals(notifType)|| "notifyReqOnApprovalClarificationReply".equals(notifType)|| "notifyNewReqOnPendingClarification".equals(notifType) || forMSPNotifType))) {
            // The share and SLA-update types are request notifications too, but they take the
            // list-building path at the inner else, which adds one comment placeholder specific to
            // each type.
            if (!(notifType.equals("Share_Tech_E-Mail") || notifType.equals("Share_User_E-Mail") || notifType.equals("ServiceSLAUpdate_Requester_E-Mail") || notifType.equals("ServiceSLAUpdate_Technician_E-Mail"))) {
                if (notifType.equals("notifyReqOnRequestMove")) {
                    // options and values are parallel arrays: the label at values[i] belongs to
                    // options[i]. A placeholder added to one array must be added at the same index
                    // in the other, or every later label shifts onto the wrong placeholder.
                    options = new String[]{"$RequestId", "$NewRequestId", "$MovedDate", "$moved_by", "$Title", "$Description", "$FromInstanceName", "$ToInstanceName", "$move_comment", "$MovedRequestLink", "$RequesterName"};
                    values = new String[]{bnd.getString("requests.move.old.requestid"), bnd.getString("requests.move.new.requestid"), bnd.getString("requests.move.new.movedTime"), bnd.getString("requests.move.new.movedBy"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"), bnd.getString("requests.move.old.poralName"), bnd.getString("requests.move.new.poralName"), bnd.getString("requests.move.comment"), bnd.getString("request.move.movedrequestlink"), bnd.getString("sdp.requests.common.reqname")};
                } else if (notifType.equals("DCTaskUpdate")) {
                    try {
                        // For DC task updates, the Problem module flag adds only $Urgency, $Impact
                        // and $ImpactDetails. Otherwise the two array pairs list the same
                        // placeholders in the same order.
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]{"$RequestId", "$DCProperties", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level", "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                requesterMail, "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician", closeRequestURL,
                                requestAge, "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$CreatedBy", "$DueResponseTime", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService"};
                            values = new String[]{bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.config.dcproperties"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"),
                                bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.site"),
                                    bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")};
                        } else {
                            options = new String[]{"$RequestId", "$DCProperties", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level", "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",requesterMail, "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                    closeRequestURL, requestAge, "$RequestType", "$CreatedBy", "$DueResponseTime", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService"};
                            values = new String[]{bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.config.dcproperties"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"),
                                bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"),
                                bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"),
                                bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")};
                        }
                        // Request custom fields come from two tables, WorkOrder_Fields and
                        // WorkOrder_Multi_Fields, each resolved to its dynamic table name. Index 1
                        // of each result holds column names and index 3 holds labels. Multi-value
                        // entries are appended after the single-value ones, and both arrays are
                        // rebuilt each time, so labels and columns stay index-aligned.
                        Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
                        Vector udfMultiFields = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
                        Vector columnNames = new Vector();
                        Vector lableNames = new Vector();
                        if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                            // If only multi-value fields exist, the appends below go into the
                            // empty vectors created above, so the arrays end up holding just the
                            // multi-value fields.
                            columnNames = (Vector) UDF_FIELDS.get(1);
                            lableNames = (Vector) UDF_FIELDS.get(3);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                        if (udfMultiFields != null && udfMultiFields.size() > 0) {
                            columnNames.addAll((Vector) udfMultiFields.get(1));
                            lableNames.addAll((Vector) udfMultiFields.get(3));
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                    }
                } else if (notifType.equals("AddedNotes_E-Mail") || notifType.equals("Request_Notes_Mention")) {
                    try {
                        // With the Assets module enabled, the note types gain only $ITService at
                        // the end of both arrays. The two array pairs otherwise match.
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                            options = new String[]{"$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level", "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail, "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician", closeRequestURL,
                                requestAge, "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$NoteMadeBy", "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService"};
                            values = new String[]{bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"),
                                bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.notemaker"), bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"), bnd.getString("sdp.requests.common.site"),
                                    bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")};
                        } else {
                            options = new String[]{"$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level", "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail, "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician", closeRequestURL,
                                requestAge, "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$NoteMadeBy", "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"};
                            values = new String[]{bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"),
                                bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"),
                                bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.notemaker"), bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")};
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception .....", e);
                    }
                } else if (notifType.startsWith("Auto_IM_")) {
                    try {
                        // Reached by the Auto_IM_ types other than
                        // Auto_IM_RequestUpdated_Technician, which the negated test above has
                        // already sent to the request map branch. Entries go straight into map,
                        // and this branch offers no due-by date, technician or close link, and
                        // adds no custom fields.
                        map.put("$RequestId", bnd.getString("sdp.requests.common.requestid"));
                        map.put("$CreatedDate", bnd.getString("sdp.requests.common.createddate"));
                        map.put("$Title", bnd.getString("sdp.requests.common.title"));
                        map.put("$Description", bnd.getString("sdp.requests.common.desc"));
                        map.put("$Status", bnd.getString("sdp.requests.common.status"));
                        map.put("$Priority", bnd.getString("sdp.requests.common.priority"));
                        map.put("$Mode", bnd.getString("sdp.requests.common.mode"));
                        map.put("$Level", bnd.getString("sdp.requests.common.level"));
                        map.put("$Category", bnd.getString("sdp.requests.common.category"));
                        map.put("$SubCategory", bnd.getString("sdp.common.subcategory"));
                        map.put("$Item", bnd.getString("sdp.common.item"));
                        map.put("$Group", bnd.getString("sdp.requests.common.queue"));
                        map.put("$RequesterName", bnd.getString("sdp.requests.common.reqname"));
                        map.put("$FirstName", bnd.getString("sdp.requests.common.firstName"));
                        map.put("$LastName", bnd.getString("sdp.requests.common.LastName"));
                        map.put("$MiddleName", bnd.getString("sdp.requests.common.MiddleName"));
                        map.put(requesterMail, bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"));
                        map.put("$RequesterMobile", bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"));
                        map.put("$RequesterPhone", bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"));
                        map.put("$RequesterDepartment", bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"));
                        map.put(requestURL, bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"));
                        map.put("$ProductName", bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"));
                        map.put(requestAge, bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"));
                        map.put("$Urgency", bnd.getString("sdp.itil.common.urgency"));
                        map.put("$Impact", bnd.getString("sdp.problem.impact"));
                        map.put("$ImpactDetails", bnd.getString("sdp.problem.impactdetails"));
                        map.put("$RequestType", bnd.getString("sdp.requests.common.requesttype"));
                        map.put("$Site", bnd.getString("sdp.requests.common.site"));
                        map.put("$siteDescription", bnd.getString("sdp.requests.common.sitedescription"));
                        map.put("$siteAddress", bnd.getString("sdp.requests.common.siteaddress"));
                        map.put("$siteCity", bnd.getString("sdp.requests.common.sitecity"));
                        map.put("$sitePostalcode", bnd.getString("sdp.requests.common.sitepostalcode"));
                        map.put("$ITService", bnd.getString("sdp.request.serviceaffected"));
                        map.put("$EditorName", bnd.getString("sdp.requests.newrequest.editor.name"));
                        // Only the requester variant of the update type gets $UpdatedProperties
                        // here; the technician variant gets it in the request map branch.
                        if ("Auto_IM_RequestUpdated_Requester".equals(notifType)) {
                            map.put("$UpdatedProperties", bnd.getString("notification.updatedDiffData"));
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception .....", e);
                    }
                } else if (notifType.equals("ApproveAction_Request") || notifType.equals("ApproveIfRequesterIsAppr") || notifType.equals("ApproveIfAlreadyApproved")) {
                    try {
                        // Approval-action types offer approval-outcome placeholders but neither
                        // the requester e-mail nor the close link. With the Assets module on,
                        // $CIName is added after $MiddleName and $ITService at the end.
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                            options = new String[]{"$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level", "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService"};
                            values = new String[]{bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"),
                                bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"),
                                bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                                    bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")};
                        } else {
                            options = new String[]{"$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level", "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"};
                            values = new String[]{bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"),
                                bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"),
                                bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                                bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")};
                        }
                        Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
                        Vector udfMultiFields = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
                        Vector columnNames = new Vector();
                        Vector lableNames = new Vector();
                        if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                            columnNames = (Vector) UDF_FIELDS.get(1);
                            lableNames = (Vector) UDF_FIELDS.get(3);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                        if (udfMultiFields != null && udfMultiFields.size() > 0) {
                            columnNames.addAll((Vector) udfMultiFields.get(1));
                            lableNames.addAll((Vector) udfMultiFields.get(3));
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                    }
                } else if (notifType.equals("ProblemCreated") || notifType.equals("ProblemCreated_SMS") || notifType.equals("ProblemAssigned") || notifType.equals("ProblemAssigned_SMS") || notifType.equals("IncidentAssociated") || notifType.equals("IncidentDetached") || notifType.equals("ProblemClosed") || (notifType.equals("PR_NOT_TECH")) || (notifType.equals("PR_NOT_REQ")) || notifType.equals("PR_NOT_GNRL")) {
                    // Problem types use fixed arrays with no module check. Their custom fields are
                    // read from Problem_Fields by that literal name, whereas the request branches
                    // pass table names through getDynamicTableName.
                    options = new String[]{"$ProblemID", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Urgency", "$Category", "$SubCategory", "$Item", "$ReportedBy", "$Solution", "$WorkAround", "$Symptoms", "$RootCause", "$Impact", "$ImpactDesc", problemURL, "$Technician", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$Group"};
                    values = new String[]{bnd.getString("sdp.problem.problemId"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.requests.common.duedate"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.common.description"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.requests.common.category"),
                        bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.problem.details.requestedby"), bnd.getString("sdp.problem.resolution"), bnd.getString("sdp.problem.workaround"), bnd.getString("sdp.problem.symptoms"), bnd.getString("sdp.problem.rootcause"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.admin.notification.problem.link"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.common.queue")};
                    try {
                        Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFields("Problem_Fields");
                        if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                            Vector columnNames = (Vector) UDF_FIELDS.get(1);
                            Vector lableNames = (Vector) UDF_FIELDS.get(3);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                    }
                } else if (notifType.equals("Campus_Edit")) {
                    // Subject lists leave out the campus link, so a link cannot be placed in a
                    // subject. These space types use the ${name} spelling for their placeholders
                    // rather than the $Name spelling used elsewhere.
                    if (forSubject) {
                        options = new String[]{"${name}", "${Description}"};
                        values = new String[]{bnd.getString("sdp.campus.name.label"), bnd.getString("sdp.common.description")};
                    } else {
                        options = new String[]{"${name}", "${Description}", campusURL};
                        values = new String[]{bnd.getString("sdp.campus.name.label"), bnd.getString("sdp.common.description"), bnd.getString("sdp.campus.field.link")};
                    }
                    try {
                        Vector UDF_FIELDS = SpaceUtil.getSpaceUserDefinedFieldsBasedOnModule("space_campus");
                        if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                            Vector columnNames = (Vector) UDF_FIELDS.get(1);
                            // Space custom fields come from SpaceUtil, where labels sit at index 0
                            // instead of index 3 as in the request and problem lookups.
                            Vector lableNames = (Vector) UDF_FIELDS.get(0);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while getting Campus Udf names." , ev);
                    }
                } else if (notifType.equals("Structure_Edit")) {
                    // Same shape as the campus branch, keyed to space_structure and the structure
                    // link. The floor and room branches below repeat it with their own module
                    // names and links.
                    if (forSubject) {
                        options = new String[]{"${name}", "${Description}"};
                        values = new String[]{bnd.getString("sdp.structure.name.label"), bnd.getString("sdp.common.description")};
                    } else {
                        options = new String[]{"${name}", "${Description}", structureURL};
                        values = new String[]{bnd.getString("sdp.structure.name.label"), bnd.getString("sdp.common.description"), bnd.getString("sdp.structure.field.link")};
                    }
                    try {
                        Vector UDF_FIELDS = SpaceUtil.getSpaceUserDefinedFieldsBasedOnModule("space_structure");
                        if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                            Vector columnNames = (Vector) UDF_FIELDS.get(1);
                            Vector lableNames = (Vector) UDF_FIELDS.get(0);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while getting Structure Udf names.",ev);
                    }
                } else if (notifType.equals("Floor_Edit")) {
                    if (forSubject) {
                        options = new String[]{"${name}", "${Description}"};
                        values = new String[]{bnd.getString("sdp.floor.name.label"), bnd.getString("sdp.common.description")};
                    } else {
                        options = new String[]{"${name}", "${Description}", floorURL};
                        values = new String[]{bnd.getString("sdp.floor.name.label"), bnd.getString("sdp.common.description"), bnd.getString("sdp.floor.field.link")};
                    }
                    try {
                        Vector UDF_FIELDS = SpaceUtil.getSpaceUserDefinedFieldsBasedOnModule("space_floor");
                        if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                            Vector columnNames = (Vector) UDF_FIELDS.get(1);
                            Vector lableNames = (Vector) UDF_FIELDS.get(0);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while getting Floor Udf names.",  ev);
                    }
                } else if (notifType.equals("Room_Edit")) {
                    if (forSubject) {
                        options = new String[]{"${name}", "${Description}"};
                        values = new String[]{bnd.getString("sdp.room.name.label"), bnd.getString("sdp.common.description")};
                    } else {
                        options = new String[]{"${name}", "${Description}", roomURL};
                        values = new String[]{bnd.getString("sdp.room.name.label"), bnd.getString("sdp.common.description"), bnd.getString("sdp.room.field.link")};
                    }
                    try {
                        Vector UDF_FIELDS = SpaceUtil.getSpaceUserDefinedFieldsBasedOnModule("space_room");
                        if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                            Vector columnNames = (Vector) UDF_FIELDS.get(1);
                            Vector lableNames = (Vector) UDF_FIELDS.get(0);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while getting Room Udf names.", ev);
                    }
                } else if (notifType.equals("Change_Status") || notifType.equals("ChangeCreated") || notifType.equals("Change_Status_Default") || notifType.equals("ChangeCreated_SMS") || notifType.equals("ChangeAssigned") || notifType.equals("ChangeAssigned_SMS") || notifType.equals("ProblemAssociated") || notifType.equals("ProblemDetached") || notifType.equals("ChangeClosed") || notifType.equals("Approval_Change") || notifType.equals("Notify_Change") || notifType.equals("ApproveAction_Change") || notifType.equals("ChangeIncidentAssociated") || notifType.equals("ChangeIncidentDetached") || notifType.equals("Change_SLA") 
                		|| notifType.equals("ChangeRoleRemoval") || notifType.equals("ProjectAssociated") || notifType.equals("ProjectDetached") || notifType.equals("Notify_Project_onChange_Closed_Cancelled_Rejected")|| notifType.equals("Notify_Project_onChange_Deletion")|| notifType.equals("Change_Edit")) {
                    // Change types fill map directly. The common change fields go in first; extra
                    // keys are then added by type: the approval outcome for ApproveAction_Change,
                    // the status comment and its setter for the two Change_Status types, and the
                    // escalation level and time for Change_SLA.
                    map.put("$ChangeID", bnd.getString("sdp.change.changeId"));
                    map.put("$CreatedTime", bnd.getString("sdp.change.createdtime"));
                    map.put("$ScheduledStartTime", bnd.getString("sdp.common.scheduledstarttime"));
                    map.put("$ScheduledEndTime", bnd.getString("sdp.tasks.ScheduledEndTime"));
                    map.put("$CompletedTime", bnd.getString("sdp.change.completedtime"));
                    map.put("$Title", bnd.getString("sdp.itil.common.title"));
                    map.put("$Description", bnd.getString("sdp.common.description"));
                    map.put("$Priority", bnd.getString("sdp.requests.common.priority"));
                    map.put("$Urgency", bnd.getString("sdp.itil.common.urgency"));
                    map.put("$ChangeType", bnd.getString("sdp.home.globalview.changetype"));
                    map.put("$Category", bnd.getString("sdp.requests.common.category"));
                    map.put("$SubCategory", bnd.getString("sdp.common.subcategory"));
                    map.put("$Item", bnd.getString("sdp.common.item"));
                    map.put("$BackOut", bnd.getString("sdp.change.backout"));
                    map.put("$Impact", bnd.getString("sdp.change.impact"));
                    map.put("$ImpactDesc", bnd.getString("sdp.problem.impactdetails"));
                    map.put("$Site", bnd.getString("sdp.requests.common.site"));
                    map.put("$siteDescription", bnd.getString("sdp.requests.common.sitedescription"));
                    map.put("$siteAddress", bnd.getString("sdp.requests.common.siteaddress"));
                    map.put("$siteCity", bnd.getString("sdp.requests.common.sitecity"));
                    map.put("$sitePostalcode", bnd.getString("sdp.requests.common.sitepostalcode"));
                    map.put("$Group", bnd.getString("sdp.common.queue"));
                    map.put("$StageName", bnd.getString("sdp.admin.change.stage"));
                    map.put("$StatusName", bnd.getString("sdp.admin.change.status"));
                    map.put("$RollOut", bnd.getString("sdp.change.rollout"));
                    map.put("$CheckList", bnd.getString("sdp.change.checklist"));
                    map.put("$SLAName", bnd.getString("sdp.change.sla.slaName"));
                    map.put("$Review", bnd.getString("sdp.change.review"));
                    if ("ApproveAction_Change".equals(notifType)) {
                        map.put("$ApproveStatus", bnd.getString("sdp.common.approvalstatus"));
                        map.put("$ActedOn", bnd.getString("sdp.admin.notification.actedon"));
                        map.put("$ApproveComments", bnd.getString("sdp.solution.approvals.approvecomments"));
                        map.put("$ApprovalSentTo", bnd.getString("sdp.approve.approvalsentto"));
                        map.put("$SentOn", bnd.getString("sdp.approve.approval.senton"));
                    }
                    if ("Change_Status".equals(notifType) || "Change_Status_Default".equals(notifType)) {
                        map.put("$StatusComments", bnd.getString("sdp.change.statuscomments"));
                        map.put("$StatusSetBy", bnd.getString("sdp.change.statussetby"));
                    }
                    if ("Change_SLA".equals(notifType)) {
                        map.put("$SLAEscLevel", bnd.getString("sdp.change.sla.slaEscLevel"));
                        map.put("$SLAEscTime", bnd.getString("sdp.change.sla.slaEscTime"));
                    }
                    try {
                        // Change custom fields use the typed Vector<Vector<String>> result, with
                        // columns at index 1 and labels at index 3, read from Change_Fields by its
                        // literal name.
                        Vector<Vector<String>> UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFields("Change_Fields");
                        if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                            Vector<String> columnNames = UDF_FIELDS.get(1);
                            Vector<String> lableNames = UDF_FIELDS.get(3);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                    }
                    // Body-only change placeholders: the change link, downtime, roles, services,
                    // requester contact details and associated requests, plus one placeholder for
                    // each active change role. Subjects get none of these.
                    if (!forSubject) {
                        map.put(changeURL, bnd.getString("sdp.admin.notification.change.link"));
                        map.put("$Downtime", bnd.getString("sdp.change.downtime"));
                        map.put("$ChangeRoles", bnd.getString("sdp.admin.change.allchangeroles"));
                        map.put("$Services", bnd.getString("sdp.itil.common.serviceaffected"));
                        map.put("$change_requester.email_id", bnd.getString("notification.change.requester.email"));
                        map.put("$change_requester.mobile", bnd.getString("notification.change.requester.mobile"));
                        map.put("$change_requester.phone", bnd.getString("notification.change.requester.phone"));
                        map.put("$change_requester.reporting_to", bnd.getString("notification.change.requester.manager"));
                        map.put("$associated_requests", bnd.getString("notification.change.associated.requests"));

                        try {
                            map.put("$ReasonForChange", bnd.getString("sdp.admin.change.reasonforchange"));
                            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                                map.put("$Assets", bnd.getString("sdp.itil.common.asset"));
                            }
                            // Each active change role becomes a placeholder named after the role,
                            // so a role called Approver yields the key $Approver with the label
                            // Approver. With HTML notifications on, the key is HTML-encoded, so a
                            // role name containing & gives a key containing &amp;. A role whose
                            // name matches an existing key such as $Title replaces that entry's
                            // label.
                            Map rolemap = CMQueryUtil.getInstance().getActiveChange_RolesMap(null);
                            Iterator roleItr = rolemap.entrySet().iterator();
                            while (roleItr.hasNext()) {
                                Map.Entry<Long, String> rolePair = (Map.Entry) roleItr.next();
                                String value = rolePair.getValue();
                                if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                                    map.put("$" + XSSEncoder.getInstance().encodeHTML(value), value);
                                } else {
                                    map.put("$" + value, value);
                                }

                            }
                        } catch (Exception e) {
                            // A failure while reading roles logs SEVERE and skips the remaining
                            // role and asset placeholders. Keys already added, such as
                            // $ReasonForChange, stay in map.
                            logger.log(Level.SEVERE, "Exception while adding notification variables", e);
                        }
                        // Notify_Change and Approval_Change bodies also offer the e-mail
                        // signature, and Approval_Change alone adds the submitter, the approval
                        // link and the approval level.
                        if ("Notify_Change".equals(notifType) || "Approval_Change".equals(notifType)) {
                            map.put("$EmailSignature", bnd.getString("sdp.msp.notification.mailSignature"));
                        }
                        if ("Approval_Change".equals(notifType)) {
                            map.put("$Submitter", bnd.getString("sdp.admin.notification.cabapprovalsubmitter"));
                        }
                        if("Change_Edit".equals(notifType)){
                            map.put("$EditedFields", bnd.getString("sdp.change.notification.editedFieds"));
                        }
                        if ("Approval_Change".equals(notifType)) {
                            map.put("$ApprovalLink", bnd.getString("sdp.admin.notification.approvallink"));
                            map.put("$ApprovalLevel", bnd.getString("common.approvallevel"));
                        }
                    }

                    // The project association types get the associated project's ID, title and
                    // code.
                    if (notifType.equals("ProjectAssociated") || notifType.equals("ProjectDetached") || notifType.equals("Notify_Project_onChange_Closed_Cancelled_Rejected")) {
                        map.put("$AssocProjectID", bnd.getString("sdp.admin.changenotification.projectid"));
                        map.put("$AssocProjectTitle", bnd.getString("sdp.admin.changenotification.projecttitle"));
                        map.put("$AssocProjectCode", bnd.getString("sdp.admin.changenotification.projectcode"));
                    }
                    if (notifType.equals("Notify_Project_onChange_Deletion")) {
                        map.put("$AssocProjectID", bnd.getString("sdp.admin.changenotification.projectid"));
                        map.put("$AssocProjectTitle", bnd.getString("sdp.admin.changenotification.projecttitle"));
                        map.put("$AssocProjectCode", bnd.getString("sdp.admin.changenotification.projectcode"));
                        // This removal runs after the body-only block has added the change link,
                        // so project-deletion notices carry no change link.
                        map.remove(changeURL);
                    }
                } else if (Arrays.asList(new String[]{"Notify_Release","Approval_Release","Notify_Release_NoteAddition","ReleaseStatus_E-Mail_Default","Release_RoleAssigned","ReleaseRoleRemoved","Release_Updated","Release_ChangeAssociated","Release_ChangeDissociated","Release_ProjectAssociated","Release_ProjectDissociated"}).contains(notifType)) {
                    // Release types take their whole placeholder set from
                    // ReleaseUtil.getReleaseVariables, which receives the bundle, the type and the
                    // subject flag. No custom fields are added in this branch.
                    map.putAll(ReleaseUtil.getInstance().getReleaseVariables(bnd, notifType, forSubject));
                } else if (notifType.equals("NotifyAssocEntity_AllTask_Close") || notifType.equals("NotifyAssocEntity_TasksOverdue") || notifType.equals("NotifyOwner_TasksOverdue") || notifType.equals("Task_Assign") || notifType.equals("Notify_Task_Reassign") || notifType.equals("Notify_Task_Rescheduled") || notifType.equals("Notify_Task_Worklog") || notifType.equals("Notify_DepTasks_Overdue") || notifType.equals("NotifyAssocEntity_TaskRescheduled") || notifType.equals("NotifyAssocEntity_Task_Close") || notifType.equals("TaskCloseDepNotify_E-Mail") || notifType.equals("TaskCloseDepGroupNotify") || notifType.equals("Task_GroupAssign")|| notifType.equals("TaskReminder_Notify")) {
                    // Task types: the subject and body arrays differ only by $TaskDescription,
                    // which the body inserts after $ActualEnd. Both forms include the task link
                    // and the link of the associated module.
                    if (forSubject) {
                        options = new String[]{"$TaskId", "$TaskTitle", "$Owner", "$Group", "$Status", "$Priority", "$TaskType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ParentProperties", "$TaskComments", taskURL, "$AssociatedModule", "$AssociatedID", "$AssociatedTitle", "$AssociatedOwner", associatedModuleURL, "$AdditionalCost", "$PercentageOfComplition", "$CreatedDate", "$CreatedBy", "$EstimatedEffort"};
                        values = new String[]{bnd.getString("sdp.task.taskid"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.common.owner"), bnd.getString("sdp.common.queue"), bnd.getString("sdp.tasks.Status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.project.taskattribute.tasktype"), bnd.getString("sdp.tasks.ScheduledStartTime"), bnd.getString("sdp.tasks.ScheduledEndTime"), bnd.getString("sdp.tasks.ActualStartTime"), bnd.getString("sdp.tasks.ActualEndTime"), bnd.getString("task.template.reqprops.parentproperties"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.common.tasklink"), bnd.getString("sdp.tasks.associatedmodule"), bnd.getString("sdp.tasks.associatedid"), bnd.getString("sdp.tasks.associatedtitle"), bnd.getString("sdp.tasks.associatedowner"), bnd.getString("sdp.tasks.associatedlink"), bnd.getString("sdp.project.taskattribute.addtionalcost"), bnd.getString("sdp.project.taskattribute.perofcompletion"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.project.taskattribute.estimatedeffort")};
                    } else {
                        options = new String[]{"$TaskId", "$TaskTitle", "$Owner", "$Group", "$Status", "$Priority", "$TaskType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$TaskDescription", "$ParentProperties", "$TaskComments", taskURL, "$AssociatedModule", "$AssociatedID", "$AssociatedTitle", "$AssociatedOwner", associatedModuleURL, "$AdditionalCost", "$PercentageOfComplition", "$CreatedDate", "$CreatedBy", "$EstimatedEffort"};
                        values = new String[]{bnd.getString("sdp.task.taskid"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.common.owner"), bnd.getString("sdp.common.queue"), bnd.getString("sdp.tasks.Status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.project.taskattribute.tasktype"), bnd.getString("sdp.tasks.ScheduledStartTime"), bnd.getString("sdp.tasks.ScheduledEndTime"), bnd.getString("sdp.tasks.ActualStartTime"), bnd.getString("sdp.tasks.ActualEndTime"), bnd.getString("sdp.common.desc"), bnd.getString("task.template.reqprops.parentproperties"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.common.tasklink"), bnd.getString("sdp.tasks.associatedmodule"), bnd.getString("sdp.tasks.associatedid"), bnd.getString("sdp.tasks.associatedtitle"), bnd.getString("sdp.tasks.associatedowner"), bnd.getString("sdp.tasks.associatedlink"), bnd.getString("sdp.project.taskattribute.addtionalcost"), bnd.getString("sdp.project.taskattribute.perofcompletion"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.project.taskattribute.estimatedeffort")};
                    }
                } else if (notifType.equals("Notify_ProjectAssign") || notifType.equals("Notify_ProjectReAssign") || notifType.equals("Notify_ProjectCommets")) {
                    // Project types: the body adds $Description after $Title, and both forms keep
                    // the project link. Custom fields come from the dynamic Project_Fields table.
                    if (forSubject) {
                        options = new String[]{"$ProjectID", "$ProjectCode", "$Title", "$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime", "$Site", "$Comment", projectURL};
                        values = new String[]{bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.project.projectattribute.projectlink")};
                    } else {
                        options = new String[]{"$ProjectID", "$ProjectCode", "$Title", "$Description", "$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime", "$Site", "$Comment", projectURL};
                        values = new String[]{bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"), bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.project.projectattribute.projectlink")};
                    }
                    try {
                        Vector udf_fields = HdServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
                        if (udf_fields != null && udf_fields.size() > 0) {
                            Vector columnNames = (Vector) udf_fields.get(1);
                            Vector lableNames = (Vector) udf_fields.get(3);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while geting Udf names." ,ex);
                    }
                } else if (notifType.equals("Notify_Change_ProjectClosed_Cancelled") || notifType.equals("Notify_Project_ChangeReject_Closed") || notifType.equals("Notify_Change_to_project_association") || notifType.equals("Notify_Change_to_project_dissociation")) {
                    // Change-to-project types add the associated change's ID, title, status and
                    // stage. The body again adds $Description after $Title.
                    if (forSubject) {
                        options = new String[]{"$ProjectID", "$ProjectCode", "$Title", "$AssocChangeID", "$AssocChangeTitle", "$AssocChangeStatus", "$AssocChangeStage", "$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime", "$Site", "$Comment", projectURL};
                        values = new String[]{bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.associatedchangeid"), bnd.getString("sdp.project.associatedchangetitle"), bnd.getString("sdp.project.associatedchangestatus"), bnd.getString("sdp.project.associatedchangestage"), bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.project.projectattribute.projectlink")};
                    } else {
                        options = new String[]{"$ProjectID", "$ProjectCode", "$Title", "$Description", "$AssocChangeID", "$AssocChangeTitle", "$AssocChangeStatus", "$AssocChangeStage", "$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime", "$Site", "$Comment", projectURL};
                        values = new String[]{bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"), bnd.getString("sdp.project.associatedchangeid"), bnd.getString("sdp.project.associatedchangetitle"), bnd.getString("sdp.project.associatedchangestatus"), bnd.getString("sdp.project.associatedchangestage"), bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.project.projectattribute.projectlink")};
                    }
                    try {
                        Vector udf_fields = HdServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
                        if (udf_fields != null && udf_fields.size() > 0) {
                            Vector columnNames = (Vector) udf_fields.get(1);
                            Vector lableNames = (Vector) udf_fields.get(3);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while geting Udf names.", ex);
                    }
                } else if (notifType.equals("Notify_Change_on_project_deletion")) {
                    // Project deletion notices offer the same fields as the change-to-project
                    // types but have no project link in either form.
                    if (forSubject) {
                    	options = new String[]{"$ProjectID", "$ProjectCode", "$Title", "$AssocChangeID", "$AssocChangeTitle", "$AssocChangeStatus", "$AssocChangeStage", "$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime", "$Site", "$Comment"};
                        values = new String[]{bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.associatedchangeid"), bnd.getString("sdp.project.associatedchangetitle"), bnd.getString("sdp.project.associatedchangestatus"), bnd.getString("sdp.project.associatedchangestage"), bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.common.comments")};
                    } else {
                    	options = new String[]{"$ProjectID", "$ProjectCode", "$Title", "$Description", "$AssocChangeID", "$AssocChangeTitle", "$AssocChangeStatus", "$AssocChangeStage", "$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime", "$Site", "$Comment"};
                        values = new String[]{bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"), bnd.getString("sdp.project.associatedchangeid"), bnd.getString("sdp.project.associatedchangetitle"), bnd.getString("sdp.project.associatedchangestatus"), bnd.getString("sdp.project.associatedchangestage"), bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.common.comments")};
                    }
                    try {
                        Vector udf_fields = HdServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
                        if (udf_fields != null && udf_fields.size() > 0) {
                            Vector columnNames = (Vector) udf_fields.get(1);
                            Vector lableNames = (Vector) udf_fields.get(3);
                            udf_Lables = lableNames.toArray();
                            udf_Columns = columnNames.toArray();
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while geting Udf names.", ex);
                    }
                } else if (notifType.contains("comment-mention") || notifType.contains("comment-reply")) {
                	// Comment mention and reply types are matched by substring, so any type
                	// containing comment-mention or comment-reply lands here, ahead of every later
                	// branch in the chain.
                	options = new String[]{"$Username", "$CommentId", "$ParentCommentId", "$ParentCommentOwner", "$CreatedTime", "$Entity", "$EntityTitle", "$ParentEntity", "$ParentEntityTitle", "$CommentOwner", "$EntityLink", "$EntityOwner", "$Comment", "$ParentComment", "$EntityId"};                        
                    values = new String[]{bnd.getString("com.me.admin.telephony.user.name"), bnd.getString("sdp.comment.comment.id"), bnd.getString("sdp.comment.parentcomment.id"), bnd.getString("sdp.comment.parentcomment.owner"), bnd.getString("sdp.project.taskattribute.createddate"), bnd.getString("sdp.comment.entity"), bnd.getString("sdp.comment.entity.title"), bnd.getString("sdp.comment.parententity"), bnd.getString("sdp.comment.parententity.title"), bnd.getString("sdp.comment.owner"), bnd.getString("sdp.comment.entity.link"), bnd.getString("sdp.comment.entity.owner"), bnd.getString("sdp.project.projectattribute.comment"), bnd.getString("sdp.comment.parentcomment"), bnd.getString("sdp.tasks.associatedid")};
                } else if (notifType.equals("Notify_MileStoneAssign") || notifType.equals("Notify_MileStoneReAssign") || notifType.equals("Notify_MileStoneClose") || notifType.equals("Notify_AllMileStoneClose") || notifType.equals("Notify_MileStoneOverDue") || notifType.equals("Notify_Project_MileStoneReScheduled") || notifType.equals("Notify_MileStoneReScheduled") || notifType.equals("Notify_Project_MileStoneProjectionChanged")) {
                    // Milestone types: the body adds $Description after $Title, and both forms
                    // carry the milestone and project links.
                    if (forSubject) {
                        options = new String[]{"$MileStoneID", "$Title", "$ProjectID", "$ProjectCode", "$ProjectTitle", "$ProjectOwner", "$ScheduleStart", "$ScheduleEnd", "$ProjectEnd", "$ActualStart", "$ActualEnd", "$Status", "$Owner", "$Priority", "$EstimatedHours", "$ActualHours", "$CreatedBy", "$CreatedTime", "$Comment", milestoneURL, projectURL};
                        values = new String[]{bnd.getString("sdp.project.milestoneattribute.milestoneid"), bnd.getString("sdp.project.milestoneattribute.title"), bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.milestone.assocprojecttitle"), bnd.getString("sdp.milestone.assocprojectowner"), bnd.getString("sdp.project.milestoneattribute.scheduledstarttime"), bnd.getString("sdp.project.milestoneattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.milestoneattribute.actualstarttime"), bnd.getString("sdp.project.milestoneattribute.actualendtime"), bnd.getString("sdp.project.milestoneattribute.statusid"), bnd.getString("sdp.project.milestoneattribute.ownerid"), bnd.getString("sdp.project.milestoneattribute.priorityid"), bnd.getString("sdp.project.milestoneattribute.estimatedhours"), bnd.getString("sdp.project.milestoneattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.project.milestoneattribute.milestonelink"), bnd.getString("sdp.project.projectattribute.projectlink")};
                    } else {
                        options = new String[]{"$MileStoneID", "$Title", "$Description", "$ProjectID", "$ProjectCode", "$ProjectTitle", "$ProjectOwner", "$ScheduleStart", "$ScheduleEnd", "$ProjectEnd", "$ActualStart", "$ActualEnd", "$Status", "$Owner", "$Priority", "$EstimatedHours", "$ActualHours", "$CreatedBy", "$CreatedTime", "$Comment", milestoneURL, projectURL};
                        values = new String[]{bnd.getString("sdp.project.milestoneattribute.milestoneid"), bnd.getString("sdp.project.milestoneattribute.title"), bnd.getString("sdp.project.milestoneattribute.description"), bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.milestone.assocprojecttitle"), bnd.getString("sdp.milestone.assocprojectowner"), bnd.getString("sdp.project.milestoneattribute.scheduledstarttime"), bnd.getString("sdp.project.milestoneattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.milestoneattribute.actualstarttime"), bnd.getString("sdp.project.milestoneattribute.actualendtime"), bnd.getString("sdp.project.milestoneattribute.statusid"), bnd.getString("sdp.project.milestoneattribute.ownerid"), bnd.getString("sdp.project.milestoneattribute.priorityid"), bnd.getString("sdp.project.milestoneattribute.estimatedhours"), bnd.getString("sdp.project.milestoneattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.project.milestoneattribute.milestonelink"), bnd.getString("sdp.project.projectattribute.projectlink")};
                    }
                } else if (notifType.equals("Announcement_Notify")) {
                    // Announcements list eight fixed placeholders and no custom fields.
                    options = new String[]{"$StartDate", "$EndDate", "$AnnouncementTitle", "$CreatedBy", "$AnnouncementDescription", "$Priority", "$AnnouncementType", "$ServicesInvolved"};
                    values = new String[]{bnd.getString("sdp.common.startdate"), bnd.getString("sdp.common.enddate"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.reports.customReport.createdby"), bnd.getString("sdp.common.desc"),
                        bnd.getString("sdp.requests.common.priority"), bnd.getString("announcement.type"), bnd.getString("services.involved.label")};
                } else if (notifType.equals("Notify_ApproveSolution") || notifType.equals("NotifyAdd_UpdateSolution") || notifType.equals("Notify_NewApprovedSolution")
                        || notifType.equals("AcknowledgeUserSolution") || notifType.equals("NotifySolutionOwner_ReviewDate") || notifType.equals("NotifySolutionOwner_ExpiryDate")) {
                    // Solution types share one fixed list of 17 placeholders. For
                    // Notify_ApproveSolution the body gains $EmailSignature in the block that runs
                    // after this chain.
                    options = new String[]{"$Created_By", "$LastUpdated_By", "$Title", "$TopicName", "$Public/Private", "$SolutionId", solutionURL, "$No_Of_Hits", "$CreatedTime", "$LastUpdatedTime", "$SolutionStatus", "$SolutionComments", "$Comments_By", "$Commented_On", "$Solution_Owner", "$Review_Date", "$Expiry_Date"};

                    values = new String[]{bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.solutions.newsolution.updatedby"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.solutions.newtopic.name"), bnd.getString("sdp.solution.notificationfeilds.public/private"), bnd.getString("sdp.solution.notificationfeilds.solutionid"), bnd.getString("sdp.solution.notificationfeilds.solutionlink"), bnd.getString("sdp.solution.notificationfeilds.noofhits"), bnd.getString("sdp.solutions.newsolution.createdon"), bnd.getString("sdp.solutions.newsolution.updatedon"), bnd.getString("sdp.solution.notificationfeilds.solutionstatus"), bnd.getString("sdp.solution.notificationfeilds.solstatuscomment"), bnd.getString("sdp.solution.notificationfeilds.commentedby"), bnd.getString("sdp.solution.notificationfeilds.commentson"), bnd.getString("sdp.solution.owner"), bnd.getString("sdp.solution.review.date"), bnd.getString("sdp.inventory.detailAsset.expiryDate")};
                } else if (notifType.equals("ApplyLeaveNotification_E-mail")) {
                    // The leave placeholders resolve through getColumnForOption4Call to columns of
                    // the Leave query in getQuery4Notification; AppliedBy, for example, resolves
                    // to AaaUser_alias.FIRST_NAME.
                    options = new String[]{"$AppliedBy", "$AppliedFor", "$LeaveType", "$AppliedDate", "$LeaveDuration", "$Comments", "$Queue"};
                    values = new String[]{bnd.getString("sdp.leave.apply.appliedby"), bnd.getString("sdp.leave.apply.appliedfor"), bnd.getString("sdp.leave.leavetype"), bnd.getString("sdp.leave.apply.createddate"), bnd.getString("sdp.leave.leaveduration"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.leave.queue")};
                } else if (notifType.equals("CancelLeaveNotification_E-mail")) {
                    // CancelledBy and CancelledDate have no entry in getColumnForOption4Call's
                    // table, so that lookup returns them unchanged.
                    options = new String[]{"$CancelledBy", "$CancelledFor", "$LeaveType", "$CancelledDate", "$LeaveDuration", "$Comments", "$Queue"};
                    values = new String[]{bnd.getString("sdp.leave.cancel.cancelledby"), bnd.getString("sdp.leave.cancel.cancelledfor"), bnd.getString("sdp.leave.leavetype"), bnd.getString("sdp.leave.cancel.cancelleddate"), bnd.getString("sdp.leave.leaveduration"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.leave.queue")};
                } else if (notifType.startsWith(SDUtil.emailBusinessRuleStr) || notifType.startsWith(SDUtil.smsBusinessRuleStr)) {
                    try {
                        // Business-rule e-mail and SMS types are matched by prefix and start with
                        // $BusinessRuleName. The lists are built one entry at a time so that
                        // $CIName and its label are added together only when the Assets module is
                        // on; the two lists must keep the same order.
                        ArrayList<String> brOptionsList = new ArrayList<String>();
                        brOptionsList.add("$BusinessRuleName");
                        brOptionsList.add("$RequestId");
                        brOptionsList.add("$CreatedDate");
                        brOptionsList.add("$DueByDate");
                        brOptionsList.add("$Title");
                        brOptionsList.add("$Description");
                        brOptionsList.add("$Status");
                        brOptionsList.add("$Priority");
                        brOptionsList.add("$Mode");
                        brOptionsList.add("$Level");
                        brOptionsList.add("$Category");
                        brOptionsList.add("$SubCategory");
                        brOptionsList.add("$Item");
                        brOptionsList.add("$Group");
                        brOptionsList.add("$RequesterName");
                        brOptionsList.add("$FirstName");
                        brOptionsList.add("$LastName");
                        brOptionsList.add("$MiddleName");
                        brOptionsList.add(requesterMail);
                        brOptionsList.add("$RequesterMobile");
                        brOptionsList.add("$RequesterPhone");
                        brOptionsList.add("$RequesterDepartment");
                        brOptionsList.add("$Resolution");
                        brOptionsList.add("$SLAName");
                        brOptionsList.add(requestURL);
                        brOptionsList.add("$ProductName");
                        brOptionsList.add("$Technician");
                        brOptionsList.add("$RequestType");
                        brOptionsList.add("$DueResponseTime");
                        brOptionsList.add("$OBOUserName");
                        brOptionsList.add("$CreatedBy");
                        brOptionsList.add("$ITService");
                        brOptionsList.add("$Urgency");
                        brOptionsList.add("$Impact");
                        brOptionsList.add("$ImpactDetails");
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                            brOptionsList.add("$CIName");
                        }
                        brOptionsList.add(closeRequestURL);
                        brOptionsList.add(requestAge);
                        ArrayList<String> brValuesArray = new ArrayList<String>();
                        brValuesArray.add(bnd.getString("sdp.admin.brule.name"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.requestid"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.createddate"));
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.title"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.desc"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.status"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.priority"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.mode"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.level"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.category"));
                        brValuesArray.add(bnd.getString("sdp.common.subcategory"));
                        brValuesArray.add(bnd.getString("sdp.common.item"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.queue"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.reqname"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.firstName"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.LastName"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.MiddleName"));
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"));
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"));
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"));
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"));
                        brValuesArray.add(bnd.getString("sdp.requests.viewrequest.resolution"));
                        brValuesArray.add(bnd.getString("sdp.admin.sla.addsla.name"));
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"));
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.technician"));
                        brValuesArray.add(bnd.getString("sdp.requests.common.requesttype"));
                        brValuesArray.add(bnd.getString("sdp.request.details.responsetime"));
                        brValuesArray.add(bnd.getString("sdp.common.obouser"));
                        brValuesArray.add(bnd.getString("sdp.requests.viewrequest.createdby"));
                        brValuesArray.add(bnd.getString("sdp.request.serviceaffected"));
                        brValuesArray.add(bnd.getString("sdp.itil.common.urgency"));
                        brValuesArray.add(bnd.getString("sdp.problem.impact"));
                        brValuesArray.add(bnd.getString("sdp.problem.impactdetails"));
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                            brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"));
                        }
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"));
                        brValuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"));
                        // The lists are converted to the arrays that the copy loop after the chain
                        // reads.
                        options = brOptionsList.toArray(new String[brOptionsList.size()]);
                        values = brValuesArray.toArray(new String[brValuesArray.size()]);
                    } catch (Exception ev) {
                        logger.log(Level.SEVERE, "Exception while geting Notification fields", ev);
                    }
                } else if (notifType.equals("notifyTimesheetApprovalToTechnician") ||
                        notifType.equals("notifyTimesheetRejectionToTechnician") ||
                        notifType.equals("notifyTimesheetSubmitToApprover") ||
                        notifType.equals("notifyTimesheetRecallToApprover")) {
                	// Timesheet types fill map directly with the approver, technician and period.
                	// Only the rejection type adds $Reason.
                	map.put("$ApproverName", bnd.getString("sdp.approval.approver"));
                	map.put("$TechnicianName", bnd.getString("sdp.common.technician"));
                	map.put("$TimesheetStartDate", bnd.getString("sdp.common.startdate"));
                	map.put("$TimesheetEndDate", bnd.getString("sdp.common.expenddate"));
                	if(notifType.equals("notifyTimesheetRejectionToTechnician")) {
                		map.put("$Reason", bnd.getString("sdp.request.edit.reason"));
                	} 
                } else {
                    // An unlisted type does not raise an error for the caller. It gets an empty
                    // list, and the site, account and custom-field steps below are skipped.
                    logger.log(Level.SEVERE, "This notification type is not currently supported : {0}", notifType);
                    return list;
                }
            } else {
                try {
                    // Builds the request list for the share and SLA-update types. It holds the
                    // common request placeholders, then one type-specific comment placeholder
                    // after $OBOUserName, then urgency and impact, and with the Assets module on,
                    // $CIName, $CreatedBy and $ITService. The labels below are added in the same
                    // order, keeping the two lists index-aligned.
                    ArrayList<String> optionsList = new ArrayList<String>();
                    optionsList.add("$RequestId");
                    optionsList.add("$CreatedDate");
                    optionsList.add("$DueByDate");
                    optionsList.add("$Title");
                    optionsList.add("$Description");
                    optionsList.add("$Status");
                    optionsList.add("$Priority");
                    optionsList.add("$Mode");
                    optionsList.add("$Level");
                    optionsList.add("$Category");
                    optionsList.add("$SubCategory");
                    optionsList.add("$Item");
                    optionsList.add("$Group");
                    optionsList.add("$RequesterName");
                    optionsList.add("$FirstName");
                    optionsList.add("$LastName");
                    optionsList.add("$MiddleName");
                    optionsList.add(requesterMail);
                    optionsList.add("$RequesterMobile");
                    optionsList.add("$RequesterPhone");
                    optionsList.add("$RequesterDepartment");
                    optionsList.add("$Resolution");
                    optionsList.add("$SLAName");
                    optionsList.add(requestURL);
                    optionsList.add("$ProductName");
                    optionsList.add("$Technician");
                    optionsList.add("$RequestType");
                    optionsList.add("$DueResponseTime");
                    optionsList.add("$Site");
                    optionsList.add("$siteDescription");
                    optionsList.add("$siteAddress");
                    optionsList.add("$siteCity");
                    optionsList.add("$sitePostalcode");
                    optionsList.add("$OBOUserName");
                    // These type checks must mirror the ones on the labels further down, or every
                    // later label shifts by one position.
                    if (notifType.equals("Share_Tech_E-Mail")) {
                        optionsList.add("$TechnicianShareComments");
                    } else if (notifType.equals("Share_User_E-Mail")) {
                        optionsList.add("$UserShareComments");
                    } else if (notifType.equals("ServiceSLAUpdate_Requester_E-Mail") || notifType.equals("ServiceSLAUpdate_Technician_E-Mail")) {
                        optionsList.add("$SLAChangeComments");
                    }
                    optionsList.add("$Urgency");
                    optionsList.add("$Impact");
                    optionsList.add("$ImpactDetails");
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        optionsList.add("$CIName");
                        optionsList.add("$CreatedBy");
                        optionsList.add("$ITService");
                    }
                    ArrayList<String> valuesArray = new ArrayList<String>();
                    valuesArray.add(bnd.getString("sdp.requests.common.requestid"));
                    valuesArray.add(bnd.getString("sdp.requests.common.createddate"));
                    valuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"));
                    valuesArray.add(bnd.getString("sdp.requests.common.title"));
                    valuesArray.add(bnd.getString("sdp.requests.common.desc"));
                    valuesArray.add(bnd.getString("sdp.requests.common.status"));
                    valuesArray.add(bnd.getString("sdp.requests.common.priority"));
                    valuesArray.add(bnd.getString("sdp.requests.common.mode"));
                    valuesArray.add(bnd.getString("sdp.requests.common.level"));
                    valuesArray.add(bnd.getString("sdp.requests.common.category"));
                    valuesArray.add(bnd.getString("sdp.common.subcategory"));
                    valuesArray.add(bnd.getString("sdp.common.item"));
                    valuesArray.add(bnd.getString("sdp.requests.common.queue"));
                    valuesArray.add(bnd.getString("sdp.requests.common.reqname"));
                    valuesArray.add(bnd.getString("sdp.requests.common.firstName"));
                    valuesArray.add(bnd.getString("sdp.requests.common.LastName"));
                    valuesArray.add(bnd.getString("sdp.requests.common.MiddleName"));
                    valuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"));
                    valuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"));
                    valuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"));
                    valuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"));
                    valuesArray.add(bnd.getString("sdp.requests.viewrequest.resolution"));
                    valuesArray.add(bnd.getString("sdp.admin.sla.addsla.name"));
                    valuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"));
                    valuesArray.add(bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"));
                    valuesArray.add(bnd.getString("sdp.requests.common.technician"));
                    valuesArray.add(bnd.getString("sdp.requests.common.requesttype"));
                    valuesArray.add(bnd.getString("sdp.request.details.responsetime"));
                    valuesArray.add(bnd.getString("sdp.requests.common.site"));
                    valuesArray.add(bnd.getString("sdp.requests.common.sitedescription"));
                    valuesArray.add(bnd.getString("sdp.requests.common.siteaddress"));
                    valuesArray.add(bnd.getString("sdp.requests.common.sitecity"));
                    valuesArray.add(bnd.getString("sdp.requests.common.sitepostalcode"));
                    valuesArray.add(bnd.getString("sdp.common.obouser"));
                    if (notifType.equals("Share_Tech_E-Mail")) {
                        valuesArray.add(bnd.getString("sdp.request.share.tech.comments"));
                    } else if (notifType.equals("Share_User_E-Mail")) {
                        valuesArray.add(bnd.getString("sdp.request.share.user.comments"));
                    } else if (notifType.equals("ServiceSLAUpdate_Requester_E-Mail") || notifType.equals("ServiceSLAUpdate_Technician_E-Mail")) {
                        valuesArray.add(bnd.getString("srequest.sla.update.comments"));
                    }
                    valuesArray.add(bnd.getString("sdp.itil.common.urgency"));
                    valuesArray.add(bnd.getString("sdp.problem.impact"));
                    valuesArray.add(bnd.getString("sdp.problem.impactdetails"));
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        valuesArray.add(bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"));
                        valuesArray.add(bnd.getString("sdp.requests.viewrequest.createdby"));
                        valuesArray.add(bnd.getString("sdp.request.serviceaffected"));
                    }
                    options = optionsList.toArray(new String[optionsList.size()]);
                    values = valuesArray.toArray(new String[valuesArray.size()]);
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
                    Vector udfMultiFields = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
                    Vector columnNames = new Vector();
                    Vector lableNames = new Vector();
                    if (UDF_FIELDS != null && UDF_FIELDS.size() > 0) {
                        columnNames = (Vector) UDF_FIELDS.get(1);
                        lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                    if (udfMultiFields != null && udfMultiFields.size() > 0) {
                        columnNames.addAll((Vector) udfMultiFields.get(1));
                        lableNames.addAll((Vector) udfMultiFields.get(3));
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Notification fields", ev);
                }
            }
        } else {
            try {
                // Request-style types: the common placeholders go straight into map, followed by
                // extra keys chosen by type. options stays null on this path, so the copy loop
                // after the chain adds nothing for these types.
                map.put("$RequestId", bnd.getString("sdp.requests.common.requestid"));
                map.put("$CreatedDate", bnd.getString("sdp.requests.common.createddate"));
                map.put("$DueByDate", bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"));
                map.put("$Title", bnd.getString("sdp.requests.common.title"));
                map.put("$Description", bnd.getString("sdp.requests.common.desc"));
                map.put("$Status", bnd.getString("sdp.requests.common.status"));
                map.put("$Priority", bnd.getString("sdp.requests.common.priority"));
                map.put("$Mode", bnd.getString("sdp.requests.common.mode"));
                map.put("$Level", bnd.getString("sdp.requests.common.level"));
                map.put("$Category", bnd.getString("sdp.requests.common.category"));
                map.put("$SubCategory", bnd.getString("sdp.common.subcategory"));
                map.put("$Item", bnd.getString("sdp.common.item"));
                map.put("$Group", bnd.getString("sdp.requests.common.queue"));
                map.put("$RequesterName", bnd.getString("sdp.requests.common.reqname"));
                map.put("$FirstName", bnd.getString("sdp.requests.common.firstName"));
                map.put("$LastName", bnd.getString("sdp.requests.common.LastName"));
                map.put("$MiddleName", bnd.getString("sdp.requests.common.MiddleName"));
                map.put(requesterMail, bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"));
                map.put("$RequesterMobile", bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"));
                map.put("$RequesterPhone", bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"));
                map.put("$RequesterDepartment", bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"));
                map.put("$Resolution", bnd.getString("sdp.requests.viewrequest.resolution"));
                map.put("$SLAName", bnd.getString("sdp.admin.sla.addsla.name"));
                map.put(requestURL, bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"));
                map.put("$ProductName", bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"));
                map.put("$Technician", bnd.getString("sdp.requests.common.technician"));
                map.put(closeRequestURL, bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"));
                map.put(requestAge, bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"));
                map.put("$RequestType", bnd.getString("sdp.requests.common.requesttype"));
                map.put("$DueResponseTime", bnd.getString("sdp.request.details.responsetime"));
                map.put("$Site", bnd.getString("sdp.requests.common.site"));
                map.put("$siteDescription", bnd.getString("sdp.requests.common.sitedescription"));
                map.put("$siteAddress", bnd.getString("sdp.requests.common.siteaddress"));
                map.put("$siteCity", bnd.getString("sdp.requests.common.sitecity"));
                map.put("$sitePostalcode", bnd.getString("sdp.requests.common.sitepostalcode"));
                map.put("$OBOUserName", bnd.getString("sdp.common.obouser"));
                ServiceDeskUtil.getInstance();
                // Product placeholders appear only under an SCP license with the Product module
                // enabled. The warranty key is a whole phrase containing two placeholders, offered
                // as a single option.
                if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
                    map.put("$product_name", bnd.getString("sdp.field.product"));
                    map.put("$ProductComment", bnd.getString("sdp.accounts.associateproduct.comments"));
                    map.put("$producttype", bnd.getString("sdp.customer.sales.import.producttype"));
                    map.put("$warrantyperiodyrs Years $warrantyperiodmths Months", bnd.getString("sdp.customer.sales.import.warrantyperiod"));
                }
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    map.put("$CIName", bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"));
                    map.put("$CreatedBy", bnd.getString("sdp.requests.viewrequest.createdby"));
                    map.put("$ITService", bnd.getString("sdp.request.serviceaffected"));
                }
                map.put("$Urgency", bnd.getString("sdp.itil.common.urgency"));
                map.put("$Impact", bnd.getString("sdp.problem.impact"));
                map.put("$ImpactDetails", bnd.getString("sdp.problem.impactdetails"));
                if ("NotifyReqOnRequestApproveOrReject".equals(notifType)) {
                    map.put("$ApproveComments", bnd.getString("sdp.approve.apprcomments"));
                    map.put("$RequestApprovalStatus", bnd.getString("sdp.approve.requeststatus"));
                }
                if (notifType.equals("RequestingForCancelAll_E-Mail") || notifType.equals("ReqOnRequestingCancel_E-Mail") || notifType.equals("TechOnRequestingCancel_E-Mail")) {
                    map.put("$CancelRequestedBy", bnd.getString("sdp.request.cancel.requested.by"));
                    map.put("$CancelRequestedReason", bnd.getString("sdp.request.cancel.requesting.reason"));
                }
                // Reply, forward, template-recommendation and approval-level mails offer
                // $EmailSignature.
                if (notifType.equals("RequestReply_E-Mail") || notifType.equals("RequestForward_E-Mail") || "RecommendTemplate_E-Mail".equals(notifType) || RequestMLAUtil.apprLevelNotiftypeMap.containsValue(notifType)) {
                    map.put("$EmailSignature", bnd.getString("sdp.msp.notification.mailSignature"));
                }
                if ("NotifyOnOrgRoleUnResolved_Email".equals(notifType)) {
                    map.put("$ApprovalLevelName", bnd.getString("approval.level.name"));
                    map.put("$UnresolvedRoles", bnd.getString("approval.unresolve.role"));
                }
                if (notifType.equals("Auto_IM_RequestUpdated_Technician")) {
                    map.put("$UpdatedProperties", bnd.getString("notification.updatedDiffData"));
                }

                // Types beginning with Approval_Request get the approval link and the action
                // button. The cost and resource-summary placeholders are added only when the
                // service catalog module is enabled, and $ApprovalEmailAction is added later, for
                // bodies only.
                if (notifType.startsWith("Approval_Request")) {
                    if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
                        map.put("$TotalCost", bnd.getString("sdp.common.totalcost"));
                        map.put("$ServiceCost", bnd.getString("sdp.scatalog.servicecost"));
                        map.put("$ResourceSummaryWithCost",bnd.getString("sdp.scatalog.resource.details.withcost"));
                        map.put("$ResourceSummaryWithoutCost",bnd.getString("sdp.scatalog.resource.details.withoutcost"));
                    }
                    map.put(requestApprovalLink, bnd.getString("sdp.admin.notification.approvallink"));
                    map.put("$ApprovalActionButton", bnd.getString("approval.notification.variable.action.button"));
                }
                // Clarification comment types get the commenter, comments, status and date. Only
                // the approver-reply type also gets the approval link, while the requester-side
                // types and the pending-clarification type get the clarification link below.
                if ("NotifyReqOnApprovalClarificationAdd".equals(notifType) || "notifyApprOnApprovalClarificationReply".equals(notifType) || "notifyReqOnApprovalClarificationReply".equals(notifType)) {
                    map.put("$Commenter", bnd.getString("api.approval.clarification.commenter"));
                    map.put("$Comments", bnd.getString("common.comments"));
                    map.put("$ClarificationStatus", bnd.getString("api.approval.clarification.status"));
                    map.put("$CommentDate", bnd.getString("api.approval.clarification.date"));
                    if("notifyApprOnApprovalClarificationReply".equals(notifType)){
                        map.put(requestApprovalLink, bnd.getString("sdp.admin.notification.approvallink"));
                    }           
                }
                if("NotifyReqOnApprovalClarificationAdd".equals(notifType) || "notifyReqOnApprovalClarificationReply".equals(notifType) || "notifyNewReqOnPendingClarification".equals(notifType)){
                    map.put(clarificationLink,bnd.getString("sdp.admin.notification.clarificationlink"));
                }
                // Custom request fields are collected for every request-style type, with the same
                // index and alignment rules as in the DC task branch.
                Vector<Vector<String>> UDF_FIELDSJO = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
                Vector udfMultiFields = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
                Vector columnNames = new Vector();
                Vector lableNames = new Vector();
                if (UDF_FIELDSJO != null && UDF_FIELDSJO.size() > 0) {
                    columnNames = UDF_FIELDSJO.get(1);
                    lableNames = UDF_FIELDSJO.get(3);
                    udf_Lables = lableNames.toArray();
                    udf_Columns = columnNames.toArray();
                }
                if (udfMultiFields != null && udfMultiFields.size() > 0) {
                    columnNames.addAll((Vector) udfMultiFields.get(1));
                    lableNames.addAll((Vector) udfMultiFields.get(3));
                    udf_Lables = lableNames.toArray();
                    udf_Columns = columnNames.toArray();
                }
                // Queue notifications to technicians also offer the OLA due time.
                if ("QueueReqTechNotify_E-Mail".equals(notifType) || "UnpickedQueueReqTechNotify_E-Mail".equals(notifType) || "EditQueueReqTechNotify_E-Mail".equals(notifType)) {
                    map.put("$OLA_DueTime", bnd.getString("ola.duetime"));
                }
            }catch(Exception ev) {
                // Any exception in this branch, including a missing bundle key, stops the filling
                // at that point. Keys already in map are kept, and the method carries on with the
                // common steps below.
                logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
            }
        }
        // Adds $EmailSignature to the body list of PR_NOT_GNRL and Notify_ApproveSolution by
        // copying options and values into arrays one element longer. The 17 solution options, for
        // example, become 18, with the signature last. If options is null, the type is reported as
        // unsupported and the empty list is returned.
        if (notifType.equals("PR_NOT_GNRL") || notifType.equals("Notify_ApproveSolution")){
            if(options == null){
            	logger.log(Level.SEVERE, "This notification type is not currently supported : {0}", notifType);
                return list;
              }
            	if (!forSubject){
            		int len = options.length;
            		String[] temp1 = new String[len+1];
            		String[] temp2 = new String[len+1];
	            	for(int j=0; j<len; j++){
	            		temp1[j] = options[j];
	            		temp2[j] = values[j];
	            	}
	            	temp1[len] = "$EmailSignature";
                	temp2[len] = bnd.getString("sdp.msp.notification.mailSignature");
	                options = temp1;
	                values = temp2;
            	}
            }
        // Copies the array placeholders into map with their labels. values must be at least as
        // long as options. Under an SCP license each name first passes through getOptionName, so
        // the key stored in map can differ from the array entry.
        for (int i = 0; (options != null) && (i < options.length); i++) {
            CommonListForm clf = new CommonListForm();
            String optionName = options[i];
            if(ServiceDeskUtil.isSCPLicense()){
               optionName = MSPFactory.getMSPDeskUtil().getOptionName(optionName);
            }
            clf.setId(optionName);
            clf.setName(values[i]);
            map.put(optionName, values[i]);
        }
        // Approval mails for requests, changes and releases get $ApprovalEmailAction, but only in
        // the body.
        if (!forSubject && (notifType.startsWith("Approval_Request") || notifType.equals("Approval_Change") || notifType.equals("Approval_Release"))) {
            map.put("$ApprovalEmailAction", bnd.getString("approval.notification.emailaction.info"));
        }
        if("RecommendTemplate_E-Mail".equals(notifType)){
            map.put(recommendTemplateLink, bnd.getString("sdp.request.recommend.template.link"));
        }
        
        // Site and department variables are removed for SCP.
        if(ServiceDeskUtil.isSCPLicense()){
        // These removals run after every branch, so they also drop site and department keys added
        // by the map-filled branches, such as the change list.
        map.remove("$Site");
        map.remove("$siteDescription");
        map.remove("$siteAddress");
        map.remove("$siteCity");
        map.remove("$sitePostalcode");
        map.remove("$RequesterDepartment");
        map.remove("$OBOUserName");
        }

        // Under an SCP license, types that produced no option array, that is the map-filled ones,
        // have their map passed through getSCPPlaceholderMap. The map it returns is used from here
        // on.
        if(ServiceDeskUtil.isSCPLicense() && (options == null || options.length == 0)){
        	map = MSPFactory.getMSPDeskUtil().getSCPPlaceholderMap(map);
        }

        // Account placeholders are added under MSP or SCP when a site or task placeholder is
        // present, and under SCP also for every type whose lowercased name contains none of the
        // excluded words. Under SCP, ChangeCreated gets both $AccountName and $SubAccountName.
        // Task_Assign has $TaskId, so it gets $AccountName but no sub-account.
        if(ServiceDeskUtil.isMSPOrSCP() && !map.isEmpty()) {
        	boolean addAccount = false;
        	if(map.containsKey("$Site") || map.containsKey("$TaskId")){
        		addAccount = true;
	        }
        	if(ServiceDeskUtil.isSCPLicense()){
        		String notif_type = notifType.toLowerCase();
        		if(!notif_type.contains("solution") && !notif_type.contains("backupapprover") && !notif_type.contains("leavenotification_e-mail") && !notif_type.contains("announcement_notify") && !notif_type.contains("notify_portalowner") && !notif_type.contains("approval_tech_notification")){
        			addAccount = true;
        		}
        	}
        	if(addAccount){
        		map.put("$AccountName",bnd.getString("sdp.msp.common.account"));
        		if(FeatureConfigurator.IS_SALESREP_ENABLED){
                    map.put("$AccountManager",bnd.getString("accountmanager.label"));
                }
        		if(ServiceDeskUtil.isSCPLicense() && !map.containsKey("$TaskId")){
        			map.put("$SubAccountName",bnd.getString("scp.account.subaccount"));
        		}
        	}
	    }
        try {
            // getAsArrayList turns map into the list that is returned. If it fails, the error is
            // printed and list stays empty.
            list = ServiceDeskUtil.getAsArrayList(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Custom fields are put into map as $label with the column name as the value, the reverse
        // of the other entries, which map a placeholder to its label. The list is then rebuilt
        // from the whole map. udf_Columns must be at least as long as udf_Lables, and a label
        // equal to an existing key replaces that entry.
        if (udf_Lables != null) {
            for (int j = 0; j < udf_Lables.length; j++) {
                CommonListForm clf1 = new CommonListForm();
                clf1.setId("$" + udf_Lables[j].toString());
                clf1.setName(udf_Columns[j].toString());
                logger.log(Level.FINE, "Notification list Column  : {0}", clf1.getId());
                logger.log(Level.FINE, "Notification list Lable : {0}", clf1.getName());
                map.put("$" + udf_Lables[j].toString(), udf_Columns[j].toString());
            }
            try {
                list = ServiceDeskUtil.getAsArrayList(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

	// Toggles notification templates, builds work-order queries used for notification content, and
	// records escalation history.

	public boolean isDateColumn(String  columnName){
	// Treats a column as a date if its name contains DATE anywhere, as LEAVEDATE and CREATEDDATE
	// do. Otherwise the name must exactly match one of the listed time columns. The check is
	// case-sensitive, so createdtime is not recognised, and a null name throws.
	if(columnName.indexOf("DATE") >= 0){
		return true;
    	}
    String[] dateColumns = {"CREATEDTIME", "DUEBYTIME", "FROMDATE", "TODATE", "FR_DUETIME", "LEAVEDATE", "CREATEDDATE","SENT_DATE","ACTION_DATE","REPORTEDTIME","SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","DATE_FROM","DATE_TO","TASKDATE","COMPLETEDTIME","OLA_DUETIME","RESOLVEDTIME","STARTTIME","ENDTIME"};
    for (int i = 0; i < dateColumns.length; i++) {
      if(dateColumns[i].equals(columnName)){
        return true;
	  }
    }
	return false;
	}    
	/**
	 * Sets ISENABLED for several notification types in one pass. It loads the ID, type and flag of
	 * every NotificationContent row once, updates the matching rows in memory through the
	 * single-type method, and writes them back only when commit is true. status[i] applies to
	 * notifyType[i]. A shorter status array returns null without changing anything, and extra
	 * statuses are ignored.
	 */
	public DataObject updateNotificationStatus(String[] notifyType,Boolean[] status,Boolean commit)throws Exception
	{
		logger.log(Level.FINE,"in updateNotificationStatus ####");
		if(notifyType.length>status.length)
		{
			logger.log(Level.FINE,"Not sufficient Notification Status provided. Notifications:"+notifyType.length+" Statuses:"+status.length+"  Returning");
			return null;
		}
		DataObject daob=null;
    SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
    sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
    sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
    sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
    daob=DataAccessUtil.getInstance().get(sql);
    if(daob.containsTable("NotificationContent"))
    {
      // The single-type call receives commit false and the loaded DataObject, so no type is
      // written on its own. A null status entry makes that call return at once, which skips that
      // type.
      for(int i=0;i<notifyType.length;i++)
      {
        updateNotificationStatus(notifyType[i],status[i],false,daob);
      }
      if(commit!=null && commit)
      {
        // One update call persists every changed row. Without commit, the modified DataObject is
        // returned and nothing is persisted.
        DataObject updatedDO=ResourcesUtil.getInstance().update(daob);
        return updatedDO;
      }
      return daob;
    }
    else
	{
    	logger.log(Level.INFO,"DataObject does not contain NOTIFICATIONCONTENT table");
    	return daob;
	}
	}
	
  /**
   * Sets ISENABLED on the NotificationContent row of one type. A DataObject that already holds
   * NotificationContent, as the batch method passes, is edited in place; otherwise only that
   * type's row is fetched. It returns null for a null status, the updated result when commit is
   * true, and otherwise the DataObject, even when no row matched.
   */
  public DataObject updateNotificationStatus(String notifyType,Boolean status,Boolean commit,DataObject userDO)throws Exception
  {
	  logger.log(Level.FINE,"in updateNotificationStatus @@@");
	  if(status==null)
	  {
		  logger.log(Level.INFO,"NULL status passed for update. returning");
		  return null;
	  }
	  DataObject daob=null;
	  // The same criterion narrows the fetch and also picks the row out of a DataObject that may
	  // hold every notification type.
	  Criteria cr=new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifyType, 0);
      if(userDO!=null && userDO.containsTable("NotificationContent"))
      {
          daob=userDO;
      }
      else
      {
    	  SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
          sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
          sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
          sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
          sql.setCriteria(cr);
          daob=DataAccessUtil.getInstance().get(sql);
      }
      if(daob.containsTable("NotificationContent"))
      {
        Row notRow=daob.getRow("NotificationContent",cr);
        if(notRow!=null){
          // The row is changed inside the DataObject. It reaches the database only through an
          // update call: here when commit is true, or in the batch method.
          notRow.set("ISENABLED", status);
          daob.updateRow(notRow);
          if(commit!=null && commit)
          {
            DataObject updatedDO=ResourcesUtil.getInstance().update(daob);
            return updatedDO;
          }
          return daob;
        }
        else
        {
            logger.log(Level.INFO,"no such notification ["+notifyType+"] found");
            return daob;
        }
      }
      else
      { 
    	    logger.log(Level.INFO,"no such notification ["+notifyType+"] found or DataObject is empty");
          return daob;
      }         
    }
	
  	/**
  	 * Builds the query for one conversation or notification of a request: the base work-order
  	 * query with the type-specific joins, all columns of the item's tables, and criteria on both
  	 * the work order and the item id. Any type other than CONVERSATION or NOTIFICATION returns
  	 * null.
  	 */
  	public SelectQueryImpl getQueryForConversationThread(Long woID, Long id,String type){
  		SelectQueryImpl conversationSQL = null;
  		  		
  		if ("CONVERSATION".equals(type)) {
  			// The one-argument base query passes no id, so the service catalog joins are not added
  			// to conversation or notification queries.
  			conversationSQL = getBaseWorkOrderQuery(type);  	  		
  			conversationSQL.addSelectColumn(Column.getColumn("Conversation", "*"));  	
  			conversationSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));		    	
  	  		Criteria workorderCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID, 0);
  	  		Criteria conversationCriteria = new Criteria(Column.getColumn("Conversation","CONVERSATIONID"), id, 0);
  	  		conversationSQL.setCriteria(workorderCriteria.and(conversationCriteria));
  		}
  		else if ("NOTIFICATION".equals(type)) {
  			conversationSQL = getBaseWorkOrderQuery(type);  			
  			conversationSQL.addSelectColumn(Column.getColumn("Notification", "*"));   			
  			conversationSQL.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));   			
  			Criteria workorderCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID, 0);   			
  			Criteria notificationCriteria = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"), id, 0);   		
  			conversationSQL.setCriteria(workorderCriteria.and(notificationCriteria)); 
  			
  		}
  		return conversationSQL;
  	}
  	
    /**
     * With no id and no type, the result is the plain work-order query, with the requester joined
     * through WorkOrder.REQUESTERID.
     */
    public SelectQueryImpl getBaseWorkOrderQuery() {
      return getBaseWorkOrderQuery(null,null);
    }
    
  public SelectQueryImpl getBaseWorkOrderQuery(String type) {
    return getBaseWorkOrderQuery(null, type);
  }
    
  /**
   * Builds the shared request query. It joins WorkOrder to its threaded view, states, description,
   * custom-field tables, requester, owner, creator, editor, on-behalf-of user, site, department,
   * queue, SLA, assets, share comments and lookup definitions, and selects the columns that the
   * request placeholders read. A non-null id adds the service catalog tables, and type
   * CONVERSATION or NOTIFICATION adds those tables. No criteria are set; callers add their own.
   */
  public SelectQueryImpl getBaseWorkOrderQuery(Object id, String type) {
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
    String[] baseTableColumns19={"WORKORDERID"};
    String[] referencedTableColumns19={"THD_WOID"};
    // WorkOrder_Threaded is joined on THD_WOID, and WorkOrderStates hangs off the threaded table
    // rather than off WorkOrder. getURL4Module reads WORKORDERID from the WorkOrder_Threaded row
    // of the fetched data.
    Join join19= new Join("WorkOrder","WorkOrder_Threaded", baseTableColumns19, referencedTableColumns19,2);     
    sq.addJoin(join19);
   
    String[] column1 = { "WORKORDERID" };
    Join join1 = new Join("WorkOrder_Threaded", "WorkOrderStates", column1, column1,
        2);
    sq.addJoin(join1);
    String[] column111 = { "WORKORDERID" };
    Join join111 = new Join("WorkOrder", "WorkOrderToDescription", column111, column111,
            2);
        sq.addJoin(join111);
        
    Join join211 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), column1, column1,
        1);
    sq.addJoin(join211);
    
    // For a given request, also join the service catalog fields and the table of its template's service
    if(id != null){
        try{
      
        // id is cast to Long for the TEMPLATEID lookup. Any failure in this block, such as a
        // missing template, service or table, is printed and the query is returned without the
        // remaining service joins. The ServiceCatalog_Fields join may already have been added at
        // that point.
        Join join212 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), column1, column1,
            1);
        sq.addJoin(join212);
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), "*"));
        
        Long templateId = (Long) WorkOrderUtil.getInstance()
            .getRequestValue("WorkOrder", "TEMPLATEID", (Long) id, "WORKORDERID");
        Long serviceId = WOTemplateUtil.getInstance().getParentService(templateId);
        String serviceTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
      
        Join join213 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName(serviceTable), column1, column1,
          1);
        sq.addJoin(join213);
        sq.addSelectColumn(Column.getColumn(serviceTable, "*"));
        }catch(Exception ex){
          ex.printStackTrace();
        }
        
    }
    // For conversations, SDUser is joined through Conversation.REQUESTERID, so SDUser and AaaUser
    // describe the conversation's requester; otherwise they describe the request's requester. The
    // AaaUser and contact-info joins further down follow whichever SDUser is joined here.
    if ("CONVERSATION".equals(type)) {

    	
    	String[] workorder_Column = {"WORKORDERID"};
    	String[] conversation_Column = {"WORKORDERID"};
    	
    	Join join_Workorder_Conversation = new Join("WorkOrder", "Conversation", workorder_Column, conversation_Column, 2);
    	sq.addJoin(join_Workorder_Conversation);
    	
        String[] column31 = { "REQUESTERID" };
        String[] column32 = { "USERID" };
        Join join3 = new Join("Conversation", "SDUser", column31, column32,
            1);
        sq.addJoin(join3);
        
        String[] conversation_ConvColumn = {"CONVERSATIONID"};
        String[] conversationDesc_Column = {"CONVERSATIONID"};
    	
    	Join join_Conversation_ConversationDesc = new Join("Conversation", "ConversationDescription", conversation_ConvColumn, conversationDesc_Column, 2);
    	sq.addJoin(join_Conversation_ConversationDesc);
    }
    else
    {
        // Notifications are reached through Notify_WorkOrder, then Notification, then its
        // description, using the same join type as the threaded and states joins.
        if ("NOTIFICATION".equals(type)) {
            	
            	String[] workorder_Column = {"WORKORDERID"};
            	String[] notify_workorder_Column = {"WORKORDERID"};
            	
            	Join join_Workorder_Notify_workorder = new Join("WorkOrder", "Notify_WorkOrder", workorder_Column, notify_workorder_Column, 2);
            	sq.addJoin(join_Workorder_Notify_workorder);
            	
            	String[] notify_workorder_Column2 = {"NOTIFICATIONID"};
            	String[] notification_Column = {"NOTIFICATIONID"};
            	
            	Join join_notify_workorder_notification = new Join("Notify_WorkOrder", "Notification", notify_workorder_Column2, notification_Column, 2);
            	sq.addJoin(join_notify_workorder_notification);
            	
            	String[] notificationToDesc_Column = {"NOTIFICATIONID"};
            	
            	Join join_notification_notificationtodesc = new Join("Notification", "NotificationToDesc", notification_Column, notificationToDesc_Column, 2);
            	sq.addJoin(join_notification_notificationtodesc);
            	
        }
        String[] column31 = { "REQUESTERID" };
        String[] column32 = { "USERID" };
        Join join3 = new Join("WorkOrder", "SDUser", column31, column32,
            1);
        sq.addJoin(join3);
    }
    String[] column41 = { "USERID" };
    String[] column42 = { "USER_ID" };
    // AaaUser without an alias is the requester's account, so the AaaUserContactInfo and
    // AaaContactInfo joins that hang off it hold the requester's contact rows.
    Join join4 = new Join("SDUser", "AaaUser", column41, column42,
        1);
    sq.addJoin(join4);

    String[] column5 = { "MODEID" };
    Join join5 = new Join("WorkOrder", "ModeDefinition", column5, column5,
        1);
    sq.addJoin(join5);

    String[] column6 = { "SLAID" };
    Join join6 = new Join("WorkOrder", "SLADefinition", column6, column6,
        1);
    sq.addJoin(join6);

    String[] column71 = { "SITEID" };
    String[] column72 = { "SITEID" };
    Join join71 = new Join("WorkOrder", "SiteDefinition", column71, column72,
        1);
    sq.addJoin(join71);

    String[] column73 = { "SITEID" };
    String[] column74 = { "ORG_ID" };
    // The site ID is joined to SDOrganization.ORG_ID, which is where getColumnForOption4Call reads
    // the Site name and description.
    Join join72 = new Join("SiteDefinition", "SDOrganization", column73, column74,
        1);
    sq.addJoin(join72);

    String[] column8 = { "STATUSID" };
    Join join8 = new Join("WorkOrderStates", "StatusDefinition", column8, column8,
        1);
    sq.addJoin(join8);

    String[] column9 = { "CATEGORYID" };
    Join join9 = new Join("WorkOrderStates", "CategoryDefinition", column9, column9,
        1);
    sq.addJoin(join9);

    String[] column10 = { "PRIORITYID" };
    Join join10 = new Join("WorkOrderStates", "PriorityDefinition", column10,
        column10, 1);
    sq.addJoin(join10);

    String[] column11 = { "LEVELID" };
    Join join11 = new Join("WorkOrderStates", "LevelDefinition", column11, column11,
        1);
    sq.addJoin(join11);

    String[] column12 = { "REQUESTID" };
    // RequestResolution is matched on its REQUESTID against WorkOrder.WORKORDERID.
    Join join12 = new Join("WorkOrder", "RequestResolution", column1, column12,
        1);
    sq.addJoin(join12);

    String[] column131 = { "WORKORDERID" };
    String[] column132 = { "WORKORDERID" };
    // Assets come through WorkOrderToAsset and Resources, of which only RESOURCEID and
    // RESOURCENAME are selected. A request linked to several assets yields one row per asset.
    Join join13 = new Join("WorkOrder", "WorkOrderToAsset", column131, column132,
        1);
    sq.addJoin(join13);

    String[] column1311 = { "ASSETID" };
    String[] column1321 = { "RESOURCEID" };
    Join join131 = new Join("WorkOrderToAsset", "Resources", column1311, column1321,
        1);
    sq.addJoin(join131);
   
    String[] column141 = { "DEPTID" };
    String[] column142 = { "DEPTID" };
    Join join14 = new Join("WorkOrder", "DepartmentDefinition", column141,
        column142, 1);
    sq.addJoin(join14);

    String[] baseTableColumns15 = { "USER_ID" };
    String[] referencedTableColumns15 = { "USER_ID" };
    Join join15 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns15,
        baseTableColumns15, 1);
    sq.addJoin(join15);

    String[] baseTableColumns16 = { "CONTACTINFO_ID" };
    String[] referencedTableColumns16 = { "CONTACTINFO_ID" };
    Join join16 = new Join("AaaUserContactInfo", "AaaContactInfo",
        baseTableColumns16, referencedTableColumns16, 1);
    sq.addJoin(join16);



    String[] baseTableColumns17 = { "WORKORDERID" };
    String[] referencedTableColumns17 = { "WORKORDERID" };
    Join join17 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns17,
        referencedTableColumns17, 1);
    sq.addJoin(join17);

    String[] baseTableColumns18 = { "QUEUEID" };
    String[] referencedTableColumns18 = { "QUEUEID" };
    Join join18 = new Join("WorkOrder_Queue", "QueueDefinition",
        baseTableColumns18, referencedTableColumns18, 1);
    sq.addJoin(join18);


    String[] base20 = { "OWNERID" };
    String[] reference20 = { "USERID" };
    // The owner needs the aliases SDOwner and AaaOwner, because SDUser and AaaUser are already
    // joined for the requester. Only the owner's IDs and FIRST_NAME are selected.
    Join join20 = new Join("WorkOrderStates", "SDUser", base20, reference20,
        "WorkOrderStates", "SDOwner", 1);
    sq.addJoin(join20);

    String[] base21 = { "USERID" };
    String[] reference21 = { "USER_ID" };
    Join join21 = new Join("SDUser", "AaaUser", base21, reference21, "SDOwner",
        "AaaOwner", 1);
    sq.addJoin(join21);

    String[] base51 = { "CREATEDBYID" };
    String[] reference51 = { "USER_ID" };
    // The creator is joined as the alias CreatedBy and has all of its columns selected.
    Join join51 = new Join("WorkOrder", "AaaUser", base51, reference51, "WorkOrder",
        "CreatedBy", 1);
    sq.addJoin(join51);

    String[] column22 = { "STATUSID" };
    // Approval status joins WorkOrderStates.APPR_STATUSID to ApprovalStatusDefinition.STATUSID.
    // getColumnForOption4Call maps RequestApprovalStatus to that table's STATUSNAME.
    Join join22 = new Join("WorkOrderStates", "ApprovalStatusDefinition",
        new String[] { "APPR_STATUSID" }, new String[] { "STATUSID" },
        1);
    sq.addJoin(join22);
    
    String[] column23 = { "URGENCYID" };
    Join join23 = new Join("WorkOrderStates", "UrgencyDefinition",
        column23, column23, 1);
    sq.addJoin(join23);
    
    String[] column24 = { "IMPACTID" };
    Join join24 = new Join("WorkOrderStates", "ImpactDefinition",
        column24, column24, 1);
    sq.addJoin(join24);
    
    String[] column25 = { "REQUESTTYPEID" };
    Join join25 = new Join("WorkOrderStates", "RequestTypeDefinition",
        column25, column25, 1);
    sq.addJoin(join25);
    
    String[] column26 = { "SUBCATEGORYID" };
    Join join26 = new Join("WorkOrderStates", "SubCategoryDefinition",
        column26, column26, 1);
    sq.addJoin(join26);
    
    String[] column27 = { "ITEMID" };
    Join join27 = new Join("WorkOrderStates", "ItemDefinition",
        column27, column27, 1);
    sq.addJoin(join27);
    
    String[] column28 = { "SERVICEID" };
    Join join28 = new Join("WorkOrder", "ServiceDefinition",
        column28, column28, 1);
    sq.addJoin(join28);
    
    // The editor and the on-behalf-of user are two more aliases of AaaUser, AaaEditor and
    // AaaUser_obo, matching EditorName and OBOUserName in getColumnForOption4Call.
    Join editorJoin=new Join("WorkOrderStates", "AaaUser", new String[]{"EDITORID"}, new String[]{"USER_ID"}, "WorkOrderStates", "AaaEditor", 1);
    sq.addJoin(editorJoin);  
    sq.addSelectColumn(Column.getColumn("AaaEditor", "FIRST_NAME"));
    sq.addSelectColumn(Column.getColumn("AaaEditor", "USER_ID"));
    
    
    Join oboJoin=new Join("WorkOrder", "AaaUser", new String[]{"OBOID"}, new String[]{"USER_ID"}, "WorkOrder", "AaaUser_obo", 1);
    sq.addJoin(oboJoin);   
    sq.addSelectColumn(Column.getColumn("AaaUser_obo", "FIRST_NAME"));
    sq.addSelectColumn(Column.getColumn("AaaUser_obo", "USER_ID"));
    
    
    
    
    // Multi-value custom fields and share comments are joined on WORKORDERID. WO_Share_Comments
    // supplies TechnicianShareComments and UserShareComments.
    Join multiUDFJoin = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), column1, column1,
        1);
    sq.addJoin(multiUDFJoin);
    
    Join shareJoin=new Join("WorkOrder","WO_Share_Comments",column1,column1,1);
    sq.addJoin(shareJoin);
    
    // Every table joined above has all its columns selected, except the owner, editor, obo and
    // asset tables, which contribute only IDs and names. SiteDefinition, WorkOrder_Queue and
    // WorkOrderToAsset serve only as bridges and add no columns.
    sq.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
    sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
    sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));    
    sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), "*"));   
    sq.addSelectColumn(Column.getColumn("SDUser", "*"));
    sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
    sq.addSelectColumn(Column.getColumn("ModeDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("SLADefinition", "*"));
    sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
    sq.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("RequestTypeDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("RequestResolution", "*"));
    sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
    sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));  
    sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*")); 
    sq.addSelectColumn(Column.getColumn("SDOwner", "USERID"));
    sq.addSelectColumn(Column.getColumn("AaaOwner", "USER_ID"));
    sq.addSelectColumn(Column.getColumn("CreatedBy", "*"));
    sq.addSelectColumn(Column.getColumn("AaaOwner", "FIRST_NAME"));
    sq.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
    sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), "*"));
    sq.addSelectColumn(Column.getColumn("WO_Share_Comments", "*"));	  
    return sq;
  }
  
  /**
   * Writes one WorkOrderHistory row recording that an escalation mail went to users. The row is
   * owned by the System user and stamped with the current time. OPERATION is FR_SLA for Request_FR
   * and SLA otherwise, the same rule getUsersToNofity1 uses. DESCRIPTION is JSON holding the
   * joined names, the level and the user IDs.
   */
  public void createHistoryForEscalationNotification(Long escLevel, String escType, Vector users, Object woId) throws Exception {
  String escalationType = "SLA";
  if(escType!=null && escType.equals("Request_FR")){
    escalationType = "FR_SLA";
  }
  // The System user's ID, looked up with true as the second argument, becomes OPERATIONOWNERID.
  Long systemId = HdServiceDeskUtil.getInstance().getUserID("System",true);
  DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
  Row historyRow = new Row("WorkOrderHistory");
  
  historyRow.set("WORKORDERID",woId);
  historyRow.set("OPERATION",escalationType);
  historyRow.set("OPERATIONOWNERID",systemId);
  historyRow.set("OPERATIONTIME",System.currentTimeMillis());  
  StringBuffer sb = new StringBuffer();
  // The separator " ," goes after every name except the last, so names X and Y give "X ,Y". An
  // empty vector gives an empty string, and the row is still written. Each entry must be a Long,
  // because of the cast.
  for(int i=0; i<users.size(); i++) {
    Long uID = (Long)users.get(i);
    sb.append(HdServiceDeskUtil.getInstance().getUserName(uID));
    if(i!=users.size()-1){
      sb.append(" ,");
    }
  }
  JSONObject descriptionJson = new JSONObject();
  descriptionJson.put("MAILUSER", sb.toString());
  descriptionJson.put("LEVEL", escLevel);
  // MAILUSERID receives the Vector itself, which JSONObject stores as a JSON array of the IDs.
  descriptionJson.put("MAILUSERID", users);
  
  sb.toString();
  historyRow.set("DESCRIPTION",descriptionJson.toString());
  
  historyDO.addRow(historyRow);
  // The row goes into a freshly constructed DataObject that is added through ResourcesUtil, so
  // each call inserts a new history entry rather than updating an existing one.
  ResourcesUtil.getInstance().add(historyDO);
	}
}
