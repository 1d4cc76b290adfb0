package com.calvodex.servicedesk.ziabot.servlet;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The bot's client for the tests. The bot is the one the start loads from the shipped flow
 * (ZIA/bot/sdpbot.json): node 1 asks what is needed, raising a request (node 2 asks the issue,
 * node 3 raises it or offers solutions), picking one up (node 32 asks its id), showing one (node 19)
 * or assigning one (nodes 33, 330), adding a note (node 54 asks the request, 55 the note) and the
 * other options each asking the values of its action in turn, listing the categories, templates,
 * tasks and comments to choose from (nodes 6, 7, 78, 79, 40, 43, 44); the pending approvals commands lead
 * to node 24 (list), 25 (summary) and 26 (action).
 */
public final class ZiaBotClient {

    private ZiaBotClient() {
    }

    public static final class Reply {
        public final int status;
        public final String body;
        public final String cookie;

        Reply(int status, String body, String cookie) {
            this.status = status;
            this.body = body;
            this.cookie = cookie;
        }
    }

    // The bot client: the session's cookie kept between calls, the transcript posted as a JSON body.
    public static Reply send(String method, String path, JSONObject body, String cookie) throws Exception {
        return send("administrator", method, path, body, cookie);
    }

    public static Reply send(String login, String method, String path, JSONObject body, String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + TestServer.port() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8)));
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            if (in != null) {
                in.transferTo(text);
            }
        }
        String setCookie = conn.getHeaderField("Set-Cookie");
        return new Reply(status, text.toString(StandardCharsets.UTF_8), setCookie == null ? cookie : setCookie.split(";")[0]);
    }

    // Switched on as an administrator does.
    public static void enableBot() throws Exception {
        if (ZiaBotUtil.isZiaBotEnabled()) {
            return;
        }
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            ZiaBotUtil.updateZiaBotStatus("enable_bot");
        } finally {
            AuthUtil.flushCredentials();
        }
    }
}
