/*
 * Holds one work log's values as plain properties with getters and setters, on top of SDPBaseForm.
 * Every field starts null except the custom-field map, which starts empty. The two time properties
 * are kept as strings and are named in dateTimeAttributes, which getDateTimeAttributes returns as
 * a list for callers that need to know which attributes are date-times.
 */
package com.calvodex.servicedesk.common.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One work log (time entry) as the request and history code handle it: who worked, when, how
 * long, what was charged and on which entity.
 */
public class WorkLogForm extends SDPBaseForm
{
    private Long chargeID = null;
    private String associatedEntity = null;
    /**
     * The entity id is kept as text, while the charge id is a Long.
     */
    private String associatedEntityID = null;
    private String technicianid = null;
    private String description = null;
    private Long timespent = null;
    private String ts_starttime = null;
    private String ts_endtime = null;
    private String other_charge = null;
    /**
     * Starts empty, never null, so getUDFValues can be read without a null check.
     */
    private HashMap<String, String> udfValues = new HashMap<String, String>();

    /**
     * The names are capitalised like the getter suffixes, for example "Ts_starttime" for
     * getTs_starttime. The array is public and static, so a change to it affects every instance.
     */
    public static String[] dateTimeAttributes = {"Ts_starttime", "Ts_endtime"};

    public List<String> getDateTimeAttributes()
    {
        // Arrays.asList is a view over the shared array, so setting an element through the list
        // also changes dateTimeAttributes.
        return Arrays.asList(dateTimeAttributes);
    }

    public Long getChargeID()
    {
        return chargeID;
    }

    public void setChargeID(Long chargeID)
    {
        this.chargeID = chargeID;
    }

    public String getAssociatedEntity()
    {
        return associatedEntity;
    }

    public void setAssociatedEntity(String associatedEntity)
    {
        this.associatedEntity = associatedEntity;
    }

    public String getAssociatedEntityID()
    {
        return associatedEntityID;
    }

    public void setAssociatedEntityID(String associatedEntityID)
    {
        this.associatedEntityID = associatedEntityID;
    }

    public String getTechnicianid()
    {
        return technicianid;
    }

    public void setTechnicianid(String technicianid)
    {
        this.technicianid = technicianid;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Long getTimespent()
    {
        return timespent;
    }

    public void setTimespent(Long timespent)
    {
        this.timespent = timespent;
    }

    // Start and end of the work, as milliseconds in text.
    public String getTs_starttime()
    {
        return ts_starttime;
    }

    public void setTs_starttime(String ts_starttime)
    {
        this.ts_starttime = ts_starttime;
    }

    public String getTs_endtime()
    {
        return ts_endtime;
    }

    public void setTs_endtime(String ts_endtime)
    {
        this.ts_endtime = ts_endtime;
    }

    public String getOther_charge()
    {
        return other_charge;
    }

    public void setOther_charge(String other_charge)
    {
        this.other_charge = other_charge;
    }

    public HashMap<String, String> getUDFValues()
    {
        // Returns the live map, so a caller's changes show up in this form.
        return udfValues;
    }

    public void setUDFValue(String fieldName, String value)
    {
        // Setting the same field name again replaces the earlier value.
        udfValues.put(fieldName, value);
    }
}
