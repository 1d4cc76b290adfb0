/*
 * Tests what the session listener does when a session ends: a technician's availability status row
 * is deleted, a session with no signed-in user leaves rows alone, and a session tied to a ticket
 * makes a logout call to the configured plugin URL. Sessions are opened by a real HTTP call with
 * Basic credentials. They are ended through the container's session-manager MBean, so the listener
 * runs as it would on a time-out. The plugin side is a local HTTP server that records the method
 * and URI of the last request it gets.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.Test;

class SDPSessionListenerTest {

    // A page call signed in as the login; returns the id of the session it opened.
    private static String openSession(String login) throws Exception {
        // Basic authentication with the login and an empty password; the response code is read
        // only to send the request and receive the headers.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + TestServer.port() + "/jsp/AuthError.jsp").openConnection();
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8)));
        conn.getResponseCode();
        String cookie = conn.getHeaderField("Set-Cookie");
        assertNotNull(cookie);
        // The session id is the cookie's value, from after the first '=' up to the first ';'; a
        // cookie with no ';' would make substring throw.
        return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    }

    private static void expire(String sessionId) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Uses the first MBean whose type is Manager in the query result; with none, next() throws
        // and the test fails.
        ObjectName manager = server.queryNames(new ObjectName("*:type=Manager,*"), null).iterator().next();
        server.invoke(manager, "expireSession", new Object[] {sessionId}, new String[] {String.class.getName()});
    }

    @Test
    void technicianSessionEndDeletesHisAvailabilityStatus() throws Exception {
        TestServer.port();
        long adminId = MailServerOnLoopback.count("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
        // MERGE keyed on TECHID leaves exactly one status row for the administrator, whatever
        // earlier tests left behind.
        MailServerOnLoopback.update("MERGE INTO TechAvailabilityStatus (TECHID, STATUSID, UPDATEDTIME) KEY (TECHID) VALUES (?, 95001, 0)", adminId);
        String sessionId = openSession("administrator");

        // The session manager expires the session, as on a time-out: the listener runs.
        expire(sessionId);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM TechAvailabilityStatus WHERE TECHID = ?", adminId));
    }

    @Test
    void sessionWithoutUserIsOnlyLogged() throws Exception {
        TestServer.port();
        MailServerOnLoopback.update("MERGE INTO TechAvailabilityStatus (TECHID, STATUSID, UPDATEDTIME) KEY (TECHID) VALUES (95002, 95001, 0)");
        // A session proxy whose getId returns no-user and whose other methods all return null, so
        // the listener finds no user in it.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
                (proxy, m, args) -> "getId".equals(m.getName()) ? "no-user" : null);
        new SDPSessionListener().sessionDestroyed(new HttpSessionEvent(session));
        // Technician 95002 never had a session, so its row must still be there.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM TechAvailabilityStatus WHERE TECHID = ?", 95002));
    }

    // A session signed on from the endpoint manager (its ticket kept) signs out of its plugin too.
    @Test
    void endpointManagerPluginIsSignedOutWithTheTicket() throws Exception {
        TestServer.port();
        AtomicReference<String> asked = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress() to
        // build the configured URL.
        HttpServer dc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dc.createContext("/", exchange -> {
            asked.set(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        dc.start();
        TestLogin.signIn("administrator");
        try {
            // Points the plugin URL at the local server and turns plugin mode on; finally deletes
            // both config rows again.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("URL", "UEM Products", "http://127.0.0.1:" + dc.getAddress().getPort() + "/");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PLUGIN_MODE", "DC_SETTINGS", "true");
            String sessionId = openSession("guest");
            // Ties the session id to ticket T95001, which the logout call must then carry as its
            // ticket parameter.
            SDPAuthenticationUtil.getInstance().addSession(sessionId, "T95001");
            expire(sessionId);
            assertEquals("POST /DCPluginServlet/logout.do?action=dcpluginlogout&integrationMode=true&ticket=T95001", asked.get());
        } finally {
            DataAccess.delete(GlobalConfigUtil.getInstance().getGlobalConfigCriteria("PLUGIN_MODE", "DC_SETTINGS"));
            DataAccess.delete(GlobalConfigUtil.getInstance().getGlobalConfigCriteria("URL", "UEM Products"));
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
            dc.stop(0);
        }
    }
}
