/*
 * Builds the property map the v3 API uses for a change template, and the name mapping for change
 * additional fields. getTemplateProperties copies every column of the template row and adds three
 * entries: the stage list from ChangeAdminODAPIUtil, the fields of each stage from
 * ChangeODAPIUtil, and the template's comma-separated mandatory roles as a list.
 * getCTUDFAPIToAliasMap reads the UDF_Fields rows for Change_Fields and keys them one way or the
 * other. Both methods are reached through a lazily created, synchronized singleton.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Change templates as the v3 API uses them: the stages a template's changes go through with the
 * fields of each, and the names of the change additional fields.
 */
public class ChangeTemplateODAPIUtil
{
    private static Logger logger = Logger.getLogger(ChangeTemplateODAPIUtil.class.getName());
    private static ChangeTemplateODAPIUtil instance = null;

    private ChangeTemplateODAPIUtil()
    {
    }

    public static synchronized ChangeTemplateODAPIUtil getInstance()
    {
        if (instance == null) {
            instance = new ChangeTemplateODAPIUtil();
        }
        return instance;
    }

    /**
     * The template's columns plus STAGE_DEFINITION (stage internal name to stage JSON, with
     * "common"), STAGE_WISE_FIELDS (stage to its fields) and MANDATORY_ROLES (role internal names).
     */
    public HashMap getTemplateProperties(Long templateId) throws Exception
    {
        HashMap properties = new HashMap();
        // A null id or a missing template still returns a map, with no template columns but with
        // the stage entries and an empty MANDATORY_ROLES list.
        DataObject templateDO = templateId == null ? null : DataAccessUtil.getInstance().get("ChangeTemplate", new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        Row templateRow = templateDO == null || templateDO.isEmpty() ? null : templateDO.getFirstRow("ChangeTemplate");
        if (templateRow != null) {
            for (Object column : templateRow.getColumns()) {
                properties.put(column, templateRow.get((String) column));
            }
        }
        // A linked map keeps insertion order: the "common" placeholder comes first, then the
        // stages in the index order that getAllStages returns; "common" gets no entry in
        // STAGE_WISE_FIELDS.
        LinkedHashMap stageDefinition = new LinkedHashMap();
        HashMap stageWiseFields = new HashMap();
        stageDefinition.put("common", new JSONObject().put("internal_name", "common"));
        JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            String name = stage.getString("internal_name");
            stageDefinition.put(name, stage);
            stageWiseFields.put(name, new ArrayList(ChangeODAPIUtil.getInstance().getFieldsOfStage(name)));
        }
        properties.put("STAGE_DEFINITION", stageDefinition);
        properties.put("STAGE_WISE_FIELDS", stageWiseFields);
        Object mandatoryRoles = templateRow == null ? null : templateRow.get("MANDATORY_ROLES");
        // Absent or blank roles give an empty list; otherwise "a , b" splits to [a, b]. The list
        // is copied into a new ArrayList because Arrays.asList is fixed-size, so the result can be
        // added to or removed from.
        properties.put("MANDATORY_ROLES", mandatoryRoles == null || "".equals(mandatoryRoles.toString().trim()) ? new ArrayList() : new ArrayList(Arrays.asList(mandatoryRoles.toString().split("\\s*,\\s*"))));
        return properties;
    }

    /**
     * Change additional fields: "ApiToDb" maps the API name (udf_<column>) to the field's alias,
     * any other direction the alias to the API name; onlyActive leaves out deleted fields.
     */
    public Map<String, String> getCTUDFAPIToAliasMap(String direction, boolean onlyActive) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("UDF_Fields", "TABLENAME"), "Change_Fields", QueryConstants.EQUAL);
        if (onlyActive) {
            criteria = criteria.and(new Criteria(Column.getColumn("UDF_Fields", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        }
        Map<String, String> map = new HashMap<String, String>();
        Iterator rows = DataAccessUtil.getInstance().get("UDF_Fields", criteria).getRows("UDF_Fields");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The column name is lower-cased and prefixed, so a column named CHAR1 becomes
            // udf_char1. When two rows share an API name or an alias, the later row overwrites the
            // earlier one, since the map holds one value per key.
            String apiName = "udf_" + String.valueOf(row.get("COLUMNNAME")).toLowerCase();
            String alias = (String) row.get("ALIASNAME");
            if ("ApiToDb".equals(direction)) {
                map.put(apiName, alias);
            } else {
                map.put(alias, apiName);
            }
        }
        return map;
    }
}
