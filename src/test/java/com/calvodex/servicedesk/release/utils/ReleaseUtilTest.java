/*
 * Checks two release paths against the running test server. The first checks that a release
 * notification is mailed through the loopback mail server and kept as a Notify_Release row for
 * that release. The second checks that the clean-up schedule leaves a release trashed past the
 * 30-day window in place. Both tests create their release through the REST API as administrator
 * and read the database directly to verify the outcome.
 */
package com.calvodex.servicedesk.release.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestSchedules;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReleaseUtilTest {

    @Test
    void notificationIsMailedAndKeptWithTheRelease() throws Exception {
        // Started before the notification is sent, so the mail it sends can be read back by sentTo
        // below.
        MailServerOnLoopback.start();
        long releaseId = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Timesheets 2.0")))
                .json().getJSONObject("release").getLong("id");
        // The finally clears the credentials and the thread-local left by signIn even if notify
        // throws, so nothing of this sign-in reaches later calls on the thread.
        try {
            Long userId = TestLogin.signIn("administrator");
            ReleaseUtil.getInstance().notify(releaseId, "cab93@localhost", null, "Timesheets 2.0 goes live", "Deployed tonight", userId, "Notify_Release", "Release", "E-Mail", "text/plain", true, true);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        assertEquals(1, MailServerOnLoopback.sentTo("cab93@localhost", "Timesheets 2.0 goes live").size());
        assertEquals(1L, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notify_Release WHERE RELEASEID = ?", releaseId));
    }

    // The clean-up schedule's run asks for releases trashed over 30 days ago, but the release module
    // is not licensed here, so the trash is kept.
    @Test
    void cleanupKeepsTrashedReleasesWithoutTheReleaseLicence() throws Exception {
        long releaseId = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Old intranet 1.0")))
                .json().getJSONObject("release").getLong("id");
        // 31 days in milliseconds is 2,678,400,000, above Integer.MAX_VALUE, so the 31L keeps the
        // product in long arithmetic; one day past the 30-day limit makes the release old enough
        // to be removed on age alone.
        MailServerOnLoopback.update("UPDATE ReleaseDetails SET DELETEDTIME = ? WHERE RELEASEID = ?", System.currentTimeMillis() - 31L * 24 * 3600 * 1000, releaseId);
        TestSchedules.run("CleanupSchedule");
        assertEquals(1L, MailServerOnLoopback.count("SELECT COUNT(*) FROM ReleaseDetails WHERE RELEASEID = ?", releaseId));
    }
}
