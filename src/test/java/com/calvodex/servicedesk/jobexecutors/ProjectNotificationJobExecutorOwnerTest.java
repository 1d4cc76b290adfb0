/*
 * Drives project and milestone changes through SDPAPIUtil while signed in as administrator. It
 * checks three project notification mails: the new project's owner, both owners when a project is
 * reassigned, and the project owner when a milestone is rescheduled. addTechnician inserts a user
 * with the same id into three tables, and that user's address is name@localhost. Each test clears
 * the credentials and MDHThreadLocal in finally, so the login does not stay on the thread for
 * later tests.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProjectNotificationJobExecutorOwnerTest {

    // Projects are behind the licence (none here): the calls start behind the authorisation.
    private static long addProject(String title, long ownerId) throws Exception {
        JSONObject input = new JSONObject().put("title", title).put("owner", new JSONObject().put("id", ownerId));
        // The new project's id is read from the ADD result JSON under "project".
        return SDPAPIUtil.invokeAPICall("project", null, EntityOperation.ADD, input, null, true, null).er.getResultJSON(EntityOperation.ADD).getJSONObject("project").getLong("id");
    }

    private static void addTechnician(long id, String name) throws Exception {
        // One id is used for the user, the SD user and the contact info row. The e-mail address is
        // the name plus @localhost, which is the address the tests wait on.
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, name);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", id, name);
        MailServerOnLoopback.update("INSERT INTO AaaContactInfo (CONTACTINFO_ID, USER_ID, EMAILID) VALUES (?, ?, ?)", id, id, name + "@localhost");
    }

    @Test
    void ownerOfANewProjectIsMailedByTheJob() throws Exception {
        MailServerOnLoopback.start();
        try {
            TestLogin.signIn("administrator");
            // Owner 2 is the user whose mail the test expects at administrator@localhost.
            addProject("Office move 98001", 2);
            JobWait.mail("administrator@localhost", "Project Office move 98001 is assigned to you");
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void previousOwnerIsMailedWhenTheProjectChangesHands() throws Exception {
        MailServerOnLoopback.start();
        addTechnician(98010L, "newowner98");
        try {
            TestLogin.signIn("administrator");
            long id = addProject("Payroll audit 98002", 2);
            // Moving the owner from 2 to 98010 must send two mails: "assigned to another owner" to
            // the previous owner and "assigned to you" to the new one.
            SDPAPIUtil.invokeAPICall("project", id, EntityOperation.UPDATE, new JSONObject().put("owner", new JSONObject().put("id", 98010)), null, true, null);
            JobWait.mail("administrator@localhost", "Project Payroll audit 98002 is assigned to another owner");
            MimeMessage mail = JobWait.mail("newowner98@localhost", "Project Payroll audit 98002 is assigned to you");
            // the listeners see the new owner as stored, with the name
            assertTrue(String.valueOf(mail.getContent()).contains("Owner: newowner98"), String.valueOf(mail.getContent()));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void projectOwnerIsMailedWhenAMilestoneIsRescheduled() throws Exception {
        MailServerOnLoopback.start();
        addTechnician(98020L, "projowner98");
        try {
            TestLogin.signIn("administrator");
            // The project is owned by 98020, so the reschedule mail goes to projowner98@localhost.
            long projectId = addProject("Data centre 98003", 98020);
            Entity project = Entity.getByName("project");
            // This NavigationInfo places the milestone under the project's milestones field. The
            // same value scopes both the add and the update.
            NavigationInfo milestones = new NavigationInfo(project, projectId, project.getFieldByName("milestones"), null);
            JSONObject milestone = SDPAPIUtil.invokeAPICall("milestone", null, EntityOperation.ADD, new JSONObject().put("title", "Racks 98003"), milestones, true, null).er.getResultJSON(EntityOperation.ADD);
            long milestoneId = milestone.getJSONObject("milestone").getLong("id");
            // The new end time is 7 × 86400000 = 604800000 ms (one week) from now.
            JSONObject end = new JSONObject().put("value", String.valueOf(System.currentTimeMillis() + 7 * 86400000L));
            SDPAPIUtil.invokeAPICall("milestone", milestoneId, EntityOperation.UPDATE, new JSONObject().put("scheduled_end_time", end), milestones, true, null);
            MimeMessage mail = JobWait.mail("projowner98@localhost", "Milestone Racks 98003 of project Data centre 98003 is rescheduled");
            // "Dear projowner98" shows that the owner's name was resolved from the inserted user
            // rows.
            assertTrue(String.valueOf(mail.getContent()).contains("Dear projowner98"), String.valueOf(mail.getContent()));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
