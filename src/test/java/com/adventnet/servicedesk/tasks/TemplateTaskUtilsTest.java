package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class TemplateTaskUtilsTest {

    private static SDRequestWrapper request(Object... params) {
        HashMap map = new HashMap();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return new SDRequestWrapper(map);
    }

    // A browser request of the given method with the given parameters.
    private static SDRequestWrapper httpRequest(String method, Map<String, String> params) {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[]{HttpServletRequest.class},
                (proxy, m, args) -> "getMethod".equals(m.getName()) ? method : "getParameter".equals(m.getName()) ? params.get(args[0]) : null);
        return new SDRequestWrapper(request);
    }

    private static Long templateId(String name) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TEMPLATEID FROM TaskTemplateDetails WHERE TEMPLATENAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    @Test
    void taskTemplateIsAddedAndDeletedButNotOverGet() throws Exception {
        TestLogin.signIn("administrator");
        String name = "Replace toner " + System.nanoTime();
        assertEquals("listTaskTemplate", TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "addTaskTemplate", "tempName", name, "tempTitle", "Replace the toner", "entity", "request")));
        Long id = templateId(name);
        assertNotNull(id);

        assertEquals("AuthError", TemplateTaskUtils.getInstance().commonExecute(httpRequest("GET", Map.of("submitaction", "deleteTaskTemplate"))));
        assertNotNull(templateId(name));

        TemplateTaskUtils.getInstance().commonExecute(request("submitaction", "deleteTaskTemplate", "checkbox", new String[]{String.valueOf(id)}));
        assertNull(templateId(name));
    }
}
