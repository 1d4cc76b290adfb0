package com.calvodex.servicedesk.change.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class ChangeOldUIUtilTest {

    // An approval of a change level, reached by its own key.
    private static Row approval(long changeId, String key) throws Exception {
        Row level = TestRows.addRow("ApprovalLevel", "LEVEL", 1);
        TestRows.addRow("Change_ApprovalLevel", "ENTITYID", changeId, "LEVELID", level.get("ID"));
        return TestRows.addRow("ApprovalDetails", "APPROVAL_KEY", key, "APPROVAL_LEVEL_ID", level.get("ID"), "APPROVERID", 1L);
    }

    // The key of one approval cannot act on another: refused before any update.
    @Test
    void keyOfAnotherApprovalIsRefused() throws Exception {
        TestServer.port();
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Upgrade firewall");
        Row mine = approval(changeId, "key-mine-" + System.nanoTime());
        Row other = approval(changeId, "key-other-" + System.nanoTime());

        Map<String, String> params = new HashMap<>();
        params.put("input_data", "{\"approval\":{\"comments\":\"ok\"}}");
        params.put("approval_module_id", String.valueOf(changeId));
        params.put("id", other.get("APPROVALID").toString());
        params.put("level_id", other.get("APPROVAL_LEVEL_ID").toString());
        params.put("action", "approve");
        params.put("KEY", (String) mine.get("APPROVAL_KEY"));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);

        Exception refused = assertThrows(Exception.class, () -> ChangeOldUIUtil.getInstance().takeApprovalAction(request, null));
        assertEquals("Approval does not belong to the given key", refused.getMessage());

        // Its own key gets past the check
        params.put("KEY", (String) other.get("APPROVAL_KEY"));
        try {
            ChangeOldUIUtil.getInstance().takeApprovalAction(request, null);
        } catch (Exception e) {
            assertNotEquals("Approval does not belong to the given key", e.getMessage());
        }
    }
}
