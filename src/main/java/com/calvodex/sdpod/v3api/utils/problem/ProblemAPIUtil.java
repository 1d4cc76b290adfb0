/*
 * Serves the v3 API problem module: it checks roles for problem attachments, names sub-module
 * attachment history, validates category, subcategory, item, group and site input, sends problem
 * notifications, runs problem closure actions, gathers workflow placeholder ids and trims field
 * metadata for custom trigger criteria. Notifications flow from checkAndTriggerNotification
 * through isNotificationEnabled, makeMail and getRecipientEmailAddresses to
 * ProblemAndChangeUtil.sendNotification. Closure actions start in handleClosureAction, which calls
 * the notify, copy-resolution and close-incident helpers. Failed internal API calls made by those
 * helpers are recorded by checkForFailureAndThrowException into the current request's transient
 * "ProblemClosureActionErrorMsgs" array, which handleClosureAction resets before each action and
 * reads back when building that action's failure entry.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SettingsAPIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.problem.util.ProblemConstants;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemAPIUtil {
    private static Logger logger = Logger.getLogger(ProblemAPIUtil.class.getName());
    /**
     * Shared instance handed out by getInstance; it is created on the first call and reused
     * afterwards.
     */
    private static ProblemAPIUtil problemAPIUtil = null;

    public static ProblemAPIUtil getInstance() {
        if (problemAPIUtil == null) {
            problemAPIUtil = new ProblemAPIUtil();
        }
        return problemAPIUtil;
    }

	/**
	 * Decides whether the caller may act on a problem attachment. It first picks the roles that
	 * grant the operation, then passes if the user holds any one of them. Requests matching no
	 * branch leave the list empty and pass, for example a DELETE on an attachment with "fromNotes"
	 * set, or an upload made from notes.
	 */
	public boolean validateUserRoleForAttachments(APIRequest apiRequest) throws Exception {
		ArrayList<String> allowedRolesForRequest = new ArrayList<>();
		// An upload made outside notes needs either the create or the modify role.
		if ("upload".equalsIgnoreCase(apiRequest.convenienceOperationName) && apiRequest.getTransientValue("fromNotes") == null) {
			allowedRolesForRequest.add("CreateProblems");
			allowedRolesForRequest.add("ModifyProblems");
		} else if ("download".equals(apiRequest.convenienceOperationName)) {
			allowedRolesForRequest.add("ViewProblems");
		} else if (apiRequest.entity.getName().equals("attachment") && apiRequest.operation.name().equalsIgnoreCase("GET")) {
			allowedRolesForRequest.add("ViewProblems");
		} else if (apiRequest.entity.getName().equals("attachment") && apiRequest.operation.name().equalsIgnoreCase("DELETE") && apiRequest.getTransientValue("fromNotes") == null) {
			allowedRolesForRequest.add("ModifyProblems");
		}

		// An empty list means no role restriction applies to this operation.
		if (allowedRolesForRequest.isEmpty()) {
			return true;
		}
		for (String role : allowedRolesForRequest) {
			if (apiRequest.isUserInRole(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps UDF type display labels to short type codes, e.g. "Numeric Field" to "long". Each call
	 * builds a new map, so callers may change it freely.
	 */
	public static HashMap getUDFTypesDisplayNameMap() throws Exception {
		HashMap completeTypes = new HashMap();
		completeTypes.put("Single Line", "sline");
		completeTypes.put("Multi Line", "mline");
		completeTypes.put("Pick List", "pick");
		completeTypes.put("Date/Time Field", "date");
		completeTypes.put("Numeric Field", "long");
		return completeTypes;
	}

	/**
	 * The purpose of this function is for adding FK mapping values for problem sub module attachments.
	 * 
	 * @param entityIDMap SubModule Entity and the correspondent ID map, ex., key-impact_details, value-1001.
	 * @return JSON object which contains FK mapping entity_relation and value such as problemID for problem_impact_details_attachment.
	 * 
	 */
	public JSONObject fillFKMappingsForProblemSubModuleAttachment(Map<String, Long> entityIDMap)
	{
		JSONObject additionalInfo = new JSONObject();
		// Only the "problem" key is copied, upper-cased with an "ID" suffix. Example: {problem: 5,
		// impact_details: 1001} gives {"PROBLEMID": 5}, and a map without "problem" gives an empty
		// object.
		for( Map.Entry<String, Long> entry : entityIDMap.entrySet() )
		{
			String key = entry.getKey();
			if(key.equals("problem"))
			{
				additionalInfo.put(key.toUpperCase() + "ID", entry.getValue());
			}
		}
		return additionalInfo;
	}

	/**
	 * The purpose of this function is to return the history operation name for problem sub module attachments.
	 * 
	 * @param operation operation name before modification; it is treated as an add when it contains "add", else as a delete.
	 * @param entityIDMap SubModule Entity and the correspondent ID map.
	 * @return String which contains modified operation ex., impact_attachment_add, or the given operation if no sub module matches.
	 * 
	 */
	public String getOperationNameForProblemSubModuleAttachmentHistory(String operation, Map<String, Long> entityIDMap)
	{
		String operationName = operation;
		// The parameter is reused as the suffix. Any name containing "add" gives "_add", and every
		// other name gives "_delete".
		operation = operation.contains("add") ? "_add" : "_delete";
		
		// Keys are tested in the order impact_details, root_cause, symptoms, and the first match
		// wins. Example: "attachment_add" with a root_cause key gives "rootcause_attachment_add".
		if(entityIDMap.containsKey("impact_details"))
		{
			operationName = "impact_attachment" + operation;
		}
		else if(entityIDMap.containsKey("root_cause"))
		{
			operationName = "rootcause_attachment" + operation;
		}
		else if(entityIDMap.containsKey("symptoms"))
		{
			operationName = "symptom_attachment" + operation;
		}
		
		return operationName;
	}
	
	/**
	 * The purpose of this function is for adding a submodule minimal detail where addition of attachments
	 * needs to be added and return such a submodule id.
	 * 
	 * @param entityName entity name where addition is performed
	 * @param problemId base problem Id
	 * @return Long type submodule minimal detail added
	 * 
	 */
	
	public Long addSubmoduleAndGetId(String entityName, Long problemId, String descriptionField) throws Exception
	{
		// Creates a bare sub-module record by calling the internal v3 ADD API with a single space
		// in the given description field, so that attachments have a record to hang on. The
		// navigation path is /problems/{problemId}/{entityName}. The new id is read from the
		// response object keyed by the entity name. The method returns null when the final status
		// is not SUCCESS.
		Long submoduleId = null;
		APIRequest apiRequest = null;
		JSONObject submoduleData = new JSONObject();
		
		submoduleData.put(descriptionField, " ");
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/problems/"+problemId+"/"+entityName);
		apiRequest = SDPAPIUtil.invokeAPICall(entityName, null,EntityOperation.ADD, submoduleData, navInfo,false,null);
		
		JSONObject status =apiRequest.er.getResultJSON(EntityOperation.ADD);
		if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
		
			JSONObject responseJson = (JSONObject) status.opt(entityName);
			submoduleId = responseJson.getLong("id");
		}	
		return submoduleId;
	}
    /**
     * For Notifications
     * **/
    private boolean isNotificationEnabled(String type) throws Exception {
        // Returns false only when outgoing mail is not configured and the type is
        // "ProblemAssigned", or the type is "ProblemAssigned_SMS" with the SMS config's "smsMail"
        // set to "true". Every other type passes regardless of the mail setup, including the
        // created and closed types. The "smsMail" value is only read in that SMS case.
        HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails(); //checks whether sms is enabled or not
        if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("ProblemAssigned") || (type.equals("ProblemAssigned_SMS") && ((hmp.get("smsMail")).toString().equals("true"))))) {
            logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
            return false;
        }
        return true;
    }

    /**
     * Compares the same key on both beans.
     */
    private boolean isOldBeanEqualsNewBeanForKeyValue(Problem oldBean, Problem newBean, String newBeanKey) throws Exception {
        return isOldBeanEqualsNewBeanForKeyValue(oldBean, newBean, newBeanKey, newBeanKey);
    }

    /**
     * Reads the old bean's value under oldBeanKey and the new bean's value under newBeanKey. The
     * result is true when EntityBeanUtil.sameValue treats the two values as equal.
     */
    private boolean isOldBeanEqualsNewBeanForKeyValue(Problem oldBean, Problem newBean, String oldBeanKey, String newBeanKey) throws Exception {
        Object oldBeanValue = oldBean.get(oldBeanKey);
        Object newBeanValue = newBean.get(newBeanKey);

        if ((oldBean == null) || (newBean == null)) {
            return false; // one of the problem beans is null. Hence return false
        } else {
            if (oldBean == null) {
                return true;
            // a lookup read back after the write is another object of the same id
            } else if (EntityBeanUtil.sameValue(oldBeanValue, newBeanValue)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Chooses notification types from what changed between the two beans. A technician change adds
     * the assigned email and SMS types. A status change adds "ProblemClosed", but only when the
     * new status is the Closed status. Sending then uses the problem's stored DataObject rather
     * than either bean.
     */
    public void checkAndTriggerNotification(Problem oldBean, Problem newBean) throws Exception {
        ArrayList notTypes = new ArrayList();
        Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        if (!isOldBeanEqualsNewBeanForKeyValue(oldBean, newBean, "technician")) {
            notTypes.add("ProblemAssigned");
            notTypes.add("ProblemAssigned_SMS");
        }

        // Ids are compared as strings so that numeric and string forms match. Example: a new
        // status {"id": 3} and a Closed id of 3 both give "3".
        if (!isOldBeanEqualsNewBeanForKeyValue(oldBean, newBean, "status") && ((JSONObject) newBean.getJSONObject("status")).get("id").toString().equals(closeID.toString())) {
            notTypes.add("ProblemClosed");
        }

        checkAndTriggerNotification(newBean.getProbelmID(), notTypes);
    }

    /*
     * Triggers the created and assigned notifications for the given problem
     * **/
    public void checkAndTriggerNotification(Long problemID) throws Exception {
        // All four types are only candidates. Each one is still filtered by isNotificationEnabled
        // and by whether makeMail finds a recipient.
        ArrayList notTypes = new ArrayList();
        notTypes.add("ProblemCreated");
        notTypes.add("ProblemCreated_SMS");
        notTypes.add("ProblemAssigned");
        notTypes.add("ProblemAssigned_SMS");
        checkAndTriggerNotification(problemID, ProblemManagementUtil.getInstance().getProblemDO(problemID.toString()), notTypes);
    }

    // checks for notifications and trigger them using the current problem data
    private void checkAndTriggerNotification(Long problemID, ArrayList notTypes) throws Exception {
        checkAndTriggerNotification(problemID, ProblemManagementUtil.getInstance().getProblemDO(problemID.toString()), notTypes);
    }

    // checks for notifications and trigger them
    private void checkAndTriggerNotification(Long problemID, DataObject newDO, ArrayList notTypes) throws Exception {
        // Each type is handled on its own. A disabled type is skipped, and a null mail map means
        // no recipient was found, so that type is logged and skipped while the loop goes on with
        // the rest.
        String notType;
        HashMap mailContentMap = new HashMap();
        for (int count = 0; count < notTypes.size(); count++) {
            notType = (String) notTypes.get(count);

            if (isNotificationEnabled(notType) == false) {
                continue;
            }

            mailContentMap = makeMail(problemID, newDO, notType);
            logger.log(Level.INFO, "MailMap for the mail to be sent: \n" + mailContentMap + "\n  Notification Type:" + notType);
            if (mailContentMap != null) 
            {
                // makeMail stores the template SUBJECT under TITLE and the template CONTENT under
                // SUBJECT, and they are passed here in that order. TYPE is "SMS" or "E-Mail".
                ProblemAndChangeUtil.getInstance().sendNotification(problemID, mailContentMap.get("TO_ID").toString(), mailContentMap.get("TITLE").toString(), mailContentMap.get("SUBJECT").toString(), new Long(1), null, "PR_NOT_TECH", "Problem", mailContentMap.get("TYPE").toString());
            } 
            else 
            {
                logger.log(Level.WARNING, "Oops!!! No To Address found for the Technician.Not sending mail.");
            }
        }
    }

    /**
     * Builds one message for the notification type. It loads the type's template row from
     * NotificationContent, resolves recipients from the template's ESCALATETOID and the problem
     * owner, then fills in placeholders from the problem DataObject and replaces links for this
     * problem. It returns null when no recipient address is found.
     */
    private HashMap makeMail(Long problemId, DataObject newDO, String notType) throws Exception {
        HashMap<String, String> mailMap = new HashMap();
        NotificationUtil nUtil = NotificationUtil.getInstance();
        DataObject notDO = nUtil.getNotificationDetails(notType);
        Row notRow = notDO.getRow("NotificationContent");
        Object escid = notRow.get("ESCALATETOID");
        ArrayList replaceList = nUtil.getReplaceListForProblem();
        //Problem owner is the recipient for problem assigned notifications
        Long ownerId = newDO.getRow("Problem").getLong("OWNERID");
        String toIds = getRecipientEmailAddresses(notType, escid, ownerId);
        // indexOf must be above zero. Example: "ProblemAssigned_SMS" has "_SMS" at index 15,
        // giving "SMS"; a name without the suffix gives -1 and "E-Mail".
        String type = (notType.indexOf("_SMS") > 0 ? "SMS" : "E-Mail");
        logger.log(Level.INFO, "In problem sent notifictaion and notType is {0}", new Object[]{notType});

        if ((toIds == null) || (toIds.equals(""))) {
            return null;
        } else {
            String title = (String) notRow.get("SUBJECT");
            String subject = (String) notRow.get("CONTENT");
            title = nUtil.getReplacedString(title, newDO, replaceList);
            title = ProblemAndChangeUtil.getInstance().replaceLink(title, problemId, "Problem");
            subject = nUtil.getReplacedString(subject, newDO, replaceList);
            subject = ProblemAndChangeUtil.getInstance().replaceLink(subject, problemId, "Problem");
            mailMap.put("TITLE", title);
            mailMap.put("SUBJECT", subject);
            mailMap.put("TYPE", type);
            mailMap.put("TO_ID", toIds);
            return mailMap;
        }
    }

    /**
     * Created and closed types, including their _SMS variants since contains is used, go to every
     * user listed in EscalateToN for the template's escalation id. Each user's SMS or email
     * address is looked up and joined with commas. All other types go only to the given owner. The
     * result may be null or "", and makeMail treats both as no recipient.
     */
    private String getRecipientEmailAddresses(String notType, Object escid, Long ownerId) throws Exception {
        if (notType.contains("ProblemCreated") || notType.contains("ProblemClosed")) {
            SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
            sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
            Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
            sqlimpl.setCriteria(escCrit);
            DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
            Iterator iter = escDo.getRows("EscalateToN");
            String emailIds = "", type = "E-Mail";
            while (iter.hasNext()) {
                Row escRow = (Row) iter.next();
                String mailId = null;
                // The ownerId parameter is reused to hold each escalation row's user.
                ownerId = (Long) escRow.get("USERID");
                if (notType.indexOf("_SMS") > 0) {
                    mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "SMS");
                    type = "SMS";
                } else {
                    mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "E-Mail");
                }
                // Users with no address are skipped. The comma goes only before the second and
                // later addresses. Example: users with addresses a and b and one without an
                // address give "a,b".
                if ((mailId != null) && !mailId.equals("")) {
                    if ((emailIds != null) && !(emailIds.equals(""))) {
                        emailIds += ",";
                    }
                    emailIds += (mailId);
                }

            }
            return emailIds;
        } else {
            String mailId = null;
            if (notType.indexOf("_SMS") > 0) {
                mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "SMS");
            } else {
                mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "E-Mail");
            }
            return mailId;
        }
    }
    
    /**
     * Sends an email for the given notify type using the TO, SUBJECT and CONTENT prepared by
     * ProblemManagementUtil. When TO is "" or the text "null", it throws code 10005 instead.
     * handleClosureAction turns that exception into the failure entry for the action.
     */
    private void notifyProblemAssociates(String notifyType, String probID) throws Exception
    {
    HashMap notifyAssociates= ProblemManagementUtil.getInstance().getProbNotification(notifyType,probID);
    
    String sendTo = (String) notifyAssociates.get("TO");
    String subject = (String) notifyAssociates.get("SUBJECT");
    String content = (String) notifyAssociates.get("CONTENT");
    String ccAddress = null;
    if(!("".equals(sendTo) || "null".equals(sendTo)))
    {
        ProblemAndChangeUtil.getInstance().sendNotification(new Long(probID),sendTo ,subject,content, new Long(1), null, notifyType,"Problem","E-Mail");
    }
    else
    {
    	throw new SDPAPIException("sdp.problem.actions.notify.mailIdErr", 10005);
    }
    }
    
	/**
	 * Validates a subcategory id against the CSI model. The model is keyed by category id string;
	 * element 1 holds the subcategories keyed by id, and element 2 of a definition is read as the
	 * deleted flag. The current id is kept even if it is deleted. A new id is accepted only if it
	 * exists and is not deleted. Any other case gives null, including a null category or a missing
	 * id; the name is not used. Example: current 12 with input 12 deleted gives 12, while input 15
	 * deleted gives null.
	 */
	public Long validateAndGetSubCategoryIdForAPI(JSONObject subcatJSON, Long catId, Long currentSubcatId) throws Exception {
		if (catId != null) {
			Long subCatIdIp = subcatJSON.optLong("id", -1L);
			String subcatNameIp = subcatJSON.optString("name", (String) null);
			// -1 is the default that optLong returns when no id is given.
			if (subCatIdIp.equals(-1L) == false) {
				JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
				JSONObject subcategories = csiModel.getJSONArray(catId.toString()).getJSONObject(1);
				JSONArray subcatDef = subcategories.optJSONArray(subCatIdIp.toString());
				if (subcatDef != null) {
					Boolean deleted = subcatDef.getBoolean(2);
					if (currentSubcatId != null && currentSubcatId.equals(subCatIdIp)) {
						return currentSubcatId;
					}
					if (deleted == false) {
						return subCatIdIp;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * SDAdmin users pass for any site. Other users pass only if the site is in their cached site
	 * mapping, or if no mapping is cached at all, in which case the result is true.
	 */
	public boolean validateSiteIdForUser(APIRequest apiRequest, Long siteId) throws Exception {
		boolean isSiteCompatible = false;
		if (apiRequest.isUserInRole("SDAdmin") == false) {
			Vector vec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(apiRequest.userId);
			if (vec != null) {
				return vec.contains(siteId);
			}
		} else {
			return true;
		}
		return true;
		}
	/**
	 * The purpose of this function is to validate the group value sent
	 * and return the id if existing else return null so as to not modify the value.
	 * 
	 * @param groupJSON Json object having the group's id and name.
	 * @return id of the group if the supplied id is valid, null in any other case.
	 * 
	 */
	public Long validateAndGetGroupId(JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception
	{
		// Only the id decides the result. The site is first replaced by ServiceDeskUtil's referred
		// site, and the group must be a QueueDefinition row among that site's queues.
		Long groupId = groupJSON.optLong("id", -1L);
		String groupName = groupJSON.optString("name", (String) null);
		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);
		
		Long groupIdToReturn = null;
		if (groupId.equals(-1L) == false)
		{
			DataObject activeQueueDO = QueueUtil.getInstance().getAllQueuesDO(siteId);
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),groupId,0);
			Row row = activeQueueDO.getRow("QueueDefinition",cr);
			if(row != null)
			{
				groupIdToReturn = groupId;
			}
		}

		return groupIdToReturn;
	}
	
	/**
	 * Same rules as validateAndGetSubCategoryIdForAPI, one level deeper. The path runs category,
	 * element 1, subcategory, element 1, item, so both parent ids must be given.
	 */
	public Long validateAndGetItemIdForAPI(JSONObject itemJSON, Long catId, Long subCatId, Long currentItemId) throws Exception {
		if (catId != null && subCatId != null) {
			Long itemIdIp = itemJSON.optLong("id", -1L);
			String itemNameIp = itemJSON.optString("name", (String) null);
			if (itemIdIp.equals(-1L) == false) {
				JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
				JSONObject items = csiModel.getJSONArray(catId.toString()).getJSONObject(1).getJSONArray(subCatId.toString()).getJSONObject(1);
				JSONArray itemDef = items.optJSONArray(itemIdIp.toString());
				if (itemDef != null) {
					Boolean deleted = itemDef.getBoolean(2);
					if (currentItemId != null && currentItemId.equals(itemIdIp)) {
						return currentItemId;
					}
					if (deleted == false) {
						return itemIdIp;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs an internal GET on problem_request_association for the URL. A failed call throws
	 * through checkForFailureAndThrowException and records its error. Otherwise the method
	 * collects the "request" id of each associated incident and skips entries without a request.
	 */
	private ArrayList <Long> getAssociatedIncidentIdAsList(String url, Long userId) throws Exception{
		APIRequest associationGet = SDPAPIUtil.invokeGetAPI("problem_request_association", null, url, userId, false, false, false, null);
		checkForFailureAndThrowException(associationGet);
		if(associationGet.er.getFinalStatus().equals(MessageType.FAILED))
		{
			return null;
		}
		ArrayList<Long> associatedIncidentIdList = new ArrayList<>();
		JSONArray responseArray = associationGet.result.getResultJSON(EntityOperation.GET).optJSONArray("associated_incidents");
		for(int i = 0; i < responseArray.length(); i++) {
			JSONObject incident = responseArray.optJSONObject(i);
			if(incident != null && incident.has("request") )
			{
				Long id = incident.optJSONObject("request").optLong("id"); 
				associatedIncidentIdList.add(id);
			}
		}
		return associatedIncidentIdList;
	}
	
	private ArrayList<Long> getAssociatedIncidentIdAsList(APIRequest apiRequest) throws Exception {
		String fromEntity = apiRequest.getEntityOrRelationshipName();
		Long fromEntityId = apiRequest.entityId;
		// The URL is formed by adding "s" to the entity name. Example: problem 42 gives
		// /problems/42/associated_incidents.
		String url = "/" + fromEntity + "s/" + fromEntityId + "/associated_incidents";
		return getAssociatedIncidentIdAsList(url, apiRequest.userId);
	}
	
	private ArrayList<Long> getAssociatedIncidentIdAsList(Long problemId, Long userId) throws Exception {
		String fromEntity = "problem";
		Long fromEntityId = problemId;
		String url = "/" + fromEntity + "s/" + fromEntityId + "/associated_incidents";
		return getAssociatedIncidentIdAsList(url, userId);
	}
	
	/**
	 * Reads the problem_closure_fields settings through the settings handler. It keeps the
	 * lower-cased field names that are marked mandatory and also appear in
	 * PROBLEM_CLOSURE_ACTION_LIST. It returns an empty list when there are no settings.
	 */
	public ArrayList<String> getEnabledClosureActions() throws Exception {
		EntityOrRelationshipResponse settingsResponse = new EntityOrRelationshipResponse("problem_closure_fields");
        SettingsAPIHandler handler = (SettingsAPIHandler) Entity.getByName("problem_closure_fields").getHandlerInstance();
		handler.getSettings(settingsResponse);
		JSONObject[] closureSettings = (JSONObject[]) settingsResponse.getData();
		ArrayList<String> enabledClosureSettings = new ArrayList<>();
		if(closureSettings != null)
		{
			for(int i = 0; i < closureSettings.length; i++)
			{
				if(closureSettings[i].getBoolean("mandatory") && ProblemConstants.PROBLEM_CLOSURE_ACTION_LIST.contains(closureSettings[i].getString("field_name").toLowerCase()))
				{
					enabledClosureSettings.add(closureSettings[i].getString("field_name").toLowerCase());
				}
			}
		}
		return enabledClosureSettings;
	}
	
	//This method returns the JSON array of the incidents for which incident closure failed. [{"id":"54915", "operation_status":"failed", "message":""}]
	private JSONArray problemIncidentClose(Long userId, List<Long> associatedIncidentIdList) throws Exception
	{
		JSONArray responseArray = new JSONArray();
		// Each incident is closed with the Closed status as the system user through the
		// PROBLEM_INCIDENT_CLOSE internal operation. A failed incident does not stop the others,
		// and only failures are kept, each tagged with its incident id. An empty id list gives an
		// empty array.
		for(Long incidentId:associatedIncidentIdList)
		{
			JSONObject response = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(
					incidentId, 
					ServiceDeskUtil.getInstance().getSystemUser(), 
					HdServiceDeskUtil.getInstance().getStatusID("Closed"), 
					null, 
					Boolean.valueOf(true), 
					null, 
					WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_CLOSE);
			if(response.getString("operation_status").equals("failed"))
			{
				response.put("id", incidentId);
				responseArray.put(response);
			}
		}
		return responseArray;
	}
	
	/**
	 * Fetches each non-null solution through GET /solutions/{id}/ and maps its description under
	 * "Problem Resolution" or "Problem Workaround". A failed fetch throws, recording the
	 * solution's id and entity name. Any other status that is not SUCCESS simply leaves that entry
	 * out.
	 */
	public HashMap<String, String> getDescriptionFromSolutionId(Long resolution, Long workaround, Long userId) throws Exception
	{
		HashMap<String,String> solutionTypeToDescriptionMap = new HashMap<>();
		APIRequest resolutionGet;
		
		if(resolution != null)
		{
			resolutionGet = SDPAPIUtil.invokeGetAPI("solution", resolution, "/solutions/"+resolution+"/", userId, true, true, false, null);
			checkForFailureAndThrowException(resolutionGet, true, true);
			if(MessageType.SUCCESS.equals(resolutionGet.er.getFinalStatus()))
			{
				EntityBeanObject eobj = (EntityBeanObject)resolutionGet.result.er.getData();
				solutionTypeToDescriptionMap.put("Problem Resolution", eobj.getString("description"));
			}
		}
		
		if(workaround != null)
		{
			resolutionGet = SDPAPIUtil.invokeGetAPI("solution", workaround, "/solutions/"+workaround+"/", userId, true, true, false, null);
			checkForFailureAndThrowException(resolutionGet, true, true);
			if(MessageType.SUCCESS.equals(resolutionGet.er.getFinalStatus()))
			{
				EntityBeanObject eobj = (EntityBeanObject)resolutionGet.result.er.getData();
				solutionTypeToDescriptionMap.put("Problem Workaround", eobj.getString("description"));
			}
		}
		return solutionTypeToDescriptionMap;
	}
	
	private void copyToIncidentResolution(Long incidentId, Long userId, HashMap<String, String> resolutionToContentMap) throws Exception
	{
		// Errors from this read and from the post below are recorded with the incident id but
		// without the entity name.
		APIRequest incidentResolutionGet = SDPAPIUtil.invokeGetAPI("request", incidentId, "/requests/" + incidentId + "/resolutions", userId, true, true, false, null);
		checkForFailureAndThrowException(incidentResolutionGet, true, false);
		// the resolutions operation answers the request's resolution, {"resolution": {"content": ...}}
		String currentResolution = incidentResolutionGet.result.er.getResultJSON(EntityOperation.GET).getJSONObject("resolution").optString("content", null);
		// A missing resolution is treated as empty text so that the appended entries have a base
		// string.
		if(currentResolution == null)
		{
			currentResolution = "";
		}
		// Each entry is appended as a blank div line followed by "label : description". Example:
		// "Fix A" with {Problem Resolution: "Reboot"} gives "Fix A<div><br/></div>Problem
		// Resolution : Reboot". Entries follow HashMap iteration order.
		for(String resolutionField : resolutionToContentMap.keySet())
		{
			currentResolution = currentResolution + "<div><br/></div>" + resolutionField + " : " + resolutionToContentMap.get(resolutionField);
		}
		JSONObject inputData = new JSONObject();
		JSONObject contentJSON = new JSONObject();
		contentJSON.put("content", currentResolution);
		inputData.put("resolution", contentJSON);
		// The combined text is posted back through the "resolutions" convenience operation as the
		// system user, replacing the earlier content with the appended version.
		APIRequest incidentResolutionPOST = SDPAPIUtil.invokeConvenienceOperation("request", incidentId, "/requests/" + incidentId + "/resolutions", EntityOperation.ADD, inputData, ServiceDeskUtil.getInstance().getSystemUser(), "resolutions", null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
		checkForFailureAndThrowException(incidentResolutionPOST, true, false);
	}
	
	public void addProblemSolutionToAssociatedIncidents(Long probID, Long userId) throws Exception
	{
		// The solution ids come from the bean of the request currently in APIContext, so this only
		// works while that request carries the problem's data.
		Problem currentBean = (Problem)APIContext.getAPIRequest().inputData.getCurrentBeanObject();
		Long resolution = currentBean.getResolutionID();
		Long workaround = currentBean.getWorkaroundID();
		
		JSONArray solutionIds = new JSONArray();
		if(resolution != null)
		{
			JSONObject idObj = new JSONObject();
			solutionIds.put(idObj.put("id", resolution));
		}
		if(workaround != null)
		{
			JSONObject idObj = new JSONObject();
			solutionIds.put(idObj.put("id", workaround));
		}
		// With neither a resolution nor a workaround there is nothing to copy, so the method fails
		// with code 10006.
		if(solutionIds.length() == 0)
		{
			throw new SDPAPIException("problem.closureaction.nosolution", 10006);
		}
		
		// Descriptions are fetched once and reused for every incident.
		HashMap<String, String> solutionTypeToDescriptionMap = getDescriptionFromSolutionId(resolution, workaround, userId);
		ArrayList<Long> associatedIncidentIdList = getAssociatedIncidentIdAsList(probID, userId);
		
		boolean hasThrownException = false;
		// For each incident the solutions are associated first, and then their text is copied. A
		// failed copy is noted and the loop goes on, but a failure in associateSolutionsToRequest
		// propagates at once. One FAILED exception is thrown at the end if any copy failed.
		for(Long incidentId:associatedIncidentIdList)
		{
			WorkOrderAPIUtil.getInstance().associateSolutionsToRequest(incidentId, solutionIds, userId, null, false);
			try {
				copyToIncidentResolution(incidentId, userId, solutionTypeToDescriptionMap);
			}catch(SDPAPIException e) {
				hasThrownException = true;
			}
		}
		if(hasThrownException) {
			throw new SDPAPIException(MessageType.FAILED.getStatusCode());
		}
	}
	
	private void checkForFailureAndThrowException(APIRequest apiRequest) throws SDPAPIException, Exception {
		checkForFailureAndThrowException(apiRequest, false, false);
	}
	
	/**
	 * Returns quietly unless the final status is FAILED, in which case it always throws
	 * SDPAPIException with the FAILED status code. Before throwing, when messages exist, the first
	 * message of the first EntityMessages is turned into {operation_status, message, status_code,
	 * fields, id, name} and appended to the "ProblemClosureActionErrorMsgs" array of the request
	 * in APIContext. The id and name are added only when their flags are set. That array must
	 * already be set on the request.
	 */
	private void checkForFailureAndThrowException(APIRequest apiRequest, boolean isEntityIdNeeded, boolean isEntityNameNeeded) throws SDPAPIException, Exception {
		if (MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
			if (apiRequest.er.getMessages() != null) {
				JSONArray outputJsonArray = (JSONArray) APIContext.getAPIRequest().getTransientValue("ProblemClosureActionErrorMsgs");
				JSONObject outputJson = new JSONObject();
				EntityMessages msg = (EntityMessages) apiRequest.er.getMessages().get(0);
				if (MessageType.FAILED == msg.getFinalStatus()) {
					JSONObject errMessage = msg.getMessagesJSON(apiRequest.operation, false);
					JSONArray messageArray = (JSONArray) errMessage.get("messages");
					if (messageArray.length() > 0) {
						JSONObject messageJson = (JSONObject) messageArray.get(0);
						outputJson.put("operation_status", MessageType.FAILED.toString());
						outputJson.put("message", (String) messageJson.opt("message"));
						outputJson.put("status_code", (Integer) messageJson.opt("status_code"));
						if(messageJson.has("fields")) {
							JSONArray fields = (JSONArray)messageJson.get("fields");
							outputJson.put("fields", fields);
						}
						if(isEntityIdNeeded) {
							outputJson.put("id", apiRequest.entityId);
						}
						if(isEntityNameNeeded) {
							outputJson.put("name", apiRequest.getEntityOrRelationshipName());
						}
					}
				}
				// The entry is appended even when it stayed empty because the first message was
				// not a failure or had no text.
				outputJsonArray.put(outputJson);
				APIContext.getAPIRequest().setTransientValue("ProblemClosureActionErrorMsgs", outputJsonArray);
			}
			throw new SDPAPIException(MessageType.FAILED.getStatusCode());
		}
	}
	
	private JSONObject getJSONObjectFromSDPAPIException(SDPAPIException e) throws Exception {
		//Create JSONObject manually from the "SDPAPIException"
		JSONObject outputJson = new JSONObject();
		outputJson.put("status_code", e.getErrorCode());
		outputJson.put("operation_status", "failed");
		// Falls back to the localized internal-error text when the exception carries no message.
		outputJson.put("message", (e.getMessage() != null )? e.getMessage() : SDPAPIUtil.getI18NString("sdp.api.internalerror"));
		return outputJson;
	}
	
	/**
	 * Runs the closure actions named in the input's "closure_action" array, matching names
	 * case-insensitively; unknown names are ignored. Associated incidents are fetched first, and a
	 * null list stops the request with code 4002 before any action runs. Each action's
	 * SDPAPIException becomes an entry under that action's name, and the whole map is set as
	 * response data again each time. Any other exception stops the remaining actions and is
	 * reported as a failure message.
	 */
	public void handleClosureAction(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		List<Long> associatedIncidentIdList = getAssociatedIncidentIdAsList(apiRequest);
		if (associatedIncidentIdList == null) {
			throw new SDPAPIException(4002);
		}
		
		try {
			JSONObject inputJson = apiRequest.inputData.getInputJSON();
			Long problemId = apiRequest.entityId;
			JSONArray actions = new JSONArray();
			if (inputJson.has("closure_action")) {
				actions = inputJson.getJSONArray("closure_action");
			}
			// Each failed action's errors are kept under its own name in one response.
			JSONObject actionResponses = new JSONObject();
			for(int i=0; i<actions.length();i++)
			{
				// The error array is reset before each action so that errors from an earlier
				// action are not reported under this one.
				apiRequest.setTransientValue("ProblemClosureActionErrorMsgs", new JSONArray());
				JSONObject action = actions.getJSONObject(i);
				String action_name = action.optString("name");
				if ("pr_not_tech".equalsIgnoreCase(action_name)) {
					try {
						notifyProblemAssociates("pr_not_tech".toUpperCase(), problemId.toString());
					} catch (SDPAPIException e) {
						JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
						actionResponses.put("pr_not_tech",exceptionResponse);
						apiRequest.er.setData(actionResponses);
					}
				}else if ("pr_not_req".equalsIgnoreCase(action_name)) {
					try {
						notifyProblemAssociates("pr_not_req".toUpperCase(), problemId.toString());
					} catch (SDPAPIException e) {
						JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
						actionResponses.put("pr_not_req",exceptionResponse);
						apiRequest.er.setData(actionResponses);
					}
				} else if ("copyresolution".equalsIgnoreCase(action_name)) {
					try {
						addProblemSolutionToAssociatedIncidents(problemId, apiRequest.userId);
					} catch (SDPAPIException e) {
						// Prefers the detailed per-call errors collected by
						// checkForFailureAndThrowException. It falls back to the exception itself
						// when none were recorded, as with the no-solution code 10006.
						JSONArray errorMsgArray = (JSONArray) apiRequest.getTransientValue("ProblemClosureActionErrorMsgs");
						if(!errorMsgArray.isEmpty()) {
							actionResponses.put("copyresolution",errorMsgArray);
							apiRequest.er.setData(actionResponses);
						}
						else {
							JSONObject exceptionResponse = getJSONObjectFromSDPAPIException(e);
							actionResponses.put("copyresolution",exceptionResponse);
							apiRequest.er.setData(actionResponses);
						}
					}
				}
				else if ("closeincidents".equalsIgnoreCase(action_name)) {
					// Uses the incident list fetched at the start. This call has no
					// SDPAPIException handler; failed incidents come back in the returned array
					// and are stored only when it is not empty.
					JSONArray responseArray = problemIncidentClose(apiRequest.userId, associatedIncidentIdList);
					if(!responseArray.isEmpty()){
						actionResponses.put("closeincidents",responseArray);
						apiRequest.er.setData(actionResponses);
					}
				}
				
			}
		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}finally {
		// The messages are added whether or not an exception occurred, so a successful run adds an
		// empty EntityMessages.
		apiRequest.er.addMessages(em);
		}
	}
	
	/**
	 * Lists each enabled closure action with its name and the value from
	 * PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP as display_name. The response data is set as a
	 * JSONObject array.
	 */
	public void handleClosureActionGet(APIRequest apiRequest) throws Exception
	{
		ArrayList<String> enabled_actions = getEnabledClosureActions();
		ArrayList closureResponseArray = new ArrayList();
		for(String action_name : enabled_actions) {
			JSONObject actionJson = new JSONObject();
			actionJson.put("name", action_name);
			actionJson.put("display_name", ProblemConstants.PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP.get(action_name));
			closureResponseArray.add(actionJson);
		}
		apiRequest.er.setData((JSONObject[])closureResponseArray.toArray(new JSONObject[0]));
	}
	
	/**
	 * Adds "spl_criteria_conditions" to a field's metadata. A problem field on the allowed list,
	 * or any field of an allowed sub-entity, gets previous_value plus is_changed and
	 * is_not_changed, except that "associated_assets" gets only previous_value. Fields starting
	 * with "udf_" get all three when udf_fields is allowed. Fields without an entity, and fields
	 * that match nothing, are left unchanged. Example: the root_cause entity's "description" field
	 * gets all three conditions.
	 */
	public void appendSpecialCriteriaConditionsInMeta(Field field,JSONObject fieldInfo, String forStr) throws Exception {
		String field_name = field.getName();
		ArrayList allowedFieldsList = getAllowedFieldsForRulePreviousValueCondition(forStr);
		String entityName = field.getEntity() != null ? field.getEntity().getName() : null;
		if (entityName == null) return;
		JSONArray splCriteriaConditions = new JSONArray();
		if ((entityName.equals("problem") && allowedFieldsList.contains(field_name)) || (!entityName.equals("problem") && allowedFieldsList.contains(entityName))) {
			splCriteriaConditions.put("previous_value");
			if (!"associated_assets".equals(field_name)) {
				splCriteriaConditions.put("is_changed");
				splCriteriaConditions.put("is_not_changed");
			}
		} else if (field_name.startsWith("udf_") && allowedFieldsList.contains("udf_fields")) {
			splCriteriaConditions.put("previous_value");
			splCriteriaConditions.put("is_changed");
			splCriteriaConditions.put("is_not_changed");
		}
		if (splCriteriaConditions.length() > 0) {
			fieldInfo.put("spl_criteria_conditions",splCriteriaConditions);
		}
	}
	
	/**
	 * The list is fixed and does not depend on the type argument.
	 */
	private ArrayList getAllowedFieldsForRulePreviousValueCondition(String type) {
		ArrayList allowedFields = new ArrayList();
		allowedFields.add("reported_by");
		allowedFields.add("technician");
		allowedFields.add("title");
		allowedFields.add("description");
		allowedFields.add("associated_asset");
		allowedFields.add("affected_service");
		allowedFields.add("priority");
		allowedFields.add("status");
		allowedFields.add("category");
		allowedFields.add("subcategory");
		allowedFields.add("item");
		allowedFields.add("urgency");
		allowedFields.add("impact");
		allowedFields.add("impact_details");
		allowedFields.add("root_cause");
		allowedFields.add("symptoms");
		allowedFields.add("site");
		allowedFields.add("udf_fields");
		allowedFields.add("group");
		allowedFields.add("is_known_error");
		return allowedFields;
	}
	
	/**
	 * Fetches the problem's tasks through the internal GET API with no user. It returns an empty
	 * list on failure, otherwise the owner id of each task that has an owner, with duplicates
	 * kept.
	 */
	public List getProblemTaskOwnerIds(Long problemId) throws Exception{
		APIRequest taskListGet = SDPAPIUtil.invokeGetAPI("problem_task", null, "/problems/" + problemId + "/tasks", null, false, false, false, null);
		ArrayList<Long> associatedTaskOwnerIdList = new ArrayList<>();
		if(taskListGet.er.getFinalStatus().equals(MessageType.FAILED))
		{
			return associatedTaskOwnerIdList;
		}
		JSONArray responseArray = taskListGet.result.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
		for(int i = 0; i < responseArray.length(); i++) {
			JSONObject task = responseArray.optJSONObject(i);
			if(task != null && !task.isNull("owner") )
			{
				Long task_owner_Id = task.optJSONObject("owner").optLong("id"); 
				associatedTaskOwnerIdList.add(task_owner_Id);
			}
		}
		return associatedTaskOwnerIdList;
	}
	
	/**
	 * Base query: all Problem columns for the one problem id.
	 */
	private SelectQuery getSelectQueryForProblemAssociatedEntity(Long problemId) throws Exception {
		SelectQuery squery = new SelectQueryImpl(Table.getTable("Problem"));
		squery.addSelectColumn(Column.getColumn("Problem", "*"));
		squery.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemId, 0));
		return squery;
	}

	/**
	 * Each map entry pairs a column of a table to join in (the key) with a column of a table
	 * already in the query (the value). The two tables are joined on those columns, and a table is
	 * named by its definition's table name or else its alias. Select-all columns for both tables
	 * are added only once. Insertion order matters, since each join must refer to a table joined
	 * earlier; callers therefore pass a LinkedHashMap.
	 */
	private SelectQuery getSelectQueryForProblemAssociatedEntity(HashMap<Column, Column> joinmap, Long problemId) throws Exception {
		SelectQuery squery = getSelectQueryForProblemAssociatedEntity(problemId);
		for (Column baseColumn : joinmap.keySet()) {
			String baseTableName = (joinmap.get(baseColumn).getDefinition() != null) ? joinmap.get(baseColumn).getDefinition().getTableName() : joinmap.get(baseColumn).getTableAlias();
			String refTableName = (baseColumn.getDefinition() != null) ? baseColumn.getDefinition().getTableName() : baseColumn.getTableAlias();
			Join join = new Join(baseTableName, refTableName, new String[] { baseColumn.getColumnName() }, new String[] { joinmap.get(baseColumn).getColumnName() }, 2);
			Column baseSelectCol = Column.getColumn(baseTableName, "*");
			Column refSelectCol = Column.getColumn(refTableName, "*");
			if (!squery.getSelectColumns().contains(baseSelectCol)) {
				squery.addSelectColumn(baseSelectCol);
			}
			if (!squery.getSelectColumns().contains(refSelectCol)) {
				squery.addSelectColumn(refSelectCol);
			}
			squery.addJoin(join);
		}
		return squery;
	}

	public Long getAssociatedChangeOwner(Long problemId) throws Exception {
		HashMap<Column, Column> joinmap = new LinkedHashMap<>();
		// The two entries chain Problem to ProblemToChangeMapping on PROBLEMID, then
		// ProblemToChangeMapping to ChangeDetails on CHANGEID.
		joinmap.put(Column.getColumn("ProblemToChangeMapping", "PROBLEMID"), Column.getColumn("Problem", "PROBLEMID"));
		joinmap.put(Column.getColumn("ChangeDetails", "CHANGEID"), Column.getColumn("ProblemToChangeMapping", "CHANGEID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap, problemId);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if (!dobj.isEmpty()) {
			// When several changes are linked, only the first TECHNICIANID the DataObject yields
			// is used.
			Long ownerid = (Long) dobj.getFirstValue("ChangeDetails", "TECHNICIANID");
			if (ownerid != null) {
				return ownerid;
			}
		}
		return null;
	}
	
	public List getAssociatedIncidentsRequesterList(Long problemId) throws Exception {
		HashMap<Column, Column> joinmap = new LinkedHashMap<>();
		// Problem is joined to ProblemToIncidentMapping and then to WorkOrder, and the method
		// collects each linked WorkOrder's REQUESTERID with duplicates kept.
		joinmap.put(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), Column.getColumn("Problem", "PROBLEMID"));
		joinmap.put(Column.getColumn("WorkOrder", "WORKORDERID"), Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap, problemId);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Long> requesterList = new ArrayList<>();
		if (!dobj.isEmpty()) {
			Iterator it = dobj.getRows("WorkOrder");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				requesterList.add(row.getLong("REQUESTERID"));
			}
		}
		return requesterList;
	}
	public List getAssociatedIncidentsTechnicianList(Long problemId) throws Exception {
		HashMap<Column, Column> joinmap = new LinkedHashMap<>();
		// Uses the same chain as the requester list but ends at WorkOrderStates, and rows with no
		// OWNERID are skipped.
		joinmap.put(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), Column.getColumn("Problem", "PROBLEMID"));
		joinmap.put(Column.getColumn("WorkOrderStates", "WORKORDERID"), Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
		SelectQuery query = getSelectQueryForProblemAssociatedEntity(joinmap, problemId);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Long> technicianList = new ArrayList<>();
		if (!dobj.isEmpty()) {
			Iterator it = dobj.getRows("WorkOrderStates");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				if(row.getLong("OWNERID") != null) {
					technicianList.add(row.getLong("OWNERID"));
				}
			}
		}
		return technicianList;
	}

	/**
	 * Collects the ids that workflow placeholders refer to. Task owners come from the internal
	 * API, and the other three lists come from direct queries. A missing change owner is stored as
	 * JSONObject.NULL so the key is still present.
	 */
	public JSONObject fetchWFPlacholderValuesMapForProblemAssociations(Long problemId) throws Exception {
		JSONObject wfPlacholderValueMap = new JSONObject();
		wfPlacholderValueMap.put("task_owners", new JSONArray(getProblemTaskOwnerIds(problemId)));
		wfPlacholderValueMap.put("associated_incident_techs", new JSONArray(getAssociatedIncidentsTechnicianList(problemId)));
		wfPlacholderValueMap.put("associated_incident_requesters", new JSONArray(getAssociatedIncidentsRequesterList(problemId)));
		Long associatedChangeOwner = getAssociatedChangeOwner(problemId);
		wfPlacholderValueMap.put("associated_change_owner", associatedChangeOwner == null ? JSONObject.NULL : associatedChangeOwner);
		return wfPlacholderValueMap;
	}
	
	/**
	 * Only "problem_custom_trigger.criteria" metadata is changed; every other forStr is returned
	 * as it came in. Time fields are removed first, then the updated_by href of each sub-entity is
	 * rewritten. Finally the "name" child of each lookup field other than udf_fields is relabeled
	 * with the user's localized "sdp.common.name" text.
	 */
	public JSONObject modifyMetaInfoObject(String forStr, JSONObject metaInfoObj) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		metaInfoObj = removeFieldsFromMeta(forStr, metaInfoObj);
		metaInfoObj = modifyMetaOfSubEntityChildFields(forStr,metaInfoObj, "updated_by", "href");
		if("problem_custom_trigger.criteria".equals(forStr)) {
			JSONObject fieldMetaInfoObj = metaInfoObj.getJSONObject("fields");
			Iterator metaInfoIterator = fieldMetaInfoObj.keySet().iterator();
			while(metaInfoIterator.hasNext()) {
				String fieldKey = (String)metaInfoIterator.next();
				if(!"udf_fields".equals(fieldKey)) {
					JSONObject fieldMetaObject = fieldMetaInfoObj.optJSONObject(fieldKey);
					// Only fields whose metadata has a "fields" object that contains a "name"
					// object are relabeled.
					if(!JSONObject.NULL.equals(fieldMetaObject) && fieldMetaObject.has("fields") && !JSONObject.NULL.equals(fieldMetaObject.optJSONObject("fields"))) {
						JSONObject fieldsObject = fieldMetaObject.optJSONObject("fields");
						if(fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name"))) {
							JSONObject nameObject = fieldsObject.optJSONObject("name");
							nameObject.put("display_name",bnd.getString("sdp.common.name"));
							fieldsObject.put("name",nameObject);
							fieldMetaObject.put("fields",fieldsObject);
							fieldMetaInfoObj.put(fieldKey,fieldMetaObject);
							metaInfoObj.put("fields",fieldMetaInfoObj);
						}
					}
				}
			}
		}
		return metaInfoObj;
	}
	private JSONObject removeFieldsFromMeta(String forStr, JSONObject metaInfoObj) throws Exception {
		if("problem_custom_trigger.criteria".equals(forStr)) {
			// Removes the four fixed time fields. The "fields" object must contain udf_fields, or
			// getJSONObject throws.
			metaInfoObj.getJSONObject("fields").remove("due_by_time");
			metaInfoObj.getJSONObject("fields").remove("reported_time");
			metaInfoObj.getJSONObject("fields").remove("closed_time");
			metaInfoObj.getJSONObject("fields").remove("updated_time");
			if (!metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").isNull("fields")) {
				JSONObject udfFields = metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields");
				// The udf_date_ keys are collected into a list before any are removed, so the key
				// set is not changed while it is being streamed.
				List<String> udfDateKeys = udfFields.keySet().stream().filter(key -> key.startsWith("udf_date_")).collect(Collectors.toList());
				udfDateKeys.stream().forEach(udfDateKey -> metaInfoObj.getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields").remove(udfDateKey));
			}
		}
		return metaInfoObj;
	}
	/**
	 * For each of root_cause, symptoms and impact_details, it sets the named meta key on the named
	 * child field. Example: updated_by's href becomes "/problems/root_cause/updated_by". All three
	 * sub-entities and their child field must be present, or getJSONObject throws.
	 */
	private JSONObject modifyMetaOfSubEntityChildFields(String forStr,JSONObject metaInfoObj, String subentityChildFieldToModify, String metaFieldToModfiy) throws Exception {
		if("problem_custom_trigger.criteria".equals(forStr)) {
			List<String> subEntityList = Arrays.asList("root_cause","symptoms","impact_details");
			for(String subEntityField: subEntityList) {
				JSONObject subEntityChildFields = metaInfoObj.getJSONObject("fields").getJSONObject(subEntityField).getJSONObject("fields"); 
				subEntityChildFields.getJSONObject(subentityChildFieldToModify).put(metaFieldToModfiy, "/problems/" + subEntityField +"/" + subentityChildFieldToModify);
				metaInfoObj.getJSONObject("fields").getJSONObject(subEntityField).put("fields",subEntityChildFields);
			}
		}
		return metaInfoObj;
	}
}
