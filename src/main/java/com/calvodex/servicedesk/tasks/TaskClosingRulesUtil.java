package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task closing rules: the fields a task must have before it is completed (TaskClosingRules
 * global configuration, MANDATORY_FIELDS and PROJECT_MANDATORY_FIELDS, comma-separated field
 * names such as actual_start_time, actual_end_time, owner, description).
 */
public class TaskClosingRulesUtil {

    private static Logger logger = Logger.getLogger(TaskClosingRulesUtil.class.getName());

    private static TaskClosingRulesUtil instance = null;

    public static synchronized TaskClosingRulesUtil getInstance() {
        if (instance == null) {
            instance = new TaskClosingRulesUtil();
        }
        return instance;
    }

    private List<String> getFields(String setting) throws Exception {
        List<String> fields = new ArrayList<String>();
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(setting, "TaskClosingRules");
        if (value != null) {
            for (String field : value.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    public List<String> getMandatoryFieldsList() throws Exception {
        return getFields("MANDATORY_FIELDS");
    }

    /** The display names of the fields given (all the mandatory ones when none are given). */
    public ArrayList<String> getMandatoryFieldsI18NedValues(List<String> fields, boolean fromProject) throws Exception {
        List<String> names = fields != null ? fields : getFields(fromProject ? "PROJECT_MANDATORY_FIELDS" : "MANDATORY_FIELDS");
        SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        ArrayList<String> values = new ArrayList<String>();
        for (String field : names) {
            String key = "sdp.task.closingrule." + field;
            String name = bundle.getString(key);
            values.add(name == null || name.equals(key) ? field : name); // a field with no text shows its name
        }
        return values;
    }

    /** The field is dropped from the unfulfilled list when the task has a value for it. */
    public void validateFormMethodValue(Object value, String field, List<String> fieldsNotFulfilled) {
        if (hasValue(value)) {
            fieldsNotFulfilled.remove(field);
        }
    }

    private boolean hasValue(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return false;
        }
        if (value instanceof String) {
            return !((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return !((Collection) value).isEmpty();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() > 0;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() > 0;
        }
        return true;
    }

    /** Whether the task has every field the closing rules ask for. */
    public Boolean canCompleteTask(TaskDetailsForm form) throws Exception {
        String module = form.getModule();
        boolean fromProject = "project".equals(module) || "milestone".equals(module);
        List<String> mandatory = getFields(fromProject ? "PROJECT_MANDATORY_FIELDS" : "MANDATORY_FIELDS");
        List<String> notFulfilled = new ArrayList<String>(mandatory);
        for (String field : mandatory) {
            validateFormMethodValue(readField(form, field), field, notFulfilled);
        }
        return notFulfilled.isEmpty();
    }

    // The form's value for a field: "actual_end_time" is read with getActualEndTime.
    private Object readField(TaskDetailsForm form, String field) {
        StringBuilder getter = new StringBuilder("get");
        for (String part : field.split("_")) {
            if (!part.isEmpty()) {
                getter.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        for (String name : new String[]{getter.toString(), getter + "ID", getter + "Id"}) {
            try {
                Method method = form.getClass().getMethod(name);
                return method.invoke(form);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (Exception e) {
                logger.log(Level.FINE, "Cannot read " + field, e);
                return null;
            }
        }
        logger.log(Level.FINE, "A task has no field {0}", field);
        return "";
    }

    /** A completed task is 100% done and, unless the rules ask for it, ends now when no end is given. */
    public void handleTaskCompletion(TaskDetailsForm form) throws Exception {
        if (!Boolean.TRUE.equals(form.isCompleted())) {
            return;
        }
        form.setPerOfCompletion("100");
        if (form.getActualEndTime() == null && !getMandatoryFieldsList().contains("actual_end_time")) {
            form.setActualEndTime(System.currentTimeMillis());
        }
    }
}
