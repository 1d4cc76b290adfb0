/*
 * Checks the query that selects the technicians of a support group for auto-assignment. A group
 * with technicians 1, 2 and 3 is inserted, the query is run through DataAccess with different
 * exclusions, and the Queue_Technician rows in the result are counted.
 */
package com.calvodex.servicedesk.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class WorkOrderSelectQueryUtilTest {

    private static int technicians(DataObject dobj) throws Exception {
        // An empty DataObject gives 0 without asking for the table size.
        return dobj.isEmpty() ? 0 : dobj.size("Queue_Technician");
    }

    @Test
    void eligibleGroupTechniciansLeaveOutUnavailableAndExcludedOnes() throws Exception {
        TestServer.port();
        // The insert returns the generated QUEUEID, which ties the technician rows and the cleanup
        // to this group.
        long queueId = MailServerOnLoopback.update("INSERT INTO QueueDefinition (QUEUENAME) VALUES ('Auto-assign desk')");
        MailServerOnLoopback.update("INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (?, 1), (?, 2), (?, 3)", queueId, queueId, queueId);
        try {
            WorkOrderSelectQueryUtil util = WorkOrderSelectQueryUtil.getInstance();
            assertEquals(3, technicians(DataAccess.get(util.getSelectQueryForEligQTech(queueId, new HashSet(), new ArrayList()))));
            // Passing 1 in the set and 3 in the list removes both, leaving technician 2 as the
            // single eligible one.
            assertEquals(1, technicians(DataAccess.get(util.getSelectQueryForEligQTech(queueId, new HashSet(Arrays.asList(1L)), new ArrayList(Arrays.asList(3L))))));
        } finally {
            // the group (with the guest in it) is not left to the group mails of other tests
            MailServerOnLoopback.update("DELETE FROM QueueDefinition WHERE QUEUEID = ?", queueId);
        }
    }
}
