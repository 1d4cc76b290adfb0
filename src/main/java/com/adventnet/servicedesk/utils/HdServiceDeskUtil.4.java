package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class HdServiceDeskUtil extends ServiceDeskUtil{
	public DBUtilities dbUtils= null;

	private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());

	@Override
	public Map getUserSites(Long userId) throws Exception {
		Map sites = new LinkedHashMap();
		// Outside an MSP license, admins, all-access technicians and holders of
		// ViewRequestsNotInAnySite get a site 0 entry with the localized default-organization
		// label. The LinkedHashMap keeps it ahead of the real sites added below.
		if(!this.isMSPLicense() && (isUserContainsRole("SDAdmin", userId) || getSDAllAccessTechnicians(null).containsKey(userId) || isUserContainsRole("ViewRequestsNotInAnySite", userId))){
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
			sites.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
		}
		sites.putAll(getUserSites(userId, "SDP_REQUEST"));
		logger.log(Level.FINE, "getUserSites >> site for user "+userId+" are >> "+sites);
		return sites;
	}

	public Criteria getSiteCriteria(Long userID, String tableAlias, String siteColumnName) throws Exception {
		// Unlike the four-argument form, this overload does not check isRestrictedAccess before
		// building the criteria.
		return getSiteCriteria(userID, tableAlias, siteColumnName, "SDP_REQUEST", false);
	}
	
	public Criteria getSiteCriteria(Long userID, String tableAlias, String siteColumnName, boolean notInAnySite)
		throws Exception {
		// A null return means no site restriction is applied, so callers must accept a null
		// Criteria.
		if (!this.isRestrictedAccess()) {
			return null;
		}
		return super.getSiteCriteria(userID, tableAlias, siteColumnName, "SDP_REQUEST", notInAnySite);
	}

	public Long getSiteForGroup(Long groupId) throws Exception {
		HashMap siteGrpMap = null;
		List tableNames = new ArrayList();
		tableNames.add("QueueDefinition");
		tableNames.add("SiteDefinition");
		// The group-to-site map is cached against QueueDefinition and SiteDefinition, so a change
		// to either table drops the entry.
		siteGrpMap = (HashMap) CacheUtil.getFromCache("SITE_GROUP_MAPPING", null, tableNames, false);
		if (siteGrpMap == null) {
			DataObject woDO = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria) null);
			siteGrpMap = new HashMap();
			Iterator itr = woDO.getRows("QueueDefinition");

			while (itr.hasNext()) {
				Row queueRow = (Row) itr.next();
				// This maps QUEUEID to SITEID. A queue with no site maps to null, which
				// getSiteForGroup cannot tell apart from an unknown group.
				siteGrpMap.put(queueRow.get("QUEUEID"), queueRow.get("SITEID"));
			}

			CacheUtil.addToCache("SITE_GROUP_MAPPING", siteGrpMap, tableNames);
		}

		return (Long) siteGrpMap.get(groupId);
	}
	
	public boolean isQuickCreateEnabled() throws Exception {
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
				// A missing QuickCreate row counts as enabled. Only a stored value other than
				// "true" turns it off.
				isEnabled = new Boolean(true);
			}

			CacheUtil.addToCache("QUICK_CREATE", isEnabled, tableNames);
		}

		return isEnabled;
	}

	public boolean testGroupInSite(Long groupID, Long siteID) throws Exception {
		// Site 0 stands for "not in any site", so a group matches it only when it has no site.
		if (siteID == 0L) {
			return getSiteForGroup(groupID) == null;
		} else {
			// The site is first resolved through getReferedSiteID with type 4. When that yields
			// null, the check falls back to the site-0 rule.
			siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 4);
			if(siteID != null){
				return siteID.equals(getSiteForGroup(groupID));
			}else{
				return getSiteForGroup(groupID) == null;
			}
		}
	}

	public boolean testTechInSite(Long techID, Long siteID) throws Exception {
		return getTechnicianSites(techID).containsKey(siteID);
	}
	
	public Object getDefaultConfigValue(String columnName) {
		Object defaultConfigVal = null;
		try {
			DataObject defDO = getDefaultConfigDO();
			defaultConfigVal = defDO.getFirstValue("DefaultConfigValue",  columnName);
		} catch (Exception ex) {
       		// On any failure the exception is logged and null is returned, the same as a missing
       		// column value.
       		logger.log(Level.SEVERE, "Inside getDefaultConfigValue and exception caught is  ", ex);
		}
		return defaultConfigVal;
	}

	@Override
	public String getQueuesForSitesAsJSONString() throws Exception
	{
		Set referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(4)).keySet();
		Criteria crit = null;
		// Without referred sites the criteria stays null and every queue is read.
		if(referedSites != null && referedSites.size() > 0)
		{
			crit = new Criteria(Column.getColumn("QueueDefinition","SITEID"),null,0);
			// This keeps queues with no site, OR-ed with a match against the referred-sites value
			// from getPureReferedSitesDC.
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
			// A null SITEID becomes the key "null". Example output:
			// {"QueueOfSites":[{"3":{"12":"Network"},"null":{"7":"Desk"}}]}.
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
		Hashtable tech_cost=new Hashtable();
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
			// Only users with a matching PortalUsers and PortalTechnicians row, filtered to STATUS
			// ACTIVE, end up in the result.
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
	        		// Keys are PortalUsers.USERID and values are COSTPERHOUR, both as strings. A
	        		// null cost is stored as "null".
	        		String id=String.valueOf(row.get("USERID"));
	        		String cost=String.valueOf(row.get("COSTPERHOUR"));
	        		tech_cost.put(id, cost);
	              }
	        }
       	}catch(Exception e){
       		// The trace is printed and the same exception is rethrown, so callers still see the
       		// failure.
       		e.printStackTrace();
        	throw e;
        }
		return tech_cost;
	}
	
	public boolean autoResourceAssignEnabled()throws Exception{
		// Auto-assign stays on unless the matching GlobalConfig row holds "false", in any case.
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
		// This uses the user id held by the shared instance as the owner whose address is
		// stripped.
		return checkForIntelligentNotification(toAddress, notify, mode, getInstance().getUserId());
	}
	
	public String checkForIntelligentNotification(String toAddress, String notify, String mode, Long userID) throws Exception{
		String newToAddress = toAddress;
		// A null recipient list is returned unchanged.
		if(toAddress==null)
			return newToAddress;
		String ownerAddress = null;	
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
		     	   
		// The owner's own address is removed only when intelligent notification is on and the
		// template is in the list above.
		if(isIntelligentNotificationEnabled() && notificationList.contains(notify)) { 
			ownerAddress = NotificationFactory.getInstance().getNotifyToAddress(userID, mode);
			if(ownerAddress !=null && !ownerAddress.equals("")){
				// The owner's address is matched literally, not as a regular expression
				String quotedOwner = Pattern.quote(ownerAddress);
				// The leading-comma alternative is tried first, so the separator goes with the
				// address. Example: "b@x,a@x,c@x" with owner "a@x" gives "b@x,c@x".
				String pattern = ","+quotedOwner+"|"+quotedOwner+","+"|"+quotedOwner;
				newToAddress = newToAddress.replaceAll(pattern, "");
				// If only the owner was addressed, nothing remains and null is returned instead of
				// an empty list.
				if(newToAddress.equals("") || newToAddress.equals(",")){
					newToAddress = null;
				}
			}
		}		
		return newToAddress;
	}
	

	public boolean isRecentItemsDisabled() throws Exception{
		DataObject glbDO = getGlobalConfigCache();
		Criteria perfCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
        perfCrit = perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_RECENT_ITEM", 0));
        Row row = glbDO.getRow("GlobalConfig", perfCrit);
        // A missing SHOW_RECENT_ITEM row leaves recent items enabled. Only "false" disables them.
        String val = (row == null)? null : (String)row.get("PARAMVALUE");
        boolean recentItemsDisabled = false;
        if("false".equalsIgnoreCase(val)){
        	recentItemsDisabled = true;
        }
		return recentItemsDisabled;
	}
	
	public boolean disableAllRequestsView() throws Exception{
		DataObject glbDO = getGlobalConfigCache();
		Criteria perfCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
        perfCrit = perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_ALL_REQUEST_VIEW", 0));
        Row row = glbDO.getRow("GlobalConfig", perfCrit);
        String val = (row == null)? null : (String)row.get("PARAMVALUE");
        // The flag is inverted: SHOW_ALL_REQUEST_VIEW set to "false" makes this return true. A
        // missing row returns false.
        if("false".equalsIgnoreCase(val)){
        	return true;
        }
		return false;
	}
	
	public boolean showWORefreshTime() throws Exception{
		DataObject glbDO = getGlobalConfigCache();
		Criteria perfCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
        perfCrit = perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_WO_REFRESH_TIME", 0));
        Row row = glbDO.getRow("GlobalConfig", perfCrit);
        String val = (row == null)? null : (String)row.get("PARAMVALUE");
        // The refresh time is shown unless SHOW_WO_REFRESH_TIME is explicitly "false".
        if("false".equalsIgnoreCase(val)){
        	return false;
        }
		return true;
	}
	
	public boolean disableWOCountQuery() throws Exception{
		DataObject glbDO = getGlobalConfigCache();
		Criteria perfCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
        perfCrit = perfCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_WO_COUNT_QUERY", 0));
        Row row = glbDO.getRow("GlobalConfig", perfCrit);
        String val = (row == null)? null : (String)row.get("PARAMVALUE");
        // Here too the flag is inverted: SHOW_WO_COUNT_QUERY "false" disables the count query.
        if("false".equalsIgnoreCase(val)){
        	return true;
        }
		return false;
	}

	@Override
	public DataObject getQueueTechnicianCache() throws Exception {
		List tableLst = new ArrayList(1);
		tableLst.add("Queue_Technician");
		DataObject queueTechDO = (DataObject) CacheUtil.getFromCache("QUEUE_TECHNICIAN", tableLst, false);
		// An empty cached DataObject enters the lock, but the inner check reloads only on null, so
		// an empty cache entry is returned as it stands.
		if(queueTechDO == null || queueTechDO.isEmpty()){
			// This locks on this instance, so the recheck prevents duplicate loads only among
			// callers sharing the object.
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
		// Filtering runs in memory on the cached Queue_Technician rows. A technician with no
		// groups gets an empty list.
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
		return isServiceRequest(woId, false);
	}

	public boolean isServiceRequest(Long woId, boolean isArcReq) throws Exception {

		// Archived requests are read through dbUtils, so the field has to be assigned before it is
		// called with true.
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

		// A missing work order or a null IS_CATALOG_TEMPLATE is reported as not a service request.
		if (isSRRequest != null) {
			return isSRRequest.booleanValue();
		}

		return false;
	}

	public DataObject getDefaultConfigDO() throws Exception{
		// The whole DefaultConfigValue table is cached once under DEFAULT_CONFIG and tied to that
		// table.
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
		// One cached Hashtable holds a DataObject per schedule name. Each miss adds its entry and
		// stores the whole table again under the Schedule and Periodic tables.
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
		DataObject slaEscDO = (DataObject) CacheUtil.getFromCache("SLAESCALATION_DO");	
		if(slaEscDO == null){
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLAEscalation"));
			sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
			// Rows are sorted by LEVEL ascending, so callers get escalation levels in order.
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
		return ServiceDeskUtil.getInstance().getSiteOfDepartment(deptID);
    }
	
	//Adds a history entry for a conversation in a request
	public void addHistoryForConversation(Long orgReqID, Long converId, Long userID) throws Exception{

		// OPERATIONTIME is the current epoch time in milliseconds. DESCRIPTION stores the
		// conversation id as text, with the operation code REQ_CONVER.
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
		// This is the same history path as conversations, but with the operation type REPLY.
		addHistoryForConversations(orgReqID, converId, userID, "REPLY");
	}
}
