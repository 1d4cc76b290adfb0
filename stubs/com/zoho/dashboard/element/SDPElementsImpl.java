// Stand-in for the outside dashboard builder's default element handling: the link data a panel-text element carries.
package com.zoho.dashboard.element;

import com.zoho.dashboard.common.params.PanelTextParam;

import java.util.Map;

import org.json.JSONObject;

public class SDPElementsImpl {

    // The element's link data (its "linkData" parameter) as edited in the builder.
    public JSONObject updateLinkDataEdit(PanelTextParam panelTextParam, Map<String, Object> contextMap) {
        return toJSON(panelTextParam.getParam("linkData"));
    }

    // The link data held in the element's inline meta (its "inlineMeta" parameter).
    public JSONObject getLinkDataFromInlineMeta(PanelTextParam panelTextParam) {
        JSONObject inlineMeta = toJSON(panelTextParam.getParam("inlineMeta"));
        return toJSON(inlineMeta.opt("linkData"));
    }

    private static JSONObject toJSON(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        return value != null ? new JSONObject(value.toString()) : new JSONObject();
    }
}
