/*
 * Extends the base service-desk utility with one lazily created shared instance that answers
 * helpdesk lookups for technicians, users, queues, sites, statuses, notifications and global
 * settings. Most readers follow one pattern: look for a value in the application cache under a
 * fixed key, and on a miss build it with a select query through the persistence layer, then store
 * it along with the names of the tables it was built from. Writers put Row objects into a
 * DataObject and pass it to add or update on the persistence wrapper. Global switches are
 * GlobalConfig rows picked by CATEGORY and PARAMETER, usually read from the cached GlobalConfig
 * data object. Many methods depend on the logged-in user, which they read through getUserId and
 * role checks inherited from the base class.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers obtain instances only through getInstance, because the constructor is protected. The
 * instance keeps the base ServiceDeskUtil instance and hands some lookups to it while overriding
 * others.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil
{
	/**
	 * The single shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static HdServiceDeskUtil serviceDeskUtil = null;
	/**
	 * Query helper fetched once in the constructor and used for single-value lookups such as
	 * getResultObject and getRows.
	 */
	public DBUtilities dbUtils = null;
	/**
	 * Holds the ResourcesUtil instance; most reads and writes in this class go through it.
	 */
	public ResourcesUtil persistenceRemote = null;
	
	// log initialization
	private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class
			.getName());
	
    // cache repository
	private static CacheRepository cacheRep = CacheManager.getCacheRepository();
	
	/**
	 * The instance returned by ServiceDeskUtil.getInstance at construction time; getTechsWithRole
	 * and getWeekEnds delegate to it.
	 */
	private static ServiceDeskUtil sdUtil=null;
	
	/**
	 * Maps a module key to its base table name for getSDPModuleBaseTable. The constructor fills
	 * two entries, and any other key yields null.
	 */
	HashMap<String,String> moduleTable = new HashMap();

	/**
	 * constructor for initializing ServiceDeskUtil class.
	 * 
	 * @throws Exception
	 */
	protected HdServiceDeskUtil() throws Exception
	{
		dbUtils = DBUtilities.getInstance();
		persistenceRemote = ResourcesUtil.getInstance();
		
		// License properties are initialised once, while the shared instance is created. An
		// exception here aborts construction and propagates out of getInstance.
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
		// Lazy creation under the class lock. If the constructor throws, the field stays null and
		// a later call tries again.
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
		// Builds a map from queue id to the list of its technician ids, once per cache lifetime,
		// and answers from that map. Example: Queue_Technician rows (1,10), (1,11) and (2,10) give
		// {1=[10,11], 2=[10]}, so for queueID "1" the result maps 10 and 11 to their names. A
		// technician id with no name in getAllTechnician is left out, and a queue with no
		// technicians gives an empty table. queueID must parse as a long.
		logger.log(Level.FINE, "MODIFIED ---->>>>> in HdServiceDeskUtil.getQueueTechnicians");
		
		Hashtable queueToTech = (Hashtable)CacheUtil.getFromCache("QUEUETOTECH");
		
		// Double-checked: the cache is read again inside the lock, so two threads that both missed
		// do not both rebuild and store the map.
		if(queueToTech == null){
			synchronized(this){
				queueToTech = (Hashtable)CacheUtil.getFromCache("QUEUETOTECH");
				if(queueToTech == null){
					
					queueToTech = new Hashtable();
					
					DataObject doWO = getQueueTechnicianCache();
					
					Row que = null;
					
					for(Iterator iter = doWO.getRows("Queue_Technician"); iter.hasNext();){
						que = (Row) iter.next();
						Long queueId = (Long) que.get("QUEUEID");
						Long techId = (Long) que.get("TECHNICIANID");
						
						
						// Reuses the list already started for this queue. Putting it back below is
						// harmless when the list was already stored.
						ArrayList techList = (ArrayList) queueToTech.get(queueId);
						if(techList == null){
							techList= new ArrayList();
							
						}
						
						techList.add(techId);
						
						queueToTech.put(queueId, techList);
					}	
					
					
					
					ArrayList tableNames = new ArrayList();
					tableNames.add("Queue_Technician");
					
					
					// The map is cached with Queue_Technician listed as its source table.
					CacheUtil.addToCache("QUEUETOTECH", queueToTech, tableNames);
				}
			}
		}
		
		//Cache ends
		
		//returning the tech values from queueToTech
		
		ArrayList techForGroup = (ArrayList) queueToTech.get(new Long(queueID));
		
		
		// getAllTechnician supplies only the display name for each id; it does not decide which
		// ids belong to the queue.
		Hashtable technicians = getAllTechnician();
		
		// Runs after the name table is fetched. An unknown queue returns an empty table, never
		// null.
		if(techForGroup == null){
			return new Hashtable();
		}
		
		Hashtable returnMap = new Hashtable();
		
		for(int i=0; i<techForGroup.size(); i++){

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
    	// Queries the database directly rather than the cache. It selects technicians joined to
    	// Queue_Technician for queueID, ordered by first name, and puts them into a TreeMap keyed
    	// by user id that uses CompareImpl for ordering.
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
		// The SQL text is built only for the debug log; persistenceRemote.get below runs the query
		// itself.
		String sqlstr = RelationalAPI.getInstance().getSelectSQL(sq);
		logger.log(Level.FINE,"---->>>>> SQL is {0}", sqlstr);
		DataObject doWO = persistenceRemote.get(sq);
		// An empty result leaves the map empty. The method never returns null.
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
		// Defaults allAccess to true, so all-access technicians are merged in whenever a site is
		// given.
		return getSiteTechnicianAsTree(siteID, true);
	}
	
	/**
	 * Collects active technicians mapped to siteID through UserSiteMapping, keyed by user id with
	 * the first name as value. When siteID is non-null and allAccess is true, technicians from
	 * getSDAllAccessTechnicians(null) are added even if they are not mapped to the site. The
	 * combined map is passed through getSortedMap before it is returned.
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
		// In the isIT360 setup the SDUser row must also have STATUS ACTIVE, in addition to the
		// PortalUsers status filter above.
		if (isIT360)
        {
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
		
		// The merge happens after the query, so all-access technicians appear even when the site
		// has none of its own.
		if(siteID != null && allAccess){
		    siteTechnician.putAll(getSDAllAccessTechnicians(null));
		}
		
		// The map returned by getSortedMap replaces the TreeMap built above as the result.
		siteTechnician = getSortedMap(siteTechnician);
		logger.log(Level.FINE," siteTechnician "+siteTechnician); //No I18N
		return siteTechnician;
	}

	/**
	 * Queries with site -1 and isAll false, so only active users come back, with no site filter.
	 */
	public DataObject getAllActiveUser(boolean isAll) throws Exception{
           return getAllActiveUser(new Long(-1), false);
        }

	/**
	 * Selects AaaUser first names and ids joined to SDUser. Unless isAll is true, users must have
	 * SDUser STATUS ACTIVE and meet the MDHSettings user criteria for SDUser. A siteID of -1
	 * applies only that status filter. Any other value, including null, also joins departments and
	 * site mappings and keeps users tied to the site either directly or through their department's
	 * site.
	 */
	private DataObject getAllActiveUser(Long siteID, boolean isAll) throws Exception {
		
		Criteria c2= null;
		SelectQuery sq = new SelectQueryImpl(Table
				.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser" ,"SDUser" , new String[]{"USER_ID"} ,new String[]{"USERID"}, 2));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		
		if (!isAll)
	
		{
    	    c2 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",
					0);
    	    c2 = c2.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		
		}

		DataObject doWO;
		if (siteID != null && siteID.longValue() == -1)
		{
			// When isAll is true, c2 is null here, so the query runs with no criteria and returns
			// every user.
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
			// A user counts as in the site through either the direct mapping or the department's
			// site, which is why the two tests are joined with or.
			Criteria c1 = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),siteID, 0);//site-domain criteria
			c1 = c1.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteID, 0));
		
			// The site test is combined with the status filter only when a status filter was
			// built.
			if (c2 != null)
				c1 = c1.and(c2);
			
			sq.setCriteria(c1);
    		// Only the site branch sorts by first name; the -1 branch leaves row order to the
    		// database.
    		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser",
					"FIRST_NAME"), true));
			doWO = persistenceRemote.get(sq);
		}
		return doWO;
	}
	@Override
	public Hashtable getAllUser() throws Exception {
		// Both overloads without a site pass -1, which getAllActiveUser reads as no site filter.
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
	
	/**
	 * Fills a Properties table, which is a Hashtable subclass, mapping user id to first name. The
	 * keys stay Long, so string lookups such as getProperty do not find them.
	 */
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
		// Writes one Notify_WorkOrder row per id, in order. Each element must be a Long. A failure
		// for one id stops the loop and leaves the rows already written in place.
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
		// Records that notificationID was sent for woID by adding a Notify_WorkOrder row. For the
		// unpicked-queue technician e-mail type it also sets ISESCALATED on the request's
		// WorkOrder_Queue row. Any failure, including one from the escalation update, is rethrown
		// as a ServiceDeskException with error code 18017 and the cause attached.
		logger.log(Level.FINE," populateNotifyWO notificationID "+notificationID); //No I18N
		try
		{
			// A fresh DataObject holds only the new row, so add inserts just that link.
			DataObject nwDO = persistenceRemote.constructDataObject();
			Row nwRow = new Row("Notify_WorkOrder");
			nwRow.set("NOTIFICATIONID", notificationID);
			nwRow.set("WORKORDERID", woID);
			nwDO.addRow(nwRow);
			logger.log(Level.FINE," nwDO "+nwDO); //No I18N
			persistenceRemote.add(nwDO);
			// notifyType is null-checked first. Callers may pass null, and then only the link row
			// is written.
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
			sde.setErrorCode(18017);
			throw sde;
		}
	}
	
	public DataObject insertUDFProps(ActionForm form, DataObject parDO,
			Object parID, Vector udfVector, String tableName,boolean insert) throws Exception{
		// Shorthand for the full overload with bulkEdit false.
		return insertUDFProps(form,parDO,parID,udfVector,tableName,insert,false);
	}
	
	public DataObject insertUDFProps(ActionForm form, DataObject parDO,
			Object parID, Vector udfVector, String tableName,boolean insert,boolean bulkEdit)throws Exception
	{
		// getUDFColumnName supplies the key column for the UDF table, and the shared base routine
		// performs the insert or update.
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
		// Resolves the key column for tableName and lets the base class read the values for id
		// into a TreeMap.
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
		// Uses the same key-column resolution as the UDF readers and writers above, so all UDF
		// access for a table goes through one column.
		String columnName=getUDFColumnName(tableName);
		super.setUDFColumValues2Call(tableName,columnName,udfVector,id,f);
	}
	
	@Override
	public String getUDFColumnName(String tableName){
		// Picks the column that links a UDF table to its parent row. Request, scheduled request,
		// service catalog and any table whose name contains "ServiceReq_" link by WORKORDERID.
		// Solutions link by SOLUTIONID, request templates by TEMPLATEID and work logs by
		// WORKLOGID. Dynamic table names are resolved through MDHSettings on each call, and other
		// tables fall back to the base class. Example: "ServiceReq_5" gives WORKORDERID. tableName
		// must not be null.
		String columnName = null;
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
			columnName=super.getUDFColumnName(tableName);
		}
		return columnName;
	}
	
	/**
	 * Looks a status name up in SDUtil's name-to-id table. "onhold" in any letter case is first
	 * rewritten to "On Hold"; every other name must match a key exactly, including case. Returns
	 * null when the table is empty or no key matches. Example: "ONHOLD" becomes "On Hold" and
	 * returns that status's id.
	 */
	public Long getStatusID(String str) throws Exception {
		Long id = null;
		Hashtable hash = SDUtil.getStatusNameIdMap();
		logger.log(Level.FINE,"STATUS_NAMES hashtable "+hash);
		if(str.equalsIgnoreCase("onhold")){
			str="On Hold";
		}
		logger.log(Level.FINE,"checking for status "+str);
		if (hash != null && hash.size() > 0) {
			// Scans all keys and compares their toString values instead of calling get, so keys
			// that are not Strings still match by their text.
			for(Enumeration statusEnum= hash.keys();statusEnum.hasMoreElements();){
				Object key=statusEnum.nextElement();
				if (key != null && key.toString().equals(str)){
					id = (Long)hash.get(key);
					logger.log(Level.FINE,"status id from cache "+id+" for "+str);
				}
			}
		}
		return id;
	}
	
	public Boolean getStatusStopClock(Long id) throws Exception {
		// Reads STATUSSTOPCLOCK for id from the cached StatusDefinition data; id must name a
		// status present there. Returns null when the cached data has no StatusDefinition rows.
		Boolean stc=null;
		DataObject statDO=getStatusDefinitionDO();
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
		// Returns every StatusDefinition row with the seven selected columns, cached under
		// STATUS_DO. If the query result has no StatusDefinition table, nothing is cached and null
		// is returned, so the next call queries again.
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
			if (dataObject.containsTable("StatusDefinition")) {
				tableNames.add("StatusDefinition");
				
				// The clone is what gets cached and returned, so the DataObject produced by the
				// query is not the one shared through the cache.
				statDO = (DataObject)dataObject.clone();
				
				CacheUtil.addToCache("STATUS_DO", statDO, tableNames);
			}
		}
		return statDO;
	}

	public Boolean getIsPending(Long id) throws Exception {
		// Reads ISPENDING for id from the cached status rows. Returns null when the cache holds no
		// StatusDefinition data.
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
		// Passes a null title so the title is looked up for each module.
		return updateRecentItemsList(id,module,userID,null);
	}
	
	public DataObject updateRecentItemsList(Object id,String module,Long userID,String titleStr) throws Exception{
		// Works out a link and a display title for one item and passes both to
		// updateRecentItems2Call. The link format depends on module: Request, Solution, Problem,
		// Change or Project. A supplied titleStr wins. Otherwise Request, Solution and Problem
		// read TITLE from their own table, and Change reads it through CMSubmission. For any other
		// module the link stays null. Example: module "Request" with id 42 gives
		// WorkOrder.do?woMode=viewWO&woID=42.
		Long itemID = null;
		String urlStr =  null;
		String disStr = null;
		
		if(titleStr != null) {
			disStr = titleStr;
		}
		// id must be a Long; the cast fails for any other type.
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
			urlStr = "ProjectAction.do?projectid="+idLongObj+"&submitaction=ViewProject"; //No I18N
			// Project has no title query, so without titleStr the display text stays null.
			if(titleStr != null) {
				disStr = titleStr;
			}
			logger.log(Level.FINE," disStr "+disStr); //No I18N
			logger.log(Level.FINE," urlStr "+urlStr); //No I18N
			
		}
		return updateRecentItems2Call(id,module,userID,urlStr,disStr,null);
	}
	
	

	public Vector getAllRecentItems(Long userID,HttpServletRequest request) throws Exception {
		// Builds an OR of MODULENAME criteria, one per module the user may see, then fetches the
		// user's recent items filtered by it. Request, Solution, inventory, purchase order,
		// contract and problem entries depend on a permission checked against request. Change and
		// Release depend only on whether their module is enabled.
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
        // One permission admits two module names. Asset is ORed in without a null check because
        // the Workstation step just before has already set criteria.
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
        // Change items depend on the module being enabled, not on a view permission.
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
        // Project items are always allowed, which also guarantees the criteria passed on is never
        // null.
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
    	// Delegates with a null e-mail address.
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
    	// Delegates with no site.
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
    	// Delegates with null input data.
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
        // Returns null without calling the API when the logged-in user lacks the CreateRequester
        // role.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")){
            logger.log(Level.FINE, "Logged in User do not have permission to Add New Requester.Hence returning null ");
            return null;
        }
        logger.log(Level.FINE, "inside addNewUser fullNamesiteId and userEmailId fullName {0} userEmailId {1}", new Object[]{fullName, userEmailId});
        // Callers may pass their own JSON with extra fields. name, email_id and dataFrom are
        // written into it below and overwrite any values already there.
        if(userInputData == null){
            userInputData = new JSONObject();
        }
        if(fullName != null){
            // Trims the name and collapses runs of spaces: "  Ann   Lee " becomes "Ann Lee".
            fullName = fullName.trim().replaceAll(" +", " ");
            logger.log(Level.FINE, "fullName : {0} is changed to {1} ", new Object[]{fullName});
        }
        // An empty or null address skips extraction and is sent on unchanged.
        if(!"".equals(userEmailId) && userEmailId != null){
            if(userEmailId.contains(">") || userEmailId.contains("<")){
                // extract the address from the "Name <address>" form
                int firstIndex = userEmailId.indexOf("<");
                int lastIndex = userEmailId.lastIndexOf(">");
                // If ">" comes before "<", no substring is taken and only the trim below applies.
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
        try {
            // The user is created through SDPAPIUtil as an ADD operation on the user entity, not
            // by writing rows in this class.
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, true, null);
            JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
            // On success the new id is read from the "user" object of the result. optLong gives 0
            // if that object has no id.
            if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                JSONObject userResponseJSON = status.optJSONObject("user");
                if(userResponseJSON != null) {
                    userid = userResponseJSON.optLong("id");
                }
            } else {
                // A non-success status is thrown only so that the catch below logs it; the method
                // then returns null.
                throw new Exception("User : " + userInputData.getString("name") + " cannot be added.");
            }

        } catch (Exception ex) {
            // Every failure ends here, including a failure of the API call itself, so callers get
            // null instead of an exception.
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
        // If the bundle or the key cannot be loaded, the message is stored without the prefix.
        try {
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
        // The error code is the current time in milliseconds, formatted into the sdp.error
        // pattern. The message is HTML-encoded only on this path, and the code also ends up in the
        // SEVERE log line below.
        if (showErrorCode) {
            long errCode = System.currentTimeMillis();
            try {
                message = XSSEncoder.getInstance().encodeHTML(message) + "<br><br> " + MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.error"), new Long(errCode));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The failure prefix is added on both paths, after any error code.
        try {
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + message;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        request.setAttribute("operation_failed", message);
        // Every failure message is logged at SEVERE, with its prefix and any code included.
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
            // Same prefixing as the success message, using the sdp.info key.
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
            // Same prefixing, using the sdp.warning key.
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.warning") + message ;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        request.setAttribute("operation_warning", message);
    }
	
	/**
	 * Page-size choices for list views, as strings in ascending order. A new list is built on each
	 * call.
	 */
	public static ArrayList getArrayListForView(){
		ArrayList list = new ArrayList();
		list.add("25");
		list.add("50");
		list.add("100");
		list.add("200");
		return list;
	}
	public static String getMandatoryUser() {
        return "System";
    }
	
	/**
	 * Returns a new Vector of the five fixed role names on each call.
	 */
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
	 * Cuts a decimal string to at most two digits after the point, without rounding. Example:
	 * "12.3456" has its point at index 2, and 5 < 8, so it becomes "12.34". "12.3" and "12" are
	 * returned unchanged. value must not be null.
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
		// Rounds first, then pads to exactly two decimals. Example: 2.499 rounds to 2.5, and in
		// its text "2.5" the point is one place from the end, so a "0" is added to give "2.50".
		value = getDouble2Dec(value);
		String result = value.toString();
		int index = result.indexOf(".");
		if (index > 0 && (index == (result.length()-2 )))
		{
			result = result + "0";
		}
		else if (index < 0)
		{
			// Adds ".00" when the text has no point, as with Double.toString of NaN or infinity.
			result = result + ".00";
		}
			return result;
	}//end of the methode
	
	/**
	 * this methode return 2 decimal digits of the double value
	 */
	public static Double getDouble2Dec(Double value){
		// Rounds by scaling: 3.14159 becomes 314.159, Math.round gives 314, and dividing by 100
		// gives 3.14. value must not be null.
		double d = value.doubleValue();
		d *= 100;
		d = Math.round(d);
		d /= 100;
		return new Double(d);
	}//end of the methode
	
	/**
	 * Copies the values of a Long-keyed table of Strings into a Vector, in the table's enumeration
	 * order. A key that is not a Long, or a value that is not a String, makes the casts fail.
	 */
	public static Vector getValuesVector(Hashtable hash)
	{   
	    Vector vec = new Vector();
	    Enumeration keys = hash.keys();
	    Long toID = null;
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
		// Inserts one SurveyPerRequest row for the request and returns its SURVEYID. Any failure
		// is logged, and the method then returns null.
		Long surID = null;
		try{
			DataObject surDO = null;
			Row surRow = null;
		   surDO =  persistenceRemote.constructDataObject();
		   surRow = new Row("SurveyPerRequest");
		   surRow.set("WORKORDERID",woID);
		   surDO.addRow(surRow);
		   persistenceRemote.add(surDO);
		   // The id is read from the same Row object that was added, so it is present only if the
		   // add filled the generated value into that row.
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
		// Lists, as strings, the recipients set up for escalation id escalateToID. The result
		// depends on whether the MSP license is in use.
		Vector hash = new Vector();
		
		SelectQueryImpl sqi=null;
		Join join=null;
		Criteria criteria = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),escalateToID,0);
		String[] joinCol1 = {"USER_ID"};
		String[] joinCol2 = {"USERID"};

		
                // Under the MSP license the EscalateToN rows are read directly. A row with a user
                // gives that user id; a row with only an organisation role gives a role marker,
                // and any role other than point of contact gives "-1".
                if(ServiceDeskUtil.isMSPLicense()){
		sqi = new SelectQueryImpl(Table.getTable("EscalateToN"));
		join = new Join("EscalateToN","AaaUser",joinCol2,joinCol1,1);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("EscalateToN","ESCALATETONID"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN","USERID"));
                sqi.addSelectColumn(Column.getColumn("EscalateToN","ORGROLEID"));
		sqi.setCriteria(criteria);

		DataObject escalateToNDO = persistenceRemote.get(sqi);
		Iterator it = escalateToNDO.getRows("EscalateToN");
                // The point-of-contact role id is fetched once, before the loop, and compared with
                // each row that has no user.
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
               // Without the MSP license, AaaUser drives the query, so only escalation entries
               // with a matching user appear.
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
		// Returns the configured web URL from GlobalConfig (category SDDnsName, parameter
		// WEB_URL). If that row is missing or its value is blank, it falls back to the local host
		// name and getPort, for example "helpdesk01:8080". A null value in an existing row is
		// returned as null.
		DataObject gDO = getGlobalConfigCache();
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SDDnsName",0);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WEB_URL",0));
		Row nameRow = (Row) gDO.getRow("GlobalConfig", crit1);
		logger.log(Level.FINE, "nameRow : {0}", nameRow);
		String webUrl = null;
		if (nameRow == null){
			String host = InetAddress.getLocalHost().getHostName();
			logger.log(Level.FINE, "host : {0}", host);
			String port = Integer.toString(getPort());
			logger.log(Level.FINE, "port : {0}", port);
			webUrl = "" + host + ":"+port ;
			return webUrl;
		}
		
		String dnsName = (String) nameRow.get("PARAMVALUE");
		
		// Only a non-null value that is blank after trimming takes the fallback, so a
		// whitespace-only value counts as blank.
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

		// Defaults to true. Whether the row exists is checked in the cached GlobalConfig, but the
		// value is read from a fresh database fetch with the same criteria. Boolean.valueOf gives
		// true only for "true" in any letter case, so any other stored text, or null, gives false.
		boolean showFreeAnswers = true;
		
		DataObject gDO = getGlobalConfigCache();
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Other_Solutions",0);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"FREEANSWERS_LINK",0));
		
		// The fully qualified name refers to this package's DataAccessUtil; this direct fetch is
		// the object that is logged and read below.
		DataObject nameDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("GlobalConfig", crit1);
         logger.log(Level.FINE, "nameDO : {0}", nameDO);
		Row nameRow = (Row) gDO.getRow("GlobalConfig", crit1);
		if (nameRow == null)
			return showFreeAnswers;
		Boolean showFreeAnswersInDB = Boolean.valueOf((String)nameDO.getFirstValue("GlobalConfig", "PARAMVALUE"));
		if(showFreeAnswersInDB != null)return showFreeAnswersInDB;
		return showFreeAnswers;
	}//end of the method.

	public void getAsArrayList(int count,HttpServletRequest request,String arrayName){
		ArrayList arrayList = new ArrayList();
		String text = null;
		CommonListForm f = null;
		for (int i=0;i<count;i++){
			text = new Integer(i).toString();
			f = new CommonListForm();
					f.setName(text);
			f.setId(text);
			arrayList.add(f);
		}
		logger.log(Level.FINE," arrayList "+arrayList);
        if (arrayList.size()>0) {
            request.setAttribute(arrayName,arrayList);
        }
	}
        @Override
        public String showTask() throws Exception {
	    // Returns the RequesterFeatures/RequesterTask setting as text, cached under
	    // SHOW_TASK_IN_SSP with GlobalConfig as its source. A missing row or a null value becomes
	    // "false", and that is cached too, so a missing setting is not queried again while the
	    // cached value lasts.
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
            // Returns the System/LANGUAGE value from GlobalConfig, or null when there is none. The
            // absence is cached as the marker "UNDEFINED", because a cached null would look like a
            // miss and trigger a query on every call. The marker is turned back into null before
            // return.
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
                    language = "UNDEFINED";
                }
                logger.log(Level.FINE, "Going to add System Language from DB in cache {0}", language);
                CacheUtil.addToCache("SYSTEM_LANGUAGE", language, tableNames);
            }
            // Compared without regard to case, so a stored value of "undefined" also reads as no
            // language.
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
        // Tells whether notification mail is sent as HTML by testing whether the SendType
        // parameter equals "HTML". An organisation admin in an MDH setup reads category
        // MailSendOptionForESMDirectory from the cached GlobalConfig on every call. Everyone else
        // reads MailSendOption, and that answer is cached as a Boolean under SEND_HTML_MAIL. The
        // SendType row must exist in the chosen category.
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("GlobalConfig");
        // This branch does not use SEND_HTML_MAIL, so the two categories never share a cached
        // answer.
        if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailSendOptionForESMDirectory",0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SendType",0));
            DataObject sendOptionDO = getGlobalConfigCache();
            Row r = sendOptionDO.getRow("GlobalConfig", crit1);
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
            // Stores type as SendType in the category chosen by the same user test as
            // isHtmlEnabledForNotification, then rewrites the stored notification templates for
            // that type. The row must already exist.
            Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SendType", 0);
            if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
                crit1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailSendOptionForESMDirectory",0).and(crit1);
            }else{
                crit1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailSendOption",0).and(crit1);
            }
            DataObject sendOptionDO = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
            Row gcRow = sendOptionDO.getRow("GlobalConfig");
            gcRow.set("PARAMVALUE",type);
            sendOptionDO.updateRow(gcRow);
            ResourcesUtil.getInstance().update(sendOptionDO);
            // Templates are converted after the setting is saved. If the conversion fails, the new
            // setting stays stored and the exception reaches the caller.
            updateNotificationTemplatesForType(type);
    }

    // Helpdesk-side utilities: notification template conversion, mail and notification filtering,
    // approval status lookup, robo task lookup, and technician access checks.

    private void updateNotificationTemplatesForType(String type) throws Exception {
        // Loads every NotificationContent row, converts non-SMS content to match type, and saves
        // all rows in one update. PLAIN turns line-break tags into newlines, removes other tags
        // and then decodes &lt; and &gt;. HTML escapes < and > first and only then turns newlines
        // into <br>, so the tags it inserts are not escaped. Example: "a<b\r\nc" in HTML mode
        // becomes "a&lt;b<br>c". Any other type leaves the content unchanged.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));

        DataObject notificationContentDO = DataAccessUtil.getInstance().get(sql);
        Iterator notifyRows = notificationContentDO.getRows("NotificationContent");
        while (notifyRows.hasNext()) {
            Row currentRow = (Row) notifyRows.next();
            String notifyType = (String) currentRow.get("NOTIFICATIONTYPE");
            String content = (String) currentRow.get("CONTENT");
            if (content != null) {
                // Templates whose type name contains "SMS" keep their text. notifyType must not be
                // null for any row whose content is set.
                if (notifyType.indexOf("SMS") < 0) {
                    if ("PLAIN".equals(type)) {
                        content = content.replaceAll("<br>", "\n");
                        content = content.replaceAll("<br />", "\n");
                        content = content.replaceAll("<br/>", "\n");
                        // Removes opening, closing and self-closing tags, with or without
                        // attributes. By this point the three line-break forms have already become
                        // newlines.
                        content = content.replaceAll("</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>", "");
                        // Entities are decoded only after tags are stripped, so text such as
                        // &lt;b&gt; survives as a literal "<b>" and is not removed as a tag.
                        content = content.replaceAll("&lt;", "<");
                        content = content.replaceAll("&gt;", ">");
                    } else if ("HTML".equals(type)) {
                        content = content.replaceAll("<", "&lt;");
                        content = content.replaceAll(">", "&gt;");
                        content = content.replaceAll("\n", "<br>");
                        content = content.replaceAll("\r", "");
                    }
                    currentRow.set("CONTENT", content);
                }
                // Every row with content is marked updated, including SMS rows that were not
                // changed. Rows with null content are left alone.
                notificationContentDO.updateRow(currentRow);
            }
        }
        ResourcesUtil.getInstance().update(notificationContentDO);
    }

    @Override
    public String getHTMLStrippedValue(String content) {
        // Turns HTML into readable plain text in a fixed order. Comments and head blocks are
        // dropped; paragraph, heading, row and list ends become newlines and cell ends become
        // spaces; then every remaining tag is removed and entities are decoded last. Example:
        // "<p>Hi</p><td>a</td>" becomes "\nHi\na " and, after the two edge trims, "Hi\na\n".
        content = content.replaceAll("<br>", "\n");
        content = content.replaceAll("<br />", "\n");
        content = content.replaceAll("<!--.*?-->", "");
        content = content.replaceAll("<head>.*?</head>", "");
        content = content.replaceAll("<p>", "\n");
        content = content.replaceAll("</p>", "\n");
        content = content.replaceAll("</h[1-6]>", "\n");
        content = content.replaceAll("</tr>", "\n");
        content = content.replaceAll("</td>", " ");
        content = content.replaceAll("</th>", " ");
        content = content.replaceAll("</li>", "\n");
        content = content.replaceAll("<.*?>", "");
        content = content.replaceAll("&nbsp;", " ");
        // Leading whitespace is removed, and trailing whitespace is replaced by a single newline.
        content = content.replaceFirst("^\\s+", "");
        content = content.replaceFirst("\\s+$", "\n");
        content = content.replaceAll("&lt;", "<");
        content = content.replaceAll("&gt;", ">");
        return content;
    }

    public void setMailFetchedTime() {
        // Records the current time in milliseconds, as text, under MailFetching/LAST_FETCHED_TIME.
        // It updates the row if one exists and inserts it otherwise. Failures are logged and not
        // thrown, so callers never see an exception from it.
        try {
            logger.log(Level.FINE, "Going to update mail fetched time.");
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailFetching", 2);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LAST_FETCHED_TIME", 2);
            c = c.and(c1);
            DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", c);
            // containsTable chooses between update and insert. The insert reuses the empty
            // DataObject returned by the fetch.
            if (dObj.containsTable("GlobalConfig")) {
                Row row = dObj.getRow("GlobalConfig");
                row.set("PARAMVALUE", System.currentTimeMillis() + "");
                dObj.updateRow(row);
                ResourcesUtil.getInstance().update(dObj);
            } else {
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY", "MailFetching");
                row.set("PARAMETER", "LAST_FETCHED_TIME");
                row.set("PARAMVALUE", System.currentTimeMillis() + "");
                dObj.addRow(row);
                ResourcesUtil.getInstance().add(dObj);
            }
            logger.log(Level.FINE, "Mail fetched time updated.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting mail fetched time", e);
        }
    }

    public boolean checkNotificationFilter(DataObject woDO) {
        // Returns false when the request matches the configured notification filter.
        return checkHelpdeskFilter(woDO, "NotifyFilter");
    }

    public boolean checkMailFilter(DataObject woDO) {
        // Returns false when the request matches the configured mail filter.
        return checkHelpdeskFilter(woDO, "MailFilter");
    }

    private boolean checkHelpdeskFilter(DataObject woDO, String filterName) {
        // Returns true unless the request in woDO matches the saved query configured as filterName
        // under Helpdesk_Filter in GlobalConfig. The request is evaluated on a clone, so the edits
        // below do not change the caller's data. With no filter configured, or on any error, the
        // answer stays true.
        boolean check = true;
        DataObject dup_woDO = (DataObject) woDO.clone();
        try {
            Row woRow = woDO.getRow("WorkOrder");
            Long requesterID = (Long) woRow.get("REQUESTERID");
            // The description on the clone has its newlines and carriage returns removed, so
            // filter rules are matched against single-line text. The WorkOrderToDescription row
            // must be present; otherwise the catch keeps the answer true.
            Row r = dup_woDO.getRow("WorkOrderToDescription");
            String htmlContent = (String) r.get("FULLDESCRIPTION");
            htmlContent = htmlContent.replaceAll("\n", "");
            htmlContent = htmlContent.replaceAll("\r", "");
            logger.log(Level.FINE, "html-content after removing NEW LINE and CARRIAGE RETURN: " + htmlContent);
            r.set("FULLDESCRIPTION", htmlContent);
            dup_woDO.updateRow(r);

            // Requester contact rows are added when missing, so rules on AaaContactInfo columns
            // can be matched. A DataObject that already has that table is left as it is.
            if (requesterID != null && (!dup_woDO.containsTable("AaaContactInfo"))) {
                DataObject userDO = getRequesterContactDO(requesterID);
                if (userDO.containsTable("AaaContactInfo")) {
                    Row row = userDO.getRow("AaaContactInfo");
                    dup_woDO.addRow(row);
                }
            }
            logger.log(Level.FINE, "  dup_woDO {0}", dup_woDO);

            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), filterName, 0));
            DataObject gDO = getGlobalConfigCache();
            Row row = gDO.getRow("GlobalConfig", criteria);
            if (row != null) {
                // PARAMVALUE holds the saved query id as text. Only that query's criteria are
                // used, not its tables or joins.
                Long queryID = new Long((String) row.get("PARAMVALUE"));
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();
                logger.log(Level.FINE, " queryID " + queryID);

                try {
                    // A failure while matching is logged and leaves check true, the same as no
                    // match.
                    if (matchesRule(dup_woDO, queryCriteria)) {
                        check = false;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get the match rule, against the give workorder. ");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying checkNotificationFilter ", e);
        }
        return check;
    }

    private DataObject getRequesterContactDO(Long requesterID) throws Exception {
        // Reads the requester's user data through the shared LRU user cache.
        return ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
    }

    public boolean matchesRule(DataObject dataObject, Criteria criteria) throws Exception {
        // Evaluates a criteria tree in memory against the rows of dataObject, following the same
        // rules as matches but with debug logging at the leaf. A leaf is true when dataObject has
        // a row in the leaf column's table alias that satisfies the leaf. Inner nodes combine
        // their children through matches; only an operator of exactly " AND " gives and, and any
        // other operator gives or.
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        String tableName = null;
        // When the left child tests RECIPIENT_EMAIL or TO_CC_BCC, both children are cleared, so
        // the whole node goes to getRow in one call. It uses the left child's table alias unless
        // the node itself carries a column.
        if (lc != null && lc.getColumn() != null && (lc.getColumn().getColumnName().equals("RECIPIENT_EMAIL") || lc.getColumn().getColumnName().equals("TO_CC_BCC"))) {
            tableName = lc.getColumn().getTableAlias();
            logger.log(Level.FINE, "Inside RECIPIENT_EMAIL and TO_BCC_CC Column");
            rc = lc = null;
        }
        if (lc == null && rc == null) {
            if (criteria.getColumn() != null) {
                tableName = criteria.getColumn().getTableAlias();
            }
            logger.log(Level.FINE, "  tableName {0}", tableName);
            logger.log(Level.FINE, "  dataObject {0}", dataObject);
            logger.log(Level.FINE, "  criteria {0}", criteria);
            logger.log(Level.FINE, "  getRow {0}", dataObject.getRow(tableName, criteria));
            return (dataObject.getRow(tableName, criteria)) != null;
        }

        String oper = criteria.getOperator();
        // Compared exactly, spaces included, so an operator string in any other form falls to the
        // or branch.
        if (oper.equals(" AND ")) {
            return matches(dataObject, lc) && matches(dataObject, rc);
        } else {
            return matches(dataObject, lc) || matches(dataObject, rc);
        }
    }

    /**
     * Recursive worker for matchesRule, with the same rules and no logging. Example: for A AND (B
     * OR C) it evaluates A, and only if A holds does it go on to B, then C if B fails.
     */
    public static boolean matches(DataObject dataObject, Criteria criteria) throws Exception {
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        String tableName = null;
        if (lc != null && lc.getColumn() != null && (lc.getColumn().getColumnName().equals("RECIPIENT_EMAIL") || lc.getColumn().getColumnName().equals("TO_CC_BCC"))) {
            tableName = lc.getColumn().getTableAlias();
            logger.log(Level.FINE, "Inside RECIPIENT_EMAIL and TO_BCC_CC Column");
            rc = lc = null;
        }
        if (lc == null && rc == null) {
            if (criteria.getColumn() != null) {
                tableName = criteria.getColumn().getTableAlias();
            }
            return (dataObject.getRow(tableName, criteria)) != null;
        }

        String oper = criteria.getOperator();
        if (oper.equals(" AND ")) {
            return matches(dataObject, lc) && matches(dataObject, rc);
        } else {
            return matches(dataObject, lc) || matches(dataObject, rc);
        }
    }

    public static String getApprStatusName(Long statusId, String defaultValue) throws Exception {
        // Maps an approval status id to its name, using a map cached under APPR_STATUS_NAMES_ALL.
        // On a miss the whole ApprovalStatusDefinition table is read into the map. Unknown ids
        // return defaultValue. The method is static, so it uses the cache repository directly
        // rather than CacheUtil.
        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        HashMap statusMap = (HashMap) CacheManager.getCacheRepository().getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
        if (statusMap == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "STATUSID"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
            statusMap = new HashMap();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            CacheManager.getCacheRepository().addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
        }
        if (statusMap.containsKey(statusId)) {
            return (String) statusMap.get(statusId);
        } else {
            return defaultValue;
        }
    }

    public Boolean checkIfRobo(Long reqTemplateID) throws Exception {
        // True only when the license check passes and a robo task name exists for the template id.
        // The task lookup runs even when the license check fails, so both values appear in the log
        // when the check fails.
        Boolean roboLicensePurchased = checkRoboLicense();
        String taskName = getRoboTaskName(reqTemplateID);
        if (roboLicensePurchased && taskName != null) {
            return true;
        } else {
            logger.log(Level.FINE, "ROBO CHECK Failed. Purchased:{0}  RoboTask:{1}", new Object[]{roboLicensePurchased, taskName});
            return false;
        }
    }

    public String getRoboTaskName(Long reqTemplateID) throws Exception {
        // Looks up TASKNAME in RoboTaskList where ROBOTASKID equals the given template id. Returns
        // null when there is no such row.
        Criteria cr = new Criteria(Column.getColumn("RoboTaskList", "ROBOTASKID"), reqTemplateID, 0);
        String taskName = (String) DBUtilities.getInstance().getResultObject("RoboTaskList", cr, "TASKNAME");
        logger.log(Level.FINE, "robo task Name is " + taskName);
        return taskName;
    }

    public Hashtable getRoboParameters(Long taskID) {
        // Builds a PARAMETER-to-PARAMVALUE table for one task. Hashtable rejects null keys and
        // values, so a row with a null parameter or value ends the loop through the catch, and the
        // entries gathered so far are returned.
        Hashtable ht = new Hashtable();
        try {
            DataObject roboDO = DataAccessUtil.getInstance().get("RoboTaskConfig", new Criteria(Column.getColumn("RoboTaskConfig", "TASKID"), taskID, 0));
            Iterator ir = roboDO.getRows("RoboTaskConfig");
            while (ir.hasNext()) {
                Row rtc = (Row) ir.next();
                String param = (String) rtc.get("PARAMETER");
                String value = (String) rtc.get("PARAMVALUE");
                ht.put(param, value);
            }
        } catch (Exception grp) {
            logger.log(Level.SEVERE, "Exception getting robo parameters", grp);
        }

        return ht;
    }

    public Long getRoboTechID() throws Exception {
        // Id of the user whose first name is "RoboTechnician", or null if there is none.
        Long roboTechID = null;
        String roboTechName = "RoboTechnician";
        roboTechID = (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), roboTechName, 0, false), "USER_ID");
        return roboTechID;
    }

    public String getRequestTitleDelimiter() {
        // Defaults to "##". If the cached GlobalConfig has no EmailParsing/Title_Delimiter row,
        // reading the null row throws and the catch keeps the default. An existing row with a null
        // value returns null.
        String delimiter = "##";
        try {
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", 2, false);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Title_Delimiter", 2, false);
            c = c.and(c1);
            DataObject dobj = getGlobalConfigCache();
            if (!dobj.isEmpty()) {
                Row r = dobj.getRow("GlobalConfig", c);
                delimiter = (String) r.get("PARAMVALUE");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting request title delimiter.  Hence returning default value of ##", e);
        }
        return delimiter;
    }

    public Long getDomainIDForUser(String userID) throws Exception {
        // userID is given as a String to a criteria on SDUser USERID; returns DOMAIN_ID, or null
        // when no row matches.
        Long domainID = null;
        domainID = (Long) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userID, 0), "DOMAIN_ID");
        return domainID;
    }

    public TreeMap getAsTreeMap(DataObject dObject, String iterateTableName, String keyColumn, String valueColumn) throws Exception {
        // Copies keyColumn-to-valueColumn pairs from one table into a TreeMap ordered by
        // AlphabeticSortImpl. For QueueDefinition the keys become text such as "12_QUEUE" and only
        // the first row for each key is kept. For other tables the keys must be Long, and a later
        // row with the same key overwrites the earlier one.
        TreeMap tm = new TreeMap(new AlphabeticSortImpl());
        Iterator it = dObject.getRows(iterateTableName);
        ArrayList arrayList = new ArrayList();
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                if (iterateTableName.equalsIgnoreCase("QueueDefinition")) {
                    // The list remembers keys already added, so a repeated queue id keeps the
                    // first name seen rather than the last.
                    if (!arrayList.contains(row.get(keyColumn) + "_QUEUE")) {
                        tm.put(row.get(keyColumn) + "_QUEUE", (String) row.get(valueColumn));
                        arrayList.add(row.get(keyColumn) + "_QUEUE");
                    }
                } else {
                    tm.put((Long) row.get(keyColumn), (String) row.get(valueColumn));
                }
            }
        }
        return tm;
    }

    public Hashtable getAllWorkstation() throws Exception {
        // Maps resource id to name for every Resources row.
        Hashtable allWorkstation = new Hashtable();
        allWorkstation = dbUtils.getKeyValueListAsHashtable("Resources", null, "RESOURCEID", "RESOURCENAME");
        return allWorkstation;
    }

    public Hashtable getAllWorkstation(Long userID) throws Exception {
        // Returns a new empty table for any user.
        Hashtable allWorkstation = new Hashtable();
        return allWorkstation;
    }

    @Override
    public HashMap getTechsWithRole(String role, String key) throws Exception {
        // Answered by the base instance held in sdUtil.
        return sdUtil.getTechsWithRole(role, key);
    }

    public Vector getAllTechsEmailIds() throws Exception {
        // Collects the e-mail addresses of active technicians, meaning PortalUsers with STATUS
        // ACTIVE and a PortalTechnicians row, whose contact information carries an e-mail.
        Vector allTechsEmail = new Vector();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j3 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
        sq.addJoin(j3);
        Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        sq.addJoin(j2);
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));

        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1);
        criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        sq.setCriteria(criteria);
        DataObject dob = persistenceRemote.get(sq);
        Iterator it1 = dob.get("AaaContactInfo", "EMAILID");
        while (it1.hasNext()) {
            String email = (String) it1.next();
            allTechsEmail.add(email);
        }
        return allTechsEmail;
    }

    public String getUserTypeFromCache() throws Exception {
        // Returns "Technician" when the logged-in user has an active PortalUsers row linked to a
        // PortalTechnicians row, and "Requester" otherwise. Returns null when the user id cannot
        // be read. The active-technician data is cached under HELPDESKCREW and rebuilt when it is
        // absent or empty.
        long userId = new Long("0");
        try {
            // The result is stored in a primitive long, so a null id throws here and also leads to
            // the null return.
            userId = getUserId();
        } catch (Exception e) {
            return null;
        }
        DataObject techDO = (DataObject) CacheUtil.getFromCache("HELPDESKCREW");
        if (techDO == null || techDO.isEmpty()) {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
            sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, 1));
            sqImpl.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 1));
            sqImpl.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));//Active techs
            sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "*"));
            sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
            sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
            techDO = DataAccessUtil.getInstance().get(sqImpl);
            List dependentTables = new ArrayList();
            dependentTables.add("PortalUsers");
            dependentTables.add("PortalTechnicians");
            CacheUtil.addToCache("HELPDESKCREW", techDO, dependentTables);
        }
        String userType = "Requester";
        Row portalUserRow = techDO.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), Long.valueOf(userId), 0));
        if (portalUserRow != null) {
            Long portalUserUniqueId = (Long) portalUserRow.get("ID");
            Row portalTechnicianRow = techDO.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), portalUserUniqueId, 0));
            if (portalTechnicianRow != null) {
                userType = "Technician";
            }
        }
        return userType;
    }

    @Override
    public boolean isRestrictedAccess() throws Exception {
        // Defaults the module to SDP_REQUEST.
        return isRestrictedAccess("SDP_REQUEST");
    }

    @Override
    public boolean isRestrictedAccess(String module) throws Exception {
        // A user is restricted unless they hold SDAdmin or are among the all-access technicians.
        // With no logged-in user the answer is true.
        Long loggedTechID = ServiceDeskUtil.getInstance().getUserId();
        boolean result = true;
        if (loggedTechID != null) {
            Map globalTech = getSDAllAccessTechnicians(null);
            result = !isUserContainsRole("SDAdmin") && !globalTech.containsKey(loggedTechID);
        }
        logger.log(Level.FINE, "restriction for user " + loggedTechID + " is " + result);
        return result;
    }

    public boolean isRestrictedAccess(Long userID) throws Exception {
        // Defaults the module to SDP_REQUEST.
        return isRestrictedAccess("SDP_REQUEST", userID);
    }

    @Override
    public boolean isRestrictedAccess(String module, Long userID) throws Exception {
        // Same rule as the logged-in form, applied to the given userID.
        Map globalTech = getSDAllAccessTechnicians(null);
        boolean result = !isUserContainsRole("SDAdmin", userID) && !globalTech.containsKey(userID);
        logger.log(Level.FINE, "restriction for user " + userID + " is " + result);
        return result;
    }

    @Override
    public Vector getSites(Long userId) throws Exception {
        // Defaults the module to SDP_REQUEST.
        return getSites(userId, "SDP_REQUEST");
    }

    public Map getTechnicianSites(Long techId) throws Exception {
        // A technician's sites are that user's sites from getUserSites.
        return getUserSites(techId);
    }

    public Map getTechnicianSites(Long techId, Long siteId) throws Exception {
        // Adds siteId to the technician's sites when it is missing. Site 0 gets the localised
        // organisation-default label in the technician's locale; any other id gets its site name.
        Map sitehash = getUserSites(techId);
        if (siteId != null) {
            if (sitehash.get(siteId) == null) {
                if (siteId.equals(0L)) {
                    ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(techId));
                    sitehash.put(new Long("0"), bundle.getString("sdp.admin.org.technician.organizationdefault"));
                } else {
                    sitehash.put(siteId, ServiceDeskUtil.getInstance().getSiteName(siteId));
                }
            }
        }
        return sitehash;
    }

	@Override
	public Map getUserSites(Long userId) throws Exception {
		// Returns site id to name in insertion order. Outside the MSP license, users who are
		// SDAdmin, all-access, or hold ViewRequestsNotInAnySite get site 0, with the localised
		// organisation-default label, as the first entry. Their assigned SDP_REQUEST sites follow.
		Map sites = new LinkedHashMap();
		if(!this.isMSPLicense() && (isUserContainsRole("SDAdmin", userId) || getSDAllAccessTechnicians(null).containsKey(userId) || isUserContainsRole("ViewRequestsNotInAnySite", userId))){
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
			sites.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
		}
		sites.putAll(getUserSites(userId, "SDP_REQUEST"));
		logger.log(Level.FINE, "getUserSites >> site for user "+userId+" are >> "+sites);
		return sites;
	}

	public Criteria getSiteCriteria(Long userID, String tableAlias, String siteColumnName) throws Exception {
		// Shorthand using SDP_REQUEST and notInAnySite false. It calls the base five-argument form
		// directly, so it does not apply the restriction test of the four-argument overload below.
		return getSiteCriteria(userID, tableAlias, siteColumnName, "SDP_REQUEST", false);
	}
	
	public Criteria getSiteCriteria(Long userID, String tableAlias, String siteColumnName, boolean notInAnySite)
		throws Exception {
		// Unrestricted users get null instead of a criteria.
		if (!this.isRestrictedAccess()) {
			return null;
		}
		return super.getSiteCriteria(userID, tableAlias, siteColumnName, "SDP_REQUEST", notInAnySite);
	}

	public Long getSiteForGroup(Long groupId) throws Exception {
		// Looks up a queue's SITEID in a map cached under SITE_GROUP_MAPPING, built from all
		// QueueDefinition rows and tied to QueueDefinition and SiteDefinition. Null means the
		// queue has no site or is unknown.
		HashMap siteGrpMap = null;
		List tableNames = new ArrayList();
		tableNames.add("QueueDefinition");
		tableNames.add("SiteDefinition");
		siteGrpMap = (HashMap) CacheUtil.getFromCache("SITE_GROUP_MAPPING", null, tableNames, false);
		if (siteGrpMap == null) {
			DataObject woDO = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
			siteGrpMap = new HashMap();
			Iterator itr = woDO.getRows("QueueDefinition");

			while (itr.hasNext()) {
				Row queueRow = (Row) itr.next();
				siteGrpMap.put(queueRow.get("QUEUEID"), queueRow.get("SITEID"));
			}

			CacheUtil.addToCache("SITE_GROUP_MAPPING", siteGrpMap, tableNames);
		}

		return (Long) siteGrpMap.get(groupId);
	}
	
	public boolean isQuickCreateEnabled() throws Exception {
		// Reads PortalSettings/QuickCreate from GlobalConfig, cached under QUICK_CREATE. No row
		// means enabled; an existing row is enabled only when its value is "true" in any letter
		// case.
		ArrayList tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		Boolean isEnabled = (Boolean) CacheUtil.getFromCache("QUICK_CREATE", tableNames, false);

		if (isEnabled == null) {
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PortalSettings", 0);
			Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QuickCreate", 0);

			DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", crit.and(crit1));

			if (dataObject.containsTable("GlobalConfig")) {
				String isSelected = (String) dataObject.getFirstValue("GlobalConfig", "PARAMVALUE");

				if (isSelected.equalsIgnoreCase("true")) {
					isEnabled = new Boolean(true);
				} else {
					isEnabled = new Boolean(false);
				}
			} else {
				isEnabled = new Boolean(true);
			}

			CacheUtil.addToCache("QUICK_CREATE", isEnabled, tableNames);
		}

		return isEnabled;
	}

	public boolean testGroupInSite(Long groupID, Long siteID) throws Exception {
		// Site 0 stands for no site, so the group must have none. Any other site is first mapped
		// through getReferedSiteID with argument 4. The group must then belong to the resulting
		// site, or have no site when that mapping gives null. siteID must not be null, because it
		// is unboxed for the comparison.
		if (siteID == 0L) {
			return getSiteForGroup(groupID) == null;
		} else {
			siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 4);
			if(siteID != null){
				return siteID.equals(getSiteForGroup(groupID));
			}else{
				return getSiteForGroup(groupID) == null;
			}
		}
	}

	public boolean testTechInSite(Long techID, Long siteID) throws Exception {
		// True when siteID is a key of getTechnicianSites; that map includes site 0 for users
		// allowed to see requests outside sites.
		return getTechnicianSites(techID).containsKey(siteID);
	}
	
	public Object getDefaultConfigValue(String columnName) {
		// Value of columnName in the first DefaultConfigValue row. Any failure is logged and gives
		// null.
		Object defaultConfigVal = null;
		try {
			DataObject defDO = getDefaultConfigDO();
			defaultConfigVal = defDO.getFirstValue("DefaultConfigValue",  columnName);
		} catch (Exception ex) {
       		logger.log(Level.SEVERE, "Inside getDefaultConfigValue and exception caught is  ", ex);
		}
		return defaultConfigVal;
	}

	@Override
	public String getQueuesForSitesAsJSONString() throws Exception
	{
		// Groups queues by site into a JSON string shaped like
		// {"QueueOfSites":[{"<siteId>":{"<queueId>":"<name>"}}]}. When referred sites exist, only
		// site-less queues and queues in those sites are listed; otherwise every queue is.
		// Example: queue 7 "Network" in site 3 gives {"3":{"7":"Network"}} inside the array.
		Set referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(4)).keySet();
		Criteria crit = null;
		if(referedSites != null && referedSites.size() > 0)
		{
			crit = new Criteria(Column.getColumn("QueueDefinition","SITEID"),null,0);
			crit = crit.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), ServiceDeskUtil.getInstance().getPureReferedSitesDC(Integer.valueOf(4)), 9));
		}
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		sqi.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
		sqi.setCriteria(crit);
		DataObject qDO = DataAccessUtil.getInstance().get(sqi);
		JSONObject jsonObj = new JSONObject();
		Iterator qRows = qDO.getRows("QueueDefinition");
		while(qRows.hasNext()){
			Row qRow = (Row)qRows.next();
			// Site-less queues are grouped under the key "null", because concatenating a null with
			// "" gives that text.
			String siteIDStr = qRow.getOriginalValue("SITEID")+"";
			JSONObject qJSON = null;
			if(jsonObj.has(siteIDStr)){
				qJSON = (JSONObject)jsonObj.get(siteIDStr);
			}else{
				qJSON = new JSONObject();
				jsonObj.put(siteIDStr, qJSON);
			}
			Long queueID = (Long)qRow.getOriginalValue("QUEUEID");
	    	String queueName = (String)qRow.getOriginalValue("QUEUENAME");
	    	qJSON.put(queueID.toString(), queueName);
		}
		String finalStr = new JSONObject().put("QueueOfSites", new JSONArray().put(jsonObj)).toString();
		return finalStr;
	}
	
	public Hashtable getAllTechniciansCost() throws Exception{
		// Maps each active technician's user id, as text, to COSTPERHOUR, also as text.
		// String.valueOf turns a missing cost into "null". Errors are printed and rethrown.
		Hashtable tech_cost=new Hashtable();
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
			sqi.addJoin(new Join("SDUser", "PortalUsers",new String[] {"USERID"}, new String[] {"USERID"} , 2));
			sqi.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] {"ID"}, new String[] {"ID"} , 2));
		    sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		    sqi.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		    sqi.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		    sqi.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));
		    sqi.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0));
			DataObject hdc=DataAccessUtil.getInstance().get(sqi);
			if (!hdc.isEmpty() && hdc.containsTable("PortalUsers")) {
	              Iterator it = hdc.getRows("PortalUsers");
	              while (it.hasNext())
	              {
	                Row row = (Row)it.next();
	        		String id=String.valueOf(row.get("USERID"));
	        		String cost=String.valueOf(row.get("COSTPERHOUR"));
	        		tech_cost.put(id, cost);
	              }
	        }
       	}catch(Exception e){
       		e.printStackTrace();
        	throw e;
        }
		return tech_cost;
	}
	
	public boolean autoResourceAssignEnabled()throws Exception{
		// Asset auto-assign stays on unless AUTOASSIGN/AUTOASSIGN_OF_ASSET_IN_REQUEST in the
		// cached GlobalConfig is "false" in any letter case. A missing row also keeps it on.
		boolean autoassign=true;
		Criteria crit  = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"AUTOASSIGN",2,false);
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"AUTOASSIGN_OF_ASSET_IN_REQUEST",2,false);
		crit=crit.and(crit1);
		DataObject dobj=this.getGlobalConfigCache();	
		Row row=dobj.getRow("GlobalConfig",crit);
		if(row!= null){
			String str=(String)row.get("PARAMVALUE");
			if(str!=null && "false".equalsIgnoreCase(str)){
				autoassign=false;
			}
		}
		return autoassign;
	}
	
	public String checkForIntelligentNotification(String toAddress, String notify, String mode) throws Exception{
		// Uses the logged-in user as the owner whose address is removed.
		return checkForIntelligentNotification(toAddress, notify, mode, getInstance().getUserId());
	}
	
	public String checkForIntelligentNotification(String toAddress, String notify, String mode, Long userID) throws Exception{
		// When intelligent notification is on and notify is one of the listed types, the address
		// of userID for mode is removed from the comma-separated toAddress. A null toAddress is
		// returned as it is. Example: with "a@x,b@x,c@x" and owner "b@x", the pattern is
		// ",b@x|b@x,|b@x" and the result is "a@x,c@x"; "b@x" alone gives "", which becomes null.
		String newToAddress = toAddress;
		if(toAddress==null)
			return newToAddress;
		String ownerAddress = null;	
		// The notification types eligible for owner removal; any other type keeps the full address
		// list.
		ArrayList<String> notificationList = new ArrayList<String>();
			notificationList.add("TechIntimation");
			notificationList.add("Technician");
			notificationList.add("RequesterUpdate");
			notificationList.add("RequestResolved");
			notificationList.add("RequesterInfo");
			notificationList.add("RequestAssignReqrNotify");
			notificationList.add("ServiceSLAUpdate_Requester");
			notificationList.add("ServiceSLAUpdate_Technician");	
		
			notificationList.add("ReqOnRequestingCancel");
			notificationList.add("TechOnRequestingCancel");
			notificationList.add("RequestingForCancelAll");	
			notificationList.add("ReqOnRevertCancel");
			notificationList.add("TechOnRevokeCancel");
			notificationList.add("RevertCancelRequestAll");
			notificationList.add("ReqOnCancelled");	
			notificationList.add("TechOnCancelled");
			notificationList.add("TechsOnRequestCancelled");

			notificationList.add("RequestCloseTechNotify");
			notificationList.add("ProblemAssigned");
			notificationList.add("ProblemAssigned_SMS");
			notificationList.add("ChangeAssigned");
			notificationList.add("ChangeAssigned_SMS");
			notificationList.add("PR_NOT_TECH");
			notificationList.add("CH_NOT_TECH");
			notificationList.add("CH_NOT_REMOVAL_TECH");
			notificationList.add("Change_Status");
			
			notificationList.add("Release_RoleAssigned");
			notificationList.add("Release_Updated");
			notificationList.add("ReleaseRoleRemoved");
			notificationList.add("Release_Status");	
			
			notificationList.add("NotifyAdd_UpdateSolution");
			notificationList.add("Notify_NewApprovedSolution");
			notificationList.add("AcknowledgeUserSolution");

			notificationList.add("Task_Assign");
			notificationList.add("Task_Close");
		     	   
		if(isIntelligentNotificationEnabled() && notificationList.contains(notify)) { 
			ownerAddress = NotificationFactory.getInstance().getNotifyToAddress(userID, mode);
			if(ownerAddress !=null && !ownerAddress.equals("")){
				// The owner's address is matched literally, not as a regular expression
				String quotedOwner = Pattern.quote(ownerAddress);
				String pattern = ","+quotedOwner+"|"+quotedOwner+","+"|"+quotedOwner;
				newToAddress = newToAddress.replaceAll(pattern, "");
				// Removing the owner can leave "" or ","; both mean no recipients and become null.
				if(newToAddress.equals("") || newToAddress.equals(",")){
					newToAddress = null;
				}
			}
		}		
		return newToAddress;
	}
	

	public boolean isRecentItemsDisabled() throws Exception{
		// Recent items are disabled only when PERFORMANCE/SHOW_RECENT_ITEM is "false" in any
		// letter case. A missing row or any other value leaves them on.
		DataObject glbDO = getGlobalConfigCache();
		Criteria perfCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
        perfCrit = perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_RECENT_ITEM", 0));
        Row row = glbDO.getRow("GlobalConfig", perfCrit);
        String val = (row == null)? null : (String)row.get("PARAMVALUE");
        boolean recentItemsDisabled = false;
        if("false".equalsIgnoreCase(val)){
        	recentItemsDisabled = true;
        }
		return recentItemsDisabled;
	}
	
	public boolean disableAllRequestsView() throws Exception{
		// Same PERFORMANCE lookup for SHOW_ALL_REQUEST_VIEW. It returns true, meaning the view is
		// disabled, only for "false".
		DataObject glbDO = getGlobalConfigCache();
		Criteria perfCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
        perfCrit = perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_ALL_REQUEST_VIEW", 0));
        Row row = glbDO.getRow("GlobalConfig", perfCrit);
        String val = (row == null)? null : (String)row.get("PARAMVALUE");
        if("false".equalsIgnoreCase(val)){
        	return true;
        }
		return false;
	}
	
	public boolean showWORefreshTime() throws Exception{
		// Shows the refresh time unless SHOW_WO_REFRESH_TIME is "false".
		DataObject glbDO = getGlobalConfigCache();
		Criteria perfCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
        perfCrit = perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_WO_REFRESH_TIME", 0));
        Row row = glbDO.getRow("GlobalConfig", perfCrit);
        String val = (row == null)? null : (String)row.get("PARAMVALUE");
        if("false".equalsIgnoreCase(val)){
        	return false;
        }
		return true;
	}
	
	public boolean disableWOCountQuery() throws Exception{
		// Disables the count query only when SHOW_WO_COUNT_QUERY is "false".
		DataObject glbDO = getGlobalConfigCache();
		Criteria perfCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
        perfCrit = perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_WO_COUNT_QUERY", 0));
        Row row = glbDO.getRow("GlobalConfig", perfCrit);
        String val = (row == null)? null : (String)row.get("PARAMVALUE");
        if("false".equalsIgnoreCase(val)){
        	return true;
        }
		return false;
	}

	@Override
	public DataObject getQueueTechnicianCache() throws Exception {
		// Returns all Queue_Technician rows, cached under QUEUE_TECHNICIAN. An empty cached object
		// also leads to the locked re-check, but inside the lock only null triggers a query, so a
		// cached empty object is returned as it is.
		List tableLst = new ArrayList(1);
		tableLst.add("Queue_Technician");
		DataObject queueTechDO = (DataObject) CacheUtil.getFromCache("QUEUE_TECHNICIAN", tableLst, false);
		if(queueTechDO == null || queueTechDO.isEmpty()){
			synchronized (this) {
				queueTechDO = (DataObject) CacheUtil.getFromCache("QUEUE_TECHNICIAN", tableLst, false);
				if (queueTechDO == null) {
					queueTechDO = DataAccessUtil.getInstance().get("Queue_Technician", (Criteria) null);
					CacheUtil.addToCache("QUEUE_TECHNICIAN", queueTechDO, tableLst);
				}
			}
		}
		return queueTechDO;
	}
	
	@Override
	public ArrayList getGroupsForTechnician(Long techId) throws Exception{
		logger.log(Level.FINE,"Groups for technician invoked for tech id : {0}",techId);
		DataObject dobj = getQueueTechnicianCache();
		Criteria criteriaTemp = new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),techId,0);
		// Filters the cached rows in memory by TECHNICIANID instead of running a query.
		Iterator iter = dobj.getRows("Queue_Technician",criteriaTemp);
		ArrayList al = new ArrayList();
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			Long queueId = (Long)row.get("QUEUEID");
			al.add(queueId);
		}
		return al;
	}
	
	public boolean isServiceRequest(Long woId) throws Exception {
		// Checks the live WorkOrder table.
		return isServiceRequest(woId, false);
	}

	public boolean isServiceRequest(Long woId, boolean isArcReq) throws Exception {

		// Reads IS_CATALOG_TEMPLATE from Arc_WorkOrder for archived requests and from WorkOrder
		// otherwise. A missing row or a null flag counts as not a service request.
		if (isArcReq) {
			Boolean ret = (Boolean) dbUtils.getResultObject("Arc_WorkOrder", new Criteria(Column.getColumn(
							"Arc_WorkOrder", "WORKORDERID"), woId, 0), "IS_CATALOG_TEMPLATE");
			if (ret != null) {
				return ret.booleanValue();
			}

			return false;
		}

		Criteria isSRCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
		sql.setCriteria(isSRCriteria);
		DataObject woDo = DataAccessUtil.getInstance().get(sql);

		Boolean isSRRequest = (Boolean) woDo.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");

		if (isSRRequest != null) {
			return isSRRequest.booleanValue();
		}

		return false;
	}

	public DataObject getDefaultConfigDO() throws Exception{
		// All DefaultConfigValue rows, cached under DEFAULT_CONFIG.
		DataObject defaultConfigDO = (DataObject)CacheUtil.getFromCache("DEFAULT_CONFIG");
		if(defaultConfigDO == null){
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DefaultConfigValue"));
			sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue", "*"));
			defaultConfigDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tableNames = new ArrayList(1);
			tableNames.add("DefaultConfigValue");
			CacheUtil.addToCache("DEFAULT_CONFIG", defaultConfigDO, tableNames);
		}
        return defaultConfigDO;
    }
	
	public DataObject getSchedulePeriodDO(String scheduleName)throws Exception{
		// Keeps one Hashtable under SCHEDULE_PERIODIC_DO that maps schedule name to the Schedule
		// and Periodic data for that schedule. On a miss for a name it queries that schedule, adds
		// it to the table and stores the whole table again. scheduleName must not be null, since
		// Hashtable rejects null keys.
		Hashtable schedulePeriodHash = (Hashtable)CacheUtil.getFromCache("SCHEDULE_PERIODIC_DO");
		DataObject schedulePeriodDO = null;
		if(schedulePeriodHash == null){
			schedulePeriodHash = new Hashtable();
		}
		if(schedulePeriodHash.get(scheduleName) == null){
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn("Schedule", "*"));
			sq.addSelectColumn(Column.getColumn("Periodic", "*"));
			Criteria c =new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),scheduleName,0);
			sq.setCriteria(c);
			String[] column1 = { "SCHEDULE_ID" };
		    String[] column2 = { "SCHEDULE_ID" };
		    Join j = new Join("Schedule", "Periodic", column1, column2, 2);
		    sq.addJoin(j);
			DataObject doObject=DataAccessUtil.getInstance().get(sq);
			schedulePeriodHash.put(scheduleName,doObject);
			ArrayList tableList =  new ArrayList(2);
			tableList.add("Schedule");
			tableList.add("Periodic");
			CacheUtil.addToCache("SCHEDULE_PERIODIC_DO", schedulePeriodHash,tableList);
		}			
		schedulePeriodDO = (DataObject)schedulePeriodHash.get(scheduleName);
		return schedulePeriodDO;		
	}
	
	public DataObject getSLAEscalationDO() throws Exception{
		// All SLAEscalation rows sorted by LEVEL, cached under SLAESCALATION_DO.
		DataObject slaEscDO = (DataObject) CacheUtil.getFromCache("SLAESCALATION_DO");	
		if(slaEscDO == null){
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLAEscalation"));
			sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
			SortColumn sc = new SortColumn(Column.getColumn("SLAEscalation", "LEVEL"), true);
			sqi.addSortColumn(sc);
			slaEscDO=DataAccessUtil.getInstance().get(sqi);
			ArrayList tableList =  new ArrayList(1);
			tableList.add("SLAEscalation");
			CacheUtil.addToCache("SLAESCALATION_DO", slaEscDO,tableList);
		}
		return slaEscDO;
	}
	
	@Override
	public Long getSiteOfDepartment(Long deptID) throws Exception {
		// Delegates to the instance returned by ServiceDeskUtil.getInstance.
		return ServiceDeskUtil.getInstance().getSiteOfDepartment(deptID);
    }
	
	//Adds a history entry for a conversation in a request
	public void addHistoryForConversation(Long orgReqID, Long converId, Long userID) throws Exception{

		// Writes one WorkOrderHistory row with operation REQ_CONVER, the conversation id as
		// description and the current time. converId must not be null.
		long createdTime = System.currentTimeMillis();
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow2= new Row ("WorkOrderHistory");
		historyRow2.set("WORKORDERID",orgReqID);
		historyRow2.set("OPERATIONOWNERID",userID);
		historyRow2.set("OPERATION","REQ_CONVER");
		historyRow2.set("DESCRIPTION",converId.toString());
		historyRow2.set("OPERATIONTIME",new Long(createdTime));
		historyDO.addRow(historyRow2);
		ResourcesUtil.getInstance().add(historyDO);
	}
	//Adds a history entry for a reply in a request
	public void addHistoryForReqReply(Long orgReqID, Long converId, Long userID) throws Exception{
		// Same as addHistoryForConversations with operation REPLY.
		addHistoryForConversations(orgReqID, converId, userID, "REPLY");
	}

    /**
     * General history writer: adds one WorkOrderHistory row with the given operation, converId as
     * description text and the current time in milliseconds.
     */
    public void addHistoryForConversations(Long orgReqID, Long converId, Long userID, String operation) throws Exception {
        long createdTime = System.currentTimeMillis();
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", orgReqID);
        historyRow.set("OPERATIONOWNERID", userID);
        historyRow.set("OPERATION", operation);
        historyRow.set("DESCRIPTION", converId.toString());
        historyRow.set("OPERATIONTIME", new Long(createdTime));
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);
    }

    public Boolean isTechAssociatedtoSite(Long techId, Long siteId) throws Exception {
        // True when siteId is in the technician's cached site list.
        Vector vec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(techId);
        if (vec.contains(siteId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public boolean isCMDBEnabled() {
        // Always true.
        return true;
    }

    public HashMap getSiteTechMapping() throws Exception {
        // Maps each SDP_REQUEST site of the logged-in user to the ids, as text, of that site's
        // technicians.
        HashMap siteTechMap = new HashMap();
        Vector userSites = getSites(getUserId(), "SDP_REQUEST");
        for (int i = 0; i < userSites.size(); i++) {
            Long siteId = (Long) userSites.get(i);
            Map techsForSiteMap = getTechniciansForSite(siteId);
            ArrayList techIdList = getMapKeysAsList(techsForSiteMap);
            siteTechMap.put(siteId, techIdList);
        }
        // technicians not in any site are listed under site id 0
        if (!isRestrictedAccess() || isRestrictedAccess() && isUserContainsRole("ViewRequestsNotInAnySite")) {
            siteTechMap.put(Long.valueOf("0"), getMapKeysAsList(getTechniciansForSite(null)));
        }
        return siteTechMap;
    }

    public Vector getUserQueueIDs(Long technicianID) throws Exception {
        // Returns the ids of the queues the technician belongs to. A queue qualifies when its
        // SiteConfigSettings row with CONFIGID 4 passes the test on SETTINGDETAIL against "refer",
        // or when the SiteConfigSettings SITEID is null.
        Vector data = new Vector();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sq.addJoin(new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));
        sq.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1));
        sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, 0);
        Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
        crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4), 0));
        Criteria crittemp1 = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), null, 0);
        crit = crit.and(crittemp.or(crittemp1));
        sq.setCriteria(crit);

        //get data object
        DataObject sites = DataAccessUtil.getInstance().get(sq);
        if (sites.containsTable("Queue_Technician")) {
            Iterator it = sites.getRows("Queue_Technician");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                data.add(row.get("QUEUEID"));
            }
        }
        return data;
    }

    public boolean isIncidentAndServiceMerged() {
        boolean isMerged = false;
        // False when the service catalog module is off. Otherwise true only when
        // SSP/MERGE_INCIDENT_SERVICE is "true" in any letter case. Errors are logged and give
        // false.
        try {
            if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                return false;
            }
            //get merge_incident_service value from global config 
            DataObject globalConfigDO = getGlobalConfigCache();
            if (globalConfigDO != null) {
                Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP", 0);
                Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MERGE_INCIDENT_SERVICE", 0));

                Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                if (row != null) {
                    String value = (String) row.get("PARAMVALUE");
                    if (value.equalsIgnoreCase("true")) {
                        isMerged = true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isIncidentAndServiceMerged()", ex);
        }
        return isMerged;
    }

    public boolean isDefaultRequestTemplateDisabled() {
        //get DisbaleDefaultRequestTemplate value from global config 
        boolean isDefaultTemplateDisabled = false;
        try {
            // Technicians always get false. For other users, SSP/DISABLE_DEFAULT_REQUEST_TEMPLATE
            // must be "true". An error while reading the user type is printed, and the config
            // check still runs.
            String userType = ServiceDeskUtil.getInstance().getUserType();
            if (userType.equals("Technician")) {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            DataObject globalConfigDO = getGlobalConfigCache();
            if (globalConfigDO != null) {
                Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP", 0);
                Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DISABLE_DEFAULT_REQUEST_TEMPLATE", 0));

                Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                if (row != null) {
                    String value = (String) row.get("PARAMVALUE");
                    if (value.equalsIgnoreCase("true")) {
                        isDefaultTemplateDisabled = true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isDefaultRequestTemplateDisabled()", ex);
        }
        return isDefaultTemplateDisabled;
    }

    public String getQueueIdForWorkOrder(String group, String siteID, String utype) throws Exception {
        // Resolves the group id to store on a request, as text, with "0" meaning none; a null, "0"
        // or "" group gives "0". These checks apply only when at least one site exists, and siteID
        // must parse as a long. Example: group 5 "Network" chosen for site 3, whose own "Network"
        // queue is 12, gives "12".
        Long groupID = null;
        String STRING_ZERO = "0";
        String STRING_EMPTY = "";
        if (group != null && !group.equals(STRING_ZERO) && !group.equals(STRING_EMPTY)) {
            groupID = new Long(group.toString());
            Map allSites = getInstance().getAllSite();
            if (!allSites.isEmpty()) {
                Hashtable allQueues = QueueUtil.getInstance().getAllQueues(new Long(siteID));
                // For a requester whose chosen group is not a queue of the site, the group is
                // swapped for the site's queue with the same name, unless the site is a referred
                // one. Without such a name match, the group becomes none unless the site is "0" or
                // referred.
                if (utype.equals("Requester") && !allQueues.containsKey(groupID)) {
                    // map the selected queue to the site's queue of the same name
                    Hashtable allSiteQueues = QueueUtil.getInstance().getAllQueues();
                    Object selectedQueueName = allSiteQueues.get(groupID);
                    Set pureReferedSite = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
                    boolean isReferedSite = pureReferedSite != null && pureReferedSite.contains(new Long(siteID));
                    // When the site has several queues with the same name, the last one enumerated
                    // wins.
                    if (!isReferedSite && selectedQueueName != null && allQueues.containsValue(selectedQueueName)) {
                        Enumeration queueEnum = allQueues.keys();
                        while (queueEnum.hasMoreElements()) {
                            Object queueKey = queueEnum.nextElement();
                            String tempQueueName = allQueues.get(queueKey).toString();
                            if (tempQueueName.equals(selectedQueueName.toString())) {
                                groupID = new Long(queueKey.toString());
                            }
                        }
                    } else if (!siteID.equals("0") && !isReferedSite) {
                        groupID = null;
                    }
                }
            }
        }
        return groupID != null ? groupID.toString() : "0";
    }

    public boolean isVideoEnabledInSSP() throws Exception {
        //get SHOW_VIDEO_TO_USER value from global config 
        boolean isVideoEnabled = false;
        // Video is never shown in a rebranded build. Otherwise SSP/SHOW_VIDEO_TO_USER must be
        // "true".
        if (!SDDataManager.getInstance().isRebranded()) {
            DataObject globalConfigDO = getGlobalConfigCache();
            if (globalConfigDO != null) {
                Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP", 0);
                Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_VIDEO_TO_USER", 0));

                Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                if (row != null) {
                    String value = (String) row.get("PARAMVALUE");
                    if (value.equalsIgnoreCase("true")) {
                        isVideoEnabled = true;
                    }
                }
            }
        }
        return isVideoEnabled;
    }

    public ArrayList getMapKeysAsList(Map techsForSiteMap) {
        // Returns the keys of the map as strings, in the map's iteration order.
        ArrayList list = new ArrayList(techsForSiteMap.size());
        Iterator iter = techsForSiteMap.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            list.add(key.toString());
        }
        return list;
    }

    public String getNonLoginContextName() {
        return "sd";
    }

    public TreeMap getUsersforRoleAsTree(Long siteID, Boolean allAccess, Long id, HttpServletRequest request) throws Exception {

        try {
            // Returns the users holding role id who are mapped to siteID, keyed by user id with
            // the first name as value. The lookup goes from SDAuthorizedRole through AaaAccount
            // and AaaLogin to AaaUser. Any exception is printed and gives null.
            TreeMap techDetails = new TreeMap();
            String userEMail = "";
            String userMail = "";
            Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), id, 0);
            String[] joinCol1 = {"ACCOUNT_ID"};
            String[] joinCol2 = {"ACCOUNT_ID"};
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
            Join j1 = new Join("SDAuthorizedRole", "AaaAccount", joinCol1, joinCol2, 1);
            sq.addJoin(j1);
            String[] joinCol21 = {"LOGIN_ID"};
            String[] joinCol22 = {"LOGIN_ID"};
            Join j2 = new Join("AaaAccount", "AaaLogin", joinCol21, joinCol22, 1);
            sq.addJoin(j2);
            String[] joinCol31 = {"USER_ID"};
            String[] joinCol32 = {"USER_ID"};
            Join j3 = new Join("AaaLogin", "AaaUser", joinCol31, joinCol32, 1);
            sq.addJoin(j3);
            Join userSiteJoin = new Join("AaaUser",
                    "UserSiteMapping",
                    new String[]{"USER_ID"},
                    new String[]{"USERID"},
                    2);
            sq.addJoin(userSiteJoin);
            crit = crit.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID, 0));

            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
            sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject techDO = DataAccessUtil.getInstance().get(sq);

            if (techDO.containsTable("AaaUser")) {
                Iterator techDtls = techDO.getRows("AaaUser");
                while (techDtls.hasNext()) {
                    Row row = (Row) techDtls.next();
                    Long usrId = (Long) row.get("USER_ID");
                    String usrName = (String) row.get("FIRST_NAME");
                    techDetails.put(usrId, usrName);
                    // One e-mail lookup per user. Users without an address are left out, and the
                    // joined list keeps a trailing comma, for example "a@x,b@x,", when it is set
                    // as request attribute userEMailId.
                    userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
                    if (userMail != null) {
                        userEMail = userEMail + userMail + ",";
                    }

                }
                request.setAttribute("userEMailId", userEMail);
                // For each account in the result, a second query reads its role rows. An account
                // with exactly one role has its user entry removed and put back under the same
                // key.
                Iterator iter = techDO.get("SDAuthorizedRole", "ACCOUNT_ID");
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    Criteria acctCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), obj, 0);
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
                    sqi.setCriteria(acctCrit);
                    DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
                    if (dataObj.size("SDAuthorizedRole") == 1) {
                        Iterator techDtls1 = dataObj.getRows("SDAuthorizedRole");
                        while (techDtls1.hasNext()) {
                            Row row = (Row) techDtls1.next();
                            Long accountId = (Long) row.get("ACCOUNT_ID");
                            // Account id leads to login id and then to user id through rows
                            // already in techDO, with no further queries.
                            Long loginId = (Long) techDO.getValue("AaaAccount", "LOGIN_ID", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0));
                            Long userId = (Long) techDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                            String userName = (String) techDetails.remove(userId);
                            techDetails.put(userId, userName);
                        }
                    }

                }

            }
            return techDetails;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public LinkedHashMap getUsersforRole(Long id, HttpServletRequest request) throws Exception {
        return super.getUsersforRole(id, request);
    }

    public TreeMap getSiteCmsAsTree(Long siteid, Long id, HttpServletRequest request) throws Exception {

        try {
            // Same as getUsersforRoleAsTree, except that the site criterion is applied only when
            // siteid is non-null, and the per-account query also selects SDROLEID. Without a
            // siteid the UserSiteMapping join still stays in the query.
            TreeMap techDetails = new TreeMap();
            String userEMail = "";
            String userMail = "";
            Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), id, 0);
            String[] joinCol1 = {"ACCOUNT_ID"};
            String[] joinCol2 = {"ACCOUNT_ID"};
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
            Join j1 = new Join("SDAuthorizedRole", "AaaAccount", joinCol1, joinCol2, 1);
            sq.addJoin(j1);
            String[] joinCol21 = {"LOGIN_ID"};
            String[] joinCol22 = {"LOGIN_ID"};
            Join j2 = new Join("AaaAccount", "AaaLogin", joinCol21, joinCol22, 1);
            sq.addJoin(j2);
            String[] joinCol31 = {"USER_ID"};
            String[] joinCol32 = {"USER_ID"};
            Join j3 = new Join("AaaLogin", "AaaUser", joinCol31, joinCol32, 1);
            sq.addJoin(j3);
            Join userSiteJoin = new Join("AaaUser",
                    "UserSiteMapping",
                    new String[]{"USER_ID"},
                    new String[]{"USERID"},
                    2);
            sq.addJoin(userSiteJoin);
            if (siteid != null) {
                Criteria sitecri = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteid, 0);
                crit = crit.and(sitecri);
            }

            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
            sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject techDO = DataAccessUtil.getInstance().get(sq);

            if (techDO.containsTable("AaaUser")) {
                Iterator techDtls = techDO.getRows("AaaUser");
                while (techDtls.hasNext()) {
                    Row row = (Row) techDtls.next();
                    Long usrId = (Long) row.get("USER_ID");
                    String usrName = (String) row.get("FIRST_NAME");
                    techDetails.put(usrId, usrName);
                    userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
                    if (userMail != null) {
                        userEMail = userEMail + userMail + ",";
                    }

                }
                request.setAttribute("userEMailId", userEMail);
                Iterator iter = techDO.get("SDAuthorizedRole", "ACCOUNT_ID");
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    Criteria acctCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), obj, 0);
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
                    sqi.setCriteria(acctCrit);
                    DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
                    if (dataObj.size("SDAuthorizedRole") == 1) {
                        Iterator techDtls1 = dataObj.getRows("SDAuthorizedRole");
                        while (techDtls1.hasNext()) {
                            Row row = (Row) techDtls1.next();
                            Long accountId = (Long) row.get("ACCOUNT_ID");
                            Long loginId = (Long) techDO.getValue("AaaAccount", "LOGIN_ID", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0));
                            Long userId = (Long) techDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                            String userName = (String) techDetails.remove(userId);
                            techDetails.put(userId, userName);
                        }
                    }

                }

            }
            return techDetails;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public ArrayList getWeekEnds(String siteId) throws Exception {
        // Returns the names of the non-working weekdays from the site's operational days. A null
        // siteId is passed on as null; any other value must parse as a long.
        Long siteIdL = null;
        if (siteId != null) {
            siteIdL = new Long(siteId);
        }
        DataObject operationalDO = sdUtil.getOperationalDaysDO(siteIdL);
        Criteria crit = new Criteria(Column.getColumn("DaysOfOperation", "ISWORKING"), Boolean.FALSE, 0);
        logger.log(Level.FINE, "getWeekEnds(): OperationalDO ", operationalDO);
        ArrayList weekEndList = new ArrayList();
        Iterator weekIter = operationalDO.getRows("DaysOfOperation", crit);
        while (weekIter.hasNext()) {
            Row weekRow = (Row) weekIter.next();
            weekEndList.add((String) weekRow.get("WEEKDAY"));
        }
        logger.log(Level.FINE, "getWeekEnds(): Weekend List ", weekEndList);
        return weekEndList;
    }

    public HashMap getLeaveDaysForTech(Long techId, long startTime, long endTime) throws Exception {
        // Groups a technician's leave dates between startTime and endTime into a map keyed by the
        // day of month from Date.getDate, in the JVM's time zone. Each value is a list of maps
        // with the leave id, type name, comments, colour, technician, backup technician and backup
        // group role. Example: leaves on the 5th and the 20th give keys 5 and 20; two leaves on
        // the same day share one list.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
        sql.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
        sql.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
        sql.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
        sql.addJoin(new Join("TechUnavailability", "DateUnAvailability", new String[]{"LEAVEID"}, new String[]{"LEAVEID"}, 1));
        sql.addJoin(new Join("TechUnavailability", "LeaveTypeDefinition", new String[]{"LEAVETYPEID"}, new String[]{"LEAVETYPEID"}, 1));
        Criteria crit1 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(startTime), 4);
        Criteria crit2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(endTime), 6);
        Criteria timeCrit = crit1.and(crit2);
        Criteria techCrit = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), techId, 0);
        sql.setCriteria(timeCrit.and(techCrit));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = daob.getRows("DateUnAvailability");
        HashMap techCounts = new HashMap();
        while (iter.hasNext()) {
            Row duRow = (Row) iter.next();
            // The TechUnavailability and LeaveTypeDefinition rows are matched in memory from the
            // same result, by LEAVEID and then by LEAVETYPEID.
            Criteria woCrit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), duRow.get("LEAVEID"), 0);
            Row tuRow = daob.getRow("TechUnavailability", woCrit);
            Criteria ltCrit = new Criteria(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"), tuRow.get("LEAVETYPEID"), 0);
            Row ltRow = daob.getRow("LeaveTypeDefinition", ltCrit);
            Long dueByTime = (Long) duRow.get("LEAVEDATE");
            if (dueByTime != null) {
                Date dueDate = new Date(dueByTime.longValue());
                Object key = dueDate.getDate();
                ArrayList list = (ArrayList) techCounts.get(key);
                if (list == null) {
                    list = new ArrayList();
                }
                HashMap vals = new HashMap();
                vals.put("LEAVEID", duRow.get("LEAVEID"));
                vals.put("LEAVETYPE", ltRow.get("NAME"));
                vals.put("COMMENTS", tuRow.get("COMMENTS"));
                vals.put("COLORCODE", ltRow.get("COLORCODE"));
                vals.put("TECHNICIANID", tuRow.get("TECHNICIANID"));
                vals.put("BACKUPTECHNICIANID", tuRow.get("BACKUPTECHNICIANID"));
                vals.put("BACKUPGROUPROLEID", tuRow.get("BACKUPGROUPROLEID"));
                list.add(vals);
                techCounts.put(key, list);
            }
        }
        return techCounts;
    }

    public HashMap getWeekEndMap() throws Exception{
        // Maps each site id to its non-working weekday names across all sites, from a table model
        // cached under OPERATIONAL_DAYS_ALLSITES. A null site becomes 0. Example: rows (wd1, 3),
        // (wd2, 3) and (wd2, null) give {3=[wd1, wd2], 0=[wd2]}.
        CVTableModelImpl model = (CVTableModelImpl)CacheUtil.getFromCache("OPERATIONAL_DAYS_ALLSITES");

        if(model == null) {

            SelectQueryImpl weekSql = new SelectQueryImpl(Table.getTable("DaysOfOperation"));
            weekSql.addSelectColumn(Column.getColumn("DaysOfOperation", "WEEKDAY"));
            weekSql.addSelectColumn(Column.getColumn("OperationalHoursDef", "SITEID"));
            weekSql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
            weekSql.addSelectColumn(Column.getColumn("DaysOfOperation", "DAYSOFOPERATIONID"));
            weekSql.addJoin(new Join("DaysOfOperation", "OperationalHoursDef", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURSDEFID"}, 2));

            Criteria weekCrit = new Criteria(Column.getColumn("DaysOfOperation", "ISWORKING"), false, 0);
            weekSql.setCriteria(weekCrit);
            weekSql.setRange(new Range(1, 0));

            model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(weekSql);

            ArrayList tables = new ArrayList();
            tables.add("DaysOfOperation");
            tables.add("OperationalHoursDef");

            CacheUtil.addToCache("OPERATIONAL_DAYS_ALLSITES", model, tables);
        }

        // The loop covers the model's total record count and reads each row by index: column 0 is
        // WEEKDAY and column 1 is SITEID, following the order of the select columns.
        long itemsCount = model.getTotalRecordsCount();

        HashMap weekEndMap = new HashMap();

        for(int i=0;i<itemsCount;i++) {
            Object siteObj = model.getValueAt(i, 1);
            Long siteId = 0L;
            if(siteObj != null){
                siteId = (Long)siteObj;
            }
            ArrayList weekEndList = (ArrayList)weekEndMap.get(siteId);
            if(weekEndList == null) {
                weekEndList = new ArrayList();
            }
            weekEndList.add((String)model.getValueAt(i, 0));
            weekEndMap.put(siteId, weekEndList);
        }
        return weekEndMap;
    }

    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception
    {
        // Inserts one colour-coded definition and writes an admin system log entry describing it.
        // "priority" writes PriorityDefinition columns. Every other configType writes NAME,
        // DESCRIPTION and COLORCODE into a row of tableName, which stays LeaveTypeDefinition, and
        // adds ISPREAPPROVED only for "changetype". requestMap supplies name, desc and color. The
        // method returns the DataObject from add.
        StringBuffer typeBuf = new StringBuffer();
        String tableName = "LeaveTypeDefinition";
        String columnName = "LEAVETYPEID";
        if(configType.equals("priority"))
        {
            tableName = "PriorityDefinition";
            columnName = "PRIORITYID";
        }
        DataObject ctDO = ResourcesUtil.getInstance().constructDataObject();
        Row ctRow = new Row(tableName);
        if(configType.equals("priority")){
            typeBuf.append("Priority Details \n");
            ctRow.set("PRIORITYNAME", requestMap.get("name"));
            ctRow.set("PRIORITYDESCRIPTION", requestMap.get("desc"));
            ctRow.set("PRIORITYCOLOR", requestMap.get("color"));
            // PRIORITYORDER is copied from the row's PRIORITYID before the add, so it takes
            // whatever value the new Row holds for that column at this point.
            ctRow.set("PRIORITYORDER", ctRow.get("PRIORITYID"));
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        }
        else{
            typeBuf.append(configType + " details\n");
            ctRow.set("NAME", requestMap.get("name"));
            ctRow.set("DESCRIPTION", requestMap.get("desc"));
            ctRow.set("COLORCODE", requestMap.get("color"));
            if(configType.equals("changetype")){
                ctRow.set("ISPREAPPROVED", requestMap.get("ispreapproved"));
            }
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
            typeBuf.append(", IsPreApproved: \"" + requestMap.get("ispreapproved") + "\"");
        }

        ctDO.addRow(ctRow);
        ctDO = ResourcesUtil.getInstance().add(ctDO);

        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 1);

        return ctDO;
    }

    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception
    {
        // Loads the row whose id column equals requestMap's ctId, overwrites the same columns as
        // the add, sets ISDELETED from isdeleted, saves the row and logs. For non-priority types
        // requestMap must hold ispreapproved, because its toString is used in the log text even
        // when the column is not written.
        StringBuffer typeBuf = new StringBuffer();
        String tableName = "LeaveTypeDefinition";
        String columnName = "LEAVETYPEID";
        if(configType.equals("priority"))
        {
            tableName = "PriorityDefinition";
            columnName = "PRIORITYID";
        }
        String ctId = requestMap.get("ctId").toString();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));

        // ctId is passed as text to the id criteria.
        sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), ctId, 0));
        DataObject ctDO = DataAccessUtil.getInstance().get(sql);

        Row ctRow = ctDO.getRow(tableName);
        if(configType.equals("priority")){
            ctRow.set("PRIORITYNAME", requestMap.get("name"));
            ctRow.set("PRIORITYDESCRIPTION", requestMap.get("desc"));
            ctRow.set("PRIORITYCOLOR", requestMap.get("color"));
            
            typeBuf.append("Priority Details\n");
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        }
        else
        {
            ctRow.set("NAME", requestMap.get("name"));
            ctRow.set("DESCRIPTION", requestMap.get("desc"));
            ctRow.set("COLORCODE", requestMap.get("color"));
            if(configType.equals("changetype")){
                ctRow.set("ISPREAPPROVED", Boolean.valueOf(requestMap.get("ispreapproved").toString()));
            }
            

            typeBuf.append(configType + " details\n");
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
            typeBuf.append(", IsPreApproved: \"" + Boolean.valueOf(requestMap.get("ispreapproved").toString()) + "\"");
        }
        ctRow.set("ISDELETED", requestMap.get("isdeleted"));
        ctDO.updateRow(ctRow);
        ctDO = ResourcesUtil.getInstance().update(ctDO);

        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 2);

        return ctDO;
    }

    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception
    {
        // Tries a hard delete for each id. If that throws, the row is marked ISDELETED instead,
        // and for priorities its PriorityMatrix rows are deleted; that id then makes the result
        // "failure" even though the soft delete went through. The result is "success" only when
        // every id was hard-deleted. A non-numeric id throws NumberFormatException before its try
        // block.
        String tableName = "LeaveTypeDefinition";
        String columnName = "LEAVETYPEID";
        if(configType.equals("priority"))
        {
            tableName = "PriorityDefinition";
            columnName = "PRIORITYID";
        }
        String successMsg = "success";
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < configIds.length; i++) {
            ids.add(new Long(configIds[i]));
            try {
                Criteria crit = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                ResourcesUtil.getInstance().delete(crit);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Id: " + configIds[i] + " deleted.", "", 2, 3);
            } catch (Exception ex) {
                UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
                Criteria cri = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                sql.setCriteria(cri);
                sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
                ResourcesUtil.getInstance().update(sql);
                if(configType.equals("priority"))
				{	//need to delete priority matrix rows related to deleted priority.

					Criteria crit = new Criteria(Column.getColumn("PriorityMatrix", "PRIORITYID"), new Long(configIds[i]), 0);
					ResourcesUtil.getInstance().delete(crit);

				}
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Error in deleting " + configType, ex.toString(), 1, 3);

                successMsg = "failure";
            }
        }

        return successMsg;
    }

    public boolean showStandardFreeLicenseUrl(){
        // True only for a Standard edition whose Wield user type is "T", on a service desk build
        // that is not rebranded. Errors are logged and give false.
        boolean returnValue = false;
        try{
            String editionType = "Standard";
            String licenseMode = "T";

            String installedEditionType = ServiceDeskUtil.getInstance().getLicenseType();
            Wield wie = Wield.getInstance();
            String installedLicenseMode = wie.getUserType();


            if(editionType.equalsIgnoreCase(installedEditionType) && licenseMode.equalsIgnoreCase(installedLicenseMode) && 
                ServiceDeskUtil.getInstance().isServiceDeskBuild() && !SDDataManager.getInstance().isRebranded()){
                returnValue = true;
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in checking standard trial edition ",e);
        }
        return returnValue;

    }

    public String getSDPModuleBaseTable(String module){
        return moduleTable.get(module);
    }
    
    public boolean isSDAdmin() throws Exception
    {
        return isUserContainsRole("SDAdmin");
    }
    
    public boolean isTaskConfig() throws Exception
    {
        return isUserContainsRole("TaskConfig");
    }
    
    public boolean isIncidentRequestConfig() throws Exception
    {
        return isUserContainsRole("IncidentRequestConfig");
    }
    
    public boolean isServiceRequestConfig() throws Exception
    {
        return isUserContainsRole("ServiceRequestConfig");
    }
    
    public boolean isUserCanModifyRequest(Long woID) throws Exception
    {
        // True only when allowedToModifyRequest returns 1; the negative codes also count as no.
        if(allowedToModifyRequest(woID).equals(1L))
        {
            return true;
        }
        
        return false;
    }
    
    public boolean isUserCanModifyRequest(Long woID, DataObject woPersonalityDO) throws Exception
    {
        // The user type comes from the API context, and the caller supplies the request data.
        if(allowedToModifyRequest(woID, ServiceDeskUtil.getInstance().getUserTypeFromAPIContext(), woPersonalityDO).equals(1L))
        {
            return true;
        }
        
        return false;
    }

    public boolean isRequesterCanModifyRequest(Long woID, DataObject woDO, boolean forLoggedInUser) throws Exception
    {
        // Applies the requester rules whatever the caller's own type. forLoggedInUser false skips
        // the ownership check.
        if(allowedToModifyRequest(woID, "Requester", woDO, forLoggedInUser).equals(1L))
        {
            return true;
        }

        return false;
    }

    public Long allowedToModifyRequest(Long woID) throws Exception
    {
        // Fetches the request data through WorkOrderUtil and uses the user type from the API
        // context.
        return allowedToModifyRequest(woID, getUserTypeFromAPIContext(), WorkOrderUtil.getInstance().getWorkOrderPersonality(woID));
    }
    
    
    public Long allowedToModifyRequest(Long woID, String userType, DataObject dob) throws Exception
    {
        // Checks ownership against the logged-in user.
        return allowedToModifyRequest(woID, userType, dob, true);
    }
    
    // Returns 1 if the request may be modified, 0 if not, -1 if it is already approved at level one
    // and -2 if it is in a completed status.
    public Long allowedToModifyRequest(Long woID, String userType, DataObject dob, boolean forLoggedInUser) throws Exception
    {
        // Requesters follow the EDIT_REQUEST_TYPE setting, except in the MSP-or-SCP case when the
        // user is of the sales rep type; all other users need ModifyRequests. "None", or data
        // without WorkOrder rows, gives 0. "Incident" allows only non-catalog requests, "Service"
        // only catalog requests and "IncidentAndService" both. Example: editType "Incident" on a
        // catalog request gives 0.
        if("Requester".equals(userType) && (!ServiceDeskUtil.isMSPOrSCP() || !ServiceDeskUtil.getInstance().isSalesRepSDUserType()))
        {
            String editType = (String) getGlobalConfigParamValue("RequesterFeatures", "EDIT_REQUEST_TYPE");
            
            if(!"None".equals(editType) && dob.containsTable("WorkOrder"))
            {
                Row woRow = dob.getRow("WorkOrder");
                Row wosRow = dob.getRow("WorkOrderStates");
                Boolean isCatalog = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                
                if("IncidentAndService".equals(editType) || ("Incident".equals(editType) && !isCatalog) || ("Service".equals(editType) && isCatalog))
                {
                    Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                    Long requesterID = (Long) woRow.get("REQUESTERID");
                    Long oboUserID = (Long) woRow.get("OBOID");
                
                    // A user who is neither the requester nor the on-behalf-of user is refused.
                    // The exception is the MSP license, where an account manager whose account
                    // matches the request's account may proceed.
                    if(forLoggedInUser && !userID.equals(requesterID) && !userID.equals(oboUserID))
                    {
                        if(!ServiceDeskUtil.getInstance().isMSPLicense() || (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || !MSPFactory.getMSPDeskUtil().getWOAccountId(woID).equals(MSPFactory.getAccountUtil().getRequesterAccount(userID))))
                        {
                            return 0L;
                        }
                    }
                    
                    Long statusID = (Long) wosRow.get("STATUSID");

                    // Level-one approval is checked before status, so a request that is both
                    // approved and completed returns -1.
                    if(RequestMLAUtil.getInstance().hasAnyoneApprovedLevelOne(woID))
                    {
                        return -1L;
                    }
                    else if(StatusUtil.getInstance().getCompletedStatusIDs().contains(statusID))
                    {
                        return -2L;
                    }
                    return 1L;
                }
            }
        }
        else if(isUserContainsRoleInAPIContext("ModifyRequests"))
        {
            return 1L;
        }
        
        return 0L;
    }
    
    public Boolean isStatusInactive(Long id) throws Exception {

        // Reads ISDELETED for the status from the cached definitions. Returns null when no
        // StatusDefinition data is cached.
        Boolean ip = null;
        List tableNames = new ArrayList();
        tableNames.add("StatusDefinition");
        DataObject statDO = getStatusDefinitionDO();
        if (!statDO.isEmpty()) {
            if (statDO.containsTable("StatusDefinition")) {
                Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), id, 0));
                ip = (Boolean) row.get("ISDELETED");
            }
        }

        logger.log(Level.FINE, " Inactive " + ip);
        return ip;
    }
    
    public void toggleScheduleServiceRequest() throws Exception {
        // Aligns scheduled catalog requests with the ServiceCatalog module. Each SWorkOrder
        // flagged IS_CATALOG_TEMPLATE is passed to handleMaintenanceSuspendResume with false when
        // the module is enabled and true when it is disabled, together with a note that gives the
        // reason.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        Criteria cr = new Criteria(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"), true, 0);
        sq.setCriteria(cr);

        DataObject sReqDO = ResourcesUtil.getInstance().get(sq);
        boolean isCatalogEnabled = isModuleEnabled("ServiceCatalog");
        
        if (!sReqDO.isEmpty()) {
            Iterator it = sReqDO.getRows("SWorkOrder");
            while(it.hasNext()) {
                Row r = (Row) it.next();
                
                if(isCatalogEnabled) {
                    RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(r.getLong("WORKORDERID"), false, "Service Catalog module is enabled due to licensing.");
                }
                else {
                    RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(r.getLong("WORKORDERID"), true, "Service Catalog module is disabled due to licensing.");
                }
            }
        }
    }

    public Boolean isUserBlocked(Long userId) throws Exception {
        // True only when SDUser STATUS is "BLOCKED" in any letter case. A null id or a missing
        // user gives false.
        if(userId == null) {
            return false;
        }
        Boolean userBlocked = false;
        String status = (String) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(new Column("SDUser", "USERID"), userId, 0), "STATUS");
        if("BLOCKED".equalsIgnoreCase(status)) {
            userBlocked = true;
        }
        return userBlocked;
    }
    
    /**
     * Returns true if sites are disabled or no group is given; otherwise whether the group
     * is among the queues of the given site.
     */
    public boolean validateSG(Long siteId, Long groupId) throws Exception {
        if (!isSiteEnabled() || groupId == null) {
            return true;
        }
        Hashtable allQueues = QueueUtil.getInstance().getAllQueues(siteId);
        return allQueues.containsKey(groupId);
    }

    // Builds and looks up technician, requester, department and OLA status data for the service desk.

    public LinkedHashMap<Long, HashMap> getAllTechBasicDetailsForSelect2() throws Exception{
            // Builds, for a select list, a map from id to details (id, name, email, employeeId,
            // deptName) for active technicians, in first-name order. Two fixed entries come first:
            // -2 with the localised "none" label and, under the MSP license, -3 with the
            // placeholder ${LOGGEDINTECH}. The LinkedHashMap keeps this insertion order.
            SDResourceBundle bnd = new SDResourceBundle(getUserId());
            LinkedHashMap<Long, HashMap> allTechDetailsForSelect2 = null;
            String[] bs1 = {"USER_ID"};
            SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" },
					new String[]{"USERID"}, 2));
            sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },
					new String[]{"USERID"}, 2));
			sq.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] { "ID" },
					new String[]{"ID"}, 2));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo",
                    new String[] { "USER_ID" },
                    new String[] { "USER_ID" }, 1));
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo",
                    new String[] { "CONTACTINFO_ID" },
                    new String[] { "CONTACTINFO_ID" }, 1));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            String[] bs3 = {"USERID"};
            sq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
            sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
            String[] bs4 = {"USERID"};
	        String[] bs5 = {"DEPTID"};
	        String[] rf5 = {"DEPTID"};
	        sq.addJoin(new Join("AaaUser", "UserDepartment", bs1, bs4, 1));
	        sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", bs5, rf5, 1));
	        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
	        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
	        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
	        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
         // Under restricted access, only the technicians associated with the user are listed
	      	boolean isRestrictedAccess = isRestrictedAccess("SDP_REQUEST");
	    	if(isRestrictedAccess) {
	    		ArrayList techList = getAllAssociatedTechnicians((Long) null , "RequesterList");
				Criteria cri2 = null;
				if(techList != null) {
					cri2 = new Criteria(Column.getColumn("SDUser","USERID"),techList.toArray(),8);
				}
	    		cri = cri.and(cri2);
	    	}
            sq.setCriteria(cri);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject allTechnicianDOSelect2 = DataAccessUtil.getInstance().get(sq);
            if(allTechnicianDOSelect2!=null){
	            allTechDetailsForSelect2=new LinkedHashMap<Long, HashMap>();	        
	            HashMap techDetails1 = new HashMap();
	            techDetails1.put("id",Long.valueOf(-2l));
	            techDetails1.put("name",bnd.getString("common.none"));
	            techDetails1.put("email", "N/A");
	            techDetails1.put("employeeId", "N/A");
	            techDetails1.put("deptName","N/A");
	            allTechDetailsForSelect2.put(Long.valueOf(-2l), techDetails1);
	            // Placeholder entry for the logged-in technician
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                techDetails1 = new HashMap();
                techDetails1.put("id",Long.valueOf(-3l));
                techDetails1.put("name","${LOGGEDINTECH}");
                techDetails1.put("email", "N/A");
                techDetails1.put("employeeId", "N/A");
                techDetails1.put("deptName","N/A");
                allTechDetailsForSelect2.put(Long.valueOf(-3l), techDetails1);
            }
            Iterator it = allTechnicianDOSelect2.getRows("AaaUser");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long id = (Long) row.get("USER_ID");
                String name =(String) row.get("FIRST_NAME");
                String email=null;
                Row contactInfoRow=null;
                // The contact e-mail is found in memory through AaaUserContactInfo and then
                // AaaContactInfo. If either link is missing, email stays null.
                Row userContactInfoRow = allTechnicianDOSelect2.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), row.get("USER_ID"), 0));
                if(userContactInfoRow!=null){
                	Long userContactInfoId = (Long)userContactInfoRow.get("CONTACTINFO_ID");
                	if(userContactInfoId!=null){
                		contactInfoRow=allTechnicianDOSelect2.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),userContactInfoId , 0));
                	}
                }             
                if(contactInfoRow!=null){
                	email =(String)contactInfoRow.get("EMAILID");
                }     
                String empId=null;
                    Row sdUserRow = allTechnicianDOSelect2.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), row.get("USER_ID"), 0));
        			 empId = (String)sdUserRow.get("EMPLOYEEID");
                    String deptName=null;
                    // deptName stays null when the technician has no department row.
                    Row userDeptRow = allTechnicianDOSelect2.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), row.get("USER_ID"), 0));
                    if(userDeptRow != null) {
                    	Row deptDefRow = allTechnicianDOSelect2.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptRow.get("DEPTID"), 0));
                    	deptName = (String) deptDefRow.get("DEPTNAME");
                    }
                HashMap techDetails = new HashMap();
                techDetails.put("id",id);
                techDetails.put("name",name);
                techDetails.put("email", email);
                techDetails.put("employeeId", empId);
                techDetails.put("deptName",deptName);
                allTechDetailsForSelect2.put(id, techDetails);
            }
        }
        	return allTechDetailsForSelect2;
    }
    public String getIdForSelectedSelect2Value(String dbValue,String userType){
    	try {
    		// Converts a stored list of quoted names back into user ids. userType is normalised
    		// first: the localised technician-name label becomes "technician" and anything else
    		// "requester". Each comma-separated item loses its first and last character, and the
    		// item "none" becomes the id -2, placed first. Example: "'none','Ann'" gives "-2,"
    		// followed by Ann's id. Returns null when dbValue is empty.
    		SDResourceBundle bnd = new SDResourceBundle(getUserId());
            if(bnd.getString("sdp.reportcols.mod1.techname").equals(userType)){
            	userType = "technician";
            }else{
            	userType = "requester";
            }
		} catch (Exception e) {
			e.printStackTrace();
		}   	
    	String selectedValue=null;
   	if(dbValue!=null && !"".equals(dbValue) && userType!=null && !"".equals(userType)){
   		String noneValue = ""; //No I18N
   		String[] dbValueArray=dbValue.split(",");
   		String[] trimmedDbValueArray = new String[dbValueArray.length];
   		for(int k=0;k<dbValueArray.length;k++){
   			// Each item must be at least two characters long, with one wrapper character on each
   			// side.
   			String nameValue=dbValueArray[k].substring(1, dbValueArray[k].length()-1);
				if("none".equals(nameValue)){
					noneValue = "-2"; //No I18N
				}else{
					trimmedDbValueArray[k]=nameValue;
				}
   		}
   		try{
   			if(trimmedDbValueArray.length >0){
   			selectedValue = getIdForNameArray(trimmedDbValueArray, userType);
   		}
   			if(noneValue != ""){
   				selectedValue = noneValue+","+selectedValue; //No I18N
   			}
   		}catch(Exception ex){
	    		ex.printStackTrace();
	    		logger.log(Level.INFO,"Exception occured while fetching ids for selected values"); //No I18N
   		}
   	}
   	return selectedValue;
    }
    
	public String getIdForNameArray(String [] userArray, String userType) throws Exception {
		// Returns comma-separated user ids for the given first names, one id per distinct name.
		// Both paths group by first name and select minimum ids, so two users named "Ann" yield
		// only the smaller id. Errors are printed, and the string built so far is returned.
		String idString = "";		
		if("technician".equalsIgnoreCase(userType)){
			try{
				SelectQuery sql = new SelectQueryImpl(new Table("SDUser"));
				Column col = Column.getColumn("SDUser", "STATUS");
				Criteria cri = new Criteria(col, "ACTIVE", 0);
				
				sql.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },
					new String[]{"USERID"}, 2));
				sql.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] { "ID" },
					new String[]{"ID"}, 2));
				sql.addJoin(new Join("SDUser", "AaaUser", new String[] { "USERID" },
						 new String[]{"USER_ID"}, 2));
				// The technician path covers active users with PortalTechnicians rows, narrowed to
				// associated technicians under restricted access.
				boolean isRestrictedAccess = isRestrictedAccess("SDP_REQUEST");
				if(isRestrictedAccess) {
					ArrayList techList = getAllAssociatedTechnicians((Long) null , "RequesterList");
					Criteria cri2 = null;
					if(techList != null) {
						cri2 = new Criteria(Column.getColumn("SDUser","USERID"),techList.toArray(),8);
					}
					cri = cri.and(cri2);
				}
				cri = cri.and(new Criteria(new Column("AaaUser", "FIRST_NAME"), userArray, 8));
				sql.setCriteria(cri);
				sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
				// Every selected column is wrapped in minimum and given back its plain name and
				// alias, so the grouped rows still map onto the table's columns.
				Column sdupri = new Column("SDUser", "USERID").minimum(); // No I18N //No I18N
				sdupri.setColumnName("USERID"); // No I18N
				sdupri.setColumnAlias("USERID");// No I18N
				sdupri.setTableAlias("SDUser"); // No I18N
				sql.addSelectColumn(sdupri);
				Column hdcpri = new Column("PortalTechnicians", "ID").minimum(); // No I18N //No I18N
				hdcpri.setColumnName("ID"); // No I18N
				hdcpri.setColumnAlias("ID");// No I18N
				hdcpri.setTableAlias("PortalTechnicians"); // No I18N
				sql.addSelectColumn(hdcpri);
				hdcpri = new Column("PortalUsers", "ID").minimum(); // No I18N //No I18N
				hdcpri.setColumnName("ID"); // No I18N
				hdcpri.setColumnAlias("ID");// No I18N
				hdcpri.setTableAlias("PortalUsers"); // No I18N
				sql.addSelectColumn(hdcpri);
				Column aupri = new Column("AaaUser", "USER_ID").minimum(); // No I18N //No I18N
				aupri.setColumnName("USER_ID"); // No I18N
				aupri.setColumnAlias("USER_ID");// No I18N
				aupri.setTableAlias("AaaUser"); // No I18N
				sql.addSelectColumn(aupri);
				List list = new ArrayList(1);
				list.add(new Column("AaaUser", "FIRST_NAME"));//No I18N
				GroupByClause gbc = new GroupByClause(list);
				sql.setGroupByClause(gbc);
				DataObject dbDo = DataAccessUtil.getInstance().get(sql);
				if(!dbDo.isEmpty() && dbDo.containsTable("AaaUser")) {
					Iterator it = dbDo.getRows("AaaUser");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						if (r != null) {
							// The comma is written only when another row follows, so the string
							// has no trailing comma.
							if (it.hasNext()) {
								idString = idString+r.get("USER_ID").toString()+ ",";
							} else {
								idString = idString+r.get("USER_ID").toString();
							}
						}
            }
        }
    	}catch(Exception ex) {
               	ex.printStackTrace();
			}
		}else if("requester".equalsIgnoreCase(userType)){
			try{
				// The requester path covers active users, with site and associated-technician
				// criteria added when the user is restricted.
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SDUser"));
				Column col = Column.getColumn("SDUser", "STATUS");
				Criteria cri = new Criteria(col, "ACTIVE", 0);
				String[] bs2 = {"USERID"};
				String[] rf2 = {"USER_ID"};
				Join join2 = new Join("SDUser","AaaUser", bs2, rf2,2);
				sql.addJoin(join2);
				cri = cri.and(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),userArray, 8));	
				
				// With the "RequesterOnly" search setting, technicians are left out
				Criteria criteria  = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
                criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
                String userSearchFltr = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
                
                if(userSearchFltr!=null && userSearchFltr.equals("RequesterOnly")){
                	 sql.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },
				 	new String[]{"USERID"}, 1));

    				sql.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] { "ID" },
    					new String[]{"ID"}, 1));

                	
                	Column hdcpri = new Column("PortalTechnicians", "ID").minimum(); // No I18N //No I18N

    				hdcpri.setColumnName("ID"); // No I18N
    				hdcpri.setColumnAlias("ID");// No I18N
    				hdcpri.setTableAlias("PortalTechnicians"); // No I18N
    				sql.addSelectColumn(hdcpri);
    				hdcpri = new Column("PortalUsers", "ID").minimum(); // No I18N //No I18N

    				hdcpri.setColumnName("ID"); // No I18N
    				hdcpri.setColumnAlias("ID");// No I18N
    				hdcpri.setTableAlias("PortalUsers"); // No I18N
    				sql.addSelectColumn(hdcpri);

                	// Technicians are left out by requiring the PortalTechnicians ID to be null
                	// across the two joins added above.
                	Criteria crif = new Criteria(Column.getColumn("PortalTechnicians","ID"),null,0);
                	cri=crif.and(cri);
                	
                }
                sql.setCriteria(cri);                
                 if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                	String[] bs3 = {"USER_ID"};
                    String[] rf3 = {"USERID"};
                    Join join3 = new Join("AaaUser","UserDepartment", bs3, rf3,1);
                    sql.addJoin(join3);
                    String[] bs4 = {"DEPTID"};
                    String[] rf4 = {"DEPTID"};
                    Join join4 = new Join("UserDepartment","DepartmentDefinition", bs4, rf4,1);
                    sql.addJoin(join4);
                    Column  udpri = new Column("UserDepartment", "USERID").minimum(); // No I18N //No I18N
    				udpri.setColumnName("USERID"); // No I18N
    				udpri.setColumnAlias("USERID");// No I18N
    				udpri.setTableAlias("UserDepartment"); // No I18N
    				sql.addSelectColumn(udpri);
    				 Column  ddpri = new Column("DepartmentDefinition", "DEPTID").minimum(); // No I18N //No I18N
    				ddpri.setColumnName("DEPTID"); // No I18N
    				ddpri.setColumnAlias("DEPTID");// No I18N
    				ddpri.setTableAlias("DepartmentDefinition"); // No I18N
    				sql.addSelectColumn(ddpri);
                    ArrayList  techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(userId , "RequesterList");
                    Criteria viewCrit = null;
                    // An empty associated list leaves viewCrit null when it is passed to
                    // addSiteCriteria.
                    if(techList.size()!=0) {
                    	viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);
                    }
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, viewCrit, userId, "DepartmentDefinition", false);
        		}                
				Column sdupri = new Column("SDUser", "USERID").minimum(); // No I18N //No I18N
				sdupri.setColumnName("USERID"); // No I18N
				sdupri.setColumnAlias("USERID");// No I18N
				sdupri.setTableAlias("SDUser"); // No I18N
				sql.addSelectColumn(sdupri);
				Column aupri = new Column("AaaUser", "USER_ID").minimum(); // No I18N //No I18N

				aupri.setColumnName("USER_ID"); // No I18N
				aupri.setColumnAlias("USER_ID");// No I18N
				aupri.setTableAlias("AaaUser"); // No I18N
				sql.addSelectColumn(aupri);
				List list = new ArrayList(1);
				list.add(new Column("AaaUser", "FIRST_NAME"));//No I18N
				GroupByClause gbc = new GroupByClause(list);
				sql.setGroupByClause(gbc); // No I18N
				DataObject dbo = DataAccessUtil.getInstance().get(sql);
				if(!dbo.isEmpty() && dbo.containsTable("AaaUser")) {
					Iterator it = dbo.getRows("AaaUser");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						if (r != null) {
							if (it.hasNext()) {
								idString = idString+r.get("USER_ID").toString()+ ",";
							} else {
								idString = idString+r.get("USER_ID").toString();
							}
						}
            }
        }
			}catch(Exception ex){
					ex.printStackTrace();
				}
		}
	   return idString;
    }
    /*API to find all the users who are the reporting-to user of at least one active user
     *caching the query result
     */
    public Set<Long> getReportingToUsers() throws Exception{
    	// Returns the set of ids that appear as REPORTINGTO of an active SDUser, cached under
    	// REPORTING_TO_USERS with SDUser as its source.
    	Set<Long> reportingToUsers = (HashSet) SDCacheUtil.getFromCache("REPORTING_TO_USERS");
    	if(reportingToUsers == null){
    		reportingToUsers = new HashSet();
    		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
    		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
    		sq.addSelectColumn(Column.getColumn("SDUser", "REPORTINGTO"));
        	Criteria cri = new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), null, 1);
        	cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
            sq.setCriteria(cri);
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            Iterator iter = dob.getRows("SDUser");
            while(iter.hasNext()){
               Row row = (Row) iter.next();
               Long userId = (Long) row.get("REPORTINGTO");
               reportingToUsers.add(userId);
            }
           ArrayList tablesList = new ArrayList();
           tablesList.add("SDUser");
    		SDCacheUtil.addToCache("REPORTING_TO_USERS", reportingToUsers,tablesList);
    	}
    	return reportingToUsers;
	}
    /*
	 * This API will fetch all active departments
	 * present in the helpdesk. 
	 */
    public ArrayList<JSONObject> getAllActiveDepartments() throws Exception {
 		// Returns one JSON object, with id and name, per non-deleted department. A department with
 		// a site has ",<site name>" appended, for example "IT,Site A". The list is empty when no
 		// department data is present.
 		ArrayList<JSONObject> allDepartments = new ArrayList();
 		DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
 		JSONObject jObj = null;
 		if(deptDO!=null && !deptDO.isEmpty() && deptDO.containsTable("DepartmentDefinition")) {
 			Map siteMap = ServiceDeskUtil.getInstance().getAllSite(false);
 			Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE,0);
 			Iterator deptIter = deptDO.getRows("DepartmentDefinition",crit);
 			while (deptIter.hasNext()) {
 				Row deptRow = (Row)deptIter.next();
				Long deptId = (Long)deptRow.get("DEPTID");
				String deptName = (String)deptRow.get("DEPTNAME");
				Long siteId = (Long)deptRow.get("SITEID");
				if(siteId!=null) {
					deptName += ","+siteMap.get(siteId);
				}
				jObj = new JSONObject();
				jObj.put("id", deptId);
				jObj.put("name", deptName);
				allDepartments.add(jObj);
 			}
 		}
 		return allDepartments;
 	}
    
    /**
	 * This API is used to get the olaStatus id for the given ola status name
	 * @return : Long
	 * @exception  : Exception
	 */
	public Long getOLAStatusId(String name) throws Exception {
		// Looks up STATUS_ID for name in the cached OLA status rows. Returns null when no row has
		// that name.
		DataObject olaStatusDO = getOLAStatusDO();
		Criteria nameCriteria = new Criteria(Column.getColumn("OLAStatusDefinition", "STATUS_NAME"), name, 0,false);
		if(olaStatusDO.containsTable("OLAStatusDefinition")){
			Row olaStatusRow = olaStatusDO.getRow("OLAStatusDefinition",nameCriteria);
			if(olaStatusRow != null){
				return (Long)olaStatusRow.get("STATUS_ID");
			}
		}
		return null;
	}
	
	/**
	 * This API is used to get the ola status dataobject.
	 * @return : DataObject
	 * @exception  : Exception
	 */
	public DataObject getOLAStatusDO() throws Exception{
		// All OLAStatusDefinition rows, cached under OLA_STATUS_DO.
		DataObject olaStatusDO = (DataObject)CacheUtil.getFromCache("OLA_STATUS_DO");
		if(olaStatusDO == null){
			SelectQuery olaStatusQry = new SelectQueryImpl(Table.getTable("OLAStatusDefinition"));
			olaStatusQry.addSelectColumn(Column.getColumn("OLAStatusDefinition", "*"));
			olaStatusDO = DataAccessUtil.getInstance().get(olaStatusQry);
			ArrayList tableNames = new ArrayList();
    		tableNames.add("OLAStatusDefinition");
			CacheUtil.addToCache("OLA_STATUS_DO",olaStatusDO,tableNames);
		}
		return olaStatusDO;
	}

    public JSONObject getMySummaryDetails() {
        // Builds the logged-in technician's summary JSON. It holds request counts for the overdue,
        // due-today and pending views, approved and unapproved change counts with their filter
        // ids, and pending and unassigned problem counts; each part appears only when permitted
        // and when its module is on. Non-technicians get userPermitted false. status is "success"
        // on completion, and any exception gives null.
        int overDueCnt = 0;
        int dueCnt = 0;
        int pendingCnt = 0;
        boolean viewRequests = true;
        boolean viewProblems = true;
        boolean viewChanges = true;
        boolean changeModuleEnabled = true;
        boolean problemModuleEnabled = true;
        Long approvedChanges = 0L;
        Long unapprovedChanges = 0L;
        Long pendingProblems = 0L;
        Long unassignedProblems = 0L;
        ServiceDeskUtil.getSDAuthorizationUtil();
        JSONObject json = new JSONObject();
        try {
            Long userID = getInstance().getUserId();
            String userType = ServiceDeskUtil.getInstance().getUserType();
            viewRequests = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
            viewProblems = ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems");
            AccessTheChange cmAcc = AccessTheChange.getInstance();
            viewChanges = cmAcc.isCommonOperationsAllowed();
            changeModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
            problemModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
            if(userType != null && userType.equals("Technician")) {
                json.put("userPermitted", true);
                json.put("viewRequests", viewRequests);

                if(viewRequests) {
                    overDueCnt = WorkOrderUtil.getInstance().getCountForView("Overdue_User", userID);
                    dueCnt = WorkOrderUtil.getInstance().getCountForView("Due_Today_User", userID);
                    pendingCnt = WorkOrderUtil.getInstance().getCountForView("All_Pending_User", userID);

                    json.put("reqOverdueCnt", overDueCnt);
                    json.put("reqDueTodayCnt", dueCnt);
                    json.put("pendingReqCnt", pendingCnt);
                }

                if(viewChanges && changeModuleEnabled) {
                    json.put("viewChanges", viewChanges);

                    CVTableModelImpl unAppr = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(cmAcc.getApprovedUnApprovedCntSQL(userID, "MY_UNAPPROVED"));
                    CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(cmAcc.getApprovedUnApprovedCntSQL(userID, "MY_APPROVED"));
                    approvedChanges = impl.getTotalRecordsCount();
                    unapprovedChanges = unAppr.getTotalRecordsCount();

                    json.put("approvedChangesID", CustomFilterUtil.getInstance().getFilterIDFromName("change", "my_approved_changes"));
                    json.put("approvedChangesCnt", approvedChanges);
                    json.put("unapprovedChangesID", CustomFilterUtil.getInstance().getFilterIDFromName("change", "my_unapproved_changes"));
                    json.put("unapprovedChangesCnt", unapprovedChanges);
                }
                else {
                    json.put("viewChanges", false);
                }

                if(viewProblems && problemModuleEnabled) {
                    json.put("viewProblems", viewProblems);
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
                    Column col = Column.getColumn("Problem", "*");
                    sql.addSelectColumn(col);
                    Vector userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
                    HashMap status = HdSelectQueryUtil.getInstance().getStatusByType("pending");
                    Iterator iter = status.keySet().iterator();
                    Criteria proCompCri = null;
                    while(iter.hasNext()){
                        Long key = (Long)iter.next();
                        Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), key, 0);
                        if(proCompCri != null)
                        proCompCri = proCompCri.or(statCrit);
                        else
                        proCompCri = statCrit;
                    }
                    // Pending problems are those the user owns that have a pending status;
                    // unassigned problems have no owner.
                    Criteria proCrit = new Criteria(Column.getColumn("Problem","OWNERID"),userID,0);
                    Criteria unCrit = new Criteria(Column.getColumn("Problem","OWNERID"),null,0);


                    // Scope roles narrow only the unassigned count. ViewQueueReq limits it to the
                    // user's queues, ViewAssociatedSiteData to the user's sites, and ViewScopedReq
                    // forces it to zero. SDAdmin skips all three.
                    boolean scopedReq = false;
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
                            scopedReq = true;
                        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                             Vector vec = TechAutoAssignUtil.getInstance().getQueueForTech(userID);
                             long[] gIds = new long[vec.size()];
                             for(int i=0;i<vec.size();i++)
                             {
                                 gIds[i] = ((Long)vec.elementAt(i)).longValue();
                             }
                          if(gIds.length >0)
                          {
                              // The join is added to the shared query object, so it is present for
                              // both counts run below.
                              sql.addJoin(new Join("Problem", "ProblemToQueue", new String[] {"PROBLEMID"}, new String[] {"PROBLEMID"}, 1));
                              unCrit = unCrit.and(new Criteria(Column.getColumn("ProblemToQueue", "QUEUEID"), gIds, 8));
                          }
                        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")) {
                            unCrit = unCrit.and(new Criteria(Column.getColumn("Problem", "SITEID"), userSites.toArray(), 8));
                        }
                    }
                    sql.setCriteria(proCrit.and(proCompCri));
                    CVTableModelImpl proImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
                    // The same query object is reused, with its criteria replaced, for the second
                    // count.
                    sql.setCriteria(unCrit);
                    CVTableModelImpl proUnAppr = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
                    pendingProblems = proImpl.getTotalRecordsCount();
                    unassignedProblems = proUnAppr.getTotalRecordsCount();
                    if (scopedReq) {
                        unassignedProblems = 0l;
                    }

                    json.put("pendingProblemsCnt", pendingProblems);
                    json.put("unassignedProblemsCnt", unassignedProblems);
                }
                else {
                    json.put("viewProblems", false);
                }
            }
            else {
                json.put("userPermitted", false);
            }
            json.put("status", "success");
        } catch (Exception ex) {
           logger.log(Level.INFO, "Exception while getting my summary details" + ex.getMessage());
            ex.getMessage();
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public Long getSimilarGroupInSite(Long groupId, Long siteId) throws Exception {
        // Returns groupId when the group belongs to siteId, with a null site treated as site 0.
        // Otherwise it maps a non-zero site through getReferedSiteID, looks for a queue there with
        // the same name and returns that queue's id. Returns null when no name matches or groupId
        // is null. Example: group 5 "Network" and site 3, whose "Network" queue is 12, give 12.
        if(groupId != null) {
            if(getInstance().testGroupInSite(groupId, siteId == null ? 0 : siteId)) {
                return groupId;
            }
            else {
                Long siteTempId = (siteId == null || siteId.equals(Long.valueOf(0L))) ? null : siteId;
                String grpName = (String) QueueUtil.getInstance().getAllQueues().get(groupId);
                if(grpName != null && !grpName.equals("")) {
                    if(siteId != null) {
                        siteTempId = ServiceDeskUtil.getInstance().getReferedSiteID(siteTempId, 4);
                    }
                    Map siteGroups = QueueUtil.getInstance().getAllQueues(siteTempId);  //Map<id, name>
                    // reverseMap turns the id-to-name map into name-to-id, so the group's name can
                    // be looked up directly.
                    siteGroups = getInstance().reverseMap(siteGroups);  //Map<name, id>
                    if(siteGroups.containsKey(grpName) && siteGroups.get(grpName) != null) {
                        return (Long)siteGroups.get(grpName);
                    }
                }
            }
        }
        return null;
    }

    // Supports only Operational Time, not calendar time.
    public boolean checkOperationalTime(long givenTime,Long siteId, boolean checkForHoliday) throws Exception{
        // True when givenTime falls on a working day of the site, between that day's start and
        // closure times inclusive, and outside the break when one exists. A null site falls back
        // to the default site. checkForHoliday true counts holidays as non-working, because the
        // holiday override is then false. The calendar is built with Locale.US, which fixes its
        // week rules.
        GregorianCalendar cl = (GregorianCalendar) Calendar.getInstance(Locale.US);
        cl.setTimeInMillis(givenTime);
        if(siteId == null){
            siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }
        if(WorkOrderTimerUtil.getInstance().isWorkingDay(cl,siteId,false,!checkForHoliday,false)){
            HashMap dayDetails = OperationalHourUtil.getInstance().getDayOperationalHoursInMs(OperationalHourUtil.getInstance().getOperData(siteId),cl);
            Long startTime = (Long) dayDetails.get("dayStartTime");
            Long endTime = (Long) dayDetails.get("dayClosureTime");
            Long breakStartTime = (Long) dayDetails.get("breakStartTime");
            Long breakEndTime = (Long) dayDetails.get("breakEndTime");
            Boolean isBreakAvailable = (Boolean) dayDetails.get("isBreakAvailable");

            if(startTime <= givenTime && givenTime <= endTime){//checking if given time falls inside working hour of that day
                if(!isBreakAvailable || (isBreakAvailable && !OperationalHourUtil.getInstance().isTimeFallsInBreakHrs(givenTime, breakStartTime, breakEndTime))){//checking if given time falls outside break hour of that day
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * isWorkingDay method will return if the given calendar day is a working day, checking weekends and holidays unless overridden
     * @param calendar
     * @return
     * @throws Exception
     */
    public boolean isWorkingDay(GregorianCalendar calendar,Long siteId, boolean is24x7, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
        // A day is non-working when its weekday is not marked ISWORKING, or when its week is in
        // that weekday's EXCLUDE_WEEKS list; overRideWeekends skips this test. It is also
        // non-working when it matches a holiday by year, month and day; overRideHolidays skips
        // that test.
        boolean isWorkingDay = true;
        if(!overRideWeekends) {//Skip the weekend check if overRideWeekends is true
            HashMap operationalDetails = OperationalHourUtil.getInstance().getOperData(siteId);
            int dayOfWeek =  calendar.get(Calendar.DAY_OF_WEEK);
            HashMap<String, Object> dayDetails = null;
            // Calendar.DAY_OF_WEEK is translated into the key used by the operational data. A
            // weekday with no mapping skips the weekend test.
            String dayToCheck = (String) OperationalHourUtil.getInstance().getDayVsCalendarDayMap().get(dayOfWeek);
            if(dayToCheck != null){
                dayDetails = (HashMap) operationalDetails.get(dayToCheck);
                if((dayDetails.containsKey("ISWORKING"))?((Boolean)dayDetails.get("ISWORKING")):false){
                    String workingWeeks = (String) dayDetails.get("EXCLUDE_WEEKS");
                    if(workingWeeks != null){
                        if(!OperationalHourUtil.getInstance().isWorkingWeek(new JSONArray(workingWeeks),calendar)){//returns false if the calendar week number is present in exclude weeks
                            isWorkingDay = false;
                        }
                    }
                }else{
                    isWorkingDay = false;
                }
            }
        }
        if(!overRideHolidays) {//Skip the holiday check if overRideHolidays is true
            ArrayList holidaysList = null;
            // Global holidays (site -1) apply when no site is given, or when the site is inactive
            // and has no HolidayDefinition rows of its own. Otherwise the site's own list is used.
            if (siteId == null || (!ServiceDeskUtil.getInstance().isActiveSite(siteId) && DataAccessUtil.getInstance().get("HolidayDefinition", new Criteria(Column.getColumn("HolidayDefinition", "SITEID"),siteId,0)).isEmpty())) {
                holidaysList = SDUtil.getHolidays(new Long("-1"));
            } else {
                holidaysList = SDUtil.getHolidays(siteId);
            }
            for(int i=0; i < holidaysList.size(); i++){
                GregorianCalendar holCal = (GregorianCalendar)holidaysList.get(i);
                // Every holiday is compared. Any match sets the result to false, and no later
                // comparison sets it back.
                if(holCal.get(GregorianCalendar.YEAR) == calendar.get(GregorianCalendar.YEAR) && holCal.get(GregorianCalendar.MONTH) == calendar.get(GregorianCalendar.MONTH) && holCal.get(GregorianCalendar.DAY_OF_MONTH) == calendar.get(GregorianCalendar.DAY_OF_MONTH)){
                    isWorkingDay = false;
                }
            }
        }
        return isWorkingDay;
    }
}
