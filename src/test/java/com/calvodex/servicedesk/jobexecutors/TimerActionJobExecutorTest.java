/*
 * Starts an SMTP server for the whole class and sets ErrorNotifyList to admin@localhost. It queues
 * one timer action job for entity 987654321 with the four schedule ids 11 to 14. The test expects
 * four error mails, one per schedule, and collects the schedule id from each body. After all
 * tests, the notify list is reset to an empty value and the server is stopped.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimerActionJobExecutorTest {

    private static GreenMail greenMail;

    @BeforeAll
    static void startMailServer() throws Exception {
        greenMail = MailServerOnLoopback.startSmtp();
        // Error mails are sent to this list, so the failures arrive at the GreenMail server.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ErrorNotifyList", "EMailNotification", "admin@localhost");
    }

    @AfterAll
    static void stopMailServer() throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ErrorNotifyList", "EMailNotification", "");
        greenMail.stop();
    }

    // The request is gone, so each job fails at its first schedule, mails the error and requeues the schedules after it.
    @Test
    void failedScheduleIsReportedAndTheRestRequeued() throws Exception {
        JSONObject input = new JSONObject().put("ENTITY_ID", 987654321L).put("MODULE_ID", 1L)
                .put("HELPDESKID", MDHSettings.getInstance().getDefaultHelpdeskId()).put("SCHEDULEIDS", new JSONArray("[11,12,13,14]"));
        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.TIMER_ACTION_JOB);

        // waitForIncomingEmail returns false if fewer than four mails arrive within 15000 ms.
        assertTrue(greenMail.waitForIncomingEmail(15000, 4));
        List<String> reported = new ArrayList<>();
        for (MimeMessage mail : greenMail.getReceivedMessages()) {
            String body = GreenMailUtil.getBody(mail);
            // "Schedule ID : " is 14 characters long, so the two characters after it are the id.
            // For example, "Schedule ID : 12" yields "12". This works because every id is two
            // digits.
            reported.add(body.substring(body.indexOf("Schedule ID : ") + 14, body.indexOf("Schedule ID : ") + 16));
        }
        // Mails can arrive in any order, so the ids are sorted before comparison.
        Collections.sort(reported);
        // The comparison fails if any schedule was reported twice or not at all.
        assertEquals(List.of("11", "12", "13", "14"), reported);
    }
}
