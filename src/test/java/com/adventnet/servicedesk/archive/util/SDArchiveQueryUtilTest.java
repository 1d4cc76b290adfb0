/*
 * Checks the archive query builder against archived request rows written straight into the Arc_
 * tables. The @BeforeAll setup inserts two archived requests, one flagged as a catalog template
 * and one not. The first test narrows each query result to those two ids with found, so rows left
 * by other tests do not change the expected sets. The other tests open the archived request page
 * and list through the test server, with a description file written to disk, and insert a task,
 * its link row and a comment by SQL before reading them back through getTaskViewQuery.
 */
package com.adventnet.servicedesk.archive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDArchiveQueryUtilTest {

    /**
     * These are fixed ids for the two archived rows. found keeps only these, so each expected set
     * stays exact whatever else the archive table holds.
     */
    private static final long CATALOG = 880001L;
    private static final long INCIDENT = 880002L;

    @BeforeAll
    static void archivedRequests() throws Exception {
        // port() is called first, as the other setups do, before any database work.
        TestServer.port();
        // One prepared statement serves both inserts. Each executeUpdate runs with the three
        // parameters set just before it, and ISPARENT is fixed to TRUE in the SQL itself.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, IS_CATALOG_TEMPLATE, ISPARENT) VALUES (?, ?, ?, TRUE)")) {
            ps.setLong(1, CATALOG);
            ps.setString(2, "Archived laptop order");
            // This catalog flag is what splits the two rows between the Service_Requests and
            // Incident_Requests global views below.
            ps.setBoolean(3, true);
            ps.executeUpdate();
            ps.setLong(1, INCIDENT);
            ps.setString(2, "Archived flickering screen");
            ps.setBoolean(3, false);
            ps.executeUpdate();
        }
    }

    // The ids of our two archived requests that the query finds.
    private static Set<Long> found(SelectQuery query) throws Exception {
        DataObject result = DataAccess.get(query);
        Set<Long> ids = new TreeSet<>();
        Iterator rows = result.getRows("Arc_WorkOrder");
        while (rows.hasNext()) {
            // Comparing this Long with the primitive long constants unboxes it, so == compares
            // values rather than references.
            Long id = (Long) ((Row) rows.next()).get("WORKORDERID");
            if (id == CATALOG || id == INCIDENT) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Test
    void listViewQueryFollowsGlobalViewAndSearch() throws Exception {
        SDArchiveQueryUtil util = SDArchiveQueryUtil.getInstance();
        // The administrator credential (user 2, role SDAdmin) is set for the query builder to
        // read. The finally block flushes it so later tests on the thread start without it.
        AuthUtil.setUserCredential(new Credential(2L, "administrator", List.of("SDAdmin")));
        try {
            // For the SDGuest role the builder returns no query at all, rather than one that finds
            // nothing.
            assertNull(util.getListViewQuery(2L, "SDGuest", "All_Requests", null, null, false));

            // As Technician on All_Requests with no global view, both rows are found. Adding
            // Service_Requests keeps only the catalog row, and Incident_Requests keeps only the
            // other row.
            assertEquals(Set.of(CATALOG, INCIDENT), found(util.getListViewQuery(2L, "Technician", "All_Requests", null, null, false)));
            assertEquals(Set.of(CATALOG), found(util.getListViewQuery(2L, "Technician", "All_Requests", "Service_Requests", null, false)));
            assertEquals(Set.of(INCIDENT), found(util.getListViewQuery(2L, "Technician", "All_Requests", "Incident_Requests", null, false)));
            // The search replaces the filter view: the owner view alone would find neither.
            assertEquals(Set.of(), found(util.getListViewQuery(2L, "Technician", "My_Open", null, null, false)));
            // The search "flickering" matches only the title "Archived flickering screen", so only
            // INCIDENT comes back.
            assertEquals(Set.of(INCIDENT), found(util.getListViewQuery(2L, "Technician", "My_Open", null, "flickering", false)));
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    // The page a request found archived is sent to, and the archived request list of a global view.
    @Test
    void archivedRequestPageAndListShowTheArchivedRequests() throws Exception {
        // the archive moves the description to a file
        File folder = new File(SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcDescription" + File.separator + SDArchiveUtil.getInstance().getDescFolder(INCIDENT));
        folder.mkdirs();
        File description = new File(folder, INCIDENT + ".html");
        Files.writeString(description.toPath(), "<p>Flickers when cold</p>");
        // With woMode viewWO and the id, one archived request opens. The body must show only that
        // request's title, its WORKORDERID and the text of the description file.
        Response view = TestServer.call("administrator", "GET", "/SDArchiveWorkOrder.do", Map.of("woMode", "viewWO", "woID", String.valueOf(INCIDENT)));
        assertEquals(200, view.status, view.body);
        assertTrue(view.body.contains("Archived flickering screen") && !view.body.contains("Archived laptop order"), view.body);
        assertTrue(view.body.contains("WORKORDERID=" + INCIDENT) && view.body.contains("Flickers when cold"), view.body);
        // The file is removed once the page has been read, so it is not left on disk.
        description.delete();

        // Listing All_Requests under the Service_Requests global view shows the catalog row and
        // not the incident.
        Response list = TestServer.call("administrator", "GET", "/SDArchiveWorkOrder.do", Map.of("viewName", "All_Requests", "globalViewName", "Service_Requests"));
        assertTrue(list.body.contains("Archived laptop order") && !list.body.contains("Archived flickering screen"), list.body);
    }

    // The task tab of an archived request: its tasks with their owner, and with isdetails their comments.
    @Test
    void taskViewQueryGivesTheArchivedTasksAndTheirComments() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // Request 88501 reaches task 88502 only through the Arc_WO_ToTaskDetails row, and
            // comment 88503 hangs on that task.
            conn.createStatement().executeUpdate("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, ISPARENT) VALUES (88501, 'Archived move of desks', TRUE)");
            conn.createStatement().executeUpdate("INSERT INTO Arc_TaskDetails (TASKID, TITLE, OWNERID, STATUSNAME) VALUES (88502, 'Book the van', 2, 'Closed')");
            conn.createStatement().executeUpdate("INSERT INTO Arc_WO_ToTaskDetails (WORKORDERID, TASKID) VALUES (88501, 88502)");
            // COMMENT is double-quoted so the database reads it as the column name.
            conn.createStatement().executeUpdate("INSERT INTO Arc_TaskComments (COMMENTID, TASKID, \"COMMENT\", COMMENTOWNER, CREATEDTIME) VALUES (88503, 88502, 'Van booked', 'administrator', 0)");
        }
        DataObject tasks = DataAccess.get(SDArchiveQueryUtil.getInstance().getTaskViewQuery(88501L));
        assertEquals("Book the van", tasks.getFirstValue("Arc_TaskDetails", "TITLE"));
        // OwnerTable carries the task owner's user id, here 2 from OWNERID.
        assertEquals(2L, tasks.getFirstValue("OwnerTable", "USER_ID"));
        assertNull(tasks.getFirstRow("Arc_TaskComments"));

        // With isdetails true, the same request's query also brings the task comments that the
        // one-argument form left out.
        DataObject details = DataAccess.get(SDArchiveQueryUtil.getInstance().getTaskViewQuery(88501L, true));
        assertEquals("Van booked", details.getFirstValue("Arc_TaskComments", "COMMENT"));
    }
}
