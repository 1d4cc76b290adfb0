package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.CMSubmission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

/**
 * Singleton that adds help desk queries, caching and UDF column mapping on top of ServiceDeskUtil.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil
{
	private static HdServiceDeskUtil serviceDeskUtil = null;
	public DBUtilities dbUtils = null;
	public ResourcesUtil persistenceRemote = null;
	
	// log initialization
	private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class
			.getName());
	
    // cache repository
	private static CacheRepository cacheRep = CacheManager.getCacheRepository();
	
	private static ServiceDeskUtil sdUtil=null;
	
	HashMap<String,String> moduleTable = new HashMap();

	/**
	 * constructor for initializing ServiceDeskUtil class.
	 * 
	 * @throws Exception
	 */
	protected HdServiceDeskUtil() throws Exception
	{
		// The DB helpers and license properties are set up before the parent instance is fetched.
		dbUtils = DBUtilities.getInstance();
		persistenceRemote = ResourcesUtil.getInstance();
		
		MDHLicense.getInstance().initLicenseProps();
		sdUtil= ServiceDeskUtil.getInstance();
		//Implementation for shared table
		moduleTable.put("request", "WorkOrder");
		moduleTable.put("change", "ChangeDetails");		
		
		
	}

	/**
	 * method for returning the instance of the HdServiceDeskUtil.
	 * 
	 * @return serviceDeskUtil
	 */
	public synchronized static HdServiceDeskUtil getInstance()
			throws Exception
	{
		// The static synchronized method makes creation happen at most once. The constructor's
		// exceptions reach the caller, and a later call tries again.
		if (serviceDeskUtil == null)
		{
			serviceDeskUtil = new HdServiceDeskUtil();
		}

		return serviceDeskUtil;
	}

	/**
	 * method for retrieving the technicians mapped to the queue. takes the
	 * queue ID
	 * 
	 * @param queueID
	 * @return technicians
	 */
	public Hashtable getQueueTechnicians(String queueID) throws Exception
	{
		logger.log(Level.FINE, "MODIFIED ---->>>>> in HdServiceDeskUtil.getQueueTechnicians");
		
		Hashtable queueToTech = (Hashtable)CacheUtil.getFromCache("QUEUETOTECH");
		
		if(queueToTech == null){
			// Double-checked build: the cache is read again under the lock so that only the first
			// waiting thread builds the map, and later threads reuse it.
			synchronized(this){
				queueToTech = (Hashtable)CacheUtil.getFromCache("QUEUETOTECH");
				if(queueToTech == null){
					
					queueToTech = new Hashtable();
					
					DataObject doWO = getQueueTechnicianCache();
					
					Row que = null;
					
					// Builds queue ID to list of technician IDs. A technician mapped twice to one
					// queue appears twice in its list.
					for(Iterator iter = doWO.getRows("Queue_Technician"); iter.hasNext();){
						que = (Row) iter.next();
						Long queueId = (Long) que.get("QUEUEID");
						Long techId = (Long) que.get("TECHNICIANID");
						
						
						ArrayList techList = (ArrayList) queueToTech.get(queueId);
						if(techList == null){
							techList= new ArrayList();
							
						}
						
						techList.add(techId);
						
						queueToTech.put(queueId, techList);
					}	
					
					
					
					ArrayList tableNames = new ArrayList();
					tableNames.add("Queue_Technician");
					
					
					// The entry is registered with Queue_Technician as its only table.
					CacheUtil.addToCache("QUEUETOTECH", queueToTech, tableNames);
				}
			}
		}
		
		//Cache ends
		
		//returning the tech values from queueToTech
		
		ArrayList techForGroup = (ArrayList) queueToTech.get(new Long(queueID));
		
		
		Hashtable technicians = getAllTechnician();
		
		// A queue with no technician rows gives an empty table, not null.
		if(techForGroup == null){
			return new Hashtable();
		}
		
		Hashtable returnMap = new Hashtable();
		
		for(int i=0; i<techForGroup.size(); i++){

			// Technicians missing from getAllTechnician() are dropped. For example, queue 5 mapped
			// to [10, 11], with only 10 known, returns {10=name of 10}.
			String name = (String)technicians.get(techForGroup.get(i));
			if(name != null){
				returnMap.put(techForGroup.get(i), name); 
			}
		}

		return returnMap;
		
	}
	
	
	
	/**
	 * method for retrieving the technicians mapped to the queue sorted in the
	 * alphabetical order. takes the queue ID and user ID as parameter.
	 * 
	 * @param queueID
	 * @param userID
	 * @return queueTechnician
	 * @throws Exception
	 */
	public TreeMap getQueueTechniciansAsTree(String queueID, Long userID)
			throws Exception
	{
    	logger.log(Level.FINE,"---->>>>> in getQueueTechniciansAsTree");
		TreeMap queueTechnician = new TreeMap(new CompareImpl());
		
		String[] joinCol1 = {"USER_ID"};
		String[] joinCol2 = {"TECHNICIANID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser","Queue_Technician", new String[]{"USER_ID"},new String[]{"TECHNICIANID"}, 2));
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sq.addSelectColumn(Column.getColumn("Queue_Technician","*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		Criteria cr = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueID, 0);
		sq.setCriteria(cr);
		// The SQL string is generated only to be logged.
		String sqlstr = RelationalAPI.getInstance().getSelectSQL(sq);
		logger.log(Level.FINE,"---->>>>> SQL is {0}", sqlstr);
		DataObject doWO = persistenceRemote.get(sq);
		// An empty result yields an empty map.
		if (!doWO.isEmpty() && doWO.containsTable("AaaUser"))
		{
			Iterator it = doWO.getRows("AaaUser");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				logger.log(Level.FINE,"---->>>>> queueTechnician : {0}",(String)row.get("FIRST_NAME") );
				queueTechnician.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));	
			}
		}
		logger.log(Level.FINE," queueTechnician "+queueTechnician); //No I18N
		return queueTechnician;
	}

	/**
	 * method to retrieve technicians present in the site, takes the site
	 * ID as parameter.
	 * 
	 * @param siteID
	 * @return siteTechnician
	 * @throws Exception
	 */
	public Map getSiteTechnicianAsTree(Long siteID)
			throws Exception
	{
		return getSiteTechnicianAsTree(siteID, true);
	}
	
	/**
	 * Returns active technicians of the site, keyed by user ID with first name as value.
	 */
	public Map getSiteTechnicianAsTree(Long siteID, Boolean allAccess)
			throws Exception
	{
		logger.log(Level.FINE,"in getSiteTechnicianAsTree for site "+siteID); //No I18N
		Map siteTechnician = new TreeMap(new CompareImpl());
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},1));
		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
		sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
		Join userSiteJoin = new Join("AaaUser", "UserSiteMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, 2);
		sq.addJoin(userSiteJoin);
		Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
		sq.setCriteria(criteria);
		if (isIT360)
        {
			// IT360 installs also require the SDUser status to be ACTIVE.
			Criteria usrStatusCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
			sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
			Criteria usrCri = sq.getCriteria().and(usrStatusCriteria);
			sq.setCriteria(usrCri);
        }
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject doWO = DataAccessUtil.getInstance().get(sq);
		
		
		if (!doWO.isEmpty() && doWO.containsTable("AaaUser"))
		{
			Iterator it = doWO.getRows("AaaUser");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
			      siteTechnician.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));	
			}
		}
		
		// allAccess is unboxed here, so it must not be null when siteID is non-null. All-access
		// technicians are merged in with a null site and override site entries with the same ID.
		if(siteID != null && allAccess){
		    siteTechnician.putAll(getSDAllAccessTechnicians(null));
		}
		
		// The caller gets the map returned by getSortedMap, not the TreeMap built above.
		siteTechnician = getSortedMap(siteTechnician);
		logger.log(Level.FINE," siteTechnician "+siteTechnician); //No I18N
		return siteTechnician;
	}

	public DataObject getAllActiveUser(boolean isAll) throws Exception{
           return getAllActiveUser(new Long(-1), false);
        }

	/**
	 * siteID -1 means all sites. isAll set to true skips the active-status filter.
	 */
	private DataObject getAllActiveUser(Long siteID, boolean isAll) throws Exception {
		
		Criteria c2= null;
		SelectQuery sq = new SelectQueryImpl(Table
				.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser" ,"SDUser" , new String[]{"USER_ID"} ,new String[]{"USERID"}, 2));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		
		// Unless isAll is set, only ACTIVE users that also pass the MDHSettings user criteria are
		// kept.
		if (!isAll)
	
		{
    	    c2 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",
					0);
    	    c2 = c2.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		
		}

		DataObject doWO;
		// -1 means no site filter. Any other value, including null, takes the site branch, which
		// compares SITEID to it.
		if (siteID != null && siteID.longValue() == -1)
		{
			// With isAll true, c2 is still null here, so no criteria is set and every AaaUser row
			// joined to SDUser is returned.
			sq.setCriteria(c2);
			doWO = persistenceRemote.get(sq);

		}
		else
		{
			sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
			sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
			sq.addJoin(new Join("SDUser", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 1));
			
		
			sq.addJoin(new Join("SDUser", "UserSiteMapping", new String[] { "USERID" }, new String[] { "USERID" }, 1));
			// A user matches the site either through a direct site mapping or through the site of
			// their department.
			Criteria c1 = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),siteID, 0);//site-domain criteria
			c1 = c1.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteID, 0));
		
			if (c2 != null)
				c1 = c1.and(c2);
			
			sq.setCriteria(c1);
    		// Only the site branch sorts by first name; the -1 branch returns rows unsorted.
    		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser",
					"FIRST_NAME"), true));
			doWO = persistenceRemote.get(sq);
		}
		return doWO;
	}
	@Override
	public Hashtable getAllUser() throws Exception {
		return getAllUser(new Long(-1),false);
	}
	
	/** method to retrieve all users present
	 * 
	 * @return allUser
	 * @throws Exception
	 */
	public Hashtable getAllUser(boolean isAll) throws Exception
	{
		return getAllUser(new Long(-1),isAll);
	}

	/** method to retrieve all users present in the specified site
	 * 
	 * @return allUser
	 * @throws Exception
	 */
	public Hashtable getAllUser(Long siteID) throws Exception
	{
		return getAllUser(siteID,false);
	}
	
	private Hashtable getAllUser(Long siteID, boolean isAll) throws Exception
	{
		Hashtable allUser = new Properties();
		DataObject doWO ;
		if (isAll){
			doWO =getAllActiveUser(siteID,true);
		}
		else {
			doWO =getAllActiveUser(siteID,false);}
		if (doWO != null ) {
			Iterator it = doWO.getRows("AaaUser");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				// Hashtable rejects null values, so every returned user row needs a FIRST_NAME.
				allUser.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
			}
		}
		return allUser;
	}

	/**
	 * method to populate the notifyWorkOrder table for given vector values,
	 * takes the vector of notification ID's, work order ID and notification
	 * type as parameters
	 * 
	 * @param vec
	 * @param woID
	 * @param notifyType
	 */
	public void populateNotifyWOForVector(Vector vec, Long woID,
			String notifyType, boolean isEscalated) throws ServiceDeskException
	{
		// Each ID is inserted by its own call, so a failure part way leaves the earlier
		// Notify_WorkOrder rows in place.
		for (int i = 0; i < vec.size(); i++)
		{
			Long notificationID = (Long) vec.get(i);
			this.populateNotifyWO(notificationID, woID,notifyType, isEscalated);
		}
	}

	/**
	 * method to populate the notifyWorkOrder table for given notification ID,
	 * takes the notification ID, work order ID and notification type as
	 * parameters
	 * 
	 * @param notificationID
	 * @param woID
	 * @param notifyType
	 */
	@Override
	public void populateNotifyWO(Long notificationID, Long woID, String notifyType, boolean isEscalated)
			throws ServiceDeskException
	{
		logger.log(Level.FINE," populateNotifyWO notificationID "+notificationID); //No I18N
		try
		{
			DataObject nwDO = persistenceRemote.constructDataObject();
			Row nwRow = new Row("Notify_WorkOrder");
			nwRow.set("NOTIFICATIONID", notificationID);
			nwRow.set("WORKORDERID", woID);
			nwDO.addRow(nwRow);
			logger.log(Level.FINE," nwDO "+nwDO); //No I18N
			// The Notify_WorkOrder row is stored before the escalation step, so a failure while
			// marking escalation still leaves this row added.
			persistenceRemote.add(nwDO);
			// Only this notification type marks the work order's queue entry as escalated.
			if ((notifyType != null) && (notifyType.equals("UnpickedQueueReqTechNotify_E-Mail"))){
				DataObject wqDO = dbUtils.getRows("WorkOrder_Queue",
						new Criteria(Column.getColumn(
								"WorkOrder_Queue", "WORKORDERID"), woID, 0));
				logger.log(Level.FINE,"Going to mark ISESCALATED for woID {0}",wqDO);		
				if (wqDO != null){
					Row wqRow = wqDO.getRow("WorkOrder_Queue");
					wqRow.set("ISESCALATED", new Boolean(true));
					wqDO.updateRow(wqRow);
				}
				persistenceRemote.update(wqDO);

			}
		}
		catch (Exception e)
		{
			ServiceDeskException sde = new ServiceDeskException(
					"Problem occured while trying to populate table Notify_WorkOrder, for the sent notification.",
					e);
			// Every failure in this method, including those from the escalation update, surfaces
			// with error code 18017.
			sde.setErrorCode(18017);
			throw sde;
		}
	}
	
	public DataObject insertUDFProps(ActionForm form, DataObject parDO,
			Object parID, Vector udfVector, String tableName,boolean insert) throws Exception{
		return insertUDFProps(form,parDO,parID,udfVector,tableName,insert,false);
	}
	
	/**
	 * Resolves the key column for the UDF table, then delegates.
	 */
	public DataObject insertUDFProps(ActionForm form, DataObject parDO,
			Object parID, Vector udfVector, String tableName,boolean insert,boolean bulkEdit)throws Exception
	{
		String columnName=getUDFColumnName(tableName);
		return insertUDFProps2Call(form,parDO,parID,udfVector,tableName,columnName,insert,bulkEdit);
	}
	
	
	  /**
     * Method to get a TreeMap of the UDF column names and values.
     * 
     * @param tableName,
     *            udfVector
     * @param id
     * @return TreeMap(which contains the column name and value)
     * @throws Exception
     */
	
	public TreeMap getUDFColumValues(String tableName,Vector udfVector,Long id) throws Exception{
		String columnName=getUDFColumnName(tableName);
		return super.getUDFColumValues4Call(tableName,columnName,udfVector,id);
		}
	/**
     * Method for setting the UDF column values into the given UDFForm.
     * Takes the table name, UDF vector, ID and UDFForm as parameters.
     * @param tableName,udfVector
     * @param id
     * @param f
     * @throws Exception.
     */
	public void setUDFColumValues(String tableName,Vector udfVector,Long id,UDFForm f) throws Exception {
	    logger.log(Level.FINE, "UDF Vector values .... : {0}", udfVector); //No I18N
	    logger.log(Level.FINE, "Table name : "+tableName+ " ID : "+id); //No I18N
		String columnName=getUDFColumnName(tableName);
		super.setUDFColumValues2Call(tableName,columnName,udfVector,id,f);
	}
	
	@Override
	public String getUDFColumnName(String tableName){
		String columnName = null;
		// Work order, service catalog and worklog table names are resolved through MDHSettings,
		// not compared literally. tableName must not be null.
		if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))){
			columnName="WORKORDERID";
		}else if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"))){
			columnName="WORKORDERID";
		}else if(tableName.equals("Solution_Fields")){
			columnName="SOLUTIONID";
		}else if(tableName.equals("RequestTemplate_UDF")){
			columnName="TEMPLATEID";
		}
		else if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))){

			columnName="WORKORDERID";

		}
		else if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"))){
			columnName="WORKLOGID";
		}
		else if(tableName.indexOf("ServiceReq_") != -1){
			columnName="WORKORDERID";
		}
		else {
			// Tables not listed here fall back to the parent class mapping.
			columnName=super.getUDFColumnName(tableName);
		}
		return columnName;
	}
	
	public Long getStatusID(String str) throws Exception {
		Long id = null;
		Hashtable hash = SDUtil.getStatusNameIdMap();
		logger.log(Level.FINE,"STATUS_NAMES hashtable "+hash);
		// str must not be null.
		if(str.equalsIgnoreCase("onhold")){
			str="On Hold";
		}
		logger.log(Level.FINE,"checking for status "+str);
		if (hash != null && hash.size() > 0) {
			for(Enumeration statusEnum= hash.keys();statusEnum.hasMoreElements();){
				Object key=statusEnum.nextElement();
				// Keys are compared by toString and case-sensitively. Only "onhold" is matched
				// regardless of case, by rewriting it to "On Hold". If no key matches, null is
				// returned.
				if (key != null && key.toString().equals(str)){
					id = (Long)hash.get(key);
					logger.log(Level.FINE,"status id from cache "+id+" for "+str);
				}
			}
		}
		return id;
	}
	
	public Boolean getStatusStopClock(Long id) throws Exception {
		Boolean stc=null;
		DataObject statDO=getStatusDefinitionDO();
		// getStatusDefinitionDO() can return null, so this check throws NullPointerException in
		// that case.
		if(!statDO.isEmpty() && statDO.containsTable("StatusDefinition")){
			Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID") , id, 0));
			stc = (Boolean) row.get("STATUSSTOPCLOCK");
		}
		logger.log(Level.FINE," StatusStopClock "+stc); //No I18N
		return stc;
		
	}
	
	public DataObject getStatusDefinitionDO() throws Exception{
		
		//Cache Implementation starts
		DataObject statDO = (DataObject) CacheUtil.getFromCache("STATUS_DO");
		if(null == statDO){
			List tableNames = new ArrayList();
			
			SelectQueryImpl sql = new SelectQueryImpl(Table
					.getTable("StatusDefinition"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSCOLOR"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "ISDELETED"));
			sql.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));
			
			DataObject dataObject = persistenceRemote.get(sql);
			// When the result has no StatusDefinition table, nothing is cached and null is
			// returned, so the next call queries again.
			if (dataObject.containsTable("StatusDefinition")) {
				tableNames.add("StatusDefinition");
				
				// The clone, not the query result, is what is cached and returned.
				statDO = (DataObject)dataObject.clone();
				
				CacheUtil.addToCache("STATUS_DO", statDO, tableNames);
			}
		}
		return statDO;
	}

	public Boolean getIsPending(Long id) throws Exception {
		Boolean ip=null;
		List tableNames = new ArrayList();
		tableNames.add("StatusDefinition");
		DataObject statDO=getStatusDefinitionDO();
		
		if(!statDO.isEmpty() && statDO.containsTable("StatusDefinition")){
			Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID") , id, 0));
			ip = (Boolean) row.get("ISPENDING");
		}
		logger.log(Level.FINE," IsPending "+ip); //No I18N
		return ip;
	}
	
	public DataObject updateRecentItemsList(Object id,String module,Long userID) throws Exception{
		return updateRecentItemsList(id,module,userID,null);
	}
	
	public DataObject updateRecentItemsList(Object id,String module,Long userID,String titleStr) throws Exception{
		Long itemID = null;
		String urlStr =  null;
		String disStr = null;
		
		// A supplied title is used as is; the module's table is queried for TITLE only when no
		// title is given.
		if(titleStr != null) {
			disStr = titleStr;
		}
		// id must be a Long for every module, or this cast throws ClassCastException.
		Long idLongObj = (Long)id;
		if(module.equals("Request"))
		{
			urlStr = "WorkOrder.do?woMode=viewWO&woID="+idLongObj; //No I18N
			if(disStr == null) {
				disStr = (String)dbUtils.getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), (Long)id, 0), "TITLE");
			}
			logger.log(Level.FINE," disStr "+disStr); //No I18N
			logger.log(Level.FINE," urlStr "+urlStr); //No I18N
		}
		else if(module.equals("Solution"))
		{
			urlStr = "AddSolution.do?submitaction=viewsolution&solID="+idLongObj; //No I18N
			if(disStr == null) {
				disStr = (String)dbUtils.getResultObject("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), (Long)id, 0), "TITLE");
			}
			logger.log(Level.FINE," disStr "+disStr); //No I18N
			logger.log(Level.FINE," urlStr "+urlStr); //No I18N
			
		}
		else if(module.equals("Problem"))
		{
			urlStr = "ProblemDetails.cc?PROBLEMID="+idLongObj; //No I18N
			if(disStr == null) {
				disStr = (String)dbUtils.getResultObject("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), (Long)id, 0), "TITLE");
			}
			logger.log(Level.FINE," disStr "+disStr); //No I18N
			logger.log(Level.FINE," urlStr "+urlStr); //No I18N
			
		}
		else if(module.equals("Change"))
		{
			urlStr = "ChangeDetails.do?CHANGEID="+idLongObj; //No I18N
			if(disStr == null) {
				DataObject changeDO = CMSubmission.getInstance().getChangeDetailsTable((Long)id);
				disStr = (String)changeDO.getFirstValue("ChangeDetails","TITLE");
			}
			logger.log(Level.FINE," disStr "+disStr); //No I18N
			logger.log(Level.FINE," urlStr "+urlStr); //No I18N
			
		}
		else if(module.equals("Project"))
		{
			// Projects are never looked up, so without titleStr the display string stays null.
			urlStr = "ProjectAction.do?projectid="+idLongObj+"&submitaction=ViewProject"; //No I18N
			if(titleStr != null) {
				disStr = titleStr;
			}
			logger.log(Level.FINE," disStr "+disStr); //No I18N
			logger.log(Level.FINE," urlStr "+urlStr); //No I18N
			
		}
		// An unrecognised module reaches here with a null URL and only titleStr as display text.
		return updateRecentItems2Call(id,module,userID,urlStr,disStr,null);
	}
	
	
}
