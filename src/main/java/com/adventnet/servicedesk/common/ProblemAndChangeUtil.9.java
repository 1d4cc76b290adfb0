package com.adventnet.servicedesk.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

// Site and group checks, notification mail composition,
// CMDB count updates and helpers for problems and changes.
public class ProblemAndChangeUtil{
	private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
	private DataAccessUtil dataAcc = null;

	/**
	 * Returns exactly two entries: the site ID at index 0 and the group ID at index 1, each as a
	 * string or null. Only the "ChangeDetails" and "Problem" aliases load a row, and for
	 * "ChangeDetails" the itemId must parse as a Long.
	 */
	public ArrayList getSiteAndGroupDetails(String itemId, String tableAlias)throws Exception
	{
		ArrayList siteGroupList = new ArrayList(2);
		String site = null;
		String group = null;
		 Criteria crit = null;
		 DataObject dataObject = null;
		 if(tableAlias != null && tableAlias.equals("ChangeDetails")){
		
		 dataObject = CMSubmission.getInstance().getChangeDetailsTable(Long.valueOf(itemId));
		 }
		 else if(tableAlias != null && tableAlias.equals("Problem"))
		 {
			 crit = new Criteria(Column.getColumn(tableAlias,"PROBLEMID"),itemId,0);
			 dataObject = DataAccessUtil.getInstance().get(tableAlias,crit);
		 }
		 Row row = dataObject.getRow(tableAlias);
		 Long siteID = (Long)row.get("SITEID");
		 if(siteID != null)
		 {
			 site = siteID.toString();
		 }
		 siteGroupList.add(site);
		 
		 // Only change has group
		 Long groupID = null;
		 if(tableAlias !=null && tableAlias.equals("ChangeDetails"))
		 {
			 groupID =  (Long)row.get("GROUPID");
		 }
		 if(groupID != null)
		 {
			 group = groupID.toString();
		 }
		 siteGroupList.add(group);
		 return siteGroupList;
	}
	public boolean checkSiteRestrictionForList(String tableAlias, String[] ids)throws Exception{
		for (int i =0;i<ids.length;i++){
			String probId = ids[i];
			logger.log(Level.INFO,"loop of probid is  "+probId);
			if(!checkSiteRestriction("Problem", new Long(probId))){
				return false;
			}
		}
		return true;
	}
	public boolean checkSiteRestriction(String tableAlias, Long id)throws Exception
	{
		return checkSiteRestriction(tableAlias, id,null,null);
	}
	public boolean checkSiteRestriction(String tableAlias, Long id, Long userID)throws Exception
	{
		return checkSiteRestriction(tableAlias, id,userID,null);
	}
	
	/**
	 * Checks if the tech tries to access the problem, change or workorder which is out of the site scope
	 * @param tableAlias table of the item
	 * @param id id of the item
	 * @param userID user to check for; the logged in user when null
	 * @param dObj not used
	 * @return true if the item is in the user's scope
	 * @throws Exception
	 */
	public boolean checkSiteRestriction(String tableAlias, Long id,Long userID,DataObject dObj)throws Exception
	{
		// A null userID means the check runs for the logged-in user.
		if(userID == null) {
			Credential cred = AuthUtil.getUserCredential();
			userID = cred.getUserId();
		}
		Criteria siteCrit = null;
		Criteria crit = null;
		
		// A null or empty alias is out of scope, so the method returns false.
		if(tableAlias != null && tableAlias != ""){
			
			if(tableAlias!=null && "ChangeDetails".equals(tableAlias)){
			 crit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),id,0);
			siteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2",null, true, userID);
		 	}else if(tableAlias != null && "Problem".equals(tableAlias)){
		 		crit = new Criteria(Column.getColumn("Problem","PROBLEMID"), id,0);
		 		siteCrit = getSiteRestrictionCriteria(userID, tableAlias);
		 	}else if(tableAlias != null && "WorkOrder".equals(tableAlias)){
		 		crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), id,0);
		 		siteCrit = getSiteRestrictionCriteria(userID, tableAlias);
		 	}
			// No restriction criteria means the user is unrestricted, and access then only needs
			// the user to have a login name.
			if(siteCrit == null)
			{
				return (ServiceDeskUtil.getInstance().getLoginNameFor(userID)!=null);
			}
			// The item's ID criteria and the restriction criteria must hold together, so a row
			// comes back only when the item is inside the user's scope.
			crit = crit.and(siteCrit);
			DataObject newDO = null;
			Row siteRow = null;
		
			 if(tableAlias != null && "Problem".equals(tableAlias)){
				 SelectQuery sq =new SelectQueryImpl(Table.getTable("Problem"));
					sq.addSelectColumn(Column.getColumn("Problem","*"));
					sq.addSelectColumn(Column.getColumn("ProblemToQueue","*"));
					// The queue table is joined so that columns referenced by the combined
					// criteria can be resolved in this query.
					Join j = new Join("Problem","ProblemToQueue",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},1);
					sq.addJoin(j);
					sq.setCriteria(crit);
					newDO =  dataAcc.get(sq);
			 }else if(tableAlias != null && "WorkOrder".equals(tableAlias)){
				 SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrder"));
					sql.setCriteria(crit);
					sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					// The states and queue tables are joined for the same reason as for problems,
					// so the restriction criteria can match their columns.
					sql.addJoin(new Join("WorkOrder", "WorkOrderStates",
							new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "WorkOrder", "workorderstates",1));
					sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue",
							new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "WorkOrder", "workorder_queue",1));
					newDO = dataAcc.get(sql);
			 }else{
				 newDO =  dataAcc.get(tableAlias, crit);
			 }
			 siteRow = newDO.getRow(tableAlias);
			logger.log(Level.FINE,"NEW DO IS "+newDO);
			// An empty result means the item is missing or outside the user's scope.
			if(siteRow == null)
			{
				logger.log(Level.FINE,"SITERW IS null false");
				return false;	
			}
			if(siteRow ==null )
			{
				HashSet changeIds = ChangeManagementUtil.getInstance().getChangeIdsSetAssociatedWithUser(null);
				Boolean isIdPresent = changeIds.contains(id);
				logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Technician tried to view problem/change "+id+", but the same is not in the scope of his/her roles.");
				return isIdPresent;
			}
			return true;
		 }
		return false;
	}
	

	/**
	 * Returns true when no group restriction applies, or when the problem matches the current
	 * user's group criteria.
	 */
	public boolean checkGroupRestriction(Long problemid) throws Exception{

		boolean isVisible = false;
		Criteria crit = new Criteria(Column.getColumn("Problem","PROBLEMID"),problemid,0);
		Criteria groupCrit = getGroupRestrictionCriteria();
		if (groupCrit == null ){
			isVisible = true;
		}else{
			crit = crit.and(groupCrit);
			SelectQuery sq =new SelectQueryImpl(Table.getTable("Problem"));
			sq.addSelectColumn(Column.getColumn("Problem","*"));
			sq.addSelectColumn(Column.getColumn("ProblemToQueue","*"));
			Join j = new Join("Problem","ProblemToQueue",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},1);
			sq.addJoin(j);
			sq.setCriteria(crit);
			DataObject doo =  DataAccessUtil.getInstance().get(sq);
			if(doo.isEmpty()){
				isVisible = false;
			}
			else {
				logger.log(Level.INFO,"DOO IS "+doo.toString());
				isVisible = true ;	
			}
		}
		return isVisible;
	}

	/**
	 * Keys that can carry several values are stored as String[]. Every other key is stored as a
	 * single String, which is its first value.
	 */
	HashMap populateToHashMap(HttpServletRequest request)
	{
		HashMap keyVals = new HashMap();
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements() ;){
			String key = (String) en.nextElement();
			if(key.equals("SERVICEID") || key.equals("ASSETID") || key.equals("attach") || key.equals("attSize") || key.equals("att_desc") || key.equals("toBeDeleted"))
			{
				keyVals.put(key, request.getParameterValues(key));
			}
			else
			{
				keyVals.put(key, request.getParameter(key));
			}
		}
		return keyVals;
	}
	
	/**
	 * Returns the CI IDs linked to the change, joined with ';', for example "5;9;12". Returns null
	 * when none are linked.
	 */
	public String getChangeAssets(Long changeId) throws Exception{
		String wsId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Join join1 = new Join("ChangeDetails","ChangeToCI",new String[]{"CHANGEID"},new String[]{"CHANGEID"},1); 
		sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("ChangeToCI", "*"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		Criteria crit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changeId,0);
		sql.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if(dataObject.containsTable("ChangeToCI")){
			Iterator iter = dataObject.getRows("ChangeToCI");
			while(iter.hasNext()){
				Row assetRow = (Row) iter.next();
				Long assetId = (Long)assetRow.get("CIID");
				
				if(wsId !=null && wsId!= ""){
					wsId = wsId+";" + assetId;
				}else{
					wsId = assetId.toString();
				}
			}
			if(wsId != null && wsId.endsWith(";")){
				wsId = wsId.substring(0, wsId.length()-1);
			}
		}
		return wsId;
	}

	/**
	 * This modifies newList: each ID also found in oldList is removed from it, one occurrence per
	 * match. What remains is returned as "Added", and that entry is the same list object the
	 * caller passed in. Example: old [1,2,3] and new [2,3,4] give Nochange [2,3], Removed [1] and
	 * Added [4]. Entries of oldList must be Long, otherwise the casts fail.
	 */
	public HashMap getDifferenceMap(List oldList, List newList) {
		List retList = new ArrayList();
		List removedList = new ArrayList();
		List nochangeList = new ArrayList();
		HashMap diffMap = new HashMap();
		for (int i = 0; i < oldList.size(); i++) {
			if (newList.contains(oldList.get(i))) {
				nochangeList.add((Long) oldList.get(i));
				newList.remove((Long) oldList.get(i));
			} else {
				removedList.add((Long) oldList.get(i));
			}
		}
		diffMap.put("Nochange", nochangeList);
		diffMap.put("Removed", removedList);
		diffMap.put("Added", newList);
		return diffMap;
	}

	/**
	 * Updates the CMDB counts of the services and assets linked to a problem or change
	 * @param module
	 * @param operation
	 * @param dataObject
	 * @throws Exception
	 */
	public void updateCMDB(String module,String operation,DataObject dataObject)throws Exception{
		// This does nothing when CMDB is disabled, or when the module or operation name matches
		// none of the cases below.
		if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
			List<Long> services = new ArrayList<Long>();
			List<Long> assets = new ArrayList<Long>();
			if(module.equals("problem")){
				Long statusID = (Long)dataObject.getFirstValue("Problem","STATUSID");
				if (dataObject.containsTable("ProblemToService")) {
					Iterator itr = dataObject.getRows("ProblemToService");
					while (itr.hasNext()) {
						Row servRow = (Row) itr.next();
						services.add((Long)servRow.get("SERVICEID"));
					}
				}
				if(dataObject.containsTable("ProblemToAsset"))
					{
						Iterator itr = dataObject.getRows("ProblemToAsset");
						while(itr.hasNext())
						{
							Row assRow = (Row)itr.next();
							assets.add((Long)assRow.get("ASSETID"));
						}
					}
				// A problem adds to the counts only if it is created in a pending status.
				// Otherwise it was never counted.
				if(operation.equals("CreateProblem")){
					if((!services.isEmpty() || !assets.isEmpty()) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");
							}
						}
					}
				}
				else if(operation.equals("CloseProblem")){
					// Closing always takes a problem's links out of the counts.
					if(!services.isEmpty() || !assets.isEmpty()){
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service"); 
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset"); 
							}
						}
					}
				}
				else if(operation.equals("DeleteProblem")){
					// Deleting reduces the counts only if the problem is still pending, because a
					// closed problem was already taken out when it was closed.
					if((!services.isEmpty() || !assets.isEmpty()) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service"); 
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset"); 
							}
						}
					}
				}
			}
			if(module.equals("change")){
				Long statusId = (Long)dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
				// Completed and Canceled in the "Close" stage are the final statuses that count as
				// no longer open.
				Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
				Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
				Boolean isEmergencyChange=(Boolean)dataObject.getFirstValue("ChangeDetails","ISEMERGENCY");
				String moduleForCMDB="Change";
				// Emergency changes are counted under their own CMDB module name.
				if(isEmergencyChange){
					moduleForCMDB="EmergencyChange";
				}
				if (dataObject.containsTable("ChangeToService")) {
					Iterator itr = dataObject.getRows("ChangeToService");
					while (itr.hasNext()) {
						Row servRow = (Row) itr.next();
						services.add((Long)servRow.get("SERVICEID"));
					}
				}
				if(dataObject.containsTable("ChangeToCI"))
				{
					Iterator itr = dataObject.getRows("ChangeToCI");
					while(itr.hasNext())
					{
						Row assRow = (Row)itr.next();
						Long ciID = (Long)assRow.get("CIID");
						CMDBUtil.getInstance().getCITypeId(ciID);
						assets.add(ciID);
					}
				}
				if(operation.equals("CreateChange")){
					// A change created directly in a final status is never counted.
					if(statusId.equals(compStId) || statusId.equals(cnclStId)){
						return;
					}
					if(!services.isEmpty()){
						for(Long service : services){
							HdCMDBUtil.getInstance().incrementCount(service, moduleForCMDB, "service");
						}
					}
					if(!assets.isEmpty()){
						for(Long asset : assets){
							HdCMDBUtil.getInstance().incrementCount(asset, moduleForCMDB, "asset");
						}
					}
				}
				else if(operation.equals("CloseChange")){
					if(!services.isEmpty() || !assets.isEmpty()){
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().decrementCount(service,  moduleForCMDB, "service"); 
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().decrementCount(asset,  moduleForCMDB, "asset"); 
							}
						}
					}
				}
				else if(operation.equals("DeleteChange")){
					// A change already in a final status was taken out of the counts when it
					// closed, so deleting it must not reduce them again.
					if(statusId.equals(compStId) || statusId.equals(cnclStId)){
						return;
					}
					else{
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().decrementCount(service,  moduleForCMDB, "service"); 
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().decrementCount(asset,  moduleForCMDB, "asset"); 
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This method is responsible to check record available on table based on the requested id
	 * @param tableAlias
	 * @param id
	 * @return true if the record exists
	 * @throws Exception
	 */
	public boolean isDetailAvailable(String tableAlias, Long id)throws Exception
	{
		Criteria crit = null;
		// A null or empty alias, or a missing row, gives false.
		if(tableAlias != null && tableAlias != ""){
			
			if(tableAlias!=null && "ChangeDetails".equals(tableAlias)){
			 crit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),id,0);
			
		 	}else if(tableAlias != null && "Problem".equals(tableAlias)){
		 		crit = new Criteria(Column.getColumn("Problem","PROBLEMID"), id,0);
		 	}
		
			DataObject newDO =  DataAccessUtil.getInstance().get(tableAlias, crit);
			Row row = newDO.getRow(tableAlias);
			if(row == null )
			{
				logger.log(Level.WARNING,"UNAUTHORISED ACCESS."+id+" for "+tableAlias+" not available in database");
				return false;
			}
			return true;
		 }
		return false;
	}
	public HashMap<String,String> composeNotificationMail(String module,String notType,Long itemIdNotif,Long userID)throws Exception
	{
		return composeNotificationMail(module, notType, itemIdNotif,userID, null, null);
	}
	/**
	 * Composes the subject and content of the notification mail
	 * @param module
	 * @param notType
	 * @param itemIdNotif
	 * @param userID
	 * @param subject configured subject is used when both subject and content are null
	 * @param content
	 * @return map with SUBJECT and DESCRIPTION
	 */
	public HashMap<String,String> composeNotificationMail(String module,String notType,Long itemIdNotif,Long userID,String subject,String content)throws Exception
	{
		SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery(module, itemIdNotif);
		DataObject dObject = DataAccessUtil.getInstance().get(sqlWO);
		
		// The configured subject and content are loaded only when both are null. If only one of
		// them is null, that null is passed on as it is.
		if(subject==null && content==null){
		subject = NotificationStringParser.getInstance().getSubjectConfiguration(notType);
		content = NotificationStringParser.getInstance().getContentConfiguration(notType);
		}
		
		//Replace variables in subject
		subject = NotificationUtil.getInstance().getReplacedString(subject,dObject,NotificationUtil.getInstance().getReplaceListForChange());		
		//link for subject
		subject = NotificationUtil.getInstance().replaceLink(subject, new Long(itemIdNotif), module);
		
		//Replace variables in content
		content = ChangeManagementUtil.getInstance().getReplacedString(content,dObject,NotificationUtil.getInstance().getReplaceListForChange(),null);
		//link for content
		content = NotificationUtil.getInstance().replaceLink(content, new Long(itemIdNotif), module);
		
		//Replace $Submitter
		String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
		// The \b stops matches inside longer words, so "$SubmitterName" is left unchanged.
		// quoteReplacement makes '$' or '\' in the user name appear literally.
		content = content.replaceAll("\\$Submitter\\b",Matcher.quoteReplacement(userName));
		
		// Cleaning runs last so it covers everything inserted above. The subject is not cleaned.
		content = StringUtil.getInstance().getCleanHTML(content);
		
		HashMap <String,String>mailContent = new HashMap<String,String>();
		mailContent.put("SUBJECT",subject);
		mailContent.put("DESCRIPTION",content);
		
		return mailContent;
	}

}
