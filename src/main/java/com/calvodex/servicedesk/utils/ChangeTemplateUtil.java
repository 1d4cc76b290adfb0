/*
 * Reads and writes change templates kept across ChangeTemplate, ChangeTemplate_Fields and
 * ChangeTemplate_Roles, all tied by TEMPLATEID. Lookups by id go through getTemplateRow, which
 * returns null for a null id or a missing row. Field rows are read sorted by FIELDPOSITION through
 * getFieldsDO, and role rows through getRolesDO. DEFAULT_FIELDS fixes how form field names map to
 * ChangeDetails columns for the name helpers. Saving fields or roles replaces the template's whole
 * set: old rows are deleted and the given ones added in the same data object, then written in one
 * update.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Change templates: the ChangeTemplate row (name, comments, workflow, emergency / default /
 * retrospective / deleted flags), its fields (ChangeTemplate_Fields: name, display name, default
 * value, mandatory, position) and its roles (ChangeTemplate_Roles: role, mandatory, users).
 */
public class ChangeTemplateUtil {

    private static Logger logger = Logger.getLogger(ChangeTemplateUtil.class.getName());

    private static ChangeTemplateUtil instance = null;

    // Form names of the change's own fields, with the ChangeDetails column each is kept in.
    private static final String[][] DEFAULT_FIELDS = {
        {"title", "TITLE"}, {"description", "DESCRIPTION"}, {"changetype", "CHANGETYPEID"}, {"category", "CATEGORYID"},
        {"subcategory", "SUBCATEGORYID"}, {"item", "ITEMID"}, {"impact", "IMPACTID"}, {"urgency", "URGENCYID"},
        {"priority", "PRIORITYID"}, {"site", "SITEID"}, {"group", "GROUPID"}, {"changemanager", "CHANGEMANAGERID"},
        {"technician", "TECHNICIANID"}, {"scheduledstarttime", "SCHEDULEDSTARTTIME"}, {"scheduledendtime", "SCHEDULEDENDTIME"},
        {"statuscomments", "STATUSCOMMENTS"}, {"emergency", "ISEMERGENCY"}, {"retrospective", "ISRETROSPECTIVE"}};

    public static synchronized ChangeTemplateUtil getInstance() {
        if (instance == null) {
            instance = new ChangeTemplateUtil();
        }
        return instance;
    }

    /**
     * Shared by the name, deleted, emergency and workflow readers; gives the first row the id
     * matches.
     */
    private Row getTemplateRow(Long templateId) throws Exception {
        if (templateId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("ChangeTemplate", new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj.getFirstRow("ChangeTemplate");
    }

    public String getTemplateName(Long templateId) throws Exception {
        Row row = getTemplateRow(templateId);
        return row == null ? null : (String) row.get("NAME");
    }

    /**
     * A null id gives false. An id with no row, or a row with ISDELETED true, gives true. A row
     * with ISDELETED false or null gives false.
     */
    public Boolean isTemplateDeleted(Long templateId) throws Exception {
        Row row = getTemplateRow(templateId);
        // a change added without a template has none to be deleted
        return templateId != null && (row == null || Boolean.TRUE.equals(row.get("ISDELETED")));
    }

    public boolean isEmergencyTemplate(String templateId) throws Exception {
        if (templateId == null || templateId.trim().isEmpty()) {
            return false;
        }
        // The text id is trimmed, and text that is not numeric throws NumberFormatException
        // instead of returning false.
        Row row = getTemplateRow(Long.valueOf(templateId.trim()));
        return row != null && Boolean.TRUE.equals(row.get("ISEMERGENCY"));
    }

    /** Id to name of every change template not deleted, in name order. */
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        query.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        // The query sorts ascending by NAME and the LinkedHashMap keeps that order; deleted
        // templates are dropped in the loop, not in the query.
        query.addSortColumn(new SortColumn(Column.getColumn("ChangeTemplate", "NAME"), true));
        LinkedHashMap<Long, String> templates = new LinkedHashMap<Long, String>();
        Iterator it = DataAccess.get(query).getRows("ChangeTemplate");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (!Boolean.TRUE.equals(row.get("ISDELETED"))) {
                templates.put((Long) row.get("TEMPLATEID"), (String) row.get("NAME"));
            }
        }
        return new ReadOnlyMap<Long, String>(templates);
    }

    /** Template id to its properties (name, comments, workflow and flags). */
    public HashMap<Long, HashMap> getTemplatesFullInfo(Long templateId) throws Exception {
        HashMap<Long, HashMap> info = new HashMap<Long, HashMap>();
        // A null id reads every template, so the map then has one entry per ChangeTemplate row,
        // deleted ones included.
        Criteria criteria = templateId == null ? null : new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        Iterator it = DataAccess.get("ChangeTemplate", criteria).getRows("ChangeTemplate");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            HashMap props = new HashMap();
            // Every column is copied under its column name, so the property keys are the table's
            // column names, such as NAME or ISDELETED.
            for (String column : row.getColumns()) {
                props.put(column, row.get(column));
            }
            info.put((Long) row.get("TEMPLATEID"), props);
        }
        return info;
    }

    public DataObject getChgTpltConfiguration() throws Exception {
        // The settings rows whose CATEGORY is "ChangeTemplate".
        return DataAccess.get("ChangeConfigurations", new Criteria(Column.getColumn("ChangeConfigurations", "CATEGORY"), "ChangeTemplate", QueryConstants.EQUAL));
    }

    private DataObject getFieldsDO(Long templateId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeTemplate_Fields"));
        query.addSelectColumn(Column.getColumn("ChangeTemplate_Fields", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ChangeTemplate_Fields", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        // Ascending FIELDPOSITION gives the form order that getTemplateFieldDetails and the other
        // field readers depend on.
        query.addSortColumn(new SortColumn(Column.getColumn("ChangeTemplate_Fields", "FIELDPOSITION"), true));
        return DataAccess.get(query);
    }

    /** The template's fields in form order; with a change given, each carries the change's value. */
    public ArrayList getTemplateFieldDetails(Long templateId, DataObject changeDO, Long userId, Object mode) throws Exception {
        ArrayList fields = new ArrayList();
        if (templateId == null) {
            return fields;
        }
        Iterator it = getFieldsDO(templateId).getRows("ChangeTemplate_Fields");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String name = (String) row.get("FIELDNAME");
            Object value = row.get("FIELDVALUE");
            // The change's value replaces the template default only when ChangeDetails has a
            // column named exactly as FIELDNAME; otherwise the default stays.
            if (changeDO != null && changeDO.containsTable("ChangeDetails")) {
                Row changeRow = changeDO.getFirstRow("ChangeDetails");
                if (changeRow.hasColumn(name)) {
                    value = changeRow.get(name);
                }
            }
            // ISUDF true gives the kind "UDF" and anything else "DEFAULT"; a null ISMANDATORY
            // counts as not mandatory.
            fields.add(new FieldDetail(name, (String) row.get("DISPLAYNAME"), value, Boolean.TRUE.equals(row.get("ISUDF")) ? "UDF" : "DEFAULT", Boolean.TRUE.equals(row.get("ISMANDATORY"))));
        }
        return fields;
    }

    /** The same for a template id given in any form (number or text). */
    public ArrayList getTemplateFieldDetails(Object templateId, Object changeDO, Long userId, Object mode) throws Exception {
        Long id = null;
        // Numbers go through longValue, so 12.0 gives 12, and text is trimmed and parsed. Null or
        // blank gives null and so an empty list; text that is not numeric throws.
        if (templateId instanceof Number) {
            id = Long.valueOf(((Number) templateId).longValue());
        } else if (templateId != null && !templateId.toString().trim().isEmpty()) {
            id = Long.valueOf(templateId.toString().trim());
        }
        // The cast throws ClassCastException when changeDO is neither null nor a DataObject.
        return getTemplateFieldDetails(id, (DataObject) changeDO, userId, mode);
    }

    /** The fields a field-and-form rule may act on: the template's fields for the user. */
    public ArrayList getTemplateFieldsListForFAFR(Long templateId, Long userId) throws Exception {
        // No change is passed, so each field carries its template default.
        return getTemplateFieldDetails(templateId, (DataObject) null, userId, null);
    }

    /** A field's characteristics on the template: mandatory, position, default value. */
    public HashMap getChangeTemplateFieldChar(Long templateId, String fieldName) throws Exception {
        HashMap chars = new HashMap();
        // Takes the template's field row whose FIELDNAME matches. With none, present and mandatory
        // are false and position and value are null.
        Row row = getFieldsDO(templateId).getRow("ChangeTemplate_Fields", new Criteria(Column.getColumn("ChangeTemplate_Fields", "FIELDNAME"), fieldName, QueryConstants.EQUAL, false));
        chars.put("mandatory", row != null && Boolean.TRUE.equals(row.get("ISMANDATORY")));
        chars.put("position", row == null ? null : row.get("FIELDPOSITION"));
        chars.put("value", row == null ? null : row.get("FIELDVALUE"));
        chars.put("present", row != null);
        return chars;
    }

    public Set gettemplateMandatoryFields(Long templateId) throws Exception {
        Set mandatory = new HashSet();
        Iterator it = getFieldsDO(templateId).getRows("ChangeTemplate_Fields");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Only rows with ISMANDATORY true are added, and the set holds FIELDNAME values, so
            // duplicates collapse.
            if (Boolean.TRUE.equals(row.get("ISMANDATORY"))) {
                mandatory.add(row.get("FIELDNAME"));
            }
        }
        return mandatory;
    }

    /** Form field name to the ChangeDetails column that keeps it. */
    public HashMap getdisplayDBNameMapping() {
        // The LinkedHashMap keeps DEFAULT_FIELDS order, so iteration starts with title and
        // description.
        HashMap map = new LinkedHashMap();
        for (String[] field : DEFAULT_FIELDS) {
            map.put(field[0], field[1]);
        }
        return map;
    }

    public String getI18edColumnKey(String columnDBName) {
        if (columnDBName == null) {
            return null;
        }
        // The column match ignores case, so "categoryid" gives "sdp.change.category", and an
        // unknown column such as "FOO" gives "sdp.change.foo".
        for (String[] field : DEFAULT_FIELDS) {
            if (field[1].equalsIgnoreCase(columnDBName)) {
                return "sdp.change." + field[0];
            }
        }
        return "sdp.change." + columnDBName.toLowerCase();
    }

    public boolean checkChangeDefaultFieldNames(String name) {
        if (name == null) {
            return false;
        }
        // The name is trimmed, lowercased and stripped of spaces before it is compared with the
        // form names, so "Scheduled Start Time" matches "scheduledstarttime".
        String lower = name.trim().toLowerCase().replace(" ", "");
        for (String[] field : DEFAULT_FIELDS) {
            if (field[0].equals(lower)) {
                return true;
            }
        }
        return false;
    }

    /** The change additional fields: column name to display name. */
    public ArrayList getUDFFields() throws Exception {
        ArrayList fields = new ArrayList();
        // The additional fields are the ColumnAliases rows of the Change_Fields table, each given
        // as a UDF field with no value and not mandatory.
        Iterator it = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Change_Fields", QueryConstants.EQUAL)).getRows("ColumnAliases");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            fields.add(new FieldDetail((String) row.get("COLUMNNAME"), (String) row.get("ALIASNAME"), (Object) null, "UDF", false));
        }
        return fields;
    }

    public Long addChangeTemplate(String templateName, String comment, Boolean isEmergency, Boolean isDefault, Boolean isRetrospective, Long createdById, ArrayList fieldList, String wfid, String[] imageList, String filePath) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("ChangeTemplate");
        row.set("NAME", templateName);
        row.set("COMMENTS", comment);
        // Null flags are stored as false through Boolean.TRUE.equals.
        row.set("ISEMERGENCY", Boolean.TRUE.equals(isEmergency));
        row.set("ISDEFAULT", Boolean.TRUE.equals(isDefault));
        row.set("ISRETROSPECTIVE", Boolean.TRUE.equals(isRetrospective));
        row.set("ISDELETED", Boolean.FALSE);
        row.set("CREATEDBYID", createdById);
        // A blank or null wfid leaves WFID null; text that is not numeric throws.
        row.set("WFID", wfid == null || wfid.trim().isEmpty() ? null : Long.valueOf(wfid.trim()));
        if (imageList != null && imageList.length > 0) {
            // Image names are joined with commas, so {"a.png", "b.png"} gives "a.png,b.png"; with
            // no images, IMAGES is not set.
            row.set("IMAGES", String.join(",", Arrays.asList(imageList)));
        }
        dobj.addRow(row);
        // Field rows go into the same data object before the add, so the template and its fields
        // are written together. They take the TEMPLATEID the new row holds at this point.
        addFieldRows(dobj, row.get("TEMPLATEID"), fieldList);
        dobj = DataAccess.add(dobj);
        // The id is read from the object the add returns.
        Long templateId = (Long) dobj.getFirstValue("ChangeTemplate", "TEMPLATEID");
        logger.log(Level.INFO, "Change template {0} added: {1}", new Object[]{templateId, templateName});
        return templateId;
    }

    private void addFieldRows(DataObject dobj, Object templateId, ArrayList fieldList) throws Exception {
        if (fieldList == null) {
            return;
        }
        for (int i = 0; i < fieldList.size(); i++) {
            FieldDetail field = (FieldDetail) fieldList.get(i);
            Row fieldRow = new Row("ChangeTemplate_Fields");
            fieldRow.set("TEMPLATEID", templateId);
            fieldRow.set("FIELDNAME", field.getName());
            fieldRow.set("DISPLAYNAME", field.getDisplayName());
            // Values are stored as text, and a field with no position takes its list index, so the
            // third field without one gets 2.
            fieldRow.set("FIELDVALUE", field.getValue() == null ? null : field.getValue().toString());
            fieldRow.set("ISMANDATORY", field.getMandatory());
            fieldRow.set("ISUDF", field.getIsUDF());
            fieldRow.set("FIELDPOSITION", field.getPosition() == null ? i : field.getPosition());
            dobj.addRow(fieldRow);
        }
    }

    public Boolean updateChangeTemplate(String templateId, String templateName, String comment, Boolean isEmergency, Boolean isDefault, Boolean isRetrospective, ArrayList fieldList, Boolean forRequester, Boolean isDeleted, String wfid) throws Exception {
        // An id that is not numeric throws; a missing template returns false and writes nothing.
        Long id = Long.valueOf(templateId.trim());
        DataObject dobj = DataAccess.get("ChangeTemplate", new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), id, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            return false;
        }
        Row row = dobj.getFirstRow("ChangeTemplate");
        row.set("NAME", templateName);
        row.set("COMMENTS", comment);
        row.set("ISEMERGENCY", Boolean.TRUE.equals(isEmergency));
        row.set("ISDEFAULT", Boolean.TRUE.equals(isDefault));
        row.set("ISRETROSPECTIVE", Boolean.TRUE.equals(isRetrospective));
        // Unlike add, update also sets FORREQUESTER and ISDELETED, so a null isDeleted marks the
        // template as not deleted.
        row.set("FORREQUESTER", Boolean.TRUE.equals(forRequester));
        row.set("ISDELETED", Boolean.TRUE.equals(isDeleted));
        // A blank or null wfid keeps the stored WFID, whereas add leaves WFID null in that case.
        if (wfid != null && !wfid.trim().isEmpty()) {
            row.set("WFID", Long.valueOf(wfid.trim()));
        }
        dobj.updateRow(row);
        // A null fieldList keeps the stored fields; any list, even an empty one, replaces them
        // all.
        if (fieldList != null) {
            // Existing field rows are merged in first so that deleteRows has rows to remove; the
            // new rows are then added and one update writes both.
            dobj.merge(getFieldsDO(id));
            dobj.deleteRows("ChangeTemplate_Fields", new Criteria(Column.getColumn("ChangeTemplate_Fields", "TEMPLATEID"), id, QueryConstants.EQUAL));
            addFieldRows(dobj, id, fieldList);
        }
        DataAccess.update(dobj);
        return true;
    }

    private DataObject getRolesDO(Long templateId) throws Exception {
        return DataAccess.get("ChangeTemplate_Roles", new Criteria(Column.getColumn("ChangeTemplate_Roles", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
    }

    /** Role id to {"mandatory": .., "users": [..]} of the template. */
    public JSONObject getChangeTemplateRolesJSON(Long templateId) throws Exception {
        JSONObject roles = new JSONObject();
        Iterator it = getRolesDO(templateId).getRows("ChangeTemplate_Roles");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String users = (String) row.get("USERS");
            // Keys are role ids as text, and USERS is parsed as a JSON array, with null or empty
            // text giving an empty array.
            roles.put(String.valueOf(row.get("ROLEID")), new JSONObject().put("mandatory", Boolean.TRUE.equals(row.get("ISMANDATORY")))
                    .put("users", users == null || users.isEmpty() ? new JSONArray() : new JSONArray(users)));
        }
        return roles;
    }

    /** Saves the template's roles as given: {roleId: {"mandatory": .., "users": [..]}}. */
    public void updateTemplateRoles(Long templateId, JSONObject roles, JSONObject oldRoles) throws Exception {
        DataObject dobj = getRolesDO(templateId);
        // Every existing role is deleted first, so a null roles argument leaves the template with
        // no roles.
        dobj.deleteRows("ChangeTemplate_Roles", new Criteria(Column.getColumn("ChangeTemplate_Roles", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        if (roles != null) {
            for (String roleId : roles.keySet()) {
                JSONObject role = roles.optJSONObject(roleId);
                Row row = new Row("ChangeTemplate_Roles");
                row.set("TEMPLATEID", templateId);
                // Role keys must be numeric text, or Long.valueOf throws.
                row.set("ROLEID", Long.valueOf(roleId));
                row.set("ISMANDATORY", role != null && role.optBoolean("mandatory", false));
                // USERS stores the array's JSON text, or "[]" when it is missing, which
                // getChangeTemplateRolesJSON parses back.
                row.set("USERS", role == null || role.optJSONArray("users") == null ? "[]" : role.getJSONArray("users").toString());
                dobj.addRow(row);
            }
        }
        DataAccess.update(dobj);
    }

    public HashMap<Long, Boolean> getChangeTpltRolesVsMandatory(long templateId) throws Exception {
        HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
        Iterator it = getRolesDO(templateId).getRows("ChangeTemplate_Roles");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            map.put((Long) row.get("ROLEID"), Boolean.TRUE.equals(row.get("ISMANDATORY")));
        }
        return map;
    }

    /** As getChangeTpltRolesVsMandatory, for the change manager, owner and coordinator kinds of role. */
    public HashMap<Long, Boolean> getCMCOCRRolesVsMandatory(Long templateId) throws Exception {
        // The null check is needed because getChangeTpltRolesVsMandatory takes a primitive long,
        // and unboxing a null would throw.
        return templateId == null ? new HashMap<Long, Boolean>() : getChangeTpltRolesVsMandatory(templateId);
    }

    /** The workflow of the template (or the one given) as {"template_id", "workflow_id", "name"}. */
    public JSONObject getTemplateWFModel(String templateId, String workflowId) {
        JSONObject model = new JSONObject();
        try {
            // A given workflow id wins. Otherwise the template's WFID is used, or its WORKFLOWID
            // when WFID is null.
            Long wfId = workflowId == null || workflowId.trim().isEmpty() ? null : Long.valueOf(workflowId.trim());
            if (templateId != null && !templateId.trim().isEmpty()) {
                Row row = getTemplateRow(Long.valueOf(templateId.trim()));
                if (row != null) {
                    model.put("template_id", row.get("TEMPLATEID"));
                    model.put("name", row.get("NAME"));
                    if (wfId == null) {
                        wfId = (Long) (row.get("WFID") != null ? row.get("WFID") : row.get("WORKFLOWID"));
                    }
                }
            }
            // With no workflow found, workflow_id is JSON null, so the key is always present.
            // template_id and name appear only when the template row exists.
            model.put("workflow_id", wfId == null ? JSONObject.NULL : wfId);
        } catch (Exception e) {
            // Any failure, such as an id that is not numeric, is logged, and the model built so
            // far is returned instead of an exception.
            logger.log(Level.SEVERE, "Cannot read the workflow of change template " + templateId, e);
        }
        return model;
    }
}
