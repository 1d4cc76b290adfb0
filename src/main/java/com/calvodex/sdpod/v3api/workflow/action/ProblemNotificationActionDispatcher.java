/*
 * Builds workflow notifications for problems by resolving placeholders and organisational roles
 * into recipient addresses taken from the problem being processed. sendNotification first caches
 * the new problem object in problemBean, and the placeholder and role resolvers read technician,
 * reporter, group, site, category and assets from that field. Each recipient is passed to the
 * inherited appendUserAddress or getAddressForUsers with the requested mode and address type. The
 * class also supplies problem-specific defaults: the notification display type, the module name
 * "problem", the notification-to-problem mapping and extra inline-image directories.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProblemNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher
{
    /**
     * Holds the problem whose fields drive recipient resolution. It stays null until
     * sendNotification runs, so the resolvers depend on that call having happened first.
     */
    private Problem problemBean = null;
    
    public ProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails)
    {
        super(workFlowExecutionIO, actionDetails);
    }
    
    public ProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException
	{
		super(workFlowExecutionIO,module,jsonFromExternalScript);
	}

    @Override
    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception
    {
        // The cast assumes the holder's new entity object is a Problem bean. Any other type causes
        // a ClassCastException before any notification is sent.
        this.problemBean = (Problem) entityDOHolder.getNewEntityObject();
        super.sendNotification(inputNotificationActionDetail);
    }

    @Override
    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception
    {
        // A default is applied only when no display type has been set. A value chosen earlier,
        // such as PR_GEN from the org-role resolution, is therefore kept.
        if (notificationActionDetail.notificationDisplayType == null)
        {
            notificationActionDetail.setNotificationDisplayType("PR_NOT_TECH");
        }
        return super.sendMailOrSMS(entityID, notificationActionDetail, toAddress, ccAddress, fileAttachmentPathList, fileAttachmentSizeList, contentType, notificationContentType, notificationMode);
    }
    
    protected void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson, Long notificationID, String notificationContentType) throws Exception
    {
        // Links the sent notification to the problem so it can be found from that problem. The
        // detail and content-type arguments are not used here.
        ProblemWorkFlowRuleUtil.getInstance().mapNotificationIdToProblemId(notificationID, entityID);
    }

    /**
     * Each list entry is a placeholder ID in any object form whose text is numeric. It is
     * converted to a Long, looked up for its NAME and resolved on its own. A null or empty list
     * adds nothing.
     */
    public void getPlaceHoldersAddresses(List placeHolders, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception 
    {
        if (placeHolders != null && !placeHolders.isEmpty())
        {
            for (Object placeHolderID : placeHolders)
            {
                // A non-numeric ID string makes the Long constructor throw NumberFormatException.
                String placeHolderName = HdServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");
                appendPlaceHolderAddress(placeHolderName, mode, notificationDetails, addressType);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	private void appendPlaceHolderAddress(String placeHolder, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception
    {
        String address = "";
        switch (addressType)
        {
            case TO:
                address = notificationDetails.getToAddress();
                break;
            case CC:
                address = notificationDetails.getCcAddress();
                break;
            default:
                break;
        }
        List<String> associationPlaceholderList = Arrays.asList(new String[]{"task_owners","associated_incident_techs","associated_incident_requesters","associated_change_owner"});
        // For a deleted problem, the four association placeholders are resolved from values stored
        // on the bean under ASSOCIATED_PLACEHOLDER_VALUES rather than queried by entityID. For any
        // other operation, these placeholders fall through to the entityID lookups further down.
        if(associationPlaceholderList.contains(placeHolder) && (this.entityOperation.equals(EntityOperation.DELETE)))
        {
        	JSONObject wfProblemAssoctionPlaceHolderValueMap = problemBean.getJSONObject("ASSOCIATED_PLACEHOLDER_VALUES");
        	// A stored array becomes a list of user IDs sent as a group, and a single Long is
        	// added as one user. A stored value of any other type adds nothing.
        	if( wfProblemAssoctionPlaceHolderValueMap.get(placeHolder) instanceof JSONArray)
        	{
	        	JSONArray placeHolderValueJSONArray = wfProblemAssoctionPlaceHolderValueMap.getJSONArray(placeHolder);
	            ArrayList placeHolderValueList = new ArrayList();
	            for (int i = 0;i < placeHolderValueJSONArray.length();i++) 
	            {
	                placeHolderValueList.add(placeHolderValueJSONArray.getLong(i));
	            }
	            getAddressForUsers(placeHolderValueList, mode, notificationDetails, addressType);
        	}
        	else if( wfProblemAssoctionPlaceHolderValueMap.get(placeHolder) instanceof Long)
        	{
        		Long placeHolderValue =  wfProblemAssoctionPlaceHolderValueMap.getLong(placeHolder);
	            appendUserAddress(placeHolderValue, mode, notificationDetails, addressType);
        	}
        }
        else if ("technician".equalsIgnoreCase(placeHolder))
        {
            Long userId = problemBean.getTechnicianID();
            if (userId != null)
            {
                appendUserAddress(userId, mode, notificationDetails, addressType);
            }
        }
        else if ("reported_by".equalsIgnoreCase(placeHolder))
        {
            Long userId = problemBean.getReportedByID();
            if (userId != null)
            {
                appendUserAddress(userId, mode, notificationDetails, addressType);
            }
        }
        else if ("group_members".equalsIgnoreCase(placeHolder))
        {
        	Long groupId = problemBean.getGroupID();
            if (groupId != null)
            {
                // The queue's technicians are the keys of the returned table, and each key is cast
                // to Long as a user ID. An empty or null table adds nobody.
                Hashtable groupUsers = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
                if (groupUsers != null && groupUsers.size() > 0)
                {
                    Iterator techIds = groupUsers.keySet().iterator();
                    while (techIds.hasNext())
                    {
                        Long userId = (Long) techIds.next();
                        appendUserAddress(userId, mode, notificationDetails, addressType);
                    }
                }
            }
        }
        else if ("asset_owner".equalsIgnoreCase(placeHolder))
        {
        	// Asset owners are not held on the problem, so the linked asset IDs are collected and
        	// their owners fetched with a single list call. A problem with no assets skips the
        	// call entirely.
        	JSONArray associatedAssets = problemBean.getAsset();
        	ArrayList<Long> associatedAssetOwnerIds = new ArrayList<>();
        	JSONArray assetIds = new JSONArray();
            for (int i = 0; i < associatedAssets.length(); i++) 
            {
                assetIds.put(((AssetBean) associatedAssets.get(i)).getId());
            }
            if(!assetIds.isEmpty())
            {
            	JSONObject inputData = new JSONObject();
                JSONObject listInfo = new JSONObject();
                JSONObject searchCriteria = new JSONObject();
                // This builds a search for assets whose id is one of the collected IDs. For
                // example, assets 5 and 9 give
                // {"field":"id","values":[5,9],"condition":"is","logical_operator":"and"}.
                searchCriteria.put("field", "id");
                searchCriteria.put("values", assetIds);
                searchCriteria.put("condition", "is");
                searchCriteria.put("logical_operator", "and");
                listInfo.put("search_criteria", searchCriteria);
                inputData.put("list_info", listInfo);
                APIRequest assetsGet = SDPAPIUtil.invokeListAPICall("asset", inputData, null, "/assets", null, null, false, false, null, null, null, false);
                // If the list call does not succeed, the owner list stays empty and is still
                // passed on below. Assets that have no user are skipped.
                if (MessageType.SUCCESS.equals(assetsGet.er.getFinalStatus()))
                {
                   JSONObject[] assetsArray = (JSONObject[]) assetsGet.result.er.getData();
                   for (int i = 0; i < assetsArray.length; i++)
                   {
                	   Long assetUserId = ((AssetBean) assetsArray[i]).getUserID();
                	   if (assetUserId != null)
                	   {
                		   associatedAssetOwnerIds.add(assetUserId);
                	   }
                    }
                }
                getAddressForUsers(associatedAssetOwnerIds, mode, notificationDetails, addressType);
            }
        }
        else if ("category_owner".equalsIgnoreCase(placeHolder))
        {
            Long categoryId = problemBean.getCategoryID();
            if (categoryId != null)
            {
                // The category is fetched so its "technician" owner can be read. A failed call or
                // a category without an owner adds nothing.
                APIRequest categoryGet = SDPAPIUtil.invokeGetAPI("category", categoryId, "/categories/" + categoryId + "/", null, false, false, false, null);
                if (MessageType.SUCCESS.equals(categoryGet.er.getFinalStatus()))
                {
                    EntityBeanObject categoryBean = (EntityBeanObject) categoryGet.result.er.getData();
                    EntityBeanObject categoryOwnerBean = categoryBean.getEntityBeanObject("technician");
                    if (categoryOwnerBean != null)
                    {
                       Long categoryOwnerId = categoryOwnerBean.optLong("id");
                       appendUserAddress(categoryOwnerId, mode, notificationDetails, addressType);
                    }
                }
            }
        }
        else if("task_owners".equalsIgnoreCase(placeHolder)) 
        {
        	// This branch and the next three query the problem's tasks, associated incidents and
        	// associated change by entityID. They are reached for these names only when the
        	// operation is not DELETE.
        	List taskOwners = ProblemAPIUtil.getInstance().getProblemTaskOwnerIds(entityID);
        	getAddressForUsers(taskOwners, mode, notificationDetails, addressType);
        }
        else if("associated_incident_techs".equalsIgnoreCase(placeHolder))
        {
        	List technicianList = ProblemAPIUtil.getInstance().getAssociatedIncidentsTechnicianList(entityID);
        	getAddressForUsers(technicianList, mode, notificationDetails, addressType);
        }
        else if("associated_incident_requesters".equalsIgnoreCase(placeHolder))
        {
        	List requesterList = ProblemAPIUtil.getInstance().getAssociatedIncidentsRequesterList(entityID);
        	getAddressForUsers(requesterList, mode, notificationDetails, addressType);
        }
        else if("associated_change_owner".equalsIgnoreCase(placeHolder)) 
        {
        	Long ownerid = ProblemAPIUtil.getInstance().getAssociatedChangeOwner(entityID);
        	if (ownerid != null) 
        	{
                appendUserAddress(ownerid, mode, notificationDetails, addressType);
            }
        }
    }
    
    /**
     * Get addresses for organizational roles
     */
    public void getAddressesForOrgRoles(List orgRoleIds, WorkFlowConfig.NotificationModeType mode,  NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception 
    {
        // Role ID 1 is resolved as the reporter's department head and role ID 2 as the person the
        // reporter reports to. Any other ID is resolved through its org-role record, scoped by the
        // role's associated entity type. The map is keyed by role ID, so each role contributes at
        // most one user.
        if (orgRoleIds != null && !orgRoleIds.isEmpty()) 
        {
            Long reportedById = problemBean.getReportedByID();
            HashMap roleUserMap = new HashMap();
            Long siteId = -1L;
            for (int i = 0; i < orgRoleIds.size(); i++) {
            	// Each entry is cast to Long and unboxed before comparing, so a list holding
            	// non-Long values fails with ClassCastException.
            	if((Long) orgRoleIds.get(i) == 1L){
            		Long roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(reportedById);
            		if (roleUserID != null) 
            		{
                        roleUserMap.put(orgRoleIds.get(i), roleUserID);
                    }
            	}
            	else if((Long) orgRoleIds.get(i) == 2L){
            		Long roleUserID = UserAdminUtil.getInstance().getReportingTo(reportedById);
            		if (roleUserID != null) 
            		{
                        roleUserMap.put(orgRoleIds.get(i), roleUserID);
                    }
            	}
            	else {
	            	JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails((Long) orgRoleIds.get(i));
	                String entityType = orgRole.getString("associated_entity");
	                JSONArray roleArray = new JSONArray();
	                
	                // The scope key passed to getAssociationDetails depends on the role's level.
	                // ORG uses no scope, SITE uses the problem's site, and REGION uses the region
	                // containing that site, with -1 standing in for a missing site in both cases.
	                // DEPARTMENT uses the reporter's department and GROUP uses the problem's
	                // group. Types not listed leave roleArray empty.
	                switch (entityType) {
	                    case "ORG":
	                        roleArray = RoleUtils.getInstance().getAssociationDetails(null, orgRole.getLong("id"), null);
	                        break;
	                    case "SITE":
	                        roleArray = RoleUtils.getInstance().getAssociationDetails((problemBean.getSiteID() == null ? -1L : problemBean.getSiteID()), orgRole.getLong("id"), null);
	                        break;
	
	                    case "REGION":
	                        siteId = (problemBean.getSiteID() == null ? -1L : problemBean.getSiteID());
	                        roleArray = RoleUtils.getInstance().getAssociationDetails(RoleUtils.getInstance().getRegionIdFromSite(siteId), orgRole.getLong("id"), null);
	                        break;
	
	                    case "DEPARTMENT":
	                        if (reportedById != null) {
	                            Long deptId = DBUtilities.getInstance().getDepartmentOfRequester(reportedById);
	                            roleArray = RoleUtils.getInstance().getAssociationDetails(deptId, orgRole.getLong("id"), null);
	                        }
	                        break;
	
	                    case "GROUP":
	                        if (problemBean.getGroupID() != null) {
	                            roleArray = RoleUtils.getInstance().getAssociationDetails(problemBean.getGroupID(), orgRole.getLong("id"), null);
	                        }
	                        break;
	                    default:
	                        break;
	                }
                
                // Only the first association's user is taken for a role. An empty or null result
                // leaves that role unmapped.
                if (roleArray != null && roleArray.length() > 0)
                {
                    JSONObject roleObj = roleArray.getJSONObject(0);
                    JSONObject userJSON = roleObj.getJSONObject("user");
                    roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
                }
            }
            }
            
            // Users are appended in map iteration order. If two roles resolve to the same user,
            // that user is appended once per role.
            if (roleUserMap != null && roleUserMap.values().size() > 0)
            {
                Iterator userIdsIter = roleUserMap.values().iterator();
                while (userIdsIter.hasNext())
                {
                    Long userId = (Long) userIdsIter.next();
                    appendUserAddress(userId, mode, notificationDetails, addressType);
                    
                    // Once any resolved user is a requester, the display type is switched to
                    // PR_GEN for the whole notification rather than only for that recipient.
                    if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId)))
                    {
                        notificationDetails.setNotificationDisplayType("PR_GEN");
                    }
                }
            }  
        }
    
    }
    
    protected String getNotificationModuleName()
    {
        return "problem";
    }
    
    @Override
    protected List<String> getAllowedInlineImagesDirNames() 
    {
        // Extends the inherited directory list so inline images stored under Problem and Solution
        // are also allowed. The entries are added directly to the list the superclass returns.
        List<String> allowedDirectoryNames = super.getAllowedInlineImagesDirNames();
        allowedDirectoryNames.add("Problem");
        allowedDirectoryNames.add("Solution");
        return allowedDirectoryNames;
    }
}
