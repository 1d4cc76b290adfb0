package com.adventnet.servicedesk.change;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * The static helpers below start null, and no code in this class assigns them. They must be set
 * from outside before any method that uses them runs.
 */
public class ChangeManagementUtil {

        private static ChangeManagementUtil cmUtil = null;
	private static ChangeAdminUtil cmAdmin = null;
	
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	public static NotificationFactory notifFac = null;
	
	public static NotificationUtil nUtil = null;
	public static CMQueryUtil cmQUtil = null;
	private static ChangeWFConfigUtil cwfUtil = null;
	
        /**
	 * This method is used to make attclasses hash map.
	 * @return java.util.HashMap
	 */
	public HashMap getAttClasses() throws Exception{				
		// Keys are lower-case extensions and the lookup is case-sensitive. jpg and jpeg share one
		// icon class. A new map is built on each call.
		HashMap classMap = new HashMap();
      		classMap.put("pdf", "attachicon-pdf");
      		classMap.put("bmp", "attachicon-bmp");
      		classMap.put("doc", "attachicon-doc");
      		classMap.put("gif", "attachicon-gif");
      		classMap.put("jpg", "attachicon-jpg");
      		classMap.put("jpeg", "attachicon-jpg");
      		classMap.put("png", "attachicon-png");
      		classMap.put("txt", "attachicon-txt");
		logger.log(Level.FINER, "getattclasses() map::"+classMap);
		return classMap;
	}
	
        /**
	 * This method is used to update workflow status for a particular change.
	 * @param String changeID
	 * @param String authKey
	 * @param String stageID
	 * @param String userID
	 * @param String statusID
	 * @param String wfID
	 * @param String comments
	 * @return java.util.LinkedHashMap
	 */
	public LinkedHashMap updateChangeStatusDetails(String changeID,String authKey, String stageID,String userID,String statusID,String wfID,String comments) throws Exception{
           // actualUserId is not read by the longer overload, so passing null changes nothing.
           return updateChangeStatusDetails(changeID, authKey, stageID, userID, statusID, wfID, comments,null);
        }

        	public LinkedHashMap updateChangeStatusDetails(String changeID,String authKey, String stageID,String userID,String statusID,String wfID,String comments,Long actualUserId) throws Exception{
		logger.log(Level.FINER, "updatechangestatusdetails() changeid::"+changeID+" stageid::"+stageID+" userid::"+userID+" statusid::"+statusID+" wfid::"+wfID+"comments::"+comments);
		String currentStageId = stageID;
		String currentStatusId = statusID;
		String nextStageId="";
                String nextStatusId="";
                LinkedHashMap resultMap = null;
		try{
		        Long appSgID = cmAdmin.getInstance().getStageId("Approval");
                        cmAdmin.getInstance().getStatusId(appSgID, "Approved");

                        // The change must already be in the thread-local cache. Unlike addCUsers
                        // there is no database fallback here, so a miss fails at getRow.
                        DataObject chgDO = getChangeDetailsFromThreadLocal(new Long(changeID));                       
                        Row changeRow = chgDO.getRow("ChangeDetails");  
                        Long changeTypeID = (Long) changeRow.get("CHANGETYPEID");

                        Boolean preApprSt = isChangePreApproved(changeTypeID);

                        // Non-numeric ids throw NumberFormatException here. It is printed and
                        // rethrown by the catch below.
                        Long stageIdL = Long.valueOf(stageID);
                        Long statusIDL = Long.valueOf(statusID);
                        String displayName = cmAdmin.getInstance().getStatusDisplayName(statusIDL, true);
                        EntityBeanObject newBean = (EntityBeanObject) ChangeODAPIUtil.getInstance().getChange(Long.valueOf(changeID), true, false);

                        JSONObject status = newBean.getJSONObject("status");
                        JSONObject list = null;
                        // Only a change with a workflow is checked. The bean's status is set to
                        // the target status first, so the closure rule check sees the change as if
                        // the move had already happened.
                        if(!newBean.isNull("workflow")) {
                            status.put("id", statusIDL);
                            status.put("name", displayName);
                           
                            Long statusOfNextStage = WorkflowProcessor.getInstance().closureRuleCheck("change", Long.valueOf(changeID), newBean);

                            list = getCloseMandFields(Long.valueOf(changeID), stageIdL, statusOfNextStage != null, statusOfNextStage);
                        }
                        
                        // With no workflow, list stays null and the update always goes ahead. With
                        // a workflow, any close-mandatory field left unfilled stops the update
                        // before anything is written.
                        if(list==null || list.length()==0) {
                        
                            logger.log(Level.INFO, "updateChangeStatusDetails(): To trigger auto approval ?: changeID"+changeID+"IsPreapproved: "+preApprSt+" changetypeid: "+changeTypeID+" > "+nextStageId+" apsg"+appSgID);
                          
                            logger.log(Level.FINE, "updateChangeStatusDetails() :: Next stage-status not configured in workflow.");
                        
                            // The stage and status are written first, then the comment, then the
                            // notification.
                            updateChangeStageStatus(changeID, authKey, statusID, stageID, new Long(userID));
                            updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
                            updateChangeStatusNotification(wfID, changeID, stageID, statusID, comments,Long.valueOf(userID));

                            // nextStageId and nextStatusId are still empty here, so the returned
                            // newStageName and newStatusName are always empty strings.
                            resultMap = getStatusDataToClient(wfID, userID, changeID, currentStageId, currentStatusId, nextStageId, nextStatusId);

                        } else {
                            throw new ServiceDeskException("Close Mandatory fields need to be filled");
                        }		
		}
                catch(ServiceDeskException sde){
                     throw sde;
                }
                catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return resultMap;	
	}
        	/**
	 * This method is used verify non login key availability.
	 * @param String subject
	 * @param String content
	 * @return Boolean
	 */
	public Boolean verifyNonLoginLink(String subject, String content)
    	{
        	// A null content gives false. The match is a literal, case-sensitive substring test
        	// for either placeholder. subject is not inspected.
        	if((content!=null) && ((content.contains("$NonLoginLink"))||(content.contains("$ApprovalLink")))){
		
			return true;
		}
		return false;
	}
	
        /**
	 * This method is used to get workflow status details to client.
	 * @param String wfID
	 * @param String userID
	 * @param String changeID
	 * @param String currentStageId 
	 * @param String currentStatusId 
	 * @param String nextStageId
	 * @param String nextStatusId 
	 * @return java.util.LinkedHashMap
	 */
	private LinkedHashMap getStatusDataToClient(String wfID,String userID,String changeID,String currentStageId,String currentStatusId,String nextStageId,String nextStatusId) throws Exception{
		LinkedHashMap stMap = new LinkedHashMap();
		ReadOnlyMap<Long, String> stageMap = cmAdmin.getAllStageIDWithName();
		ReadOnlyMap statusMap = cmAdmin.getAllStatusDefinition();
		// The current stage and status ids must exist in the admin maps, or toString throws on
		// null.
		String currentStatusName = statusMap.get(new Long(currentStatusId)).toString();
		String newStatusName = "";
		// nextStatusId and nextStageId must not be null. Blank or whitespace-only values count as
		// "no next" and give an empty name.
		if(!nextStatusId.trim().equals("")){				
			newStatusName = statusMap.get(new Long(nextStatusId)).toString();
		}
		String currentStageName = stageMap.get(new Long(currentStageId)).toString();
		String newStageName = "";
		if(!nextStageId.trim().equals("")){
			newStageName = stageMap.get(new Long(nextStageId)).toString();
		}
		
		stMap.put("wfId",wfID);
		stMap.put("userId",userID);
		stMap.put("changeId",changeID);
		stMap.put("currentStageId",currentStageId);
		stMap.put("currentStatusId",currentStatusId);
		stMap.put("newStageId",nextStageId);
		stMap.put("newStatusId",nextStatusId);
		stMap.put("currentStatusName",currentStatusName);
		stMap.put("newStatusName",newStatusName);
		stMap.put("currentStageName",currentStageName);
		stMap.put("newStageName",newStageName);		
		logger.log(Level.FINER, "updatechangestatusdetails() map::"+stMap);
		return stMap;
	}
	
        	/**
	 * This method is used to do notify based on the workflow transition.
	 * @param Long chgID
	 * @param Long sgID
	 * @param Long stID
	 * @param Long wfID
	 * @param Long userID
	 * @param String stComments
	 */
	public void notifyAndProcessWorkflow(Long chgID, Long sgID, Long stID,Long wfID,Long userID,String stComments) throws Exception{
		LinkedHashMap stMap = new LinkedHashMap();
		logger.log(Level.FINER, "notifyandprocessworkflow() chgid::"+chgID+" sgid::"+sgID+" stid:"+stID+" wfid::"+wfID+" uid::"+userID+"stcomm::"+stComments);
		String chgIDStr = null, sgIDStr = null,stIDStr = null, wfIDStr = null;
		// Null ids become null strings. updateChangeStatusNotification parses the stage and status
		// ids, so sgID and stID must not be null there. wfId is not read there.
		if(chgID!=null){
			chgIDStr = chgID.toString();
		}
		if(sgID!=null){
			sgIDStr = sgID.toString();
		}
		if(stID!=null){
			stIDStr = stID.toString();
		}
		if(wfID!=null){
			wfIDStr = wfID.toString();
		}
		// This goes through the static cmUtil, not this instance.
		cmUtil.updateChangeStatusNotification(wfIDStr, chgIDStr, sgIDStr, stIDStr, stComments,userID);
		return;
	}
	
	/**
	 * This method is used to update workflow status for a particular change.
	 * @param String changeID
	 * @param String authKey
	 * @param String statusID
	 * @param String stageID
	 * @param Long userID
	 */
	private void updateChangeStageStatus(String changeID,String authKey,String statusID, String stageID,Long userID) throws Exception{
		cmQUtil.updateStageStatusDetails(changeID, authKey, statusID, stageID, userID);
		return;
	}
	
        /**
	 * This method is used to update change stage and status history.
	 * @param String changeid
	 * @param Long userID
	 * @param String prevStg
	 * @param String curStg 
	 * @param String prevSts
	 * @param String curSts 
	 * @param String operation
	 */
	public void updateChangeStageStatusHistory(String changeid, Long userID, String prevStg, String curStg, String prevSts, String curSts, String operation) throws Exception{
		logger.log(Level.FINER, "updatechangestagestatusHistory() changeid::"+changeid+" uid::"+userID+" prevStg::"+prevStg+" curStg::"+curStg+" prevsts::"+prevSts+" cursts::"+curSts+" operation::"+operation);
		Long changeidL = null, prevStgL = null, curStgL = null, prevStsL = null, curStsL = null;
		// A null id stays null. Any other string must parse as a long, or NumberFormatException is
		// thrown.
		if(changeid!=null){
			changeidL = new Long(changeid);
		}
		if(prevStg!=null){
			prevStgL = new Long(prevStg);
		}
		if(curStg!=null){
			curStgL = new Long(curStg);
		}
		if(prevSts!=null){
			prevStsL = new Long(prevSts);
		}
		if(curSts!=null){
			curStsL = new Long(curSts);
		}
		updateChangeStageStatusHistory(changeidL, userID, prevStgL, curStgL, prevStsL, curStsL, operation);
	}
	
        /**
	 * This method is used to update change stage and status history.
	 * @param Long changeid
	 * @param Long userID
	 * @param Long prevStgId
	 * @param Long curStgId 
	 * @param Long prevStsId
	 * @param Long curStsId 
	 * @param String operation
	 */
	
        public void updateChangeStageStatusHistory(Long changeid, Long userID, Long prevStgId, Long curStgId, Long prevStsId, Long curStsId, String operation) throws Exception{
                cmQUtil.updateChangeStageStatusHistory(changeid, userID, prevStgId, curStgId, prevStsId, curStsId, operation);
	}

        /**
	 * This method is used to get the e-mail addresses of the users in the roles notified for a status.
	 * @param String wfId
	 * @param String changeID
	 * @param String stageID
	 * @param String statusID
	 * @return java.util.LinkedHashMap role id to (user id to address) map
	 */
	public LinkedHashMap getToAddress(String wfId, String changeID,String stageID, String statusID) throws Exception{
		logger.log(Level.FINER, "gettoaddress() changeid::"+changeID+" stageid::"+stageID+" statusid::"+statusID);
		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = new LinkedHashMap<Long, LinkedHashMap>();
		// Long.parseLong throws on a null or non-numeric wfId. When no roles are configured for
		// the status, an empty map is returned.
		DataObject dObj = cwfUtil.getRolesAssociatedWithStatus(Long.parseLong(wfId), statusID);
		String stageandstatusid = stageID+"_"+statusID;
		
		if(!dObj.isEmpty()){
			ArrayList<Long> notifyRoles = new ArrayList<Long>();
			Iterator<Row> iter = dObj.getRows("changewf_rolesconfigurations");
                        while(iter.hasNext()){
                               notifyRoles.add((Long) iter.next().get("ROLEID"));
                        }
			Criteria notCri = new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"),changeID,QueryConstants.EQUAL);
			notCri = notCri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"),notifyRoles.toArray(),QueryConstants.IN));
			// not-equal to null keeps only mappings that have a user
			Criteria includeOnlyUsers = new Criteria(Column.getColumn("ChangeRoleUserMapping","USERID") , null , QueryConstants.NOT_EQUAL);
	    		notCri = notCri.and(includeOnlyUsers);
			logger.log(Level.FINER, "gettoaddress() :: notcri : "+notCri);
			
			DataObject notDO = DataAccessUtil.getInstance().get("ChangeRoleUserMapping",notCri);
			// Every configured role gets an entry, even one with no mapped users. addCUsers later
			// calls put on roleToUserMap.get(roleId), so skipping a role here would make that call
			// throw a NullPointerException.
			for(int i=0;i<notifyRoles.size();i++){
				LinkedHashMap userToAddressMap = new LinkedHashMap();
				Long roleId = (Long)notifyRoles.get(i);
				// The rows fetched once above are filtered in memory per role, with no query for
				// each role.
				Iterator notItr = notDO.getRows("ChangeRoleUserMapping",new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"),roleId,QueryConstants.EQUAL));
				while(notItr.hasNext()){
					Row not = (Row)notItr.next();
					String toAddress = null;
					Long userId = (Long)not.get("USERID");
					toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");
					userToAddressMap.put(userId.toString(),toAddress);
				}
				roleToUserMap.put(roleId, userToAddressMap);
			}
			// The change's own manager, owner, requester and CAB approvers are merged into the
			// role map after the mapped users. The role entries must exist before this call.
			addCUsers(null, changeID, roleToUserMap, notifyRoles);
		}
		logger.log(Level.FINER, "gettoaddress() addresstable::"+roleToUserMap);
		return roleToUserMap;
	}

	/**
	 * This method is used to add the change's manager, owner, requester and CAB approvers to the role address map.
	 * @param DataObject chgDo
	 * @param String changeID
	 * @param LinkedHashMap roleToUserMap
	 * @param ArrayList notifyRoles
	 */
	private void addCUsers(DataObject chgDo, String changeID, LinkedHashMap<Long, LinkedHashMap> roleToUserMap, ArrayList<Long> notifyRoles) throws Exception{
		logger.log(Level.FINER, "addcusers() chgdo::"+chgDo+" changeid::"+changeID+" addresstable::"+roleToUserMap+" notifyRoles : "+notifyRoles);
		ReadOnlyMap<Long, String> idVsName = cmAdmin.getInstance().getRoleIdVsInternalName();
		Long chgIdL = new Long(changeID);
		// The chgDo argument is always replaced. The thread-local copy is used first, and the
		// query runs only when that is null.
		chgDo = getChangeDetailsFromThreadLocal(chgIdL);
		if(chgDo==null){
			chgDo = cmQUtil.getCmCoCrDO(chgIdL);
		}
		Row vals = chgDo.getRow("ChangeDetails");		
		for(int i=0;i<notifyRoles.size();i++){
		    Long userId = null;
		    Long notifyto = (Long)notifyRoles.get(i);
		    // Every notified role must have an internal name in idVsName, or this equals call
		    // throws. A role that matches none of the four names adds nobody.
		    if(idVsName.get(notifyto).equals("ChangeManager")){
                        userId = (Long)vals.get("CHANGEMANAGERID");
                    }
                    else if(idVsName.get(notifyto).equals("ChangeOwner")){
                        userId = (Long)vals.get("TECHNICIANID");
                    }
                    else if(idVsName.get(new Long(notifyto.longValue())).equals("ChangeRequester")){
                        userId = (Long)vals.get("INITIATORID");
                    }
                    else if(idVsName.get(notifyto).equals("CAB")) {
                        // For CAB, each approver on the change's approval levels is added by
                        // e-mail. Rows with no approver are skipped. userId stays null, so the
                        // block after the chain does nothing for this role.
                        SelectQuery sq2 = ChangeOldUIUtil.getInstance().getChangeToApprovalSql(false);
                        sq2.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVALID"));
                        sq2.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVERID"));
                        Criteria cri2 = new Criteria(Column.getColumn("Change_ApprovalLevel","EntityID"),changeID,QueryConstants.EQUAL);
                        sq2.setCriteria(cri2);
                        logger.log(Level.FINER, "getcusers() sql::"+RelationalAPI.getInstance().getSelectSQL(sq2));
                        DataObject dObj2 = DataAccessUtil.getInstance().get(sq2);
                        Iterator<Row> cabRows = dObj2.getRows("ApprovalDetails");
                        while(cabRows.hasNext()){
                                String toaddress = null;
                                Row cr = cabRows.next();
                                Long cabUsr = (Long)cr.get("APPROVERID");
                                if(cabUsr!=null){
                                        toaddress = ServiceDeskUtil.getInstance().getUserEMailID((Long)cr.get("APPROVERID"));
					LinkedHashMap innerMap = (LinkedHashMap)roleToUserMap.get(notifyto); 
					// Addresses are keyed by user id string. A user already listed under this role
					// gets their address overwritten, not duplicated.
					innerMap.put(cabUsr.toString(), toaddress);
				}			
                        }
		    }
		    if(userId!=null){
			String toaddress = notifFac.getNotifyToAddress(userId, "E-Mail");
			LinkedHashMap innerMap = (LinkedHashMap)roleToUserMap.get(notifyto); 
			innerMap.put(userId.toString(), toaddress);
                    }
		}
		return;
	}
	
	/**
	 * This method is used to update non login link details.
	 * @param Long changeID
	 * @param Long userID
	 * @param String authkey
	 */
	public void updateNonLoginKeyDetails(Long changeID, Long userID, String authkey) throws Exception{
		cmQUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
		return;
	}
        
	/**
	 * This method is used to do notify based on the workflow transition.
	 * @param String wfId
	 * @param String changeID
	 * @param String stageID
	 * @param String statusID
	 * @param String comments
	 * @param Long actionTakenBy
	 */
	public LinkedHashMap updateChangeStatusNotification(String wfId,String changeID, String stageID, String statusID, String comments,Long actionTakenBy) throws Exception{
                Long statusIDL = new Long(statusID);
                Long stageIDL = new Long(stageID);
                
                // getStatusId may return null for a stage without that status; equals then gives
                // false.
                boolean isCompl = statusIDL.equals(cmAdmin.getInstance().getStatusId(stageIDL,"Completed"));
                boolean isCncl = statusIDL.equals(cmAdmin.getInstance().getStatusId(stageIDL,"Canceled"));

                // Notification runs only when the change reaches the Close stage as Completed or
                // Canceled. The method always returns null.
                if(stageIDL.equals(cmAdmin.getInstance().getStageId("Close")) && (isCompl||isCncl)) {
                    notifySplUsersOnCompletion(new Long(changeID));
                    
                    ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(new Long(changeID), "Notify_Project_onChange_Closed_Cancelled_Rejected");
                }
		
                return null;
	}


        private void notifySplUsersOnCompletion(Long changeID) throws Exception {

            ArrayList clsTechUsers = new ArrayList();
            // When ChangeClosed notification is disabled, the list stays empty and no mail goes
            // out.
            if (nUtil.isNotificationEnabled("ChangeClosed")) {
                clsTechUsers = cmQUtil.getUsersToBeNotified("ChangeClosed");
            }

            if (clsTechUsers != null && clsTechUsers.size() != 0) {
                logger.log(Level.FINE, "addChange(): Notify Close Tech users " + Arrays.asList(clsTechUsers));
                DataObject changeDO = getChangeDetailsFromThreadLocal(changeID);
                cmUtil.notifyUsingTemplate(clsTechUsers, changeID, "ChangeClosed", changeDO, null);
            }
        }

        /**
	 * This method is used to get approved and unapproved change count sql based on individual and group level.
	 * @param Long userID
	 * @param String identifier
	 * @return SelectQueryImpl
	 */
	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID,String identifier) throws Exception{
		return cmQUtil.getApprovedUnApprovedCntSQL(userID, identifier);
	
	}
        
        /**
	 * This method is used to get criteria based on the user location(individual/group).
	 * @param String identifier
	 * @return Criteria
	 */
	public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier) throws Exception{
		return cmQUtil.getCritieriaForChangeIdsAssociatedWithUser(identifier);
	}
	
	/**
	 * This method is used to get the set of change ids associated with the user.
	 * @param Long userID
	 * @return java.util.HashSet
	 */
	public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception{
		return cmQUtil.getChangeIdsSetAssociatedWithUser(userID);
	}

        /**
	 * This method is used to get stage complete comments.
	 * @param String changeID
	 * @param String stageID
	 * @param Long userID
	 * @return java.util.LinkedHashMap
	 */
	public LinkedHashMap getStatusCommentsForStage(String changeID,String stageID,Long userID) throws Exception{
		try{
			logger.log(Level.FINER, "getstatuscommentsforstage() changeid::"+changeID+" stageid::"+stageID+" userID::"+userID);
			// A null or non-numeric changeID throws here. Any exception in this method is caught
			// below, and null is returned, so callers must handle null.
			Long changeIdL = Long.parseLong(changeID), stageIDL = null;
			if(stageID!=null){
				stageIDL = Long.parseLong(stageID);
			}
			DataObject dataObject = cmQUtil.getStatusCommentsDO(true, changeIdL, stageIDL);
			LinkedHashMap commentsMap = new LinkedHashMap();
			LinkedHashMap innerMap = new LinkedHashMap();
			// The same change and stage filter is applied again in memory to the rows fetched
			// above.
			Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments","CHANGEID"),changeID,QueryConstants.EQUAL);
			if(stageID!=null){
				cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments","WFSTAGEID"),stageID,QueryConstants.EQUAL));
			}
			logger.log(Level.FINER, "getstatuscommentsforstage() cri::"+cri);
			Iterator itr = dataObject.getRows("ChangeStatusComments",cri);
			int count = 0;
			while(itr.hasNext()){
				// count is a new key on every pass, so this lookup is always null and each row
				// gets its own inner map. Rows 0, 1 and 2 land under Integer keys 0, 1 and 2.
				// Without the reset, all keys would share one map holding only the last row's
				// values.
				if(commentsMap.get(count)==null){
					innerMap = new LinkedHashMap();
				}
				Row row = (Row)itr.next();
				if(row.get("COMMENTS")==null){
					innerMap.put("comments",null);
				}
				else{
					innerMap.put("comments",row.get("COMMENTS").toString());
				}
				Long statusid = (Long)row.get("WFSTATUSID");
				ReadOnlyMap statusmap = cmAdmin.getAllStatusDefinition();
                                Long stageid = (Long)row.get("WFSTAGEID");
                                innerMap.put("stageid",stageid);
                                // A status id missing from the definitions throws here, and the
                                // whole method returns null.
                                innerMap.put("statusname",statusmap.get(statusid).toString());
				innerMap.put("commentedby",ServiceDeskUtil.getInstance().getUserName((Long)row.get("COMMENTEDBY")));
				innerMap.put("commentedon",getTimeAsString(userID,(Long)row.get("COMMENTEDON")));
				commentsMap.put(count,innerMap);
				count++;
			}
			logger.log(Level.FINER, "getstatuscommentsforstage() map::"+commentsMap);
			return commentsMap;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
        /**
	 * This method is used to update status comments for a change.
	 * @param String changeID, String stageID,String statusID,String userID,String comments
	 */
	public void updateChangeStatusComments(String changeID, String stageID,String statusID,String userID,String comments) throws Exception{
		cmQUtil.updateStatusComments(changeID, stageID, statusID, userID, comments);
		return;
	}

}
