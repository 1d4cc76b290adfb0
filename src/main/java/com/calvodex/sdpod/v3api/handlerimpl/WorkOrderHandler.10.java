package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    protected String getValueToReplace(String colName, EntityBeanObject entityObj,boolean encode) throws Exception {
        WorkOrder bean = (WorkOrder) entityObj;
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if("ProductName".equals(colName)) {
            return SDDataManager.getInstance().getProductName();
        }else if((colName != null) && !"site".equals(colName) && colName.startsWith("site") && ( bean.getSiteID() != null ) && (transObj.getSiteDetailsDO() != null)){
            WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
            if( (wfTransObj.restrictedDollarVariableReplacement.isPresent()) && (Boolean)(wfTransObj.restrictedDollarVariableReplacement.get()) ){ //Restricted replacement: site values come from the loaded site details
                DataObject siteDetailsDO = transObj.getSiteDetailsDO();
                if("siteDescription".equals(colName)) {
                    Row siteDescription = siteDetailsDO.getRow("SDOrganization");
                    return (String)siteDescription.get("DESCRIPTION");
                }else if("sitePostalcode".equals(colName)) {
                    Row sitePostalcode = siteDetailsDO.getRow("AaaPostalAddress");
                    return sitePostalcode != null ? (String) sitePostalcode.get("POSTALCODE"):"";
                }else if("siteCity".equals(colName)) {
                    Row city = siteDetailsDO.getRow("AaaPostalAddress");
                    return city != null ? (String) city.get("CITY") : "";
                }else if("siteAddress".equals(colName)) {
                    Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
                    // Door number, street and landmark are joined with single spaces. A missing
                    // postal address row gives "".
                    return siteAdd != null ? (String) siteAdd.get("DOOR_NO") + " " + (String) siteAdd.get("STREET") + " " + (String) siteAdd.get("LANDMARK") : "";
                }
            }
        }
        Boolean showCostDetails = null;
        if("ResourceSummaryWithCost".equals(colName)) {
            return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(),bean.getTemplateID(),bean.getServiceCost(),bean.getTotalCost(),Boolean.TRUE);
        }else if("ResourceSummaryWithoutCost".equals(colName)) {
            return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(),bean.getTemplateID(),bean.getServiceCost(),bean.getTotalCost(),Boolean.FALSE);
        }
        return super.getValueToReplace(colName, entityObj,encode);
    }

    protected Object  traverse(String []path, int pos, Field field, JSONObject obj){
        try{
            if( (field != null) && (obj instanceof WorkOrder) ){
                WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
                if( (wfTransObj.restrictedDollarVariableReplacement.isPresent()) && (Boolean)(wfTransObj.restrictedDollarVariableReplacement.get()) ){ //Restricted replacement: skip fields the requester may not view
                    JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(((WorkOrder)obj).getTemplateID(), "view", "Requester");
                    ArrayList<String> nonTemplateFieldsForTech = WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET();					
                    String fieldName = field.getName();
                    // && binds tighter than ||, so a field is hidden when it is on the requester
                    // deny list, or when the template marks it as not viewable by the requester.
                    // Only fields of this handler's own entity are checked.
                    if((field.getEntity().equals(entity)) && ((nonTemplateFieldsForTech.contains(fieldName)) || (templateFields.has(fieldName)) && !(Boolean)(((JSONObject)templateFields.get(fieldName)).get("requester_can_view")))){
                        return null;
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return super.traverse(path, pos, field, obj);   
}

    /**
     * Prepares the transient object (service UDF loading and site details) before replacing the variables
     * */    
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj,boolean encode) throws Exception {
        WorkOrder bean = (WorkOrder) entityObj;
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // Site details must be on the transient object before super runs, because
        // getValueToReplace reads them from there. With no site id, site* variables fall through
        // to the generic lookup.
        transObj.setLoadUdfFor("service");    	
        if (bean.getSiteID() != null) {
            DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
            transObj.setSiteDetailsDO(dob);
        }
        if((toReplace != null) && (!"".equals(toReplace)) ){
            // The legacy $RequestLink token is rewritten to ${request_link} so the generic
            // replacer resolves it. A longer token like $RequestLinkX also has its prefix
            // rewritten.
            toReplace = toReplace.replaceAll("\\$RequestLink", "\\$\\{request_link}");
        }
        return super.replaceVariables(eid, toReplace, entityObj,encode);
    }

    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, org.json.JSONObject additionalInfo) throws Exception {
        logger.log(Level.FINE,"addHistoryForChildUpdate ");

        // Child history is written for worklogs, and for other children only when
        // isHistoryNeededForMSPChilds allows it.
        if (childEntity.getName().equals("worklog") || isHistoryNeededForMSPChilds(childEntity)) {
            super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
        }
    }

    public String getColumnNameForHistoryDiff(Field field){
    	String columnName = field.getColumnName();
    	String entityName = field.getEntity().getName();

    	// Any entity whose name contains "task" is matched, not only "task".
    	if(entityName.contains("task")){
    		columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
    	}
        else if("worklog".equals(entityName)){
            // Gives the first character upper case and the rest lower case, so "TIME_SPENT"
            // becomes "Time_spent". The column name must not be empty.
            columnName = columnName.substring(0,1).toUpperCase() + columnName.substring(1).toLowerCase();
        }
    	return columnName;
    }

    protected String getOperationNameForHistory(Entity entityObj,String operation, Map<String, Long> entityIDMap){
        String entityName = entityObj.getName();
        String operationName = operation;
        if("worklog".equals(entityName)){
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            // The "worklog" suffix is added after the generic transformation.
            operationName = operationName+"worklog";
        }
        return operationName;
    }

    protected List<com.calvodex.sdpod.v3api.FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        if("worklog".equals(entityObj.getName())){
            // The id is dropped so it never shows as a changed value.
            partialObj.remove("id");
            // optLong gives 0 when time_spent is absent, so a zero duration display is recorded.
            Long timeSpentValue = partialObj.optLong("time_spent");
            partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue,entityObj.getFieldByName("time_spent")));
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    }

    @Override
    protected void handleHTMLContent(com.calvodex.sdpod.v3api.bean.EntityBeanObject entityJSON, com.adventnet.persistence.DataObject dobj, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception {
        // Inline images are processed before the generic HTML handling runs.
        WorkOrderAPIUtil.getInstance().processInlineImages(entityJSON, dobj, apiRequest, false);
        super.handleHTMLContent(entityJSON, dobj, apiRequest);
        WorkOrderTransientObject woTransObj=WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        
        // Populate description to WorkOrderToDescription table. Delete existing attachments if any
        if(woTransObj.getIsFromMail()==false && (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE))){
            WorkOrder woBean=(WorkOrder) entityJSON;
            int descSizeLimit=(int)ServiceDeskUtil.getInstance().getDescriptionSize();
            String fullDescription= woBean.getDescription();
            Row descRow;
            if(dobj.containsTable("WorkOrderToDescription") && fullDescription!=null){
                descRow= dobj.getFirstRow("WorkOrderToDescription");
                Long prevDescAttachmentID= (Long) descRow.get("ATTACHMENTID");
                // On update the previous description attachment is queued for deletion before the
                // link is cleared. The description is then stored again.
                if(apiRequest.operation.equals(EntityOperation.UPDATE) && prevDescAttachmentID!=null){
                    woTransObj.addToDeleteAttachmentList(prevDescAttachmentID);
                }
                descRow.set("ATTACHMENTID", null);
                // With a limit of 5000 and a 7000-character description, the full text is moved to
                // an attachment. The row keeps a 5000-character un-HTML'd trimmed copy.
                if(fullDescription!=null && fullDescription.length() > descSizeLimit){
                    WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(fullDescription, dobj);
                    fullDescription = StringUtil.getInstance().getUnHTMLTrimmedString(fullDescription, descSizeLimit);
                }
                descRow.set("FULLDESCRIPTION",fullDescription);
                dobj.updateRow(descRow);
            }
            // When resolution images are present, the resolution content is taken from the
            // "content" key of the bean.
            if((woBean.getResolutionImages() != null) && (woBean.getResolutionImages().length() > 0)) {
                woBean.setResolutionContent((String) woBean.get("content"));
            }
            String resolution= woBean.getResolution();
            Long prevResolAttachmentID=null;
            if(dobj.containsTable("RequestResolution") && resolution!=null){
                if(apiRequest.operation.equals(EntityOperation.UPDATE)){
                    Row resolRow= dobj.getRow("RequestResolution");
                    prevResolAttachmentID= (Long) resolRow.get("ATTACHMENTID");
                }
                WorkOrderUtil.getInstance().setRequestResolutionInDO(dobj, resolution);
            }
            else if(apiRequest.operation == EntityOperation.UPDATE) {
                DataObject oldDO = woTransObj.getOldDataObject();
                if(oldDO.containsTable("RequestResolution")) {
                    prevResolAttachmentID = (Long) oldDO.getFirstValue("RequestResolution","ATTACHMENTID");
                }
            }
            if(apiRequest.operation == EntityOperation.UPDATE && prevResolAttachmentID!=null){
                woTransObj.addToDeleteAttachmentList(prevResolAttachmentID);
            }

            if(apiRequest.operation.equals(EntityOperation.ADD)){
                // Resource rows are written only when the request is added.
                ResourcesUtil.getInstance().update(dobj);
            }
            
        }

    }

    /**
     * Always false here, so only worklog children get child-update history.
     */
    protected boolean isHistoryNeededForMSPChilds(Entity childEntity){
        return false;
    }

    @Override
    protected Criteria getGlobalSearchCriteria(com.calvodex.sdpod.v3api.ListInfo input, SelectQuery query) throws Exception{
        Criteria toRet= null;
        
        // A null or empty search string yields no criteria.
        if(input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())){   
            String[] globalSearchString = input.getGlobalSearchString().split("::");
            ArrayList<String> gsearchCategory = new ArrayList<>(Arrays.asList("notes", "resolution", "tags", "worklog"));
            // The search text is everything after the first "::", so later "::" stay in it. For
            // "notes::disk::full" the category is "notes" and the text is "disk::full". Without
            // "::" the split has length 1, so this value is never read.
            String searchStr = input.getGlobalSearchString().substring(input.getGlobalSearchString().indexOf("::")+2);
            
            if (globalSearchString.length > 1 && gsearchCategory.contains(globalSearchString[0])) {
                ArrayList woID = HdSelectQueryUtil.getInstance().doAppropriateAdditionsToSQuery(globalSearchString[0], searchStr);
                toRet = new Criteria(new Column("WorkOrder", "WORKORDERID"), woID.toArray(), 8);
            }
            else{
                boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();

                if (globalSearchString.length > 1 && globalSearchString[0].equals("requestid")) {
                    try{
                        // A non-numeric id throws here, is swallowed, and the search falls through
                        // to the Lucene path below.
                        Long requestId = new Long(searchStr);
                        //search the request id alone in the search box
                        return new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, 0);
                    } catch(Exception e) {}
                }
                if(isEnableLucene){
                    return super.getGlobalSearchCriteria(input, query);
                } else {
                    // Plain text, or an unknown category, is only searchable with Lucene.
                    // Otherwise the request fails with 4001 rather than returning unfiltered rows.
                    throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
                }
            }
        }
        return toRet;
    }

    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery sql = super.getSelectQueryWithoutSelectColumns();

        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.inputData != null){
            com.calvodex.sdpod.v3api.ListInfo listInfoObj = apiRequest.inputData.listInfoObj;
            if (listInfoObj != null && listInfoObj.getGroupByFields() != null) {
                List<String> groupByFields = listInfoObj.getGroupByFields();
                for(int i = 0; i < groupByFields.size(); i++){
                    String groupName = groupByFields.get(i);
                    // Any group-by field containing "ola_group" pulls in the OLA info table.
                    if(groupName.contains("ola_group")){
                        Join wo_group_ola_Join = new Join("WorkOrder", "WO_Group_OLA_Info", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
                        sql.addJoin(wo_group_ola_Join);
                    }
                }
            }
        }
        return sql;
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
		InputData inputData = apiRequest.inputData;
		if(inputData != null) {
			JSONObject apiInputJson = inputData.getInputJSON();
			if(apiInputJson != null) {
				String forStr = apiInputJson.optString("for");
				// optString returns "" when "for" is absent, so only the two filter screens
				// rebuild the search rule.
				if ( input != null && (input.getListInfo() != null) && (forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter"))){
                    JSONObject listInfoObj = input.getListInfo();
                    // The list info is cloned so the date-field rewrite does not change the
                    // caller's JSON.
                    JSONObject clonedinput = new JSONObject(listInfoObj.toString());
					if (clonedinput.has("search_criteria")){
						Object searchObj = clonedinput.get("search_criteria");
						// Date criteria are normalised before parsing. Criteria that are neither
						// an object nor an array are left to the default handling.
						searchObj = RequestFilterImpl.getModifiedDateFieldCriteria(searchObj, entity);
						if(searchObj instanceof JSONObject) {		
							Rule searchRule = RuleParser.getRule((JSONObject)searchObj, new EntityRuleValidator(entity,null));
							input.setSearchRule(searchRule);
						}
						else if(searchObj instanceof JSONArray) {
							Rule searchRule = RuleParser.getRule((JSONArray)searchObj, new EntityRuleValidator(entity,null));
							input.setSearchRule(searchRule);
						}
					}
				}
			}
		}
        return super.getSearchCriteria(input, sq);
    }

    @Override
    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {   
        if ("technician".equals(refEntity.getName())) {
            List listViewTables = new ArrayList();
            listViewTables.add("AaaUser");
            listViewTables.add("AaaUserContactInfo");
            listViewTables.add("AaaContactInfo");
            listViewTables.add("SDUser");
            listViewTables.add("UserAdditionalFields");
            SelectQuery subQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
            // Paging is removed so the technician subquery is not limited to one page.
            subQuery.setRange(null);
            return subQuery;
        }
        return super.getSubQueryForRefEntity(refEntity);
    }

    protected Criteria getCriteriaForTrashFilter(){
        // The trash filter is on the ISPARENT column compared with false.
        return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(false), 0);
    }


}
