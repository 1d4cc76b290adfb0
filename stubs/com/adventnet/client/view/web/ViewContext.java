// Stand-in for the outside client framework's view context: the view being rendered, its request, state and model.
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private String uniqueId;
    private HttpServletRequest request;
    private Object viewModel;
    private Map<String, Object> stateParameters = new HashMap<String, Object>();

    public ViewContext(String uniqueId, HttpServletRequest request, Object viewModel) {
        this.uniqueId = uniqueId;
        this.request = request;
        this.viewModel = viewModel;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Object getViewModel() {
        return viewModel;
    }

    // A state parameter set on the view wins; otherwise the request parameter of that name.
    public Object getStateParameter(String name) {
        if (stateParameters.containsKey(name)) {
            return stateParameters.get(name);
        }
        return request != null ? request.getParameter(name) : null;
    }

    public void setStateParameter(String name, Object value) {
        stateParameters.put(name, value);
    }

    public String toString() {
        return uniqueId;
    }
}
