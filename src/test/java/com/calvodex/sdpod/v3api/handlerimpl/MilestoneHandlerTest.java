/*
 * Tests milestones under projects: reading one outside its project is refused, assigning sets the
 * owner, closing a project's only milestone sends both close notices, an end-time edit mails a
 * reschedule exactly once, and a milestone's history holds its tasks' entries. Apart from the
 * first test, calls go through SDPAPIUtil.invokeAPICall after TestLogin.signIn, with a
 * NavigationInfo from the project into its milestones and, for tasks, from the milestone into its
 * tasks. Each of those tests clears the credentials and MDHThreadLocal in finally, and the mail
 * tests start a loopback mail server and look for mails by recipient and subject.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

class MilestoneHandlerTest {

    @Test
    void milestoneIsNotReadOutsideItsProject() throws Exception {
        // a milestone is reached under /projects/{id}/milestones only
        Response read = TestServer.api("administrator", "GET", "milestones/1", null);
        // A milestone id used without its project's path is refused with status code 4007 in the
        // first message.
        assertEquals(4007, read.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), read.body);
    }

    @Test
    void assignSetsTheOwnerAndClosingTheLastMilestoneSendsBothNotices() throws Exception {
        // Starts the loopback mail server that sentTo reads from below.
        MailServerOnLoopback.start();
        // Inserts two enabled e-mail templates, one for each close notice, sent to the Ownerid
        // field; the expected subjects below show $Title and $ProjectTitle replaced by the
        // milestone and project titles.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES "
                + "(89520, 'Notify_MileStoneClose', 'MileStone', 'Notify_MileStoneClose', TRUE, 'Milestone $Title closed', 'Closed.', 'E-Mail', 'Ownerid'), "
                + "(89521, 'Notify_AllMileStoneClose', 'MileStone', 'Notify_AllMileStoneClose', TRUE, 'All milestones of $ProjectTitle closed', 'All closed.', 'E-Mail', 'Ownerid')");
        // The finally block deletes both templates by id, so a failed assertion still leaves
        // NotificationContent without them.
        try {
            // projects are behind the licence (none here): the calls start behind the authorisation
            TestLogin.signIn("administrator");
            JSONObject project = SDPAPIUtil.invokeAPICall("project", null, EntityOperation.ADD, new JSONObject().put("title", "Paint the office 89520"), null, true, null).er.getResultJSON(EntityOperation.ADD);
            long projectId = project.getJSONObject("project").getLong("id");
            Entity entity = Entity.getByName("project");
            // Navigation from the new project into its milestones field; every milestone call
            // below runs under this project.
            NavigationInfo milestones = new NavigationInfo(entity, projectId, entity.getFieldByName("milestones"), null);
            JSONObject added = SDPAPIUtil.invokeAPICall("milestone", null, EntityOperation.ADD, new JSONObject().put("title", "Walls 89520"), milestones, true, null).er.getResultJSON(EntityOperation.ADD);
            // A new milestone starts with the status Open.
            assertEquals("Open", added.getJSONObject("milestone").getJSONObject("status").getString("name"), added.toString());
            long id = added.getJSONObject("milestone").getLong("id");

            JSONObject owner = new JSONObject().put("milestone", new JSONObject().put("owner", new JSONObject().put("id", 2)));
            // The assign variant of the call; the owner sent is user 2, and the response shows
            // that owner.
            JSONObject assigned = SDPAPIUtil.invokeAPICall("milestone", id, EntityOperation.UPDATE, owner, milestones, "assign", true, 2L, false, null).er.getResultJSON(EntityOperation.UPDATE);
            assertEquals(2, assigned.getJSONObject("milestone").getJSONObject("owner").getLong("id"), assigned.toString());

            // status 2 is the project status Closed; the project's only milestone closes it all
            JSONObject close = new JSONObject().put("milestone", new JSONObject().put("status", new JSONObject().put("id", 2)));
            // Closing the project's only milestone is an ordinary update to status id 2.
            JSONObject closed = SDPAPIUtil.invokeAPICall("milestone", id, EntityOperation.UPDATE, close, milestones, true, null).er.getResultJSON(EntityOperation.UPDATE);
            assertEquals("Closed", closed.getJSONObject("milestone").getJSONObject("status").getString("name"), closed.toString());
            // Polls every 100 ms, for up to 10 seconds, until the all-closed mail appears; the
            // loop ends either way, and the counts below decide the outcome.
            long waitUntil = System.currentTimeMillis() + 10000;
            while (MailServerOnLoopback.sentTo("administrator@localhost", "All milestones of Paint the office 89520 closed").isEmpty() && System.currentTimeMillis() < waitUntil) {
                Thread.sleep(100);
            }
            // Exactly one mail of each kind is expected, though the loop waited only for the
            // all-closed one.
            assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", "Milestone Walls 89520 closed").size());
            assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", "All milestones of Paint the office 89520 closed").size());
        } finally {
            // Clears the credentials set at sign-in and the thread-local, whatever the outcome,
            // and then removes the templates.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID IN (89520, 89521)");
        }
    }

    // Only an edit of a milestone's end time mails its rescheduling, not its add.
    @Test
    void onlyTheEditOfTheEndTimeSendsTheRescheduledMail() throws Exception {
        MailServerOnLoopback.start();
        try {
            TestLogin.signIn("administrator");
            // The project is created with user 2 as its owner.
            JSONObject input = new JSONObject().put("title", "Tile the floor 32").put("owner", new JSONObject().put("id", 2));
            long projectId = SDPAPIUtil.invokeAPICall("project", null, EntityOperation.ADD, input, null, true, null).er.getResultJSON(EntityOperation.ADD).getJSONObject("project").getLong("id");
            Entity project = Entity.getByName("project");
            NavigationInfo milestones = new NavigationInfo(project, projectId, project.getFieldByName("milestones"), null);
            // The end time on add is one day (86400000 ms) from now, and no reschedule mail should
            // come from this add.
            JSONObject milestone = new JSONObject().put("title", "Grout 32").put("scheduled_end_time", new JSONObject().put("value", System.currentTimeMillis() + 86400000L));
            long id = SDPAPIUtil.invokeAPICall("milestone", null, EntityOperation.ADD, milestone, milestones, true, null).er.getResultJSON(EntityOperation.ADD).getJSONObject("milestone").getLong("id");
            // The edit moves the end time to two days from now.
            JSONObject later = new JSONObject().put("milestone", new JSONObject().put("scheduled_end_time", new JSONObject().put("value", System.currentTimeMillis() + 2 * 86400000L)));
            SDPAPIUtil.invokeAPICall("milestone", id, EntityOperation.UPDATE, later, milestones, true, null);
            String subject = "Milestone Grout 32 of project Tile the floor 32 is rescheduled";
            // Waits for the reschedule mail, then sleeps one more second so that any second mail,
            // such as one from the add, has time to arrive before the count.
            MailServerOnLoopback.awaitSentTo("administrator@localhost", subject);
            Thread.sleep(1000);
            // One mail in total means the add sent none.
            assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", subject).size());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // A milestone keeps its history in its project's: its tasks' add and edit go there, and its history reads them.
    @Test
    void milestoneTasksAreInTheMilestonesHistory() throws Exception {
        try {
            TestLogin.signIn("administrator");
            long projectId = SDPAPIUtil.invokeAPICall("project", null, EntityOperation.ADD, new JSONObject().put("title", "Wire the lab 15"), null, true, null).er.getResultJSON(EntityOperation.ADD).getJSONObject("project").getLong("id");
            Entity project = Entity.getByName("project");
            NavigationInfo milestones = new NavigationInfo(project, projectId, project.getFieldByName("milestones"), null);
            // two milestones, so the one used has an id other than the project's
            SDPAPIUtil.invokeAPICall("milestone", null, EntityOperation.ADD, new JSONObject().put("title", "Plugs 15"), milestones, true, null);
            // Keeps the id of the second milestone, Cables 15.
            long id = SDPAPIUtil.invokeAPICall("milestone", null, EntityOperation.ADD, new JSONObject().put("title", "Cables 15"), milestones, true, null).er.getResultJSON(EntityOperation.ADD).getJSONObject("milestone").getLong("id");
            Entity milestone = Entity.getByName("milestone");
            // Navigation from the milestone into its tasks, chained to the project's milestone
            // navigation, so the task calls run under both.
            NavigationInfo tasks = new NavigationInfo(milestone, id, milestone.getFieldByName("tasks"), milestones);
            // The task is added as project_task, but its result is read under the task key.
            long task = SDPAPIUtil.invokeAPICall("project_task", null, EntityOperation.ADD, new JSONObject().put("title", "Cut cables 15"), tasks, true, null).er.getResultJSON(EntityOperation.ADD).getJSONObject("task").getLong("id");
            SDPAPIUtil.invokeAPICall("project_task", task, EntityOperation.UPDATE, new JSONObject().put("task", new JSONObject().put("title", "Cut cables 15b")), tasks, true, null);
            // The add and the edit are expected to give two ProjectHistory rows carrying both this
            // milestone id and the project id.
            assertEquals(2, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProjectHistory WHERE MILESTONEID = " + id + " AND PROJECTID = ?", projectId));

            // A GET on the milestone with the history sub-operation must return those same two
            // entries.
            JSONObject history = SDPAPIUtil.invokeAPICall("milestone", id, EntityOperation.GET, null, milestones, "history", null, true, false, false, 2L, false, null, false).er.getResultJSON(EntityOperation.GET);
            assertEquals(2, history.getJSONArray("history").length(), history.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
