/*
 * Checks the start-up work of SLAAuditService: scheduling the SLA escalation task, bringing stored
 * time zones in line with the JVM, the startup notification's password reset, and resuming
 * conversation migration. Private methods are reached through call, which looks up a declared
 * no-argument method by name and invokes it. Each test calls TestServer.port() before touching the
 * database, then reads results through SQL counts, the REST API or a written properties file.
 * System properties and global config values changed here are JVM-wide, so the tests restore them
 * in finally blocks.
 */
package com.adventnet.servicedesk.helpdesk.sla.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SLAAuditServiceTest {

    @Test
    void startUpSchedulesTheSLAEscalationOnce() throws Exception {
        TestServer.port();
        // Started again (a restart): the task stored at the first start is found, not scheduled twice.
        new SLAAuditService().start();
        // Task_Input is joined to both TaskEngine_Task and Schedule, so the count covers only
        // instances that pair this template with this schedule by name. An unrelated task on the
        // same schedule is not counted.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM Task_Input INNER JOIN TaskEngine_Task ON TaskEngine_Task.TASK_ID = Task_Input.TASK_ID"
                        + " INNER JOIN Schedule ON Schedule.SCHEDULE_ID = Task_Input.SCHEDULE_ID"
                        + " WHERE TaskEngine_Task.TASK_NAME = 'SLAEscalationTemplate' AND Schedule.SCHEDULE_NAME = 'SLAEscalationSchedule'")) {
            rs.next();
            // A count of 2 or more would mean the second start added its own instance instead of
            // finding the first one.
            assertEquals(1, rs.getInt(1));
        }
    }

    // Each start syncs the timezones with the JVM's zones: a zone whose offset changed is mended.
    @Test
    void startUpKeepsTheJvmTimeZones() throws Exception {
        TestServer.port();
        TimeZone zone = TimeZone.getDefault();
        // The stored offset is moved one millisecond off the JVM's raw offset. For a zone at +1h,
        // 3600000 becomes 3600001, which gives checkTimeZoneEntry a mismatch to repair.
        MailServerOnLoopback.update("UPDATE TimeZoneDefinition SET GMT_OFFSET = ? WHERE TIMEZONE_CODE = ?", zone.getRawOffset() + 1, zone.getID());
        call(new SLAAuditService(), "checkTimeZoneEntry");
        JSONObject search = new JSONObject().put("field", "timezone_code").put("condition", "is").put("value", zone.getID());
        // The row is read back through the public API with a search on the zone's code. Exactly
        // one match also shows that the sync did not add a second row for the zone.
        JSONArray zones = TestServer.api("administrator", "GET", "timezones", new JSONObject().put("list_info", new JSONObject().put("search_criteria", search))).json().getJSONArray("timezones");
        assertEquals(1, zones.length());
        assertEquals(zone.getRawOffset(), zones.getJSONObject(0).getInt("gmt_offset"));
    }

    /**
     * getDeclaredMethod finds any method declared on SLAAuditService itself, including private
     * ones but not inherited ones, and setAccessible lifts the access check. invoke returns the
     * boxed result, or null for a void method, and wraps an exception thrown by the target in
     * InvocationTargetException.
     */
    private static Object call(SLAAuditService service, String name) throws Exception {
        Method method = SLAAuditService.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(service);
    }

    // The instance id comes from the metadata service the setting names; off AWS (no licence says
    // otherwise) the startup notification asks it nothing and leaves the passwords alone.
    @Test
    void startupNotificationResetsPasswordsOnlyOnAws() throws Exception {
        TestServer.port();
        AtomicInteger asked = new AtomicInteger();
        // Binding to port 0 lets the operating system choose a free port, which is read back from
        // getAddress() when the metadata URL property is built.
        HttpServer metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metadata.createContext("/latest/meta-data/instance-id", exchange -> {
            asked.incrementAndGet();
            // The body ends in a newline, and the later assertion expects the instance id without
            // it.
            byte[] body = "i-0a1b2c3d\n".getBytes(StandardCharsets.UTF_8);
            // Passing the body length sends a fixed Content-Length, so the client knows where the
            // single write ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        metadata.start();
        // The service is expected to reach conf/ServerInfo.properties from a user.dir of home/bin;
        // the later read of serverInfo checks that it wrote there.
        File home = Files.createTempDirectory("aws").toFile();
        new File(home, "bin").mkdir();
        new File(home, "conf").mkdir();
        File serverInfo = new File(home, "conf/ServerInfo.properties");
        try (FileWriter out = new FileWriter(serverInfo)) {
            // The marker starts at false, so a true read back after updateDefaultPassword can only
            // come from that method's write.
            out.write("Password.Reset=false\n");
        }
        // user.dir is a JVM-wide property, so the old value is kept here and put back in the
        // finally block.
        String userDir = System.getProperty("user.dir");
        System.setProperty("sdp.aws.metadata.url", "http://127.0.0.1:" + metadata.getAddress().getPort() + "/latest/meta-data/instance-id");
        System.setProperty("user.dir", new File(home, "bin").getPath());
        try {
            SLAAuditService service = new SLAAuditService();
            // This message carries no TopicName and is delivered before the startup one.
            service.onMessage(new Properties());
            Properties startup = new Properties();
            startup.setProperty("TopicName", "startupNotification");
            service.onMessage(startup);
            // The handler's counter is still 0, so the startup notification never called the
            // metadata URL.
            assertEquals(0, asked.get());
            assertEquals(false, call(service, "isDefaultPwdChanged"));

            // Behind the AWS check: the new password is the instance id, and the marker is written.
            assertEquals("i-0a1b2c3d", call(service, "getInstanceID"));
            // updateDefaultPassword is called directly because the startup notification did not
            // reach it, and this is how its effects are checked.
            call(service, "updateDefaultPassword");
            assertEquals(true, call(service, "isDefaultPwdChanged"));
            Properties written = new Properties();
            try (FileInputStream in = new FileInputStream(serverInfo)) {
                written.load(in);
            }
            assertEquals("true", written.getProperty("Password.Reset"));
            // With its context removed, HttpServer answers that path with 404, and getInstanceID
            // then gives null.
            metadata.removeContext("/latest/meta-data/instance-id");
            assertNull(call(service, "getInstanceID"));
        } finally {
            System.setProperty("user.dir", userDir);
            System.clearProperty("sdp.aws.metadata.url");
            // stop(0) closes the server without waiting for open exchanges to finish.
            metadata.stop(0);
        }
    }

    /**
     * This counts instances of ConversationMigrationSchedule whose Periodic TIME_PERIOD is 6, the
     * value the test stores as WE_MIGRATION_SLEEP_TIME. A schedule built with any other period is
     * not counted.
     */
    private static long migrationInstances() throws Exception {
        return MailServerOnLoopback.count("SELECT COUNT(*) FROM Task_Input INNER JOIN Schedule ON Schedule.SCHEDULE_ID = Task_Input.SCHEDULE_ID"
                + " INNER JOIN Periodic ON Periodic.SCHEDULE_ID = Schedule.SCHEDULE_ID WHERE Schedule.SCHEDULE_NAME = 'ConversationMigrationSchedule' AND Periodic.TIME_PERIOD = ?", 6);
    }

    @Test
    void conversationMigrationIsResumedUntilCompleted() throws Exception {
        TestServer.port();
        // The NOT EXISTS guard adds the template row only when none exists by that name, so reruns
        // on the same database do not fail on a duplicate.
        MailServerOnLoopback.update("INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME) SELECT 95001, 'ConversationMigrationTemplate' FROM (VALUES 1)"
                + " WHERE NOT EXISTS (SELECT 1 FROM TaskEngine_Task WHERE TASK_NAME = 'ConversationMigrationTemplate')");
        // The administrator is signed in before the global config writes. The finally block
        // flushes the credentials and removes the thread-local.
        TestLogin.signIn("administrator");
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("WE_MIGRATION_SLEEP_TIME", "CONVERSATION_MIGRATION", "6");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERSATION_MIGRATED", "Conversation", "true");
            // With CONVERSATION_MIGRATED true, enabling stores no instance, so the count stays 0.
            new SLAAuditService().enableConversationMigrationSchedule();
            assertEquals(0, migrationInstances());

            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERSATION_MIGRATED", "Conversation", "false");
            new SLAAuditService().enableConversationMigrationSchedule();
            // With the flag false, one instance is stored, with the period of 6 taken from the
            // sleep-time setting.
            assertEquals(1, migrationInstances());
            // Enabled again: the stored instance is replaced, not doubled.
            new SLAAuditService().enableConversationMigrationSchedule();
            assertEquals(1, migrationInstances());
        } finally {
            // The flag goes back to true whether or not the assertions passed.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CONVERSATION_MIGRATED", "Conversation", "true");
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
