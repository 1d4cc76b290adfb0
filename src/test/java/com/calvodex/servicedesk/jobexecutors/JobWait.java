package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

/** Waits, for the job tests, on what a queued job does once the scheduler has run it. */
final class JobWait {

    private JobWait() {
    }

    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the job did not finish its work");
            }
            Thread.sleep(100);
        }
    }

    // The one mail sent to the address with the subject.
    static MimeMessage mail(String address, String subject) throws Exception {
        List<MimeMessage> mails = MailServerOnLoopback.awaitSentTo(address, subject);
        if (mails.size() != 1) {
            throw new AssertionError(mails.size() + " mails " + subject + " to " + address);
        }
        return mails.get(0);
    }
}
