/*
 * Provides the shared steps of incoming-mail processing: working out which module and record a
 * mail threads onto from subject delimiters, notification message IDs and References headers;
 * resolving, creating, blocking or rejecting the sender as a user; parsing delimited field=value
 * pairs out of the body; checking, virus-scanning and copying attachments; and sending the notices
 * for rejected requests, stripped attachments, error-folder moves and lost mailbox connectivity.
 * Most settings are read on each call from the cached GlobalConfig or from database tables through
 * DataAccessUtil, so the methods keep no per-mail state between calls. The only shared state is
 * the single eager instance returned by getInstance and the JavaMail session its constructor
 * builds from system properties for parsing raw MIME text. Per-mail results travel through the
 * IncomingMail passed in: isValidAttachment and isVirusDetected fill its stripped-attachment map,
 * and the attachment notices read it.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.antivirus.AVScanResult;
import com.adventnet.iam.security.antivirus.VendorAV;
import com.adventnet.iam.security.antivirus.icap.ICAPVendorAV;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.mail.task.MailFetchingTask;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.SignatureRemoval;
import com.calvodex.servicedesk.security.IcapAvConfigurationImpl;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.sun.mail.imap.IMAPMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailAPI{
	/**
	 * The single shared instance is created eagerly during class initialization, which is when the
	 * private constructor sets defaultSession. Because defaultSession is declared with no
	 * initializer, the value set by the constructor is kept; static fields initialize in text
	 * order, so giving that field an initializer would overwrite the session once the constructor
	 * has run.
	 */
	private static MailAPI mailAPI = new MailAPI();
	private static Logger logger=Logger.getLogger(MailAPI.class.getName());
	/**
	 * Chunk size in bytes for both the read buffer and the BufferedInputStream that copyFile uses.
	 */
	private static int bufferSize = 1024;
	/**
	 * Used only to parse raw MIME text in getMimeMessageFromMimeContent; it is built once from the
	 * JVM system properties, so later property changes do not reach it.
	 */
	private static Session defaultSession;
	
	/**
	 * Private, so getInstance is the only way in; it runs once, from the static field initializer
	 * above.
	 */
	private MailAPI()
	{
		Properties props = System.getProperties();
		defaultSession = Session.getInstance(props);
	}
	public static MailAPI getInstance()
	{
		return mailAPI;
	}
	
	/**
	 * Converts JSON array text into a Vector holding each top-level element in order; nested
	 * arrays and objects stay as org.json values rather than being converted. If the text cannot
	 * be parsed, the error message is logged and an empty vector is returned instead of an
	 * exception.
	 */
	public Vector jsonToVector(String json)
	{
		Vector vec=new Vector();
		try
		{
			JSONArray arr=new JSONArray(json);
			for(int i=0; i < arr.length(); i++)
			{
				vec.add(arr.get(i));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception occured while converting JSONObject to vector::",e.getMessage());
		}
		return vec;
	}
	/**
	 * Finds which module a subject refers to by the earliest module delimiter in it. Each
	 * ModuleDelimiter row matched by baseCri contributes the base delimiter followed by its own
	 * delimiter, and the position of its first occurrence is stored against that module. Example
	 * with base "##" and rows Change "CH" and Request "RE": "Re: ##CH-5## and ##RE-3##" finds
	 * "##CH" at index 4 and "##RE" later, so Change is returned. Returns null when no delimiter
	 * occurs; a null subject throws NullPointerException.
	 */
	public String getModuleFromTitle(String subject) throws Exception
	{
		HashMap moduleMap = new HashMap();
		String baseDelimiter=DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		String module = null;
		DataObject delimiterDO=DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria)null);
		Criteria baseCri=new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"),"BaseDelimiter",1);
		Iterator itr = delimiterDO.getRows("ModuleDelimiter",baseCri);
		while(itr.hasNext())
		{
    		Row delimiterRow = (Row)itr.next();
    		String mod = (String)delimiterRow.get("MODULE");
    		String delimiter = (String)delimiterRow.get("DELIMITER");
    		// Every candidate is prefixed with the base delimiter, so a module delimiter standing
    		// alone in the subject does not count.
    		delimiter=baseDelimiter + delimiter;
    		if(subject.contains(delimiter))
			{
    			int moduleIndex = 0;
    			if(subject.indexOf(delimiter) != -1)
    	  		{
    				moduleIndex = subject.indexOf(delimiter);
    				// Keyed by position: if two delimiters start at the same index, the row read
    				// later replaces the earlier one.
    				moduleMap.put(moduleIndex, mod);
    			}
    		}
    	}
		// TreeMap orders the Integer positions ascending, so its first entry is the earliest match
		// in the subject.
		Map sortedMap = new TreeMap(moduleMap);
        Set set2 = sortedMap.entrySet();
        Iterator iterator2 = set2.iterator();
        if (iterator2.hasNext()) 
        {
        	Map.Entry me2 = (Map.Entry)iterator2.next();
	        module = me2.getValue().toString();
	        return module;
    	}
		return module;
	}

	/**
	 * Returns the IDs of non-deleted queues that have any of the given To, Cc or Bcc addresses
	 * configured as a queue email. Each argument is a comma-separated list split as is, without
	 * trimming, so an entry after ", " is looked up with its leading space. All three arguments
	 * must be non-null; an empty string yields one empty entry. The result is empty when nothing
	 * matches.
	 */
	public ArrayList<Long> getQueueIdsForEmail(String toAddress, String ccAddress, String bccAddress) throws Exception
	{
		ArrayList<Long> vect = new ArrayList<Long>();
		String[] string_to = toAddress.split(",");
		String[] string_cc = ccAddress.split(",");
		String[] string_bcc = bccAddress.split(",");
		
		Criteria crit1 = new Criteria(new Column("Queue_Email", "EMAIL"),string_to, 8, false);
		Criteria crit2 = new Criteria(new Column("Queue_Email", "EMAIL"),string_cc, 8, false);
		Criteria crit3 = new Criteria(new Column("Queue_Email", "EMAIL"),string_bcc, 8, false);
		
		// The three address lists are ORed, so a match in any one header is enough.
		Criteria criteria = crit3.or(crit2.or(crit1));
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Queue_Email"));
		// Grouping by QUEUEID with maximum() on every selected column yields one row per queue
		// even when several of its addresses appear in the mail; the aliases keep the column names
		// that are read back below.
		Column col1= new Column("Queue_Email", "QUEUEEMAILID").maximum();
		col1.setColumnName("QUEUEEMAILID");
		col1.setColumnAlias("QUEUEEMAILID");
		col1.setTableAlias("Queue_Email");
		Column col2= new Column("Queue_Email", "QUEUEID").maximum();
		col2.setColumnName("QUEUEID");
		col2.setColumnAlias("QUEUEID");
		col2.setTableAlias("Queue_Email");
		Column col3= new Column("Queue_Email", "EMAIL").maximum();
		col3.setColumnName("EMAIL");
		col3.setColumnAlias("EMAIL");
		col3.setTableAlias("Queue_Email");
		sql.addSelectColumn(col1);
		sql.addSelectColumn(col2);
		sql.addSelectColumn(col3);
		sql.addGroupByColumn(new Column("Queue_Email", "QUEUEID"));
		// The join to QueueDefinition is what lets the ISDELETED criteria below drop queues marked
		// deleted.
		Join join = new Join("Queue_Email", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
		sql.addJoin(join);
		criteria = criteria.and( new Criteria(Column.getColumn("QueueDefinition","ISDELETED"), false ,  0 ));
		sql.setCriteria(criteria);
		// Only the generated SQL text is logged, at FINE level.
		logger.log(Level.FINE,"Select Query is : {0}",RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject queue_do = DataAccessUtil.getInstance().get(sql);
				
		if ( queue_do != null && queue_do.containsTable("Queue_Email") )
		{
			Iterator iter = queue_do.getRows("Queue_Email");
			while( iter.hasNext() )
			{
				Row row = (Row) iter.next();
				vect.add((Long) row.get("QUEUEID"));
			}
		}
		logger.log(Level.INFO,"Queue vector to be returned is {0}",vect);
		return vect;
	}
	
	public boolean isNotificationMail(String messageID, Long sentDate) throws Exception{
		
		return MailUtilities.getInstance().isNotificationMail(messageID, sentDate);
	}
	
	/**
	 * Reports whether fromAddress is already taken by an existing user, first as a contact email
	 * linked to a user and then as a login name that has a user. Returns false only when neither
	 * lookup finds one; any exception is logged and answered with true, the same answer as an
	 * existing user.
	 */
	public boolean checkContactDetailsForHandleRequesterAdditionInConsole(String fromAddress){
		// In case of checking the contact details, we use this function also to check for Requester's LOGIN details
		
		Long userID = null;
		Long contactId = null;
		
		Long loginId=null;
		
		
		SelectQueryImpl sqImp2= new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        Join join = new Join("AaaUserContactInfo","AaaContactInfo",new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 2);
        sqImp2.addJoin(join);
        Column column2      = Column.getColumn("AaaContactInfo", "CONTACTINFO_ID");
        sqImp2.addSelectColumn(column2);
        Column column3      = Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID");
        sqImp2.addSelectColumn(column3);
        Column column4      = Column.getColumn("AaaUserContactInfo", "USER_ID");
        sqImp2.addSelectColumn(column4); 
        Column column = Column.getColumn("AaaContactInfo", "EMAILID");
        Criteria criteria = new Criteria(column, fromAddress, 2, false);
        sqImp2.setCriteria(criteria);
        logger.log(Level.FINE, "Select Query in handleRequesterAdditionInConsole for identifying contactinfo---> {0}",sqImp2);
		
		DataObject dataobject2 = null; 
		try
		{
			dataobject2 = DataAccessUtil.getInstance().get(sqImp2);
			// Only the first row of each table is examined; a non-null AaaUserContactInfo row is
			// enough to treat the address as belonging to a user.
			Row row2  = dataobject2.getRow("AaaContactInfo");
            Row row4  = dataobject2.getRow("AaaUserContactInfo");
           	if(row4 != null)
        	{
           		userID = (Long) row4.get("USER_ID");
        		contactId = (Long) row2.get("CONTACTINFO_ID");
           		logger.log(Level.INFO,"Returning from the Requester Addition In Console since the mailid  already exists as EMAIL_ID for another user: {0}",userID);
        		
				return true;
        	}
           	
           	//This code is for not allowing login name duplicates
           	
           	logger.log(Level.INFO,"FFF Getting the contactId in handleRequesterAdditionInConsole through login name..");
           	// Second check, on the address used as a login name; a login with no USER_ID still
           	// counts as free.
           	Column col1 = Column.getColumn("AaaLogin", "NAME");
           	Criteria crit1 = new Criteria(col1, fromAddress, 2, false);
           	loginId = (Long)DBUtilities.getInstance().getResultObject("AaaLogin", crit1, "LOGIN_ID");
           	
           	if(loginId != null){
           		crit1=new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), loginId, 0);
           		
           		userID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin", crit1, "USER_ID");
           		if(userID!=null){
           			logger.log(Level.INFO,"Returning from the Requester Addition In Console since the mailid  already exists as LOGIN_ID for another user : {0}",userID);
					return true;
           		}
           		else{
					return false;
           		}
           	}
           	else{
           		return false;
           	}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"FFF Error in getting contactId of requester",e);
			return true;
		}		
	}
	
	/**
	 * Resolves the sender to a user: first by email through getUserIdForMail, then by a login name
	 * equal to the address. A user found either way is turned back into null when
	 * MDHUsers.isPortalUser is false for them, so callers see null both for unknown senders and
	 * for users failing that check.
	 */
	public Long getExistingUserId(String fromAddress) throws Exception{
		Long userID = null;
		
		userID = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
		if(userID == null){
			Column col1 = Column.getColumn("AaaLogin", "NAME");
    		Criteria crit1 = new Criteria(col1, fromAddress, 2, false);
    		userID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin", crit1, "USER_ID");
		}
		
		if(userID != null && !MDHUsers.getInstance().isPortalUser(userID)){
			userID = null;
		}
		return userID;
		
	}
	
	/**
	 * Creates a requester from a mail sender by building the JSON input that
	 * UserAPIUtil.importNewUserInSchedule takes and returning the user ID it gives back. The
	 * display name goes through getSendersName first. Login name and password are included only
	 * when dynamic user login is enabled. In MSP or SCP mode the account, sub-account or
	 * department is attached, and the requester-approval setting can mark the user UNAPPROVED,
	 * which also removes the login fields.
	 */
	public Long addNewUserFromMail(String fromAddress, String sendersName, Long accountID) throws Exception
	{
		logger.log(Level.INFO,"FFF Getting the contactId through login name..");
		Long userID = null;
		sendersName = getSendersName(fromAddress, sendersName);
		boolean addLogin = true;
        // With dynamic user login off, the user is created without login_name and password.
        if(!ServiceDeskUtil.getInstance().isDynamicUserLoginEnabled())
        {
            addLogin = false;
        }
        JSONObject userInputData = new JSONObject();
        userInputData.put("name", sendersName);
        userInputData.put("email_id", fromAddress);
        String userPwd = null;
        if(addLogin){
            userInputData.put("login_name", fromAddress);
            userPwd = ServiceDeskUtil.getInstance().getUserPassword();
            userInputData.put("password", userPwd);
        }
       
        // Organisation placement applies only in MSP or SCP mode, and only when an account was
        // resolved by the caller.
        if(ServiceDeskUtil.isMSPOrSCP()){
        	if(accountID != null){
	        	// With an MSP license the user goes into the unassigned department of the
	        	// account's default site instead of onto the account directly.
	        	if( ServiceDeskUtil.isMSPLicense() ){
	        		Long siteID = MSPFactory.getAccountUtil().getDefaultSiteForAccount(accountID);
	        		logger.log(Level.INFO,"addUserThroEmail:accountID : {0}, siteID : {1} ", new Object[] {accountID,siteID});
					Long departmentId = MSPFactory.getMSPDeskUtil().getUnassignedDepartmentForSite(siteID);
					logger.log(Level.INFO,"addUserThroEmail:department : {0}", departmentId);
					JSONObject departmentJSON = new JSONObject();
					departmentJSON.put("id", departmentId);
					userInputData.put("department", departmentJSON);
	        	}
		        else if(MSPFactory.getAccountUtil().isSubAccount(accountID)){
		        	JSONObject subAccountJSON = new JSONObject();
		        	subAccountJSON.put("id", accountID);
		        	userInputData.put("subaccount", subAccountJSON);
			    }
	       	 	else{
	       		 	JSONObject accountJSON = new JSONObject();
	       		 	accountJSON.put("id", accountID);
	       		 	userInputData.put("account", accountJSON);
	       	 	} 
	       }
	        
	        // DEFAULT_REQUESTER_APPROVAL 1 marks every new user UNAPPROVED, 2 marks only users
	        // with no account UNAPPROVED, and 0 or any other number adds no status. Example: value
	        // "2" with accountID null gives UNAPPROVED, while with accountID 7 no status is set. A
	        // non-numeric value throws NumberFormatException from Long.valueOf.
	        String requesterApprovalStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW");
	        if(requesterApprovalStr != null){
	        	Long requesterApproval = Long.valueOf(requesterApprovalStr);
		        // The Long is unboxed against the int literals, so these are numeric comparisons
		        // rather than reference checks.
		        if( requesterApproval != 0 && ((requesterApproval == 1) || ((requesterApproval == 2) && (accountID == null))) ){
					userInputData.put("org_user_status", "UNAPPROVED");
					// An unapproved user is created without login credentials.
					userInputData.remove("login_name");
					userInputData.remove("password");
				}
	        }
        }
        
        // Tags the import as coming from mail processing.
        userInputData.put("dataFrom", "MailAPI");
		userID = UserAPIUtil.getInstance().importNewUserInSchedule(userInputData);
		
        // The account auto-association notice goes out only for a created MSP or SCP user placed
        // under an account and not UNAPPROVED, and only when AutoAssignNotification is enabled.
        if (ServiceDeskUtil.isMSPOrSCP() && userID != null && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoAssignNotification", "Enabled") && accountID != null && !"UNAPPROVED".equals(userInputData.optString("org_user_status")) )
        {
        	NotificationStringParser.getInstance().notifyRequesterAccountAutoAssociation(userInputData);
        }

		logger.log(Level.INFO,"FFF userID : {0}",userID);
		
		return userID;		
	}
	
	/**
	 * Always creates a new user through addNewUserFromMail and returns its ID. In MSP or SCP mode
	 * the account is resolved first, trying in order the support address in toAddress (MSP license
	 * only), the requester's configured domain, and a queue address in toAddress; the first
	 * non-null result is used and null means no account.
	 */
	public Long getAddedUserID(String fromAddress,String toAddress,String sendersName) throws Exception
	{
		Long userID= null;
		boolean contactAvailable=false;
		if(ServiceDeskUtil.isIT360){
			contactAvailable=MailAPI.getInstance().checkContactDetailsForHandleRequesterAdditionInConsole(fromAddress);
			logger.log(Level.INFO," ::::::contactAvailable ::::::: {0}",contactAvailable);
			
		}
		if(ServiceDeskUtil.isMSPOrSCP())
		{
			Long accountID = null;
			if(ServiceDeskUtil.isMSPLicense()){
				accountID = MSPFactory.getMSPDeskUtil().getAccountIdForEmailAddresses(toAddress);
				logger.log(Level.INFO,"accountID obtained using support e-mail address is {0}",accountID);
			}
			if( accountID == null ){
				accountID = MSPFactory.getMSPDeskUtil().getAccountIdForRequester(fromAddress);
				logger.log(Level.INFO,"accountID obtained using configured domain is {0}",accountID);
			}
			if( accountID == null )
			{
				accountID  = MSPFactory.getMSPDeskUtil().getAccountIdFromQueueMail(toAddress);//If toAddress contains queue mail address, then use that mail related account
				logger.log(Level.INFO,"accountID obtained using Queue mail is {0}",accountID);	
			}
			userID = MailAPI.getInstance().addNewUserFromMail(fromAddress,sendersName,accountID);
		}
		else
		{
			userID = MailAPI.getInstance().addNewUserFromMail(fromAddress,sendersName,null);			
		}
		return userID;
	}
	
	
	/**
	 * Reads Accept_Email_From_New_User from the cached GlobalConfig. Returns false only when the
	 * row exists and its value is not "true" in any case, a null value included; a missing row
	 * means mail from new senders is accepted.
	 */
	public boolean processEmailFromNewUser() throws Exception
	{
		DataObject dobj=HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EmailParsing",2,false);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Accept_Email_From_New_User",2,false);
    			
		c1 = c1.and(c2);
		Row row=dobj.getRow("GlobalConfig",c1);
		if(row!=null)
		{
			if ( !("true".equalsIgnoreCase((String) row.get("PARAMVALUE")) ) )
			{
				return false;
		    }
	    }
        return true;
        
    }
	
	/**
	 * Chooses a display name for a sender. A null name becomes the whole address; "Not Provided"
	 * in any case becomes the local part before "@"; an address without "@" leaves "Not Provided"
	 * as it was. Any other name is returned unchanged.
	 */
	public String getSendersName(String fromAddress, String sendersName)
	{
		if(sendersName==null)
		{
			sendersName = fromAddress;
	    }
		else if(sendersName!= null && sendersName.equalsIgnoreCase("Not Provided"))
	    {
	    	int index= fromAddress.indexOf("@");
	        if(index!=-1)
	        {
	        	sendersName =fromAddress.substring(0,index);	
	        }
	    }
		return sendersName;
	}
	
	/**
	 * True only when the EMAIL_PARSER IS_ENABLED row exists and its value is "true" ignoring case;
	 * a missing, blank or other value gives false.
	 */
	public boolean emailParserEnabled() throws Exception {
		boolean parserEnabled = false;
		
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMAIL_PARSER",2,false);
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"IS_ENABLED",2,false);
		crit = crit.and(crit1);
		DataObject dobj=HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Row row=dobj.getRow("GlobalConfig",crit);
		if(row!=null)
		{
			 String parse = (String) row.get("PARAMVALUE");
			 if( parse!=null && !"".equals(parse.trim()) )
			 {
				Boolean bool = Boolean.valueOf(parse);
				parserEnabled = bool;
			 }
		}
		return parserEnabled;
	}
	
	/**
	 * Returns the configured parser subject marker as stored, or null when no row exists;
	 * isSubjectContainsString uses it.
	 */
	public String getSubjectString() throws Exception
	{
		String subjectString = null;
		
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMAIL_PARSER",2,false);
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMAIL_PARSER_SUBJECT_ID",2,false);
		crit = crit.and(crit1);
		DataObject dobj=HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Row row=dobj.getRow("GlobalConfig",crit);
		if(row!=null)
		{
			 subjectString = (String) row.get("PARAMVALUE");
		}
	    return subjectString;
	}
	
	/**
	 * Case-insensitive substring test of the configured marker against the subject; false when
	 * either is null or blank. The marker is trimmed only for the blank check, so a marker stored
	 * with surrounding spaces must match with those spaces.
	 */
	public boolean isSubjectContainsString(String subject) throws Exception
	{
		
		boolean contains = false;
		String subjectString = getSubjectString();
		if(subject!= null && !"".equals(subject.trim()) && subjectString!=null && !"".equals(subjectString.trim()) )
		{
			subject = subject.toLowerCase();
		  	subjectString = subjectString.toLowerCase();
		  	int index = subject.indexOf(subjectString);
		  	if(index > -1)
		  	{
		  		contains = true;
		     }
		}
		logger.log(Level.INFO, "Subject contains parse string : {0}",contains);
		return contains;
	}

	public Properties getMailProperties(String contentStr) throws Exception
	{
		Properties prop = new Properties();
		
		contentStr = contentStr.trim();
	  	int length = contentStr.length();
	  	int i = -1;
	  	int i0 = -1;
	  	int i1 = -1;
		String field = null;
		String value = null;
		// The delimiter must be configured: a null parse string fails at length() with
		// NullPointerException.
		String parseId = getParseString();
		String equal = "=";
		int parseIdLen = parseId.length();
		
		// i is the start of the current opening delimiter; the loop ends when no delimiter is
		// left.
		i= contentStr.indexOf(parseId);
		while (i != -1)
	  	{
			// i0 is the first "=" after the opening delimiter; with none left, nothing more can be
			// parsed.
			i0 = contentStr.indexOf(equal, i + parseIdLen);
	    	if(i0 == -1) 
				break;
			// If another delimiter comes before that "=", the current one has no field of its own
			// and scanning restarts there. Example: in "@@ note @@STATUS=Open@@" the "=" is at 16
			// and the next "@@" at 8, so i moves to 8. With no further delimiter iNewTag is -1,
			// below i0, so i becomes -1 and the loop ends, as a value would have no closing
			// delimiter anyway.
			int iNewTag = contentStr.indexOf(parseId,i+parseIdLen);
				if (iNewTag < i0)
				{ 
					i = iNewTag;
					continue; 
				}
				i1 = -1;
	    	if(i0>= i+parseIdLen)
	    	{	
	    		field = contentStr.substring(i+parseIdLen, i0);
				if(field!=null)
	    		{
	    			field = field.trim();
					
				}
				// An empty field name skips the pair: i1 is set to i so the next search starts
				// just after this opening delimiter.
				if(!field.equals(""))
				{
		    		// i1 is the closing delimiter; without one, parsing stops.
		    		i1 = contentStr.indexOf(parseId,i0);
		    		if(i1 == -1) 
		    			break;
		    		// The value is the text between "=" and the closing delimiter, trimmed; an
		    		// empty value stores nothing, but parsing still resumes after the closing
		    		// delimiter.
		    		value = contentStr.substring(i0+1, i1);
		    		if(value!=null)
		    			value = value.trim();
		    		
		    		if(!value.equals(""))
		      		{
		    			// Values pass through getUnHTMLTrimmedString with 3500 as the limit before
		    			// being stored.
		    			value = StringUtil.getInstance().getUnHTMLTrimmedString(value, 3500);
		    			// Field names compare ignoring case, so "requestid" and "RequestId" both
		    			// land here.
		    			if ( field.equalsIgnoreCase("REQUESTID") )
		    			{
		    				// The request ID is resolved with checkParentRequest and stored as
		    				// workOrderID only when that gives a non-null ID; a non-numeric value
		    				// is logged and skipped.
		    				try{
			    				Long woId = new Long(value);
								woId = WorkOrderUtil.getInstance().checkParentRequest(woId);
								if(woId != null){
									prop.put("workOrderID",woId.toString());
								}
		    				}
		    				catch(Exception e){
		    					logger.log(Level.SEVERE,"Exception while trying to get parent id for the request id",e);
		    				}
							
		    				
		    			}		
		    			else if (field.equalsIgnoreCase("OPERATION"))
		    				prop.put("operation",value);		    				
		    			else if (field.equalsIgnoreCase("CATEGORY"))
		    				prop.put("category",value);
		    			else if (field.equalsIgnoreCase("SUBCATEGORY"))
		    				prop.put("subcategory",value);
		    			else if (field.equalsIgnoreCase("ITEM"))
		    				prop.put("item",value);
		    			else if (field.equalsIgnoreCase("STATUS"))
		    				prop.put("status",value);
		    			else if (field.equalsIgnoreCase("LEVEL"))
		    				prop.put("level",value);
		    			else if (field.equalsIgnoreCase("MODE"))
		    				prop.put("mode",value);
		     			else if (field.equalsIgnoreCase("PRIORITY"))
		    				prop.put("priority",value);
		    			else if (field.equalsIgnoreCase("URGENCY"))
		    				prop.put("urgency",value);
		     			else if (field.equalsIgnoreCase("IMPACT"))
		    				prop.put("impact",value);
		     			else if (field.equalsIgnoreCase("IMPACTDETAILS"))
		    				prop.put("impactDetails",value);
		     			else if (field.equalsIgnoreCase("GROUP"))
		    				prop.put("group",value);
		     			else if ( field.equalsIgnoreCase("TECHNICIAN") )
		    				prop.put("technician",value);
		     			else if ( field.equalsIgnoreCase("TECHNICIANEMAIL") )
		    				prop.put("technicianemail",value);
		     			else if (field.equalsIgnoreCase("REQUESTER"))
		    				prop.put("requester",value);
		     			else if (field.equalsIgnoreCase("REQUESTEREMAIL"))
		    				prop.put("requesteremail",value);
		    			else if ( field.equalsIgnoreCase("REQUESTTEMPLATE") )
		    				prop.put("reqtemplate",value);
		    			else if (field.equalsIgnoreCase("REQUESTTYPE"))
		    				prop.put("requesttype",value);
		    			else if (field.equalsIgnoreCase("SITE"))
		    				prop.put("site",value);
		    			else if (field.equalsIgnoreCase("ASSET"))
		    				prop.put("asset",value);
		    			else if (field.equalsIgnoreCase("RESOLUTION")) {
		    				// Only the resolution has &lt; and &gt; turned back into < and > here.
		    				String resolution = value;
		    				resolution = resolution.replaceAll("&lt;","<") ;
		    				resolution = resolution.replaceAll("&gt;",">") ;
		    				prop.put ( "resolution",resolution );
		    			}
		    			else if ( field.equalsIgnoreCase("MEMO") )
		    				prop.put("memo",value);
		    			else if ( field.equalsIgnoreCase("CLOSECOMMENT") )
		    				prop.put("closecomment",value);
		    			else if ( field.equalsIgnoreCase("closeAccepted"))
		    				prop.put("closeaccepted",value);
		    			else if ( field.equalsIgnoreCase("FCR"))
		    				prop.put("fcr",value);
		    			//SCP Specific parsing details
		    			else if(ServiceDeskUtil.isSCPLicense() && "contact".equalsIgnoreCase(field)) {
		    				// This and the product and support-rep aliases below apply only under
		    				// an SCP license; without one those fields fall through to the final
		    				// else and are stored under their own names.
		    				prop.put("requester",value);
		    			} else if(ServiceDeskUtil.isSCPLicense() && "contactemail".equalsIgnoreCase(field)) {
		    				prop.put("requesteremail",value);
		    			} else if(field.equalsIgnoreCase("interestedParty")) {
		    				// interestedParty may arrive as HTML mailto links, which are reduced
		    				// to a comma-separated address list.
		    				value = removeHTMLInMailAddress(value);
		    				logger.log(Level.FINE, "The returned emailcc value : {0}",value);
		    				prop.put("interestedParty", value);
		    			} else if(field.equalsIgnoreCase("Account")) {
		    				prop.put("account",value);
		    			//SCP Specific parsing details
		    			} else if(ServiceDeskUtil.isSCPLicense() && "product".equalsIgnoreCase(field)) {
		    				prop.put("product",value);
		    			} else if(ServiceDeskUtil.isSCPLicense() && "SUPPORTREP".equalsIgnoreCase(field)) {
		    				prop.put("technician",value);
		    			} else if(ServiceDeskUtil.isSCPLicense() && "SUPPORTREPEMAIL".equalsIgnoreCase(field)) {
		    				prop.put("technicianemail",value);		
		    			} 
		    			else
		    			{
		    				// Unknown fields are stored under the name exactly as written in the
		    				// mail, keeping its case.
		    				prop.put(field,value);
		    			}
		    		}
				}
				else
				{
					i1=i;
				}
	    	}	    		
	    	// The next opening delimiter is searched after the closing delimiter i1, so the
	    	// closing one is never reused as an opener.
	    	i= contentStr.indexOf(parseId,i1+parseIdLen);
		}
		logger.log(Level.FINE, "Props parsed from Email : {0}",prop);
	    return prop;
	}
	
	/**
	 * Returns the EMAIL_PARSER_DELIMITER setting, or null when it is not configured.
	 */
	public String getParseString() throws Exception
	{
		String parseString = null;
		
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMAIL_PARSER",2,false);
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMAIL_PARSER_DELIMITER",2,false);
		crit = crit.and(crit1);
		DataObject dobj=HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Row row=dobj.getRow("GlobalConfig",crit);
		if(row!=null)
		{
			 parseString = (String) row.get("PARAMVALUE");
		}
	    return parseString;
	}
	
	
	/**
	 * Builds the relative folder for a record's attachments: ../fileAttachments, then the helpdesk
	 * ID when the thread is on a non-default helpdesk, then the module, then the creation month
	 * formatted "MMMyyyy" in the US locale, then the record ID. Example for Request record 42 on
	 * the default helpdesk: ../fileAttachments/Request/<MMMyyyy>/42 with the platform's separator.
	 * The month comes from crTime in the JVM's default time zone, and both crTime and woID must be
	 * non-null.
	 */
	public String getTargetPath(Long crTime,Long woID,String module)
	{
		Date dt=new Date(crTime);
	  	logger.log(Level.INFO,"MPWOUTIL : dt : {0}",dt);	
	  	SimpleDateFormat sd= new SimpleDateFormat("MMMyyyy", Locale.US);
	  	String date= sd.format(dt);
	  	logger.log(Level.INFO,"MPWOUTIL : date : {0}",date);
	  	
	  	// The helpdesk segment is added only when the thread-local helpdesk ID is non-null, at
	  	// least 0 and not the default helpdesk; otherwise the path has no such segment.
	  	String portalBasedPath = (MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() >= 0 && !(MDHSettings.getInstance().getDefaultHelpdeskId().equals(MDHThreadLocal.getHelpdesk()))) ? MDHThreadLocal.getHelpdesk() + File.separator : "";
	  	String appHome  = ".." + File.separator+"fileAttachments" + File.separator+ portalBasedPath + module+ File.separator + date + File.separator + woID.toString();
	  	logger.log(Level.INFO,"MPWOUTIL : targetPath : {0}",appHome);
	  	return appHome;
	}
	
	/**
	 * Copies fromloc to toloc in bufferSize chunks, but only when both paths resolve inside the
	 * inline-image or attachment roots; otherwise it logs and returns without copying. A
	 * password-protected zip at fromloc is first unzipped through AttachmentUtil, and when that
	 * succeeds the file at fromloc is deleted after the copy. Errors while copying are logged
	 * rather than thrown.
	 */
	public void copyFile(String fromloc,String toloc) throws Exception {
		if (isDebuggerEnabled()) {
			logger.log(Level.INFO, "fromloc : {0}  toloc : {1}", new Object[] { fromloc, toloc });
		}
		// Both paths are checked together; one path outside the allowed roots stops the copy.
		if (!isAllowedAttachmentInlineImagesPath(fromloc, toloc)) {
			logger.log(Level.INFO, "fromloc : {0}  toloc : {1}", new Object[] { fromloc, toloc });
			logger.log(Level.INFO, "Either fromloc or toloc is invalid. So, filecopy not allowed");
			return;
		}

		int c = 0, br = 0;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		boolean isSecureFileExist = false;
		try {
			if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(fromloc)){
			// The relative attachment path is formed by cutting the configured attachment path off
			// the front of fromloc and prefixing "..", which assumes fromloc begins with that
			// path.
			String attachPath = ".." + fromloc.substring(ServiceDeskUtil.getInstance().getAttachmentPath().length());
			Long authID = AttachmentUtil.getInstance().getAuthenticationIDForMailAttachments(attachPath);
			if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(fromloc, authID)) {
				isSecureFileExist = true;
			}
			}
			
			// The output file is opened first, so toloc is created or truncated before the source
			// is read.
			fos = new FileOutputStream(toloc);
			fis = new FileInputStream(fromloc);
			bis = new BufferedInputStream(fis, bufferSize);
			byte bufr[] = new byte[bufferSize];
			// Writes only the c bytes actually read, since the last chunk is usually shorter than
			// the buffer.
			while ((c = bis.read(bufr, 0, bufferSize)) != -1) {
				fos.write(bufr, 0, c);
				br += c;
			}
			fos.close();
			bis.close();
			fis.close();

			logger.log(Level.INFO, "copied file successfully!");
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error while copying file.",e);
		}
		finally {
			// Closing again here covers the path where an exception skipped the closes above; an
			// IOException from these closes reaches the caller.
			if (fos != null) {
				fos.close();
			}
			if (fis != null) {
				fis.close();
			}
			if (bis != null) {
				bis.close();
			}
			// The source is deleted whenever unzipping succeeded, whether or not the copy itself
			// did.
			if (isSecureFileExist) {
				AttachmentUtil.getInstance().deleteAttachmentFile(fromloc);
			}
		}
	}

	/**
	 * Checks that every given path, after canonicalization resolves ".." and symbolic links,
	 * starts with one of three roots: rootDir/inlineimages, rootDir/fileAttachments, or
	 * fileAttachments under the configured attachment path. The first path outside them returns
	 * false at once; no paths, or a failure while resolving the roots, also gives false.
	 */
	private boolean isAllowedAttachmentInlineImagesPath(String... path) {
		boolean isValid = false;
		if (path != null && path.length > 0) {
			try {
				String rootDir = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
				String inlineImagesPath = rootDir + File.separator + "inlineimages";
				String localAttachmentPath = rootDir + File.separator + "fileAttachments";
				String networkAttachmentPath = new File(ServiceDeskUtil.getInstance().getAttachmentPath())
						.getCanonicalPath() + File.separator + "fileAttachments";

				logger.log(Level.INFO, "inlineImagesPath :: " + inlineImagesPath + " localAttachmentPath :: "
						+ localAttachmentPath + " networkAttachmentPath :: " + networkAttachmentPath);
				for (String s : path) {
					s = new File(s).getCanonicalPath();
					logger.log(Level.INFO, "Path - value :: " + s);
					if (!(s.startsWith(inlineImagesPath) || s.startsWith(localAttachmentPath) || s.startsWith(networkAttachmentPath))) {
						isValid = false;
						return isValid;
					}
					isValid = true;
				}
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return isValid;
	}

	/**
	 * Reduces HTML holding mailto links to a comma-separated address list. Each address runs from
	 * just after "mailto:" to the nearest double or single quote, and an address already in the
	 * buffer is not added again. Example: links to "a@x", "b@x" and "a@x" again give "a@x,b@x".
	 * Text with no "mailto:", null, or a link with no closing quote comes back unchanged.
	 */
	public String removeHTMLInMailAddress(String mailString){
		
		try{
			String match = "mailto:"; //Collect the addresses of the mailto: links, separated by comma
			logger.log(Level.FINE, "The mail id string which have the html content : "+mailString);
			int indx = -1;
			if(mailString != null){
				indx = mailString.indexOf(match);
				if(indx ==-1){
					return mailString;
				}
			}
			int endIndx = -1;
			
			StringBuffer sbuff = new StringBuffer();
			String remaining = mailString;
			
			while(indx != -1){
				// indx is relative to remaining, which is cut on each pass, so each search
				// continues from the text after the previous "mailto:".
				indx = indx+ match.length();
				remaining = remaining.substring(indx);
				endIndx = remaining.indexOf("\"");
				int endIndx1 = remaining.indexOf("'");
				// When both quote kinds occur, the earlier one ends the address; when only one
				// occurs, that one is used.
				if( endIndx != -1 && endIndx1 != -1 ){
					endIndx = endIndx < endIndx1 ? endIndx : endIndx1 ; //handle different quote types
				}
				else
					if( endIndx == -1 ){
						endIndx = endIndx1;
					}
				String mail = remaining.substring(0,endIndx);
				logger.log(Level.FINE, "Email String and Index {0} {1}",new Object[]{mail,endIndx});
				if(sbuff.indexOf(mail) == -1 )   //Don't allow repeated occurrence of the same mail
					sbuff.append(mail+",");
				indx = remaining.indexOf(match);
				logger.log(Level.FINE, "Next indx : {0}",indx);
			}
			String mailIds = sbuff.toString();
			// Drops the trailing comma; if this or any step above throws, the catch returns the
			// input string.
			mailIds = mailIds.substring(0,mailIds.lastIndexOf(","));
			logger.log(Level.FINE, "The returned mail ids from the html mail string is : {0}",mailIds);
			return mailIds;
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception while getting the mail ids from the html mail string. Hence returning the original string");
			return mailString;
		}
	}
	
	/**
	 * Looks up the notifications that sent replyID and messageID, searching Notification first and
	 * then ReleaseNotification; the first table with any match supplies the answer and the other
	 * is not read. The map may hold replyid_notifId, messageid_notifId and notificationtype, each
	 * only when a matching row exists. Errors are printed and whatever was collected is returned,
	 * an empty map when nothing matched.
	 */
	public HashMap getNotificationId(String replyID,String messageID){
		HashMap notifIDMap = new HashMap();
		ArrayList idList = new ArrayList();
		if(replyID!=null)
		{
			idList.add(replyID);
		}
		if(messageID!=null)
		{
			idList.add(messageID);
		}
		String[] moduleNotificationTables = {"Notification","ReleaseNotification"};
		try
		{
			for(int i=0;i<moduleNotificationTables.length;i++)
			{
				Criteria crit = new Criteria(Column.getColumn(moduleNotificationTables[i],"MESSAGEID"),idList.toArray(),8,false);
				DataObject notifyDO = DataAccessUtil.getInstance().get(moduleNotificationTables[i], crit);
				logger.log(Level.FINE,"notifiction do using messageid and replyid::{0}",new Object[]{notifyDO});
				if(!notifyDO.isEmpty())
				{
					Criteria crit1 = new Criteria(Column.getColumn(moduleNotificationTables[i],"MESSAGEID"),replyID,0);
					Criteria crit2 = new Criteria(Column.getColumn(moduleNotificationTables[i],"MESSAGEID"),messageID,0);
					
					Row replyIdRow = notifyDO.getRow(moduleNotificationTables[i], crit1);
					logger.log(Level.INFO,"replyidrow::"+replyIdRow);
					if(replyIdRow != null)
					{ 
						notifIDMap.put("replyid_notifId", replyIdRow.get("NOTIFICATIONID"));
					}
					
					Row messageIdRow = notifyDO.getRow(moduleNotificationTables[i], crit2);
					logger.log(Level.INFO,"messageidrow::"+messageIdRow);
					// A contract notification found by messageID is dropped here, so it never
					// supplies messageid_notifId.
					messageIdRow = createNotificationAsEntity(messageIdRow);
					if(messageIdRow != null)
					{ 
						notifIDMap.put("messageid_notifId", messageIdRow.get("NOTIFICATIONID"));
					}
					
					Criteria crit3 = crit1.or(crit2);
					// notificationtype comes from whichever row of either ID the data object
					// returns first, a contract notification included.
					Row notificationTypeRow = notifyDO.getRow(moduleNotificationTables[i], crit3);
					if(notificationTypeRow != null)
					{ 
						notifIDMap.put("notificationtype", notificationTypeRow.get("NOTIFICATIONTYPE"));
					}
					logger.log(Level.INFO,"hashmap with notificationid::{0}",new Object[]{notifIDMap});
					return notifIDMap;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return notifIDMap;
	
	}
	
	/**
	 * Returns null for a row whose NOTIFICATIONTYPE is Contract_Notification, ignoring case, and
	 * the row unchanged otherwise, null included.
	 */
	private Row createNotificationAsEntity(Row messIdRow){
		if(messIdRow != null){
			String notifyType = (String) messIdRow.getString("NOTIFICATIONTYPE");
			if("Contract_Notification".equalsIgnoreCase(notifyType)){
				return null;
			}
		}
		return messIdRow;
	}
	
	/**
	 * Finds the module linked to a notification by checking the Notify_WorkOrder, Notify_Change
	 * and Notify_Release tables and returning Request, Change or Release for the first table
	 * holding the ID, or null if none does. The tables are visited in HashMap key order, which the
	 * code does not fix, so an ID present in several tables has no set winner.
	 */
	public String getModuleFromHeader(Long notificationID) throws Exception
	{
		String module = null;
		HashMap tableMap = new HashMap();
		tableMap.put("Notify_WorkOrder", "Request");
		tableMap.put("Notify_Change", "Change");
		tableMap.put("Notify_Release", "Release");
		Iterator iter = tableMap.keySet().iterator();
		while(iter.hasNext())
		{
			String tableName = (String)iter.next();
			String columnName = "NOTIFICATIONID";
			Criteria crit = new Criteria(Column.getColumn(tableName,columnName),notificationID,0);
   			DataObject notifyDO = DataAccessUtil.getInstance().get(tableName, crit);
   			if(!notifyDO.isEmpty())
   			{
   				module = (String)tableMap.get(tableName);
    			break;
   			}
	    } 
		return module;
	}
	
	
	/**
	 * Returns "Request" when any message ID in the References header belongs to a parent work
	 * order, otherwise null.
	 */
	public String getModuleFromReferenceHeader(String referencesHeader) throws Exception
	{
		//To get the module from references header in the mail
		String module = null;
		
		// Splitting on ">" drops it, so it is added back to each trimmed piece: "<id1> <id2>"
		// becomes "<id1>" and "<id2>". Java's split discards trailing empty pieces, so a header
		// ending in ">" produces no lone ">" entry.
		String[] refHeader = referencesHeader.split(">");
		ArrayList referenceMsgIdList = new ArrayList();
		
		for( String msgId : refHeader )
		{
			referenceMsgIdList.add(msgId.trim()+">");
		}
		
		if(!referenceMsgIdList.isEmpty())
		{
			
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
			sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
			Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
			sq.addJoin(woJoin);
			Criteria crit = new Criteria(Column.getColumn( "WO_TO_MESSAGEID","MESSAGEID"), referenceMsgIdList.toArray(), 8);
			// Only parent work orders count, so a message ID linked to a child record is ignored.
			crit = crit.and ( new Criteria (Column.getColumn( "WorkOrder","ISPARENT"), true, 0) ); //To check only for parent Ids
			sq.setCriteria(crit);
			DataObject dobj = DataAccessUtil.getInstance().get(sq);
			
			if(!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")){
				module = "Request";
			}
		}
		
		return module;
	}
	
	
	/**
	 * Gets the record ID carried in the subject for the module and returns the ID to thread the
	 * mail onto, or null. For Request the subject ID is mapped to its parent through
	 * ConversationUtil.getParentWoId; when that finds none but WorkOrderUtil.checkTrash returns
	 * true for the ID, the subject ID itself is returned. For other modules the subject ID is used
	 * as it is.
	 */
	public Long getParentIdFromTitle(String subject, String module) throws Exception
	{
		Long parentId = null;
		
		Long parentIdStr = getIDFromTitle( subject, module);
		logger.log(Level.INFO,"Parent woId with module delimiter in subject : {0}", parentIdStr);
		if(parentIdStr != null)
		{
			if(module.equals("Request")){
				try
				{
					parentId = ConversationUtil.getInstance().getParentWoId(parentIdStr);
					if( parentId==null && WorkOrderUtil.getInstance().checkTrash(parentIdStr) ){
						parentId = parentIdStr;
						logger.log(Level.INFO,"Parent woId in subject to be returned : {0}", parentId);
						return parentId;
					}
				}
				catch(NumberFormatException e)
				{
					logger.log(Level.SEVERE,"The subject : {0} is not properly formed for a thread.", subject);
				}
			}
			else{
				parentId = parentIdStr;
				logger.log(Level.INFO,"For other than request module Parent id is returned from subject : {0}", parentId);
			}
		}
		logger.log(Level.INFO,"Parent Id : {0}" , parentId);
		return parentId;
	}
	
	/**
	 * Reads the older subject form, where the number sits between two base delimiters with no
	 * module marker: with base "##", "Re: ##42## Printer" gives 42 before the parent lookup. Text
	 * between the delimiters that is not a number throws NumberFormatException to the caller,
	 * because parseLong is outside the try. Returns null when the subject lacks two base
	 * delimiters, or when no parent is found and checkTrash is false.
	 */
	public Long getParentIdFromOldTitle(String subject) throws Exception{
		String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		logger.log(Level.INFO,"baseDelimiter inside oldtitle::{0}",new Object[]{baseDelimiter});
		int i = subject.indexOf(baseDelimiter);
		Long parentId = null;
		if(i!=-1){
			int j = subject.indexOf(baseDelimiter,i+baseDelimiter.length());
			if(j!=-1)
	      	{
	      		String idAlone = subject.substring(i+baseDelimiter.length(),j);
	      		Long parentIdStr = Long.parseLong(idAlone);
	      		logger.log(Level.INFO,"Parent woId with delimiter in subject : {0}", parentIdStr);
	      		try
	      		{
	      			parentId = ConversationUtil.getInstance().getParentWoId(parentIdStr);
	      			if( parentId==null && WorkOrderUtil.getInstance().checkTrash(parentIdStr) ){
	      				parentId = parentIdStr;
						logger.log(Level.INFO,"Parent woId in subject to be returned : {0}", parentId);
						return parentId;
	      			}
	      		}
	      		catch(NumberFormatException e)
	      		{
	      			logger.log(Level.SEVERE,"The subject : {0} is not properly formed for a thread.", subject);
				}
	      	}
		}
		logger.log(Level.INFO,"Parent Id from subject: {0}" , parentId);
		return parentId;
	}
	
	/**
	 * Extracts the ID between the first two base delimiters when it carries the module delimiter
	 * followed by "-". Example with base "##" and module delimiter "RE": "Re: ##RE-1234## help"
	 * takes "RE-1234", removes "RE-" and returns 1234. Returns null when there is no closing base
	 * delimiter, no module marker, or the rest is not a number.
	 */
	public Long getIDFromTitle(String subject, String module) throws Exception
	{
		String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		String moduleDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(module) + "-";
		logger.log(Level.INFO,"baseDelimiter::{0}::moduleDelimiter::{1}",new Object[]{baseDelimiter,moduleDelimiter});
		int i = subject.indexOf(baseDelimiter);
		Long parentId = null;
		if(i!=-1){
			int j = subject.indexOf(baseDelimiter,i+baseDelimiter.length());
			if(j!=-1)
	      	{
	      		String idWithModuleDelimiter = subject.substring(i+baseDelimiter.length(),j);
	      		if(idWithModuleDelimiter.contains( moduleDelimiter)){
	      			// replace removes every occurrence of the marker, not just the leading one, so
	      			// "RE-RE-5" also gives 5.
	      			String idAlone = idWithModuleDelimiter.replace( moduleDelimiter , "");
	      			try
	      			{
	      				parentId = Long.parseLong(idAlone);
	      			}
	      			catch(NumberFormatException nfe)
		      		{
	      				return null;
		      		}
	      		}
	      		else return null;
	      	}
		}
		
		return parentId;
	}
	
	/**
	 * Removes every case-insensitive occurrence of matchString, one per recursive call. Example:
	 * "Parse: PARSE me" with "parse" becomes ":  me". matchString must be non-empty: an empty one
	 * matches at index 0 on every call, so the recursion never ends.
	 */
	public String replaceParseString(String wholeString, String matchString)
	{
	    	int index = wholeString.toLowerCase().indexOf(matchString.toLowerCase());
	    	if (index > -1)
	    	{
	    		wholeString = (wholeString.substring(0, index) ).concat(wholeString.substring(index + matchString.length(), wholeString.length()));
	    		return replaceParseString(wholeString,   matchString);
	    	}
	    	return wholeString;
	}
	
	public String getKeywordForTechReplyExclusion() throws Exception
	{	
		String keyword = GlobalConfigUtil.getInstance().getGlobalConfigValue("KEYWORD_FOR_TECH_REPLY_EXCLUDE", "EMailNotification","");
		return keyword;
	}
	
	/**
	 * Creates the sender as a user through getAddedUserID and returns the ID, or null when the
	 * mail must not produce a request. A null ID counts as a failure and raises an error-log entry
	 * and a system-error notification carrying the sender, subject and content; an ID of 0 counts
	 * as an unknown user and returns null with only a log line.
	 */
	public Long contactAdditionCheck(String fromAddress,String toAddress,String sendersName,String subject,String mailContent) throws Exception
	{
		Long userID = getAddedUserID(fromAddress,toAddress,sendersName);
    	if(userID==null)
    	{
    		logger.log(Level.SEVERE,"FFF User Does not exist. SO RETURNING and dropping the email.");
    		String str = "Error while fetching user info for the <br>[Email Address] : "+fromAddress+" <br>[Sender's Name] : "+sendersName+" <br>[Email Subject] :  "+subject+" <br> Hence request is not getting generated out of the e-mail.  <br><br>[Email Content] : <br>"+mailContent+"<br>";
    		HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Unable to fetch contact.",str);
    		WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching",str);
    		return null;
    	}
    	else if (userID.equals(0L))
		{
    		logger.log(Level.INFO,"Unknown user so not create request");
    		return null;
		}
    	
    	return userID;
	}
	
	public boolean checkNewRequestRestriction(String fromAddress,String subject) throws Exception{
		HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
		// The flag is unboxed, so the common mail properties must contain disablenewrequest.
		Boolean noNewEmailRequestCreationAllowed = (Boolean) propsMap.get("disablenewrequest");
		if( noNewEmailRequestCreationAllowed ){
			String allowedMailList = (String) propsMap.get("exceptionlist");
			if (allowedMailList == null) {
				return false;
			}
			allowedMailList = "," +allowedMailList.toLowerCase()+ ",";
			fromAddress = fromAddress.toLowerCase();
			String fromAddressTemp = ","+fromAddress+",";
			String fromDomainAddress = null;
			if(fromAddress !=null && !fromAddress.trim().equals("") && fromAddress.contains("@")){
				fromDomainAddress = ",*"+fromAddress.substring(fromAddress.indexOf("@"))+",";
			}
			
			// An exact-address entry is checked only when the sender contains "@", since
			// fromDomainAddress must be non-null first.
			if(fromDomainAddress != null && (allowedMailList.contains(fromDomainAddress) || allowedMailList.contains(fromAddressTemp)) ){
				return true;
			} 
			else
			{
				return false;
			}
		}
			return true;
	}
	
	/**
	 * Sends the configured RequestRejection_E-Mail notice back to the sender and records it in the
	 * notification table. Placeholders are filled from the sender's user record when the address
	 * belongs to a user, otherwise from the address's local part with empty name parts. Failures
	 * while building or sending are logged to the Admin error log and not thrown; the lookups
	 * before the try can still throw.
	 */
	public void sendRequestRejectionMail(IncomingMail incomingMail) throws Exception
	{
		String fromAddress = incomingMail.getFromAddress();
		String subject = incomingMail.subject;
		String messageID = null;
		String rejNotiSub=NotificationStringParser.getInstance().getSubjectConfiguration("RequestRejection_E-Mail");
        String rejNotiDesc=NotificationStringParser.getInstance().getContentConfiguration("RequestRejection_E-Mail");
		Long findUserID = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
		String findUserName=null;
		String first_name="";
		String middle_name="";
		String last_name="";
		if(findUserID!=null)
		{
			findUserName=HdServiceDeskUtil.getInstance().getUserName(findUserID);
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(findUserID);
			first_name = (String)userDO.getRow("SDUser").get("FIRSTNAME");
			middle_name = (String)userDO.getRow("SDUser").get("MIDDLENAME");
			last_name = (String)userDO.getRow("SDUser").get("LASTNAME");
		}
		else
		{
			// An unknown sender's name is the local part of the address, through the "Not
			// Provided" rule of getSendersName.
			findUserName=MailAPI.getInstance().getSendersName(fromAddress, "Not Provided");
		}
		
		HashMap userInfoMap = new HashMap();
	    userInfoMap.put("username", findUserName);
	    userInfoMap.put("email", fromAddress);
	    userInfoMap.put("subject", subject);
	    userInfoMap.put("first_name",first_name);
	    userInfoMap.put("middle_name",middle_name);
	    userInfoMap.put("last_name",last_name);
		rejNotiSub = NotificationStringParser.getInstance().getRejectNotificationString(rejNotiSub, userInfoMap);
		rejNotiDesc = NotificationStringParser.getInstance().getRejectNotificationString(rejNotiDesc, userInfoMap);
		
		// Built as a system notification addressed only to the sender.
		OutgoingMailBuilder  mailBuilder = new OutgoingMailBuilder().setSystemNotification(true).setToAddress(fromAddress);
		try {
			// With HTML notifications, line breaks in the template become <br>; "\r\n" is replaced
			// before "\n" so each break yields a single <br>.
			if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				rejNotiSub=rejNotiSub.replaceAll("\r\n", "<br>");
		        rejNotiSub=rejNotiSub.replaceAll("\n", "<br>");
		        rejNotiDesc=rejNotiDesc.replaceAll("\r\n", "<br>");
		        rejNotiDesc=rejNotiDesc.replaceAll("\n", "<br>");
		        mailBuilder.setContentType("text/html");
			}
			
		    
	    	mailBuilder.setTitle(rejNotiSub).setDescription(rejNotiDesc);
			OutgoingMail mail = mailBuilder.build();
			messageID = NotificationFactory.getInstance().sendMail(mail);
			// Stored against incomingMail.userId with the message ID that sendMail returned.
			NotificationFactory.getInstance().populateNotificationTable(incomingMail.userId, null, rejNotiSub, rejNotiDesc,
					"RequestRejection", messageID, fromAddress, null, null, null,"MAIL_FETCHING"); 
		}
		catch(Exception e)
		{   String msg = "Exception while trying to send notification for mail request restriction to "+fromAddress;
			logger.log(Level.SEVERE,msg ,e);
			HdServiceDeskUtil.getInstance().populateErrorLog("Admin",msg+ " " +e.getMessage(),"");
		}
		logger.log(Level.INFO," request reject messageID :: {0}",new Object[]{messageID});
		
	}
	
	/**
	 * Returns "Approval" when the approval prediction AI action is enabled and notifyId is a
	 * REQ_APPROVAL notification; otherwise null, also when a lookup fails.
	 */
	public String getModuleForApproval(Long notifyId)
	{
		String module = null;
		try
		{
			AIModule aimodule=AIModuleDAO.getInstance().getActionEnabledModule("general","approvalprediction", true);
			if(aimodule != null){
				Criteria crit = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"), notifyId, 0);
				crit=crit.and(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"), "REQ_APPROVAL", 0));
				
				DataObject notifyDO = ResourcesUtil.getInstance().get("Notification", crit);
		   		if(!notifyDO.isEmpty())
		   		{
		   			module = "Approval";
		   		}
			}
	   		
		}
   		catch(Exception ex)
   		{
   			logger.log(Level.INFO,"Exception occurs while cheking inreplyTo in Approval messageid table ##  {0}",ex);
   		}
		return module;
	}
	
	/**
	 * Returns the From address of the selected outgoing server: the first FROMEMAILID alias for
	 * "javamail", the first EWS server row for "ews", or null for any other setting, an empty
	 * table or a failure. Both tables are read whichever server is selected.
	 */
	public String getOutGoingEmail()
	{
		String fromEmailId = null;
		try
		{
			String selectedServer = MailUtilities.getInstance().getSelectedOutgoingServer();
		    DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases();
		    // EWS Outgoing
			DataObject ewsDO =  DataAccessUtil.getInstance().get("OutgoingEWSServer", (Criteria) null);
		    
			if("javamail".equalsIgnoreCase(selectedServer)){
	        	if(!aliasesDO.isEmpty()){
	        		fromEmailId = (String) aliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID");
	        	}
		    }else if("ews".equalsIgnoreCase(selectedServer)){
		    	if(!ewsDO.isEmpty()){
		    		fromEmailId = (String) ewsDO.getFirstValue("OutgoingEWSServer", "FROMEMAILID");
		    	}
		    }
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception occurs while getting outgoing email address");
		}
		return fromEmailId;
	}
	
	/**
	 * Returns the newest part of a reply. SignatureRemoval's result is used when it gives one; a
	 * null result falls back to cutting quoted text with getCurrentMailContentFromBlockquote.
	 * Debug lines are gathered and written only when maildebug is on, and if anything throws the
	 * content as last assigned is returned.
	 */
	public String getCurrentMailContent(String mailContent){
		try{
			ArrayList<String> logPrints = new ArrayList<String>();
			logPrints.add("initial mailcontent::"+"222::"+mailContent);
			String signRemovedContent = SignatureRemoval.signatureRemovalAPI(mailContent);
			logPrints.add("signature removal end::"+signRemovedContent);
			if(signRemovedContent == null){
				//No result from signature removal, so trim the quoted content instead
				mailContent = getCurrentMailContentFromBlockquote(mailContent);
			}else{
				mailContent = signRemovedContent;
			}
			if(isDebuggerEnabled()){
				for(String logPrint : logPrints){
					logger.log(Level.INFO,"ZIA_DEBUG::"+logPrint);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mailContent;
	}
	
	/**
	 * Strips quoted history from reply HTML and returns plain text, in this order: from each
	 * "<blockquote" to the end of its line, then all newlines, then at the first div and then the
	 * first <br>...<br> span mentioning the outgoing address, then at the last "From:" or else the
	 * last "---- On", and finally the HTML-to-text conversion. Without an outgoing address only
	 * the blockquote cut, newline removal and conversion apply.
	 */
	public String getCurrentMailContentFromBlockquote(String mailContent){
		try
		{
			ArrayList<String> logPrints = new ArrayList<String>();
			//remove the quotes and further
			mailContent = mailContent.replaceAll("<blockquote.*", "");
			// Blockquote removal runs first and "." does not match a line break, so only the rest
			// of the blockquote's own line was dropped; newlines are removed now so the patterns
			// below can span the whole text.
			mailContent = mailContent.replaceAll("\n", "");
			String outgoingEmail = getOutGoingEmail();
			logPrints.add("outgoingmail::"+outgoingEmail);
			if (outgoingEmail != null) {
				// The address is inserted into each regular expression as it is. The first pattern
				// matches a div mentioning the address before it closes, the second a <br> segment
				// mentioning it before the next <br>; the content is cut where the match starts.
				String[] patternStr = { "<div((?!<\\/div>).)*?"+outgoingEmail+".*?\\/div>" , "<br((?!<br>).)*?"+outgoingEmail+".*?<br>" };
				for (int i = 0; i < patternStr.length; i++) {
					Pattern pattern = Pattern.compile(patternStr[i]);
					logPrints.add("pattern::"+pattern);
					Matcher matcher = pattern.matcher(mailContent);
					logPrints.add("matcher::"+matcher);
					if (matcher.find()) {
						int position = matcher.start();
						logPrints.add("matcher-position::"+position);
						mailContent = mailContent.substring(0, position);
					}
				}
				logPrints.add("mailcontent after pattern removal::"+mailContent);
				int startIndex = mailContent.lastIndexOf("From:");
				// A "From:" at position 0 is not used, since cutting there would leave nothing;
				// the "---- On" marker is tried instead.
				if (startIndex<=0) {
					startIndex = mailContent.lastIndexOf("---- On");
				}
				if (startIndex > 0) {
					mailContent = mailContent.substring(0, startIndex);
				}
				logPrints.add("mailcontent after from/on pattern removal::"+mailContent);
			}
			mailContent = HtmlParser.getInstance().getPlainTextFromHtml(mailContent);
			logPrints.add("mailcontent after converting into Plain Text format::"+mailContent);
			if(isDebuggerEnabled())
			{
				for(String logPrint : logPrints){
					logger.log(Level.INFO,"ZIA_DEBUG::"+logPrint);
				}
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return mailContent;
	}
	
	/**
	 * True only when the approval prediction AI action is enabled and replyId is recorded in
	 * Approval_Messageid; false when disabled or on error.
	 */
	public boolean isApprovalEmailReply(String replyId){
		Boolean isApprovalReply = false;
		try
		{
			Boolean isZiaActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
			if(isZiaActionEnabled){
				Criteria crit=new Criteria(Column.getColumn("Approval_Messageid","MESSAGEID"), replyId, 0);
				isApprovalReply = !ResourcesUtil.getInstance().get("Approval_Messageid", crit).isEmpty();
			}
		}catch (Exception ex) {
			logger.log(Level.INFO,"Exception occurs while cheking inreplyTo in Approval messageid table ##  {0}",ex);
		}	
		return isApprovalReply;
	}
	
	/**
	 * True for the three pending-approval notification types; null or any other type gives false.
	 */
	public Boolean isApprovalResponse(String notificationType){
		ArrayList typeArray = new ArrayList();
		typeArray.add("REQ_APPROVAL");
		typeArray.add("POPendingApproval");
		typeArray.add("PRPendingApproval");
		
		return typeArray.contains(notificationType) ;
	}
	
	/**
	 * Replaces approval links in the mail HTML with the text "ApprovalUrl", trying request,
	 * change, purchase order and purchase request link patterns in that order. Each group after
	 * the first runs only while the content length is unchanged since the start, so once one kind
	 * has been replaced the later kinds are left alone. A bare link is replaced only when
	 * whitespace follows it, and that whitespace goes with it. Errors, null content included, are
	 * logged and leave htmlContent unchanged.
	 */
	public void removeApprovalLink(IncomingMail incomingMail){
		try
		{
			String mailContent = incomingMail.htmlContent;
			int size=mailContent.length();
			mailContent = mailContent.replaceAll("<a((?!</a>).)*?approval\\/Approve.jsp.*?\\/a>", "ApprovalUrl"); //for request
			mailContent = mailContent.replaceAll("http((?!\\s).)*?approval\\/Approve.jsp.*?\\s", "ApprovalUrl");
			if(size==mailContent.length()){
				mailContent = mailContent.replaceAll("<a((?!</a>).)*?sd\\/[Cc]hangeDetails.sd.*?\\/a>", "ApprovalUrl"); //for change
				mailContent = mailContent.replaceAll("http((?!\\s).)*?sd\\/[Cc]hangeDetails.sd.*?\\s", "ApprovalUrl");
			}
			if(size==mailContent.length()){
				mailContent = mailContent.replaceAll("<a((?!</a>).)*?\\/POApproval.*?\\/a>", "ApprovalUrl"); //for Purchase Order.
				mailContent = mailContent.replaceAll("http((?!\\s).)*?\\/POApproval.*?\\s", "ApprovalUrl");
			}
			if(size==mailContent.length()){
				mailContent = mailContent.replaceAll("<a((?!</a>).)*?\\/PRApproval.*?\\/a>", "ApprovalUrl"); //for Purchase Request.
				mailContent = mailContent.replaceAll("http((?!\\s).)*?\\/PRApproval.*?\\s", "ApprovalUrl");
			}
			incomingMail.htmlContent = mailContent;
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception occurs while replacing approvaL link from mail {0} ",ex);
		}
	}
	
	/**
	 * Acts only when some attachment of the mail was stripped. Virus-stripped attachments under
	 * "AVSCAN" get their own notice: for Request only once requests were created from the mail,
	 * for Change or Release always. notifyAttachmentStripped then runs for any non-empty map, and
	 * sendAttachmentStrippedNotification decides only whether it mails as well as logs.
	 */
	public void sendAttachmentStrippedNotificationMail(IncomingMail incomingMail)
	{
		HashMap<String, HashMap<String, String>> attachMap = incomingMail.getStrippedAttachmentMap();
		
		boolean sendAttachmentStrippedNotification = true;
		try{
			// Starts as true, but once the lookup succeeds a missing or non-"true" value gives
			// false; only a failing lookup keeps true.
			sendAttachmentStrippedNotification = Boolean.parseBoolean( GlobalConfigUtil.getInstance().getGlobalConfigValue("sendAttachmentStrippedNotification", "EMAIL_PROCESSING") );
			logger.log(Level.INFO, "sendAttachmentStrippedNotification::{0}", sendAttachmentStrippedNotification);
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception in getting sendAttachmentStrippedNotification configuration from DB", ex);
		}
		
		if(attachMap != null && !attachMap.isEmpty())
	    {
			// For antivirus in separate method
			HashMap<String,String> strippedAttachmentMap = attachMap.get("AVSCAN");
			// Only the AVSCAN entry gets the separate virus notice; every stripped reason is still
			// covered by notifyAttachmentStripped below.
			if(strippedAttachmentMap != null && !strippedAttachmentMap.isEmpty())
			{
				if("Request".equals(incomingMail.avScanDetails.get("module")))
				{
					RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
					try
					{
						if( requestMail.addedRequestList != null && !requestMail.addedRequestList.isEmpty() )
						{
							sendAttachmentStrippedAVScanNotificationMail(strippedAttachmentMap,incomingMail,incomingMail.subject,incomingMail.getMessageId(),incomingMail.getFromAddress());
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else if("Change".equals(incomingMail.avScanDetails.get("module")) || "Release".equals(incomingMail.avScanDetails.get("module")))
				{
					sendAttachmentStrippedAVScanNotificationMail(strippedAttachmentMap,incomingMail,incomingMail.subject,incomingMail.getMessageId(),incomingMail.getFromAddress());
				}
			}
			notifyAttachmentStripped(incomingMail,sendAttachmentStrippedNotification);
	    }
	}
	
	/**
	 * Renders the stripped attachments as an ordered list, one item per reason key holding its
	 * localized label followed by " :", with a nested list of the files after it. Reasons appear
	 * in HashMap order, which the code does not fix. A key with no case below gets only the " :".
	 * strippedAttachmentMap must be non-null.
	 */
	public String getStrippedAttachmentDetailsAsHTML(IncomingMail incomingMail, SDResourceBundle bnd){
		StringBuilder sb = new StringBuilder();
		sb.append("<ol>");
		HashMap<String, HashMap<String, String>> strippedMap = incomingMail.strippedAttachmentMap;
		strippedMap.forEach(
			(key, value) -> 
			{ 
				sb.append("<li>");
				switch(key)
				{
					case "ATTACHMENTSIZE":
					{
						sb.append(bnd.getString("mail.attachment.strip.size"));
						break;
					}
					case "ATTACHMENT_EMPTY_FILE":
					{
						sb.append(bnd.getString("mail.attachment.strip.empty"));
						break;
					}
					case "ATTACHMENT_INVALID_EXTENSION":
					{
						sb.append(bnd.getString("mail.attachment.strip.extension"));
						break;
					}
					case "ATTACHMENT_INVALID_CONTENTTYPE":
					{
						sb.append(bnd.getString("mail.attachment.strip.contenttype"));
						break;
					}
					case "ATTACHMENT_INVALID_FILENAME":
					{
						sb.append(bnd.getString("mail.attachment.strip.filename"));
						break;
					}
				}
					sb.append(" :")
					.append("</li>");
					
					sb.append("<ul>")
					.append(appendAttachmentDetails(value,bnd))
					.append("</ul>")
					.append("<br>");
			});
			sb.append("</ol>");
		return sb.toString();
	}
	
	/**
	 * Logs stripped attachments to the MAIL_FETCHING system log every time, and when the flag is
	 * on also mails the sender, copying the system-error notifiers, and records one notification
	 * per affected record. For Request the body lists each request created from the mail, with its
	 * conversation ID when there is one; for Change and Release it names incomingMail.moduleId.
	 * All failures are logged, never thrown.
	 */
	private void notifyAttachmentStripped(IncomingMail incomingMail, boolean sendAttachmentStrippedNotification){
		StringBuilder syslog = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		try
		{
			SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
			String module = incomingMail.module;
			List<Long> moduleIds = new ArrayList<Long>();
			String descriptionContent = "";
			String entityKey = "";
			String notifyType = "";
			String systemErrorNotifiers = null;
			
			// Built once and used both in the mail body and, with tags removed, in the system log.
			String attachmentDetails = getStrippedAttachmentDetailsAsHTML(incomingMail,bnd);
			
			// The explanation and file details go into the body only when mail is to be sent; the
			// record lines added below are used only in that mail too.
			if(sendAttachmentStrippedNotification){
				logger.log(Level.INFO,"Going to send attachment stripped notification");
				
				descriptionContent = bnd.getString("sdp.attachment.strip.notify.content");
				if("Request".equals(module))
				{
					notifyType = "REQREPLY";
				}
				else if( "Change".equals(module) )
				{
					entityKey = bnd.getString("sdp.attachment.strip.notify.changeid", new Object[]{incomingMail.moduleId});
					notifyType = "CHG_REPLY";
				}
				else if( "Release".equals(module) )
				{
					entityKey = bnd.getString("sdp.attachment.strip.notify.releaseid", new Object[]{incomingMail.moduleId});
					notifyType = "RLS_REPLY";
				}
				sb.append(descriptionContent);
				sb.append("<br><br>");
				sb.append(attachmentDetails);
			}
			//RequestMail
			if( "Request".equals(module) )
			{
				sb.append(bnd.getString("mail.attachment.strip.notify.request.content", new String[]{incomingMail.subject}));
				
				RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
				ArrayList<HashMap<String,Long>> addedRequestList = requestMail.addedRequestList;
				if( addedRequestList != null && !addedRequestList.isEmpty() )
				{
					// A single request is written inline; several become a bullet list.
					if( addedRequestList.size() == 1 )
					{
						HashMap<String,Long> workOrderMap = addedRequestList.get(0);
						Long moduleId = workOrderMap.get("requestId");
						moduleIds.add(moduleId);
						sb.append(bnd.getString("sdp.attachment.strip.notify.requestid", new Long[]{moduleId}));
		
						Object value;
						if((value=workOrderMap.get("conversationId"))!=null)
						{
							sb.append(bnd.getString("sdp.attachment.strip.notify.conversationid",  new Object[]{value}));
						}
					}
					else
					{
						sb.append("<ul>");
		
						for( HashMap<String,Long> workOrderMap: addedRequestList )
						{
							Long moduleId = workOrderMap.get("requestId");
							moduleIds.add(moduleId);
							sb.append("<li>").append(bnd.getString("sdp.attachment.strip.notify.requestid", new Long[]{moduleId}));
		
							Object value;
							if((value=workOrderMap.get("conversationId"))!=null)
							{
								sb.append(bnd.getString("sdp.attachment.strip.notify.conversationid", new Object[]{value}));
							}
		
							sb.append("</li>");
						}
		
						sb.append("</ul>");
					}
				}
			}
			else
			{
				sb.append(bnd.getString("mail.attachment.strip.notify.conversation.content", new String[]{incomingMail.subject}));
				moduleIds.add(incomingMail.moduleId);
				sb.append(entityKey);
			}
			
			// The same closing line ends both the request and the other-module bodies.
			sb.append("<br>")
			.append(bnd.getString("mail.attachment.strip.notify.contact"));
			
			syslog.append("Attachment stripped \n\n");
			syslog.append("Entity details: \n");
			
			syslog.append("Module: ").append(incomingMail.module).append("\n");
			syslog.append("Module Id: ").append(moduleIds.stream().map(String::valueOf).collect(Collectors.joining(","))).append("\n\n");
			// The first replace turns every closing tag with a one- or two-letter name, such as
			// </li>, </ul> or </ol>, into a newline; the second then removes, line by line,
			// everything from the first "<" to the last ">", since ".*" is greedy and does not
			// cross line breaks.
			attachmentDetails = attachmentDetails.replaceAll("</.{1,2}>","\n");
			attachmentDetails = attachmentDetails.replaceAll("<.*>","");
			syslog.append(attachmentDetails);
			ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "ATTACHMENT_STRIPPED",syslog.toString(),null,2,4);
			logger.log(Level.INFO, "Following attachments were dropped::{0}", syslog.toString());
			
			if(sendAttachmentStrippedNotification){
				
				// Notifiers are looked up only when the flag is on; with none the CC stays null.
				List<String> notifiers = getSystemErrorNotifiers();
				if(!notifiers.isEmpty())
				{
					systemErrorNotifiers = String.join(",", notifiers);
				}
				
				OutgoingMail mail = new OutgoingMailBuilder()
				.setTitle(bnd.getString("sdp.attachment.strip.notify.title"))
				.setDescription(sb.toString())
				.setContentType("text/html")
				.setToAddress(incomingMail.getFromAddress())
				.setCcAddress(systemErrorNotifiers)
				.setInReplyTo(incomingMail.getMessageId())
				.setSystemNotification(true)
				.build();
				
				String messageId =NotificationFactory.getInstance().sendMail(mail);
								
				// The lambda below needs an effectively final variable and notifyType is
				// reassigned above, so it is copied once here.
				String finalNotifyType = notifyType;
				// One notification row per record, all sharing the sent message ID; a failure on
				// one row is logged and the rest are still written. For a Request mail with no
				// created requests moduleIds is empty and no rows are written.
				moduleIds.forEach
				(
					(moduleId) ->
					{
						try
						{
							NotificationFactory.getInstance().populateNotificationWithModule(null, mail.title, 
									mail.description, finalNotifyType, messageId, mail.toAddress, mail.ccAddress, null, null, 
									module,  moduleId, null);
						}
				        catch (Exception ex1) {
				        	logger.log(Level.INFO, "Exception occurred in populating notification table",ex1);
						}
					}
				);
			}
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception while sending attachment stripped notification",ex);
		}
	}
	
	/**
	 * Formats each stripped file as a localized line with its name and size. When a name contains
	 * "_!@#$" after its first character, that marker and everything after it are cut from the
	 * shown name. Errors are logged and the lines built so far are returned.
	 */
	private String appendAttachmentDetails(HashMap<String,String> attachmentMap, SDResourceBundle bnd)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			if(!attachmentMap.isEmpty())
			{
				attachmentMap.forEach
				(
					(name,size)->
					{
						int index;
						if( ( index = name.indexOf("_!@#$")) >0)
						{
							name = name.substring(0,index);
						}
						sb.append(bnd.getString("sdp.attachment.strip.notify.attachdetails",new String[]{name,size}));
					}
				);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception while constructing attachment details",ex);
		}
		return sb.toString();
	}
	
	
	/**
	 * Returns the trimmed values of the users set to receive system-error mail, taken from the
	 * ESCALATETOID setting, when EmailSystemError is "on"; the list is empty when it is off or on
	 * any error, a non-numeric ESCALATETOID included.
	 */
	private List<String> getSystemErrorNotifiers()
	{
		List<String> notifiers = new ArrayList<String>();

		try
		{
			String notifySystemError = GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError", "SystemErrorNotification");
			if ("on".equalsIgnoreCase(notifySystemError))
			{
				String escalateToId = GlobalConfigUtil.getInstance().getGlobalConfigValue("ESCALATETOID", "SystemErrorNotification");
				Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(Long.valueOf(escalateToId), "E-Mail");

				hash.forEach
				(
					(key,value)->
					{
						notifiers.add(value.toString().trim());
					}
				);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception while getting system error notifiers",ex);
		}

		return notifiers;
	}
	
	/**
	 * Mails the sender about attachments removed by the virus scan, as a reply to their mail, and
	 * records one notification per affected record. incomingMail.avScanDetails drives it: descKey
	 * and the i18n keys name resource strings, addedEntityData lists one map per created record,
	 * and moduleId and subModuleId are the keys read from those maps. Unlike
	 * notifyAttachmentStripped this mail has no CC and is not flagged as a system notification.
	 * Errors are printed, not thrown.
	 */
	public void sendAttachmentStrippedAVScanNotificationMail(HashMap<String,String> attachmentMap,IncomingMail incomingMail,String subject,String messageId,String toAddress)
	{
		logger.log(Level.INFO, "Going to send attachment stripped notification");

	    try
	    {
	    	SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
	    	
	    	String title = bnd.getString("sdp.attachment.av.scan.strip.notify.title");
	    	StringBuilder sb = new StringBuilder();
	    	
	    	HashMap<String, Object> avScanDetails = incomingMail.avScanDetails;
	    	sb.append("<html><body>")
	    	.append(bnd.getString((String)avScanDetails.get("descKey"),new String[]{subject}));

	    	ArrayList<HashMap<String,Long>> addedData = (ArrayList)avScanDetails.get("addedEntityData");
	    	String moduleIdStr = (String)avScanDetails.get("moduleId");
	    	String subModuleIdStr = (String)avScanDetails.get("subModuleId");
	    	String moduleI18nkey = (String)avScanDetails.get("moduleI18nKey");
	    	String subModuleI18nkey = (String)avScanDetails.get("subModuleI18nKey");
	    	String moduleName = (String)avScanDetails.get("module");
	    	String notifType = (String)avScanDetails.get("notifType");
	    	
	    	if(addedData != null && !addedData.isEmpty())
	    	{
	    		if( addedData.size() == 1 )
	    		{
	    			HashMap<String,Long> dataMap = addedData.get(0);
	    			// dataMap.get(moduleIdStr) fills the record placeholder; the sub-record line
	    			// is added only when the map holds a value for subModuleIdStr.
	    			sb.append(bnd.getString(moduleI18nkey,new Long[]{dataMap.get(moduleIdStr)}));

	    			Object value;
	    			if((value=dataMap.get(subModuleIdStr))!=null)
	    			{
	    				sb.append(bnd.getString(subModuleI18nkey,  new Object[]{value}));
	    			}
	    		}
	    		else
	    		{
	    			sb.append("<ul>");

	    			for(HashMap<String,Long> dataMap: addedData)
	    			{
	    				sb.append("<li>").append(bnd.getString(moduleI18nkey, new Long[]{dataMap.get(moduleIdStr)}));

	    				Object value;
	    				if((value=dataMap.get(subModuleIdStr))!=null)
	    				{
	    					sb.append(bnd.getString(subModuleI18nkey, new Object[]{value}));
	    				}

	    				sb.append("</li>");
	    			}

	    			sb.append("</ul>");
	    		}
	    	}

	    	sb.append("<br/>")
	    	.append(bnd.getString("sdp.attachment.av.scan.strip.notify.attach"))
	    	.append("<ul>");

	    	if( attachmentMap != null )
	    	{
	    		for( Object key: attachmentMap.keySet() )
	    		{
	    			String name = (String)key;
	    			int index;
	    			// Here the "_!@#$" marker is cut wherever it occurs, index 0 included, unlike
	    			// appendAttachmentDetails.
	    			if((index = name.indexOf("_!@#$")) != -1)
	    			{
	    				name = name.substring(0,index);
	    			}

	    			sb.append(bnd.getString("sdp.attachment.av.scan.strip.notify.attachdetails", new String[]{name,attachmentMap.get(key)}));
	    		}
	    	}
	    	sb.append("</ul>").append("<br/>").append("</body></html>");
	    	
	    	OutgoingMailBuilder builder3 = new OutgoingMailBuilder();
			OutgoingMail outgoingMail = builder3.setTitle(title)
			.setDescription(sb.toString())
			.setToAddress(toAddress)
			.setInReplyTo(messageId)
			.setContentType("text/html")
			.build();
			
			// messageId is reassigned only after the mail was built, so In-Reply-To keeps the
			// incoming ID while the rows below get the ID of the sent notice.
			messageId = NotificationFactory.getInstance().sendMail(outgoingMail);
			
			if(addedData != null && !addedData.isEmpty())
	    	{
				for(HashMap<String,Long> dataMap: addedData)
	    		{
					NotificationFactory.getInstance().populateNotificationWithModule(null, title, 
							sb.toString(), notifType, messageId, toAddress, 
							null, null, null, moduleName,  dataMap.get(moduleIdStr), null);
	    		}
	    	}
			logger.log(Level.INFO, "Attachment stripped notification sent successfully");
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * Writes a MailException to the MAIL_FETCHING system log with the mail's basic details
	 * appended and <br> turned into newlines in both message and cause. Every exception is
	 * swallowed, so a logging failure never reaches the caller.
	 */
	public void populateMailLog(MailException me)
	{
		try
		{
			String message = me.getMessage();
			if( me.incomingMail != null )
			{
				message = message + "\n\nDetails of the mail : "+me.incomingMail.getBasicDetails();
			}
			message = message.replaceAll("<br>","\n");
			String cause = MailUtilities.getInstance().getRootCauseAsString(me);
			if(cause.contains("<br>")){
				cause = cause.replaceAll("<br>","\n");
			}
			
			populateMailLog(message,cause,me.type,me.action);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Writes one MAIL_FETCHING system-log entry with an empty second argument; failures are
	 * swallowed.
	 */
	public void populateMailLog(String message,String cause,int type,int action)
	{
		try
		{
			ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING","",message,cause,type,action);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * True only when the bouncedmail setting is "true" ignoring case; false when it is missing or
	 * the lookup fails.
	 */
	public boolean isBouncedMailEnabled()
	{
		try {
			return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("bouncedmail", "EMAIL_PROCESSING"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public boolean isBouncedMail(IncomingMail incomingMail)
	{
		HashMap<String,String> allHeadersMap = incomingMail.getAllHeaders();
		
		String returnPath = allHeadersMap.get("return-path");
		String autoSubmitted = allHeadersMap.get("auto-submitted");
		logger.log(Level.INFO, "Return path header ::{0}", returnPath);
		logger.log(Level.INFO, "Auto submitted header ::{0}", autoSubmitted);
		
		if(("<>").equals(returnPath))
		{
			logger.log(Level.INFO, "##### The mail with subject ::"+incomingMail.subject+" is a bounced mail");
			return true;
		}
		else if( autoSubmitted != null )
		{
			if( "no".equalsIgnoreCase(autoSubmitted) )
			{
				logger.log(Level.INFO, "Value of auto-submitted header is 'no'. Hence, not marking this mail as bounced mail");
				return false;
			}
			else
			{
				logger.log(Level.INFO, "##### The mail with subject ::"+incomingMail.subject+" is an auto-generated mail");
				return true;
			}
		}
		return false;
	}
	/**
	 * True when fromAdd belongs to a BLOCKED user, either as a primary contact email or as one of
	 * the requester's secondary emails. Both queries always run, and a user ID from either is
	 * enough.
	 */
	public boolean isBlockedUserMail(String fromAdd) throws Exception{
		
		boolean blockedUserMail = false;
		
		Long userId=null;
		
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqlImpl.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, 2));
        sqlImpl.addJoin(new Join("AaaUserContactInfo", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, 2));
		Criteria c = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), fromAdd, 0, false);
		c = c.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", 0, false));
		sqlImpl.setCriteria(c);
		DataObject emailDO = DataAccessUtil.getInstance().get(sqlImpl);
		
		SelectQueryImpl sqlSecEmail = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
		sqlSecEmail.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
		sqlSecEmail.addSelectColumn(Column.getColumn("SDUser", "*"));
		sqlSecEmail.addJoin(new Join("RequesterEMailIDs", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 2));
		Criteria secEmailCri = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), fromAdd, 0, false);
		secEmailCri = secEmailCri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", 0, false));
		sqlSecEmail.setCriteria(secEmailCri);
		DataObject secEmailDO = DataAccessUtil.getInstance().get(sqlSecEmail);
		
		if (emailDO.containsTable("AaaUserContactInfo")) {
			userId = (Long) emailDO.getFirstValue("AaaUserContactInfo", "USER_ID");

		} else if (secEmailDO.containsTable("RequesterEMailIDs")) {
			userId = (Long) secEmailDO.getFirstValue("RequesterEMailIDs", "USERID");
		}

		if (userId != null) {
			blockedUserMail = true;
		}
		logger.log(Level.FINE, "User with email address===>"+fromAdd+" is blocked : "+blockedUserMail);
		return blockedUserMail;
	}

	
	/**
	 * When DEFAULT_REQUESTER_APPROVAL is "0" no address counts as rejected; otherwise true when
	 * fromAdd is listed in RejectedEmail. A missing setting does not skip the check.
	 */
	public boolean isRejectedUserMail(String fromAdd) throws Exception {
		String requesterApproval = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW");
		if ( "0".equals(requesterApproval) ) {
			return false;
		}
		Criteria crit = new Criteria(Column.getColumn("RejectedEmail", "EMAILID"), fromAdd,0);
		DataObject rejectedEmailDO = DataAccessUtil.getInstance().get("RejectedEmail", crit);
		boolean isRejectedEMail = rejectedEmailDO.containsTable("RejectedEmail") ? true : false;
		if(isRejectedEMail){
			logger.log(Level.FINE, "User with email address===> {0} is in the rejected email list : {1}",new Object[]{fromAdd,isRejectedEMail});
			return true;
		}
		return false;
	}
	/**
	 * Makes a name unique by inserting "_" and System.nanoTime() before the last extension,
	 * shortening the base so the result stays within 255 characters. Example: "report.pdf" becomes
	 * "report_<nanos>.pdf"; a name with no dot gets the suffix at its end.
	 */
	public String getNanoTimedFileName(String fileName) {
		logger.log(Level.INFO, "Inside getNanoTimedFileName - before :: {0}", fileName);
		String name = fileName;
		String ext = "";
		String nanoTime = "_" + System.nanoTime();
		int attIndex = fileName.lastIndexOf(".");
		if (attIndex != -1) {
			name = fileName.substring(0, attIndex);
			ext = fileName.substring(attIndex);
		}
		String nano_extn = nanoTime + ext;
		// The suffix and extension are reserved first and the base gets whatever is left of the
		// 255 characters.
		int max_char = 255 - nano_extn.length();
		if (name.length() > max_char) {
			name = name.substring(0, max_char);
		}
		name = name + nano_extn;
		logger.log(Level.INFO, "after :: {0}", name);
		return name;
	}
	/**
	 * Recursively converts a map to a JSONObject, turning nested Maps and Lists into JSONObjects
	 * and JSONArrays and putting other values as they are. Keys are cast to String, so a
	 * non-String key throws ClassCastException.
	 */
	public JSONObject mapToJSONObject(Map map) {
		JSONObject jsonObject = new JSONObject();

		for (Object key : map.keySet()) {
			Object value = map.get(key);

			if (value instanceof Map) {
				value = mapToJSONObject((Map) value);
			} else if (value instanceof List) {
				value = listToJSONArray((List) value);
			}

			jsonObject.put((String) key, value);
		}

		return jsonObject;
	}

	/**
	 * List counterpart of mapToJSONObject, keeping element order and recursing the same way.
	 */
	public JSONArray listToJSONArray(List list) {
		JSONArray jsonArray = new JSONArray();

		for (Object element : list) {
			if (element instanceof Map) {
				element = mapToJSONObject((Map) element);
			} else if (element instanceof List) {
				element = listToJSONArray((List) element);
			}

			jsonArray.put(element);
		}

		return jsonArray;
	}
	/**
	 * Reads maildebug from the common mail properties; the value is unboxed, so a missing entry
	 * throws NullPointerException.
	 */
	public boolean isDebuggerEnabled() throws Exception
	{
		return (Boolean) MailUtilities.getInstance().getCommonMailProperties().get("maildebug");
	}

	/**
	 * Parses raw MIME text into a MimeMessage on the shared default session, using the platform
	 * default charset for getBytes. Returns null for null or empty text or when parsing fails.
	 */
	public MimeMessage getMimeMessageFromMimeContent(String mimeContent)
	{
		MimeMessage message = null;
		try
		{
			if(!MailUtilities.isNullOrEmptyString(mimeContent))
			{
				message = new MimeMessage(defaultSession, new ByteArrayInputStream(mimeContent.getBytes()));
			}
			else
			{
				logger.log(Level.INFO,"Given MimeContent is empty or null. So, MimeMessage object is not formed");
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception while constructing MimeMessage object from the mimeContent");
			ex.printStackTrace();
		}
		
		return message;
	}
	
	/**
	 * Joins addresses as lower-case bare addresses separated by commas, dropping display names and
	 * decoding MIME-encoded words. An address that fails is logged and left out, but its comma is
	 * already written, so the result keeps an empty slot such as "a,,c". The array must be
	 * non-null.
	 */
	public String addressToString(Address addresses[]) {
		StringBuilder sb = new StringBuilder();
		for(int j=0;j<addresses.length;j++) {
			if(j>0)
				sb.append(",");
			try {
				String address;
				InternetAddress internetAddress = new InternetAddress(addresses[j].toString());
				address = internetAddress.getAddress();
				address = decodeMime(address);
				sb.append(address.toLowerCase());	
			} catch (Exception e){
				logger.log(Level.INFO,"com.adventnet.servicedesk.mailutils : addressToString()");
				logger.log(Level.SEVERE,"Exception in getting processing addressToString :: Unable to resolve address");
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Scans one attachment with the ICAP antivirus when ENABLE_AV is "true": the stream is stored
	 * as a temporary AVSCAN file, scanned, and the file deleted afterwards. A virus writes an
	 * error log, adds the file to the AVSCAN stripped map and returns true. Any exception is
	 * logged and returns false. With scanning on, bis is reset in finally, so the caller reads it
	 * again from the start.
	 */
	public boolean isVirusDetected(String fileName, BufferedInputStream bis, IncomingMail incomingMail) {
		Boolean isAVEnabled = false;
		boolean virusFound = false;
		try {
			isAVEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV", "SECURITY_SETTINGS"));
			if (isAVEnabled) {

				// The mark limit is one more than the bytes available now, so storing those bytes
				// does not invalidate the mark and reset can rewind here.
				bis.mark((int) bis.available() + 1);

				AttachmentUtil.getInstance().storeAttachmentInTemp(fileName, 0L, bis, "AVSCAN", false);
				IcapAvConfigurationImpl icapAvConfigurationImpl = new IcapAvConfigurationImpl();
				File file = new File(AttachmentUtil.getInstance().getTemporaryPath("AVSCAN", 0L, fileName));
				// try-with-resources closes the scanner whether or not a virus is found.
				try (VendorAV<File> icapVendorAv = (VendorAV) ICAPVendorAV.newInstance(icapAvConfigurationImpl)) {

					AVScanResult<File> scanResult = icapVendorAv.scan(file);
					if (AVScanResult.Status.VIRUS_DETECTED == scanResult.status()) {
						HdServiceDeskUtil.getInstance().populateErrorLog("Mail Fetching", "Virus detected","");
						incomingMail.putInStrippedAttachmentMap("AVSCAN", fileName, "Virus detected");
						virusFound = true;
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			return false;
		} finally {
			// Runs on every exit, the return in the catch included; reset and temp cleanup happen
			// only when scanning was enabled.
			if (isAVEnabled) {
				if (bis != null) {
					try {
						bis.reset();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					AttachmentUtil.getInstance().deleteFromTemp(fileName, "AVSCAN", 0L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return virusFound;
	}
	/**
	 * Turns plain text into HTML line layout: each tab becomes four non-breaking spaces and each
	 * "\n" a <br>, while a "\r" before it stays in place. Null or empty input gives "".
	 */
	public String replaceTxtToHtml(String stringToBeReplaced){
		String resString = "";
		if(stringToBeReplaced!=null && !stringToBeReplaced.equals("")){
			stringToBeReplaced=stringToBeReplaced.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
			stringToBeReplaced=stringToBeReplaced.replaceAll("\n", "<br>");
			resString=stringToBeReplaced;
		}
		return resString;		
	}
	/**
	 * Only mails without an HTML part are converted. The text is escaped first and the breaks
	 * added after; in the other order the added <br> tags would be escaped into visible text.
	 * Errors are printed and htmlContent is left as it was.
	 */
	public void handlePlainTextMails(IncomingMail incomingMail)
	{
		//Builds the HTML content of plain text mails, keeping tabs and line breaks
		try
		{
			if(!incomingMail.hasHtml)
			{
				incomingMail.htmlContent = replaceTxtToHtml(handlePlainTextMails(incomingMail.plainTextContent));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Only < and > are replaced; ampersands stay as they are, and null input throws
	 * NullPointerException.
	 */
	public String handlePlainTextMails(String textContent)
	{
		//Escapes angle brackets so the text is shown as is in HTML
		textContent=textContent.replaceAll("<","&lt;");
		textContent=textContent.replaceAll(">","&gt;");
		
		return textContent;
	}
	
	/**
	 * Moves a mail that failed processing to the configured error folder and returns normally only
	 * when that succeeds; in every other case it throws, rethrowing me unless an inner step threw
	 * its own MailException. The number of moved mails is kept in the connection map under
	 * errorMailsCount and checked against ERRORMAILSTHRESHOLD when ERRORSTOPMAILFETCHING is on.
	 * After a move it raises that count, logs the error mail, writes a system-log entry and, when
	 * enabled, sends a system-error notification.
	 */
	public void moveMailsToBackupFolder(MailScheduleBean scheduleBean,MailException me) throws MailException
	{	
		IncomingMail incomingMail = scheduleBean.getIncomingMail();			
		HashMap connectionMap = scheduleBean.getConnectionMap();
		// Only an Integer 1 under errorfolderresult lets the move proceed; anything else throws me
		// straight away.
		if( connectionMap != null && (new Integer("1")).equals(connectionMap.get("errorfolderresult")) )
		{
			HashMap<String, Object> commonMailProperties;
			try {
				commonMailProperties = MailUtilities.getInstance().getCommonMailProperties();
			} catch (Exception ex) {
				logger.log(Level.INFO,"Failed to get common mailProperties to move mails to error folder");
				ex.printStackTrace();
				throw me;				
			}
			long errorMailsCount = (Long)connectionMap.get("errorMailsCount");
			long errorFolderThreshold = (Long)commonMailProperties.get("ERRORMAILSTHRESHOLD");
			Boolean stopMailFetching = (Boolean)commonMailProperties.get("ERRORSTOPMAILFETCHING");
			Boolean notify = (Boolean)commonMailProperties.get("ERRORMAILNOTIFICATIONENABLED");
			// Example: with ERRORMAILSTHRESHOLD 10 and errorMailsCount 10, me is thrown and no
			// eleventh mail is moved.
			if(stopMailFetching && errorMailsCount >= errorFolderThreshold){
				logger.log(Level.INFO, "Stopping Mail fetching schedule because the errorMailsCount "+errorMailsCount+"exceeds or equals the errorFolderThreshold ( "+errorFolderThreshold+")");
				throw me;
			}
			
			//Move the mail to error folder
			try {
				
				if( "javamail".equals( connectionMap.get("mailserver") ) )
				{
					// A JavaMail connection must be IMAP, since the move works on the IMAP message
					// and the folder objects stored in connectionMap.
					if(! (Boolean)connectionMap.get("isIMAP") )
					{
						throw new Exception("This connection is not IMAP");
					}
					// The message and both folders are the objects already opened for this
					// connection and stored in connectionMap and incomingMail.
					IMAPMessage imapMessage = incomingMail.getImapMessage();
					Folder inbox = (Folder)connectionMap.get("folderObj");
					Folder errorFolder  = (Folder)connectionMap.get("errorFolderObj");
					if(errorFolder == null){
						throw new Exception("Failed to connect to the configured error folder");
					}
					Message []msgArr = {imapMessage};
					MailUtilities.getInstance().moveMails(inbox, errorFolder, msgArr);
					incomingMail.setMailMovedToErrorFolder(true);
				}
				else
				{
					// Any other mailserver value is handled as an EWS connection, whose move needs
					// only the target folder.
					EmailMessage emailMessage = (EmailMessage)incomingMail.getMessage();
					microsoft.exchange.webservices.data.core.service.folder.Folder errorFolder = (microsoft.exchange.webservices.data.core.service.folder.Folder)connectionMap.get("errorFolderObj");
					if(errorFolder == null){
						throw new Exception("Failed to connect to the configured error folder");
					}
					MailUtilities.getInstance().moveMails(errorFolder, new EmailMessage[]{emailMessage} );
					incomingMail.setMailMovedToErrorFolder(true);
				}
				
				// The raised count is written back into connectionMap, so a later call with the
				// same map sees it in the threshold check.
				errorMailsCount++;
				connectionMap.put("errorMailsCount", errorMailsCount);
                // The error-mail record and system-log entry are written only after the move
                // succeeded.
                ErrorMailUtil.getInstance().logErrorMail(scheduleBean,me);
                MailAPI.getInstance().populateMailLog(me.clone("Error : Mail has been moved to error folder due to an exception"));
				
				if(notify){
					String title = "Exception - Mail moved from Inbox to Error folder";
					// The support contact named in the notice depends on the license type.
					String supportMailId = "support@helpdesk.example"; //Default value
					if( ServiceDeskUtil.isMSPLicense() )
					{
						supportMailId = "msp-support@helpdesk.example";
					}
					else if(ServiceDeskUtil.isSCPLicense() ){
						supportMailId = "scp-support@helpdesk.example";
					}			
					String description = "The following mail was moved from Inbox to the Error folder due to an Exception."+
					"<br><br>"+"<strong>Mail Details : </strong><br>"+
					incomingMail.getBasicDetailsHtml()+
					"<br><br>"+"<strong>Exception Details : </strong><br><br>"+
					MailUtilities.getInstance().getRootCauseAsString(me).replaceAll("\n", "<br>")+
	        		"<br><br>Please send the log file to "+ "<strong>" + supportMailId + "</strong>" +" for analysis and resolution." +
	        		"<br><br>To download the log file, do the following : <br><br>Go to <strong>Admin >> Mail Server Settings</strong> and click <strong>\"Download Error Logs\"</strong>";
					WorkOrderUtil.getInstance().notifySystemError(title,description);
				}
			}
	        catch (Exception ex)
	        {
	          // A MailException from the steps above is rethrown as it is; any other error is
	          // logged and replaced by the original me.
	          if(ex instanceof MailException){
	        	  throw (MailException)ex;
	          }
	          logger.log(Level.INFO,"Failed to move the mails to error folder");
	          ex.printStackTrace();
	          throw me;
			}
		}
		else{
			logger.log(Level.INFO,"Failed to move the mails to error folder");
			throw me;
		}
	}
	
	/**
	 * Posts a technician-space notification of notifyType when technician space is enabled: one
	 * DynamicNotifications row plus, for the mail-fetching types, one UserNotifications row per
	 * logged-in SD admin, saved together and then pushed to the user-notification cache. Errors
	 * are printed and not thrown.
	 */
	public void notifyTechSpace(String notifyType) {
		try {
			if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
				DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
				Row dynamicNotifyRow = getDynamicNotifyRow(notifyType, getOwnerForNotifyType(notifyType));
				// The dynamic row must be added first, because addUserNotifications reads its
				// DYNAMICNOTIFICATIONID to link each user row.
				notifyDO.addRow(dynamicNotifyRow);
				addUserNotifications(notifyDO, getTechIDsToBeNotified(notifyType));
				DataAccessUtil.getInstance().add(notifyDO);
				// Reached only after add succeeded, since a failing add throws to the catch.
				if(notifyDO.containsTable("DynamicNotifications"))
				{
					NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifyDO);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The owner is the system user for the two mail-fetching types, and 1L for any other type or
	 * when the lookup fails.
	 */
	private Long getOwnerForNotifyType (String notifyType) {
		try {
			if ("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType)) {
				return ServiceDeskUtil.getInstance().getSystemUser();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 1L;
	}
	
	/**
	 * Only the two mail-fetching types notify anyone, namely the SD admins logged in now; other
	 * types get an empty list.
	 */
	private ArrayList<Long> getTechIDsToBeNotified (String notifyType) {
		try {
			if ("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType)) {
				return getLoggedInSDAdmins();		
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ArrayList<Long>();
	}
	
	/**
	 * Adds nothing unless the data object already holds the DynamicNotifications row and techList
	 * has entries; each tech gets one row carrying the same DYNAMICNOTIFICATIONID.
	 */
	private void addUserNotifications(DataObject notifyDO, ArrayList<Long> techList) {
		try {
			if (notifyDO != null && notifyDO.containsTable("DynamicNotifications") &&
					techList != null && !techList.isEmpty()) {
				for (Long techId : techList) {
					Row userNotifyRow = new Row("UserNotifications");
					userNotifyRow.set("DYNAMICNOTIFICATIONID", notifyDO.getFirstValue("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
					userNotifyRow.set("USERID",techId);
					notifyDO.addRow(userNotifyRow);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the IDs of logged-in technicians who hold the SDAdmin role. IDs arrive as strings;
	 * one that fails the role check or is not a number is logged and left out, so the later
	 * Long.valueOf sees only IDs that parsed. An error elsewhere gives an empty list.
	 */
	public ArrayList<Long> getLoggedInSDAdmins(){
		ArrayList<Long> loggedInTechs = new ArrayList<>();
		try {
			ArrayList<String> techs = NotificationUtil.getInstance().getLoggedInTechinicans();
			loggedInTechs = techs.stream().filter(techId -> {
			    try {
			    	return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", Long.valueOf(techId));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}).map(Long::valueOf).collect(Collectors.toCollection(ArrayList::new));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return loggedInTechs;
	}
	
	/**
	 * MODULEID is the first key of MDHSettings' allowed range map, or null when that map is empty;
	 * which key comes first depends on that map's own order.
	 */
	private Row getDynamicNotifyRow(String notifyType, Long ownerId) throws Exception {
		Row dynamicNotifyRow = new Row("DynamicNotifications");
		dynamicNotifyRow.set("MODULE", "MAIL_FETCHING");
		Long moduleId = null;
		Iterator iterator = MDHSettings.getInstance().getAllowedRange().keySet().iterator();
		if (iterator.hasNext()) {
			Long start = (Long) iterator.next();
			moduleId = start;
		}
		dynamicNotifyRow.set("MODULEID", moduleId);
		dynamicNotifyRow.set("NOTIFY_TYPE", notifyType);
		dynamicNotifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
		dynamicNotifyRow.set("OWNERID", ownerId);
		return dynamicNotifyRow;
	}
	
	/**
	 * Treats an error message as a connection problem when its lower-case form contains any of the
	 * fixed fragments below; null gives false.
	 */
	public boolean isConnectivityException(String errorMsg) {
		if(errorMsg != null) {
			errorMsg = errorMsg.toLowerCase();
			return (errorMsg.contains("connection reset") ||
					errorMsg.contains("read timed out") ||
					errorMsg.contains("operation timed out") ||
					errorMsg.contains("(503)service unavailable") ||
					errorMsg.contains("internal server error") ||
					errorMsg.contains("this connection to store is dead") ||
					errorMsg.contains("connection closed") ||
					errorMsg.contains("lost folder connection to server") ||
					errorMsg.contains("no server unavailable") ||
					errorMsg.contains("unexpected end of zlib input stream") ||
					errorMsg.contains("the specified attachment id is invalid") ||
					errorMsg.contains("parseerror at") ||
					errorMsg.contains("the specified object was not found in the store") ||
					errorMsg.contains("premature end of chunk coded message body") ||
					errorMsg.contains("ssl peer shut down incorrectly") ||
					errorMsg.contains("unexpected event type") ||
					errorMsg.contains("failed to respond"));
		}
		return false;
	}
	
	/**
	 * Counts consecutive connectivity failures in MailFetchingTask's retry value and raises an
	 * alert once the count passes the threshold. The threshold is CONSECUTIVE_RETRY_THRESHOLD
	 * capped at 30, or 5 when missing or not a number. Example with 5: calls one to five store 1
	 * to 5, the sixth reaches 6, alerts when NOTIFICATION_ENABLED is "true", and resets the count
	 * to 0 so the next failure starts again at 1.
	 */
	public void notifyConnectivityIssue() {
		Long actualRetries = MailFetchingTask.getConnectivityRetryValue();
		// A null stored value means no failure has been counted yet, so this call is the first.
		actualRetries = actualRetries == null ? 1 : actualRetries+1;
		long threshold;
		try {
			threshold = Math.min(Long.parseLong(MailUtilities.getInstance().getMailConfigValue("FETCHING_MAILBOX_CONNECTIVITY","CONSECUTIVE_RETRY_THRESHOLD")),30);
		} catch(NumberFormatException | NullPointerException ex) {
			threshold = 5;
		}
		logger.log(Level.INFO, "Number of retries "+actualRetries+" and threshold value "+threshold);
		if(actualRetries > threshold) {
			if("true".equalsIgnoreCase(MailUtilities.getInstance().getMailConfigValue("FETCHING_MAILBOX_CONNECTIVITY","NOTIFICATION_ENABLED"))) {
				logger.log(Level.INFO,"Going to send mailfetching-connectivity-issue notification");
				MailAPI.getInstance().notifyTechSpace("mailfetching-connectivity-issue");	
				String content = "";
				try {
					SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
					// threshold+1 is the failure count that triggered the alert, 6 for a threshold
					// of 5.
					content = bnd.getString("notification.mailfetching.connectivity.notif.content",new Object[] {threshold+1});
					content += " [<a href=\"" + bnd.getString("notification.mailfetching.connectivity.kb") + "\" target=\"_blank\">" + bnd.getString("ae.admin.banner.dbperformance.knowmore") + "</a>]";
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				try {
					WorkOrderUtil.getInstance().notifySystemError("ERROR: Mails not fetched",content);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			// The reset happens whether or not the notification was enabled, so a new count of
			// threshold+1 failures is needed before the next alert.
			MailFetchingTask.setConnectivityRetryValue(0L);
		} else {
			MailFetchingTask.setConnectivityRetryValue(actualRetries);
		}
	}
	
	/**
	 * Makes an attachment name storable, in this order: trim, drop tabs, append ".txt" to script
	 * extensions, turn backslashes into underscores, replace other special characters, optionally
	 * add ".eml", and cut to 255 characters keeping the extension. Example: "run.php" becomes
	 * "run.php.txt" before the later steps.
	 */
	public String replaceSpecialCharactersForMailAttachments(String fileName, boolean appendEmlExtension){
		
		logger.log(Level.INFO, "Inside replaceSpecialCharactersForMailAttachments - before replacement :: {0}" , fileName);
		fileName = fileName.trim();
		fileName = fileName.replaceAll("\t", "");//Remove tabs
	   	fileName = processFileName(fileName);
	    fileName = fileName.replaceAll("\\\\","_");
	    fileName = StringUtil.getInstance().replaceSpecialCharactersInFileName(fileName);
	   	fileName = appendEmlExtension ? fileName + ".eml" : fileName;
	    fileName = trimFileNameLength(fileName);
	   	logger.log(Level.INFO, "after replacement :: {0}" , fileName);
	   	return fileName;
	}

	/**
	 * Names ending in .jsp, .php, .cgi or .pl, written in lower case, get ".txt" appended after
	 * being shortened so the result still fits 255 characters. Any other name comes back
	 * unchanged, and so does the input if an error occurs.
	 */
	private String processFileName(String fName){
		String processedFileName;
		try{
			if(fName.endsWith(".jsp") || fName.endsWith(".php") || fName.endsWith(".cgi") || fName.endsWith(".pl")) 
		    {
				logger.log(Level.INFO, "Inside processFileName : {0}", fName);
		        processedFileName=fName;
		        // Padding with four spaces before trimming to 255 and then stripping them leaves
		        // at most 251 characters, room for the four of ".txt"; trim() removes only the
		        // padding, since the caller already trimmed the name.
		        processedFileName=trimFileNameLength("    "+processedFileName);
		        processedFileName=processedFileName.trim()+".txt";
		    }
			else{
				processedFileName=fName;
			}
		}
		catch(Exception e)
		{
			processedFileName = fName;
			logger.log(Level.SEVERE, "Exception in getting processedFileName......so returing the input argument");
			e.printStackTrace();
		}
		return processedFileName;
  	}

	/**
	 * Names over 255 characters keep their extension from the last dot and have the base cut to
	 * fit. Example: a 300-character name ending ".pdf" becomes the first 251 characters of its
	 * base plus ".pdf".
	 */
	private String trimFileNameLength(String fileName){
		if(fileName.length()>255) 
	    {
	      int dot=fileName.lastIndexOf(".");
	      String extn="";
	      if (dot != -1) 
	      {
	    	  extn=fileName.substring(dot);
	    	  fileName=fileName.substring(0,dot);
	      }
	      fileName=fileName.substring(0,255-extn.length())+extn;
	    }
		return fileName;
	}
	
	/*
	 * To decode MIME encoded text e.g. "=?UTF-8?Q?X?=" => "X" 
	 */
	public String decodeMime(String encodedText) throws Exception {
		// Only text starting with "=?" goes to MimeUtility.decodeWord, which decodes one encoded
		// word; anything else is returned as is. A word that cannot be decoded is logged and the
		// exception rethrown.
		if(encodedText.startsWith("=?")) {
			try {
				encodedText = MimeUtility.decodeWord(encodedText);
		    } catch(ParseException | UnsupportedEncodingException ex) {
		    	logger.log(Level.INFO, "Failed to decode. So returning {1}",encodedText);
		    	throw ex;
		    }
		}
		return encodedText;
	}

	/**
	 * Decides whether an attachment is kept, checking in order: the filename pattern, an empty
	 * stream, a size above incomingMail.maxAttachmentSizeInBytes, the configured extension
	 * whitelist or blacklist, and the content type detected by Tika against the types allowed for
	 * the extension. The first failure is recorded in the stripped-attachment map under its reason
	 * with the original name and a readable size, and false is returned. If a check throws, the
	 * error is logged and only a reason found before it counts.
	 */
	public boolean isValidAttachment(String originalFileName, String fileName, BufferedInputStream bis, IncomingMail incomingMail) {
		String invalidAttachmentType = null;
		int size = 0;
		try {
			// The size is what bis.available() reports here; it feeds the empty and oversize
			// checks and the size shown in the stripped map.
			size = bis.available();
			if (!AttachmentUtil.getFilenameRegex().matcher(fileName).matches()) {
				invalidAttachmentType = "ATTACHMENT_INVALID_FILENAME";
			} else if (size == 0) {
				invalidAttachmentType = "ATTACHMENT_EMPTY_FILE";
			} else if (size > incomingMail.maxAttachmentSizeInBytes) {
				invalidAttachmentType = "ATTACHMENTSIZE";
			} else {
				String extensions = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
				String includeOrExclude = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
				// With either the list mode or the extension list unset, every extension and every
				// content type is allowed.
				boolean allowAllFiles = MailUtilities.isNullOrEmptyString(includeOrExclude) || MailUtilities.isNullOrEmptyString(extensions);
				boolean validExtension = allowAllFiles;
				if (!validExtension) {
					// validateFileExtension's result is negated for a whitelist and used directly
					// for a blacklist.
					if ("WHITELIST".equalsIgnoreCase(includeOrExclude)) {
						validExtension = !ServiceDeskUtil.getInstance().validateFileExtension(fileName, extensions);
					} else if ("BLACKLIST".equalsIgnoreCase(includeOrExclude)) {
						validExtension = ServiceDeskUtil.getInstance().validateFileExtension(fileName, extensions);
					}
				}
				if (!validExtension) {
					invalidAttachmentType = "ATTACHMENT_INVALID_EXTENSION";
				} else {
					String contenttype = SecurityUtil.getMimeTypeUsingTika(bis, fileName);
		            String allowedContentTypesPattern;
		            if(allowAllFiles)
		            {
		            	allowedContentTypesPattern = ".*";
		            }
		            else
		            {
		            	// The allowed MIME types for the extension come as a list whose toString
		            	// form is turned into an alternation. Example: [application/pdf,
		            	// application/x-pdf] becomes "application/pdf|application/x-pdf", which
		            	// the detected type must match in full.
		            	String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
			            allowedContentTypesPattern = ((List) com.calvodex.servicedesk.security.SecurityUtil.getInstance().getExtnVsMimeTypeList().get(fileExtension)).toString();
			            allowedContentTypesPattern = allowedContentTypesPattern.replaceAll("\\[|\\]", "").replaceAll(",( )*", ",");
			            allowedContentTypesPattern = allowedContentTypesPattern.replaceAll(",", "|");
		            }
		            Pattern contentTypePattern = Pattern.compile(allowedContentTypesPattern);
		            boolean validContentType = contentTypePattern.matcher(contenttype).matches();
					if (!validContentType) {
						invalidAttachmentType = "ATTACHMENT_INVALID_CONTENTTYPE";
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exeption while trying to validate the file - {0}", fileName);
			e.printStackTrace();
		}
		if (invalidAttachmentType != null) {
			String attachmentSize = AssetUtil.convertByteIntoDisplayString(size);
			// Logs the rejected file with its reason and the configured limit in megabytes before
			// recording it.
			logger.log(Level.INFO, "The attachment seems to be invalid. Details:: Original Filename : {0} - Filename : {1} - Size : {2} - Invalidity Type : {3} - Configured maxSize in Application {4}",new String[]{originalFileName,fileName,attachmentSize,invalidAttachmentType,incomingMail.maxAttachmentSizeInMB});
			incomingMail.putInStrippedAttachmentMap(invalidAttachmentType,originalFileName , attachmentSize );
			return false;
		}
		return true;
	}

	/**
	 * Detects a multipart/signed mail: true when the top-level content-type header equals
	 * "multipart/signed" ignoring case, or when any EWS attachment has that content type. A mail
	 * without attachments returns false after the header check, and any exception is logged and
	 * returns false.
	 */
	public static boolean isSignedMail(IncomingMail incomingMail, EmailMessage emailMessage) {
		String signed = "multipart/signed";
		try {
			if (signed.equalsIgnoreCase((String) incomingMail.getAllHeaders().get("content-type"))) {
				return true;
			}
			if (!(emailMessage.getHasAttachments() || emailMessage.getAttachments().getItems().size() > 0)) {
				return false;
			}
			AttachmentCollection attachments = emailMessage.getAttachments();
			for (Attachment attachment : attachments) {
				if (attachment.getContentType().equalsIgnoreCase(signed)) {
					return true;
				}
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception occurred while checking signed Mail");
			exception.printStackTrace();
		}
		return false;
	}
}
