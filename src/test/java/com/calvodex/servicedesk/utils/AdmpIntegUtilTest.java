package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AdmpIntegUtilTest {

    private static void pointAt(int port) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("protocol", "ADManager Plus", "http");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("server", "ADManager Plus", "127.0.0.1");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("port", "ADManager Plus", String.valueOf(port));
    }

    @Test
    void domainsAreListedByTheAdmpServerAndNullWhenItIsDown() throws Exception {
        TestServer.port();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        pointAt(closedPort);
        assertNull(AdmpIntegUtil.getInstance().getDomainsList());

        HttpServer admp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        admp.createContext("/MobileAPI/MobileLogin", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (form.contains("methodToCall=domainList") ? "{\"domainList\":[\"corp.local\"]}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        admp.start();
        try {
            pointAt(admp.getAddress().getPort());
            JSONObject domains = AdmpIntegUtil.getInstance().getDomainsList();
            assertEquals("corp.local", domains.getJSONArray("domainList").getString(0), String.valueOf(domains));
        } finally {
            admp.stop(0);
        }
    }
}
