package com.calvodex.servicedesk.dashboard.util;

/**
 * One slice of a pie chart: its label and its value.
 */
public class PieDataProperties
{
    public String label = null;
    public String value = null;
}
