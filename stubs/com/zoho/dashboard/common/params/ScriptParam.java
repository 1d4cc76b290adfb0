// Stand-in for the outside dashboard builder's parameters of a page-script element.
package com.zoho.dashboard.common.params;

import java.util.HashMap;
import java.util.Map;

public class ScriptParam {

    private Map<String, Object> params;

    public ScriptParam(Map<String, Object> params) {
        this.params = params != null ? params : new HashMap<String, Object>();
    }

    public Object getParam(String name) {
        return params.get(name);
    }
}
