/*
 * Parses one fetched mail into fields the mail handlers read. The constructor runs in a fixed
 * order. readHeaders fills the addresses, ids, subject and date, and readMaxAttachmentSize sets
 * the size limit. readContent walks the MIME tree, gathering HTML and plain text and handing other
 * parts to readAttachment, which checks, scans and files each one as inline or regular.
 * Plain-text-only mails then go to MailAPI. Last, loadMailDetails uses the subject and threading
 * headers to decide the sender, the notifications replied to and the module.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.sun.mail.imap.IMAPMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * One mail fetched from the incoming mail server, with its addresses, headers, content and
 * attachments read out, and the details the mail handlers share (sender, module, notification ids).
 */
public class IncomingMail
{
    private static Logger logger = Logger.getLogger(IncomingMail.class.getName());

    // Used when no attachment size limit is configured.
    private static final long DEFAULT_MAX_ATTACHMENT_SIZE_IN_MB = 10L;

    public Long userId = null;
    public String subject = "";
    public String htmlContent = "";
    public String plainTextContent = "";
    public boolean hasHtml = false;
    public boolean hasInline = false;
    public boolean isBouncedMail = false;
    public boolean processMailFromNewUser = true;

    public String module = null;
    public Long moduleId = null;
    public Object moduleBean = null;

    public Long notificationIdForReplyId = null;
    public Long notificationIdForMessageId = null;

    public ArrayList attachmentList = new ArrayList();
    public HashMap attachmentMap = new HashMap();
    public LinkedHashMap inlineFileNameVsStreamMap = new LinkedHashMap();
    public LinkedHashMap inlineCidVsFileNameMap = new LinkedHashMap();

    public HashMap<String, Object> avScanDetails = new HashMap<String, Object>();
    public HashMap<String, HashMap<String, String>> strippedAttachmentMap = new HashMap<String, HashMap<String, String>>();
    /**
     * Both limits start at the default, 10 MB and 10 × 1024 × 1024 = 10485760 bytes, and
     * readMaxAttachmentSize replaces them together.
     */
    public String maxAttachmentSizeInMB = String.valueOf(DEFAULT_MAX_ATTACHMENT_SIZE_IN_MB);
    public long maxAttachmentSizeInBytes = DEFAULT_MAX_ATTACHMENT_SIZE_IN_MB * 1024 * 1024;

    private Object message = null;
    private String fromAddress = null;
    private String senderName = null;
    private String toAddress = null;
    private String ccAddress = null;
    private String bccAddress = null;
    private String messageId = null;
    private String inReplyTo = null;
    private String referencesHeader = null;
    private Long sentDate = null;
    private HashMap<String, String> allHeaders = new HashMap<String, String>();
    private boolean mailMovedToErrorFolder = false;

    public IncomingMail(Message mailMessage) throws Exception
    {
        this.message = mailMessage;
        readHeaders(mailMessage);
        // Runs before readContent so the limit fields are set when readAttachment passes this
        // object to the attachment checks.
        readMaxAttachmentSize();
        readContent(mailMessage);
        // Only mails in which no HTML part was found are handed to MailAPI's plain text handling.
        if (!hasHtml) {
            MailAPI.getInstance().handlePlainTextMails(this);
        }
        loadMailDetails();
    }

    private void readHeaders(Message mailMessage) throws Exception
    {
        Enumeration headers = mailMessage.getAllHeaders();
        while (headers.hasMoreElements()) {
            Header header = (Header) headers.nextElement();
            // Header names are kept in lower case; the handlers look them up that way.
            String name = header.getName().toLowerCase();
            // When a header repeats, such as Received, only its first value is kept.
            if (!allHeaders.containsKey(name)) {
                allHeaders.put(name, header.getValue());
            }
        }
        String mailSubject = mailMessage.getSubject();
        subject = mailSubject == null ? "" : mailSubject;

        Address[] from = mailMessage.getFrom();
        // Only the first From address is used; when it is not an InternetAddress, its text form
        // becomes the address and senderName stays null.
        if (from != null && from.length > 0) {
            if (from[0] instanceof InternetAddress) {
                InternetAddress address = (InternetAddress) from[0];
                fromAddress = address.getAddress();
                senderName = address.getPersonal();
            } else {
                fromAddress = from[0].toString();
            }
        }
        MailAPI mailAPI = MailAPI.getInstance();
        Address[] to = mailMessage.getRecipients(Message.RecipientType.TO);
        Address[] cc = mailMessage.getRecipients(Message.RecipientType.CC);
        Address[] bcc = mailMessage.getRecipients(Message.RecipientType.BCC);
        // The handlers take "Not Provided" for a mail without a To, Cc or Bcc address.
        toAddress = to == null ? "Not Provided" : mailAPI.addressToString(to);
        ccAddress = cc == null ? "Not Provided" : mailAPI.addressToString(cc);
        bccAddress = bcc == null ? "Not Provided" : mailAPI.addressToString(bcc);

        if (mailMessage instanceof MimeMessage) {
            messageId = ((MimeMessage) mailMessage).getMessageID();
        }
        // Falls back to the raw message-id header when the message is not a MimeMessage or gave no
        // id.
        if (messageId == null) {
            messageId = allHeaders.get("message-id");
        }
        inReplyTo = allHeaders.get("in-reply-to");
        referencesHeader = allHeaders.get("references");
        // The sent date is preferred and the received date is used otherwise; with neither,
        // sentDate stays null and getBasicDetails prints an empty date.
        if (mailMessage.getSentDate() != null) {
            sentDate = mailMessage.getSentDate().getTime();
        } else if (mailMessage.getReceivedDate() != null) {
            sentDate = mailMessage.getReceivedDate().getTime();
        }
    }

    private void readMaxAttachmentSize()
    {
        try {
            String maxSize = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("MaxAttachmentSize");
            // A blank or missing setting keeps the default; the value is reparsed, so " 025 " is
            // stored as "25".
            if (maxSize != null && !"".equals(maxSize.trim())) {
                maxAttachmentSizeInMB = String.valueOf(Long.parseLong(maxSize.trim()));
            }
        } catch (Exception ex) {
            // A value that is not a whole number, such as "5.5", throws in parseLong and the
            // default stays.
            logger.log(Level.INFO, "Attachment size limit not read, using {0} MB", maxAttachmentSizeInMB);
        }
        // For a setting of 25, the limit is 25 × 1024 × 1024 = 26214400 bytes.
        maxAttachmentSizeInBytes = Long.parseLong(maxAttachmentSizeInMB) * 1024 * 1024;
    }

    private void readContent(Part part) throws Exception
    {
        String disposition = part.getDisposition();
        String fileName = part.getFileName();
        // The parts of a multipart are read in order, so text from several parts is appended in
        // document order.
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                readContent(multipart.getBodyPart(i));
            }
        } else if (part.isMimeType("message/rfc822") && fileName == null) {
            readContent((Part) part.getContent());
        } else if (fileName == null && !Part.ATTACHMENT.equalsIgnoreCase(disposition) && part.isMimeType("text/html")) {
            htmlContent = htmlContent + (String) part.getContent();
            hasHtml = true;
        } else if (fileName == null && !Part.ATTACHMENT.equalsIgnoreCase(disposition) && part.isMimeType("text/*")) {
            plainTextContent = plainTextContent + String.valueOf(part.getContent());
        } else {
            // Everything else, including named message parts and any non-text type, goes to
            // readAttachment.
            readAttachment(part, disposition, fileName);
        }
    }

    private void readAttachment(Part part, String disposition, String fileName) throws Exception
    {
        MailAPI mailAPI = MailAPI.getInstance();
        String contentId = null;
        if (part instanceof MimePart) {
            contentId = ((MimePart) part).getContentID();
        }
        // MimeUtility.decodeText turns an encoded-word name into readable text; a part without a
        // name is called "attachment".
        String originalFileName = fileName == null ? "attachment" : MimeUtility.decodeText(fileName);
        // A part counts as inline when it has a Content-ID and is not marked as an attachment, so
        // both a null and an inline disposition qualify.
        boolean isInline = contentId != null && !Part.ATTACHMENT.equalsIgnoreCase(disposition);
        // Special characters are replaced before getNanoTimedFileName is applied; this stored
        // name, not the original, is the key in the maps below.
        String storedName = mailAPI.getNanoTimedFileName(mailAPI.replaceSpecialCharactersForMailAttachments(originalFileName, false));

        // The part's bytes are read in full and wrapped, so the validity check, the virus scan and
        // the stored entry all receive the same in-memory stream.
        BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(readBytes(part.getInputStream())));
        // The virus scan runs only when the validity check passes; a part that fails either check
        // is dropped and put in neither map.
        if (!mailAPI.isValidAttachment(originalFileName, storedName, bis, this) || mailAPI.isVirusDetected(storedName, bis, this)) {
            return;
        }
        if (isInline) {
            // Angle brackets are stripped, so a Content-ID of <img1@x> is filed under
            // "cid:img1@x", the form an HTML body uses to refer to it.
            String cid = contentId.replaceAll("[<>]", "");
            hasInline = true;
            inlineCidVsFileNameMap.put("cid:" + cid, storedName);
            inlineFileNameVsStreamMap.put(storedName, bis);
        } else {
            attachmentList.add(storedName);
            attachmentMap.put(storedName, bis);
        }
    }

    private byte[] readBytes(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads in 8192-byte chunks until end of stream, so an empty part yields an empty array;
        // the input is closed after the full read.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    // Works out the sender, the notification the mail replies to and the module it belongs to.
    private void loadMailDetails() throws Exception
    {
        MailAPI mailAPI = MailAPI.getInstance();
        // The bounce check runs only when bounce handling is enabled.
        isBouncedMail = mailAPI.isBouncedMailEnabled() && mailAPI.isBouncedMail(this);
        processMailFromNewUser = mailAPI.processEmailFromNewUser();
        // With no From address, userId stays null.
        if (fromAddress != null) {
            userId = mailAPI.getExistingUserId(fromAddress);
        }

        // the notification rows keep the number of the message ids this instance gives its mails
        HashMap notifIdMap = mailAPI.getNotificationId(NotificationFactory.getInstance().getMessageId(inReplyTo), NotificationFactory.getInstance().getMessageId(messageId));
        notificationIdForReplyId = (Long) notifIdMap.get("replyid_notifId");
        notificationIdForMessageId = (Long) notifIdMap.get("messageid_notifId");

        // The module comes from the first source that gives one: the notification replied to, then
        // the References header, then the subject, and otherwise "Request".
        if (notificationIdForReplyId != null) {
            module = mailAPI.getModuleFromHeader(notificationIdForReplyId);
        }
        if (module == null && referencesHeader != null) {
            module = mailAPI.getModuleFromReferenceHeader(referencesHeader);
        }
        if (module == null) {
            module = mailAPI.getModuleFromTitle(subject);
        }
        if (module == null) {
            module = "Request";
        }
        // Only non-request modules take their id from the subject; for requests, moduleId stays
        // null here until RequestMail.addInAddedRequestList sets it.
        if (!"Request".equals(module)) {
            moduleId = mailAPI.getIDFromTitle(subject, module);
        }
        // The chosen module is also recorded in avScanDetails.
        avScanDetails.put("module", module);
    }

    public Object getMessage()
    {
        return message;
    }

    public IMAPMessage getImapMessage()
    {
        // Returns null when the message is not an IMAP message.
        return message instanceof IMAPMessage ? (IMAPMessage) message : null;
    }

    public String getFromAddress()
    {
        return fromAddress;
    }

    /**
     * MailAPI works out the name from the address and the personal name, which may be null.
     */
    public String getSenderName()
    {
        return MailAPI.getInstance().getSendersName(fromAddress, senderName);
    }

    public String getToAddress()
    {
        return toAddress;
    }

    public String getCcAddress()
    {
        return ccAddress;
    }

    public String getBccAddress()
    {
        return bccAddress;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getInReplyTo()
    {
        return inReplyTo;
    }

    public String getReferencesHeader()
    {
        return referencesHeader;
    }

    public Long getSentDate()
    {
        return sentDate;
    }

    public HashMap<String, String> getAllHeaders()
    {
        // Returns the map itself, keyed by lower-cased names, so callers share any later changes.
        return allHeaders;
    }

    public HashMap<String, HashMap<String, String>> getStrippedAttachmentMap()
    {
        return strippedAttachmentMap;
    }

    // Records an attachment left out of the mail's processing, grouped by the reason.
    public void putInStrippedAttachmentMap(String invalidityType, String fileName, String detail)
    {
        // Files are grouped under their reason; the same file name under the same reason keeps
        // only the latest detail.
        HashMap<String, String> files = strippedAttachmentMap.get(invalidityType);
        if (files == null) {
            files = new HashMap<String, String>();
            strippedAttachmentMap.put(invalidityType, files);
        }
        files.put(fileName, detail);
    }

    public void setMailMovedToErrorFolder(boolean moved)
    {
        this.mailMovedToErrorFolder = moved;
    }

    public boolean isMailMovedToErrorFolder()
    {
        return mailMovedToErrorFolder;
    }

    public String getOriginalMimeContent()
    {
        try {
            // Writes the full raw message as UTF-8 text; returns "" when there is no message or
            // writing fails.
            if (message instanceof Message) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((Message) message).writeTo(out);
                return out.toString("UTF-8");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to read the mime content of the mail", ex);
        }
        return "";
    }

    public String getBasicDetails()
    {
        // A null From address or Message-ID is printed as "null" by the string concatenation.
        return "Subject : " + subject + "\nFrom : " + fromAddress + "\nTo : " + toAddress + "\nMessage-ID : " + messageId
            + "\nSent date : " + (sentDate == null ? "" : new java.util.Date(sentDate).toString());
    }

    public String getBasicDetailsHtml()
    {
        // The text goes through MailAPI's plain text handling before each newline becomes <br>.
        return MailAPI.getInstance().handlePlainTextMails(getBasicDetails()).replaceAll("\n", "<br>");
    }
}
