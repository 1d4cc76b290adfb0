package com.calvodex.servicedesk.customfilter.util;

/**
 * Operations on saved list filters that a module's filter implementation authorises.
 */
public enum FilterOperation
{
    CREATE_PUBLIC_FILTER,
    ADD_FILTER,
    UPDATE_FILTER,
    DELETE_FILTER,
    VIEW_FILTER
}
