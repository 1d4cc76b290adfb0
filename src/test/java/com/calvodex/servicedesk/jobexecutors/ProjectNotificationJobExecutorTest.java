/*
 * Inserts an enabled Notify_MileStoneAssign mail template and signs in as administrator. It then
 * adds a project and a milestone owned by user 2, and waits for the one mail whose subject is the
 * template's subject with $Title filled in. The finally block signs out, clears MDHThreadLocal and
 * deletes the template row by its fixed id.
 */
package com.calvodex.servicedesk.jobexecutors;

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

class ProjectNotificationJobExecutorTest {

    @Test
    void ownerOfANewMilestoneIsMailedByTheJob() throws Exception {
        MailServerOnLoopback.start();
        // The fixed id 97004 lets the finally block delete exactly this template. With
        // EMAILPROPERTY 'Ownerid', the mail is addressed to the milestone's owner.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, NOTIFYMODE, EMAILPROPERTY) VALUES (97004, 'Notify_MileStoneAssign', 'MileStone', 'Notify_MileStoneAssign', TRUE, 'Milestone $Title is yours', 'You own a milestone of $ProjectTitle.', 'E-Mail', 'Ownerid')");
        try {
            // Projects are behind the licence (none here): the adds start behind the authorisation.
            TestLogin.signIn("administrator");
            JSONObject project = SDPAPIUtil.invokeAPICall("project", null, EntityOperation.ADD, new JSONObject().put("title", "Move the data centre"), null, true, null).er.getResultJSON(EntityOperation.ADD);
            long projectId = project.getJSONObject("project").getLong("id");
            Entity entity = Entity.getByName("project");
            NavigationInfo milestones = new NavigationInfo(entity, projectId, entity.getFieldByName("milestones"), null);
            // The milestone title fills $Title, so the awaited subject is "Milestone Racks moved
            // 97004 is yours".
            SDPAPIUtil.invokeAPICall("milestone", null, EntityOperation.ADD, new JSONObject().put("title", "Racks moved 97004").put("owner", new JSONObject().put("id", 2)), milestones, true, null);
            JobWait.mail("administrator@localhost", "Milestone Racks moved 97004 is yours");
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
            // The template is removed even when the wait fails.
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 97004");
        }
    }
}
