/*
 * Serves a dashboard page-script element. The live view is an iframe that loads the widget-content
 * servlet action for the element's htmlViewId. The builder view passes the same id inside a JSON
 * config string. populateReferenceComps is empty.
 */
package com.calvodex.servicedesk.creatordashboard;

import com.zoho.dashboard.common.params.ScriptParam;
import com.zoho.dashboard.proxy.PageScriptProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PageScriptElementImpl implements PageScriptProxy {

	@Override
	public void populateReferenceComps(ScriptParam scriptParam, Map<String, Object> contextMap) throws Exception {
	}

	@Override
	public JSONObject getProcessedLiveContent(ScriptParam scriptParam, Map<String, Object> contextMap) {
		String widgetId=  (String) scriptParam.getParam("htmlViewId");
		// The id is URL-encoded before it goes into the query string, so characters such as & or =
		// in it cannot add or split parameters.
		String widgetUrl = "/servlet/SDAjaxServlet?action=getWidgetContent&id="+encodeParam(widgetId);
		String iframe = "<IFRAME frameborder=0 style='width: 100%; height: 100%; border: margin: 0px;' scrolling='yes' src='"+ widgetUrl + "'></IFRAME>";
		JSONObject htmlObject = new JSONObject();
		htmlObject.put("htmlViewString",iframe);
		return htmlObject;
	}
	@Override
	public Map<String, Object> getBuilderContent(ScriptParam scriptPrm, Map<String, Object> contextMap) throws Exception {
		JSONObject htmlConfig = new JSONObject();
		Map<String, Object> htmlSnippetMap = new HashMap<>();
		htmlConfig.put("htmlbuilderId",scriptPrm.getParam("htmlViewId"));
		// The config is stored as a serialized JSON string, not as a JSONObject, under the single
		// key config.
		htmlSnippetMap.put("config", htmlConfig.toString());
		return htmlSnippetMap;
	}

	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null id into the text "null", so the URL always gets an id
			// value.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this branch only wraps the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

}
