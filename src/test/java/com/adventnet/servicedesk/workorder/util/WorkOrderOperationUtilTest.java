package com.adventnet.servicedesk.workorder.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderOperationUtilTest {

    @Test
    void requestIsAddedFromAPropertyBag() throws Exception {
        TestLogin.signIn("administrator");
        String subject = "Bag request " + System.nanoTime();
        Properties props = new Properties();
        props.setProperty("subject", subject);
        props.setProperty("priority", "High");
        WorkOrder bean = WorkOrderOperationUtil.getInstance().setPropertyDetailsToWOBean(props);
        assertTrue(WorkOrderOperationUtil.getInstance().invokeAddRequestAPICall(bean, true));

        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT PRIORITYID FROM WorkOrder INNER JOIN WorkOrderStates ON WorkOrderStates.WORKORDERID = WorkOrder.WORKORDERID WHERE TITLE = ?")) {
            ps.setString(1, subject);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), "request not added");
                assertEquals(4L, rs.getLong(1));
            }
        }
    }

    @Test
    void onlyPendingUnapprovedServiceRequestsConvertToIncidents() throws Exception {
        long open = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Convert me"))).json().getJSONObject("request").getLong("id");
        long closed = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Closed, keep"))).json().getJSONObject("request").getLong("id");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?")) {
            ps.setLong(1, closed);
            ps.executeUpdate();
        }
        TestLogin.signIn("administrator");
        assertTrue(WorkOrderOperationUtil.getInstance().isSRAllowedToConvertAsIncident(open, null));
        assertFalse(WorkOrderOperationUtil.getInstance().isSRAllowedToConvertAsIncident(closed, null));
    }

    @Test
    void technicianIsMailedWhenAnOutsideTaskChanges() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetup.SMTP.dynamicPort());
        greenMail.start();
        try {
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Patch my PC").put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
            TestLogin.signIn("administrator");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", String.valueOf(greenMail.getSmtp().getPort()));
            DataObject task = DataAccess.constructDataObject();
            Row taskRow = new Row("ExternalTask");
            taskRow.set("CREATEDBY", 2L);
            taskRow.set("CREATEDTIME", 0L);
            task.addRow(taskRow);
            Row detail = new Row("ExternalTaskDetails");
            detail.set("TASKID", taskRow.get("TASKID"));
            detail.set("PARAMNAME", "Status");
            detail.set("PARAMVALUE", "Done");
            task.addRow(detail);
            long taskId = (Long) DataAccess.add(task).getFirstValue("ExternalTask", "TASKID");
            WorkOrderOperationUtil.getInstance().sendDCUpdateNotification(taskId);
            assertFalse(greenMail.waitForIncomingEmail(1000, 1), "task not linked to a request");

            try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("INSERT INTO WorkOrderToExternalTasks (WORKORDERID, TASKID) VALUES (?, ?)")) {
                ps.setLong(1, id);
                ps.setLong(2, taskId);
                ps.executeUpdate();
            }
            WorkOrderOperationUtil.getInstance().sendDCUpdateNotification(taskId);
            assertTrue(greenMail.waitForIncomingEmail(10000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(mail).contains("Status:Done<br/>"), GreenMailUtil.getBody(mail));
        } finally {
            greenMail.stop();
        }
    }
}
