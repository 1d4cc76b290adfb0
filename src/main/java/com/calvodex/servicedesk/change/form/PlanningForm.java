package com.calvodex.servicedesk.change.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The planning stage of a change as stored: its down times (id to {description, start, end}).
 */
public class PlanningForm
{
    private Map downtimeDetails = new LinkedHashMap();

    public Map getDowntimeDetails()
    {
        return downtimeDetails;
    }

    public void setDowntimeDetails(Map downtimeDetails)
    {
        this.downtimeDetails = downtimeDetails;
    }
}
