/*
 * Starts an HttpServer on loopback that answers the PMP integration with fixed JSON, and saves its
 * protocol, host, port and API key in the global settings. They go under a service name whose row
 * is added if absent. Each request is logged in calls and its query is parsed into a map. answer
 * then picks a reply: first the auth token is checked, then branches by path, then branches by
 * OPERATION_NAME. Replies share one envelope, operation.result.status of Success or Failed,
 * carrying Details or a message, and callers stop the returned server themselves.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A PMP server for the tests on loopback, with the integration's settings pointed at it. */
public final class PmpServerOnLoopback {

    /**
     * Saved as the integration's API_KEY and compared with APP_AUTHTOKEN on every request; a call
     * with any other token gets Invalid token.
     */
    public static final String API_KEY = "pmp-key";

    // The query strings the server was called with, in order.
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private PmpServerOnLoopback() {
    }

    /**
     * Splits the raw query on & and URL-decodes each value, but not its name. A null query becomes
     * the text "null", which has no = and gives an empty map. Pairs with no = or an empty name are
     * dropped, and a repeated name keeps its last value; for example,
     * APP_AUTHTOKEN=pmp-key&OPERATION_NAME=GET_RESOURCES gives two entries.
     */
    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Places details, which may be an object or an array, under operation.Details next to a result
     * of status Success.
     */
    private static String success(Object details) {
        return new JSONObject().put("operation", new JSONObject().put("result", new JSONObject().put("status", "Success")).put("Details", details)).toString();
    }

    /**
     * Builds the Failed reply, with the message under operation.result and no Details.
     */
    private static String failure(String message) {
        return new JSONObject().put("operation", new JSONObject().put("result", new JSONObject().put("status", "Failed").put("message", message))).toString();
    }

    // Resources db01 (301, account 7 with its password) and web01 (302); a remote session token for resource 301.
    private static String answer(String path, Map<String, String> params) throws Exception {
        // The token check comes before every branch, so even DELETE_APPDETAILS fails without
        // pmp-key.
        if (!API_KEY.equals(params.get("APP_AUTHTOKEN"))) {
            return failure("Invalid token");
        }
        String operation = String.valueOf(params.get("OPERATION_NAME"));
        // INPUT_DATA, when sent, is JSON whose operation.Details carries fields such as
        // RESOURCEID, SEARCHVALUE and TICKETID. Without it, details is empty and every optString
        // below gives "".
        JSONObject details = params.containsKey("INPUT_DATA") ? new JSONObject(params.get("INPUT_DATA")).getJSONObject("operation").getJSONObject("Details") : new JSONObject();
        // Path branches are tested before any OPERATION_NAME, so a call to one of these paths gets
        // its reply whatever operation it names.
        if (path.endsWith("/resourcename/db01")) {
            return success(new JSONObject().put("RESOURCEID", "301"));
        } else if (path.endsWith("/resources/301/accounts")) {
            return success(new JSONObject().put("ACCOUNT LIST", new JSONArray().put(new JSONObject().put("ACCOUNT NAME", "admin").put("ACCOUNTID", "7"))));
        } else if (path.endsWith("/resources/301/accounts/7/password")) {
            return success(new JSONObject().put("PASSWORD", "pw-301-7-" + details.optString("TICKETID")));
        } else if ("GET_RESOURCEACCOUNTLIST".equals(operation) && "301".equals(details.optString("RESOURCEID"))) {
            return success(new JSONObject().put("ACCOUNT LIST", new JSONArray().put(new JSONObject().put("ACCOUNT NAME", "admin").put("ACCOUNT ID", "7"))));
        } else if ("GET_RESOURCES".equals(operation)) {
            JSONArray resources = new JSONArray();
            String search = details.optString("SEARCHVALUE", "");
            // This is a substring match: SEARCHVALUE db01 keeps only db01, while an empty or
            // absent value keeps both resources.
            if ("db01".contains(search)) {
                resources.put(new JSONObject().put("RESOURCE NAME", "db01").put("RESOURCE ID", "301"));
            }
            if ("web01".contains(search)) {
                resources.put(new JSONObject().put("RESOURCE NAME", "web01").put("RESOURCE ID", "302"));
            }
            return success(resources);
        } else if (operation.equalsIgnoreCase("GET_OTPFORREMOTESESSION") || operation.equalsIgnoreCase("get_otpforhelpdeskremotesession")) {
            if (!"301".equals(params.get("RESOURCEID"))) {
                return failure("Resource not found");
            }
            return success(new JSONObject().put("ONETIME_REMOTE_TOKEN", "otp-301-" + params.get("ACCOUNTID")));
        } else if ("DELETE_APPDETAILS".equals(operation)) {
            return success(new JSONObject());
        }
        // Any other path or operation gets the same Resource not found failure as a wrong resource
        // id.
        return failure("Resource not found");
    }

    public static HttpServer start() throws Exception {
        TestServer.port();
        HttpServer pmp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pmp.createContext("/", exchange -> {
            String reply;
            try {
                // Each request is logged before it is answered, even one whose reply then fails.
                // Entries read as path?raw query.
                calls.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
                reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                reply = failure(e.toString());
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        pmp.start();
        // The service row is added only when it is absent, so repeated start() calls store it
        // once.
        if (IntegrationUtil.getInstance().getIntegrationServiceID("Password Manager Pro") == null) {
            TestRows.addRow("Services", "SERVICENAME", "Password Manager Pro");
        }
        // Protocol, server and port together locate this server; port is the one bound above,
        // which is why these settings are saved only after binding.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("protocol", "Password Manager Pro", "http");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("server", "Password Manager Pro", "127.0.0.1");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("port", "Password Manager Pro", String.valueOf(pmp.getAddress().getPort()));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("API_KEY", "Password Manager Pro", API_KEY);
        return pmp;
    }
}
