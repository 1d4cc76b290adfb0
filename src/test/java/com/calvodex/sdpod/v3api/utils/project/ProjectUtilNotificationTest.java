/*
 * Adds a project through SDPAPIUtil while signed in as administrator, reads it back as an
 * EntityBeanObject, and checks that the notification value map ProjectUtil builds for it holds the
 * status name "Open" under the key "Status". The sign-in is bound to the running thread, so the
 * finally block clears the credentials and MDHThreadLocal whatever the outcome.
 */
package com.calvodex.sdpod.v3api.utils.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProjectUtilNotificationTest {

    // A project mail's $Status reads the status name, as the milestone and task mails do.
    @Test
    void projectMailStatusIsTheStatusName() throws Exception {
        // Its return value is unused; the call is made only for its effect before the sign-in.
        TestServer.port();
        TestLogin.signIn("administrator");
        try {
            // Projects are behind the licence (none here): the add starts behind the authorisation.
            long id = SDPAPIUtil.invokeAPICall("project", null, EntityOperation.ADD, new JSONObject().put("title", "Badge readers 99903"), null, true, null)
                    .er.getResultJSON(EntityOperation.ADD).getJSONObject("project").getLong("id");
            EntityBeanObject project = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("project", id, null, null, true, true, false, null).er.getData();
            // The second argument is null here, and project.toString() is the failure message so a
            // mismatch shows the bean that was read.
            assertEquals("Open", ProjectUtil.getInstance().getProjectValuesMapForNotification(project, null).get("Status"), project.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
