package com.adventnet.servicedesk.change;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

// Thread-local helpers for change details, down-time and roles, and the notification
// routines that send mails to change users.
public class ChangeManagementUtil {

	private static Logger logger           = Logger.getLogger(ChangeManagementUtil.class.getName());
	
	private ProblemAndChangeUtil pcUtil=null;
	
	public static NotificationUtil                nUtil                = null;
	public static NotificationStringParser        nParser              = null;
	
	/**
	 * Every helper here shares this one per-thread map under fixed keys: "ChangeDescriptionIDs",
	 * "ChangeDownTimeDetails", "ROLEIDS_<user>_<change>", "PreApp" and "CloseMandFields". Values
	 * stay on the thread until they are reset or overwritten.
	 */
	public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal();
	
	public static CMQueryUtil cmQUtil             = null;
	
	/**
	 * Reads the change's descriptive fields through the v3 API as userId and maps each field's
	 * column-style key to its id. The map is returned and also replaces any earlier
	 * "ChangeDescriptionIDs" entry on this thread.
	 */
	public HashMap setChangeDescriptionIdsInThreadLocal(Long changeId, Long userId) throws Exception {
		String urlPath = new StringBuilder().append("/changes/").append(changeId).append("/").append("descriptive_fields").toString();
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_descriptive_field", null, EntityOperation.GET, null, navInfo, null, true, userId, false, null);
		JSONObject allPlans = apiRequest.result.getResultJSON(EntityOperation.GET);
		JSONArray planArray = allPlans.getJSONArray("descriptive_fields");
		HashMap ids = new HashMap();
		for (int i = 0; i < planArray.length(); i++) {
			JSONObject planObject = planArray.getJSONObject(i);
			String planName = planObject.getString("name");
			String value = null;
			switch (planName) {
			case "impact_details":
				value = "IMPACTDESC";
				break;
			case "roll_out_plan":
				value = "ROLLOUTPLAN";
				break;
			case "back_out_plan":
				value = "BACKOUTPLAN";
				break;
			case "checklist":
				value = "CHECKLIST";
				break;
			case "review_details":
				value = "REVIEW";
				break;
			default:
				break;
			}
			ids.put(value, planObject.getString("id"));
		}
		HashMap hMapLcl = (HashMap) ChangeManagementUtil.thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			ChangeManagementUtil.thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ChangeDescriptionIDs", ids);
		return ids;
	}
	
	
	/**
	 * The cached DO is not keyed by changeId. A DO cached for one change is returned for any other
	 * change on the same thread, so callers reset it between changes. A cache miss loads the DO
	 * and caches it.
	 */
	public DataObject getChangeDownTimeDetailsFromThreadLocal(Long changeId) throws Exception {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl != null) {
			DataObject chgDO = (DataObject)hMapLcl.get("ChangeDownTimeDetails");
			if (chgDO != null) {
				return chgDO;
			}
			return setChangeDownTimeDetailsInThreadLocal(null, changeId);
		}
		return setChangeDownTimeDetailsInThreadLocal(null, changeId);
	}
	
	/**
	 * A null chgDO is loaded for changeId. A DO that is passed in is cached as given, replacing
	 * any earlier one.
	 */
	public DataObject setChangeDownTimeDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception {
		if (chgDO == null) {
			chgDO = cmQUtil.getDownTimeDO(changeId);
		}
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ChangeDownTimeDetails", chgDO);
		return chgDO;
	}
	
	public void resetChangeDownTimeDetailsInThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl ==null) {
			return;
		}
		if (hMapLcl.get("ChangeDownTimeDetails") != null) {
			hMapLcl.put("ChangeDownTimeDetails",null);
		}
	}
	
	/**
	 * Roles are cached per user and change pair, e.g. "ROLEIDS_5_12". Null means nothing is
	 * cached, or null was stored.
	 */
	public List getUsersRoleFromThreadLocal(String userId, String changeId) {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl != null) {
			return (List)hMapLcl.get("ROLEIDS_"+userId+"_"+changeId);
		}
		return null;
	}
	
	public void setUsersRolesInThreadLocal(String userId, String changeId, List roleIds) {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ROLEIDS_"+userId+"_"+changeId,roleIds);
		
	}
	
	/**
	 * The PreApp flag counts as set while any non-null object is stored. Reset stores null rather
	 * than removing the key, so the getter returns null in both cases.
	 */
	private void setPreAppFlagInThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("PreApp", new Object());
	}
	
	private void resetPreAppFlagInThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("PreApp", null);
	}
	
	private Object getPreAppFlagFromThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl != null) {
			Object result = (Object)hMapLcl.get("PreApp");
			return result;
		}
		return null;
	}
	
	/**
	 * Unlike the other getters, this one neither checks nor creates the map. It may only be called
	 * on a thread where a thread-local setter has run first.
	 */
	public JSONObject getCloseMandFieldsFromThreadLocal() throws Exception {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		return (JSONObject)hMapLcl.get("CloseMandFields"); 
	}
	
	public void setCloseMandFieldsInThreadLocal(JSONObject closeMandFields) throws Exception {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("CloseMandFields", closeMandFields);
	}
	
	public void resetCloseMandFieldsInThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl ==null) {
			return;
		}
		if (hMapLcl.get("CloseMandFields") != null) {
			hMapLcl.put("CloseMandFields",null);
		}
	}
	
	/**
	 * Deletes non-login keys only for users in delList who still play no part in the change. A
	 * part means a direct role mapping, membership of a mapped group's queue, being technician,
	 * change manager or initiator, or sitting on the CAB. Example: delList [5, 7] where 7 is
	 * change manager deletes keys for 5 only.
	 */
	public void deleteNonLoginKeys(Long changeId,ArrayList delList)throws Exception{
		logger.log(Level.FINER, "deletenonloginkeys() changeid::"+changeId+" dellist::"+delList);
		ArrayList<Long> playingUsrs = new ArrayList<Long>();
		DataObject dObj=cmQUtil.getChangeRoleUserMappingDO(changeId);
		Iterator<Row>rows=dObj.getRows("ChangeRoleUserMapping");
		while(rows.hasNext()){
			Row entry=rows.next();
			Long uId=(Long)entry.get("USERID");
			if(uId!=null){
				playingUsrs.add(uId);
			}
			else{
				Long gId=(Long)entry.get("GROUPID");
				if(gId!=null){
					// A group mapping counts every technician of that queue as playing.
					Set<Long> userSet=HdServiceDeskUtil.getInstance().getQueueTechnicians(gId.toString()).keySet();
					playingUsrs.addAll(userSet);
				}
			}
		}
		
		DataObject obj = getChangeDetailsFromThreadLocal(changeId);
		
		Row data=obj.getRow("ChangeDetails");
		// These ids can be null. Adding null only affects the contains check below, and delList
		// holds user ids.
		playingUsrs.add((Long)data.get("TECHNICIANID"));
		playingUsrs.add((Long)data.get("CHANGEMANAGERID"));
		playingUsrs.add((Long)data.get("INITIATORID"));
		HashMap cabMap = getChangeCABUsers(changeId);
		ArrayList cab = (ArrayList)cabMap.get(ChangeAdminUtil.getInstance().getRoleID("CAB"));
		if(cab != null) {
			Iterator cabIterator = cab.iterator();
			while(cabIterator.hasNext()) {
				// Each CAB entry is a list whose first element is the user id.
				ArrayList temp = (ArrayList)cabIterator.next();
				playingUsrs.add((Long)temp.get(0));
			}
		}
		logger.log(Level.FINER, "Playing Users "+playingUsrs+" Users to be deleted "+delList);
		Iterator<Long> ir=delList.iterator();
		ArrayList usersToBeDeleted=new ArrayList();
		while(ir.hasNext()){
			Long uId=ir.next();
			if(!playingUsrs.contains(uId)){
				usersToBeDeleted.add(uId);
			}
		}
		logger.log(Level.FINER, "deletenonloginkeys() userstobedeleted::"+usersToBeDeleted);
		if(!usersToBeDeleted.isEmpty()){
			cmQUtil.deleteNonLoginKeys(changeId, usersToBeDeleted);
		}
	}
	
	public void notifyRoles(HashMap<Long,ArrayList> roles,Long changeId){
		DataObject changeDO=null;
		notifyRoles(roles, changeId, changeDO);
	}
	
	/**
	 * Sends the assignment notice by mail and SMS under indicator CH_NOT_TECH.
	 */
	public void notifyRoles(HashMap<Long,ArrayList> roles,Long changeId,DataObject changeDO){
		
		ArrayList notTypes = new ArrayList();
		notTypes.add("ChangeAssigned");
		notTypes.add("ChangeAssigned_SMS");
		String notInd  = "CH_NOT_TECH";		
		notifyRoles(changeId, changeDO, roles, notTypes, notInd);
	}
	public void notifyRemovedUsers(HashMap<Long,ArrayList> roles,Long changeId){
		DataObject changeDO=null;
		notifyRemovedUsers(roles, changeId, changeDO);
	}
	
	/**
	 * Sends the role-removal notice by mail only.
	 */
	public void notifyRemovedUsers(HashMap<Long,ArrayList> roles,Long changeId,DataObject chgDO) {
		ArrayList notTypes = new ArrayList();
		notTypes.add("ChangeRoleRemoval");
		String notInd = "CH_NOT_REMOVAL_TECH";
		notifyRoles(changeId, chgDO, roles, notTypes, notInd);
	}
	
	public void notifyRoles(Long changeId, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) {
		DataObject changeDO=null;
		notifyRoles(changeId, changeDO, roles, notTypes, notInd);
	}

	/**
	 * For each enabled notification type, sends per role. Without a non-login link, the addresses
	 * of all a role's users are joined with commas and sent once. With one, each user gets their
	 * own mail, because the link is per user. Exceptions are logged and swallowed.
	 */
	public void notifyRoles(Long changeId, DataObject chgDO, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) {
		logger.log(Level.FINER, "notifyroles() roles::"+roles+" changeid::"+changeId);
		try{
			
			
			if(!roles.isEmpty()){
				if(chgDO == null) chgDO = CMSubmission.getInstance().getChangeDO(changeId);
				nUtil.getReplaceListForChange(); 
				boolean hasNonLogin = false;
				for(int count = 0 ; count < notTypes.size() ; count++) {
			
					String notType = (String) notTypes.get(count);
					if(nUtil.isNotificationEnabled(notType)){
						String subjectOrg=nParser.getSubjectConfiguration(notType);
						String content=nParser.getContentConfiguration(notType);
						// The non-login check runs on the raw templates, before any placeholders
						// are replaced.
						hasNonLogin = verifyNonLoginLink(subjectOrg,content);
						subjectOrg = nUtil.getReplacedString(subjectOrg,chgDO,nUtil.getReplaceListForChange());
						content = getReplacedString(content,chgDO,nUtil.getReplaceListForChange(),null);
						Iterator<Long> it=roles.keySet().iterator();
						while(it.hasNext()){
							String type = "E-Mail";
							Long role=it.next();
							String roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(role);
							logger.log(Level.FINER, "notifyroles() rolename::"+roleName);
							// $RoleName is filled per role, so each role gets its own subject.
							String subject = replaceVariable(subjectOrg, "$RoleName", roleName);
							ArrayList<Long> users=roles.get(role);
							String to=null;
							String toAddresses="";
							Hashtable notifDetails=null;
							for(int i=0;i<users.size();i++){
								Long usrId= users.get(i);
								logger.log(Level.FINER, "notifyroles() userid::"+usrId);
								if(notType.indexOf("_SMS")>0){
									type = "SMS";
								}
								to = NotificationFactory.getInstance().getNotifyToAddress(usrId,type);
								if(to != null && !to.equals("") && !hasNonLogin){
									if(toAddresses.equals("")){
										toAddresses = to;
									}
									else{
										toAddresses = toAddresses+","+to;
									}
								}
								// Example: role users a, b, c all have addresses and there is no
								// non-login link. A single send to "a,b,c" happens at i = 2. With
								// a non-login link there are three sends, one per user. A user
								// without an address is skipped in either case.
								if((hasNonLogin && to !=null && !to.equals("") ) || (i==users.size()-1 && !toAddresses.equals(""))){
									if(!hasNonLogin){
										to=toAddresses;
									}
									notifDetails= replaceLink(subject,content,usrId,changeId);
									// With outgoing mail configured, any type is sent. Without it,
									// SMS is sent only if the SMS gateway is configured, and
									// E-Mail is never sent.
									if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() || (!type.equals("E-Mail") && (!type.equals("SMS") || SmsConfigUtil.getInstance().isSMSGatewayConfigured()))){
										pcUtil.sendNotification(changeId,to,(String)notifDetails.get("subject"),(String)notifDetails.get("content"),new Long("1"),null,notInd,"Change",type);
									}
									else{
										logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
										// This break ends only the current role's user loop. The
										// remaining roles and types are still tried.
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while notifying Roles "+roles,e);
			e.printStackTrace();
		}
	}

	public HashMap<Long, Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName,DataObject chgDO,HashMap<String, String> additionParam) throws Exception {
			return notifyUsingTemplate(users,changeId,notifTpltName,chgDO,additionParam,false);
	}
	/**
	 * Change_SLA is sent even when its template is disabled. Returns a user-to-notification-id map
	 * only when sync is true and null otherwise. sync must not be null, since it is unboxed at the
	 * end.
	 */
	public HashMap<Long, Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName,DataObject chgDO,HashMap<String, String> additionParam,Boolean sync) throws Exception {
			
		logger.log(Level.INFO, "ChangeManagementUtil.notifyusingtemplate() :: users : "+users+" changeid : "+changeId+" notiftpltname : "+notifTpltName);//No I18N
		logger.log(Level.FINE, "ChangeManagementUtil.notifyusingtemplate() :: chgDO : "+chgDO);//No I18N
		HashMap<Long, Long> notIds = new HashMap<Long, Long>();
		
		try{
			if(notifTpltName.equalsIgnoreCase("Change_SLA") == false && nUtil.isNotificationEnabled(notifTpltName) == false) {
				
				logger.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: notification template "+notifTpltName+" is not enabled");//No I18N
				
			}
			else{
					
				
				String subjectOrg = nParser.getSubjectConfiguration(notifTpltName);
				String content = nParser.getContentConfiguration(notifTpltName);
				if(null != additionParam){
					Set<String>keys = additionParam.keySet();
					// Caller keys are replaced literally, every occurrence, before the standard
					// change placeholders.
					for(String key : keys){
						String value = additionParam.get(key);
						subjectOrg = subjectOrg.replace(key, value);
						content = content.replace(key, value);
			
					}
				}
				
				subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());
				content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
				logger.log(Level.INFO,"ChangeManagementUtil.notifyusingtemplate() ::  Parsed <<SUBJECT>>"+subjectOrg+"<<CONTENT>>"+content);//No I18N
				DataObject notDO = nUtil.getNotificationDetails(notifTpltName);
				Row notRow = notDO.getRow("NotificationContent");
				Object escid = notRow.get("ESCALATETOID");
				// When the template has an escalate-to id, the users configured for it replace the
				// passed list entirely.
				if(escid != null){
					if(users==null){
						users = new ArrayList<Long>();
					}
					SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));	//No I18N
					sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));	//No I18N
					Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);	//No I18N
					sqlimpl.setCriteria(escCrit);
					DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
					Iterator<Row> iter = escDo.getRows("EscalateToN");	//No I18N
					int sz = escDo.size("EscalateToN");
					users = new ArrayList<Long>(sz);
					int i = 0;
					while(iter.hasNext()){
						Row escRow = iter.next();
						Long ownerId = (Long)escRow.get("USERID");
						users.add(ownerId);
						i++;
					}
				}
				String type = "E-Mail";
				String to = null;
				for(int i = 0;i < users.size();i ++){

					Long usrId= users.get(i);
					// Each user is entered with null first. A user without an address, or whose
					// send failed, keeps null.
					notIds.put(usrId, null);
					// "_SMS" anywhere after the first character selects SMS addressing and type.
					if(notifTpltName.indexOf("_SMS")>0){
						to = NotificationFactory.getInstance().getNotifyToAddress(usrId,"SMS");
						type = "SMS";
					}
					else{
						to = NotificationFactory.getInstance().getNotifyToAddress(usrId,"E-Mail");
					}
					if(to != null && !to.equals("")){
						Hashtable notifDetails= replaceLink(subjectOrg,content,usrId,changeId);
						String notInd = "CH_NOT_TECH";
						HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
						// Without outgoing mail, SMS is still sent unless the "smsMail" setting is
						// "true".
						if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() || (!type.equals("E-Mail") && (!type.equals("SMS") || !hmp.get("smsMail").toString().equals("true")))){
							Long notId = null;
							try{
								notId = pcUtil.sendNotification(changeId,to,(String)notifDetails.get("subject"),(String)notifDetails.get("content"),new Long("1"),null,notInd,"Change",type,sync);
							}catch(Exception e){
								logger.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID "+usrId+" for Change "+changeId+" with subject"+subjectOrg+" : "+e.getMessage());
								e.printStackTrace();
							}
							notIds.put(usrId, notId);
							logger.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: Mail sent to userID "+usrId+" for Change "+changeId+" with subject"+subjectOrg);
						}
						else{
							logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
							// Here the break stops all remaining users of this template.
							break;
						}
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID "+users+" for Change "+changeId+" : "+e.getMessage());
			// On an outer failure every listed user maps to null. This is the escalation list if
			// it replaced the passed one, and a null users list fails here.
			for(Long userId : users) {
				notIds.put(userId, null);
			}
		}
		if(sync){
			return notIds;
		}
		return null;
	}
	
	/**
	 * Recipients are deduplicated: ChangeApprover role holders, current-level approvers,
	 * technician, change manager and initiator. Change placeholders are filled first, then
	 * approval placeholders from apprDO. Only outgoing mail is checked before sending.
	 */
	public void notifyCABAction(Long changeId,DataObject apprDO){
		
		logger.log(Level.FINER, "notifycabaction() changeid::"+changeId+" apprdo::"+apprDO);
		try{
			HashSet<Long> users = new HashSet<Long>();
			
			ArrayList<String> roles = new ArrayList<String>();
			roles.add("ChangeApprover");
			HashSet<Long> approverIds = cmQUtil.getFilteredRoleIDs(changeId, roles);
			users.addAll(approverIds);
			DataObject cabDO = ChangeOldUIUtil.getInstance().getCurrentLevelApproversDO(changeId);
			Iterator roleItr1=cabDO.getRows("ApprovalDetails");
			while(roleItr1.hasNext()){
				Row useridRow = (Row)roleItr1.next();
				users.add((Long)useridRow.get("APPROVERID"));
			}
			DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
			Row details = chgDO.getRow("ChangeDetails");
			if(details.get("TECHNICIANID")!=null){
				users.add((Long)details.get("TECHNICIANID"));
			}
			if(details.get("CHANGEMANAGERID")!=null){
				users.add((Long)details.get("CHANGEMANAGERID"));
			}
			if(details.get("INITIATORID")!=null){
				users.add((Long)details.get("INITIATORID"));
			}
			logger.log(Level.INFO, "notifyCABAction():: List of users to be notified::"+users);
			if(!users.isEmpty()){
				String notInd="CH_NOT_TECH";
				nUtil.getReplaceListForChange(); 
				String notType = "ApproveAction_Change";
				if(nUtil.isNotificationEnabled(notType)){
					String subject=nParser.getSubjectConfiguration(notType);
					String content=nParser.getContentConfiguration(notType);
					subject = nUtil.getReplacedString(subject,chgDO,nUtil.getReplaceListForChange());
					content = getReplacedString(content,chgDO,nUtil.getReplaceListForChange(),null);
					subject = NotificationUtil.getInstance().getReplacedString(subject, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
					content = NotificationUtil.getInstance().getReplacedString(content, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
					Iterator<Long> it=users.iterator();
					while(it.hasNext()){
						String type = "E-Mail";
						Long usrId= it.next();
						String to = null;
						if(notType.indexOf("_SMS")>0){
							to = NotificationFactory.getInstance().getNotifyToAddress(usrId,"SMS");
							type = "SMS";
						}
						else{
							to = NotificationFactory.getInstance().getNotifyToAddress(usrId,"E-Mail");
						}
						if(to != null && !to.equals("")){
							Hashtable notifDetails = replaceLink(subject,content,usrId,changeId);
							if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
								pcUtil.sendNotification(changeId,to,(String)notifDetails.get("subject"),(String)notifDetails.get("content"),new Long("1"),null,notInd,"Change",type);
							}
							else{
								logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
								// The break stops all remaining recipients once outgoing mail is
								// found unconfigured.
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while notifying Roles on CAB Action ",e);
			e.printStackTrace();
		}
	}
	
}
