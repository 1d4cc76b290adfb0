/*
 * Serves request templates to the template API by joining the RequestTemplate_List row with the
 * definition JSON that getTemplateDefinition parses from Template_Customization. getTemplateAPI
 * lays fixed, row-based keys over that definition. getDummyDataObject goes the other way, turning
 * an unsaved definition into RequestTemplate_List and Form_Customizer rows for a preview.
 * getLayoutIndex, getLayoutConf and getRequesterCanEditFields walk the "layouts" array, while
 * getApprovalLevelDisplayName reads "approval_levels".
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request templates as the template API sees them: the RequestTemplate_List row with its field
 * defaults (RequestTemplate_Fields), its field layout (Form_Customizer, FORM_NAME the template's
 * name) and its full definition, a JSON kept in Template_Customization.CUSTOM_JSON: "request"
 * (field defaults), "layouts" ([{name, sections: [{fields: [{name, requester_can_edit, ...}]}]}]),
 * "approval_levels" ([{level, name}]), with the enabled life cycle it uses ("lifecycle": {id, name}).
 */
public class RequestTemplateAPIHandler {

    private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

    private static RequestTemplateAPIHandler instance = null;

    public static synchronized RequestTemplateAPIHandler getInstance() {
        if (instance == null) {
            instance = new RequestTemplateAPIHandler();
        }
        return instance;
    }

    /** The template's RequestTemplate_List, RequestTemplate_Fields and Form_Customizer rows. */
    public DataObject getReqTemplateDO(Long templateId) throws Exception {
        // Form_Customizer rows are matched by template name, not id. They are merged only when the
        // query returned a RequestTemplate_List row; otherwise the object comes back without
        // layout rows.
        DataObject dobj = DataAccess.get(WOTemplateUtil.getInstance().getRequestTemplateSQL(templateId));
        if (dobj.containsTable("RequestTemplate_List")) {
            String name = (String) dobj.getFirstValue("RequestTemplate_List", "TEMPLATENAME");
            dobj.merge(DataAccess.get("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), name, QueryConstants.EQUAL)));
        }
        return dobj;
    }

    /**
     * A template with no row or a null CUSTOM_JSON yields an empty object, so callers can use opt
     * lookups without null checks. Stored text that is not valid JSON makes the JSONObject
     * constructor throw.
     */
    private JSONObject getTemplateDefinition(Long templateId) throws Exception {
        DataObject dobj = DataAccess.get("Template_Customization", new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        Object json = dobj.isEmpty() ? null : dobj.getFirstValue("Template_Customization", "CUSTOM_JSON");
        return json == null ? new JSONObject() : new JSONObject(json.toString());
    }

    /**
     * The template as {"request_templates": {id, name, is_service_template, request, layouts,
     * ...}}; null when there is no such template.
     */
    public JSONObject getTemplateAPI(RequestTemplateForm form, Long templateId, Long userId, String operation) throws Exception {
        DataObject dobj = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("RequestTemplate_List");
        JSONObject template = getTemplateDefinition(templateId);
        // These puts run after the definition is loaded, so they replace any id, name,
        // is_service_template or inactive keys stored in CUSTOM_JSON.
        template.put("id", templateId);
        template.put("name", row.get("TEMPLATENAME"));
        // A given form decides. Without one, the IS_CATALOG_TEMPLATE column does, with null
        // counting as false.
        template.put("is_service_template", form != null ? form.isServiceTemplate() : Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE")));
        // Only a STATUS of "INACTIVE" in any case marks the template inactive; a null status gives
        // false.
        template.put("inactive", "INACTIVE".equalsIgnoreCase((String) row.get("STATUS")));
        // its place in the catalogue (the transformer drops sort_index while the catalogue isn't reordered)
        template.put("sort_index", row.get("SORT_INDEX") == null ? JSONObject.NULL : row.get("SORT_INDEX"));
        // JSONObject.NULL keeps the key present as a JSON null when there is no parent service.
        // Otherwise the service id and its looked-up name are nested.
        template.put("service_category", row.get("PARENT_SERVICE") == null ? JSONObject.NULL : new JSONObject().put("id", row.get("PARENT_SERVICE"))
                .put("name", ServiceCatalogUtil.getInstance().getServiceName((Long) row.get("PARENT_SERVICE"))));
        // These empty defaults let callers always find request and layouts, even when the stored
        // definition lacks them.
        if (!template.has("request")) {
            template.put("request", new JSONObject());
        }
        if (!template.has("layouts")) {
            template.put("layouts", new JSONArray());
        }
        // the enabled life cycle the template's requests follow
        LifeCycleInstanceData lifeCycle = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForTemplate(templateId);
        // With no life cycle found, the lifecycle key stays as the stored definition had it.
        if (lifeCycle != null) {
            template.put("lifecycle", new JSONObject().put("id", lifeCycle.getLifeCycleBean().getLifeCycleID()).put("name", lifeCycle.getLifeCycleBean().getName()));
        }
        return new JSONObject().put("request_templates", template);
    }

    /**
     * A template-shaped data object (RequestTemplate_List, Form_Customizer) built from a template
     * definition that is not saved ("request_template" of the input), for previews.
     */
    public DataObject getDummyDataObject(JSONObject inputData, String user) throws Exception {
        // An empty data object, not null, comes back when the input or its request_template is
        // missing.
        DataObject dobj = DataAccess.constructDataObject();
        JSONObject template = inputData == null ? null : inputData.optJSONObject("request_template");
        if (template == null) {
            return dobj;
        }
        String name = template.optString("name", "preview");
        Row listRow = new Row("RequestTemplate_List");
        listRow.set("TEMPLATEID", template.has("id") ? template.getLong("id") : -1L);
        listRow.set("TEMPLATENAME", name);
        listRow.set("IS_CATALOG_TEMPLATE", template.optBoolean("is_service_template", false));
        dobj.addRow(listRow);
        JSONObject defaults = template.optJSONObject("request");
        // Any user other than "Requester" (in any case), null included, previews the technician
        // layout.
        String layoutName = "Requester".equalsIgnoreCase(user) ? "requester_layout" : "technician_layout";
        JSONArray sections = getLayoutConf(template.optJSONArray("layouts"), layoutName);
        // One counter runs across every section, so fields are numbered in page order. For
        // example, sections of 2 and 3 fields give indexes 0 to 4, and the same number goes to
        // INDEX_TECH and INDEX_REQ.
        int index = 0;
        for (int s = 0; sections != null && s < sections.length(); s++) {
            JSONArray fields = sections.getJSONObject(s).optJSONArray("fields");
            for (int f = 0; fields != null && f < fields.length(); f++) {
                JSONObject field = fields.getJSONObject(f);
                Row fieldRow = new Row("Form_Customizer");
                fieldRow.set("FORM_NAME", name);
                fieldRow.set("FIELD_NAME", field.optString("name"));
                fieldRow.set("MANDATORY", field.optBoolean("mandatory", false));
                // EDIT and VIEWABLE are the inverses of the JSON's read_only and hidden flags, and
                // both default to allowed.
                fieldRow.set("EDIT", !field.optBoolean("read_only", false));
                fieldRow.set("VIEWABLE", !field.optBoolean("hidden", false));
                fieldRow.set("INDEX_TECH", index);
                fieldRow.set("INDEX_REQ", index++);
                Object value = defaults == null ? null : defaults.opt(field.optString("name"));
                // A default that is an object is stored as its "id", or as its whole JSON text if
                // it has none. For example, {"id":3,"name":"High"} gives "3", while a plain value
                // gives its string form.
                fieldRow.set("DEFAULT_VALUE", value == null ? null : (value instanceof JSONObject ? ((JSONObject) value).optString("id", value.toString()) : value.toString()));
                dobj.addRow(fieldRow);
            }
        }
        return dobj;
    }

    /** The sections of the named layout ("technician_layout", "requester_layout"), or null. */
    public JSONArray getLayoutConf(JSONArray layouts, String layoutName) {
        int index = getLayoutIndex(layouts, layoutName);
        return index < 0 ? null : layouts.getJSONObject(index).optJSONArray("sections");
    }

    public int getLayoutIndex(JSONArray layouts, String layoutName) {
        for (int i = 0; layouts != null && i < layouts.length(); i++) {
            JSONObject layout = layouts.optJSONObject(i);
            // The first layout with the name wins, and entries that are not objects are skipped.
            // layoutName must not be null.
            if (layout != null && layoutName.equals(layout.optString("name"))) {
                return i;
            }
        }
        return -1;
    }

    /** The fields of the sections a requester may edit (requester_can_edit). */
    public ArrayList<String> getRequesterCanEditFields(JSONArray sections) {
        // Names are listed section by section in order, with repeats kept. Null sections, and
        // sections or fields that are not objects, add nothing.
        ArrayList<String> fields = new ArrayList<String>();
        for (int s = 0; sections != null && s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            JSONArray sectionFields = section == null ? null : section.optJSONArray("fields");
            for (int f = 0; sectionFields != null && f < sectionFields.length(); f++) {
                JSONObject field = sectionFields.optJSONObject(f);
                if (field != null && field.optBoolean("requester_can_edit", false)) {
                    fields.add(field.optString("name"));
                }
            }
        }
        return fields;
    }

    public ArrayList<String> getRequesterCanEditFields(Long templateId) throws Exception {
        if (templateId == null) {
            return new ArrayList<String>();
        }
        // Here the technician layout's requester_can_edit flags decide, not the requester
        // layout's. A null id gives an empty list without reading the database.
        return getRequesterCanEditFields(getLayoutConf(getTemplateDefinition(templateId).optJSONArray("layouts"), "technician_layout"));
    }

    /** Level number to the name the template gives that approval level. */
    public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, DataObject approversDO) throws Exception {
        HashMap<Integer, String> names = new HashMap<Integer, String>();
        if (templateId == null) {
            return names;
        }
        JSONArray levels = getTemplateDefinition(templateId).optJSONArray("approval_levels");
        for (int i = 0; levels != null && i < levels.length(); i++) {
            JSONObject level = levels.optJSONObject(i);
            if (level != null && level.has("level")) {
                // Entries without "level" are skipped, and a later entry for the same level
                // replaces an earlier one. A missing name maps to null, and a non-numeric level
                // makes getInt throw.
                names.put(level.getInt("level"), level.optString("name", null));
            }
        }
        return names;
    }
}
