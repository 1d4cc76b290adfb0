/*
 * Tests deleting a priority through the colour-code configuration. A priority no request uses is
 * removed, and "success" is returned. One a request uses is only flagged deleted, with "failure"
 * returned, and its priority matrix rows go. addPriority creates each priority with a fixed colour
 * so the stored row can be told apart.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.HashMap;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

class HdServiceDeskUtilColorCodeTest {

    private static long addPriority(String name) throws Exception {
        // The keys name, desc and color are what addColorCodeConfiguration reads for the
        // "priority" kind.
        HashMap map = new HashMap();
        map.put("name", name);
        map.put("desc", name + " priority");
        map.put("color", "#123456");
        DataObject added = HdServiceDeskUtil.getInstance().addColorCodeConfiguration("priority", map);
        // The new id is taken from the first PriorityDefinition row of the returned object.
        return (Long) added.getFirstValue("PriorityDefinition", "PRIORITYID");
    }

    @Test
    void unusedPriorityIsDeleted() throws Exception {
        TestLogin.signIn("administrator");
        long id = addPriority("Spare");
        // Matching on the colour as well confirms the map's color value went into PRIORITYCOLOR.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM PriorityDefinition WHERE PRIORITYCOLOR = '#123456' AND PRIORITYID = ?", id));
        assertEquals("success", HdServiceDeskUtil.getInstance().deleteColorCodeConfiguration("priority", new String[] {String.valueOf(id)}));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM PriorityDefinition WHERE PRIORITYID = ?", id));
    }

    @Test
    void referencedPriorityIsOnlyMarkedDeleted() throws Exception {
        TestLogin.signIn("administrator");
        long id = addPriority("In use");
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Uses a priority")))
                .json().getJSONObject("request").getLong("id");
        // A request state pointing at the priority is what keeps the delete from removing the row.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET PRIORITYID = ? WHERE WORKORDERID = ?", id, woId);
        // The matrix id is one past the current maximum, or 1 on an empty table, so the insert
        // cannot clash with a seeded row.
        MailServerOnLoopback.update("INSERT INTO PriorityMatrix (MATRIXID, IMPACTID, URGENCYID, PRIORITYID) SELECT COALESCE(MAX(MATRIXID), 0) + 1, 1, 1, ? FROM PriorityMatrix", id);

        assertEquals("failure", HdServiceDeskUtil.getInstance().deleteColorCodeConfiguration("priority", new String[] {String.valueOf(id)}));
        // Even with "failure" returned, the priority is flagged deleted and its matrix row is
        // removed.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM PriorityDefinition WHERE ISDELETED = TRUE AND PRIORITYID = ?", id));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM PriorityMatrix WHERE PRIORITYID = ?", id));
    }
}
