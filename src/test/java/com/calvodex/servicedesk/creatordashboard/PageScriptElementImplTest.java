/*
 * Checks that the page script element puts the htmlViewId into its widget frame's src
 * form-encoded: "7 & 8'" becomes 7+%26+8%27, so neither the ampersand nor the quote splits the
 * single-quoted attribute or the query.
 */
package com.calvodex.servicedesk.creatordashboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.dashboard.common.params.ScriptParam;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PageScriptElementImplTest {

    @Test
    void widgetFrameCarriesTheEncodedWidgetId() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("htmlViewId", "7 & 8'");
        String frame = new PageScriptElementImpl().getProcessedLiveContent(new ScriptParam(params), new HashMap<>()).getString("htmlViewString");
        assertTrue(frame.contains("src='/servlet/SDAjaxServlet?action=getWidgetContent&id=7+%26+8%27'"), frame);
    }
}
