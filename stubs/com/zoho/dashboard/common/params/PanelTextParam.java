// Stand-in for the outside dashboard builder's parameters of a panel-text element.
package com.zoho.dashboard.common.params;

import java.util.HashMap;
import java.util.Map;

public class PanelTextParam {

    private Map<String, Object> params;

    public PanelTextParam(Map<String, Object> params) {
        this.params = params != null ? params : new HashMap<String, Object>();
    }

    public Object getParam(String name) {
        return params.get(name);
    }
}
