/*
 * Checks who may link a telephony call record to a request and who may see call records.
 * addTechnician writes a technician login, tasktech92 with id 92001, straight into the user
 * tables. The tests then insert Call_History rows and call the telephony_histories endpoints as
 * that technician or as the administrator. Both tests share the technician, so addTechnician
 * returns early once the login row exists.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TelephonyHistoryHandlerTest {

    // a technician with no admin role
    private static synchronized void addTechnician() throws Exception {
        TestServer.port();
        if (MailServerOnLoopback.count("SELECT COUNT(*) FROM AaaLogin WHERE NAME = ?", "tasktech92") > 0) {
            return;
        }
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", 92001L, "tasktech92");
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", 92001L, 92001L, "tasktech92");
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", 92001L, 92001L);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", 92001L, "tasktech92");
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", 92001L, 92001L);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", 92001L, 92001L);
    }

    /**
     * Returns the status code of the first response message.
     */
    private static int statusCode(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void onlyCallerOrReceiverLinksACallToARequest() throws Exception {
        addTechnician();
        // a call between the administrator and the guest
        long start = System.currentTimeMillis() - 65000;
        // The call runs from start to start + 65000, that is 65000 ms or 1 minute 5 seconds, so
        // the seconds field of its duration reads "05".
        MailServerOnLoopback.update("INSERT INTO Call_History (CALLHISTORYID, CALLERID, RECEIVERID, CALLERNUMBER, RECEIVERNUMBER, STARTTIME, ENDTIME) VALUES (?, 2, 3, '101', '202', ?, ?)", 92001L, start, start + 65000);

        JSONObject link = new JSONObject().put("telephony_history", new JSONObject().put("entity", "request").put("entity_id", 1));
        // tasktech92 is neither caller 2 nor receiver 3 of call 92001, so linking that call to
        // request 1 is refused with 4002.
        Response other = TestServer.api("tasktech92", "PUT", "telephony_histories/92001", link);
        assertEquals(4002, statusCode(other), other.body);

        Response read = TestServer.api("administrator", "GET", "telephony_histories/92001", null);
        JSONObject duration = read.json().getJSONObject("telephony_history").getJSONObject("duration");
        assertEquals("05", duration.getString("seconds"), read.body);
        // the technician sees none of the others' calls
        Response list = TestServer.api("tasktech92", "GET", "telephony_histories", null);
        assertEquals(0, list.json().getJSONArray("telephony_histories").length(), list.body);
    }

    @Test
    void callerLinksOnlyToRequestsHeMaySee() throws Exception {
        addTechnician();
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Call about the VPN"))).json().getJSONObject("request").getLong("id");
        // Here the technician, 92001, is the caller, so the refusal below comes from the request
        // and not from the call.
        MailServerOnLoopback.update("INSERT INTO Call_History (CALLHISTORYID, CALLERID, RECEIVERID, CALLERNUMBER, RECEIVERNUMBER) VALUES (?, 92001, 3, '103', '202')", 92002L);

        // The request was raised by the administrator, and the technician may not see it.
        Response hidden = TestServer.api("tasktech92", "PUT", "telephony_histories/92002", new JSONObject().put("telephony_history", new JSONObject().put("entity", "request").put("entity_id", woId)));
        assertEquals(4002, statusCode(hidden), hidden.body);
        // Without an entity_id there is no request to check, so the call is saved with entity
        // request.
        Response noRequest = TestServer.api("tasktech92", "PUT", "telephony_histories/92002", new JSONObject().put("telephony_history", new JSONObject().put("entity", "request")));
        assertEquals(200, noRequest.status, noRequest.body);
        assertEquals("request", noRequest.json().getJSONObject("telephony_history").getString("entity"), noRequest.body);
    }
}
