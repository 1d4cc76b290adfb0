package com.calvodex.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** The mail server of the mail tests: GreenMail on loopback, one per test run, with the program's mail-server settings pointed at it. */
public final class MailServerOnLoopback {

    static final String MAILBOX = "support@localhost";

    private static GreenMail greenMail;

    private MailServerOnLoopback() {
    }

    public static synchronized void start() throws Exception {
        TestServer.port();
        if (greenMail == null) {
            greenMail = new GreenMail(new ServerSetup[] {ServerSetup.SMTP.dynamicPort(), ServerSetup.IMAP.dynamicPort()});
            greenMail.start();
            greenMail.setUser(MAILBOX, MAILBOX, "secret");
            Runtime.getRuntime().addShutdownHook(new Thread(greenMail::stop));
        }
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", String.valueOf(greenMail.getSmtp().getPort()));
    }

    // A fresh SMTP server of the calling test class alone, on a free loopback port, with the program's
    // outgoing mail server pointed at it; the class stops it when done.
    public static GreenMail startSmtp() throws Exception {
        TestServer.port();
        GreenMail smtp = new GreenMail(ServerSetup.SMTP.dynamicPort());
        smtp.start();
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", String.valueOf(smtp.getSmtp().getPort()));
        return smtp;
    }

    // Delivers a mail (a text, or a Multipart) to the support mailbox through SMTP; gives the mailbox's IMAP port (login MAILBOX, password "secret").
    public static int deliver(String from, String subject, Object body, String[] headers) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        Session session = Session.getInstance(props);
        MimeMessage mail = new MimeMessage(session);
        mail.setFrom(new InternetAddress(from));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(MAILBOX));
        mail.setSubject(subject);
        if (body instanceof javax.mail.Multipart) {
            mail.setContent((javax.mail.Multipart) body);
        } else {
            mail.setText((String) body);
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            mail.setHeader(headers[i], headers[i + 1]);
        }
        Transport.send(mail);
        return greenMail.getImap().getPort();
    }

    // Delivers a mail to the support mailbox through SMTP and fetches it back over IMAP, as the mail fetcher does.
    public static IncomingMail deliverAndFetch(String from, String subject, Object body, String[] headers) throws Exception {
        deliver(from, subject, body, headers);
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", greenMail.getImap().getPort(), MAILBOX, "secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        try {
            for (Message message : inbox.getMessages()) {
                if (subject.equals(message.getSubject())) {
                    IncomingMail incomingMail = new IncomingMail(message);
                    message.setFlag(Flags.Flag.DELETED, true);
                    return incomingMail;
                }
            }
        } finally {
            inbox.close(true);
            store.close();
        }
        throw new AssertionError("mail not delivered: " + subject);
    }

    // The mails the program sent to the address with the subject.
    public static List<MimeMessage> sentTo(String address, String subject) throws Exception {
        List<MimeMessage> found = new ArrayList<MimeMessage>();
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            if (subject.equals(message.getSubject()) && String.valueOf(java.util.Arrays.asList(message.getAllRecipients())).contains(address)) {
                found.add(message);
            }
        }
        return found;
    }

    // The mails sent to the address with the subject, waiting up to 15 s for the first (mails sent by a queued job).
    public static List<MimeMessage> awaitSentTo(String address, String subject) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (sentTo(address, subject).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return sentTo(address, subject);
    }

    // Runs an insert or update; the generated id of an insert, else 0.
    public static long update(String sql, Object... values) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            catchUpIdentity(conn, sql);
            return run(conn, sql, values);
        }
    }

    // The program writes its rows with keys of its own, past the table's identity counter: the
    // counter is moved past them so the test's own rows take fresh keys.
    private static void catchUpIdentity(Connection conn, String sql) throws Exception {
        java.util.regex.Matcher insert = java.util.regex.Pattern.compile("(?i)^\\s*INSERT\\s+INTO\\s+(\\w+)").matcher(sql);
        if (!insert.find()) {
            return;
        }
        String table = insert.group(1).toUpperCase();
        String column = null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? AND IS_IDENTITY = 'YES'")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    column = rs.getString(1);
                }
            }
        }
        if (column == null) {
            return;
        }
        long max;
        try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(" + column + ") FROM " + table); ResultSet rs = ps.executeQuery()) {
            rs.next();
            max = rs.getLong(1);
        }
        if (max > 0) {
            try (PreparedStatement ps = conn.prepareStatement("ALTER TABLE " + table + " ALTER COLUMN " + column + " RESTART WITH " + (max + 1))) {
                ps.execute();
            }
        }
    }

    private static long run(Connection conn, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    public static long count(String sql, Object value) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
