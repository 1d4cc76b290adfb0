package com.calvodex.servicedesk.ziabot.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/** The bot's client for the tests, and the bot loaded from a small flow as the framework loads it at start. */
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
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + TestServer.port() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8)));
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

    // Node 1 asks what is needed: raising a request (node 3, then node 2 raises it or offers solutions)
    // or picking one up (node 10 asks its id, node 11 picks it up) or assigning one (nodes 40-42); commands open pending approvals.
    public static synchronized void loadBot() throws Exception {
        if (ZiaBotUtil.bot != null) {
            return;
        }
        File flow = new File(SDDataManager.getInstance().getRootDir(), "ZIA/bot/sdpbot.json");
        flow.getParentFile().mkdirs();
        JSONArray choices = new JSONArray()
                .put(new JSONObject().put("id", "raise").put("text", "Raise a request").put("next", "3"))
                .put(new JSONObject().put("id", "pickup").put("text", "Pick up a request").put("next", "10"))
                .put(new JSONObject().put("id", "summary").put("text", "Show a request").put("next", "20"))
                .put(new JSONObject().put("id", "assign").put("text", "Assign a request").put("next", "40"));
        JSONObject nodes = new JSONObject()
                .put("1", new JSONObject().put("messages", new JSONArray().put("Hello, what do you need?")).put("input", new JSONObject().put("type", "options").put("options", choices)))
                .put("3", new JSONObject().put("input", new JSONObject().put("type", "text").put("text", "Describe the issue").put("variable", "query").put("next", "2")))
                .put("2", new JSONObject().put("subroutine", "sdp").put("action", "solution_recommendation"))
                .put("10", new JSONObject().put("input", new JSONObject().put("type", "text").put("text", "Which request?").put("variable", "requestid_for_pickup").put("next", "11")))
                .put("11", new JSONObject().put("subroutine", "sdp").put("action", "pickup_request"))
                .put("20", new JSONObject().put("input", new JSONObject().put("type", "text").put("text", "Which request?").put("variable", "view_summary").put("next", "21")))
                .put("21", new JSONObject().put("subroutine", "sdp").put("action", "view_request_summary"))
                .put("24", new JSONObject().put("subroutine", "sdp").put("validate", true).put("condition_fallback", "1").put("dynamic", "pendingapproval_list")
                        .put("input", new JSONObject().put("type", "text").put("text", "Which approval?").put("variable", "pendingapproval_list").put("next", "25")))
                .put("25", new JSONObject().put("subroutine", "sdp").put("action", "pendingapproval_summary").put("dynamic", "pendingapproval_summary")
                        .put("input", new JSONObject().put("type", "text").put("text", "Approve or reject?").put("variable", "approve_option").put("next", "26")))
                .put("26", new JSONObject().put("subroutine", "sdp").put("action", "take_action"))
                // Assigning: node 40 asks the request's id, node 41 the technician's, node 42 assigns.
                .put("40", new JSONObject().put("input", new JSONObject().put("type", "text").put("text", "Which request?").put("variable", "requestid_for_techupdate").put("next", "41")))
                .put("41", new JSONObject().put("input", new JSONObject().put("type", "text").put("text", "Which technician?").put("variable", "listusers_assign").put("next", "42")))
                .put("42", new JSONObject().put("dynamic", "assigntech_request"));
        // The slash commands lead to the pending approvals (node 24: list, 25: summary, 26: action).
        JSONObject commands = new JSONObject().put("request pending approvals", "24").put("change pending approvals", "24");
        Files.write(flow.toPath(), new JSONObject().put("bot_id", "sdpbot").put("start_node", "1").put("nodes", nodes).put("commands", commands).toString().getBytes(StandardCharsets.UTF_8));
        try {
            ZiaBotUtil.loadZiaBot();
        } finally {
            flow.delete();
        }
    }

    // The node's row as the bot's set-up stores it, enabled.
    public static synchronized void enableNode(long nodeId) throws Exception {
        if (ZiaBotUtil.getZiaBotNodeDetailsDO().getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "NODE_ID"), nodeId, 0)) != null) {
            return;
        }
        TestRows.addRow("ZiaBot_NodeDetails", "NODE_ID", nodeId, "ISENABLED", Boolean.TRUE);
    }

    public static void enableBot() throws Exception {
        if (ZiaBotUtil.isZiaBotEnabled()) {
            return;
        }
        TestRows.addRow("ZiaBot_Details", "IS_ENABLED", Boolean.TRUE);
    }
}
