/*
 * Exercises the log of mails that failed processing. At the start there is nothing to zip. A
 * looped system mail is rejected by RequestMailHandler and then logged along with its schedule
 * bean. The resulting zip must hold an entry named for the message id, containing both the subject
 * and the connection properties. Once the message id is marked processed and the logs are removed,
 * there is again nothing to zip.
 */
package com.calvodex.servicedesk.mail.core.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.mailutils.RequestMailHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class ErrorMailUtilTest {

    @Test
    void failedMailIsKeptAndBundledForSupport() throws Exception {
        MailServerOnLoopback.start();
        ErrorMailUtil errorMails = ErrorMailUtil.getInstance();
        assertNull(errorMails.createErrorMailZip());

        // The sdp-system-mail header, together with this instance's own instance id header, marks
        // the mail as one this instance sent, and handling it must throw MailException.
        IncomingMail mail = MailServerOnLoopback.deliverAndFetch("guest@localhost", "Looped notification", "loop",
                new String[] {"sdp-system-mail", "true", "sdp-instance-id", MailUtilities.getInstance().getInstanceIdHeaderValue()});
        MailException failure = assertThrows(MailException.class, () -> RequestMailHandler.getInstance().handleMailObject(mail));
        Properties connection = new Properties();
        connection.put("mail.imap.host", "localhost");
        // The connection properties passed here are what the log must later show through
        // mail.imap.host.
        MailScheduleBean run = new MailScheduleBean(new HashMap(), connection);
        run.setIncomingMail(mail);
        errorMails.logErrorMail(run, failure);

        String bundle = errorMails.createErrorMailZip();
        assertNotNull(bundle);
        // The log entry's name is derived from the message id, and the zip is searched for that
        // name.
        String logName = errorMails.getErrorMailLogFileName(mail.getMessageId());
        try (ZipFile zip = new ZipFile(bundle)) {
            ZipEntry entry = zip.getEntry(logName);
            assertNotNull(entry, logName);
            String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.contains("Looped notification") && text.contains("mail.imap.host"), text);
        } finally {
            new File(bundle).delete();
            // The message id is recorded as processed before removeErrorMailLogFiles. The last
            // assertion then expects no zip to be produced.
            run.addProcessedMessageId(mail.getMessageId());
            errorMails.removeErrorMailLogFiles(run);
        }
        assertNull(errorMails.createErrorMailZip());
    }
}
