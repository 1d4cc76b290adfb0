// Stand-in for the outside dashboard builder's hook for page-script elements.
package com.zoho.dashboard.proxy;

import com.zoho.dashboard.common.params.ScriptParam;

import java.util.Map;

import org.json.JSONObject;

public interface PageScriptProxy {

    void populateReferenceComps(ScriptParam scriptParam, Map<String, Object> contextMap) throws Exception;

    JSONObject getProcessedLiveContent(ScriptParam scriptParam, Map<String, Object> contextMap);

    Map<String, Object> getBuilderContent(ScriptParam scriptParam, Map<String, Object> contextMap) throws Exception;
}
