/*
 * Tests the recent-updates history of projects. The first test signs in a freshly inserted
 * technician and calls ProjectHistoryUtils directly: the call is refused while the user owns no
 * project, and succeeds once a project, one history row and its diff exist. The second test builds
 * the same data for another user and fetches the page over HTTP through TestServer. Each test uses
 * its own id (92030, 92031) for every inserted row, so the two tests do not share data.
 */
package com.calvodex.servicedesk.project.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProjectHistoryUtilsTest {

    @Test
    void recentUpdatesNeedAProjectOfTheUser() throws Exception {
        TestServer.port();
        // These six inserts create one user whose user, login, account, SD user, portal user and
        // technician ids are all 92030, with the login name that signIn uses below.
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", 92030L, "taskhist92");
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", 92030L, 92030L, "taskhist92");
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", 92030L, 92030L);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", 92030L, "taskhist92");
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", 92030L, 92030L);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", 92030L, 92030L);
        // Signing in comes before the try so the finally block can always clear the credentials
        // and the thread-local, and later tests on this thread do not run as this user.
        TestLogin.signIn("taskhist92");
        try {
            Map params = new HashMap();
            // The parameter value is a String array, the shape of a servlet parameter map; range
            // "0" is passed to both calls.
            params.put("range", new String[] {"0"});
            // At this point the user owns no project, so the call must throw, with the message
            // checked on the next line.
            Exception denied = assertThrows(Exception.class, () -> ProjectHistoryUtils.getInstance().getRecentUpdtesMap(new SDRequestWrapper(params)));
            assertEquals("Operation autherror", denied.getMessage());

            // OWNERID 92030 makes the new project the signed-in user's, and the history row and
            // diff below belong to it.
            MailServerOnLoopback.update("INSERT INTO ProjectDetails (PROJECTID, TITLE, OWNERID) VALUES (?, 'History project', 92030)", 92030L);
            MailServerOnLoopback.update("INSERT INTO ProjectHistory (HISTORYID, PROJECTID, OPERATION, OPERATIONOWNERID, OPERATIONTIME) VALUES (?, ?, 'UPDATE_project', 92030, ?)", 92030L, 92030L, System.currentTimeMillis());
            MailServerOnLoopback.update("INSERT INTO ProjectHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (?, ?, 'Title', 'Old title', 'History project')", 92030L, 92030L);
            SDRequestWrapper req = new SDRequestWrapper(params);
            // On success the method returns the view name and leaves its data on the wrapper as
            // the EntityHistoryMap attribute.
            assertEquals("RecentUpdates", ProjectHistoryUtils.getInstance().getRecentUpdtesMap(req));
            HashMap history = (HashMap) req.getAttribute("EntityHistoryMap");
            assertNotNull(history);
            // Exactly one entry is expected, matching the single ProjectHistory row inserted; the
            // map itself is printed if the assertion fails.
            assertEquals(1, ((List) history.get("historyorder")).size(), String.valueOf(history));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // The "view more" page the recent updates name: /ProjectAction.do?submitaction=RecentUpdates lists the
    // history of the user's own project.
    @Test
    void recentUpdatesPageListsTheHistoryOfTheUsersProject() throws Exception {
        TestServer.port();
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", 92031L, "projhist92");
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", 92031L, 92031L, "projhist92");
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", 92031L, 92031L);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", 92031L, "projhist92");
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", 92031L, 92031L);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", 92031L, 92031L);
        MailServerOnLoopback.update("INSERT INTO ProjectDetails (PROJECTID, TITLE, OWNERID) VALUES (?, 'Page project', 92031)", 92031L);
        MailServerOnLoopback.update("INSERT INTO ProjectHistory (HISTORYID, PROJECTID, OPERATION, OPERATIONOWNERID, OPERATIONTIME) VALUES (?, ?, 'UPDATE_project', 92031, ?)", 92031L, 92031L, System.currentTimeMillis());
        MailServerOnLoopback.update("INSERT INTO ProjectHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (?, ?, 'Title', 'Old page title', 'Page project')", 92031L, 92031L);

        // Unlike the first test, no signIn is needed: TestServer.call sends the request as
        // projhist92.
        String page = TestServer.call("projhist92", "GET", "/ProjectAction.do", Map.of("submitaction", "RecentUpdates", "range", "0")).body;
        // "Old page title" is the PREV_VALUE of the inserted diff, so it shows the diff reached
        // the rendered page.
        assertTrue(page.contains("[success:All updates listed.]") && page.contains("Old page title"), page);
        // The ampersand appears as &amp; because the link is checked in the HTML body.
        assertTrue(page.contains("/ProjectAction.do?submitaction=RecentUpdates&amp;SUBREQUEST=true"), page);
    }
}
