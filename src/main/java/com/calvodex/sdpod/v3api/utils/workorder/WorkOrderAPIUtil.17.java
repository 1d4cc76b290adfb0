package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    /**
     * Drops site, group or technician from the bean when they do not belong together, so later
     * processing sees a consistent set. A mismatch throws nothing; the field is simply removed.
     */
    public void validateSGT(WorkOrder woBean) throws Exception
    {
        Long siteId = null;
        String groupId = null;
        Long techId = null;
        
        // If a getter fails, its id stays null and the name lookup below can still fill it.
        try
        {
            siteId = woBean.getSiteID();
            groupId = woBean.getGroupID() != null ? woBean.getGroupID().toString() : null;
            techId = woBean.getTechnicianID();
        }
        catch(Exception ex)
        {
            //Site, Group or Technician doesn't exist in input.
        }
        String siteName = "";
        String groupName = "";
        String techName = "";
        if(woBean.has("site"))
        {
            JSONObject jsonObject = woBean.getJSONObject("site");
            siteName = jsonObject.optString("name");
        }
        if(woBean.has("group"))
        {
            JSONObject jsonObject = woBean.getJSONObject("group");
            groupName = jsonObject.optString("name");
        }
        if(woBean.has("technician"))
        {
            JSONObject jsonObject = woBean.getJSONObject("technician");
            techName = jsonObject.optString("name");
        }

        if(siteId == null && !siteName.equals(""))
        {
            siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
        }

        // This runs after the site lookup, so a site given only by name still scopes the group
        // lookup. siteId may still be null here.
        if(groupId == null && !groupName.equals(""))
        {
            groupId = QueueUtil.getInstance().getQueueID(groupName, siteId);
        }

        if(techId == null && !techName.equals(""))
        {
            techId = ServiceDeskUtil.getInstance().getUserID(techName);
        }

        logger.log(Level.INFO, "SGT before validation. Site: {0}, Group: {1}, Technician: {2}", new Object[] {siteId, groupId, techId});

        // Each resolved id sets one bit: site 4, group 2, technician 1. For example, site and
        // technician without a group give 0x05. Site alone (0x04) matches no case, so the bean is
        // left as it is.
        int siteFlag = (siteId == null ? 0x00 : 0x04);
        int groupFlag = (groupId == null ? 0x00 : 0x02);
        int techFlag = (techId == null ? 0x00 : 0x01);
        
        int flags = siteFlag | groupFlag | techFlag;
        
        switch(flags)
        {
            // The group is kept only if it fits both the site and the technician. When the group
            // is removed, the technician is still kept if it belongs to the site.
            case 0x07: //Site, Group and Technician exist
                {
                    if(!(checkSiteGroupMap(String.valueOf(siteId), groupId) && checkGroupTechMap(groupId, String.valueOf(techId))))
                    {
                        woBean.remove("group");
                        if(!checkSiteTechMap(siteId, techId))
                            woBean.remove("technician");
                    }
                    break;
                }
            case 0x06: //Site and Group exist
                {
                    if(!checkSiteGroupMap(String.valueOf(siteId), groupId))
                        woBean.remove("group");
                    break;
                }
            case 0x05: //Site and Technician exist
                {
                    if(!checkSiteTechMap(siteId, techId))
                    {
                        woBean.remove("technician");
                    }
                    break;
                }
            case 0x03: //Group and Technician exist
                {
                    // With no site, the group is checked against site id "0" and the technician is
                    // checked with no site.
                    if(!(checkSiteGroupMap("0", groupId) && checkGroupTechMap(groupId, String.valueOf(techId))))
                    {
                        woBean.remove("group");
                        if(!checkSiteTechMap(null, techId))
                            woBean.remove("technician");
                    }
                    break;
                }
            case 0x02: //Only Group exists
                {
                    if(!checkSiteGroupMap("0", groupId))
                        woBean.remove("group");
                    break;
                }
            case 0x01: //Only Technician exists
                {
					if(!checkSiteTechMap(null, techId))
					{
						woBean.remove("technician");
					}
                    break;
                }
            // Nothing resolved to an id, so any site, group or technician objects present are
            // removed.
            case 0x00: //SGT are null
                {
                    if(woBean.has("site"))
						woBean.remove("site");
                    if(woBean.has("group"))
						woBean.remove("group");
                    if(woBean.has("technician"))
						woBean.remove("technician");
                    break;
                }
        }
    }
    
    /**
     * True only when techId is among the technicians returned for the site that getReferedSiteID
     * gives back. Any exception gives false.
     */
    private boolean checkSiteTechMap(Long siteId, Long techId) throws Exception
    {
        boolean isCompatible = false;
        try
        {
            Long siteToCheck = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
            // A referred site of 0 counts as no site, so the technician list is fetched without a
            // site filter.
            if(siteToCheck != null && siteToCheck.equals(0L))
            {
                siteToCheck = null;
            }
            Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteToCheck);
            if(technicians != null && technicians.containsKey(techId))
            {
                isCompatible = true;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while checking compatability between site and Tech in input bean.");
            e.printStackTrace();
        }

        return isCompatible;
    }
    
    /**
     * Null or empty ids give false. A non-numeric id fails in parseLong and, like any other
     * exception, also gives false.
     */
    private boolean checkSiteGroupMap(String siteId, String groupId) throws Exception
    {
        boolean isGroupCompatible = false;
        logger.log(Level.INFO, "Inside checkSiteGroupMap method");
        try
        {
            if (siteId == null || groupId == null || "".equals(siteId) || "".equals(groupId))
			return false;
            return HdServiceDeskUtil.getInstance().testGroupInSite(Long.parseLong(groupId), Long.parseLong(siteId));
            
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception ocurred inside checkSiteGroupMap method");
            e.printStackTrace();
        }
        
        return isGroupCompatible;
    }
    
    /**
     * Finds groupId among the keys of the group-to-technician model and checks whether techId is
     * in that key's array. Array values must be Long; anything else throws, which is caught and
     * gives false.
     */
    private boolean checkGroupTechMap(String groupId, String techId) throws Exception
    {
        boolean isGroupCompatible = false;
        try
        {
            JSONObject allGroupJSON = WorkOrderUtil.getInstance().getGroupTechModel();
            if(allGroupJSON != null)
            {
                for(Iterator keyIter = allGroupJSON.keys(); keyIter.hasNext();)
                {
                    String groupName = (String) keyIter.next();
                    if(groupName.equals(groupId))
                    {
                        JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                        for(int i = 0; i < arrGroups.length(); i++)
                        {
                            Long tech = (Long) arrGroups.get(i);
                            if(tech.equals(new Long(techId)))
                            {
                                isGroupCompatible = true;
                                // This leaves only the inner loop. The outer loop keeps scanning
                                // keys, but isGroupCompatible stays true.
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception occurred inside checkGroupTechMap method");
            e.printStackTrace();
        }

        return isGroupCompatible;
    }
       
    /**
     * Maps each given request id to its project id, or to null when the request has no project. If
     * none of the requests has a project, the map comes back empty rather than holding null
     * entries.
     */
    public HashMap getRequestProjectAssociationMap(ArrayList<Long> requestids) throws Exception {
		HashMap<Long,Long> woProjectAssoMap = new HashMap();
		// One query fetches rows for all ids. The loop below then searches the fetched DataObject
		// instead of querying once per request.
		Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestids.toArray(), 8);
		DataObject wotoprojectsDO = DataAccessUtil.getInstance().get("WOToProjects", cri);
		if (wotoprojectsDO != null && !wotoprojectsDO.isEmpty()) {
			Long projectid;
			Long requestid;
			Iterator<Long> it = requestids.iterator();
			while(it.hasNext()){
				projectid = null;
				requestid = it.next();
				Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestid, 0);
				Row row = wotoprojectsDO.getRow("WOToProjects", crit);
				if(row!=null)
				projectid = (Long) row.get("PROJECTID");
				woProjectAssoMap.put(requestid, projectid);
			}
		}
		return woProjectAssoMap;
    }
    
	/**
	 * Writes one history row plus one diff row for an attachment change on the parent request.
	 * Other child entities, or a null parentId, write nothing. Failures are logged and not
	 * rethrown, so the caller never sees them.
	 */
	public void addHistoryForChild(
                        Long parentId, Entity childEntity,
			DataObject childDO, String operation,String module) {
		try {
			if ("attachment".equals(childEntity.getName())) {
				if (childDO.containsTable("WorkOrderAttachment")
						|| childDO.containsTable("WoResolutionAttachment")
						|| ("attachments".equals(module) || "resolution_attachments".equals(module)) ) {
                                    if(parentId != null) {
					// Add or edit of a resolution attachment records ATT_ADD, and delete records
					// ATT_DELETE. Anything else, including a plain request attachment, stays
					// CREATE.
					String attachOperation = "CREATE";
					if ("attachment_add".equals(operation) || "attachment_edit".equals(operation)) {
						if (childDO.containsTable("WorkOrderAttachment")) {
							attachOperation = "CREATE";
                                                }
                                                else if (childDO.containsTable("WoResolutionAttachment")) {
							attachOperation = "ATT_ADD";
						}
					}
                                        else if ("attachment_delete".equals(operation)) {
						attachOperation = "ATT_DELETE";
					}
					String columnName = "ATTACHMENT";
                                        // The module name alone also selects the resolution column
                                        // when the DataObject lacks the WoResolutionAttachment
                                        // table.
                                        if (childDO.containsTable("WoResolutionAttachment") || "resolution_attachments".equals(module)) {
						columnName = "WORESOLUTIONATTACHMENT";
					}
					Row attachRow = childDO.getFirstRow("SDeskAttachment");
					Long userID = (Long) attachRow.get("ATTACHEDBY");
					String attachmentName = (String) attachRow.get("ATTACHMENTNAME");
					Hashtable fileSizeMap = AttachmentUtil.getInstance().getFormattedAttachmentSize((Long)attachRow.get("ATTACHMENTSIZE"));
					// Name and formatted size are joined with no space. For example, size "12" and
					// units "KB" turn "a.pdf" into "a.pdf(12KB)".
					attachmentName = attachmentName + "(" + fileSizeMap.get("size") + fileSizeMap.get("units") + ")";
                                        Long attachedTime = new Long(System.currentTimeMillis());
                                        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
					Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentId, userID, attachOperation);
                                        historyDO.addRow(historyRow);
                                        // The diff row reuses the history row's HISTORYID, so both
                                        // go into the same DataObject. The old value is empty.
                                        historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, "", attachmentName));
					ResourcesUtil.getInstance().add(historyDO);
				}
                              }
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding history for request's child entity operations");
			e.printStackTrace();
		}
	}
        
        /**
         * Incoming attachments whose name already appears among the linked request's resolution
         * attachments are dropped. The rest are copied and get new ids. The result holds the
         * copied ids first, then every linked resolution attachment id, each as a bean holding
         * only its id.
         */
        public JSONArray getAllAttaArr(JSONArray attachmentJSONArray, Long woId, Long linkedRequestId) throws Exception {
		JSONArray newArrayForCopy = new JSONArray();

            // get all resolution attachments from the linked request
            	NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+linkedRequestId+"/resolution_attachments");  

                APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("attachment", null, EntityOperation.GET, null, navInfo, null, null, false, false, false, ServiceDeskUtil.getInstance().getUserId(),false, null, false);


                JSONArray linkedResolnArr =newAPIRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("resolution_attachments");
                HashMap idNameMap= new HashMap();
                ArrayList existingList= new ArrayList();
                for (int j =0;j<linkedResolnArr.length();j++){

                    JSONObject linkedArrObj =(JSONObject)linkedResolnArr.get(j);
                    Long linkedAttId = linkedArrObj.optLong("id");
                    String linkAttName =linkedArrObj.optString("name");
                    idNameMap.put(linkedAttId,linkAttName);
                    existingList.add(linkedAttId);
                }

                for (int i=0;i<attachmentJSONArray.length();i++){

                    JSONObject arrObj =(JSONObject)attachmentJSONArray.get(i);
                    Long attId = arrObj.optLong("id");
                    String attachName =arrObj.optString("name");
                    // Duplicates are matched by name, not id, so a different file with the same
                    // name is skipped too.
                    if(!idNameMap.containsValue(attachName)){
                        newArrayForCopy.put(arrObj);
                    }
                }

                String urlPath = "/requests/attachments";
                navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                ArrayList newAttrList=AttachmentUtil.getInstance().copyAttachmentsUsingAPIReturnsAttachmentIds(newArrayForCopy, navInfo);  
                newArrayForCopy = new JSONArray();

                for (int i =0;i<newAttrList.size();i++){
                    Long attachmentId = (Long)newAttrList.get(i);
                    EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                    attachBean.setId(attachmentId);
                    newArrayForCopy.put(attachBean);

                }
                for(int i=0;i<existingList.size();i++){
                    Long notFromParentAttachmentId = (Long)existingList.get(i);
                    EntityBeanObject notFromParentAttachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                    notFromParentAttachBean.setId(notFromParentAttachmentId);
                    newArrayForCopy.put(notFromParentAttachBean);
                }

                return newArrayForCopy;	
        }
        
        /**
         * Overwrites any list_info already present and returns the same inputJSON object: start at
         * row 1, 25 rows per page.
         */
        public JSONObject defaultListInfo(JSONObject inputJSON){
            
            JSONObject listInfo = new JSONObject();
            
                listInfo.put("start_index", 1);
                listInfo.put("row_count", 25);
                inputJSON.put("list_info", listInfo);
                
            return inputJSON;
        }
    /**
     * Fills fields from the template into woNewBean. Defaults are collected in entityBeanToUpdate
     * and merged once at the end. Category, subcategory, item, site, group and technician are set
     * by their own methods and skipped in the loop.
     */
    public void applyTemplateDefaultValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean, Long templateId, Entity entity, EntityOperation operation, Boolean overrideEmptyValues) throws Exception {
        logger.log(Level.INFO, "Inside applyTemplateDefaultValuesInBean method");
        Boolean isCatalog = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
        RequestTemplateForm reqTempForm;
        if(!isCatalog)
        {
           reqTempForm = new RequestTemplateForm();
        }
        else
        {
            reqTempForm = new ServiceTemplateForm();
        }

        RequestTemplateAPIHandler reqTempHandler = RequestTemplateAPIHandler.getInstance(); 
        JSONObject requestTemplate = reqTempHandler.getTemplateAPI(reqTempForm, templateId, APIContext.getLoggedInUserId(), "getTemplate");
        WorkOrder entityBeanToUpdate = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if(requestTemplate != null && requestTemplate.has("request_templates")){
        JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
        if(templateDetails != null && templateDetails.has("request")){
        JSONObject reqDefValues = templateDetails.optJSONObject("request");
        if (EntityOperation.UPDATE.equals(operation)) {
            logger.log(Level.INFO, "Fetching modified template default values");
            // On update, only defaults for fields the requester could not edit in the old or new
            // template are applied.
            reqDefValues = getModifiedTemplateDefaultValue(templateDetails,woOldBean.getTemplateID());
            // The service SLA default is set only for catalog templates on update, and only when
            // the caller did not send service_sla.
            if(isCatalog && !woNewBean.isUserGivenField("service_sla"))
            {
                Long defaultServiceSLAAssn = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(templateId,true);
                entityBeanToUpdate.setServiceSLAId(defaultServiceSLAAssn);
            }
        }
        setCSIDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
        setSGTDefaultValues(entity, operation, reqDefValues, woNewBean, entityBeanToUpdate, overrideEmptyValues);
        for(Iterator<String> reqKeys = reqDefValues.keys(); reqKeys.hasNext();)
        {
            String keyName = reqKeys.next();
            if(!"category".equals(keyName) && !"subcategory".equals(keyName) && !"item".equals(keyName) && !"site".equals(keyName) && !"group".equals(keyName) && !"technician".equals(keyName)){
            Field field = EntityFields.getFieldByName(entity, keyName);
            if ((field.isGroupHolder()) || (field.isUDFFieldHolder())) {
                    JSONObject reqDefGroupValues = reqDefValues.optJSONObject(keyName);
                    // On add, an explicitly sent null or empty group or UDF object keeps template
                    // values out of that whole group.
                    if((EntityOperation.ADD.equals(operation)) && (woNewBean.isUserGivenField(keyName)) && ((woNewBean.optJSONObject(keyName) == null) || ((woNewBean.optJSONObject(keyName)).equals(JSONObject.NULL)) || ((woNewBean.optJSONObject(keyName)).equals(new JSONObject()))))
                    {
                        continue;
                    }
                    else
                    {
                        JSONObject requestGroupValues = ((woNewBean.optJSONObject(keyName) != null) && !((woNewBean.optJSONObject(keyName)).equals(JSONObject.NULL)) ? woNewBean.optJSONObject(keyName) : new JSONObject());
                        JSONObject groupValueToUpdate = new JSONObject();
                        for(Iterator<String> groupKeys = reqDefGroupValues.keys(); groupKeys.hasNext();)
                        {
                            String groupKeyName = groupKeys.next();
                            Object groupValueInRequest = requestGroupValues.opt(groupKeyName);
                            Boolean isEmptyVal = groupValueInRequest == null || groupValueInRequest.equals(JSONObject.NULL) || groupValueInRequest.equals("");
                            // A user-given value wins. It is replaced only when
                            // overrideEmptyValues is true and the value is null, JSON null or "".
                            // Sub-fields the user did not send always take the default.
                            if ((woNewBean.isUserGivenField(keyName+"."+groupKeyName)) && (!overrideEmptyValues || !woNewBean.isUserGivenField(keyName+"."+groupKeyName) || !isEmptyVal))
                            {
                               continue;
                            }
                            setTemplateDefaultValue(entity, keyName, groupKeyName,reqDefValues, groupValueInRequest, groupValueToUpdate);
                        }
                        // The group is written only if at least one sub-field got a default, so an
                        // empty object never replaces the request's group.
                        if(groupValueToUpdate.keySet().size() > 0)
                        {
                            entityBeanToUpdate.put(keyName, groupValueToUpdate);
                        }
                    }
                }
                else
                {
                    Object value = woNewBean.opt(keyName);
                    Boolean isEmptyVal = value == null || value.equals(JSONObject.NULL) || value.equals("");
                    if ((woNewBean.isUserGivenField(keyName)) && (!overrideEmptyValues || !woNewBean.isUserGivenField(keyName) || !isEmptyVal))
                    {
                       continue;
                    }
                    setTemplateDefaultValue(entity, keyName, null, reqDefValues, value, entityBeanToUpdate);
                }
            }
        }
        woNewBean.merge(entityBeanToUpdate);
        // This runs after the merge so the priority matrix sees the template-filled values.
        applyPriorityMatrix(woNewBean);
     }        
  }
}
    
/**
 * On a template change, a default is kept only where the field was not requester-editable in the
 * old template or in the new template's technician layout. A field editable in both keeps the
 * request's current value.
 */
private JSONObject getModifiedTemplateDefaultValue( JSONObject newTemplateDetailsObj,Long oldTemplateId) throws Exception{
    JSONObject modifiedDefaultValues = new JSONObject();
    ArrayList<String> reqCanSetFieldsForOldTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(oldTemplateId);
    JSONArray layouts = newTemplateDetailsObj.getJSONArray("layouts");
    JSONArray techLayout = RequestTemplateAPIHandler.getInstance().getLayoutConf(layouts, "technician_layout");
    ArrayList<String> reqCanSetFieldsForNewTem = RequestTemplateAPIHandler.getInstance().getRequesterCanEditFields(techLayout);
    JSONObject reqDefValues = newTemplateDetailsObj.optJSONObject("request"); 
    String key;
    for(Iterator<String> keys = reqDefValues.keys(); keys.hasNext();)        
       {
           key = keys.next();
           // UDF fields follow the same rule per sub-key, and an empty result is left out.
           if(key.equals("udf_fields")){
               JSONObject udfFields = reqDefValues.getJSONObject(key);
               JSONObject modifiedUDFFields = new JSONObject();
               for(Iterator<String> udfIter = udfFields.keys(); udfIter.hasNext();){
                   String udfFieldKey = udfIter.next();
                   if(!reqCanSetFieldsForOldTem.contains(udfFieldKey)|| !reqCanSetFieldsForNewTem.contains(udfFieldKey)){
                        modifiedUDFFields.put(udfFieldKey,udfFields.get(udfFieldKey));
               }
              }
               if(modifiedUDFFields.length()!=0){
                   modifiedDefaultValues.put(key, modifiedUDFFields);
           }
          }
           else if(key.equals("requester_name")||key.equals("asset")||key.equals("subject")){
           // requester name, asset and subject are never taken from the template defaults
           continue;
       }
           else if(key.equals("site")){
               // The site default is always applied, whatever the editable-field lists say.
               modifiedDefaultValues.put(key, reqDefValues.get(key));
           }
           else if(reqCanSetFieldsForOldTem.contains(key) && reqCanSetFieldsForNewTem.contains(key)){
               continue;
           }
           else{
               modifiedDefaultValues.put(key, reqDefValues.get(key));
           }

       }
    return modifiedDefaultValues;
  }

}
