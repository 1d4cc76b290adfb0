/*
 * Checks mention suggestions for a project owned by user 2, with user 3 as an active member. Both
 * rows use id 92010, which moduleid names. With the search term "gue", one placeholder and one
 * user, id "3", come back. Of users 2, 3 and 1, only the one named "System" is rejected, so both
 * owner and member may be mentioned. Without a moduleid, loadPlaceholders throws
 * NullPointerException.
 */
package com.calvodex.servicedesk.project.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProjectMentionsHandlerTest {

    @Test
    void projectOffersItsOwnerAndMembersAndRejectsOthers() throws Exception {
        TestLogin.signIn("administrator");
        try {
            MailServerOnLoopback.update("INSERT INTO ProjectDetails (PROJECTID, TITLE, OWNERID) VALUES (?, 'Mentions project', 2)", 92010L);
            MailServerOnLoopback.update("INSERT INTO ProjectMembers (MEMBERID, PROJECTID, USERID, PROJECTROLEID, ISACTIVE) VALUES (?, ?, 3, 2, TRUE)", 92010L, 92010L);
            Map<String, String[]> params = new HashMap<String, String[]>();
            params.put("moduleid", new String[] {"92010"});
            // The term "gue" keeps user 3 in the list and leaves out the owner, user 2.
            params.put("searchterm", new String[] {"gue"});
            ProjectMentionsHandler handler = new ProjectMentionsHandler();

            assertEquals(1, handler.loadPlaceholders(params).size());
            List<Map> users = handler.loadUsersList(params);
            assertEquals(1, users.size(), String.valueOf(users));
            // User ids come back as strings, so the check compares with "3", not with a number.
            assertEquals("3", users.get(0).get("id"));
            assertEquals(Arrays.asList("System"), handler.getRejectedUsersList("project", 92010L, null, Arrays.asList(2L, 3L, 1L)));
            // An empty map has no moduleid. The handler throws here rather than returning no
            // placeholders.
            assertThrows(NullPointerException.class, () -> handler.loadPlaceholders(new HashMap()));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
