package com.calvodex.servicedesk.utils;

import java.util.HashMap;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service catalog: service categories (ServiceDefinition), the request templates that are
 * catalog (service) templates, their resources and questions, and the answers a request holds.
 */
public class ServiceCatalogUtil {

    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    private static ServiceCatalogUtil instance = null;

    // How a question's options are made: typed by the administrator, or taken from a list of records.
    public enum OPTIONTYPE {
        MANUAL, ASSET, CI, USER
    }

    // The answers of the service categories' additional fields are kept in this table.
    private static final String SERVICE_FIELDS_TABLE = "ServiceCatalog_Fields";

    // Field names the product itself gives to a request; an additional field may not take them.
    private static final List<String> SYSTEM_DEFAULT_FIELDS = Arrays.asList("requester", "title", "subject", "description", "status", "priority",
            "category", "subcategory", "item", "group", "technician", "site", "mode", "level", "impact", "urgency", "requesttype", "request_type",
            "service_category", "template", "duebytime", "due_by_time", "resolution", "asset", "assets", "department", "email_ids_to_notify");

    private boolean reorderEnabled = false;

    public static synchronized ServiceCatalogUtil getInstance() {
        if (instance == null) {
            instance = new ServiceCatalogUtil();
        }
        return instance;
    }

    public boolean isServiceCatalogModuleEnabled() throws Exception {
        return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
    }

    public Row getTemplateRow(Long templateID) throws Exception {
        if (templateID == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj.getFirstRow("RequestTemplate_List");
    }

    public boolean isCatalogTemplate(Long templateId) throws Exception {
        Row row = getTemplateRow(templateId);
        return row != null && Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"));
    }

    /** Every template that is not deleted, sorted by name. */
    public DataObject getTemplatesDO() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        query.setCriteria(notDeleted());
        query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
        return DataAccess.get(query);
    }

    private Criteria notDeleted() {
        return new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), null, QueryConstants.EQUAL));
    }

    private Row getWorkOrderRow(Long woId) throws Exception {
        if (woId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj.getFirstRow("WorkOrder");
    }

    /** A request raised from a catalog (service) template. */
    public boolean isServiceRequest(Long woId) throws Exception {
        Row woRow = getWorkOrderRow(woId);
        if (woRow == null) {
            return false;
        }
        if (woRow.get("IS_CATALOG_TEMPLATE") != null) {
            return Boolean.TRUE.equals(woRow.get("IS_CATALOG_TEMPLATE"));
        }
        return isCatalogTemplate((Long) woRow.get("TEMPLATEID"));
    }

    /**
     * A template may be recommended only on an incident, and only an incident template (with no
     * template given, only the request is checked).
     */
    public boolean checkRecommendTemplateAllowed(Long woId, Long templateId) throws Exception {
        if (isServiceRequest(woId)) {
            return false;
        }
        if (templateId == null) {
            return true;
        }
        Row row = getTemplateRow(templateId);
        return row != null && !Boolean.TRUE.equals(row.get("ISDELETED")) && !Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"))
                && !"INACTIVE".equalsIgnoreCase((String) row.get("STATUS"));
    }

    /** The service category can be used when the catalog is on and the template (if any) is usable by the user. */
    public boolean checkServiceAvailability4User(Long serviceId, Long templateId) throws Exception {
        if (serviceId == null || !isServiceCatalogModuleEnabled()) {
            return false;
        }
        if (getServiceName(serviceId) == null) {
            return false;
        }
        if (templateId == null) {
            return true;
        }
        Row row = getTemplateRow(templateId);
        return row != null && serviceId.equals(row.get("PARENT_SERVICE")) && checkTemplateAvailability4User(templateId);
    }

    /**
     * An active template the user may raise: a template restricted to groups (TemplateToGroupMapping)
     * is for technicians only.
     */
    public boolean checkTemplateAvailability4User(Long templateId) throws Exception {
        Row row = getTemplateRow(templateId);
        if (row == null || Boolean.TRUE.equals(row.get("ISDELETED")) || "INACTIVE".equalsIgnoreCase((String) row.get("STATUS"))) {
            return false;
        }
        if (Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE")) && !isServiceCatalogModuleEnabled()) {
            return false;
        }
        DataObject groupDO = DataAccess.get("TemplateToGroupMapping", new Criteria(Column.getColumn("TemplateToGroupMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        return groupDO.isEmpty() || ServiceDeskUtil.getInstance().isTechnician();
    }

    // every service's fields are kept in the one table (a service request of no category too, as
    // WorkOrderAPIUtil.addUDFRowIfNotAvail and the joins of its callers take a table name)
    public String getServiceTable(Long serviceId) throws Exception {
        return MDHSettings.getInstance().getDynamicTableName(SERVICE_FIELDS_TABLE);
    }

    public String getServiceArchiveTable(Long serviceId) throws Exception {
        return serviceId == null ? null : "Arc_" + SERVICE_FIELDS_TABLE;
    }

    public Long getServiceId(String tableName) throws Exception {
        if (tableName == null || !getAllServiceCategoryTables().contains(tableName)) {
            return null;
        }
        ArrayList<Long> ids = getActiveServiceIds();
        return ids.isEmpty() ? null : ids.get(0);
    }

    public ArrayList<String> getAllServiceCategoryTables() throws Exception {
        ArrayList<String> tables = new ArrayList<String>();
        tables.add(MDHSettings.getInstance().getDynamicTableName(SERVICE_FIELDS_TABLE));
        return tables;
    }

    public ArrayList<String> getAllServiceTablesUsingMDHSettings() throws Exception {
        return getAllServiceTablesUsingMDHSettings(false);
    }

    /** The service categories' field tables other than the common one, archived ones when asked. */
    public ArrayList<String> getAllServiceTablesUsingMDHSettings(boolean archived) throws Exception {
        ArrayList<String> tables = new ArrayList<String>();
        String common = MDHSettings.getInstance().getDynamicTableName(SERVICE_FIELDS_TABLE);
        for (String table : getAllServiceCategoryTables()) {
            if (!table.equals(common)) {
                tables.add(archived ? "Arc_" + table : table);
            }
        }
        return tables;
    }

    public String getServiceName(Long serviceId) throws Exception {
        if (serviceId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("ServiceDefinition", "NAME");
    }

    public DataObject getActiveServicesDO() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
        query.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
        return DataAccess.get(query);
    }

    public ArrayList<Long> getActiveServiceIds() throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        Iterator it = getActiveServicesDO().getRows("ServiceDefinition");
        while (it.hasNext()) {
            ids.add((Long) ((Row) it.next()).get("SERVICEID"));
        }
        return ids;
    }

    /** Service category id to name, in name order. */
    public LinkedHashMap<Long, String> getActiveServiceMap() throws Exception {
        LinkedHashMap<Long, String> map = new LinkedHashMap<Long, String>();
        Iterator it = getActiveServicesDO().getRows("ServiceDefinition");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            map.put((Long) row.get("SERVICEID"), (String) row.get("NAME"));
        }
        return map;
    }

    /** 1 shows the template's resources one below the other, other values as the template keeps it. */
    public Integer getResourceViewTypeForTemplate(Long templateId) throws Exception {
        Row row = getTemplateRow(templateId);
        Integer view = row == null ? null : (Integer) row.get("RESOURCE_VIEW");
        return view == null ? Integer.valueOf(1) : view;
    }

    /**
     * The service categories with their active templates, as the new-request page lists them;
     * "all" gives every category, another value only the selected template's category.
     */
    public JSONObject getTemplateListForRequest(long selectedTemplateId, String scope) throws Exception {
        Row selected = getTemplateRow(selectedTemplateId);
        Long selectedService = selected == null ? null : (Long) selected.get("PARENT_SERVICE");
        JSONObject result = new JSONObject();
        JSONArray categories = new JSONArray();
        DataObject templates = getTemplatesDO();
        for (java.util.Map.Entry<Long, String> service : getActiveServiceMap().entrySet()) {
            if (!"all".equalsIgnoreCase(scope) && !service.getKey().equals(selectedService)) {
                continue;
            }
            JSONArray templateArray = new JSONArray();
            Iterator it = templates.getRows("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), service.getKey(), QueryConstants.EQUAL));
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if ("INACTIVE".equalsIgnoreCase((String) row.get("STATUS"))) {
                    continue;
                }
                templateArray.put(new JSONObject().put("id", row.get("TEMPLATEID")).put("name", row.get("TEMPLATENAME"))
                        .put("selected", Long.valueOf(selectedTemplateId).equals(row.get("TEMPLATEID"))));
            }
            categories.put(new JSONObject().put("id", service.getKey()).put("name", service.getValue()).put("templates", templateArray));
        }
        result.put("service_categories", categories);
        return result;
    }

    public boolean checkSystemDefaultFieldNames(String fieldName) throws Exception {
        return fieldName != null && SYSTEM_DEFAULT_FIELDS.contains(fieldName.trim().toLowerCase());
    }

    /**
     * Whether an additional field name is free: not a system field and not the display name of
     * another field of the service categories (the field id given is left out).
     */
    public boolean checkUDFNameAvalability(String udfName, String fieldId, boolean checkServiceFields) throws Exception {
        if (udfName == null || udfName.trim().isEmpty() || checkSystemDefaultFieldNames(udfName)) {
            return false;
        }
        if (!checkServiceFields) {
            return true;
        }
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName.trim(), QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), getAllServiceCategoryTables().toArray(), QueryConstants.IN));
        if (fieldId != null && !"0".equals(fieldId)) {
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), fieldId, QueryConstants.NOT_EQUAL));
        }
        return DataAccess.get("ColumnAliases", criteria).isEmpty();
    }

    /** The display name, with the table's category named after it when another field already has it. */
    public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName, String columnName, String displayName) throws Exception {
        if (displayName == null || checkUDFNameAvalability(displayName, columnName, true)) {
            return displayName;
        }
        Long serviceId = getServiceId(tableName);
        String serviceName = serviceId == null ? null : getServiceName(serviceId);
        return serviceName == null ? displayName : displayName + " (" + serviceName + ")";
    }

    /** The resources of the template with their questions (and, for a request, its answers). */
    public JSONObject getWorkOrderResources(Long templateId, Long woId, boolean withAnswers) throws Exception {
        DataObject templateDO = DataAccess.get("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        return getWorkOrderResourcesFromDO(templateDO, null, woId, withAnswers, false);
    }

    /**
     * {"resources": [..]}: each resource of the template with its title and its questions (the
     * question's details), and with answers the request's answers to each ("selectedOptions": the
     * text of a text question, else the value and cost of each option chosen). The catalog keeps no
     * description, expendable flag or layout of a resource: the resources and their questions take
     * their places in order, in one column.
     */
    public JSONObject getWorkOrderResourcesFromDO(DataObject templateDO, Long serviceId, Long woId, boolean withAnswers, boolean includeDeleted) throws Exception {
        JSONArray resources = new JSONArray();
        if (templateDO == null || !templateDO.containsTable("ResourceTemplateMapping")) {
            return new JSONObject().put("resources", resources);
        }
        Iterator it = templateDO.getRows("ResourceTemplateMapping");
        while (it.hasNext()) {
            Row mapRow = (Row) it.next();
            if (!includeDeleted && Boolean.TRUE.equals(mapRow.get("ISDELETED"))) {
                continue;
            }
            Long resourceId = (Long) mapRow.get("RESOURCEID");
            DataObject resDO = DataAccess.get("CatalogResource", new Criteria(Column.getColumn("CatalogResource", "UID"), resourceId, QueryConstants.EQUAL));
            JSONObject resource = new JSONObject();
            resource.put("id", resourceId);
            resource.put("title", resDO.isEmpty() ? null : resDO.getFirstValue("CatalogResource", "TITLE"));
            resource.put("description", "");
            resource.put("isexpendable", false);
            resource.put("resorder", resources.length());
            JSONArray questions = new JSONArray();
            DataObject qDO = getResourceQuestionsDO(resourceId);
            Iterator qit = qDO.getRows("Questions");
            while (qit.hasNext()) {
                Row qRow = (Row) qit.next();
                JSONObject question = getQuestionDetails((Long) qRow.get("QUESTIONID"));
                question.put("quesorder", questions.length());
                question.put("quescolumn", 0);
                if (withAnswers && woId != null) {
                    question.put("selectedOptions", getAnswer(woId, resourceId, (Long) qRow.get("QUESTIONID"), "text".equals(qRow.get("TYPE"))));
                }
                questions.put(question);
            }
            resource.put("questions", questions);
            resources.put(resource);
        }
        return new JSONObject().put("resources", resources);
    }

    private JSONArray getAnswer(Long woId, Long resourceId, Long questionId, boolean isText) throws Exception {
        JSONArray answers = new JSONArray();
        DataObject woResDO = DataAccess.get("WO_Resources", new Criteria(Column.getColumn("WO_Resources", "WOID"), woId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WO_Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL)));
        Iterator it = woResDO.getRows("WO_Resources");
        while (it.hasNext()) {
            Object uid = ((Row) it.next()).get("UID");
            DataObject qaDO = DataAccess.get("ResourcesQAMapping", new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), uid, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionId, QueryConstants.EQUAL)));
            Iterator qa = qaDO.getRows("ResourcesQAMapping");
            while (qa.hasNext()) {
                Row row = (Row) qa.next();
                Object cost = row.get("ANSWERCOST");
                answers.put(isText ? row.get("ANSWER") : new JSONObject().put("value", row.get("ANSWER")).putOpt("cost", cost == null ? null : String.valueOf(cost)));
            }
        }
        return answers;
    }

    public JSONObject getServiceResources(Long templateId) throws Exception {
        return getWorkOrderResources(templateId, null, false);
    }

    /** The questions of a resource: its Resource_Question rows and their Questions rows. */
    public DataObject getResourceQuestionsDO(Long resourceId) throws Exception {
        DataObject result = DataAccess.constructDataObject();
        DataObject mapDO = DataAccess.get("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CATRESID"), resourceId, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("Resource_Question", "UID"), resourceId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                        .or(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), null, QueryConstants.EQUAL))));
        result.merge(mapDO);
        List<Object> questionIds = new ArrayList<Object>();
        Iterator it = mapDO.getRows("Resource_Question");
        while (it.hasNext()) {
            questionIds.add(((Row) it.next()).get("QUESTIONID"));
        }
        if (!questionIds.isEmpty()) {
            result.merge(DataAccess.get("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionIds.toArray(), QueryConstants.IN)));
        }
        return result;
    }

    public JSONObject getQuestionDetails(Long questionId) throws Exception {
        Row row = getQuestionRow(questionId);
        if (row == null) {
            return null;
        }
        JSONObject question = new JSONObject();
        question.put("id", row.get("QUESTIONID"));
        question.put("question", row.get("QUESTION"));
        question.put("type", row.get("TYPE"));
        question.put("is_deleted", Boolean.TRUE.equals(row.get("ISDELETED")));
        JSONArray options = getQuestionOptions(questionId);
        question.put("options", options);
        // the keys the request and template code read: the answer type, the product type the
        // options come from (0 for options typed by the administrator), and whether an option is priced
        question.put("qid", row.get("QUESTIONID"));
        question.put("answerType", row.get("TYPE"));
        question.put("referenceBy", String.valueOf(row.get("REFERENCED") == null ? 0L : row.get("REFERENCED")));
        boolean costEnabled = false;
        for (int i = 0; i < options.length(); i++) {
            costEnabled = costEnabled || options.getJSONObject(i).has("cost");
        }
        question.put("isCostEnabled", costEnabled);
        return question;
    }

    private Row getQuestionRow(Long questionId) throws Exception {
        if (questionId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj.getFirstRow("Questions");
    }

    public boolean isValidQuestion(Long questionId) throws Exception {
        Row row = getQuestionRow(questionId);
        return row != null && !Boolean.TRUE.equals(row.get("ISDELETED"));
    }

    /** A question whose options are products of a type (REFERENCED, the type's id) answers by id; 0 is typed options. */
    public OPTIONTYPE getQuestionReferenceType(Long questionId) throws Exception {
        Row row = getQuestionRow(questionId);
        Long referenced = row == null ? null : (Long) row.get("REFERENCED");
        return referenced == null || referenced == 0L ? OPTIONTYPE.MANUAL : OPTIONTYPE.ASSET;
    }

    /** The option of a question: its id and its text, one of the question's options. */
    public JSONObject getQuestionOptionData(Long questionId, Long optionId) throws Exception {
        if (!isValidQuestion(questionId) || optionId == null) {
            return null;
        }
        JSONArray options = getQuestionOptions(questionId);
        for (int i = 0; i < options.length(); i++) {
            if (optionId.toString().equals(options.getJSONObject(i).get("id"))) {
                return options.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The options of a question ({id, name, cost}): the answers kept under the question itself. A
     * request's answers are tied to its resource (MAPPINGID, the UID of WO_Resources) and are no options.
     */
    public JSONArray getQuestionOptions(Long questionId) throws Exception {
        JSONArray options = new JSONArray();
        DataObject dobj = DataAccess.get("ResourcesQAMapping", new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), null, QueryConstants.EQUAL)));
        Iterator rows = dobj.getRows("ResourcesQAMapping");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            options.put(new JSONObject().put("id", String.valueOf(row.get("UID"))).put("name", row.get("ANSWER")).put("cost", row.get("ANSWERCOST")));
        }
        return options;
    }

    /** The cost of an answer: that of the question's option it names (by name, or by id for products), else 0. */
    private Double getAnswerCost(Long questionId, String answer) throws Exception {
        String key = getQuestionReferenceType(questionId) == OPTIONTYPE.MANUAL ? "name" : "id";
        JSONArray options = getQuestionOptions(questionId);
        for (int i = 0; i < options.length(); i++) {
            if (answer.equals(options.getJSONObject(i).optString(key))) {
                return options.getJSONObject(i).optDouble("cost", 0D);
            }
        }
        return 0D;
    }

    /** The resource of the template that asks the question. */
    public Long getResourceId(Long templateId, Long questionId) throws Exception {
        DataObject mapDO = DataAccess.get("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        Iterator it = mapDO.getRows("ResourceTemplateMapping");
        while (it.hasNext()) {
            Long resourceId = (Long) ((Row) it.next()).get("RESOURCEID");
            if (getResourceQuestionsDO(resourceId).getRow("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionId, QueryConstants.EQUAL)) != null) {
                return resourceId;
            }
        }
        return null;
    }

    /** Every question as "qstn_<type>_<id>" with its text and type. */
    public JSONObject getQuestionsMetaData() throws Exception {
        JSONObject meta = new JSONObject();
        DataObject dobj = DataAccess.get("Questions", new Criteria(Column.getColumn("Questions", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("Questions", "ISDELETED"), null, QueryConstants.EQUAL)));
        Iterator it = dobj.getRows("Questions");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            meta.put("qstn_" + row.get("TYPE") + "_" + row.get("QUESTIONID"), new JSONObject().put("id", row.get("QUESTIONID")).put("display_name", row.get("QUESTION")).put("type", row.get("TYPE")));
        }
        return meta;
    }

    /** As getQuestionsMetaData, for the questions of the resources given, keyed by "resource_<id>". */
    public JSONObject getResourceQuestionsMetaData(ArrayList<Long> resourceIds) throws Exception {
        JSONObject meta = new JSONObject();
        if (resourceIds == null) {
            return meta;
        }
        for (Long resourceId : resourceIds) {
            JSONObject questions = new JSONObject();
            Iterator it = getResourceQuestionsDO(resourceId).getRows("Questions");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                questions.put("qstn_" + row.get("TYPE") + "_" + row.get("QUESTIONID"), new JSONObject().put("id", row.get("QUESTIONID")).put("display_name", row.get("QUESTION")).put("type", row.get("TYPE")));
            }
            meta.put("resource_" + resourceId, questions);
        }
        return meta;
    }

    /** A criteria key "resource_<r>_qstn_<type>_<q>" (or "qstn_<type>_<q>") gives the question's text. */
    public String getResourceQuestionNameForCriteriaKey(String criteriaKey) throws Exception {
        if (criteriaKey == null || criteriaKey.lastIndexOf('_') < 0) {
            return null;
        }
        try {
            JSONObject question = getQuestionDetails(Long.valueOf(criteriaKey.substring(criteriaKey.lastIndexOf('_') + 1)));
            return question == null ? null : question.optString("question", null);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stores a request's resource answers. The list runs "resourceId:questionId" followed by that
     * question's answers ("null" for none); each answer carries the cost of the option it names.
     */
    public void addWorkOrderResourcesInfo(DataObject woDO, String[] resourcesInfo) throws Exception {
        if (resourcesInfo == null || resourcesInfo.length == 0) {
            return;
        }
        Object woId = woDO.getFirstValue("WorkOrder", "WORKORDERID");
        LinkedHashMap<String, Row> resourceRows = new LinkedHashMap<String, Row>();
        Long questionId = null;
        Row resourceRow = null;
        for (String info : resourcesInfo) {
            if (info != null && info.matches("\\d+:\\d+")) {
                String resourceId = info.substring(0, info.indexOf(':'));
                questionId = Long.valueOf(info.substring(info.indexOf(':') + 1));
                resourceRow = resourceRows.get(resourceId);
                if (resourceRow == null) {
                    resourceRow = new Row("WO_Resources");
                    resourceRow.set("WOID", woId);
                    resourceRow.set("RESOURCEID", Long.valueOf(resourceId));
                    resourceRow.set("REQUESTED", Boolean.TRUE);
                    woDO.addRow(resourceRow);
                    resourceRows.put(resourceId, resourceRow);
                }
            } else if (resourceRow != null && questionId != null && info != null && !"null".equals(info)) {
                Row answerRow = new Row("ResourcesQAMapping");
                answerRow.set("MAPPINGID", resourceRow.get("UID"));
                answerRow.set("QUESTIONID", questionId);
                answerRow.set("ANSWER", info);
                answerRow.set("ANSWERCOST", getAnswerCost(questionId, info));
                woDO.addRow(answerRow);
            }
        }
    }

    public boolean isAssignTechIfApprovedEnabled(Long templateId, Long requesterId) throws Exception {
        return isAssignTechIfApprovedEnabled(templateId, requesterId, null);
    }

    /** A catalog template that holds the request until approval: its technician is set only then. */
    public Boolean isAssignTechIfApprovedEnabled(Long templateId, Object requesterId, Long accountId) throws Exception {
        Row row = getTemplateRow(templateId);
        return row != null && Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE")) && Boolean.TRUE.equals(row.get("CREATE_AFTER_APPROVAL"));
    }

    /** Approval mails go out by themselves when the template names approvers. */
    public boolean autoSendApprovalNotification(Long templateId, DataObject templateApproversDO) throws Exception {
        if (templateApproversDO == null) {
            return autoSendApprovalNotification(templateId, null, null);
        }
        return !templateApproversDO.isEmpty() && isCatalogTemplate(templateId);
    }

    public boolean autoSendApprovalNotification(Long templateId, Object approversDO, Long requesterId) throws Exception {
        if (!isCatalogTemplate(templateId)) {
            return false;
        }
        return !DataAccess.get("ServiceApproverMapping", new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL)).isEmpty();
    }

    /** The asset of an asset request (a request whose resources name an asset). */
    public JSONObject getRequestedAssetDetails(Long woId) throws Exception {
        JSONObject json = new JSONObject();
        Row woRow = getWorkOrderRow(woId);
        if (woRow == null) {
            return json;
        }
        json.put("request_id", woId);
        json.put("asset_id", woRow.get("ASSETID"));
        json.put("requester_id", woRow.get("REQUESTERID"));
        json.put("site_id", woRow.get("SITEID"));
        JSONArray resources = new JSONArray();
        Iterator it = DataAccess.get("WO_Resources", new Criteria(Column.getColumn("WO_Resources", "WOID"), woId, QueryConstants.EQUAL)).getRows("WO_Resources");
        while (it.hasNext()) {
            resources.put(((Row) it.next()).get("RESOURCEID"));
        }
        json.put("resources", resources);
        return json;
    }

    public Boolean isIncidentTemplatesAvailable() throws Exception {
        return hasTemplates(false);
    }

    public Boolean isServiceTemplatesAvailable() throws Exception {
        return isServiceCatalogModuleEnabled() && hasTemplates(true);
    }

    private boolean hasTemplates(boolean catalog) throws Exception {
        Iterator it = getTemplatesDO().getRows("RequestTemplate_List");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (catalog == Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE")) && !"INACTIVE".equalsIgnoreCase((String) row.get("STATUS"))) {
                return true;
            }
        }
        return false;
    }

    /** With no incident template to choose from, the new-request link goes straight to the form. */
    public Boolean isRedirectedToNewRequest() throws Exception {
        return !isServiceTemplatesAvailable();
    }

    /** Whether any incident template sits under a service category. */
    public Boolean isDefaultTemplateAssocToSCategory() throws Exception {
        Iterator it = getTemplatesDO().getRows("RequestTemplate_List");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (!Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE")) && row.get("PARENT_SERVICE") != null) {
                return true;
            }
        }
        return false;
    }

    /** The templates the user may raise, grouped by service category ("service" module: catalog ones). */
    public JSONObject getUserServiceTemplates(Long userId, Object searchString, String module) throws Exception {
        boolean catalog = !"incident".equalsIgnoreCase(module);
        JSONObject result = new JSONObject();
        LinkedHashMap<Long, String> services = getActiveServiceMap();
        Iterator it = getTemplatesDO().getRows("RequestTemplate_List");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (catalog != Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE")) || "INACTIVE".equalsIgnoreCase((String) row.get("STATUS"))) {
                continue;
            }
            String name = (String) row.get("TEMPLATENAME");
            if (searchString != null && name != null && !name.toLowerCase().contains(searchString.toString().toLowerCase())) {
                continue;
            }
            if (!checkTemplateAvailability4User((Long) row.get("TEMPLATEID"))) {
                continue;
            }
            String category = String.valueOf(services.get(row.get("PARENT_SERVICE")));
            JSONArray list = result.optJSONArray(category);
            if (list == null) {
                list = new JSONArray();
                result.put(category, list);
            }
            list.put(new JSONObject().put("id", row.get("TEMPLATEID")).put("name", name));
        }
        return result;
    }

    public boolean isReorderEnabled() {
        return reorderEnabled;
    }

    public void resetReorderData() {
        reorderEnabled = false;
    }

    /** categorySortIndexJSON: service id to sort index. Ordering is kept once set. */
    public void reorderServiceCategories(JSONObject categorySortIndexJSON) throws Exception {
        if (categorySortIndexJSON != null && categorySortIndexJSON.length() > 0) {
            setSortIndexes("ServiceDefinition", "SERVICEID", categorySortIndexJSON, null);
            reorderEnabled = true;
            logger.log(Level.INFO, "Service categories reordered: {0}", categorySortIndexJSON);
        }
    }

    /** templateSortIndexJSON: template id to sort index, for the templates of the service category. */
    public void reorderTemplates(Long parentServiceId, JSONObject templateSortIndexJSON) throws Exception {
        if (templateSortIndexJSON != null && templateSortIndexJSON.length() > 0) {
            setSortIndexes("RequestTemplate_List", "TEMPLATEID", templateSortIndexJSON, new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), parentServiceId, QueryConstants.EQUAL));
            reorderEnabled = true;
            logger.log(Level.INFO, "Templates of service {0} reordered: {1}", new Object[]{parentServiceId, templateSortIndexJSON});
        }
    }

    private void setSortIndexes(String table, String idColumn, JSONObject sortIndexJSON, Criteria scope) throws Exception {
        Iterator ids = sortIndexJSON.keys();
        while (ids.hasNext()) {
            String id = (String) ids.next();
            UpdateQuery query = new UpdateQueryImpl(table);
            query.setUpdateColumn("SORT_INDEX", sortIndexJSON.getInt(id));
            Criteria criteria = new Criteria(Column.getColumn(table, idColumn), Long.valueOf(id), QueryConstants.EQUAL);
            query.setCriteria(scope == null ? criteria : criteria.and(scope));
            DataAccess.update(query);
        }
    }

    /** Business rules on service requests are for administrators. */
    public boolean isUserHasAccessForServiceBR() throws Exception {
        Credential credential = AuthUtil.getUserCredential();
        List roles = credential == null ? null : credential.getRoles();
        return roles != null && (roles.contains("SDAdmin") || roles.contains("SDSiteAdmin"));
    }

    /**
     * Where an additional field name is already used among the service catalog fields:
     * "availability" (Boolean) and, when taken, "module" - "Service Catalog Common Fields" for
     * the common table, else the name of the service category whose table has it. The field id
     * given is left out; service-specific tables are searched only when asked.
     */
    public HashMap getUDFNameMatchWithModule(String aliasName, String fieldId, boolean checkServiceTables) throws Exception {
        HashMap result = new HashMap();
        result.put("availability", Boolean.TRUE);
        if (aliasName == null || aliasName.trim().isEmpty()) {
            return result;
        }
        String common = MDHSettings.getInstance().getDynamicTableName(SERVICE_FIELDS_TABLE);
        ArrayList<String> tables = new ArrayList<String>();
        tables.add(common);
        if (checkServiceTables) {
            for (String table : getAllServiceCategoryTables()) {
                if (!tables.contains(table)) {
                    tables.add(table);
                }
            }
        }
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), aliasName.trim(), QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables.toArray(), QueryConstants.IN));
        if (fieldId != null && !"0".equals(fieldId)) {
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), fieldId, QueryConstants.NOT_EQUAL));
        }
        DataObject dobj = DataAccess.get("ColumnAliases", criteria);
        if (dobj.isEmpty()) {
            return result;
        }
        String table = (String) dobj.getFirstValue("ColumnAliases", "TABLENAME");
        String module;
        if (common.equals(table)) {
            module = "Service Catalog Common Fields";
        } else {
            Long serviceId = getServiceId(table);
            String serviceName = serviceId == null ? null : getServiceName(serviceId);
            module = serviceName == null ? table : serviceName;
        }
        result.put("availability", Boolean.FALSE);
        result.put("module", module);
        return result;
    }
}
