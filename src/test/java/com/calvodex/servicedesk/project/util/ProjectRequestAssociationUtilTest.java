/*
 * Checks linking a request to a project when the acting requester is an active member of it. The
 * administrator creates a request for requester 3. Project 92020 is inserted with user 3 as an
 * active member of role 1, and the SelfService SHOW_PROJECT_ASSOCIATION setting is turned on
 * before signing in as guest. The link is written once, counted once, refused a second time and
 * then removed. With the setting off, linking is refused with "Operation autherror".
 */
package com.calvodex.servicedesk.project.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProjectRequestAssociationUtilTest {

    // The technicians' way in needs the project licence; a requester managing the project links
    // his own request when the self-service portal shows project links.
    @Test
    void requesterManagingTheProjectLinksHisRequestOnce() throws Exception {
        // The request's requester is user 3, the same user made a member of the project below.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Project link").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        MailServerOnLoopback.update("INSERT INTO ProjectDetails (PROJECTID, TITLE, OWNERID) VALUES (?, 'Linked project', 2)", 92020L);
        MailServerOnLoopback.update("INSERT INTO ProjectMembers (MEMBERID, PROJECTID, USERID, PROJECTROLEID, ISACTIVE) VALUES (?, ?, 3, 1, TRUE)", 92020L, 92020L);
        // The setting is turned on before signing in and linking, because the requester's right to
        // link depends on it.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_PROJECT_ASSOCIATION", "SelfService", "true");
        TestLogin.signIn("guest");
        try {
            ProjectRequestAssociationUtil.getInstance().associateProjectToRequestInDB(92020L, woId);
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WOToProjects WHERE PROJECTID = 92020 AND WORKORDERID = ?", woId));
            assertEquals(1, ProjectRequestAssociationUtil.getInstance().getProjectRequestsCount(92020L).longValue());
            // Linking the same project and request a second time throws ServiceDeskException. The
            // count below confirms that no duplicate row was written, and the exception is passed
            // only as the failure message.
            Exception again = assertThrows(com.adventnet.servicedesk.ServiceDeskException.class, () -> ProjectRequestAssociationUtil.getInstance().associateProjectToRequestInDB(92020L, woId));
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WOToProjects WHERE WORKORDERID = ?", woId), String.valueOf(again));

            // Unlinking takes an array of work order ids, here holding just the one request.
            ProjectRequestAssociationUtil.getInstance().disassociateProjectToRequestInDB(92020L, new Long[] {woId});
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WOToProjects WHERE WORKORDERID = ?", woId));
            // with project links hidden from requesters, the requester may not link at all
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_PROJECT_ASSOCIATION", "SelfService", "false");
            Exception hidden = assertThrows(com.adventnet.servicedesk.ServiceDeskException.class, () -> ProjectRequestAssociationUtil.getInstance().associateProjectToRequestInDB(92020L, woId));
            assertEquals("Operation autherror", hidden.getMessage());
        } finally {
            // The setting is reset in finally, so a failure midway cannot leave project links
            // shown to requesters for later tests.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_PROJECT_ASSOCIATION", "SelfService", "false");
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
