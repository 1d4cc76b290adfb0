package com.calvodex.servicedesk.framework.util;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves values between request parameters, entity forms and DataObjects through the forms'
 * get/set methods. A mapping gives "Table:COLUMN" (or a parameter name) to a form property; in
 * the table mappings "uvhPKColumn" names the key column and "uvhFKList" the columns of the other
 * tables that refer to it.
 */
public class SDFormUtil
{
    private static Logger logger = Logger.getLogger(SDFormUtil.class.getName());
    private static SDFormUtil sdFormUtil = null;

    private SDFormUtil()
    {
    }

    public static synchronized SDFormUtil getInstance()
    {
        if (sdFormUtil == null) {
            sdFormUtil = new SDFormUtil();
        }
        return sdFormUtil;
    }

    // Sets each form property from its request parameter (several values are given as an array).
    public void loadEntityhtmlTOJForm(Object form, SDRequestWrapper request, Map htmlToJForm) throws Exception
    {
        Iterator params = htmlToJForm.keySet().iterator();
        while (params.hasNext()) {
            String paramName = (String) params.next();
            String[] values = request.getParameterValues(paramName);
            if (values == null) {
                continue;
            }
            Object value = values.length == 1 ? values[0] : values;
            setProperty(form, (String) htmlToJForm.get(paramName), value);
        }
    }

    // A new DataObject holding the form's values, one row per table of the mapping.
    public DataObject loadFormToDO(Object form, Map dbToJForm) throws Exception
    {
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        String pkColumn = (String) dbToJForm.get("uvhPKColumn");
        if (pkColumn != null) {
            Object pkValue = getProperty(form, (String) dbToJForm.get(pkColumn));
            Row pkRow = getOrAddRow(dob, pkColumn.split(":")[0], dbToJForm);
            if (pkValue != null) {
                pkRow.set(pkColumn.split(":")[1], pkValue);
            }
        }
        return updateFormToDO(dob, form, dbToJForm);
    }

    // Writes the form's values into the rows of the DataObject (adding rows of missing tables).
    public DataObject updateFormToDO(DataObject dob, Object form, Map dbToJForm) throws Exception
    {
        String pkColumn = (String) dbToJForm.get("uvhPKColumn");
        Iterator keys = dbToJForm.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (!isColumnKey(key) || key.equals(pkColumn)) {
                continue;
            }
            String property = (String) dbToJForm.get(key);
            Object value = getProperty(form, property);
            Row row = dob.containsTable(key.split(":")[0]) ? dob.getFirstRow(key.split(":")[0]) : null;
            // A value cleared on the form is written to a stored row; a new row, or a column whose
            // property the form has no getter for, keeps its value.
            if (value == null && (row == null || row.getOperationIndex() == ActionInfo.INSERT || findMethod(form.getClass(), "get" + property, 0) == null)) {
                continue;
            }
            getOrAddRow(dob, key.split(":")[0], dbToJForm).set(key.split(":")[1], value);
        }
        if (pkColumn != null) {
            linkForeignKeys(dob, dbToJForm);
        }
        return dob;
    }

    // Sets each form property from its column in the DataObject.
    public void updateDOTOForm(DataObject dob, Object form, Map dbToJForm) throws Exception
    {
        Iterator keys = dbToJForm.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (!isColumnKey(key)) {
                continue;
            }
            String[] tableColumn = key.split(":");
            if (!dob.containsTable(tableColumn[0])) {
                continue;
            }
            Row row = dob.getFirstRow(tableColumn[0]);
            if (row != null) {
                setProperty(form, (String) dbToJForm.get(key), row.get(tableColumn[1]));
            }
        }
    }

    // What the object's no-argument method returns, or defaultValue when it has no such method.
    public Object getMethodReturnValue(String methodName, Object obj, Object defaultValue)
    {
        try {
            Method method = obj.getClass().getMethod(methodName);
            Object value = method.invoke(obj);
            return value == null ? defaultValue : value;
        } catch (NoSuchMethodException ex) {
            return defaultValue;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to call " + methodName + " on " + obj.getClass().getName(), ex);
        }
        return defaultValue;
    }

    private boolean isColumnKey(String key)
    {
        return key.indexOf(':') > 0 && !"uvhPKColumn".equals(key) && !"uvhFKList".equals(key);
    }

    private Row getOrAddRow(DataObject dob, String tableName, Map dbToJForm) throws Exception
    {
        Row row = dob.containsTable(tableName) ? dob.getFirstRow(tableName) : null;
        if (row == null) {
            row = new Row(tableName);
            dob.addRow(row);
        }
        return row;
    }

    // Copies the key column's value (or its generated placeholder) into the referring columns.
    private void linkForeignKeys(DataObject dob, Map dbToJForm) throws Exception
    {
        String pkColumn = (String) dbToJForm.get("uvhPKColumn");
        String[] fkColumns = (String[]) dbToJForm.get("uvhFKList");
        if (fkColumns == null || !dob.containsTable(pkColumn.split(":")[0])) {
            return;
        }
        Object pkValue = dob.getFirstRow(pkColumn.split(":")[0]).get(pkColumn.split(":")[1]);
        // each table listed holds one row of the key, kept with it even when the form gives it no value
        for (String fkColumn : fkColumns) {
            String[] tableColumn = fkColumn.split(":");
            Row fkRow = getOrAddRow(dob, tableColumn[0], dbToJForm);
            if (fkRow.get(tableColumn[1]) == null) {
                fkRow.set(tableColumn[1], pkValue);
            }
        }
    }

    private Object getProperty(Object form, String property) throws Exception
    {
        Method getter = findMethod(form.getClass(), "get" + property, 0);
        return getter == null ? null : getter.invoke(form);
    }

    private void setProperty(Object form, String property, Object value) throws Exception
    {
        Method setter = findMethod(form.getClass(), "set" + property, 1);
        if (setter == null) {
            logger.log(Level.FINE, "No setter for {0} in {1}", new Object[]{property, form.getClass().getName()});
            return;
        }
        Class type = setter.getParameterTypes()[0];
        setter.invoke(form, convert(value, type));
    }

    private Method findMethod(Class formClass, String name, int paramCount)
    {
        Method found = null;
        for (Method method : formClass.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == paramCount) {
                // An Object parameter takes the value as it is, so that form is preferred.
                if (found == null || (paramCount == 1 && method.getParameterTypes()[0] == Object.class)) {
                    found = method;
                }
            }
        }
        return found;
    }

    private Object convert(Object value, Class type)
    {
        if (value == null || type.isInstance(value) || type == Object.class) {
            return value;
        }
        String text = value instanceof String[] ? ((String[]) value)[0] : String.valueOf(value);
        if (type == String.class) {
            return text;
        }
        if ("".equals(text.trim())) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text.trim());
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(text.trim());
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(text.trim());
        }
        return value;
    }
}
