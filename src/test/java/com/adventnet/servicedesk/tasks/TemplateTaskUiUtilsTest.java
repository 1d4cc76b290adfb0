package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class TemplateTaskUiUtilsTest {

    private static String select(String login, String from, String templateId) throws Exception {
        TestLogin.signIn(login);
        HashMap params = new HashMap();
        params.put("from", from);
        params.put("templateId", templateId);
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[]{HttpServletResponse.class},
                (proxy, m, args) -> "getWriter".equals(m.getName()) ? writer : null);
        TemplateTaskUiUtils.getInstance().selectTaskTemplate(new SDRequestWrapper(params), response);
        writer.flush();
        return body.toString();
    }

    @Test
    void taskFormIsFilledFromTheTemplateForTechniciansOnly() throws Exception {
        TestLogin.signIn("administrator");
        String name = "Swap disk " + System.nanoTime();
        HashMap params = new HashMap();
        params.put("submitaction", "addTaskTemplate");
        params.put("tempName", name);
        params.put("tempTitle", "Swap the disk");
        params.put("entity", "request");
        TemplateTaskUtils.getInstance().commonExecute(new SDRequestWrapper(params));
        String id;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TEMPLATEID FROM TaskTemplateDetails WHERE TEMPLATENAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getString(1);
            }
        }

        String filled = select("administrator", "QuickLink", id);
        assertTrue(filled.startsWith("<result><STATUS>200</STATUS>") && filled.contains("Swap the disk"), filled);

        String refused = select("guest", "QuickLink", id);
        assertTrue(refused.startsWith("<result><STATUS>400</STATUS>") && refused.contains("<ERROR>"), refused);
    }
}
