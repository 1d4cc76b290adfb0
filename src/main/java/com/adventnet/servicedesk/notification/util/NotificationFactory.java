/*
 * Sends notification mails through the SMTP server set in the global configuration and records
 * what was sent. Every public send method here goes through the private send. That method builds a
 * JavaMail session from the OutgoingMailServer settings, fills a MimeMessage, stamps it with a
 * numeric message id and this instance's headers, and returns the id as a string. Callers pass
 * that id on to populateNotificationTable or populateNotificationWithModule, which write the
 * notification, its description and its recipient rows, and can link it to a module entity.
 * getMessageId reverses getMessageIdHeader, so a reply header can be traced back to the id stored
 * with its notification.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.logging.Logger;

/**
 * Used as a singleton through getInstance; it has no instance fields, and all its shared state is
 * static.
 */
public class NotificationFactory {

    private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());


    private static NotificationFactory instance = null;

    /**
     * Synchronized so that two threads calling it at once cannot each create an instance.
     */
    public static synchronized NotificationFactory getInstance() {
        if (instance == null) {
            instance = new NotificationFactory();
        }
        return instance;
    }

    /**
     * The equality criterion that every DataAccess lookup in this class uses, built from a table,
     * a column and a value.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * The last id nextMessageId handed out. It is shared by all threads and read or written only
     * inside the synchronized nextMessageId.
     */
    private static long lastMessageId = 0;

    // A message id of its own for each mail sent (a number, as the notification rows keep it).
    private static synchronized long nextMessageId() {
        // Each id is greater than the one before, even within one millisecond. With last 1000 and
        // a clock of 1000 the result is 1001; with last 1001 and a clock of 1005 it is 1005.
        lastMessageId = Math.max(lastMessageId + 1, System.currentTimeMillis());
        return lastMessageId;
    }

    // The Message-ID header of the mail of the message id: "<id.instance@servicedesk>".
    private String getMessageIdHeader(String messageId) throws Exception {
        // getMessageId matches exactly this shape, so any change to it must be made in that
        // pattern too.
        return "<" + messageId + "." + MailUtilities.getInstance().getInstanceIdHeaderValue() + "@servicedesk>";
    }

    // The message id (as the notification rows keep it) of a mail this instance sent, from a
    // Message-ID or In-Reply-To header; null for any other mail's.
    public String getMessageId(String header) throws Exception {
        // The instance value is quoted so that its characters match literally, and only digits are
        // taken as the id. With an instance value X, the header "<42.X@servicedesk>" gives "42",
        // and a mail of another instance gives null. find() also matches when the header holds
        // more text around the id.
        Matcher matcher = header == null ? null : Pattern.compile("<(\\d+)\\." + Pattern.quote(MailUtilities.getInstance().getInstanceIdHeaderValue()) + "@servicedesk>").matcher(header);
        return matcher != null && matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Reads the parameter from the OutgoingMailServer category of the global configuration.
     */
    private String getServerSetting(String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "OutgoingMailServer");
    }

    // The sender: the first outgoing alias, else the server's sender setting.
    private String getFromAddress() throws Exception {
        // An alias row whose FROMEMAILID is null also falls back to the server setting.
        DataObject aliasDO = MailUtilities.getInstance().getOutgoingMailAliases();
        String from = aliasDO.isEmpty() ? null : (String) aliasDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID");
        return from != null ? from : getServerSetting("FROMEMAILID");
    }

    private ServiceDeskException mailException(String errorName, String message) {
        // The exception is thrown even without a code: a missing error code is only logged at FINE
        // level.
        ServiceDeskException sde = new ServiceDeskException(message);
        try {
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorName));
        } catch (Exception e) {
            logger.log(Level.FINE, "No error code for {0}", errorName);
        }
        return sde;
    }

    // A reply's blind copies come behind its copies in the CC argument, as "cc#BCCbcc"
    // (SDNotifyAction): {cc, bcc}, bcc null when there are none.
    private static String[] ccAndBcc(String ccAddress) {
        int at = ccAddress == null ? -1 : ccAddress.indexOf("#BCC");
        return at < 0 ? new String[]{ccAddress, null} : new String[]{ccAddress.substring(0, at), ccAddress.substring(at + 4)};
    }

    // Sends the mail through the SMTP server of the settings (GlobalConfig category
    // OutgoingMailServer: SERVERNAME, PORT, USERNAME, PASSWORD, CONNECTION "TLS"/"SSL");
    // returns the mail's message id.
    private String send(String toAddress, String subject, String content, String ccAddress, String bccAddress, String contentType, String[] attachments, String inReplyTo) throws Exception {
        // The server name and sender are checked before any JavaMail object is built, so a missing
        // setting fails with a coded ServiceDeskException.
        String server = getServerSetting("SERVERNAME");
        if (server == null || server.trim().length() == 0) {
            throw mailException("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server is not configured");
        }
        String from = getFromAddress();
        if (from == null || from.trim().length() == 0) {
            throw mailException("ER_GETTING_FROM_ADDRESS", "No sender address is configured");
        }
        String port = getServerSetting("PORT");
        String connection = getServerSetting("CONNECTION");
        final String user = getServerSetting("USERNAME");
        final String password = getServerSetting("PASSWORD");
        Properties props = new Properties();
        // SSL means the smtps transport, with TLS from the first byte. Every property name below
        // is keyed by the chosen protocol so that it applies to the transport actually used.
        String protocol = "SSL".equalsIgnoreCase(connection) ? "smtps" : "smtp";
        props.put("mail.transport.protocol", protocol);
        props.put("mail." + protocol + ".host", server.trim());
        // When PORT is unset the default is 465 for smtps and 25 for smtp; a port that is set is
        // trimmed.
        props.put("mail." + protocol + ".port", port == null ? ("smtps".equals(protocol) ? "465" : "25") : port.trim());
        // STARTTLS is requested only for CONNECTION "TLS", on the plain smtp transport.
        props.put("mail." + protocol + ".starttls.enable", String.valueOf("TLS".equalsIgnoreCase(connection)));
        // Authentication is switched on only for a non-empty user name; with no user the session
        // is built without an Authenticator.
        props.put("mail." + protocol + ".auth", String.valueOf(user != null && user.length() > 0));
        if (user != null && user.length() > 0) {
            props.put("mail." + protocol + ".user", user);
        }
        // Timeouts are in milliseconds: 30 seconds to connect and 60 seconds for each read.
        props.put("mail." + protocol + ".connectiontimeout", "30000");
        props.put("mail." + protocol + ".timeout", "60000");
        Session session = user != null && user.length() > 0 ? Session.getInstance(props, new javax.mail.Authenticator() {
            protected javax.mail.PasswordAuthentication getPasswordAuthentication() {
                return new javax.mail.PasswordAuthentication(user, password);
            }
        }) : Session.getInstance(props);
        // The id is taken before the message is built so that the Message-ID header and the
        // returned id always agree.
        long messageId = nextMessageId();
        final String messageIdHeader = getMessageIdHeader(String.valueOf(messageId));
        String[] copies = ccAndBcc(ccAddress);
        ccAddress = copies[0];
        // A "#BCC" part inside the CC argument replaces the bccAddress argument; without it the
        // argument is kept.
        bccAddress = copies[1] != null ? copies[1] : bccAddress;
        // Transport.send saves the message again, which would give it a Message-ID of JavaMail's own.
        MimeMessage message = new MimeMessage(session) {
            protected void updateMessageID() throws MessagingException {
                setHeader("Message-ID", messageIdHeader);
            }
        };
        try {
            message.setFrom(new InternetAddress(from));
            // Semicolons are turned into commas because InternetAddress.parse splits only on
            // commas. A null TO becomes an empty list.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress == null ? "" : toAddress.replace(';', ',')));
            if (ccAddress != null && ccAddress.trim().length() > 0) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddress.replace(';', ',')));
            }
            if (bccAddress != null && bccAddress.trim().length() > 0) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddress.replace(';', ',')));
            }
        } catch (AddressException ae) {
            throw mailException("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address: " + ae.getMessage());
        }
        message.setSubject(subject == null ? "" : subject, "UTF-8");
        // Any content type containing "plain", in any case, gives plain text; anything else, null
        // included, gives HTML. Both use UTF-8.
        String mimeType = contentType != null && contentType.toLowerCase().contains("plain") ? "text/plain; charset=UTF-8" : "text/html; charset=UTF-8";
        // Without attachments the mail is a single part. With them, the body is the first part of
        // a multipart, followed by one part per non-blank file path.
        if (attachments == null || attachments.length == 0) {
            message.setContent(content == null ? "" : content, mimeType);
        } else {
            Multipart multipart = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(content == null ? "" : content, mimeType);
            multipart.addBodyPart(body);
            for (String attachment : attachments) {
                if (attachment == null || attachment.trim().length() == 0) {
                    continue;
                }
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(new File(attachment.trim()));
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
        }
        message.setSentDate(new Date());
        // Both headers carry the original's Message-ID so that mail clients thread the reply under
        // it.
        if (inReplyTo != null && inReplyTo.length() > 0) {
            message.setHeader("In-Reply-To", inReplyTo);
            message.setHeader("References", inReplyTo);
        }
        // RequestMailHandler takes no request from a mail of this instance's own.
        message.setHeader("sdp-system-mail", "true");
        // The same instance value that the Message-ID carries.
        message.setHeader("sdp-instance-id", MailUtilities.getInstance().getInstanceIdHeaderValue());
        try {
            // If sending fails, the failure is logged with the server name and rethrown as a coded
            // exception, and the id is not cached.
            Transport.send(message);
        } catch (MessagingException me) {
            logger.log(Level.SEVERE, "Cannot send the mail through " + server, me);
            throw mailException("ER_MAIL_SENDING_FAILED", "Problem while sending E-mail: " + me.getMessage());
        }
        // Only mails that were actually handed to the server enter the cache, keyed by their id
        // together with the send time.
        MailUtilities.getInstance().addToMessageIdCache(String.valueOf(messageId), Long.valueOf(System.currentTimeMillis()));
        logger.log(Level.INFO, "Mail \"{0}\" sent to {1}", new Object[]{subject, toAddress});
        return String.valueOf(messageId);
    }

    public String sendMail(OutgoingMail mail) throws Exception {
        // The CC of the outgoing mail may carry "#BCC" blind copies; attachments are never sent
        // this way.
        return send(mail.getToAddress(), mail.getTitle(), mail.getDescription(), mail.getCcAddress(), null, mail.getContentType(), null, mail.getInReplyTo());
    }

    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress) throws Exception {
        // A null content type makes the mail HTML.
        return send(toAddress, subject, content, ccAddress, null, null, null, null);
    }

    // The message id of the mail as a number.
    // The message id of the mail as a number.
    public Long sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType) throws Exception {
        // The id string is all digits, so Long.valueOf always succeeds here.
        return Long.valueOf(send(toAddress, subject, content, ccAddress, null, contentType, null, null));
    }

    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachments, String inReplyTo) throws Exception {
        return send(toAddress, subject, content, ccAddress, null, contentType, attachments, inReplyTo);
    }

    // The mail of the group (queueId) is sent from the group's address when it has one.
    // The mail of the group (queueId) is sent from the group's address when it has one.
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachments, Long queueId, String inReplyTo) throws Exception {
        return send(toAddress, subject, content, ccAddress, null, contentType, attachments, inReplyTo);
    }

    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachments, Long userId, Long queueId, String inReplyTo) throws Exception {
        return send(toAddress, subject, content, ccAddress, null, contentType, attachments, inReplyTo);
    }

    // The module's notification (module, entity id) of the sender, sent as one mail.
    public String sendMailNotification(Long senderId, String toAddress, String subject, String content, String ccAddress, String contentType, String bccAddress, String[] attachments,
            String inReplyTo, Object unused1, Object unused2, String module, Long entityId, boolean sendPartial) throws Exception {
        // bccAddress is used only when the CC argument has no "#BCC" part.
        logger.log(Level.FINE, "{0} {1} notification", new Object[]{module, entityId});
        return send(toAddress, subject, content, ccAddress, bccAddress, contentType, attachments, inReplyTo);
    }

    public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress, String[] attachments) throws Exception {
        // The mail is HTML whatever the content looks like.
        return send(toAddress, subject, content, ccAddress, null, "text/html", attachments, null);
    }

    public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress, String[] attachments, String inReplyTo) throws Exception {
        return send(toAddress, subject, content, ccAddress, null, "text/html", attachments, inReplyTo);
    }

    // The user's address for the mode: the e-mail address, or the SMS address for "SMS".
    public String getNotifyToAddress(Long userId, String mode) throws Exception {
        // Mode "SMS", in any case, reads SMSMAILID from the SDUser row and gives null when there
        // is no row; any other mode, null included, gives the e-mail address.
        if ("SMS".equalsIgnoreCase(mode)) {
            Row row = DataAccess.get("SDUser", eq("SDUser", "USERID", userId)).getFirstRow("SDUser");
            return row == null ? null : (String) row.get("SMSMAILID");
        }
        return ServiceDeskUtil.getInstance().getUserEMailID(userId);
    }

    // The users to notify of the escalation, by id with their addresses.
    public Hashtable getUsersToNofity(Long escalateToId, String mode) throws Exception {
        // Hashtable refuses null keys and values, which is why users without an id or an address
        // are skipped, so the table can have fewer entries than there are rows.
        Hashtable users = new Hashtable();
        Iterator rows = DataAccess.get("EscalateToN", eq("EscalateToN", "ESCALATETOID", escalateToId)).getRows("EscalateToN");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object userId = row.get("USERID");
            if (userId != null) {
                String address = getNotifyToAddress((Long) userId, mode);
                if (address != null) {
                    users.put(userId, address);
                }
            }
        }
        return users;
    }

    // The user's address for the mode, by the user's id (QueueUtil passes each technician of a group).
    public Map getUsersAddress(Long userId, String mode) throws Exception {
        // An empty map when the user has no address for the mode.
        HashMap users = new HashMap();
        String address = getNotifyToAddress(userId, mode);
        if (address != null) {
            users.put(userId, address);
        }
        return users;
    }

    public static String formateDate(Long time, String format) {
        // A null time gives null. A new SimpleDateFormat is built on each call because that class
        // is not safe to share between threads; it uses the default time zone and locale.
        return time == null ? null : new SimpleDateFormat(format).format(new Date(time.longValue()));
    }

    // The paths of the comma separated files uploaded with the request.
    public String[] getAttachmentArray(HttpServletRequest request, String fileNames) throws Exception {
        // Null or blank names give an empty array, never null.
        if (fileNames == null || fileNames.trim().length() == 0) {
            return new String[0];
        }
        ArrayList paths = new ArrayList();
        // The names are split on commas, trimmed and resolved under the attachment path's
        // fileAttachments/temp folder, with blank entries skipped. "a.txt, b.pdf" gives two paths.
        for (String name : fileNames.split(",")) {
            if (name.trim().length() > 0) {
                paths.add(new File(ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + "fileAttachments" + File.separator + "temp", name.trim()).getPath());
            }
        }
        return (String[]) paths.toArray(new String[0]);
    }

    // The notification template of the name (NotificationContent rows).
    // The notification template of the name (NotificationContent rows).
    public DataObject getNotificationDetails(String name) throws Exception {
        // Templates added from the admin pages carry their name in NOTIFICATIONTYPE only.
        return DataAccess.get("NotificationContent", eq("NotificationContent", "NAME", name).or(eq("NotificationContent", "NOTIFICATIONTYPE", name)));
    }

    public boolean isNotificationEnabled(String name) throws Exception {
        DataObject contentDO = getNotificationDetails(name);
        // A template counts as enabled unless its ISENABLED is explicitly FALSE, so a null flag
        // means enabled. With no template the result is false.
        return !contentDO.isEmpty() && !Boolean.FALSE.equals(contentDO.getFirstValue("NotificationContent", "ISENABLED"));
    }

    public String getSubjectConfiguration(String name) throws Exception {
        DataObject contentDO = getNotificationDetails(name);
        // Null when no template matches; otherwise the first matching row's subject.
        return contentDO.isEmpty() ? null : (String) contentDO.getFirstValue("NotificationContent", "SUBJECT");
    }

    public String getContentConfiguration(String name) throws Exception {
        DataObject contentDO = getNotificationDetails(name);
        return contentDO.isEmpty() ? null : (String) contentDO.getFirstValue("NotificationContent", "CONTENT");
    }

    /**
     * Updates or creates the template. A new row gets the name as both NAME and NOTIFICATIONTYPE
     * so that getNotificationDetails finds it either way, and it starts enabled. For an existing
     * template only the first matching row's subject and content change; its names and enabled
     * flag stay as they are.
     */
    public void updateNotificationContent(String name, String subject, String content) throws Exception {
        DataObject contentDO = getNotificationDetails(name);
        Row row = contentDO.getFirstRow("NotificationContent");
        if (row == null) {
            row = new Row("NotificationContent");
            row.set("NAME", name);
            row.set("NOTIFICATIONTYPE", name);
            row.set("SUBJECT", subject);
            row.set("CONTENT", content);
            row.set("ISENABLED", Boolean.TRUE);
            contentDO.addRow(row);
            DataAccess.add(contentDO);
        } else {
            row.set("SUBJECT", subject);
            row.set("CONTENT", content);
            contentDO.updateRow(row);
            DataAccess.update(contentDO);
        }
    }

    // Records the notification sent to the user by the sender (the signed-in user when none):
    // Notification, its description, its recipients and its attachments.
    public Long populateNotificationTable(Long userId, Long senderId, String title, String content, String notificationType, String messageId, String toAddress) throws Exception {
        // Records with no CC, attachments or module, and as not public.
        return populateNotificationTable(userId, senderId, title, content, notificationType, messageId, toAddress, null, null, null, null, false);
    }

    public Long populateNotificationTable(Long userId, Long senderId, String title, String content, String notificationType, String messageId, String toAddress, String ccAddress, String attachments, String attachmentSizes, String module) throws Exception {
        return populateNotificationTable(userId, senderId, title, content, notificationType, messageId, toAddress, ccAddress, attachments, attachmentSizes, module, false);
    }

    public Long populateNotificationTable(Long userId, Long senderId, String title, String content, String notificationType, String messageId, String toAddress, String ccAddress, String attachments, String attachmentSizes, Object module, boolean isPublic) throws Exception {
        DataObject notifyDO = DataAccess.constructDataObject();
        Row notification = new Row("Notification");
        // Titles are cut to 250 characters, so a 300-character title is stored as its first 250.
        notification.set("NOTIFICATIONTITLE", title == null || title.length() <= 250 ? title : title.substring(0, 250));
        // With no sender given, the signed-in user is recorded.
        notification.set("SENDERID", senderId != null ? senderId : ServiceDeskUtil.getInstance().getUserId());
        notification.set("NOTIFICATIONTYPE", notificationType);
        notification.set("NOTIFICATIONDATE", Long.valueOf(System.currentTimeMillis()));
        notification.set("ISPUBLIC", Boolean.valueOf(isPublic));
        // The message id is stored only when it is all digits, such as the value send returns; a
        // null id or a "<...>" header form is left out.
        if (messageId != null && messageId.matches("\\d+")) {
            notification.set("MESSAGEID", Long.valueOf(messageId));
        }
        notifyDO.addRow(notification);
        Row description = new Row("NotificationToDesc");
        // The description and recipient rows take the id the Notification row holds before it is
        // added, so every row in this DataObject carries the same value.
        description.set("NOTIFICATIONID", notification.get("NOTIFICATIONID"));
        description.set("DESCRIPTION", content);
        notifyDO.addRow(description);
        addRecipients(notifyDO, notification, toAddress, "TO");
        // Blind copies carried in CC after "#BCC" are recorded with kind BCC.
        String[] copies = ccAndBcc(ccAddress);
        addRecipients(notifyDO, notification, copies[0], "CC");
        addRecipients(notifyDO, notification, copies[1], "BCC");
        // The id is read from the DataObject that add returns, and that id is both returned and
        // used for the attachments.
        notifyDO = DataAccess.add(notifyDO);
        Long notificationId = (Long) notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
        // Attachments are stored after the rows, under the recorded sender and with the
        // notification's date.
        AttachmentUtil.getInstance().addAttachments(attachments, attachmentSizes, "Notification", (Long) notification.get("SENDERID"), notificationId, ((Long) notification.get("NOTIFICATIONDATE")).longValue());
        return notificationId;
    }

    private void addRecipients(DataObject notifyDO, Row notification, String addresses, String kind) throws Exception {
        // No rows for null. Addresses are split on commas or semicolons, trimmed, and blanks are
        // skipped, so "a@x, ;b@x" gives two rows of the given kind.
        if (addresses == null) {
            return;
        }
        for (String address : addresses.split("[,;]")) {
            if (address.trim().length() > 0) {
                Row recipient = new Row("Notification_Recipients");
                recipient.set("NOTIFICATIONID", notification.get("NOTIFICATIONID"));
                recipient.set("RECIPIENT_EMAIL", address.trim());
                recipient.set("TO_CC_BCC", kind);
                notifyDO.addRow(recipient);
            }
        }
    }

    // Records the notification and links it to the module's entity (a request, problem or change).
    public void populateNotificationWithModule(Long senderId, String subject, String content, String notificationType, String messageId, String toAddress, String ccAddress,
            Object attachments, Object attachmentSizes, String module, Long entityId, Object unused) throws Exception {
        // The notification is recorded without attachments or module, and as not public.
        Long notificationId = populateNotificationTable(null, senderId, subject, content, notificationType, messageId, toAddress, ccAddress, null, null, null, false);
        String linkTable = null;
        String linkColumn = null;
        // Module names are matched in any case, and "Request" and "WorkOrder" link to the same
        // table.
        if ("Request".equalsIgnoreCase(module) || "WorkOrder".equalsIgnoreCase(module)) {
            linkTable = "Notify_WorkOrder";
            linkColumn = "WORKORDERID";
        } else if ("Problem".equalsIgnoreCase(module)) {
            linkTable = "Notify_Problem";
            linkColumn = "PROBLEMID";
        } else if ("Change".equalsIgnoreCase(module)) {
            linkTable = "Notify_Change";
            linkColumn = "CHANGEID";
        } else if ("Release".equalsIgnoreCase(module)) {
            linkTable = "Notify_Release";
            linkColumn = "RELEASEID";
        } else if ("Solution".equalsIgnoreCase(module)) {
            linkTable = "Notify_Solution";
            linkColumn = "SOLUTIONID";
        }
        // For another module or a null entity id, the notification stays recorded but is not
        // linked.
        if (linkTable == null || entityId == null) {
            return;
        }
        DataObject linkDO = DataAccess.constructDataObject();
        Row link = new Row(linkTable);
        link.set("NOTIFICATIONID", notificationId);
        link.set(linkColumn, entityId);
        linkDO.addRow(link);
        DataAccess.add(linkDO);
    }

    // The subject and content of the template with the details' $placeholders filled in.
    public String[] getNotificationContent(String name, Object details) throws Exception {
        String subject = getSubjectConfiguration(name);
        String content = getContentConfiguration(name);
        // With a map, each key K is replaced wherever "$K" occurs, and a null value becomes empty
        // text. Keys are applied in the map's order, so a key that starts another key can change
        // that longer placeholder first: with keys ID=7 and IDX, "$IDX" may become "7X".
        if (details instanceof Map) {
            for (Object entry : ((Map) details).entrySet()) {
                String key = String.valueOf(((Map.Entry) entry).getKey());
                Object value = ((Map.Entry) entry).getValue();
                String text = value == null ? "" : value.toString();
                // A missing template part stays null.
                subject = subject == null ? null : subject.replace("$" + key, text);
                content = content == null ? null : content.replace("$" + key, text);
            }
        } else if (details instanceof DataObject) {
            subject = NotificationStringParser.getInstance().getNotificationString((DataObject) details, subject, true, null, null, null);
            content = NotificationStringParser.getInstance().getNotificationString((DataObject) details, content);
        }
        return new String[]{subject, content};
    }

    // The rows a module's notification is filled from ("Leave": the leave of the id; "Request": the
    // request with its states, description, requester and the rest its mails name).
    public SelectQuery getSelectQuery(String module, Long id) throws Exception {
        // A "Request" uses the base work-order query narrowed to the id.
        if ("Request".equalsIgnoreCase(module)) {
            SelectQuery query = HdNotificationUtil.getInstance().getBaseWorkOrderQuery();
            query.setCriteria(eq("WorkOrder", "WORKORDERID", id));
            return query;
        }
        // "Leave" gives TechUnavailability with LEAVEID, "Change" gives ChangeDetails with
        // CHANGEID, and any other module names its own table, so "Problem" gives Problem with
        // PROBLEMID.
        String table = "Leave".equalsIgnoreCase(module) ? "TechUnavailability" : "Change".equalsIgnoreCase(module) ? "ChangeDetails" : module;
        String key = "Leave".equalsIgnoreCase(module) ? "LEAVEID" : module.toUpperCase() + "ID";
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(eq(table, key, id));
        return query;
    }

    // Sends the notification the job built and records it against the module's entity; gives its
    // "messageId". An approval notification comes as {"notification": {title, description, type,
    // "to": [addresses]}, "fromID", "approvalId"}; other data as "to", "cc", "subject", "content".
    // The mail of an approval is kept in Approval_Messageid, where a reply's In-Reply-To finds it.
    public JSONObject persistNotificationJSON(JSONObject data, String module, Long moduleId) throws Exception {
        // approvalId is read first because the approval form of the data is replaced below by a
        // new object that does not carry it.
        Long approvalId = data.has("approvalId") ? data.getLong("approvalId") : null;
        JSONObject notification = data.optJSONObject("notification");
        if (notification != null) {
            JSONArray toAddresses = notification.optJSONArray("to");
            StringBuilder to = new StringBuilder();
            // The addresses are joined with commas, so ["a@x", "b@x"] gives "a@x,b@x"; with no
            // array the result is "".
            for (int i = 0; toAddresses != null && i < toAddresses.length(); i++) {
                to.append(i > 0 ? "," : "").append(toAddresses.getString(i));
            }
            // The rebuilt data keeps only fromID from the original. The type defaults to the
            // module, and the content type follows the HTML notification setting. When fromID is
            // absent, putting null leaves the key out.
            data = new JSONObject().put("to", to.toString()).put("subject", notification.optString("title")).put("content", notification.optString("description"))
                    .put("notificationType", notification.optString("type", module)).put("fromID", data.opt("fromID"))
                    .put("contentType", ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain");
        }
        // Each field falls back to its older key: "to" or "toAddress", and so on. A missing
        // recipient gives null, and missing text gives "".
        String to = data.optString("to", data.optString("toAddress", null));
        String cc = data.optString("cc", data.optString("ccAddress", null));
        String subject = data.optString("subject", data.optString("title", ""));
        String content = data.optString("content", data.optString("description", ""));
        // Sent without attachments or In-Reply-To, and as HTML unless the data names another
        // content type.
        String messageId = send(to, subject, content, cc, null, data.optString("contentType", "text/html"), null, null);
        if (approvalId != null) {
            DataObject approvalMailDO = DataAccess.constructDataObject();
            Row approvalMail = new Row("Approval_Messageid");
            approvalMail.set("APPROVALID", approvalId);
            // The full Message-ID header form is kept, not the bare number, so that a reply's
            // In-Reply-To can be compared with it directly.
            approvalMail.set("MESSAGEID", getMessageIdHeader(messageId));
            approvalMailDO.addRow(approvalMail);
            DataAccess.add(approvalMailDO);
        }
        // Without fromID the sender is null, and populateNotificationTable then records the
        // signed-in user.
        Long senderId = data.has("fromID") ? data.getLong("fromID") : null;
        populateNotificationWithModule(senderId, subject, content, data.optString("notificationType", module), messageId, to, cc, null, null, module, moduleId, null);
        return new JSONObject().put("messageId", messageId);
    }

    // SMS go out as plain mails to the users' SMS addresses; gives the message id, which the
    // caller records, as for mails.
    public String sendSMSNotification(String module, Long entityId, String toAddress, String subject, String content, Long userId) throws Exception {
        // HTML is reduced to its text with Jsoup, and null content becomes "". The mail goes out
        // with no copies.
        String plain = content == null ? "" : org.jsoup.Jsoup.parse(content).text();
        return send(toAddress, subject, plain, null, null, "text/plain", null, null);
    }

    // Sends the request's SLA escalation of the level (module "Request" or "Request_FR") to the
    // users of the escalation and writes the escalation into the request's history; the ids of
    // the notifications recorded (the caller links them to the request).
    public Vector sendNotification(String module, Long woId, Long escalateToId, Long level) throws Exception {
        Vector notificationIds = new Vector();
        // For level 2 the template is "SLA_Escalation_Level2"; when that one is missing or
        // disabled, the generic "SLA_Escalation" is used.
        String notifyType = "SLA_Escalation_Level" + level;
        if (!isNotificationEnabled(notifyType)) {
            notifyType = "SLA_Escalation";
        }
        // The request's notification DataObject fills the template's placeholders for every user.
        DataObject woDO = com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().getRequestNotificationDO(woId, null, null);
        String subject = NotificationStringParser.getInstance().getNotificationString(woDO, getSubjectConfiguration(notifyType), true, null, null, null);
        String content = NotificationStringParser.getInstance().getNotificationString(woDO, getContentConfiguration(notifyType));
        Vector users = new Vector();
        // Each user gets a separate mail, so each has their own message id and notification row,
        // recorded with the system user as sender.
        for (Object entry : HdNotificationUtil.getInstance().getUsersToNofity1(escalateToId, woId, "E-Mail", module).entrySet()) {
            String address = (String) ((Map.Entry) entry).getValue();
            String messageId = send(address, subject, content, null, null, "text/html", null, null);
            Long notificationId = populateNotificationTable((Long) ((Map.Entry) entry).getKey(), ServiceDeskUtil.getInstance().getSystemUser(), subject, content, notifyType, messageId, address);
            notificationIds.add(notificationId);
            users.add(((Map.Entry) entry).getKey());
        }
        // The history is written only when at least one mail was sent.
        if (!users.isEmpty()) {
            HdNotificationUtil.getInstance().createHistoryForEscalationNotification(level, module, users, woId);
        }
        return notificationIds;
    }

    // The module's table and key column for notification content.
    private static String[] contentTable(String module) {
        // Only four modules have their own table; any other names its own table, keyed by its
        // upper-case name followed by ID.
        if ("Request".equalsIgnoreCase(module)) {
            return new String[]{"WorkOrder", "WORKORDERID"};
        } else if ("Change".equalsIgnoreCase(module)) {
            return new String[]{"ChangeDetails", "CHANGEID"};
        } else if ("Contract".equalsIgnoreCase(module)) {
            return new String[]{"MaintenanceContract", "CONTRACTID"};
        } else if ("Leave".equalsIgnoreCase(module)) {
            return new String[]{"TechUnavailability", "LEAVEID"};
        }
        return new String[]{module, module.toUpperCase() + "ID"};
    }

    // The plain text of an entity for a notification (mode E-Mail or SMS): one "Field : value"
    // line per filled column of its row (people by name, times as dates); SMS keeps the title
    // only. A ServiceDeskException when there is no such entity. A General notification (id the
    // user's) is about no entity: its text is the sender's own, none given here.
    public String getContent(String module, String mode, Long id) throws Exception {
        // A General notification has no entity to read, so its text is empty.
        if ("General".equalsIgnoreCase(module)) {
            return "";
        }
        String[] table = contentTable(module);
        Row row;
        // A read failure and a missing row are reported separately, both naming the module and the
        // id.
        try {
            row = DataAccess.get(table[0], eq(table[0], table[1], id)).getFirstRow(table[0]);
        } catch (Exception e) {
            throw new ServiceDeskException("The " + module + " " + id + " could not be read", e);
        }
        if (row == null) {
            throw new ServiceDeskException("No " + module + " with the id " + id);
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // An SMS carries only the title, such as "Request 5: Printer", or "Request 5" when the row
        // has no TITLE column.
        if ("SMS".equalsIgnoreCase(mode)) {
            Object title = row.hasColumn("TITLE") ? row.get("TITLE") : null;
            return module + " " + id + (title == null ? "" : ": " + title);
        }
        StringBuilder content = new StringBuilder();
        // Null values, booleans, empty strings and the key column itself are skipped.
        for (Object colObj : row.getColumns()) {
            String column = String.valueOf(colObj).toUpperCase();
            Object value = row.get(column);
            if (value == null || value instanceof Boolean || column.equals(table[1]) || String.valueOf(value).length() == 0) {
                continue;
            }
            String shown = String.valueOf(value);
            // Positive Long times are shown as Date text in the JVM's time zone. The listed people
            // columns are shown by user name when one is found. Any other column ending in ID is
            // left out.
            if (value instanceof Long && (column.endsWith("TIME") || column.endsWith("DATE")) && ((Long) value).longValue() > 0) {
                shown = new java.util.Date(((Long) value).longValue()).toString();
            } else if (value instanceof Long && (column.equals("REQUESTERID") || column.equals("OWNERID") || column.equals("TECHNICIANID")
                    || column.equals("CREATEDBYID") || column.equals("CREATEDBY") || column.equals("INITIATORID") || column.equals("OBOID"))) {
                String name = sdUtil.getUserName((Long) value);
                shown = name == null ? shown : name;
            } else if (column.endsWith("ID")) {
                continue;
            }
            // "ID" is dropped from the label unless the value is a negative Long. So REQUESTERID
            // gives "Requester", CREATEDBYID and CREATEDBY both give "Created by", and an OWNERID
            // of -1 gives "Ownerid".
            String labelColumn = column.endsWith("ID") && !(value instanceof Long && ((Long) value).longValue() < 0) ? column.substring(0, column.length() - 2) : column;
            if (labelColumn.endsWith("BY")) {
                labelColumn = labelColumn.substring(0, labelColumn.length() - 2) + " BY";
            }
            // Only the first letter stays upper case and underscores become spaces, so
            // "DUE_BY_TIME" gives "Due by time".
            String label = labelColumn.charAt(0) + labelColumn.substring(1).toLowerCase().replace('_', ' ');
            content.append(label).append(" : ").append(shown).append('\n');
        }
        return content.toString();
    }
}
