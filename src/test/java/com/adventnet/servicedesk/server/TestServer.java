package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

/**
 * The program as its users reach it, for the tests: one server per test run, started as the
 * program's start does (schema and seed data, Tomcat on a free localhost port, the schedulers),
 * and plain HTTP calls to it signed in as a seeded login.
 */
public final class TestServer {

    private static Tomcat tomcat;

    private TestServer() {
    }

    public static synchronized int port() throws Exception {
        if (tomcat == null) {
            RelationalAPI.getInstance().initSchema();
            tomcat = ServiceDeskServer.start(0);
            ServiceDeskServer.startSchedulers();
        }
        return tomcat.getConnector().getLocalPort();
    }

    /** The HTTP status and body of a call. */
    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JSONObject json() {
            return new JSONObject(body);
        }
    }

    /** A v3 API call: METHOD /api/v3/{path} with input_data, signed in as login. */
    public static Response api(String login, String method, String path, JSONObject inputData) throws Exception {
        String query = inputData == null ? "" : "input_data=" + URLEncoder.encode(inputData.toString(), "UTF-8");
        if ("GET".equals(method) || "DELETE".equals(method)) {
            return send(login, method, "/api/v3/" + path + (query.isEmpty() ? "" : (path.contains("?") ? "&" : "?") + query), null);
        }
        return send(login, method, "/api/v3/" + path, query);
    }

    /** A form post or plain GET of a page, servlet or action, with its parameters. */
    public static Response call(String login, String method, String path, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        if ("GET".equals(method)) {
            return send(login, method, path + (form.length() == 0 ? "" : (path.contains("?") ? "&" : "?") + form), null);
        }
        return send(login, method, path, form.toString());
    }

    /** A file sent as the upload operation takes it, a multipart PUT /api/v3/{path}. */
    public static Response upload(String login, String path, String fileName, String content) throws Exception {
        String part = "--part905\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--part905--\r\n";
        return send(login, "PUT", "/api/v3/" + path, part, "multipart/form-data; boundary=part905");
    }

    private static Response send(String login, String method, String path, String formBody) throws Exception {
        return send(login, method, path, formBody, "application/x-www-form-urlencoded; charset=UTF-8");
    }

    private static Response send(String login, String method, String path, String formBody, String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(false);
        if (login != null) {
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (formBody != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(body);
            }
        }
        return new Response(status, body.toString(StandardCharsets.UTF_8));
    }
}
