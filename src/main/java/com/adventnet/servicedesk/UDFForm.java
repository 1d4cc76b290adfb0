/*
 * Struts form that keeps extra field values in one map keyed by column name; getUDFValues returns
 * that same map, so changes made through it change the form.
 */
package com.adventnet.servicedesk;

import java.util.HashMap;
import java.util.logging.Logger;
import org.apache.struts.action.ActionForm;

/**
 * A form with additional fields: their values by column name (UDF_CHAR1, UDF_LONG1 ...).
 */
public class UDFForm extends ActionForm {

    private static Logger logger = Logger.getLogger(UDFForm.class.getName());

    private HashMap udfValues = new HashMap();

    public Object getUDFValue(String column) {
        return udfValues.get(column);
    }

    public void setUDFValue(String column, Object value) {
        udfValues.put(column, value);
    }

    public HashMap getUDFValues() {
        return udfValues;
    }
}
