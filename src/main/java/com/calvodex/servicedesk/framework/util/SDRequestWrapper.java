package com.calvodex.servicedesk.framework.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the task, project and history code one view of their input, whether it came as an HTTP
 * request or as a map of parameters (from the API or from other server code). Parameters and
 * attributes go to the HTTP request when there is one.
 */
public class SDRequestWrapper
{
    private HttpServletRequest request = null;
    private Map parameters = null;
    private HashMap<String, Object> attributes = new HashMap<String, Object>();

    public SDRequestWrapper(HttpServletRequest request)
    {
        this.request = request;
    }

    public SDRequestWrapper(Map parameters)
    {
        this.parameters = parameters == null ? new HashMap() : parameters;
    }

    // The HTTP request, or the parameter map when there is none.
    public Object getBaseObj()
    {
        return request != null ? request : parameters;
    }

    public String getParameter(String name)
    {
        if (request != null) {
            return request.getParameter(name);
        }
        Object value = parameters.containsKey(name) ? parameters.get(name) : attributes.get(name);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length > 0 ? values[0] : null;
        }
        if (value instanceof List) {
            List values = (List) value;
            return values.isEmpty() ? null : String.valueOf(values.get(0));
        }
        return value == null ? null : String.valueOf(value);
    }

    public String[] getParameterValues(String name)
    {
        if (request != null) {
            return request.getParameterValues(name);
        }
        // with no HTTP request (an API call), the values the caller set on the wrapper count as its parameters
        Object value = parameters.containsKey(name) ? parameters.get(name) : attributes.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof String[]) {
            return (String[]) value;
        }
        if (value instanceof List) {
            List values = (List) value;
            String[] array = new String[values.size()];
            for (int i = 0; i < values.size(); i++) {
                array[i] = String.valueOf(values.get(i));
            }
            return array;
        }
        return new String[]{String.valueOf(value)};
    }

    public Object getAttribute(String name)
    {
        if (request != null) {
            return request.getAttribute(name);
        }
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        if (request != null) {
            request.setAttribute(name, value);
        } else {
            attributes.put(name, value);
        }
    }
}
