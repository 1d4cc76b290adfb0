/*
 * Adds a colour settings check to the default entity validation for ADD and UPDATE requests,
 * reading the raw input JSON rather than the bean. The check applies when color_json is sent
 * without is_enabled and has at least one other_settings entry. Then the default settings must
 * list at least one column, and the first other setting's field must be one allowed for the named
 * module. A failed rule throws code 4001; otherwise the parent's result is returned unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorSettingsValidator extends DefaultEntityValidator {
    public ColorSettingsValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The parent's result is kept and returned as is when no rule below fails.
        boolean isValid = super.validate(diff, currentBean, apiRequest);

        if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
            JSONObject inputData = apiRequest.inputData.getInputJSON();

            if (inputData.has("color_setting")) {
                JSONObject colorsett = inputData.getJSONObject("color_setting");
                // A payload carrying is_enabled skips the colour checks entirely, as does one
                // without color_json.
                if (colorsett.has("color_json") && !colorsett.has("is_enabled")) {
                    JSONObject colorjson = colorsett.getJSONObject("color_json");
                    JSONArray othersett = colorjson.getJSONArray("other_settings");
                    // An empty other_settings array needs neither default columns nor a field
                    // check.
                    if (othersett.length() > 0) {
                        JSONArray columnlength = colorjson.getJSONObject("default_settings").getJSONArray("columns");
                        if (columnlength.length() == 0) {
                            isValid = false;
                            String errorMsg = SDPAPIUtil.getI18NString("apicodes.4001");
                            throw new SDPAPIException(errorMsg, 4001);
                        }

                        String module = colorsett.getString("module");
                        // Only the first other setting's field is checked; for example module
                        // change with field risk passes, while module request with field risk
                        // throws.
                        String fieldtype = othersett.getJSONObject(0).getString("field");
                        ArrayList fields = new ArrayList();
                        if("request".equals(module)) {
                            fields.add("priority");
                            fields.add("status");
                            fields.add("group");
                            fields.add("category");

                        } else if("change".equals(module)) {
                            fields.add("change_type");
                            fields.add("risk");
                            fields.add("emergency");
                            fields.add("stage");
                            fields.add("category");
                            fields.add("impact");
                            fields.add("priority");
                            fields.add("urgency");
                        } else if("release".equals(module)) {
                            fields.add("risk");
                            fields.add("emergency");
                            fields.add("stage");
                            fields.add("category");
                            fields.add("impact");
                            fields.add("priority");
                            fields.add("urgency");
                        }
                        // For a module other than request, change or release the list stays empty,
                        // so any field fails here.
                        if(!fields.contains(fieldtype)) {
                            isValid = false;
                            String errorMsg = SDPAPIUtil.getI18NString("apicodes.4001");
                            throw new SDPAPIException(errorMsg, 4001);
                        }
                    }
                }
            }
        }
        return isValid;
    }
}
