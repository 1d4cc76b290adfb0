package com.calvodex.servicedesk.telephony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TelephonyListenerImplTest {

    @Test
    void providerCallRingsTheMappedTechnicianOnly() throws Exception {
        TestServer.port();
        MailServerOnLoopback.update("INSERT INTO Services (SERVICENAME) VALUES ('Telephony')");
        MailServerOnLoopback.update("INSERT INTO TelephonyExtension (USERID, EXTENSION, SIPUSER) VALUES (2, '4201', 'sip:4201@pbx')");
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        config.addOrUpdateGlobalConfig("ENABLED", "Telephony", "true");
        config.addOrUpdateGlobalConfig("CTIEnabled", "Telephony", "true");
        try {
            TestServer.Response rang = TestServer.api("administrator", "POST", "telephonies/make_call", new JSONObject().put("caller", "5550100").put("callee", "sip:4201@pbx"));
            assertEquals(201, rang.status, rang.body);
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Call_History WHERE CALLSTATUS = 'ringing' AND RECEIVERID = 2 AND CALLERNUMBER = ?", "5550100"), rang.body);
            CallerDetails ringing = TelephonyListenerImpl.getInstance().getCallDetails(2L);
            assertNotNull(ringing);

            // Another user signed in (the requester) may not answer the technician's call.
            HdSDAuthorizationUtil.getInstance().loadUserCredential("guest", "-");
            try {
                Exception refused = assertThrows(Exception.class, () -> TelephonyListenerImpl.getInstance().pickUpCall(ringing.getEventId()));
                assertEquals(Exception.class, refused.getClass());
            } finally {
                AuthUtil.flushCredentials();
            }
        } finally {
            config.addOrUpdateGlobalConfig("ENABLED", "Telephony", "false");
            config.addOrUpdateGlobalConfig("CTIEnabled", "Telephony", "false");
            MailServerOnLoopback.update("DELETE FROM Services WHERE SERVICENAME = 'Telephony'");
            MailServerOnLoopback.update("DELETE FROM TelephonyExtension WHERE EXTENSION = '4201'");
        }
    }
}
