/*
 * Inserts two CI rows and matching Resources rows with plain SQL through
 * MailServerOnLoopback.update, which returns each new CI id, then checks that WorkOrderToCIUtil
 * turns a comma-separated name list into ids and those ids back into names. The unknown third name
 * yields no id, and an empty name list yields an empty string.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class WorkOrderToCIUtilTest {

    @Test
    void ciNamesAndIdsTranslateBothWays() throws Exception {
        TestServer.port();
        long first = MailServerOnLoopback.update("INSERT INTO CI (CINAME) VALUES ('ci-srv-a')");
        long second = MailServerOnLoopback.update("INSERT INTO CI (CINAME) VALUES ('ci-srv-b')");
        MailServerOnLoopback.update("INSERT INTO Resources (CIID, RESOURCENAME) VALUES (?, 'ci-srv-a')", first);
        MailServerOnLoopback.update("INSERT INTO Resources (CIID, RESOURCENAME) VALUES (?, 'ci-srv-b')", second);

        WorkOrderToCIUtil util = WorkOrderToCIUtil.getInstance();
        String ids = util.getIDsForCINames("ci-srv-a,ci-srv-b,ci-unknown");
        // Both lists are compared as sets, since the calls do not fix the order of their results.
        assertEquals(new HashSet<String>(Arrays.asList(first + "", second + "")), new HashSet<String>(Arrays.asList(ids.split(","))), ids);
        String names = util.getNamesForCIIDs(ids);
        assertEquals(new HashSet<String>(Arrays.asList("ci-srv-a", "ci-srv-b")), new HashSet<String>(Arrays.asList(names.split(","))), names);
        assertEquals("", util.getIDsForCINames(""));
    }
}
