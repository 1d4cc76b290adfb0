/*
 * Checks TelephonyListenerImpl's call flow against the Call_History table: the first test drives
 * ringing and pick-up through the v3 telephony API, the second calls the listener directly with a
 * stub terminal line. Each test maps technician 2 to a telephony extension and SIP user before the
 * call and deletes that mapping in a finally block. The call rows are found by caller number and
 * receiver, and state moves from ringing to active to ended. Both tests restore what they change:
 * the Telephony service settings, the extension row and the signed-in credentials.
 */
package com.calvodex.servicedesk.telephony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TelephonyListenerImplTest {

    @Test
    void providerCallRingsTheMappedTechnicianOnly() throws Exception {
        // Called first in each test, before any row or service is touched; its return value is not
        // used.
        TestServer.port();
        // Maps user 2 to extension 4201 and the SIP user that the provider calls below use as
        // callee.
        MailServerOnLoopback.update("INSERT INTO TelephonyExtension (USERID, EXTENSION, SIPUSER) VALUES (2, '4201', 'sip:4201@pbx')");
        // switched on in the settings of the seeded Telephony service, off by default
        IntegrationUtil services = IntegrationUtil.getInstance();
        Long telephony = services.getIntegrationServiceID("Telephony");
        // Both ENABLED and CTIEnabled are set, and the finally block resets both to false.
        services.updateIntegrationServiceConfiguration(new JSONObject().put("ENABLED", "true").put("CTIEnabled", "true"), telephony);
        try {
            assertTrue(TelephonyUtil.getInstance().isTelephonyEnabled(2L));
            // The callee is given in SIP form, so the call reaches user 2 through the SIPUSER
            // column of the mapping.
            TestServer.Response rang = TestServer.api("administrator", "POST", "telephonies/make_call", new JSONObject().put("caller", "5550100").put("callee", "sip:4201@pbx"));
            assertEquals(201, rang.status, rang.body);
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Call_History WHERE CALLSTATUS = 'ringing' AND RECEIVERID = 2 AND CALLERNUMBER = ?", "5550100"), rang.body);
            // Call details are looked up by the receiving user's id, here 2.
            CallerDetails ringing = TelephonyListenerImpl.getInstance().getCallDetails(2L);
            assertNotNull(ringing);

            // Another user signed in (the requester) may not answer the technician's call.
            HdSDAuthorizationUtil.getInstance().loadUserCredential("guest", "-");
            try {
                // assertThrows also accepts subclasses, so the next line pins the exact class to
                // Exception.
                Exception refused = assertThrows(Exception.class, () -> TelephonyListenerImpl.getInstance().pickUpCall(ringing.getEventId()));
                assertEquals(Exception.class, refused.getClass());
            } finally {
                // Credentials are flushed in the finally block so the rest of the test is not run
                // as guest.
                AuthUtil.flushCredentials();
            }
            // the provider reports the pick-up with the same caller and SIP callee
            TestServer.Response picked = TestServer.api("administrator", "POST", "telephonies/pick_call", new JSONObject().put("caller", "5550100").put("callee", "sip:4201@pbx"));
            // Pick-up turns the same row to active, so exactly one active row exists for this
            // caller and receiver.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Call_History WHERE CALLSTATUS = 'active' AND RECEIVERID = 2 AND CALLERNUMBER = ?", "5550100"), picked.body);
        } finally {
            services.updateIntegrationServiceConfiguration(new JSONObject().put("ENABLED", "false").put("CTIEnabled", "false"), telephony);
            MailServerOnLoopback.update("DELETE FROM TelephonyExtension WHERE EXTENSION = '4201'");
        }
    }

    // The provider rings the technician with a line it can answer; the routed technician answers and
    // drops it, the provider reports the pick-up (call active) and the hang-up (call ended, the
    // technician's pop-up cleared).
    @Test
    void routedTechnicianAnswersAndDropsTheCallTheProviderReports() throws Exception {
        TestServer.port();
        MailServerOnLoopback.update("INSERT INTO TelephonyExtension (USERID, EXTENSION, SIPUSER) VALUES (2, '4202', 'sip:4202@pbx')");
        // Records the order in which the listener acts on the stub line.
        java.util.List<String> line = new java.util.ArrayList<>();
        // The lambda is the connection's one abstract method and records "disconnect" when it is
        // called.
        javax.telephony.Connection connection = () -> line.add("disconnect");
        // The stub terminal answers by recording "answer" and hands out the recording connection.
        javax.telephony.TerminalConnection terminal = new javax.telephony.TerminalConnection() {
            public void answer() {
                line.add("answer");
            }

            public javax.telephony.Connection getConnection() {
                return connection;
            }
        };
        TelephonyListenerImpl listener = TelephonyListenerImpl.getInstance();
        try {
            listener.incomingCall("5550202", "5550202", "4202", terminal);
            long callId = listener.getCallId("5550202");
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Call_History WHERE ID = ? AND CALLSTATUS = 'ringing' AND RECEIVERID = 2", callId));
            // The call is picked up by the signed-in administrator; the first test shows another
            // signed-in user is refused.
            com.adventnet.servicedesk.server.TestLogin.signIn("administrator");
            try {
                listener.pickUpCall(callId);
                // pickUpCall answers the terminal, while callPickedUp is the provider's report
                // that makes the row active.
                listener.callPickedUp("5550202", "4202");
                assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Call_History WHERE ID = ? AND CALLSTATUS = 'active'", callId));
                assertEquals(true, listener.isCallInProgress(callId));
                listener.hangUpCall(callId);
            } finally {
                AuthUtil.flushCredentials();
                // Removed in the same finally block as the credentials, so nothing from the
                // sign-in stays on the thread.
                com.calvodex.mdh.MDHThreadLocal.remove();
            }
            // Answer comes before disconnect, each once, so hangUpCall dropped the line that
            // pickUpCall answered.
            assertEquals(java.util.List.of("answer", "disconnect"), line);
            // The hang-up names the callee in SIP form, while the pick-up named the extension;
            // both reach the same call.
            listener.callHungUp("5550202", "sip:4202@pbx");
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Call_History WHERE ID = ? AND CALLSTATUS = 'ended' AND ENDTIME IS NOT NULL", callId));
            assertEquals(null, listener.getCallDetails(2L));
            // After the hang-up the listener keeps neither details for user 2 nor an id for the
            // number, which reads back as 0.
            assertEquals(0L, listener.getCallId("5550202"));
        } finally {
            MailServerOnLoopback.update("DELETE FROM TelephonyExtension WHERE EXTENSION = '4202'");
        }
    }
}
