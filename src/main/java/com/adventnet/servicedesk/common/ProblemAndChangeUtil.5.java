package com.adventnet.servicedesk.common;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Shared helpers for the Problem and Change modules: owner assignment with its history and
 * notifications, field pick lists, and the field list for close rules.
 */
public class ProblemAndChangeUtil {
	private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());

	/**
	 * Returns false without changing anything when the new owner is not eligible for the record;
	 * returns true when nothing needs to change or the change was saved. A lower-case "change"
	 * module is refused with an exception when the change module is disabled, before any row is
	 * touched.
	 */
	public boolean assignOwner(Long problemId, Long ownerId, String module, DataObject dataObject) throws Exception {
		NotificationUtil.getInstance(); //NO I18N
		ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
		ChangeAdminUtil cmAdminUtil = ChangeAdminUtil.getInstance();
		DataObject dob=DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping",
                "USERID"), ownerId, 0));
		Iterator itr=dob.get("UserSiteMapping", "SITEID");
		ArrayList assocSites= new ArrayList();
		while(itr.hasNext()){
        	Object siteIdObj = itr.next();
        	// A user mapped to no site is stored as 0 so it compares equal to a record whose
        	// SITEID is null, which is also turned into 0 below.
        	if (siteIdObj == null) {
        		siteIdObj = 0L;
        	}
        	assocSites.add(siteIdObj); //NO I18N
        }
		Hashtable assocGroup = new Hashtable();
		assocGroup=QueueUtil.getInstance().getQueuesOfTech(ownerId);

	    boolean dissociateGroup=false;
		
		String mainTable = "Problem"; //NO I18N
		String columnName = "PROBLEMID"; //NO I18N
		if("change".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			mainTable = "ChangeDetails"; //NO I18N
			columnName = "CHANGEID"; //NO I18N
		}else if("change".equalsIgnoreCase(module)){ //NO I18N
			throw new Exception("License Error : change module is not enabled"); //NO I18N
		}

		Row probRow = dataObject.getRow(mainTable);
		
		Long prevId=null;
		Long siteId=null;
		Long groupId=null;
		
		// Changes keep their owner in TECHNICIANID and their group on the record itself; problems
		// keep the owner in OWNERID and the group in an optional ProblemToQueue row.
		if (module.equals("Change")) {
			prevId = (Long) probRow.get("TECHNICIANID");
			groupId = (Long) probRow.get("GROUPID");
		}
		else {
			if (dataObject.containsTable("ProblemToQueue")) {
				Row probQu = dataObject.getRow("ProblemToQueue");
				groupId = (Long)probQu.get("QUEUEID");
			}
			prevId = (Long) probRow.get("OWNERID");
		}
		siteId=(Long)probRow.get("SITEID");
		if(siteId==null){
			siteId=0L;
		}
		// Reassigning the same owner writes no history and sends nothing. A null owner replacing a
		// null owner still falls through and records a history entry.
		if (ownerId != null && prevId != null && prevId.equals(ownerId)) {
			return true;
		}

		if (module.equals("Change") || module.equals("Problem")) {
		    // A group id of 0 counts as no group. If the new owner is not in the record's group, a
		    // change is refused, but a problem is kept and loses its group further down.
		    if (((groupId != null) && (groupId != 0) && !assocGroup.keySet().contains(groupId))) {
		        if ("Change".equals(module)) {
		            return false;
		        } else {
		            logger.log(Level.INFO, "dissociateGroup is true "+module);
		        	dissociateGroup=true;
		        }
		    } else {
				logger.log(Level.INFO, "dissociateGroup is alse "+module);
		        dissociateGroup=false;
		    }
		    // With sites enabled the owner must be mapped to the record's site; for example, a
		    // record on site 0 needs the owner to have a null or 0 site mapping.
		    if (ServiceDeskUtil.getInstance().isSiteEnabled() && !assocSites.contains(siteId)){
		    	return false;
		    }
		}
		
		if (module.equals("Change")) {
			probRow.set("TECHNICIANID", ownerId);
		}
		else {
			probRow.set("OWNERID", ownerId);
			probRow.set("UPDATEDTIME", System.currentTimeMillis());
			// The ProblemToQueue row is removed in the same DataObject so the group removal is
			// saved together with the new owner.
			if(dissociateGroup){
				logger.log(Level.INFO, "dissociateGroup is true and updating. ");
				if (dataObject.containsTable("ProblemToQueue")) {
			    	Row probQueueRow = dataObject.getRow("ProblemToQueue");
			    	dataObject.deleteRow(probQueueRow);
			    }
		    }
		}
		dataObject.updateRow(probRow);
		
		String prevIdStr = "";
		if (prevId != null) {
			prevIdStr = prevId.toString();
		}
		// The history row is added before its diff rows because each diff row points to its
		// HISTORYID.
		Row historyRow = createHistoryRow(problemId,  HdServiceDeskUtil.getInstance().getUserId(), "edit", module);
		dataObject.addRow(historyRow);

		// The diff is always logged under OWNERID, also for changes. A cleared owner is shown as
		// "None" and a missing previous owner as an empty string.
		if(ownerId == null){
			dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "OWNERID", prevIdStr ,"None", module)); //NO I18N
		}else{
			dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "OWNERID", prevIdStr ,ownerId.toString(), module)); //NO I18N
		}
		
		// All pending row edits are saved here at once; the returned object replaces the local one
		// so later template filling sees the saved state.
		dataObject = ResourcesUtil.getInstance().update(dataObject);
		
		if (module.equals("Change")) {
			// The cached change details are reset because the owner was just changed.
			cmUtil.resetChangeDetailsInThreadLocal();
			HashMap<Long,ArrayList> addedUsers = new HashMap<Long, ArrayList>();
			HashMap<Long,ArrayList> delUsers = new HashMap<Long, ArrayList>();
			ArrayList<Long> removedUsers = new ArrayList<Long> ();
			ArrayList user = new ArrayList ();
			user.add(ownerId);
			Long coID = cmAdminUtil.getRoleID("ChangeOwner"); //NO I18n
			// The previous owner is only removed from the ChangeOwner role when one existed; the
			// new owner is always added, even when null.
			if (prevId != null) {
				removedUsers.add(prevId);
				delUsers.put(coID, removedUsers);
			}
			addedUsers.put(coID, user);
			cmUtil.notifyRoles(addedUsers, problemId);
			if (!removedUsers.isEmpty()) {
				cmUtil.deleteNonLoginKeys(problemId, removedUsers);
				cmUtil.notifyRemovedUsers(delUsers, problemId);
			}
			boolean isStageUpdate = false;
		    boolean isStatusUpdate = false;
		    ChangeOldUIUtil.getInstance().executeWorkflowFromUI(problemId, null, isStatusUpdate, isStageUpdate, null);
			// Changes return here, so they never reach the problem notifications below.
			return true;
		}
		
		// No assignment notification is sent when the owner is cleared.
		if (ownerId != null) {
			assignOwnerNotification(problemId, ownerId, module, dataObject);
		}
		return true;
	}


	/**
	 * The request is not used; this only forwards to the overload without it.
	 */
	public void assignOwnerNotification(Long problemId, Long ownerId, HttpServletRequest request, String module, DataObject dataObject) throws Exception {
			assignOwnerNotification(problemId, ownerId, module, dataObject);
	}
		
	/**
	 * Sends the e-mail and the SMS variant of the assigned notification to the owner, each only if
	 * that type is enabled and the owner has an address for it.
	 */
	public void assignOwnerNotification(Long problemId, Long ownerId, String module, DataObject dataObject) throws Exception {
		
		NotificationUtil nUtil= NotificationUtil.getInstance(); //NO I18N
		ArrayList notTypes = new ArrayList();
		notTypes.add("ProblemAssigned"); //NO I18N
		notTypes.add("ProblemAssigned_SMS"); //NO I18N
		String notInd="PR_NOT_TECH"; //NO I18N
		ArrayList replaceList = nUtil.getReplaceListForProblem();
		
		if (module.equals("Change")) {
			notTypes = new ArrayList();
			notTypes.add("ChangeAssigned"); //NO I18N
			notTypes.add("ChangeAssigned_SMS"); //NO I18N
			notInd="CH_NOT_TECH"; //NO I18N
			replaceList = nUtil.getReplaceListForChange();
		}
		ResourcesUtil.getInstance().update(dataObject);
	
		
		for (int count=0; count< notTypes.size(); count++) {
			String notType = (String) notTypes.get(count);
			if (nUtil.isNotificationEnabled(notType)) {
				DataObject notDO = nUtil.getNotificationDetails(notType);
				Row notRow = notDO.getRow("NotificationContent"); //NO I18N
				
				String toId = null;
				String type = "E-Mail"; //NO I18N
				
				// A type ending in _SMS is sent as SMS to the owner's SMS address; every other
				// type goes by e-mail.
				if (notType.indexOf("_SMS")>0) { //NO I18N
					toId = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"SMS"); //NO I18N
					type = "SMS"; //NO I18N
				}
				else {
					toId = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail"); //NO I18N
				}

				//sending notification to owner on problem assigned					
					logger.log(Level.INFO, "In problem sent notifictaion and notType is {0}", notType);
					
					// An owner with no address for this channel is skipped without a log entry.
					if (toId != null && !toId.equals("")) {
						
						String title = (String)notRow.get("SUBJECT");
						String subject = (String)notRow.get("CONTENT");
									
						title = nUtil.getReplacedString(title,dataObject,replaceList);
						title = replaceLink(title, problemId, module);
						subject = nUtil.getReplacedString(subject,dataObject,replaceList);
						subject = replaceLink(subject, problemId, module);
						
						HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
								
						// SMS sent by mail also needs the outgoing mail server. Returning here
						// ends the whole loop, so no later notification type is tried either.
						if(!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("E-Mail") || (type.equals("SMS") && hmp.get("smsMail").toString().equals("true")))){
							logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
							return;
						}
						sendNotification(problemId,toId,title,subject,new Long(1),null,notInd, module, type);
					}
			}
		}
		return;
	}

	public String replaceLink(String text, Long itemId, String module) throws Exception{
		
		logger.log(Level.INFO, "URL is===="+HdServiceDeskUtil.getInstance().getScheme());
		
		String url =  HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ProblemDetails.cc?PROBLEMID=";
		String toReplace = "ProblemLink";
		
		if ("Change".equals(module)) {
			url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ChangeDetails.do?CHANGEID=";
			toReplace = "ChangeLink";
		} 
		
		url = url+itemId+"&PORTALID="+MDHThreadLocal.getHelpdesk();
		// The dollar sign is escaped because replaceAll reads its first argument as a regular
		// expression.
		text = text.replaceAll("\\$"+toReplace, url);
		
		return text;
		
	}
	
	/**
	 * Returns the options for a field from the request attribute "list". For a field name not
	 * handled here, this is whatever that attribute already held, or null.
	 */
	public ArrayList getDropDownFor(String fieldName, String module, HttpServletRequest request, String value) throws Exception{
		ArrayList fields = new ArrayList();
		
		Long valAsLong = null;

		// UDF_CHAR fields hold text pick list values, so only other fields parse the value as an
		// id. Null, empty and "-" mean no current value; any other non-numeric value throws
		// NumberFormatException.
		if (value != null && !value.equals("") && !value.equals("-") && fieldName.indexOf("UDF_CHAR")<0) {
			valAsLong = new Long(value);
		}
		
		if (fieldName.equals("STATUSID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("STAGEID")) {
			HdServiceDeskUtil.getAsArrayList(SDUtil.stageDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("IMPACTID")) {
			HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("PRIORITYID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("CATEGORYID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("SUBCATEGORYID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("ITEMID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("LEVELID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("MODEID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("SERVICEID")) {
			HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(null, Boolean.TRUE.booleanValue()), request,"list");
		}
		else if (fieldName.equals("OWNERID") || fieldName.equals("TECHNICIANID")) {
			HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(), request,"list");
		}
		else if (fieldName.equals("URGENCYID")) {
			HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(), request,"list");
		}else if(fieldName.equals("CHANGETYPEID")){
			ChangeAdminUtil.getInstance();
			HdServiceDeskUtil.getAsArrayList(ChangeAdminUtil.getAllChangeTypeDefinition(), request,"list");
		}
		else if (fieldName.indexOf("UDF_CHAR")>=0) {
			DataObject obj = getColumnAliases(module+"_Fields");
			Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),fieldName,0);
			Iterator vals = obj.getRows("UDF_PickListValues", crit);
			while (vals.hasNext()) {
				Row vl = (Row)vals.next();
				CommonListForm listForm = new CommonListForm();
				// A pick list entry uses its text both as shown name and as id.
				listForm.setName((String)vl.get("VALUE"));
				listForm.setId((String)vl.get("VALUE"));
				fields.add(listForm);
			}
			request.setAttribute("list",fields);
		}
		
		fields = (ArrayList)request.getAttribute("list");
		return fields;
	}
	
	
	/**
	 * Maps each key to {table, display label, client-side onclick}. LinkedHashMap keeps the
	 * insertion order, which is the order the fields are listed in.
	 */
	public LinkedHashMap getFieldsForCloseSetUp(String module, String from, HttpServletRequest request) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(request);
		LinkedHashMap fields = new LinkedHashMap();	
		
		String tableName = "Problem";
		String assMapTable = "ProblemToAsset";
		String servMapTable = "ProblemToService";
		
		if ("Change".equals(module)) {
			tableName = "ChangeDetails";
			assMapTable = "ChangeToCI";
			servMapTable = "ChangeToService";
		} 
		
		// Problem keys are lower-case names and change keys are column names, so the same field
		// has different keys per module. A module other than these two gets only its UDF fields.
		if("Problem".equals(module)) {			
			fields.put("resolution",new String[] {"ProblemResolution",bnd.getString("sdp.problem.resolutiontab"),"changeCheckboxSelection('resolution')"});
			fields.put("root_cause",new String[] {"RootCause",bnd.getString("sdp.problem.rootcause"),"changeCheckboxSelection('root_cause')"});
			// The onclick arguments tie category, subcategory and item together: the first array
			// lists the fields this one depends on, the second the fields that depend on it.
			fields.put("category",new String[] {tableName,bnd.getString("sdp.requests.common.category"),"changeCheckboxSelection('category', null, new Array('item', 'subcategory'))"});
			fields.put("subcategory",new String[] {tableName,bnd.getString("sdp.common.subcategory"),"changeCheckboxSelection('subcategory', new Array('category'), new Array('item'))"});
			fields.put("item",new String[] {tableName,bnd.getString("sdp.common.item"),"changeCheckboxSelection('item', new Array('category', 'subcategory'))"});
			fields.put("urgency",new String[] {tableName,bnd.getString("sdp.itil.common.urgency"),"changeCheckboxSelection('urgency')"});
			fields.put("priority",new String[] {tableName,bnd.getString("sdp.requests.common.priority"),"changeCheckboxSelection('priority')"});//priority
			fields.put("impact",new String[] {tableName,bnd.getString("sdp.problem.impact"),"changeCheckboxSelection('impact')"});//impact
			fields.put("affected_service", new String[] {servMapTable,bnd.getString("sdp.itil.common.serviceaffected"),"changeCheckboxSelection('affected_service')"});
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				fields.put("associated_asset", new String[] {assMapTable,bnd.getString("sdp.header.asset"),"changeCheckboxSelection('associated_asset')"});
			}
			// Task and worklog checks only make sense when closing, so other callers do not get
			// them.
			if ("Close".equals(from)) {
				fields.put("tasks", new String[] {"TaskDetails",bnd.getString("sdp.admin.common.close.rule.completetasks"),"changeCheckboxSelection('tasks')"});
				fields.put("worklog", new String[] {"ChargesTable",bnd.getString("sdp.admin.common.close.rule.worklognotadded"),"changeCheckboxSelection('worklog')"});
			}
		}
		
		if("Change".equals(module)) {			
			fields.put("REVIEW",new String[] {"ChangeResolution",bnd.getString("sdp.change.review"),"changeCheckboxSelection('REVIEW')"});
			fields.put("ROLLOUTPLAN",new String[] {"ChangeResolution",bnd.getString("sdp.change.rollout"),"changeCheckboxSelection('ROLLOUTPLAN')"});
			fields.put("BACKOUTPLAN",new String[] {"ChangeResolution",bnd.getString("sdp.change.backout"),"changeCheckboxSelection('BACKOUTPLAN')"});
			fields.put("CHANGETYPEID",new String[] {tableName,bnd.getString("sdp.home.globalview.changetype"),"changeCheckboxSelection('CHANGETYPEID')"});
			fields.put("CATEGORYID",new String[] {tableName,bnd.getString("sdp.requests.common.category"),"changeCheckboxSelection('CATEGORYID', null, new Array('ITEMID', 'SUBCATEGORYID'))"});
			fields.put("SUBCATEGORYID",new String[] {tableName,bnd.getString("sdp.common.subcategory"),"changeCheckboxSelection('SUBCATEGORYID', new Array('CATEGORYID'), new Array('ITEMID'))"});
			fields.put("ITEMID",new String[] {tableName,bnd.getString("sdp.common.item"),"changeCheckboxSelection('ITEMID', new Array('CATEGORYID', 'SUBCATEGORYID'))"});
			fields.put("URGENCYID",new String[] {tableName,bnd.getString("sdp.itil.common.urgency"),"changeCheckboxSelection('URGENCYID')"});
			fields.put("PRIORITYID",new String[] {tableName,bnd.getString("sdp.requests.common.priority"),"changeCheckboxSelection('PRIORITYID')"});//priority
			fields.put("IMPACTID",new String[] {tableName,bnd.getString("sdp.problem.impact"),"changeCheckboxSelection('IMPACTID')"});//impact
			fields.put("SERVICEID",new String[] {servMapTable,bnd.getString("sdp.itil.common.serviceaffected"),"changeCheckboxSelection('SERVICEID')"});
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				fields.put("ASSETID",new String[] {assMapTable,bnd.getString("sdp.header.asset"),"changeCheckboxSelection('ASSETID')"});
			}
			if ("Close".equals(from)) {
				fields.put("TASKS",new String[] {"TaskDetails",bnd.getString("sdp.admin.common.close.rule.completetasks"),"changeCheckboxSelection('TASKS')"});
				fields.put("WORKLOG",new String[] {"ChargesTable",bnd.getString("sdp.admin.common.close.rule.worklognotadded"),"changeCheckboxSelection('WORKLOG')"});
			}
		}

		HashMap map =getInstance().getUDFFieldNames(module);
		Iterator keys = map.keySet().iterator();
		
		// UDF fields come last. A UDF key equal to a built-in key replaces its value but keeps the
		// built-in's position.
		while (keys.hasNext()) {
			String key = (String)keys.next();
			fields.put(key,new String[] {module+"_Fields",(String)map.get(key),"changeCheckboxSelection('"+key+"')"});
		}
		return fields;
	}
	
	/**
	 * Builds the resource bundle from the request and forwards to the bundle-based overload.
	 */
	public ArrayList checkManFields(String module, DataObject doab, HttpServletRequest request) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(request);
		 return checkManFields(module,doab,bnd);
	}
		
}
