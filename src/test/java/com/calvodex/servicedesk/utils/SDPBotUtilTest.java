/*
 * Runs custom bot commands and quick request creation directly through SDPBotUtil, while a
 * loopback HttpServer stands in for the script service that each custom function names in
 * script_service_url. The server records every request body in received and answers with a
 * sendActivity message greeting the argument it was sent, so a reply of "Hello x" shows the
 * function ran with x. Tests that call SDPBotUtil sign a user in first and, in finally blocks,
 * flush credentials and remove the thread-local data, then stop the script service, so the next
 * test starts with neither.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDPBotUtilTest {

    /**
     * Synchronized because the HttpServer handler adds bodies on its own threads while the test
     * thread reads them; it is never cleared, so a test reads only its last entry.
     */
    private static final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

    // The script service on loopback: it greets the function's first argument.
    private static HttpServer startScriptService() throws Exception {
        // Port 0 lets the system pick a free port, which addFunction reads back; binding to
        // loopback keeps the service local, and a backlog of 0 takes the system default.
        HttpServer scriptService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        scriptService.createContext("/run", exchange -> {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(body);
            // The greeting reads input.metadata.argument1, so for a command "greet 'x'" the
            // function is expected to arrive with argument1 x and the reply text is "Hello x".
            String text = "Hello " + body.getJSONObject("input").getJSONObject("metadata").getString("argument1");
            byte[] reply = new JSONObject().put("output", new JSONObject().put("action", "sendActivity").put("type", "message").put("text", text)).toString().getBytes(StandardCharsets.UTF_8);
            // The length sent is that of the UTF-8 bytes, not the string's character count, so
            // multibyte text is not cut short.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        scriptService.start();
        return scriptService;
    }

    private static long addFunction(String name, HttpServer scriptService) throws Exception {
        String url = "http://127.0.0.1:" + scriptService.getAddress().getPort() + "/run";
        // function_content is the script sent to the service; the first test checks it arrives
        // unchanged in the body's script field.
        Response function = TestServer.api("administrator", "POST", "custom_functions", new JSONObject().put("custom_function", new JSONObject()
                .put("name", name).put("function_type", "global").put("function_content", "return {\"text\":\"Hello \" + argument1};").put("script_service_url", url)));
        assertEquals(201, function.status, function.body);
        return function.json().getJSONObject("custom_function").getLong("id");
    }

    // A Teams command "greet 'John'" runs the custom function of the greet_custom command.
    @Test
    void customCommandRunsItsFunctionWithTheQuotedArguments() throws Exception {
        TestServer.port();
        HttpServer scriptService = startScriptService();
        try {
            long functionId = addFunction("greet", scriptService);
            Long serviceId = IntegrationUtil.getInstance().getIntegrationServiceID("msTeams");
            // The command's configuration names the function by its id, given as a string, and its
            // name, and is stored as a JSON string rather than an object.
            JSONObject config = new JSONObject().put("custom_function", new JSONObject().put("id", String.valueOf(functionId)).put("name", "greet"));
            // The text "greet 'x'" finds this command through its internal_name greet_custom: the
            // commands map is keyed by internal name, as the hand-built map in the next test also
            // shows.
            Response command = TestServer.api("administrator", "POST", "bot_commands", new JSONObject().put("bot_command", new JSONObject()
                    .put("name", "greet").put("internal_name", "greet_custom").put("service_id", serviceId).put("description", "Greets").put("is_enabled", true).put("configuration", config.toString())));
            assertEquals(201, command.status, command.body);

            Long userId = TestLogin.signIn("administrator");
            try {
                // Loads the commands for the service id looked up for msTeams, the map
                // handleCustomCommand searches.
                HashMap<String, JSONObject> commands = SDPBotUtil.getInstance().getBotCommands(serviceId);
                JSONObject reply = SDPBotUtil.handleCustomCommand("greet 'John'", userId, commands);
                assertEquals("Hello John", reply.getString("text"), reply.toString());
                // The last recorded body shows the script the service received, which must be the
                // function's content verbatim.
                assertEquals("return {\"text\":\"Hello \" + argument1};", received.get(received.size() - 1).getString("script"));
            } finally {
                AuthUtil.flushCredentials();
                MDHThreadLocal.remove();
            }
        } finally {
            // stop(0) shuts the service down without waiting for open exchanges.
            scriptService.stop(0);
        }
    }

    // A function is also run by its name; a missing function, by name or behind a command, is
    // answered as not existing, and text that is no custom command gets no answer.
    @Test
    void functionIsRunByNameAndAMissingOneIsNamed() throws Exception {
        TestServer.port();
        HttpServer scriptService = startScriptService();
        try {
            addFunction("welcome", scriptService);
            Long userId = TestLogin.signIn("administrator");
            try {
                // A function is also reached by its name alone, with user_id and argument1 passed
                // in the same object.
                JSONObject byName = SDPBotUtil.handleCustomCommandActions(new JSONObject().put("name", "welcome").put("user_id", userId).put("argument1", "Ann"));
                assertEquals("Hello Ann", byName.getString("text"), byName.toString());
                JSONObject noSuchName = SDPBotUtil.handleCustomCommandActions(new JSONObject().put("name", "nosuch").put("user_id", userId));
                // An unknown name is answered with text naming it, not with an exception or null.
                assertEquals("Not exists **nosuch**", noSuchName.getString("text"), noSuchName.toString());

                HashMap<String, JSONObject> commands = new HashMap<String, JSONObject>();
                // A command whose configuration points at function id 94999, which no function in
                // this test has, so the lookup behind the command fails.
                commands.put("gone_custom", new JSONObject().put("configuration", new JSONObject().put("custom_function", new JSONObject().put("id", 94999L).put("name", "gone"))));
                JSONObject gone = SDPBotUtil.handleCustomCommand("gone 'x'", userId, commands);
                assertEquals("Not exists **gone**", gone.getString("text"), gone.toString());
                // Text whose first word matches no command key gets null rather than a reply.
                assertEquals(null, SDPBotUtil.handleCustomCommand("other 'x'", userId, commands));
            } finally {
                AuthUtil.flushCredentials();
                MDHThreadLocal.remove();
            }
        } finally {
            scriptService.stop(0);
        }
    }

    // Quick create from Teams: the createRequest command's defaults, the user's values over them,
    // the caller as requester; the new request is then found by a search.
    @Test
    void quickCreatedRequestIsFoundBySearch() throws Exception {
        TestServer.port();
        Long serviceId = IntegrationUtil.getInstance().getIntegrationServiceID("msTeams");
        // The createRequest command is written straight into BotCommands with a fixed id, its
        // configuration holding a default subject that the user's own subject must override.
        Row createCommand = new Row("BotCommands");
        createCommand.set("BOTCOMMANDID", 94020L);
        createCommand.set("COMMAND", "Create request");
        createCommand.set("INTERNALNAME", "createRequest");
        createCommand.set("DESCRIPTION", "Creates a request");
        createCommand.set("SERVICEID", serviceId);
        createCommand.set("ISENABLED", Boolean.TRUE);
        createCommand.set("CONFIGURATION", new JSONObject().put("subject", "Teams: default subject").toString());
        DataObject commandDO = DataAccess.constructDataObject();
        commandDO.addRow(createCommand);
        DataAccess.add(commandDO);

        Long userId = TestLogin.signIn("administrator");
        try {
            // The description holds a "<" and a newline to show how the text is escaped for the
            // request.
            JSONObject values = new JSONObject().put("action", "createRequest").put("subject", "Teams 94: printer jam").put("description", "a<b\nc");
            JSONObject created = SDPBotUtil.getInstance().quickCreateRequest(values, userId).getJSONObject("request");
            assertEquals("Teams 94: printer jam", created.getString("subject"), created.toString());
            // "<" becomes "&lt;" and the newline becomes "<br>", so "a<b\nc" is stored as
            // "a&lt;b<br>c".
            assertEquals("a&lt;b<br>c", created.getString("description"), created.toString());
            // The requester is the signed-in caller, whose id signIn returned.
            assertEquals(userId.longValue(), created.getJSONObject("requester").getLong("id"), created.toString());

            // The "Teams 94" part of the subject is unique to this test, so the search is expected
            // to find exactly the request just created.
            JSONArray found = SDPBotUtil.getInstance().searchRequests(userId, "Teams 94").getJSONArray("requests");
            assertEquals(1, found.length(), found.toString());
            assertEquals(created.getLong("id"), found.getJSONObject(0).getLong("id"));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
