/*
 * Checks the change site and group restriction criteria for two users. addChange writes
 * ChangeDetails rows with a given initiator. The administrator gets no restriction. The guest's
 * criteria, combined with a criteria over the two new ids, let only the change with initiator 3
 * through.
 */
package com.adventnet.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;

import org.junit.jupiter.api.Test;

class ChangeManagementUtilSiteTest {

    private static long addChange(String title, Long initiator) throws Exception {
        // The server is started before each insert, so either call can come first.
        TestServer.port();
        return TestRows.add("ChangeDetails", "CHANGEID", "TITLE", title, "INITIATORID", initiator, "CREATEDTIME", System.currentTimeMillis());
    }

    // The change module's site and group scope, as its licensed callers ask for it.
    @Test
    void changeScopeFollowsTheUsersRolesAndSites() throws Exception {
        long guestsChange = addChange("Printer for the front desk", 3L);
        long othersChange = addChange("Core router firmware", 2L);
        try {
            Long admin = TestLogin.signIn("administrator");
            // A null criteria means the administrator's reads are not restricted.
            assertNull(ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, admin));

            // a requester without ViewChanges sees the changes tied to them, and no other site
            Long guest = TestLogin.signIn("guest");
            Criteria own = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, guest);
            // This criteria limits the read to the two changes made here, so other rows cannot
            // change the count.
            Criteria both = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long[]{guestsChange, othersChange}, 8);
            DataObject visible = DataAccess.get("ChangeDetails", both.and(own));
            assertEquals(1, visible.size("ChangeDetails"));
            assertEquals(guestsChange, visible.getFirstValue("ChangeDetails", "CHANGEID"));
            // For the guest, asking with site "93501" instead makes the call throw.
            assertThrows(Exception.class, () -> ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("93501", null, true, guest));
        } finally {
            // Both the credentials and the thread-local are cleared, whichever sign-in came last.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
