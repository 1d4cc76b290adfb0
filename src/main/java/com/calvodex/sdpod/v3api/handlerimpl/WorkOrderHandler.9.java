package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * This handler applies work-order-specific rules to the v3 API: authorization keys, allowed values
 * limited to the template, legacy criteria mapping, child history and request links.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest) throws Exception {
        // This appends the user's site to the caller's list and returns that same list. Duplicates
        // are not checked.
        allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
        return allowedSiteIDS;
    }

    private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
        // The user's own SDUser row is ANDed with the requester criteria that the SHOW_OBOUSERS
        // requester setting selects.
        Criteria oboCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), loggedInUserID, 1);
        String oboCondition = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        return oboCriteria.and(WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(oboCondition, loggedInUserID));
    }

    @Override
    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON,Long entityID){
        List<Field> allowedFields=new ArrayList<>();
        try {
            Long templateId = null;
            Long requestId= APIContext.getAPIRequest().entityId;
            // The template comes from the stored work order when the request targets an existing
            // entity. Only when that gives no template is the "template" search input consulted.
            if (requestId != null) {
                templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId, "WORKORDERID");
            }
            if(templateId == null) {
                InputData input=APIContext.getAPIRequest().inputData;
                if(input != null && input.listInfoObj != null) {
                    ListInfo listInfoObj = input.listInfoObj;
                    if(listInfoObj.getSearchInput() != null){
                        listInfoObj.getSearchInput();
                        Iterator iterator = listInfoObj.getSearchInput().iterator();
                        while(iterator.hasNext()){
                            ListInfo.SearchInput searchInput = (ListInfo.SearchInput) iterator.next();
                            // Only the first "template" search entry is used. A non-numeric value
                            // throws, and the catch below turns that into an empty list.
                            if("template".equals(searchInput.getFieldName())){
                                templateId=new Long(searchInput.getFieldValue());
                                break;
                            }
                        }
                    }
                }
            }
            // Without a template no field gets allowed values, so the result is an empty list,
            // never null.
            if(templateId==null) return allowedFields;
            List<Field> fields;
            String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
            HashSet<String> templateFields=new HashSet(WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId,"add",userType).keySet());
            fields= super.getFieldListToGenerateAllowedValues(entityJSON ,entityID);
            if(fields!=null) {
                for (Field field : fields){
                    // Fields are kept if they appear in the template's "add" layout for the
                    // caller's user type, or if they hold user-defined fields. Every other field
                    // is dropped even when the parent class lists it.
                    if(templateFields.contains(field.getName()) || field.isUDFFieldHolder()){
                        allowedFields.add(field);
                    }
                }
            }
        }
        catch (Exception ex){ ex.printStackTrace(); }
        return allowedFields;
    }

    public Pair<String, String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo info)
            throws Exception {
        // The default is a plain crud check with an empty key. The branches below are tested in
        // order, so an allowed-values operation name wins over info.operationName and
        // info.referringField.
        String operationType = "crud", operationKey = "";
        if ((apiRequest.convenienceOperationName != null) && (PreDefaultEntityHandler.DefaultOperations
                .getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES)) {
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
        } else if ((apiRequest.convenienceOperationName != null) && (PreDefaultEntityHandler.DefaultOperations
                .getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS)) {
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();
        } else if (info.operationName != null) {
            operationType = "convenience_operation";
            if (apiRequest.convenienceOperationName != null) {
                WOConvenienceOperations woConvenienceOp = WOConvenienceOperations
                        .getOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam,
                                apiRequest.operation);
                // The question allowed-values operation is authorized as ALLOWED_VALUES, with the
                // operation name as key. Every other convenience operation stays
                // "convenience_operation" with an empty key.
                if ((woConvenienceOp != null) && (woConvenienceOp == WOConvenienceOperations.QUESTION_ALLOWED_VALUES)) {
                    operationKey = WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name();
                    operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
                }
            }
        } else if (info.referringField != null) {
            String subEntityName = info.referringField.getName();
            // Only the two attachment sub-entities get a sub_entity check. Any other referring
            // field falls through to crud.
            if ("attachments".equals(subEntityName) || "resolution_attachments".equals(subEntityName)) {
                operationType = "sub_entity";
                operationKey = subEntityName;
            }
        }
        return Pair.of(operationType, operationKey);
    }

    /**
     * New work order queries always join WorkOrder, WorkOrderStates and WorkOrder_Queue.
     */
    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) {
        woTransObj.addJoinTables("WorkOrder");
        woTransObj.addJoinTables("WorkOrderStates");
        woTransObj.addJoinTables("WorkOrder_Queue");
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        URIParseResult uriParseResult = APIContext.getURIContext();
        // For uploads and attachment deletes, history is written against the navigation reference
        // field's name, so navigationInfo must carry a ref field here. This check does not exclude
        // the generic path below; both can run for the same call.
        if (uriParseResult != null && ("upload".equals(uriParseResult.convenienceOperationName) || ("attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(operation)))) {
            WorkOrderAPIUtil.getInstance().addHistoryForChild(parentId, childEntity, childDO, operation, APIContext.getAPIRequest().navigationInfo.getRefField().getName());
        }
        String childEntityName = childEntity.getName();
        // Only tasks, worklogs and, on MSP or SCP setups, worklog additional cost items get the
        // generic child history. Other child entities record nothing here.
        if (childEntityName.equals("request_task") || childEntityName.equals("worklog") || (ServiceDeskUtil.isMSPOrSCP() && childEntityName.equals("worklog_additional_cost_items"))) {
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Dummy call to avoid NPE
        logger.log(Level.FINE, "propagateHistoryToParent Dummy call to avoid NPE");
    }

    // Maps legacy table/column aliases to criteria on the matching work order fields
    @Override
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        Column col = c.getColumn();
        String colAlias = col.getColumnAlias(), tabAlias = col.getTableAlias();
        // Null aliases become empty strings so the equals and contains checks below never throw.
        // An empty alias matches no branch, and the criteria go to super.handleOldFormat
        // unchanged.
        colAlias = colAlias == null ? "" : colAlias;
        tabAlias = tabAlias == null ? "" : tabAlias;
        String fieldName = null;
        // The helpdesk id is cleared while the legacy criteria are rebuilt and put back before
        // each return (here and before the subquery return). Any new early return must restore it
        // the same way.
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId(null);
        String columnName = col.getColumnName();
        // These three column-name checks run before any alias check. When the column name matches,
        // it decides the mapping whatever the table and column aliases are.
        if (columnName.equals("DEPTNAME")) {
            fieldName = "department";
            c = new Criteria(Column.getColumn("DepartmentDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (columnName.equals("EMAILID")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("AaaContactInfo", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (columnName.equals("ISVIPUSER")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("SDUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("cri")) {
            fieldName = "created_by";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("MODENAME") && tabAlias.equals("mdd")) {
            fieldName = "mode";
            c = new Criteria(Column.getColumn("ModeDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("QUEUENAME") && tabAlias.equals("qd")) {
            fieldName = "group";
            c = new Criteria(Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("QUEUENAME") && tabAlias.equals("qdsla")) {
            fieldName = "sla_violated_group";
            c = new Criteria(Column.getColumn("QueueDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("aau")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("tisla")) {
            fieldName = "sla_violated_technician";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("ti")) {
            fieldName = "technician";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("DEPTNAME") && tabAlias.equals("dpt")) {
            fieldName = "department";
            c = new Criteria(Column.getColumn("DepartmentDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("CATEGORYNAME") && tabAlias.equals("cd")) {
            fieldName = "category";
            c = new Criteria(Column.getColumn("CategoryDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("scd")) {
            fieldName = "subcategory";
            c = new Criteria(Column.getColumn("SubCategoryDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("icd")) {
            fieldName = "item";
            c = new Criteria(Column.getColumn("ItemDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("rtdef")) {
            fieldName = "request_type";
            c = new Criteria(Column.getColumn("RequestTypeDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("urgdef")) {
            fieldName = "urgency";
            c = new Criteria(Column.getColumn("UrgencyDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("impdef")) {
            fieldName = "impact";
            c = new Criteria(Column.getColumn("ImpactDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("sdo")) {
            fieldName = "site";
            c = new Criteria(Column.getColumn("SDOrganization", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("serdef")) {
            fieldName = "service_category";
            c = new Criteria(Column.getColumn("ServiceDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("STATUSNAME") && tabAlias.equals("appStDef")) {
            fieldName = "approval_status";
            c = new Criteria(Column.getColumn("ApprovalStatusDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("CINAME") && tabAlias.equals("ci")) {
            Column resourceNameColumn = c.getColumn();
            String tableName = "Resources";
            resourceNameColumn = Column.getColumn(tableName, "RESOURCENAME");
            c = new Criteria(resourceNameColumn, c.getValue(), c.getComparator());
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "RESOURCEID"));
            sq.setCriteria(c);
            // Helpdesk scoping is added to the resource subquery itself, because it is built
            // outside getCriteriaForField.
            MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            DerivedColumn dc = new DerivedColumn("RESOURCEID", sq);
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
            // This branch skips super.handleOldFormat. The asset criteria compare
            // WorkOrderToAsset.ASSETID against the RESOURCEID subquery, so they are already in
            // their final form.
            return new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), dc, 8);
        } else if (colAlias.equals("REGIONNAME") && tabAlias.equals("regionDef")) {
            Column regionColumn = c.getColumn();
            String tableName = regionColumn.getDefinition().getTableName();
            regionColumn = Column.getColumn(tableName, regionColumn.getColumnName());
            c = new Criteria(regionColumn, c.getValue(), c.getComparator());
            // The wrapping order matters. The region criteria are first mapped onto the site
            // entity's region field, and that result is then mapped onto the work order's site
            // field. Swapping the two calls would apply the site field to the wrong entity.
            c = getCriteriaForField(Entity.getByName("site").getFieldByName("region"), c, 8);
            c = getCriteriaForField(entity.getFieldByName("site"), c, 8);
        } else if (colAlias.equals("PRIORITYNAME") && tabAlias.equals("pd")) {
            fieldName = "priority";
            c = new Criteria(Column.getColumn("PriorityDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("LEVELNAME") && tabAlias.equals("lvd")) {
            fieldName = "level";
            c = new Criteria(Column.getColumn("LevelDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("FIRST_NAME") && tabAlias.equals("oboau")) {
            fieldName = "on_behalf_of";
            c = new Criteria(Column.getColumn("AaaUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("ISPENDING") && tabAlias.equals("std")) {
            fieldName = "status";
            c = new Criteria(Column.getColumn("StatusDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("SLANAME") && tabAlias.equals("slad")) {
            fieldName = "sla";
            c = new Criteria(Column.getColumn("SLADefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("TEMPLATENAME") && tabAlias.equals("rtl")) {
            fieldName = "template";
            c = new Criteria(Column.getColumn("RequestTemplate_List", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("NAME") && tabAlias.equals("rcode")) {
            fieldName = "closure_code";
            c = new Criteria(Column.getColumn("RequestClosureCode", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("STATUSNAME") && tabAlias.equals("std")) {
            fieldName = "status";
            c = new Criteria(Column.getColumn("StatusDefinition", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if (colAlias.equals("ISVIPUSER") && tabAlias.equals("SDUser")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("SDUser", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if ("techuaf".equals(tabAlias) && colAlias.contains("UDF_")) {
            fieldName = "technician";
            c = new Criteria(Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if ("requaf".equals(tabAlias) && colAlias.contains("UDF_")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if ("techAddFds".equals(tabAlias) && colAlias.contains("UDF_")) {
            fieldName = "technician";
            c = new Criteria(Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        } else if ("userAddFds".equals(tabAlias) && colAlias.contains("UDF_")) {
            fieldName = "requester";
            c = new Criteria(Column.getColumn("UserAdditionalFields", columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
        MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        return super.handleOldFormat(c);
    }

    protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) {
        String link = "-";
        try {
            String proto = HdServiceDeskUtil.getInstance().getScheme();
            String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
            String url = proto + "://" + webAddr;
            // Every other field name, and any failure while reading the scheme or web address,
            // leaves the placeholder "-".
            if ("request_link".equals(fieldName)) {
                url = url + "/WorkOrder.do?woMode=viewWO&woID=" + woID + "&PORTALID="+ MDHThreadLocal.getHelpdesk();
                link = url;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return link;
    }
}
