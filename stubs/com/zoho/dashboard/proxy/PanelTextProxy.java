// Stand-in for the outside dashboard builder's hook for panel-text elements.
package com.zoho.dashboard.proxy;

import com.zoho.dashboard.common.params.PanelTextParam;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface PanelTextProxy {

    JSONObject updateLinkDataEdit(PanelTextParam panelTextParam, Map<String, Object> contextMap);

    JSONObject getLinkDataFromInlineMeta(PanelTextParam panelTextParam, Map<String, Object> contextMap);

    JSONObject getConfig(PanelTextParam panelTextParam, Map<String, Object> contextMap) throws JSONException;

    String getSummaryWidget(PanelTextParam panelTextParam, Map<String, Object> contextMap);
}
