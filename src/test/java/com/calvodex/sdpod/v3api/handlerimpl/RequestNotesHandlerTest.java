package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestNotesHandlerTest {

    private static int statusCode(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void requesterCannotEditNotesNorReadPrivateOnes() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "VPN keeps dropping").put("requester", new JSONObject().put("id", 3))));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");
        Response note = TestServer.api("administrator", "POST", "requests/" + id + "/notes",
                new JSONObject().put("note", new JSONObject().put("description", "Checking the concentrator").put("show_to_requester", false)));
        assertEquals(201, note.status, note.body);
        long noteId = note.json().getJSONObject("note").getLong("id");

        Response edited = TestServer.api("guest", "PUT", "requests/" + id + "/notes/" + noteId,
                new JSONObject().put("note", new JSONObject().put("description", "mine now")));
        assertEquals(4002, statusCode(edited), edited.body);

        Response read = TestServer.api("guest", "GET", "requests/" + id + "/notes/" + noteId, null);
        assertEquals(4002, statusCode(read), read.body);
    }
}
