/*
 * Checks mention suggestions for a milestone. A project owned by user 2 and a milestone of it
 * owned by user 3 are inserted under the same id, 92011, which moduleid then names. With an empty
 * search term, two placeholders are offered but only one user is listed. Of users 3 and 1, only
 * one is rejected, under the name "System". The finally block drops the sign-in and the
 * thread-local state, so later tests start signed out.
 */
package com.calvodex.servicedesk.project.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MilestoneMentionsHandlerTest {

    @Test
    void milestoneOffersBothOwnersAndNeverRejectsItsOwner() throws Exception {
        TestLogin.signIn("administrator");
        try {
            MailServerOnLoopback.update("INSERT INTO ProjectDetails (PROJECTID, TITLE, OWNERID) VALUES (?, 'Milestone mentions', 2)", 92011L);
            MailServerOnLoopback.update("INSERT INTO MileStoneDetails (MILESTONEID, PROJECTID, TITLE, OWNERID) VALUES (?, ?, 'Design', 3)", 92011L, 92011L);
            Map<String, String[]> params = new HashMap<String, String[]>();
            params.put("moduleid", new String[] {"92011"});
            params.put("searchterm", new String[] {""});
            MilestoneMentionsHandler handler = new MilestoneMentionsHandler();

            assertEquals(2, handler.loadPlaceholders(params).size());
            // the project's owner only: the milestone owner is no member of the project
            List<Map> users = handler.loadUsersList(params);
            assertEquals(1, users.size(), String.valueOf(users));
            // User 3 owns the milestone and is not rejected, even though the list above leaves him
            // out. Only user 1 comes back rejected, named "System".
            assertEquals(Arrays.asList("System"), handler.getRejectedUsersList("milestone", 92011L, null, Arrays.asList(3L, 1L)));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
