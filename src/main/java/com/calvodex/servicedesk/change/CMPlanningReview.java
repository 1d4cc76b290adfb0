/*
 * Links problems and incidents to a change and takes them off again, e-mailing the change's
 * technician (and, for incidents, the requesters) from a stored notification template once the
 * link or unlink has been made. It also builds the planning or review view of a change: it reads
 * the change and its descriptive fields through the internal v3 API and flattens them into a map
 * of keyed values, and it lists a descriptive field's attachments. Downtime, count and lookup
 * calls are passed straight to the query helpers. Every public method runs on the one instance
 * handed out by getInstance, whose constructor fills the shared helper fields that all the other
 * methods use.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state: each method works only on its arguments and the helper singletons
 * stored in the fields below.
 */
public class CMPlanningReview 
{
    /**
     * Set by the constructor, not at class load, so it stays null until getInstance has created
     * the instance once.
     */
    private static ChangeManagementUtil cmUtil = null;
    private static CMPlanningReview cmPlngRvw = null;
    private static Logger logger = Logger.getLogger(CMPlanningReview.class.getName());
    /**
     * The only helper kept per instance; because there is one instance, it is in effect shared
     * like the static ones.
     */
    private ProblemAndChangeUtil pcUtil = null;
    /**
     * Public and static, so other code can read these helpers, but they stay null until the first
     * getInstance call runs the constructor.
     */
    public static NotificationUtil nUtil = null;
    public static CMQueryUtil cmQUtil = null;
    public static CMCrossQueryUtil cmCQUtil = null;
    public static WorkOrderUtil woUtil = null;
    
    /**
     * Private so that instances come only from getInstance; fetches each helper's own singleton
     * and stores it in the fields, and any exception from those lookups propagates out of
     * getInstance.
     */
    private CMPlanningReview() throws Exception
    {
        cmUtil = ChangeManagementUtil.getInstance();
        cmQUtil = CMQueryUtil.getInstance();
        cmCQUtil = CMCrossQueryUtil.getInstance();
        pcUtil = ProblemAndChangeUtil.getInstance();
        nUtil = NotificationUtil.getInstance();
        woUtil = WorkOrderUtil.getInstance();
    }
    
    /**
     * Builds the instance on the first call and returns that same object on every later call;
     * there is no locking around the null check.
     */
    public static CMPlanningReview getInstance() throws Exception {
        logger.entering("ChangeManagementUtil", "getInstance()");
        if (cmPlngRvw == null) {
            cmPlngRvw = new CMPlanningReview();
        }
        logger.exiting("ChangeManagementUtil", "getInstance()");
        return cmPlngRvw;
    } 

    /**
     * Returns at once for a null or empty array, so no timing is logged in that case; otherwise
     * the association is stored first and the technician is mailed only if the ProblemAssociated
     * notification is enabled.
     */
    public void associateProblemsToChange(String changeId, String[] problems, Object userId) throws Exception{
        try{
            long start = System.currentTimeMillis();
            if(problems == null || problems.length == 0){
                return;
            } else {
                logger.log(Level.FINEST, "associateProblemsToChange() args: ChangeID:"+changeId+" to associate to ProblemIds:"+Arrays.asList(problems)+" for user:"+userId);
                // The returned string is what replaces the $Problems placeholder in the mail, so
                // the mail lists whatever the query helper reports rather than the raw input
                // array.
                String idString = cmCQUtil.associateProblemsToChange(changeId, problems, userId);
                if(nUtil.isNotificationEnabled("ProblemAssociated")) {
                    DataObject notDO = nUtil.getNotificationDetails("ProblemAssociated");
                    Row notRow = notDO.getRow("NotificationContent");
                    DataObject changeDO = CMSubmission.getInstance().getChangeDO(changeId);
                    // Only the technician recorded on the change is mailed; a null or empty
                    // address skips the mail but keeps the association.
                    Long userid = (Long)changeDO.getFirstValue("ChangeDetails", "TECHNICIANID");
                    String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(userid);
                    if(emailId != null && !emailId.equals("")){
                        String title = ((String) notRow.get("SUBJECT"));
                        String subject = ((String) notRow.get("CONTENT"));
                        // $ProblemsCount must be replaced before $Problems: done the other way
                        // round, "$ProblemsCount" would first match "$Problems" and become the id
                        // string followed by "Count".
                        title = title.replaceAll("\\$ProblemsCount", problems.length+"");
                        title = title.replaceAll("\\$Problems", idString);
                        // After the problem placeholders, the change's own fields are filled in
                        // from the change row, and then the link to the change is added.
                        title = nUtil.getReplacedString(title, changeDO, nUtil.getReplaceListForChange());
                        title = pcUtil.replaceLink(title, new Long(changeId), "Change");
                        subject = subject.replaceAll("\\$ProblemsCount", problems.length+"");
                        subject = subject.replaceAll("\\$Problems", idString);
                        // The body goes through the ChangeManagementUtil replacer with an extra
                        // null argument, while the title above uses the NotificationUtil one.
                        subject = cmUtil.getReplacedString(subject, changeDO, nUtil.getReplaceListForChange(),null);
                        // The result table carries the final mail under the keys "subject" and
                        // "content", which are read back in the send call.
                        Hashtable ht = cmUtil.replaceLink(title, subject, userid,new Long(changeId));
                        pcUtil.sendNotification(new Long(changeId), emailId, (String)ht.get("subject"), (String)ht.get("content"), new Long(1), null, "CH_NOT_TECH", "Change");
                    }
                }                
            }
            long end = System.currentTimeMillis();
            logger.log(Level.FINEST, "Time Taken : associateProblemsToChange : $0 ms", new Object[]{end - start});
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    
        
    /**
     * Same steps as associateProblemsToChange, but it removes the links and uses the
     * ProblemDetached template.
     */
    public void dissociateProblemsFromChange(String changeId, String[] problems, Object userId) throws Exception{
        try{
            long start = System.currentTimeMillis();
            if(problems == null || problems.length == 0){
                return;
            } else {
                logger.log(Level.FINEST, "dissociateProblemsToChange() args: ChangeID:"+changeId+" to associate to ProblemIds:"+Arrays.asList(problems)+" for user:"+userId);
                // The returned string fills $Problems in the template, as in the association path.
                String idString = cmCQUtil.dissociateProblemsFromChange(changeId, problems, userId);
                if(nUtil.isNotificationEnabled("ProblemDetached")) {
                    DataObject notDO = nUtil.getNotificationDetails("ProblemDetached");
                    Row notRow = notDO.getRow("NotificationContent");
                    DataObject changeDO = CMSubmission.getInstance().getChangeDO(changeId);
                    Long userid = (Long)changeDO.getFirstValue("ChangeDetails", "TECHNICIANID");
                    String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(userid);
                    if(emailId != null && !emailId.equals("")){
                        String title = ((String) notRow.get("SUBJECT"));
                        String subject = ((String) notRow.get("CONTENT"));
                        title = title.replaceAll("\\$ProblemsCount", problems.length+"");
                        title = title.replaceAll("\\$Problems", idString);
                        title = nUtil.getReplacedString(title, changeDO, nUtil.getReplaceListForChange());
                        title = pcUtil.replaceLink(title, new Long(changeId), "Change");
                        subject = subject.replaceAll("\\$ProblemsCount", problems.length+"");
                        subject = subject.replaceAll("\\$Problems", idString);
                        subject = cmUtil.getReplacedString(subject, changeDO, nUtil.getReplaceListForChange(),null);
                        Hashtable ht = cmUtil.replaceLink(title, subject, userid,new Long(changeId));
                        pcUtil.sendNotification(new Long(changeId), emailId, (String)ht.get("subject"), (String)ht.get("content"), new Long(1), null, "CH_NOT_TECH", "Change");
                    }
                }
            }
            long end = System.currentTimeMillis();
            logger.log(Level.FINEST, "Time Taken : dissociateProblemsFromChange : $0 ms", new Object[]{end - start});
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
        
    
    /**
     * Links workorders of the given module to the change, then, if ChangeIncidentAssociated is
     * enabled, mails every requester of those workorders and the change technician; an empty or
     * null array does nothing.
     */
    public void associateIncidentsToChange(String changeId, String[] incidents, Object userId, String module) throws Exception{
        try{
            if(incidents == null || incidents.length == 0){
                return;
            } else {
                logger.log(Level.FINEST, "associateIncidentToChange() args: ChangeID:"+changeId+" to associate to incidentIds:"+Arrays.asList(incidents)+" for user:"+userId+" for module:"+module);
                String idString = cmCQUtil.associateIncidentsToChange(changeId, incidents, userId, module);
                if(nUtil.isNotificationEnabled("ChangeIncidentAssociated")) {
                    DataObject notDO = nUtil.getNotificationDetails("ChangeIncidentAssociated");
                    Row notRow = notDO.getRow("NotificationContent");
                    DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
                    Long techId = (Long)chgDO.getFirstValue("ChangeDetails", "TECHNICIANID");
                    String techEmailId = HdServiceDeskUtil.getInstance().getUserEMailID(techId);                    
                    // Each incident id is parsed as a number; a non-numeric id throws, and that
                    // exception is rethrown by the outer catch after the link has been stored.
                    Long woIds[] = new Long[incidents.length];
                    for(int i=0;i<incidents.length;i++)
                    {
                        woIds[i] = new Long(incidents[i]);
                    }
                    // The recipient arrays are sized from the number of requester ids returned
                    // here, not from the number of incidents.
                    Long[] reqUserIds = woUtil.getRequesterIds(woIds);
                    String[] allEmailIds = null;
                    Long[] allUserIds = null;
                    // requesters are notified, plus the technician when one has an e-mail address
                    if(techEmailId != null && !techEmailId.equals("")){
                        // One extra slot is kept for the technician; with three requester ids the
                        // arrays have length 4 and the technician goes in index 3.
                        allEmailIds = new String[reqUserIds.length+1];
                        allUserIds = new Long[reqUserIds.length+1];
                    } 
                    else {
                        allEmailIds = new String[reqUserIds.length];
                        allUserIds = new Long[reqUserIds.length];
                    }
                    int j=0;   
                    for(j=0;j<reqUserIds.length;j++){
                        allEmailIds[j] = HdServiceDeskUtil.getInstance().getUserEMailID(reqUserIds[j]);
                        allUserIds[j] = reqUserIds[j];
                    }
                    if(techEmailId != null && !techEmailId.equals("")){
                        // After the loop j equals reqUserIds.length, which is exactly the spare
                        // slot reserved above.
                        allEmailIds[j] = techEmailId;
                        allUserIds[j] = techId;
                    }
                    
                    logger.log(Level.FINEST, " Associating incident to change: "+changeId+"Ids and Email ids to be notified"+allUserIds.toString()+" Email: "+allEmailIds.toString());                  	 
                  
                    
                    
                    // With no requester ids and no technician address the arrays have length 0 and
                    // no mail is sent.
                    if(allEmailIds != null && allEmailIds.length != 0) {
                    	
                    for(int k=0; k< allEmailIds.length; k++)
                    {
                    // The template is read and filled again for each recipient, because only the
                    // link step below depends on the recipient's user id.
                    String title = ((String) notRow.get("SUBJECT"));
                    String subject = ((String) notRow.get("CONTENT"));
                    title = title.replaceAll("\\$IncidentsCount", incidents.length+"");
                    title = title.replaceAll("\\$Incidents", idString);
                    title = nUtil.getReplacedString(title, chgDO, nUtil.getReplaceListForChange());
                    title = pcUtil.replaceLink(title, new Long(changeId), "Change");
                    subject = subject.replaceAll("\\$IncidentsCount", incidents.length+"");
                    subject = subject.replaceAll("\\$Incidents", idString);
                    subject = cmUtil.getReplacedString(subject, chgDO, nUtil.getReplaceListForChange(),null);
                    Hashtable ht = cmUtil.replaceLink(title, subject, allUserIds[k],new Long(changeId));
                    // A failed send is logged and the loop goes on, so one bad address does not
                    // stop the mail to the others or undo the link.
                    try{
                    pcUtil.sendNotification(new Long(changeId), allEmailIds[k], (String)ht.get("subject"), (String)ht.get("content"), new Long(1), null, "CH_NOT_TECH", "Change");                    
                    }
                    catch(Exception e)
                    {
                    	logger.log(Level.SEVERE, "Associate Incident to Change "+changeId+
                    			"Error sending mail"+e.getMessage());
                    }
                    }
                    }
                }
            }
            
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        
    }
    
    
        
    /**
     * Passes a null module to the four-argument form.
     */
    public void dissociateIncidentsFromChange(String changeId, String[] incidents, Object userId) throws Exception{
        dissociateIncidentsFromChange(changeId, incidents, userId, null);
    }
    
    /**
     * Unlike the other link methods, this one first checks that the user is associated with the
     * change and may edit it in the Planning stage, and throws an SDPAPIException before anything
     * is removed if either check fails.
     */
    public void dissociateIncidentsFromChange(String changeId, String[] incidents, Object userId, String module) throws Exception{
        try{
            if(incidents == null || incidents.length == 0){
                return;
            } else {
                // userId must be a Long here, since it is cast for the association check; the
                // stage id is looked up by the name "Planning".
                if(!AccessTheChange.getInstance().isUserAssociatedToChange(Long.valueOf(changeId), (Long)userId) || !AccessTheChange.getInstance().isUserHasSpecificPermission(null, changeId, ChangeAdminUtil.getInstance().getStageId("Planning").toString(), userId.toString(), "edit") ) {
                throw new SDPAPIException("sdp.common.noprivilege", 4002);
                }
                logger.log(Level.FINEST, "dissociateIncidentToChange() args: ChangeID:"+changeId+" to dissociate to incidentIds:"+Arrays.asList(incidents)+" for user:"+userId+" for module:"+module);
                // Nothing is unlinked when the privilege check above throws, because this call
                // comes only after it.
                String idString = cmCQUtil.dissociateIncidentsFromChange(changeId, incidents, userId, module);
                if(nUtil.isNotificationEnabled("ChangeIncidentDetached")) {
                    DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
                    Long techId = (Long)chgDO.getFirstValue("ChangeDetails", "TECHNICIANID");
                    String techEmailId = HdServiceDeskUtil.getInstance().getUserEMailID(techId);                    
                    Long woIds[] = new Long[incidents.length];
                    for(int i=0;i<incidents.length;i++)
                    {
                        woIds[i] = new Long(incidents[i]);
                    }
                    Long[] reqUserIds = woUtil.getRequesterIds(woIds);
                    String[] allEmailIds = null;
                    Long[] allUserIds = null;
                    // requesters are notified, plus the technician when one has an e-mail address
                    if(techEmailId != null && !techEmailId.equals("")){
                        allEmailIds = new String[reqUserIds.length+1];
                        allUserIds = new Long[reqUserIds.length+1];
                    } 
                    else {
                        allEmailIds = new String[reqUserIds.length];
                        allUserIds = new Long[reqUserIds.length];
                    }
                    int j=0;   
                    for(j=0;j<reqUserIds.length;j++){
                        allEmailIds[j] = HdServiceDeskUtil.getInstance().getUserEMailID(reqUserIds[j]);
                        allUserIds[j] = reqUserIds[j];
                    }
                    if(techEmailId != null && !techEmailId.equals("")){
                        allEmailIds[j] = techEmailId;
                        allUserIds[j] = techId;
                    }
                    
                    logger.log(Level.FINEST, "Dis Associating incident to change: "+changeId+"Ids and Email ids to be notified"+allUserIds.toString()+" Email: "+allEmailIds.toString());                  	 
                
                // Here the template is fetched after the recipients are gathered; the recipient
                // list and per-recipient loop work as in associateIncidentsToChange.
                DataObject notDO = nUtil.getNotificationDetails("ChangeIncidentDetached");
                Row notRow = notDO.getRow("NotificationContent");
                if(allEmailIds != null && allEmailIds.length != 0) {
                for(int k=0; k< allEmailIds.length; k++)
                {
                String title = ((String) notRow.get("SUBJECT"));
                String subject = ((String) notRow.get("CONTENT"));
                title = title.replaceAll("\\$IncidentsCount", incidents.length+"");
                title = title.replaceAll("\\$Incidents", idString);
                title = nUtil.getReplacedString(title, chgDO, nUtil.getReplaceListForChange());
                title = pcUtil.replaceLink(title, new Long(changeId), "Change");
                subject = subject.replaceAll("\\$IncidentsCount", incidents.length+"");
                subject = subject.replaceAll("\\$Incidents", idString);
                subject = cmUtil.getReplacedString(subject, chgDO, nUtil.getReplaceListForChange(),null);
                Hashtable ht = cmUtil.replaceLink(title, subject, allUserIds[k],new Long(changeId));
                // A send failure is logged and the loop continues with the next recipient.
                try{
                	pcUtil.sendNotification(new Long(changeId), allEmailIds[k], (String)ht.get("subject"), (String)ht.get("content"), new Long(1), null, "CH_NOT_TECH", "Change");                    
                }
                catch(Exception e)
                {
                	logger.log(Level.SEVERE, "DisAssociate Incident to Change "+changeId+
                			"Error sending mail"+e.getMessage());
                }
                }
                }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        
    }
    
    /**
     * Passes the call straight to the cross-query helper.
     */
    public Integer getProblemsCount(Long changeId) throws Exception{
        return cmCQUtil.getProblemsCount(changeId);
    }
    /**
     * Returns a flat map of plan text and audit data for the change, or null if any step throws,
     * for example a null stage or a failed API call.
     */
    public HashMap getChangeAnalysisMap(Long changeid,Long userID,String stage,String nonLoginKey) throws Exception
    {
    	   	
    	HashMap resDetails = new HashMap();
    	
    	try
    	{
   			HashMap<String,String> transObj = null;
   			// The non-login key is passed on only when given; otherwise the API calls get a null
   			// transaction map.
   			if(nonLoginKey != null) {
   				transObj = new HashMap<String,String>();
   				transObj.put("NON_LOGIN_KEY",nonLoginKey);
   			}
   			
    		// The change itself is read only for next_review_on, which is used in the Review
    		// stage.
    		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change", changeid,null,userID,true,true,false,transObj);
    		JSONObject changeObject = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("change");
    		// the plans are the change's descriptive fields, each kept by its name
    		JSONArray planList = SDPAPIUtil.invokeGetAPI("change_descriptive_field", null, "/changes/"+changeid+"/descriptive_fields", userID, true, true, false, transObj).result.er.getResultJSON(EntityOperation.GET).getJSONArray("descriptive_fields");
    		// Keyed by each descriptive field's name, so a later field with the same name replaces
    		// an earlier one.
    		HashMap<String,JSONObject> plans = new HashMap<String,JSONObject>();
    		for(int i=0; i<planList.length(); i++)
    		{
    			plans.put(planList.getJSONObject(i).getString("name"), planList.getJSONObject(i));
    		}
    		String[] planArray = null;
    		// "Review" selects only review_details; any other stage value selects the four
    		// planning fields.
    		if(stage.equals("Review"))
    		{
    			planArray = new String[]{"review_details"};
    		}
    		else
    		{
    			planArray = new String[]{"impact_details", "roll_out_plan", "back_out_plan", "checklist"};
    		}
    		for(String planName : planArray)
        	{
            	// Every name in planArray has a case in the switch below, so value is set on every
            	// pass.
            	JSONObject planObject = plans.get(planName);
            	// key prefix used in the result map for this plan
            	String value=null;
    			// Maps the API field name to the key prefix; for roll_out_plan the keys become
    			// ROLLOUTPLAN, ROLLOUTPLAN_ID, ROLLOUTPLAN_ON, ROLLOUTPLAN_ON_MILLIS,
    			// ROLLOUTPLAN_BY and ROLLOUTPLAN_BY_ID.
    			switch(planName){
    					case "impact_details":
    						value="IMPACTDESC";
    						break;
    					case "roll_out_plan":
    						value="ROLLOUTPLAN";
    						break;
    					case "back_out_plan":
    						value="BACKOUTPLAN";
    						break;
    					case "checklist":
    						value="CHECKLIST";
    						break;
    					case "review_details":
    						value="REVIEW";
    						break;
    			}
    			if(value != null){
    			resDetails.put(value+"_ID", Long.valueOf(planObject.getString("id")));
    			// optString gives "" for a missing description and the text "null" for a JSON null
    			// one, so the check below treats only the JSON null as empty; a missing one is
    			// stored as "".
    			String desc = planObject.optString("description");
    			if(desc != null && !desc.equals("null"))
        		{
    				resDetails.put(value,desc);
    				// In org.json, JSONObject.NULL.equals(null) is true, so this skips fields
    				// whose updated_on is JSON null.
    				if(!planObject.get("updated_on").equals(null))
    	    		{
    					JSONObject updatedOn=planObject.getJSONObject("updated_on");
    					resDetails.put(value+"_ON",updatedOn.getString("display_value"));
    					resDetails.put(value+"_ON_MILLIS",updatedOn.getString("value"));
    	    		}
    				// The editor's name and id are recorded only when a description exists, like
    				// the update time above.
    				if(!planObject.get("updated_by").equals(null))
    	    		{
    					JSONObject updatedBy=planObject.getJSONObject("updated_by");
    					resDetails.put(value+"_BY",updatedBy.getString("name"));
    					resDetails.put(value+"_BY_ID",Long.valueOf(updatedBy.getString("id")));
    	    		}
        		}
    			else
    			{
    				// An empty description still gets its _ID key and an empty text, but no _ON or
    				// _BY keys.
    				resDetails.put(value,"");
    			}
    			}
    			// This runs inside the loop, but in the Review stage the loop has one pass, so it
    			// is set at most once.
    			if("Review".equals(stage) && !changeObject.get("next_review_on").equals(null))
	    		{
    				resDetails.put("NEXT_REVIEW_ON",Long.valueOf(changeObject.getJSONObject("next_review_on").getString("value")));
	    		}	
        	}	
        	
    	}
    	catch(Exception e)
    	{
    		// The error is printed and null returned, so callers cannot get a half-filled map from
    		// this method.
    		e.printStackTrace();
    		return null;
    	}		
        	
    	  return resDetails;
    }
    /**
     * Lists the attachments of the descriptive field that module names, as an ordered map keyed 1,
     * 2, 3 and so on, each value holding that attachment's display details.
     */
    public LinkedHashMap getChangeAnalysis_attachmentDetails(String module, Long changeid, HttpServletRequest request,Long userID) throws Exception 
    {
    	LinkedHashMap outerMap = new LinkedHashMap();
    	logger.log(Level.FINER, "getchangeanalysisattachmentdetails() module::" + module + " changeid::" + changeid + " userID::"+userID);
        try {
        		// The descriptive field id is taken from the per-thread id map by module name and
        		// put into the attachments URL.
        		HashMap descIds = ChangeManagementUtil.getInstance().getChangeDescriptionIdsFromThreadLocal(changeid,userID);
    			String descId = (String) descIds.get(module);
    			String urlPath="/changes/"+changeid+"/"+"descriptive_fields"+"/"+descId+"/attachments";
    			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
    			// The attachments are read as the system user, not as userID, which is used only
    			// for the id lookup above.
    			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_descriptive_field",Long.valueOf(descId), EntityOperation.GET, null, navInfo, null,Boolean.valueOf(true), ServiceDeskUtil.getInstance().getSystemUser(),Boolean.valueOf(false), null);
    			JSONArray attArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("attachment").getJSONArray("attachments");
    			// count runs one ahead of i, so the first attachment is stored under key 1.
    			for(int i=0, count=1 ; i<attArray.length(); i++,count++){
    				LinkedHashMap innerMap = new LinkedHashMap();
    				JSONObject attachment = attArray.getJSONObject(i);
    				String desc = attachment.optString("description");
    				// A real description is wrapped in parentheses; empty text, "&nbsp;" and
    				// "null" all become "".
    				if(desc!=null && !desc.equals("&nbsp;") && !desc.equals("null") && !desc.equals(""))
    					desc = "( "+desc+" )";
    					else
    					desc = "";
    				String size = attachment.getJSONObject("size").getString("display_value");
    				String content_url = attachment.getString("content_url");
    				String name = attachment.getString("name");
    				Long attid = attachment.getLong("id");
    				String key = attachment.getString("key");
    				// The attached_by id is turned into a user name through a separate lookup
    				// rather than read from the JSON.
    				String attachedby = HdServiceDeskUtil.getInstance().getUserName(Long.valueOf(attachment.getJSONObject("attached_by").getLong("id")));
    				String attachedon = attachment.getJSONObject("attached_on").getString("display_value");
    				innerMap.put("name",name);
    				innerMap.put("size",size);
    				innerMap.put("desc",desc);
    				innerMap.put("by",attachedby);
    				innerMap.put("on",attachedon);
    				innerMap.put("id", attid);
    				innerMap.put("key", key);
    				innerMap.put("content_url", content_url);
    				// Keys are Integer objects, and the LinkedHashMap keeps them in the API's
    				// order.
    				outerMap.put(count,innerMap);
    			}	
		} catch (Exception e) {
			// Errors are printed and not rethrown, so a failure part way returns only the
			// attachments read so far, or an empty map.
			e.printStackTrace();
		}
        logger.log(Level.FINER, "getchangeanalysisattachmentdetails() outermap::" + outerMap);
        
    	return outerMap;
    }
    
/**
 * Passes the map and change id straight to the query helper and returns its JSON result.
 */
public JSONObject saveDownTime(LinkedHashMap map, String changeId) throws Exception
{
	return cmQUtil.saveDownTime(map, changeId);
}

/**
 * Passes straight to the query helper.
 */
public LinkedHashMap getDownTimeDetails(Long changeId,Long userID) throws Exception
{
	return cmQUtil.getDownTimeDetails(changeId,userID);
}
	
/**
 * Passes both ids straight to the query helper.
 */
public void deleteDownTime(String changeid, String dtid) throws Exception
{
	cmQUtil.deleteDownTime(changeid,dtid);
}

/**
 * Passes both ids straight to the query helper.
 */
public Hashtable getSingleDownTimeInfo(String changeid, String dtid) throws Exception
{
	return cmQUtil.getSingleDownTimeInfo(changeid,dtid);
}

/**
 * Passes the description and the start and end strings to the query helper unchanged.
 */
public void updateSingleDownTimeInfo(String changeid, String dtid, String desc, String start, String end) throws Exception
{
	cmQUtil.updateSingleDownTimeInfo(changeid,dtid,desc,start,end);
}

/**
 * Passes straight to the cross-query helper.
 */
public DataObject getChangeDOforWOID(String workorderId, String module) throws Exception
{
	return cmCQUtil.getChangeDOforWOID(workorderId, module);
}

/**
 * Passes a null module to the two-argument form.
 */
public Long getIncidentsCount(Long changeId) throws Exception{
	return getIncidentsCount(changeId, null);
}
/**
 * Passes straight to the cross-query helper.
 */
public Long getIncidentsCount(Long changeId, String module) throws Exception{
	return cmCQUtil.getIncidentsCount(changeId, module);
}

/**
 * Passes a null module to the two-argument form.
 */
public Long getArcIncidentsCount(Long changeId) throws Exception{
	return getArcIncidentsCount(changeId, null);
}
/**
 * Passes straight to the cross-query helper.
 */
public Long getArcIncidentsCount(Long changeId, String module) throws Exception{
	return cmCQUtil.getArcIncidentsCount(changeId, module);
}
}
