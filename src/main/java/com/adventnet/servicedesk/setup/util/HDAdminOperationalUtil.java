/*
 * Cleans up after technicians are deleted or made requesters, moves site-scoped configuration, PM
 * tasks and request templates between sites, and checks site and department values used by portal
 * user criteria. Callers use the lazily built singleton from getInstance, and the class holds only
 * static logger, cache and singleton fields. deleteTechnicians and moveTechniciansAsRequesters
 * filter ids by the caller's role. They then run shared private helpers that clear ownership on
 * requests, problems, changes, releases, tasks, templates and supervisors, adding history rows
 * where a helper builds them. Each helper issues its own read and update calls in turn.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.MemberUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDAdminOperationalUtil {
    private static Logger logger = Logger.getLogger(HDAdminOperationalUtil.class.getName());
    /**
     * Repository fetched once when the class loads and shared by every caller.
     */
    private static CacheRepository cacheRep = CacheManager.getCacheRepository();
    /**
     * Singleton reference; stays null until the first getInstance call builds it.
     */
    private static HDAdminOperationalUtil util = null;
    
    /**
     * Synchronized so that two threads making the first call at the same time cannot each build an
     * instance; later calls return the stored one.
     */
    public static synchronized HDAdminOperationalUtil getInstance() throws Exception{ 
        if (util == null) { 
            util = new HDAdminOperationalUtil();
        }         
        return util;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private HDAdminOperationalUtil() throws Exception{
        
    }
    
    /**
     * @param techIdArray
     * @param userID
     * @param isPortalDelete
     * @throws Exception
     */
    public void deleteTechnicians(String[] techIdArray,Long userID,Boolean isPortalDelete) throws Exception
    {
        // Deletes the given technician ids and detaches them from what they own. Site-admin
        // callers are first stopped from deleting SDAdmin users. Then user details, ownerships,
        // memberships, role and escalation mappings, scheduled-report ownership, notification
        // actions, roles and default portals are removed or reassigned, in that order.
        // isPortalDelete skips the reporting-to and registered-device cleanup. Ids arrive as
        // decimal strings and are parsed to Long part-way through.
        logger.log(Level.INFO, "Inside deleteTechnicians for techs : {0}, performed by : {1}", new Object[]{techIdArray, userID});
        UserAdminUtil userUtil  = UserAdminUtil.getInstance();
        String userName = null;
        // With no user id on the current context, the operation is attributed to the literal name
        // SYSTEM.
        if(ServiceDeskUtil.getInstance().getUserId() != null)
        {
            userName = ServiceDeskUtil.getInstance().getLoginName();
        }
        else
        {
            userName = "SYSTEM";
        }
        
        StringBuffer delBuf = new StringBuffer();
        String techName="";    //NO I18N
        // Names are appended back to back with no separator between them.
        for(String techId:techIdArray)
        {
            techName += ServiceDeskUtil.getInstance().getUserName(Long.valueOf(techId));
        }
        // Audit text takes the form "User ID : 3 trying to delete Technician -techIDs: [5, 7]",
        // built from the caller id and Arrays.toString of the ids.
        delBuf.append("User ID : " + String.valueOf(userID) + " trying to delete Technician -");    //NO I18N
        delBuf.append("techIDs: " + Arrays.toString(techIdArray));    //NO I18N
        logger.log(Level.INFO, "Trying to delete Technician by userId " + String.valueOf(userID) + ":::: " + delBuf.toString());    //NO I18N
        // The flag is set on the thread-local context before the system log entry below is
        // written.
        MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");    //NO I18N
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technicians", delBuf.toString(), "", 2, 3);        //NO I18N
        // List of users holding SDAdmin; it is consulted only when the caller holds SDSiteAdmin.
        ArrayList SDAdminList = userUtil.getUsersWithRole("SDAdmin");    //NO I18N
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && SDAdminList!=null)    //No I18N
        {
            String errorMsg=null;
            ArrayList<String> techIdArrayTemp = new ArrayList<String>();
            for(int i=0;i<techIdArray.length;i++)
            {
                // contains relies on equals, so an id counts as SDAdmin only if the list holds the
                // same String value.
                if(!SDAdminList.contains(techIdArray[i]))
                {
                    techIdArrayTemp.add(techIdArray[i]);
                }
                else
                {
                    if(errorMsg==null)
                    {
                        errorMsg=techIdArray[i];
                    }
                    else
                    {
                        errorMsg = ","+techIdArray[i];
                    }
                }
            }
            // Any SDAdmin id in the request aborts the whole call before anything is deleted. With
            // ids [5, 7] and 7 an SDAdmin, 5 is not deleted either.
            if(errorMsg!=null)
            {
                throw new ServiceDeskException("SDSiteAdmin Not allowed to delete SDAdmin previllaged user");   //No I18N
            }
            // Reaching here means no id was rejected, so the rebuilt array holds the same ids in
            // the same order.
            techIdArray = new String[techIdArrayTemp.size()];
            for(int i=0;i<techIdArrayTemp.size();i++)
            {
                techIdArray[i]=techIdArrayTemp.get(i);
            }
        }
        // An empty id array skips every deletion step.
        if((techIdArray!=null) && (techIdArray.length>0))
        {
            // Portal deletes keep reporting-to links and mobile registrations; other deletes clear
            // them before the user details go.
            if(!isPortalDelete) {
            	userUtil.updateReportingto(techIdArray);           
            	removeRegisteredDevices(techIdArray);
            }
        	// User details are deleted under the SDCrew label before the ownership helpers run;
        	// each helper below matches rows by the same id strings.
        	userUtil.deleteUserDetails(techIdArray,"SDCrew",userID,isPortalDelete);   //NO I18N
        	removeRequestOwnership(techIdArray,userID);
        	updateProblemTech(techIdArray);            
        	updateChangeTech(techIdArray);
        	updateReleaseTech(techIdArray);
        	updateTaskTech(techIdArray);
        	updateTaskTemplateTech(techIdArray);
        	updateProjectMembers(techIdArray);
        	updateSpaceSupervisors(techIdArray);
        	updateFacilityServiceSupervisor(techIdArray);
            UserAPIUtil.getInstance().deleteUserApprovalMapping(techIdArray);
            // Delete Resource and authorization details of user
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDUserProjectRoles","USERID"), techIdArray,8));
            // Escalation targets and queue role mappings for the technicians are deleted outright
            // rather than nulled.
            Criteria slaCrit = new Criteria(Column.getColumn("EscalateToN", "USERID"), techIdArray, 8);
            ResourcesUtil.getInstance().delete(slaCrit);

            Criteria grpRoleCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), techIdArray, 8);
            ResourcesUtil.getInstance().delete(grpRoleCrit);
            // Parsing happens only here, after the deletes above. A non-numeric id throws
            // NumberFormatException with those deletes already issued.
            Long[] techIds = getAsLong(techIdArray);
            // Scheduled reports owned by the technicians move to the caller, userID.
            moveScheduledReportsOwnership(techIds, userID);
            deleteCustomNotificationActions(techIds);
            // Role and default portal are removed one technician at a time.
            for(Long techID : techIds)
            {
                UserAPIUtil.getInstance().deleteUserRole(techID);
                MDHSettings.getInstance().removeUserDefaultPortal(techID);
            }
            logger.log(Level.INFO, "Technicians deleted successfully!!!");    //No I18N
        }
    }
    /**
     * @param techIdArray
     * @param userId
     * @return
     * @throws Exception
     * 
     * This will check whether currently logged in user has capability to perform operation on other technicians
     */
    public String[] getAllowedTechnicians(String[] techIdArray,Long userId) throws Exception
    {
            //Logged in user performing delete operation on technicians other than himself, if he does not possess SDAdmin role cannot delete SDAdmin
            logger.log(Level.INFO, "Going to verify the current logged user credential for technician operation.");    //No I18N
            // Filters an id list down to the technicians the logged-in user may act on. SDAdmin
            // callers get the array back unchanged. SDSiteAdmin callers get it without SDAdmin
            // ids, and the dropped ids are logged and written to the system log instead of thrown.
            // Any other caller gets a ServiceDeskException. Example: a site admin passing ids [4,
            // 9, 11], with 9 an SDAdmin, gets [4, 11] back and "9" is logged.
            String errorMsg = null; 
            // The same array reference is returned, not a copy.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){    //NO I18N
                return techIdArray;
            }else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){    //No I18N
                ArrayList sdAdminList = UserAdminUtil.getInstance().getUsersWithRole("SDAdmin");    //NO I18N
                ArrayList techIdArrayTemp = new ArrayList();
                // A null SDAdmin list leaves the input unfiltered, and no error text is built.
                if(sdAdminList!=null){
                    for(int i=0;i<techIdArray.length;i++){
                        if(!sdAdminList.contains(techIdArray[i])){
                            techIdArrayTemp.add(techIdArray[i]);
                        }else{
                            if(errorMsg==null){
                                errorMsg=techIdArray[i];
                            }else{
                                // Rejected ids accumulate comma-separated, e.g. "9,14".
                                errorMsg += ","+techIdArray[i];
                            }
                        }
                    }
                    // The result keeps the original order of the allowed ids and is empty if every
                    // id was an SDAdmin.
                    techIdArray = new String[techIdArrayTemp.size()];
                    for(int i=0;i<techIdArrayTemp.size();i++){
                        techIdArray[i] = (String)techIdArrayTemp.get(i);
                    }
                }
                // Rejection is reported but not thrown, unlike in deleteTechnicians; the caller
                // continues with the filtered list.
                if(errorMsg!=null)
                {
                    String message = "Since currently logged in technician does not have SDAdmin role, cannot operate on the SDAdmin technician list : "+errorMsg;
                    logger.log(Level.SEVERE, message);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technicians", message, "", 2, 2);    //No I18N
                }
            }else{
                // A caller with neither role is refused the whole operation.
                String message = "Technician does not have permission to operate on other technicians."+
                                    "  Only SDAdmin or SDSiteAdmin technician can operate on other technicians";
                logger.log(Level.SEVERE, message);
                throw new ServiceDeskException(message);
            }
            return techIdArray;
    }
    /**
     * @param techIdArray
     * @return
     * @throws Exception
     */
    public DataObject getTechniciansData(Long[] techIdArray) throws Exception
    {
        // Loads user, login and account rows for the given user ids in one query, joining AaaUser
        // to AaaLogin on USER_ID and AaaLogin to AaaAccount on LOGIN_ID. The returned DataObject
        // carries rows for all three tables, so callers read accounts from AaaAccount and user ids
        // from AaaUser.
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
                sq.addSelectColumn(Column.getColumn("AaaUser", "*"));        //No I18N
                sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));        //No I18N
                sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));    //No I18N
                String[] user_id = {"USER_ID"};        //NO I18N
                Join j1 = new Join("AaaUser","AaaLogin",user_id,user_id,1);    //No I18N
                sq.addJoin(j1);
                String[] login_id = {"LOGIN_ID"};    //No I18N
                Join j2 = new Join("AaaLogin","AaaAccount",login_id,login_id,1);    //No I18N
                sq.addJoin(j2);
                Criteria criteria = new Criteria( Column.getColumn("AaaUser", "USER_ID"),techIdArray  ,8);     //No I18N
                sq.setCriteria(criteria);  
                
                logger.log(Level.FINE, "SelectQuery is : {0}", sq);

        DataObject dobj = ResourcesUtil.getInstance().get(sq);
        return dobj; 
    }
    /**
     * @return
     * @throws Exception
     */
    public ArrayList getRequesterRoles() throws Exception {
    	// Returns a list holding the SDGuest role id, or an empty list when no AaaRole row matches
    	// that name; setRequesterRole treats the empty list as a missing role.
    	ArrayList al = new ArrayList();
    	String roleName = "SDGuest";
		Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 2, false);
		DataObject dobj = ResourcesUtil.getInstance().get("AaaRole", criteria);
		if (!dobj.isEmpty()) {
			// getRow yields the first AaaRole row, so at most one id is added.
			Row roleRow = dobj.getRow("AaaRole");
    	Long roleId = (Long) roleRow.get("ROLE_ID");
    	al.add(roleId);
    	}
		return al;
    }
    /**
     * @param accountIds
     * @throws Exception
     */
    public void setRequesterRole(Long[] accountIds) throws Exception
    {
        // Replaces the SD role of each account with the requester role or roles. Existing
        // SDAuthorizedRole rows are deleted, and one new row per account and role is inserted. If
        // SDGuest is missing, this throws before anything changes.
        ArrayList al = getRequesterRoles();
     if(!al.isEmpty())
	{
    	// Rows for every role and account collect in this one DataObject and are added in a single
    	// call after the loop.
    	DataObject authDO = ResourcesUtil.getInstance().constructDataObject();
    	for(int j=0;j<al.size();j++) {
    	Long roleId =(Long) al.get(j);
    	// Deleting first makes the insert a replacement, so an account with an old role ends with
    	// only the new SDAuthorizedRole row.
    	Criteria sdDeleteCriteria = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), accountIds, 8);    //NO I18N
         ResourcesUtil.getInstance().delete(sdDeleteCriteria);
         // Outside an MDH setup, AaaAuthorizedRole rows of these accounts matching the SDOrgAdmin
         // role id are also deleted.
         if(!MDHSettings.getInstance().isMDHSetup())
         {
        	 Criteria cri = new Criteria(new Column("AaaAuthorizedRole","ACCOUNT_ID"),accountIds,8);//NO I18N
        	 cri = cri.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),UserAdminUtil.getInstance().getRoleId("SDOrgAdmin"),0));    //NO I18N
        	 ResourcesUtil.getInstance().delete(cri);
         }
         // One new row per account, so 3 accounts and one role give 3 rows.
         for(int i =0; i < accountIds.length; i++)
    	   {
    	   Row sd_AuthRole = new Row("SDAuthorizedRole");
           sd_AuthRole.set("ACCOUNT_ID",accountIds[i]);
           sd_AuthRole.set("ROLE_ID", roleId);
           authDO.addRow(sd_AuthRole);
    	   }  
    	}
      ResourcesUtil.getInstance().add(authDO);
	}else{
       	String message = "SDGuest role does not exist in the application.";    //No I18N
        logger.log(Level.SEVERE, message);
        throw new ServiceDeskException(message);
    } 
    }
     /*
     * To update Incident template setting, when we change tech to requester
     */
    public void updateIncidentTemplateSetting(Long[] techIdArray) throws Exception {
	    // Clears TECHNICIANID on request template rows matched against the given ids, in one bulk
	    // update that writes no history.
	    logger.log(Level.INFO, "Going to update Incident template setting Technicianid as null.");    //No I18N
	    UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_Fields");	
	    updateQuery.setUpdateColumn("TECHNICIANID", (Long)null);    //NO I18N
	    Criteria techcrit = new Criteria(Column.getColumn("RequestTemplate_Fields", "TECHNICIANID"),techIdArray, 8);//NO I18N
	    updateQuery.setCriteria(techcrit);
	    ResourcesUtil.getInstance().update(updateQuery);
	}
    
	 /*
     * To update Preventive maintenance template setting, when we change tech to requester
     */
    public void updatePMTemplateSetting(Long[] techIdArray) throws Exception {
	    // Clears OWNERID on preventive maintenance work order states matched against the given
	    // ids, in one bulk update.
	    logger.log(Level.INFO, "Going to update Preventive maintenance template setting Technicianid as null.");    //No I18N
	    UpdateQuery updateQuery = new UpdateQueryImpl("SWorkOrderStates");	
	    updateQuery.setUpdateColumn("OWNERID", (Long)null);    //NO I18N
	    Criteria techcrit = new Criteria(Column.getColumn("SWorkOrderStates", "OWNERID"),techIdArray, 8);//NO I18N
	    updateQuery.setCriteria(techcrit);
	    ResourcesUtil.getInstance().update(updateQuery);
	}
    /**
     * @param techIdArray
     * @param userId
     * @throws Exception
     */
    public void moveTechniciansAsRequesters(String[] techIdArray,Long userId) throws Exception
    {
            // Turns technicians into requesters. The ids are filtered by caller role and looked up
            // for their accounts, and those accounts get the requester role. Ownerships,
            // escalations, queue roles, scheduled reports, SMS ids, chats and default portals are
            // then stripped. Unlike deleteTechnicians, it also clears request and PM template
            // assignments and does not touch project members, mobile registrations or notification
            // actions.
            String userName = ServiceDeskUtil.getInstance().getLoginName();
            logger.log(Level.INFO, "Move techs to requesters performed by userId: {0}", String.valueOf(userId));    //No I18N
            StringBuffer sb = new StringBuffer();
            // May throw for callers without SDAdmin or SDSiteAdmin; a site admin's SDAdmin ids are
            // dropped here without an exception.
            techIdArray = getAllowedTechnicians(techIdArray, userId);
            // Nothing is changed when filtering leaves no ids.
            if(techIdArray==null || techIdArray.length==0)
            {
                logger.log(Level.INFO, "Since the technician list is empty, going to return half way itself.");    //No I18N
                return;
            }
            Long[] techIdArrayLong = getAsLong(techIdArray);
            DataObject dobj = getTechniciansData(techIdArrayLong);
            logger.log(Level.FINE, "Technicians to be updated as requesters : {0}", dobj);    //No I18N
            ArrayList userArray = new ArrayList();
            ArrayList accountArray = new ArrayList();
            ArrayList loginArray  = new ArrayList(); 
            int loginTechCount = (dobj.containsTable("AaaLogin")?dobj.size("AaaLogin"):0);
            sb.append("Operation performed by userID:").append(String.valueOf(userId)).append(". ");
        sb.append("Technicians going to be moved as requester ids are :");
        // Collects user ids for the chat, SMS and portal steps and builds the audit text, e.g.
        // "...requester ids are :4, 11".
        if(!dobj.isEmpty()) {
            Iterator iter = dobj.getRows("AaaUser");
            int i=0;
            while(iter.hasNext())
            {
                Row row    = (Row)iter.next();
                Long userIdTemp   = (Long)row.get("USER_ID");    //No I18N
                userArray.add(userIdTemp);
                String name = (String)row.get("FIRST_NAME");
                // Only the first id is appended without a leading comma.
                if(i!=0)
                {
                    sb.append(", ").append(String.valueOf(userIdTemp));
                }else
                {
                    sb.append(String.valueOf(userIdTemp));
                }
                i++;
            }
            // Account rows supply the account ids passed to setRequesterRole.
            iter = dobj.getRows("AaaAccount");
            while(iter.hasNext())
            {
                Row row    =  (Row)iter.next();
                Long accountId = (Long)row.get("ACCOUNT_ID");    //No I18N
                accountArray.add(accountId);
                Long loginId = (Long)row.get("LOGIN_ID");    //No I18N
                loginArray.add(loginId);
            }
        }
        logger.log(Level.INFO, "Going to move Technicians as requesters by userId" + String.valueOf(userId) + ":::: " + sb.toString());    //NO I18N
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technicians",sb.toString(),"",2,2);    //NO I18N        
        if((techIdArray!=null) && (techIdArray.length>0))
        {
            // The role change is skipped when no account rows were found; the ownership cleanup
            // below still runs.
            if(!accountArray.isEmpty()) {
            Long[] accountIds = new Long[accountArray.size()];
            accountIds = (Long[])accountArray.toArray(accountIds);
            setRequesterRole(accountIds);
            }
            // Each technician is moved to requester through UserAdminUtil; the CI type name
            // resolved here is handed to changeCiType.
            changeCiType(techIdArray,CMDBUtil.getInstance().getEditedCIType("User"));    //NO I18N
            removeRequestOwnership(techIdArray,userId);
            updateProblemTech(techIdArray);
            updateChangeTech(techIdArray);
            updateReleaseTech(techIdArray);
             updateTaskTech(techIdArray);
             updateTaskTemplateTech(techIdArray);
             updateSpaceSupervisors(techIdArray);
             updateFacilityServiceSupervisor(techIdArray);
            // Template cleanup uses the Long ids parsed earlier, while the helpers above take the
            // strings.
            updateIncidentTemplateSetting(techIdArrayLong);
            updatePMTemplateSetting(techIdArrayLong);
            Criteria slaCrit = new Criteria(Column.getColumn("EscalateToN", "USERID"), techIdArray, 8);
            ResourcesUtil.getInstance().delete(slaCrit);
            Criteria grpRoleCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), techIdArray, 8);
            ResourcesUtil.getInstance().delete(grpRoleCrit);
            moveScheduledReportsOwnership(techIdArrayLong,userId);
            // SMS mail ids are cleared only outside an MDH setup.
            if(!MDHSettings.getInstance().isMDHSetup())
            {
            	removeTechnicianSmsId(userArray);
            }
            for(int i=0; i< userArray.size(); i++)
            {
                // Chat failures for one user are printed and swallowed, so the remaining users are
                // still processed. The default-portal removal below sits outside the try, so its
                // exceptions propagate.
                try {
                    ArrayList userGroupList = ServiceDeskUtil.getInstance().getGroupsForTechnician((Long) userArray.get(i));
                    ChatUtil.getInstance().delUserFromSupportGroupChats((Long) userArray.get(i), userId, userGroupList);
                    ChatUtil.getInstance().delUserFromFluidGroupChats((Long) userArray.get(i), userId);
                    ChatUtil.getInstance().delUserFromCollaboratorsChat((Long) userArray.get(i), userId);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                MDHSettings.getInstance().removeUserDefaultPortal((Long)userArray.get(i));
            }
            logger.log(Level.INFO, "Technicians successfully moved as requesters.");    //No I18N
            // Finally drops the ids from the PORTAL_TECHNICIANS_CACHE entry of the current
            // helpdesk.
            MDHUsers.getInstance().removeFromUserCache("PORTAL_TECHNICIANS_CACHE", "PortalTechnicians", techIdArray, MDHThreadLocal.getHelpdesk());
        }
    }
    /**
     * @param userArray
     * @throws Exception
     */
    private void removeTechnicianSmsId(ArrayList userArray) throws Exception{
        // Sets SMSMAILID to null on SDUser rows matched against the given user ids; a null or
        // empty list issues no update.
        if((userArray!=null) && (userArray.size()>0)){
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("SDUser");    //NO I18N
            updateQuery.setUpdateColumn("SMSMAILID",(String)null); //NO I18N
            Criteria techcrit = new Criteria(Column.getColumn("SDUser", "USERID"),userArray.toArray(), 8); //NO I18N
            updateQuery.setCriteria(techcrit);
            logger.log(Level.INFO, "SMS id update criteria : {0}", techcrit);    //No I18N
            ResourcesUtil.getInstance().update(updateQuery);
        }
    }
    /**
     * @param technicianID
     * @param ciType
     * @throws Exception
     */
     public void changeCiType(String[] technicianID,String ciType) throws Exception{
         // Resolves a CI type id from its name, then moves each technician to requester through
         // UserAdminUtil, one id at a time. An id that is not a decimal number throws
         // NumberFormatException and stops the loop with the earlier ids already moved.
         Long newCiType = CMDBUtil.getInstance().getCITypeId(ciType); 
         for(int i=0;i<technicianID.length;i++){
             Long techId = new Long(technicianID[i]);
             UserAdminUtil.getInstance().moveTechToRequester(techId);
         }
       
    }
    /**
     * @param techIdArray
     * @param userID
     * @throws Exception
     */
   private void removeRequestOwnership(String[] techIdArray,Long userID) throws Exception{
        // Clears the given technicians as owners of requests that also meet the completed-status
        // condition, and records a DISSOCIATED history entry with an OWNERID diff for each. All
        // history rows share the one timestamp taken here.
        long createdTime = System.currentTimeMillis();
        ArrayList statusIds = StatusUtil.getInstance().getCompletedStatusIDs(Boolean.valueOf(true));
        Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"),techIdArray, 8); //NO I18N
        // Owner and status conditions are combined with and, so both must hold for a row to be
        // loaded.
        Criteria tec = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),statusIds.toArray(), 9);//NO I18N
		techcrit = techcrit.and(tec);
        DataObject wotech = DataAccessUtil.getInstance().get("WorkOrderStates",techcrit);
        Iterator it = wotech.getRows("WorkOrderStates"); //NO i18N
        Row wos = new Row("WorkOrderStates");    //NO I18N
        while(it.hasNext()){
            // Each request gets a new WorkOrderHistory row with a fixed operation owner id of 1.
            Row historyRow = new Row("WorkOrderHistory");    //NO I18N
            wos = (Row)it.next();
            wos.set("OWNERID",(Long)null);
            historyRow.set("WORKORDERID", wos.get("WORKORDERID"));    //NO I18N
            historyRow.set("OPERATIONOWNERID", new Long(1));    //NO I18N
            historyRow.set("OPERATION", "DISSOCIATED");    //NO I18N
            historyRow.set("OPERATIONTIME", new Long(createdTime));    //NO I18N
            Row historyRowDiff = new Row("WorkOrderHistoryDiff");    //NO I18N
            // The diff row links to its history row through the HISTORYID the new history Row
            // holds; both join the same DataObject, so one update writes them.
            historyRowDiff.set("HISTORYID", historyRow.get("HISTORYID"));    //NO I18N
            historyRowDiff.set("COLUMNNAME","OWNERID");    //NO I18N
            // getOriginalValue still returns the owner present before set(null), so PREV_VALUE is
            // the removed technician's id as text.
            historyRowDiff.set("PREV_VALUE", wos.getOriginalValue("OWNERID").toString());    //NO I18N
            historyRowDiff.set("CURRENT_VALUE", null);    //NO I18N
            // The modified request row and both history rows are queued together.
            wotech.updateRow(wos);
            wotech.addRow(historyRow);
            wotech.addRow(historyRowDiff);
       }
         // One update writes every change; the returned DataObject then goes to DataRecorder under
         // the Request entity, keyed by WORKORDERID.
         wotech = ResourcesUtil.getInstance().update(wotech);
         DataRecorder.getInstance().recordModifiedEntity(wotech, "Request", "WorkOrderStates", "WORKORDERID");
    }
    /**
     * @param techId
     * @throws Exception
     */
    private void updateProblemTech(String[] techId) throws Exception{
        // Same pattern for problems. Rows matched by owner and by the condition on the Closed
        // status have OWNERID cleared, with a history row and an OWNERID diff whose new value is
        // the empty string.
        Long statusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        Criteria techcrit = new Criteria(Column.getColumn("Problem", "OWNERID"),techId,8); //NO I18N
        Criteria tec = new Criteria(Column.getColumn("Problem", "STATUSID"),statusID,1);//NO I18N
        techcrit = techcrit.and(tec);
        DataObject probtech = DataAccessUtil.getInstance().get("Problem",techcrit);
        Iterator it = probtech.getRows("Problem"); //NO i18N
        Row probRow = new Row("Problem");    //NO I18N
        Row historyRow;
        Row historyDiffRow;
        while(it.hasNext()){
            logger.log(Level.INFO, "hiiiiii");
            probRow = (Row)it.next();
            probRow.set("OWNERID",(Long)null);
            Long probId = (Long)probRow.get("PROBLEMID");
            historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(probId, new Long(1), "Update", "Problem");//NO I18N
            // The previous value comes from getOriginalValue, read after set(null) on the row.
            historyDiffRow = ProblemAndChangeUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "OWNERID", probRow.getOriginalValue("OWNERID").toString(), "", "Problem");//NO I18N
            probtech.updateRow(probRow);
            probtech.addRow(historyRow);
            probtech.addRow(historyDiffRow);
       }
         // A single update persists all problem rows and their history.
         probtech = ResourcesUtil.getInstance().update(probtech);
    }
    
    /**
     * @param techId
     * @throws Exception
     */
    private void updateChangeTech(String[] techId) throws Exception{
        // Change rows matched by TECHNICIANID and by both stage conditions lose their technician,
        // with an Update history row and a TECHNICIANID diff for each change. getInstance is
        // called before each static getStageID lookup.
        SDUtil.getInstance();
        Long statusID = SDUtil.getStageID("Completed");
        SDUtil.getInstance();
        Long rejID = SDUtil.getStageID("Rejected");
        Criteria techcrit = new Criteria(Column.getColumn("ChangeDetails", "TECHNICIANID"),techId,8); //NO I18N
        Criteria completed = new Criteria(Column.getColumn("ChangeDetails", "STAGEID"),statusID,1);//NO I18N
        Criteria rejected = new Criteria(Column.getColumn("ChangeDetails", "STAGEID"),rejID,1);//NO I18N
        // The two stage conditions are joined with and before being added to the technician
        // condition.
        completed = completed.and(rejected);
        techcrit = techcrit.and(completed);
        DataObject probtech = DataAccessUtil.getInstance().get("ChangeDetails",techcrit);
        Iterator it = probtech.getRows("ChangeDetails"); //NO i18N
        Row probRow = new Row("ChangeDetails");    //NO I18N
        while(it.hasNext()){
            probRow = (Row)it.next();
            probRow.set("TECHNICIANID",(Long)null);
            Long chanId = (Long)probRow.get("CHANGEID");
            Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(chanId,new Long(1), "Update", "Change");//NO I18N
            Row HistoryDiffRow = ProblemAndChangeUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "TECHNICIANID", probRow.getOriginalValue("TECHNICIANID").toString(), "", "Change");//NO I18N
             probtech.updateRow(probRow);
             probtech.addRow(historyRow);
             probtech.addRow(HistoryDiffRow);
        }
         probtech = ResourcesUtil.getInstance().update(probtech);
    }
    /**
     * @param techId
     * @throws Exception
     */
    private void updateReleaseTech(String[] techId) throws Exception{
        // Same cleanup for releases, which also removes release-engineer role mappings of the
        // affected releases. Engineer mappings are all loaded once, trimmed in memory for each
        // release, and persisted before the release rows.
        SDUtil.getInstance();
        Long statusID = SDUtil.getStageID("Completed");
        SDUtil.getInstance();
        Long rejID = SDUtil.getStageID("Rejected");
        Criteria techcrit = new Criteria(Column.getColumn("ReleaseDetails", "TECHNICIANID"),techId,8); //NO I18N
        Criteria completed = new Criteria(Column.getColumn("ReleaseDetails", "STAGEID"),statusID,1);//NO I18N
        Criteria rejected = new Criteria(Column.getColumn("ReleaseDetails", "STAGEID"),rejID,1);//NO I18N
        completed = completed.and(rejected);
        techcrit = techcrit.and(completed);
        DataObject reltech = DataAccessUtil.getInstance().get("ReleaseDetails",techcrit);
        Iterator it = reltech.getRows("ReleaseDetails"); //NO i18N
        Row relRow = new Row("ReleaseDetails");    //NO I18N

        // This query is filtered neither by technician nor by release; it loads every mapping
        // whose role has the RELEASE_ENGINEER internal name.
        SelectQuery roleSubQuery = new SelectQueryImpl(Table.getTable("ReleaseRoleUserMapping"));
        roleSubQuery.addJoin(new Join("ReleaseRoleUserMapping","ReleaseRoles",new String[]{"ROLEID"},new String[]{"ROLEID"}, 1));
        Criteria relEngineersCrit = new Criteria(Column.getColumn("ReleaseRoles", "INTERNALNAME"), ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),0);
        roleSubQuery.setCriteria(relEngineersCrit);
        roleSubQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "*"));
        DataObject relRoleTech = DataAccessUtil.getInstance().get(roleSubQuery);

        while(it.hasNext()){
            relRow = (Row)it.next();
            relRow.set("TECHNICIANID",(Long)null);
            Long relId = (Long)relRow.get("RELEASEID");


            Criteria relEngineerCrit = new Criteria(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"), relId, 0);
            // getRow returns one matching row, so at most one engineer mapping per release is
            // removed from the in-memory DataObject.
            Row relRoleTechRow = relRoleTech.getRow("ReleaseRoleUserMapping", relEngineerCrit);
            if(relRoleTechRow != null) {
                relRoleTech.deleteRow(relRoleTechRow);
            }

            // History rows here come from ReleaseUtil rather than ProblemAndChangeUtil.
            Row historyRow = ReleaseUtil.getInstance().createHistoryRow(relId,new Long(1), "Update");
            Row HistoryDiffRow = ReleaseUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "TECHNICIANID", relRow.getOriginalValue("TECHNICIANID").toString(), "");
             reltech.updateRow(relRow);
             reltech.addRow(historyRow);
             reltech.addRow(HistoryDiffRow);
        }
        // Mapping deletions are written first, then the release rows with their history.
        ResourcesUtil.getInstance().update(relRoleTech);
        reltech = ResourcesUtil.getInstance().update(reltech);
    }
    
    /**
     * @param techId
     * @throws Exception
     */
    private void updateTaskTech(String[] techId) throws Exception{
        // Clears OWNERID on tasks matched by owner and by the Closed-status condition, without
        // writing history, then handles marked technicians the same way.
        Long statusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        Criteria techcrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"),techId,8); //NO I18N
        Criteria tec = new Criteria(Column.getColumn("TaskDetails", "STATUSID"),statusID,1);//NO I18N
        techcrit = techcrit.and(tec);
        DataObject probtech = DataAccessUtil.getInstance().get("TaskDetails",techcrit);
        Iterator it = probtech.getRows("TaskDetails"); //NO i18N
        Row probRow = new Row("TaskDetails");    //NO I18N
        while(it.hasNext()){
            probRow = (Row)it.next();
            probRow.set("OWNERID",(Long)null);
             probtech.updateRow(probRow);
       }
         probtech = ResourcesUtil.getInstance().update(probtech);
         updateMarkedTaskTech(techId);
    }
    /**
     * @param techId
     * @throws Exception
     */
    private void updateMarkedTaskTech(String[] techId) throws Exception{
        // Bulk-update counterpart for MARKEDTECHNICIAN under the same Closed-status condition; no
        // rows are loaded into memory.
        Long statusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        Criteria updateMarkedTechCrit = new Criteria(Column.getColumn("TaskDetails", "MARKEDTECHNICIAN"), techId, 8);
        updateMarkedTechCrit = updateMarkedTechCrit.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), statusID, 1));
        UpdateQuery updateMarkedTech = new UpdateQueryImpl("TaskDetails");
        updateMarkedTech.setUpdateColumn("MARKEDTECHNICIAN", (Long)null);//NO I18N
        updateMarkedTech.setCriteria(updateMarkedTechCrit);
        ResourcesUtil.getInstance().update(updateMarkedTech);
    }
    /**
     * @param techId
     * @throws Exception
     */
    private void updateTaskTemplateTech(String[] techId) throws Exception{
        // Template owners are cleared with no status condition, then marked technicians in a
        // second bulk update.
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("TaskTemplateDetails"); //NO I18N
        updateQuery.setUpdateColumn("OWNERID",(Long)null); //NO I18N
        Criteria techcrit = new Criteria(Column.getColumn("TaskTemplateDetails", "OWNERID"), techId, 8); //NO I18N
        updateQuery.setCriteria(techcrit);
        ResourcesUtil.getInstance().update(updateQuery);
        updateTaskTemplateMarkedTech(techId);
    }

    /**
     * @param techId
     * @throws Exception
     */
    private void updateTaskTemplateMarkedTech(String[] techId) throws Exception{
        // Clears MARKEDTECHNICIAN on task template rows matched against the ids.
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("TaskTemplateDetails"); //NO I18N
        updateQuery.setUpdateColumn("MARKEDTECHNICIAN",(Long)null); //NO I18N
        Criteria techcrit = new Criteria(Column.getColumn("TaskTemplateDetails", "MARKEDTECHNICIAN"), techId, 8); //NO I18N
        updateQuery.setCriteria(techcrit);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * @param techIdArray
     * @throws Exception
     */
    private void updateSpaceSupervisors(String[] techIdArray) throws Exception{
        // Space supervisor mappings are deleted rather than nulled. Each mapping first gets an
        // edit history row and a supervisors diff, e.g. PREV_VALUE "[12]" for supervisor 12.
        long createdTime = System.currentTimeMillis();
        Criteria supervisorsCrit = new Criteria(Column.getColumn("SpaceToSupervisorMapping","SUPERVISORID"),techIdArray,8);//No I18N
        DataObject spaceSupervisor = DataAccessUtil.getInstance().get("SpaceToSupervisorMapping", supervisorsCrit);    //No I18N
        Iterator it = spaceSupervisor.getRows("SpaceToSupervisorMapping");    //No I18N
        Row supervisorRow = new Row("SpaceToSupervisorMapping");    //No I18N
        while(it.hasNext()){
            supervisorRow = (Row)it.next();
            Row historyRow = new Row("CustomModuleSpaceHistory");   //No I18N
            historyRow.set("CUSTOMMODULEINSTANCEID", supervisorRow.get("SPACEID"));   //No I18N
            historyRow.set("OPERATIONOWNERID", new Long(1));    //NO I18N
            historyRow.set("OPERATION", "edit");   //No I18N
            historyRow.set("OPERATIONTIME", new Long(createdTime));    //NO I18N
            Row historyDiffRow = new Row("CustomModuleSpaceHistoryDiff");
            historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));   //No I18N
            historyDiffRow.set("COLUMNNAME","supervisors");   //No I18N
            historyDiffRow.set("PREV_VALUE", "["+supervisorRow.get("SUPERVISORID").toString()+"]");   //No I18N
            historyDiffRow.set("CURRENT_VALUE", null);   //No I18N
            spaceSupervisor.addRow(historyRow);
            spaceSupervisor.addRow(historyDiffRow);
        }
        // Deletion runs after the loop because the history rows read SPACEID and SUPERVISORID from
        // these mapping rows while iterating.
        spaceSupervisor.deleteRows("SpaceToSupervisorMapping", supervisorsCrit);
        // One update writes the deletions and the new history rows together.
        spaceSupervisor = ResourcesUtil.getInstance().update(spaceSupervisor);
    }

    /**
     * @param techIdArray
     * @throws Exception
     */
    private void updateFacilityServiceSupervisor(String[] techIdArray) throws Exception{
        // Facility service instances whose SUPERVISOR matches the ids have it set to null, each
        // with an edit history row and a supervisor diff holding the old id.
        long createdTime = System.currentTimeMillis();
        Criteria supervisorCrit = new Criteria(Column.getColumn("CustomModuleInstanceService","SUPERVISOR"),techIdArray,8);//No I18N
        DataObject facServiceSupervisor = DataAccessUtil.getInstance().get("CustomModuleInstanceService", supervisorCrit);    //No I18N
        Iterator it = facServiceSupervisor.getRows("CustomModuleInstanceService");    //No I18N
        Row supervisorRow = new Row("CustomModuleInstanceService");    //No I18N
        while(it.hasNext()){
            supervisorRow = (Row)it.next();
            supervisorRow.set("SUPERVISOR",(Long)null);
            Row historyRow = new Row("CustomModuleFacilityServiceHistory");   //No I18N
            historyRow.set("CUSTOMMODULEINSTANCEID", supervisorRow.get("CUSTOMMODULEINSTANCEID"));   //No I18N
            historyRow.set("OPERATIONOWNERID", new Long(1));    //NO I18N
            historyRow.set("OPERATION", "edit");   //No I18N
            historyRow.set("OPERATIONTIME", new Long(createdTime));    //NO I18N
            Row historyDiffRow = new Row("CustomModuleFacilityServiceHistoryDiff");
            historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));   //No I18N
            historyDiffRow.set("COLUMNNAME","supervisor");   //No I18N
            historyDiffRow.set("PREV_VALUE", supervisorRow.getOriginalValue("SUPERVISOR").toString());   //No I18N
            historyDiffRow.set("CURRENT_VALUE", null);   //No I18N
            facServiceSupervisor.updateRow(supervisorRow);
            facServiceSupervisor.addRow(historyRow);
            facServiceSupervisor.addRow(historyDiffRow);
        }
        facServiceSupervisor = ResourcesUtil.getInstance().update(facServiceSupervisor);
    }
    /**
     * @param techIDs
     * @throws Exception
     */
    public void removeRegisteredDevices(String[] techIDs) throws Exception
    {
        // Removes mobile notification registrations of the given users; deleteTechnicians calls it
        // only for non-portal deletes.
        Criteria crit = new Criteria(Column.getColumn("MobileNotifications", "USERID"), techIDs, 8);
        ResourcesUtil.getInstance().delete(crit);
    }
    
    /**
     * Marks the users inactive in ProjectMembers instead of deleting them, then asks MemberUtil to
     * remove them from project templates.
     */
    public void updateProjectMembers(String[] userId) throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("ProjectMembers"); //NO I18N
        updateQuery.setUpdateColumn("ISACTIVE",false); //NO I18N
        Criteria techcrit = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, 8); //NO I18N
        updateQuery.setCriteria(techcrit);
        ResourcesUtil.getInstance().update(updateQuery);
        MemberUtil.getInstance().removeMembersFromProjectTemplate(userId);
    }

    /**
     * Parses each decimal id string into a Long, keeping order, so {"12", "7"} gives [12, 7]. A
     * null array throws NullPointerException; a null element or a non-numeric string throws
     * NumberFormatException.
     */
    public Long[] getAsLong(String[] idstr)
    {
       Long[] longid = new Long[idstr.length];
       for(int i=0;i<idstr.length;i++)
       {
           Long l = new Long(idstr[i]);
           longid[i] = l;
       }
       return longid;
    }
    
    /**
     * Reassigns scheduled reports owned by the given technicians to userID. A select joined to
     * AaaUser for owner names, sorted by first name, is read through a table model to log each
     * task as "(+) TaskId : 10, Owner : name, Title : subject". The update and the Reports
     * system-log entry run only when the model reports at least one record.
     */
    public void moveScheduledReportsOwnership(Long[] techIdArray,Long userID) throws Exception
    {
        logger.log(Level.INFO, "Going to update the scheduled reports ownership (if any)");    //No I18N
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));     //No I18N
        sq.addSelectColumn(Column.getColumn("ReportScheduleTask", "TASKID"));           //No I18N
        sq.addSelectColumn(Column.getColumn("ReportScheduleTask", "SUBJECT"));          //No I18N
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));                  //No I18N
        Join j1 = new Join("ReportScheduleTask","AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"} ,2 ); //No I18N
        sq.addJoin(j1);
        SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true);
        sq.addSortColumn(sc);
        Criteria criteria = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID")  ,techIdArray ,8);       //No I18N
        sq.setCriteria(criteria); 
        Range range = new Range (1,0);
        sq.setRange(range);
        CVTableModelImpl model = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sq);
        if(model!=null)
        {
            // The total record count bounds the loop, which reads columns 0 to 2 (task id,
            // subject, owner name) of each row.
            long count = model.getTotalRecordsCount(); 
            if(count>0)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("The following scheduled report ownership will be changed : \n");     //No I18N
                for(int i=0;i<count;i++)
                {
                    Long taskId = (Long)model.getValueAt(i, 0);
                    String subject = (String)model.getValueAt(i, 1);
                    String name = (String)model.getValueAt(i, 2);
                    sb.append("(+) TaskId : ").append(taskId).append(", Owner : ").append(name).append(", Title : ").append(subject).append("\n");     //No I18N
                }
                String logMessage = sb.toString();
                logger.log(Level.INFO, logMessage);
                // The update reuses the select's OWNERID criteria, so it targets the same reports
                // that were logged.
                UpdateQuery uq = new UpdateQueryImpl("ReportScheduleTask"); //NO I18N  
                uq.setUpdateColumn("OWNERID", userID);  //NO I18N
                uq.setCriteria(criteria);
                ResourcesUtil.getInstance().update(uq);
                ServiceDeskUtil.getInstance().populateSystemLog("Reports","",logMessage,"",2,2);    //NO I18N
            }
        }
    }
    /**
     * Deletes WF_Notify_Users rows matched against the given user ids.
     */
    public void deleteCustomNotificationActions(Long[] userIdArray) throws Exception
    {
    	Criteria rlcDeleteCriteria = new Criteria(Column.getColumn("WF_Notify_Users","USERID"), userIdArray, 8);
    	ResourcesUtil.getInstance().delete(rlcDeleteCriteria);
    }
	/**
	 * Dispatches a site move by entity name. Any name starting with refer_ goes to
	 * update_ReferringConfig_Site, move_pm_task_to moves PM tasks, move_template_to moves request
	 * templates, and anything else throws. A null name throws NullPointerException at startsWith.
	 */
	public void moveEntityToAnotherSite(String entityName, Long fromSiteID, Long toSiteID) throws Exception {
			if(entityName.startsWith("refer_")){
				 update_ReferringConfig_Site(entityName, fromSiteID, toSiteID);
			}else if (entityName.equals("move_pm_task_to")){
				updatePMTaskSite(fromSiteID, toSiteID);
			}else if(entityName.equals("move_template_to")){
				updateTemplateSite(fromSiteID, toSiteID);
			}else{
				throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
			}
	}
	/**
	 * Builds, without running, a query for SWorkOrder ids under the given criteria;
	 * isPMTaskAssociated adds a range and executes it.
	 */
	public SelectQuery getPMtaskSiteAssociation(Criteria crt) {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SWorkOrder"));
		sql.addSelectColumn(Column.getColumn("SWorkOrder","WORKORDERID"));
		sql.setCriteria(crt);
		return sql;
	}
	/**
	 * Reports whether a PM work order belongs to the site; containsTable is true only when the
	 * query returned an SWorkOrder row.
	 */
	public Boolean isPMTaskAssociated(Long siteID) throws Exception {
		Criteria siteCriteria = new Criteria(Column.getColumn("SWorkOrder","SITEID"), siteID,0);
		SelectQuery sqImpl = getPMtaskSiteAssociation(siteCriteria);
		sqImpl.setRange(new Range(0,1));
		DataObject pmDO = DataAccessUtil.getInstance().get(sqImpl);
		if(pmDO.containsTable("SWorkOrder")){
			return true;
		}
		return false;
	}
	/**
	 * Same existence test for request templates tied to the site.
	 */
	public Boolean isRequestTemplateAssociated(Long siteID) throws Exception {
		Criteria crt = new Criteria(Column.getColumn("RequestTemplate_Fields", "SITEID"),siteID,0);
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
		sqImpl.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
		sqImpl.setCriteria(crt);
		sqImpl.setRange(new Range(0,1));
		DataObject reqtempDO = DataAccessUtil.getInstance().get(sqImpl);
		if(reqtempDO.containsTable("RequestTemplate_Fields")){
			return true;
		}
		return false;
	}
	/**
	 * Reports whether a site configuration refers to this site, querying through
	 * MDHSettings.getAllHelpdeskData instead of DataAccessUtil.
	 */
	public Boolean isConfigurationReferenced(Long siteID) throws Exception {
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
		sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
		sqImpl.setRange(new Range(0,1));
		sqImpl.setCriteria(new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"), siteID,0));
		DataObject siteConfDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
		if(siteConfDO.containsTable("SiteConfigSettings")){
			return true;
		}
		return false;
	}
	/**
	 * Describes which sites refer to siteID. Rows with SETTINGDETAIL refer and CONFIGID 1, 2 or 4
	 * are grouped under operational_hours, holidays and tech_group_rules_sla, each mapping the
	 * referring site id to its name, e.g. {"holidays":{"15":"North"},"name":"Main"}. An empty
	 * object comes back when nothing refers.
	 */
	public JSONObject siteReferringEntities(Long siteID) throws Exception {
		JSONObject referringEntities = new JSONObject();
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
		// SDOrganization rows joined on SITEID to ORG_ID supply the referring site names looked up
		// below.
		sqImpl.addJoin(new Join("SiteConfigSettings","SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));
		sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
		sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
		sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"),siteID,0);
		crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"),"refer",0));
		crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), new Object[]{1,2,4},8));
		sqImpl.setCriteria(crt);
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
		DataObject siteConfDO = DataAccessUtil.getInstance().get(sqImpl);
		Iterator itr = siteConfDO.getRows("SiteConfigSettings");
		JSONObject operationalHours = new JSONObject();
		JSONObject holidays = new JSONObject();
		JSONObject tech_Group_Rules_SLA = new JSONObject();
		while(itr.hasNext()){
			Row r = (Row) itr.next();
			Integer configid = (Integer)r.get("CONFIGID");
			String referringSiteID = r.get("SITEID").toString();
			// The switch unboxes CONFIGID; other values would be skipped, though the criteria
			// admit only 1, 2 and 4.
			switch(configid){
				case 1:
					// The name is read from the same DataObject by matching ORG_ID against the
					// referring site id.
					operationalHours.put(referringSiteID,siteConfDO.getValue("SDOrganization", "NAME",new Criteria(Column.getColumn("SDOrganization","ORG_ID"),referringSiteID,0)));	
					break;
					
				case 2:
					holidays.put(referringSiteID,siteConfDO.getValue("SDOrganization", "NAME",new Criteria(Column.getColumn("SDOrganization","ORG_ID"),referringSiteID,0)));
					break;
					
				case 4:
					tech_Group_Rules_SLA.put(referringSiteID,siteConfDO.getValue("SDOrganization", "NAME",new Criteria(Column.getColumn("SDOrganization","ORG_ID"),referringSiteID,0)));
					break;
					
			}
		}
		if(operationalHours.length()!= 0){
			referringEntities.put("operational_hours", operationalHours);
		}
		if(holidays.length()!= 0){
			referringEntities.put("holidays", holidays);
		}
		if(tech_Group_Rules_SLA.length()!= 0){
			referringEntities.put("tech_group_rules_sla", tech_Group_Rules_SLA);
		}
		
		// The site's own name is added only when at least one group is present.
		if(referringEntities.length() != 0){
			referringEntities.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
		}
	
		return referringEntities;
	}
	/**
	 * True when a portal user criterion names the site in UserCriteriaSiteValues, or names a
	 * department of that site. Departments are checked through a subquery of the site's DEPTIDs,
	 * or'ed into the site condition.
	 */
	public Boolean siteUsedInPortalCriteria(Long siteID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DynamicUserCriteria"));
		sq.addJoin(new Join("DynamicUserCriteria", "UserCriteriaSiteValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1));
    	sq.addJoin(new Join("DynamicUserCriteria", "UserCriteriaDepartmentValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1));
    	sq.setCriteria(new Criteria(Column.getColumn("UserCriteriaSiteValues", "VALUEID"), siteID, 0));
		
		SelectQuery deptSubQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		deptSubQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0));
		deptSubQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", deptSubQuery);
		sq.setCriteria(sq.getCriteria().or(new Criteria(Column.getColumn("UserCriteriaDepartmentValues","VALUEID"),subColumn, 8)));
		sq.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "ID"));
		sq.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "ID"));
		
		DataObject portalUserCriteria = DataAccessUtil.getInstance().get(sq);
		// Either table being present in the result means at least one matching criterion row came
		// back.
		if (portalUserCriteria.containsTable("UserCriteriaSiteValues") || portalUserCriteria.containsTable("UserCriteriaDepartmentValues")) {
			return true;
		} 
		return false;

	}                                                  
	/**
	 * Lists deleted sites and departments still used by portal user criteria. A site counts when
	 * SiteDefinition.ISDELETED is true; a department counts when it is marked deleted or sits in
	 * such a site. inactive_site maps site id to name and inactive_department maps department id
	 * to "DeptName,SiteName", each key present only when non-empty.
	 */
	public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception {
		SelectQuery inActiveSiteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		inActiveSiteSubQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition","ISDELETED"), Boolean.TRUE, 0));
		inActiveSiteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));

		DerivedColumn inActiveSiteSubQueryDerivedColumn = new DerivedColumn("SUBCOLUMN",inActiveSiteSubQuery);
		SelectQuery  deptSubQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		Criteria inactiveDeptSubQuery = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),inActiveSiteSubQueryDerivedColumn, 8);
		// The department subquery ors the deleted-site condition with the department's own
		// ISDELETED flag.
		inactiveDeptSubQuery = inactiveDeptSubQuery.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.TRUE, 0));
		deptSubQuery.setCriteria(inactiveDeptSubQuery);
		deptSubQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));

		DerivedColumn inActiveDeptSubQueryDerivedColumn = new DerivedColumn("SUBCOLUMN", deptSubQuery);

		SelectQuery sq = new SelectQueryImpl(Table.getTable("DynamicUserCriteria"));
		sq.addJoin(new Join("DynamicUserCriteria", "UserCriteriaSiteValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1));
		sq.addJoin(new Join("DynamicUserCriteria", "UserCriteriaDepartmentValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1));
		// Joins to SDOrganization and DepartmentDefinition supply names for the ids the criteria
		// reference.
		sq.addJoin(new Join("UserCriteriaSiteValues", "SDOrganization", new String[]{"VALUEID"}, new String[]{"ORG_ID"}, 1));
		sq.addJoin(new Join("UserCriteriaDepartmentValues", "DepartmentDefinition", new String[]{"VALUEID"}, new String[]{"DEPTID"}, 1));
		sq.setCriteria(new Criteria(Column.getColumn("UserCriteriaSiteValues", "VALUEID"),inActiveSiteSubQueryDerivedColumn, 8));
		sq.setCriteria(sq.getCriteria().or(new Criteria(Column.getColumn("UserCriteriaDepartmentValues","VALUEID"),inActiveDeptSubQueryDerivedColumn, 8)));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
		sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"),true));
		sq.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));

		DataObject portalUserCriteria = DataAccessUtil.getInstance().get(sq);

		Iterator inActiveSiteIterator = portalUserCriteria.getRows("SDOrganization");
		Iterator inActiveDeptIterator = portalUserCriteria.getRows("DepartmentDefinition");
		JSONObject inActiveSiteJSON = new JSONObject();
		JSONObject inActiveDeptJSON = new JSONObject();
		while(inActiveSiteIterator.hasNext()) {
			Row siteRow = (Row) inActiveSiteIterator.next();
			inActiveSiteJSON.put(siteRow.get("ORG_ID").toString(), siteRow.get("NAME"));
		}
		while(inActiveDeptIterator.hasNext()) {
			Row deptRow = (Row) inActiveDeptIterator.next();
			// The site name is appended after a comma when getSiteName finds one, e.g.
			// "Support,North"; otherwise only the department name is stored.
			String siteName = ServiceDeskUtil.getInstance().getSiteName((Long)deptRow.get("SITEID"));
			if(siteName != null) {
				inActiveDeptJSON.put(deptRow.get("DEPTID").toString(), deptRow.get("DEPTNAME") + "," + siteName );
			}else{
				inActiveDeptJSON.put(deptRow.get("DEPTID").toString(), deptRow.get("DEPTNAME"));
			}
			
		}
		JSONObject finalJSON = new JSONObject();
		if(inActiveSiteJSON.length() != 0) {
			finalJSON.put("inactive_site",inActiveSiteJSON);
		}
		if(inActiveDeptJSON.length() != 0) {
			finalJSON.put("inactive_department",inActiveDeptJSON);
		}
		return finalJSON;
	}
	/**
	 * Moves request templates from fromSiteID to toSiteID and clears GROUPID and TECHNICIANID in
	 * the same bulk update; failures are logged, printed and rethrown.
	 */
	public void updateTemplateSite(Long fromSiteID,Long toSiteID) throws Exception {
		UpdateQuery uquery = new UpdateQueryImpl("RequestTemplate_Fields");
		uquery.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "SITEID"),fromSiteID, 0));
		uquery.setUpdateColumn("SITEID",toSiteID);
		uquery.setUpdateColumn("GROUPID",null);
		uquery.setUpdateColumn("TECHNICIANID",null);
		try{
			ResourcesUtil.getInstance().update(uquery);
		}catch (Exception e){
			logger.log(Level.INFO, "Exception occurred while update site for Request Template", e);
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Moves PM tasks between sites in two bulk updates: queue and owner are cleared on the work
	 * order states first, then SWorkOrder.SITEID is changed.
	 */
	public void updatePMTaskSite(Long fromSiteID,Long toSiteID) throws Exception {
		try {
			Criteria siteidCriteria = new Criteria(Column.getColumn("SWorkOrder", "SITEID"), fromSiteID,0);
			UpdateQuery uquery = new UpdateQueryImpl("SWorkOrderStates");
			// States are matched through a join to SWorkOrder on the old SITEID, so this update
			// must run before the SITEID change or it would find no rows.
			uquery.addJoin(new Join("SWorkOrderStates","SWorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
			uquery.setUpdateColumn("QUEUEID", null);
			uquery.setUpdateColumn("OWNERID", null);
			uquery.setCriteria(siteidCriteria);
			ResourcesUtil.getInstance().update(uquery);
			// The second update reuses the same old-site criteria on SWorkOrder itself.
			uquery = new UpdateQueryImpl("SWorkOrder");
			uquery.setUpdateColumn("SITEID", toSiteID);
			uquery.setCriteria(siteidCriteria);
			ResourcesUtil.getInstance().update(uquery);
		}catch (Exception e){
			logger.log(Level.INFO, "Exception occurred while update site for PM tasks", e);
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Repoints referring site configurations from fromSiteID to toSiteID. The config name selects
	 * CONFIGID 1, CONFIGID 2, or CONFIGID 4 to 7. The target is first checked not to be a refer
	 * site for the leading id. An unknown name throws before any update.
	 */
	public void update_ReferringConfig_Site(String configName,Long fromSiteID,Long toSiteID) throws Exception {
		Object[] configID = null;
		if (configName.equals("refer_referring_operational_hours_from")) {
			checkToSiteIsNotAReferSite(1, toSiteID, configName);
			configID = new Object[] { 1 };
		}else if (configName.equals("refer_referring_holidays_from")) {
			checkToSiteIsNotAReferSite(2, toSiteID, configName);
			configID = new Object[] { 2 };
		}else if (configName.equals("refer_referring_tech_group_rules_sla_from")) {
			checkToSiteIsNotAReferSite(4, toSiteID, configName);
			// This name moves four config ids together, and only this branch calls
			// handleUserSiteMapping, which runs before the referral update.
			configID = new Object[] { 4, 5, 6, 7 };
			handleUserSiteMapping(fromSiteID, toSiteID);
		}else {
			throw new Exception("Wrong Input, Mentioned Entity movement is not possible");
		}
		// Only rows that referred to fromSiteID with one of the selected CONFIGIDs get their
		// REFER_TO_SITE_ID changed.
		UpdateQuery updateQuery = new UpdateQueryImpl("SiteConfigSettings");
		updateQuery.setUpdateColumn("REFER_TO_SITE_ID", toSiteID);
		Criteria siteCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), fromSiteID,0);
		updateQuery.setCriteria(siteCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID, 8)));
		ResourcesUtil.getInstance().update(updateQuery);

	}
	/**
	 * Adds site mappings for users of fromSiteID, filtered by a condition on the users already
	 * mapped to toSiteID. Each such user is mapped to every site whose CONFIGID 7 refer setting
	 * points at toSiteID, so 2 users and 3 such sites give 6 new UserSiteMapping rows. Nothing is
	 * added if either list is empty.
	 */
	private void handleUserSiteMapping(Long fromSiteID, Long toSiteID) throws Exception {
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
		subQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), toSiteID, 0));
		// The subquery of toSiteID's users is wrapped as a derived column, so the user condition
		// is evaluated within one query.
		Criteria toSiteIDUsers = new Criteria(Column.getColumn("UserSiteMapping", "USERID"),new DerivedColumn("toSiteIDUsers", subQuery), 9);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
		Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping","SITEID"), fromSiteID, 0);
		sq.setCriteria(criteria.and(toSiteIDUsers));

		DataObject usersList = DataAccessUtil.getInstance().get(sq);
		if (usersList.size("UserSiteMapping") > 0) {
			sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
			sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
			sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
			criteria = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer", 0);
			criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), toSiteID, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7, 0));
			sq.setCriteria(criteria);
			DataObject siteconfig = DataAccessUtil.getInstance().get(sq);
			ArrayList childSites = new ArrayList();
			Iterator itr = siteconfig.getRows("SiteConfigSettings");
			while (itr.hasNext()) {
				childSites.add(((Row) itr.next()).get("SITEID"));
			}
			itr = usersList.getRows("UserSiteMapping");
			DataObject finalDO = new WritableDataObject();
			while (itr.hasNext()) {
				Object userid = ((Row) itr.next()).get("USERID");
				for (int i = 0; i < childSites.size(); i++) {
					Row row = new Row("UserSiteMapping");
					row.set("USERID", userid);
					row.set("SITEID", childSites.get(i));
					finalDO.addRow(row);
				}
			}
			// The add is skipped when no rows were built, e.g. users were found but no referring
			// child sites.
			if (finalDO.size("UserSiteMapping") >= 1) {
				DataAccessUtil.getInstance().add(finalDO);
			}
		}
	}
	/**
	 * Throws if toSiteID itself has a refer setting for configid, so a referral cannot be moved
	 * onto a site that refers elsewhere for the same config. A null toSiteID skips the check.
	 */
	public void checkToSiteIsNotAReferSite(Integer configid,Long toSiteID, String configName) throws Exception {
		if (toSiteID != null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
			sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
			Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0);
			criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), toSiteID, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configid, 0));
			sq.setCriteria(criteria);
			DataObject siteconfig = DataAccessUtil.getInstance().get(sq);
			if (siteconfig.containsTable("SiteConfigSettings")) {
				throw new Exception("Input Given for the " + configName + " is a refer Site, Given Site should be default site settings or copy site or custom site");
			}
		}

	}
	/**
	 * Scans requester_conditions. For each site or department condition, with the field matched
	 * case-insensitively, it stores the ids in convertedJSONInputToCriteria; an empty values array
	 * throws SDPAPIException 4001. When is_alluser_as_requester is true, nothing is checked. A
	 * later condition on the same field replaces the earlier set because the map key is fixed.
	 */
	public void validatePortalUserCriteria(JSONObject portalUserCriteria,
			HashMap<String, Object> convertedJSONInputToCriteria) throws Exception {
		// getBoolean returns a primitive, so the comparison with Boolean.TRUE unboxes and compares
		// values.
		if (portalUserCriteria.has("is_alluser_as_requester") && portalUserCriteria.getBoolean("is_alluser_as_requester") == Boolean.TRUE) {
			return;
		}
		if (portalUserCriteria.has("requester_conditions")) {
			JSONArray requesterCondition = portalUserCriteria.getJSONArray("requester_conditions");
			for (int i = 0; i < requesterCondition.length(); i++) {
				JSONObject condition = requesterCondition.getJSONObject(i);
				if (condition.getString("field").toLowerCase().equals("site")) {
					JSONArray temp = condition.getJSONArray("values");
					if(temp.length() ==0){
						throw new SDPAPIException(4001,"dummy, need to mentioned proper value");
					}
					fetchPortalUserCriteriaSiteValueForValidation(temp,convertedJSONInputToCriteria);
				} else if (condition.getString("field").toLowerCase().equals("department")) {
					JSONArray temp = condition.getJSONArray("values");
					if(temp.length() ==0){
						throw new SDPAPIException(4001,"dummy, need to mentioned proper value");
					}
					fetchPortalUserCriteriaDeptValueForValidation(condition.getJSONArray("values"),convertedJSONInputToCriteria);
				}
			}
		}
	}

	/**
	 * Turns site values into a distinct set of Longs stored under ID_updatePortalUserCriteria,
	 * dropping -1: [-1, 12, 12] stores {12}, while [-1] stores nothing.
	 */
	private void fetchPortalUserCriteriaSiteValueForValidation(JSONArray selectedValues,HashMap<String, Object> convertedJSONInputToCriteria) throws Exception {
		HashSet<Long> setID = new HashSet<Long>();
		for (int i = 0; i < selectedValues.length(); i++) {
			setID.add(selectedValues.getLong(i));
		}
		setID.remove(-1L);
		if (setID.size() != 0) {
			if (setID.size() != 0) {
				convertedJSONInputToCriteria.put("ID_updatePortalUserCriteria",setID);
			}
		}
	}

	/**
	 * Department counterpart, stored under DeptID_updatePortalUserCriteria; unlike the site
	 * version, it keeps -1.
	 */
	private void fetchPortalUserCriteriaDeptValueForValidation(JSONArray selectedValues, HashMap<String, Object> convertedJSONInputToCriteria)
	throws Exception {
		HashSet<Long> deptIDs = new HashSet<Long>();
		for (int i = 0; i < selectedValues.length(); i++) {
			deptIDs.add(selectedValues.getLong(i));
		}
		if (deptIDs.size() != 0) {
			convertedJSONInputToCriteria.put("DeptID_updatePortalUserCriteria",deptIDs);
		}
	}
	/**
	 * Sends the criteria to the associate_portal_requester API as an UPDATE for the current
	 * helpdesk and user, then checks response_status. Any failure, including a failed response
	 * check, is rethrown as SDPAPIException 4004 with the original message appended.
	 */
	public void updatePortalUserCriteria(JSONObject portalUserCriteriaInput) throws Exception {
		try{
			APIRequest apiReq = CommonAPIUtil.invokeAPICall("associate_portal_requester", MDHThreadLocal.getHelpdesk(), EntityOperation.UPDATE, portalUserCriteriaInput, null, null, null, true, true, false, MDHThreadLocal.getUserId(), true, null, false);
			checkAPIResponse(apiReq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status"));
		}catch(Exception e){
			e.printStackTrace();
			throw new SDPAPIException(4004,"failed to update portal user criteria: " +
					e.getMessage());
		}
	}
	/**
	 * Returns only when status is success; otherwise throws the first message text when messages
	 * exist, or a generic message.
	 */
	private void checkAPIResponse(JSONObject response) throws Exception {
		if(response.has("status") && response.getString("status").equals("success")){
			return;
		}else if(response.has("messages")){
			throw new Exception(response.getJSONArray("messages").get(0).toString());
		}else{
			throw new Exception("Failed during updating Portal User Criteria");
		}
	}
	/**
	 * For each key of inputJSON, collects site ids and names from its object through SiteUtil into
	 * fresh sets and stores the non-empty ones as NAME_key_site and ID_key_site. Key holidays with
	 * inputSiteID 5 yields NAME_holidays_5 and ID_holidays_5. A value that is not a JSONObject
	 * throws ClassCastException.
	 */
	public void fetchSiteReferringConfigsSiteForValidation(JSONObject inputJSON,HashMap<String, Object> convertedJSONInputToCriteria, String inputSiteID) throws Exception {
		Iterator keys = inputJSON.keys();
		HashSet<Long> setID = null;
		HashSet<String> setName = null;
		while (keys.hasNext()) {
			setID = new HashSet<Long>();
			setName = new HashSet<String>();
			Object inputName = keys.next();
			JSONObject siteObject = (JSONObject) inputJSON.get((String) inputName);
			// Empty objects are skipped, so no entries are stored for that key.
			if (siteObject.length() != 0) {
				SiteUtil.getInstance().updateNameAndIDFromSiteObject(setID, setName, siteObject);
			}
			if (setName.size() != 0) {
				convertedJSONInputToCriteria.put("NAME_" + inputName + "_"
						+ inputSiteID, setName);
			}
			if (setID.size() != 0) {
				convertedJSONInputToCriteria.put("ID_" + inputName + "_"
						+ inputSiteID, setID);
			}
		}
	}
	/**
	 * Builds, from siteDO, the lists of sites usable for each configuration; siteDO must hold
	 * SiteConfigSettings and matching SDOrganization rows. Every list starts with a default entry
	 * with id -1 and a localized name. CONFIGID 1 rows fill operational_hours, 2 fills holidays
	 * and 4 fills tech_group_rules_sla, each entry as {id, name}.
	 */
	public JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception {
		JSONArray validSiteJSONOperationalHours = new JSONArray();
		JSONArray validSiteJSONHolidays = new JSONArray();
		JSONArray validSiteJSONRestOfTheConfig = new JSONArray();
		JSONObject siteObject = new JSONObject();
		// One default object is shared by all three arrays; later entries use fresh objects, so it
		// is not changed after being added.
		siteObject.put("id", -1L);
		siteObject.put("name", SDResourceBundle.getI18nMsg("sdp.common.defaultsetting"));
		validSiteJSONOperationalHours.put(siteObject);
		validSiteJSONHolidays.put(siteObject);
		validSiteJSONRestOfTheConfig.put(siteObject);
		Iterator validSites = siteDO.getRows("SiteConfigSettings",new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), 1,0));
		while (validSites.hasNext()) {
			Row r = (Row) validSites.next();
			Object siteid = r.get("SITEID");
			siteObject = new JSONObject();
			siteObject.put("id", siteid);
			// The name is looked up in siteDO by ORG_ID, so it is found only when that
			// organization row is present.
			siteObject.put("name",siteDO.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization","ORG_ID"), siteid, 0)));
			validSiteJSONOperationalHours.put(siteObject);
		}
		validSites = siteDO.getRows("SiteConfigSettings",new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), 2,0));
		while (validSites.hasNext()) {
			Row r = (Row) validSites.next();
			Object siteid = r.get("SITEID");
			siteObject = new JSONObject();
			siteObject.put("id", siteid);
			siteObject.put("name",siteDO.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization","ORG_ID"), siteid, 0)));
			validSiteJSONHolidays.put(siteObject);
		}
		validSites = siteDO.getRows("SiteConfigSettings",new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), 4,0));
		while (validSites.hasNext()) {
			Row r = (Row) validSites.next();
			Object siteid = r.get("SITEID");
			siteObject = new JSONObject();
			siteObject.put("id", siteid);
			siteObject.put("name",siteDO.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization","ORG_ID"), siteid, 0)));
			validSiteJSONRestOfTheConfig.put(siteObject);
		}
		JSONObject finalJSON = new JSONObject();
		finalJSON.put("holidays", validSiteJSONHolidays);
		finalJSON.put("operational_hours", validSiteJSONOperationalHours);
		finalJSON.put("tech_group_rules_sla", validSiteJSONRestOfTheConfig);
		return finalJSON;
	}
	}
