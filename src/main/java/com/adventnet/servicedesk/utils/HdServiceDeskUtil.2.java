package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class HdServiceDeskUtil extends ServiceDeskUtil{
        public ResourcesUtil persistenceRemote=null;

    private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());
	
	public Vector getAllRecentItems(Long userID,HttpServletRequest request) throws Exception {
		Logger.getLogger(HdServiceDeskUtil.class.getName()).log(Level.FINE, " Inside getAllRecentItems .... ");
        Criteria criteria = null;
		Column col = Column.getColumn("RecentItems","MODULENAME");
        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewRequests"))
        {
        	Criteria c = new Criteria(col,"Request",2);
        	if(criteria != null)
        	{
        		criteria = criteria.or(c);
        	}
        	else
        	{
        		criteria = c;
        	}
        }
        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewSolutions"))
        {
        	Criteria c = new Criteria(col,"Solution",2);
        	if(criteria != null)
        	{
        		criteria = criteria.or(c);
        	}
        	else
        	{
        		criteria = c;
        	}
        }
        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewInventoryWS"))
        {
        	Criteria c1 = new Criteria(col,"Workstation",2);
        	Criteria c2 = new Criteria(col,"Asset",2);
        	if(criteria != null)
        	{
        		criteria = criteria.or(c1);
        	}
        	else
        	{
        		criteria = c1;
        	}
        	// criteria is non-null at this point because c1 was just assigned or OR-ed, so Asset
        	// is added without a check.
        	criteria = criteria.or(c2);
        }
        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewPurchaseOrder"))
        {
        	Criteria c = new Criteria(col,"PurchaseOrder",2);
        	if(criteria != null)
        	{
        		criteria = criteria.or(c);
        	}
        	else
        	{
        		criteria = c;
        	}
        }
        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewContract"))
        {
        	Criteria c = new Criteria(col,"Contract",2);
        	if(criteria != null)
        	{
        		criteria = criteria.or(c);
        	}
        	else
        	{
        		criteria = c;
        	}
        }
        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewProblems"))
        {
             Criteria c = new Criteria(col,"Problem",2);
            if(criteria != null)
            {
                criteria = criteria.or(c);
            }
            else
            {
                criteria = c;
            }
        }
        // Change and Release depend on the module being enabled, not on a user permission like the
        // entries above.
        if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
        {
            Criteria c = new Criteria(col,"Change",2);
            if(criteria != null)
            {
                criteria = criteria.or(c);
            }
            else
            {
                criteria = c;
            }
        }
        if(ServiceDeskUtil.getInstance().isModuleEnabled(RELEASE_MODULE))
        {
        	Criteria c = new Criteria(col,"Release",2);
        	if(criteria != null)
        	{
        		criteria = criteria.or(c);
        	}
        	else
        	{
        		criteria = c;
        	}
        }
        // Project is always OR-ed in, so the filter passed on is never null, even when the user
        // holds none of the view permissions above.
        Criteria projCrit = new Criteria(col,"Project",2);
        if(criteria != null){
            criteria = criteria.or(projCrit);
        }else {
            criteria = projCrit;
        }
        return getAllRecentItems2Call(userID,criteria);
    }
	
	/**
     * This method is called whenever a new requester has to be added, which is passed as a full name
     *
     * @param fullName   Full name of the user
     * @param fromModule from where user added like Chat,AssetScan,android etc.
     * @return User ID of the added user, or null if it could not be added.
     * @throws Exception if the permission check fails.
     */
    public  Long addNewUser(String fullName,String fromModule) throws Exception
    {
    	return addNewUser(fullName, null, fromModule);
    }
    
    /**
     * This method is called whenever a new requester has to be added, which is passed as a full name and email and returns the user id of the added user
     * @param fullName Fullname
     * @param userEmailId emaild id 
     * @param fromModule from where user added like Chat,AssetScan,android etc.
     * @return User id of newly added requester
     * @throws Exception
     */
    public  Long addNewUser(String fullName,String userEmailId,String fromModule) throws Exception
    {
    	return addNewUser(fullName, userEmailId, fromModule, null);
    }
    
    /**
     * This method is called whenever a new requester has to be added, which is passed as a full name and email and returns the user id of the added user
     * @param fullName name of user
     * @param userEmailId email-id
     * @param fromModule from where user added like Chat,AssetScan,android etc.
     * @param siteID Site Id
     * @return User id of newly added requester
     * @throws Exception
     */
    public Long addNewUser(String fullName,String userEmailId,String fromModule,Long siteID) throws Exception{
    	return addNewUser(fullName, userEmailId, fromModule, siteID,null);
    }

    /**
     * This method is called whenever a new requester has to be added, which is passed as a full name and email and
     * returns the user id of the added user.
     * Here, the request  will be processed through API to insert operation.
     * @param fullName   name of user
     * @param userEmailId email-id
     * @param fromModule from where user added like Chat,AssetScan,android etc.
     * @param siteID     Site Id
     * @param userInputData  add user input data addRequest
     * @return returns userID of the newly created user.
     * @throws Exception exception raised while processing the request
     */
    public Long addNewUser(String fullName,String userEmailId,String fromModule,Long siteID,JSONObject userInputData) throws Exception{
        // Without the CreateRequester role nothing is sent and null is returned, the same as a
        // failed add.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")){
            logger.log(Level.FINE, "Logged in User do not have permission to Add New Requester.Hence returning null ");
            return null;
        }
        logger.log(Level.FINE, "inside addNewUser fullNamesiteId and userEmailId fullName {0} userEmailId {1}", new Object[]{fullName, userEmailId});
        if(userInputData == null){
            userInputData = new JSONObject();
        }
        if(fullName != null){
            // This collapses runs of spaces, so "  Ann   Lee " becomes "Ann Lee". Other
            // whitespace, such as tabs, is left as it is.
            fullName = fullName.trim().replaceAll(" +", " ");
            logger.log(Level.FINE, "fullName : {0} is changed to {1} ", new Object[]{fullName});
        }
        // A null or empty email skips extraction but is still put into the request as it is.
        if(!"".equals(userEmailId) && userEmailId != null){
            if(userEmailId.contains(">") || userEmailId.contains("<")){
                // extract the address from the "Name <address>" form
                int firstIndex = userEmailId.indexOf("<");
                int lastIndex = userEmailId.lastIndexOf(">");
                if(lastIndex > firstIndex){
                    userEmailId = userEmailId.substring(firstIndex +1,lastIndex);
                }
                userEmailId = userEmailId.trim();
            }
            logger.log(Level.FINE, "userEmailId {0}", userEmailId);
        }
        userInputData.put("name",fullName);
        userInputData.put("email_id",userEmailId);
        userInputData.put("dataFrom",fromModule);
        Long userid = null;
        // Every failure, including the non-success status thrown below, is caught here. The method
        // then returns null instead of throwing, so callers must check for null.
        try {
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, true, null);
            JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
            if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                JSONObject userResponseJSON = status.optJSONObject("user");
                if(userResponseJSON != null) {
                    // optLong gives 0 when "id" is absent or not numeric, so a success response
                    // without an id yields 0, not null.
                    userid = userResponseJSON.optLong("id");
                }
            } else {
                throw new Exception("User : " + userInputData.getString("name") + " cannot be added.");
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in adding User");
            ex.printStackTrace();
        }
        return userid;
    }

    /**
     * This method is called whenever a operation is success, this passes the message to be shown in SUCCESS field.
     *
     * @param request HTTPServletRequest for setting the attribute "operation_success"
     * @param message Success message
     */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        try {
            // If the bundle lookup fails, the unprefixed message is still set, so the attribute is
            // always present.
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message ;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        request.setAttribute("operation_success", message);
    }

    /**
     * This method is called whenever a operation fails, this passes the message to be shown in failed field, if
     * showErrorCode is true, the message is HTML encoded and sdp.error is appended with an error code taken from
     * the current time
     *
     * @param request     HTTPServletRequest for setting the attribute "operation_failed"
     * @param message     Failure message
     * @param showErrorCode True if an error code is to be appended
     */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean showErrorCode) {
        if (showErrorCode) {
            // The error code is the current time in milliseconds. The full message, code included,
            // is logged below at SEVERE, so a code a user reports can be found in the log.
            long errCode = System.currentTimeMillis();
            try {
                message = XSSEncoder.getInstance().encodeHTML(message) + "<br><br> " + MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.error"), new Long(errCode));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The prefix is added after the error code, so it ends up in front of the whole message.
        try {
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + message;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        request.setAttribute("operation_failed", message);
        logger.log(Level.SEVERE, message);
    }

    /**
     * This method is called whenever a operation is informative, this passes the message to be shown in INFO field.
     *
     * @param request HTTPServletRequest for setting the attribute "operation_info"
     * @param message Info message
     */
    public static void addInfoMessage(HttpServletRequest request, String message) {
        try {
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.info") + message ;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        request.setAttribute("operation_info", message);
    }

	
    /**
     * This method is called whenever a operation is with warning, this passes the message to be shown in WARNING field.
     *
     * @param request HTTPServletRequest for setting the attribute "operation_warning"
     * @param message Warning message
     */
    public static void addWarningMessage(HttpServletRequest request, String message) {
        try {
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.warning") + message ;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        request.setAttribute("operation_warning", message);
    }
	
	public static ArrayList getArrayListForView(){
		ArrayList list = new ArrayList();
		// The page size choices are held as strings in increasing order.
		list.add("25");
		list.add("50");
		list.add("100");
		list.add("200");
		return list;
	}
	public static String getMandatoryUser() {
        return "System";
    }
	
	public static Vector getMandatoryRoles(){
        Vector mandatoryPermissions = new Vector();
        mandatoryPermissions.add("SDAdmin");
        mandatoryPermissions.add("SDGuest") ;
        mandatoryPermissions.add("SDReport");
        mandatoryPermissions.add("SDChangeManager") ;
        mandatoryPermissions.add("SDApprovePO") ;
		return mandatoryPermissions;
	}
	
	/**
	 * This keeps at most two digits after the first '.', without rounding: "3.14159" becomes
	 * "3.14" and "3.1" is unchanged. A null value throws.
	 */
	public static String truncate(String value,int decimal){
		int index = value.indexOf(".");
		if((index != -1) &&  ((index + 3) < value.length())){
			value = value.substring(0,(index+3)) ;
		}
		return value;
	}
	
	/**
	 * this methode return 2 decimal digits of the double value
	 */
	public static String getDouble2DecStr(Double value){
		value = getDouble2Dec(value);
		String result = value.toString();
		int index = result.indexOf(".");
		// One digit after the point is padded, so 2.5 becomes "2.50". Values that toString prints
		// in E notation, such as 1.0E7, are left as they are.
		if (index > 0 && (index == (result.length()-2 )))
		{
			result = result + "0";
		}
		else if (index < 0)
		{
			result = result + ".00";
		}
			return result;
	}//end of the methode
	
	/**
	 * this methode return 2 decimal digits of the double value
	 */
	public static Double getDouble2Dec(Double value){
		// Math.round rounds half up on the scaled value, so 2.675 gives 267.5, then 268, then
		// 2.68. Binary representation can move a case: 1.005 times 100 is just below 100.5, so the
		// result is 1.0.
		double d = value.doubleValue();
		d *= 100;
		d = Math.round(d);
		d /= 100;
		return new Double(d);
	}//end of the methode
	
	/**
	 * Keys must be Long and values String, or the casts throw. The order follows Hashtable
	 * enumeration, not insertion.
	 */
	public static Vector getValuesVector(Hashtable hash)
	{   
	    Vector vec = new Vector();
	    Enumeration keys = hash.keys();
	    Long toID = null;
	    // The loop is bounded by size, so nextElement is called exactly once per key.
	    for(int i=0; i<hash.size(); i++)
	    {
	        toID  =((Long)keys.nextElement());
	       vec.add((String)hash.get(toID));
	    }
	    return vec;
	}//end of method.

/**
 * for inserting a row in the SurveyPerRequest with the request id and returning the surveyid
 */
	public Long createSurveyForRequest(Long woID){
		Long surID = null;
		try{
			DataObject surDO = null;
			Row surRow = null;
		   // persistenceRemote must be set first. SURVEYID is read from the row after add, so the
		   // value comes from the stored row. Any exception leaves the result null.
		   surDO =  persistenceRemote.constructDataObject();
		   surRow = new Row("SurveyPerRequest");
		   surRow.set("WORKORDERID",woID);
		   surDO.addRow(surRow);
		   persistenceRemote.add(surDO);
		   surID = (Long)surRow.get("SURVEYID");
       } 
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.getLogger(HdServiceDeskUtil.class.getName()).log(Level.SEVERE,"Exception while trying to create a survey for the request : {0} ", woID.toString());
		}
		 logger.log(Level.FINE," surID :: {0} ", surID);
		return surID;
	}//end of the method.

	public  Vector getNotifyUsers(Long escalateToID) throws Exception{
		Vector hash = new Vector();
		
		SelectQueryImpl sqi=null;
		Join join=null;
		Criteria criteria = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),escalateToID,0);
		String[] joinCol1 = {"USER_ID"};
		String[] joinCol2 = {"USERID"};

		
                // On MSP licenses the list mixes user ids with role codes: "200" for the point of
                // contact role and "-1" for any other role. Without MSP, only user ids joined from
                // AaaUser are returned.
                if(ServiceDeskUtil.isMSPLicense()){
		sqi = new SelectQueryImpl(Table.getTable("EscalateToN"));
		join = new Join("EscalateToN","AaaUser",joinCol2,joinCol1,1);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("EscalateToN","ESCALATETONID"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN","USERID"));
                sqi.addSelectColumn(Column.getColumn("EscalateToN","ORGROLEID"));
		sqi.setCriteria(criteria);

		// persistenceRemote must be set before this method is called; it is null by default.
		DataObject escalateToNDO = persistenceRemote.get(sqi);
		Iterator it = escalateToNDO.getRows("EscalateToN");
                Long pocRoleId=MSPFactory.getMSPDeskUtil().getPointOfContactRoleId();

		while(it.hasNext()){
	    	     Row row = (Row)it.next();
                     if( row.get("USERID")==null){
                         // rows without a user hold a role; the point of contact role is sent as 200
                         String roleId="-1";
                         Long orgRoleId = (Long)row.get("ORGROLEID");
                        if(orgRoleId.equals(pocRoleId)){
                        roleId =String.valueOf(200);
                        }
                         hash.add(roleId);
                     }
                     else
	    	     hash.add(((Long)row.get("USERID")).toString());
	        }
                }
                else{
               sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
		join = new Join("AaaUser","EscalateToN",joinCol1,joinCol2,2);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sqi.setCriteria(criteria);

		DataObject escalateToNDO = persistenceRemote.get(sqi);
		Iterator it = escalateToNDO.getRows("AaaUser");
		while(it.hasNext()){
	    	     Row row = (Row)it.next();
	    	     hash.add(((Long)row.get("USER_ID")).toString());
	        }
                }
		logger.log(Level.FINE," hash "+hash);
		
		return hash;
		
	}

	@Override
    public String getSDWebUrl() throws Exception{
		DataObject gDO = getGlobalConfigCache();
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SDDnsName",0);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WEB_URL",0));
		Row nameRow = (Row) gDO.getRow("GlobalConfig", crit1);
		logger.log(Level.FINE, "nameRow : {0}", nameRow);
		String webUrl = null;
		// With no WEB_URL row, the result is "host:port" with no scheme, built from the local
		// hostname and getPort().
		if (nameRow == null){
			String host = InetAddress.getLocalHost().getHostName();
			logger.log(Level.FINE, "host : {0}", host);
			String port = Integer.toString(getPort());
			logger.log(Level.FINE, "port : {0}", port);
			webUrl = "" + host + ":"+port ;
			return webUrl;
		}
		
		String dnsName = (String) nameRow.get("PARAMVALUE");
		
		// Only a blank value falls back to host:port. A null PARAMVALUE skips this check and is
		// returned as null.
		if(dnsName != null && dnsName.trim().equals("")){
			String host = InetAddress.getLocalHost().getHostName();
			logger.log(Level.FINE, "host : {0}", host);
			String port = Integer.toString(getPort());
			logger.log(Level.FINE, "port : {0}", port);
			webUrl = "" + host + ":"+port ;
			return webUrl;
		}
		
		return dnsName;
	}

	public  boolean showFreeAnswers() throws Exception
	{	

		boolean showFreeAnswers = true;
		
		DataObject gDO = getGlobalConfigCache();
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Other_Solutions",0);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"FREEANSWERS_LINK",0));
		
		DataObject nameDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("GlobalConfig", crit1);
         logger.log(Level.FINE, "nameDO : {0}", nameDO);
		Row nameRow = (Row) gDO.getRow("GlobalConfig", crit1);
		if (nameRow == null)
			return showFreeAnswers;
		// Boolean.valueOf is true only for "true", ignoring case, so any other stored text hides
		// the link. The default of true applies only when no row exists.
		Boolean showFreeAnswersInDB = Boolean.valueOf((String)nameDO.getFirstValue("GlobalConfig", "PARAMVALUE"));
		if(showFreeAnswersInDB != null)return showFreeAnswersInDB;
		return showFreeAnswers;
	}//end of the method.

	public void getAsArrayList(int count,HttpServletRequest request,String arrayName){
		ArrayList arrayList = new ArrayList();
		String text = null;
		CommonListForm f = null;
		// Entries are named and identified "0" to "count-1".
		for (int i=0;i<count;i++){
			text = new Integer(i).toString();
			f = new CommonListForm();
					f.setName(text);
			f.setId(text);
			arrayList.add(f);
		}
		logger.log(Level.FINE," arrayList "+arrayList);
        // When count is zero or negative the attribute is not set, so any earlier value under
        // arrayName stays in place.
        if (arrayList.size()>0) {
            request.setAttribute(arrayName,arrayList);
        }
	}
        @Override
        public String showTask() throws Exception {
	    List<String> tableNames = new ArrayList<String>();
		tableNames.add("GlobalConfig");
		String showTask = (String)CacheUtil.getFromCache("SHOW_TASK_IN_SSP", tableNames, true);
		if(showTask == null) {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequesterFeatures",0);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterTask",0));
		
		DataObject nameDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
         logger.log(Level.FINE, "nameDO for Task details: {0}", nameDO);
        if(!nameDO.isEmpty()) {
            String showTaskValue  = (String)nameDO.getFirstValue("GlobalConfig", "PARAMVALUE");
            if(showTaskValue !=null){
                showTask= showTaskValue;     
            }
            else {
                // A missing row or a null value is cached as "false", so the database is not
                // queried again while the cache entry remains.
                showTask = "false";
            }
        }
        else {
            showTask = "false";
        }
		logger.log(Level.FINE, "To add Show tasks in SSP in cache {0}", showTask);
		CacheUtil.addToCache("SHOW_TASK_IN_SSP", showTask, tableNames);
             }
		return showTask;
        }
        
        public String getSystemLanguage() throws Exception {
            List<String> tableNames = new ArrayList<String>();
            tableNames.add("GlobalConfig");
            String language = (String) CacheUtil.getFromCache("SYSTEM_LANGUAGE", tableNames, true);
            if((language == null)){
                Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "System", 0);
                Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LANGUAGE", 0));

                DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
                if(!serverDO.isEmpty()){
                    language = (String)serverDO.getFirstValue("GlobalConfig", "PARAMVALUE");
                }
                if (language == null) {
                    // "UNDEFINED" stands in for a missing language so the absence itself is
                    // cached. A null from the cache means a miss, so caching null would query the
                    // database on every call.
                    language = "UNDEFINED";
                }
                logger.log(Level.FINE, "Going to add System Language from DB in cache {0}", language);
                CacheUtil.addToCache("SYSTEM_LANGUAGE", language, tableNames);
            }
            // The placeholder is turned back into null here, so callers never see "UNDEFINED".
            if ("UNDEFINED".equalsIgnoreCase(language)) {
                language = null;
            }
            return language;
        }
    /**
     * This methods returns the used mail send options (HTML/Plain)
     * Looks for the DB value and caches values if not found
     * @return true if notifications are sent as HTML
     * @throws Exception 
     */
    @Override
    public boolean isHtmlEnabledForNotification() throws Exception {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("GlobalConfig");
        // Org admins on an MDH setup read the separate MailSendOptionForESMDirectory category
        // straight from the global config cache. They bypass SEND_HTML_MAIL because that cache
        // entry holds the MailSendOption answer, and sharing it would mix the two categories.
        if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailSendOptionForESMDirectory",0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SendType",0));
            DataObject sendOptionDO = getGlobalConfigCache();
            Row r = sendOptionDO.getRow("GlobalConfig", crit1);
            // A GlobalConfig row for this category with PARAMETER SendType must exist. Only the
            // exact value "HTML" counts as enabled; anything else, including null, means plain
            // text.
            String sendOption = (String) r.get("PARAMVALUE");
            if ("HTML".equals(sendOption)) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }else{
            Boolean htmlEnabled = (Boolean) CacheUtil.getFromCache("SEND_HTML_MAIL", tableNames, true);
            logger.log(Level.FINE, "HTML Mail send option is enabled from cache {0}", htmlEnabled);
            if (htmlEnabled == null) {
                Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailSendOption", 0);
                Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SendType", 0));
                DataObject sendOptionDO = getGlobalConfigCache();
                Row r = sendOptionDO.getRow("GlobalConfig", crit1);
                String sendOption = (String) r.get("PARAMVALUE");
                if ("HTML".equals(sendOption)) {
                    htmlEnabled = true;
                } else {
                    htmlEnabled = false;
                }
                CacheUtil.addToCache("SEND_HTML_MAIL", htmlEnabled, tableNames);
            }
            return htmlEnabled;
        }
    }
    public void setMailSendOptionForNotification(String type) throws Exception {
            Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SendType", 0);
            if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
                crit1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailSendOptionForESMDirectory",0).and(crit1);
            }else{
                crit1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailSendOption",0).and(crit1);
            }
            // The category is chosen the same way isHtmlEnabledForNotification reads it. Exactly
            // one matching row is expected, since getRow takes the first.
            DataObject sendOptionDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
            Row gcRow = sendOptionDO.getRow("GlobalConfig");
            gcRow.set("PARAMVALUE",type);
            sendOptionDO.updateRow(gcRow);
            ResourcesUtil.getInstance().update(sendOptionDO);
            // The notification templates are updated only after the send option has been saved.
            updateNotificationTemplatesForType(type);
    }
}
