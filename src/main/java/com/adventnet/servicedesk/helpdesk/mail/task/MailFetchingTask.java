package com.adventnet.servicedesk.helpdesk.mail.task;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.mailutils.DefaultMailHandler;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Runs on MailFetchingSchedule: fetches the mails of the incoming mail server (the IMAP or POP
 * server of IncomingMailServer; nothing when none is set) and hands each to its handler. Keeps the
 * count of consecutive failures to reach the mailbox.
 */
public class MailFetchingTask implements Task {

    private static Logger logger = Logger.getLogger(MailFetchingTask.class.getName());

    private static Long connectivityRetryValue = Long.valueOf(0);

    public static synchronized Long getConnectivityRetryValue() {
        return connectivityRetryValue;
    }

    public static synchronized void setConnectivityRetryValue(Long retries) {
        connectivityRetryValue = retries == null ? Long.valueOf(0) : retries;
    }

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.FINE, "executing task MailFetching : {0}", taskContext.getScheduleName());
        fetchMails();
    }

    // One run at a time: the mails a run handled are gone from the mailbox when the next one reads it.
    private static synchronized void fetchMails() throws Exception {
        Row server = DataAccess.get("IncomingMailServer", (Criteria) null).getFirstRow("IncomingMailServer");
        if (server == null || server.get("SERVERNAME") == null) {
            return;
        }
        // the mails' requests and logs belong to the default portal
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        String host = (String) server.get("SERVERNAME");
        Integer port = (Integer) server.get("PORT");
        String protocol = ((String) server.get("SERVERTYPE")).toLowerCase();
        Properties props = new Properties();
        props.put("mail." + protocol + ".host", host);
        props.put("mail." + protocol + ".user", String.valueOf(server.get("USERNAME")));
        props.put("mail." + protocol + ".connectiontimeout", "30000");
        props.put("mail." + protocol + ".timeout", "60000");
        MailAPI mailAPI = MailAPI.getInstance();
        Store store = null;
        Folder inbox = null;
        try {
            store = Session.getInstance(props).getStore(protocol);
            store.connect(host, port == null ? -1 : port, (String) server.get("USERNAME"), (String) server.get("PASSWORD"));
            inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            setConnectivityRetryValue(0L);
            HashMap connectionMap = new HashMap();
            connectionMap.put("mailserver", "javamail");
            connectionMap.put("isIMAP", Boolean.valueOf(protocol.startsWith("imap")));
            connectionMap.put("folderObj", inbox);
            connectionMap.put("errorMailsCount", Long.valueOf(0));
            String errorFolderName = (String) server.get("ERRORFOLDER");
            if (errorFolderName != null && protocol.startsWith("imap")) {
                Folder errorFolder = store.getFolder(errorFolderName);
                if (errorFolder.exists() || errorFolder.create(Folder.HOLDS_MESSAGES)) {
                    connectionMap.put("errorFolderObj", errorFolder);
                    connectionMap.put("errorfolderresult", Integer.valueOf(1));
                }
            }
            MailScheduleBean scheduleBean = new MailScheduleBean(connectionMap, props);
            for (Message message : inbox.getMessages()) {
                handleMail(scheduleBean, message);
            }
            ErrorMailUtil.getInstance().removeErrorMailLogFiles(scheduleBean);
            HdServiceDeskUtil.getInstance().setMailFetchedTime();
        } catch (MailException me) {
            logger.log(Level.INFO, "Mail fetching stopped : {0}", me.getMessage());
            mailAPI.populateMailLog(me);
        } catch (MessagingException ex) {
            logger.log(Level.SEVERE, "Mails not fetched from " + host, ex);
            if (mailAPI.isConnectivityException(ex.getMessage())) {
                mailAPI.notifyConnectivityIssue();
            } else {
                mailAPI.populateMailLog("Mails not fetched from " + host, MailUtilities.getInstance().getRootCauseAsString(ex), 1, 4);
            }
        } finally {
            if (inbox != null && inbox.isOpen()) {
                inbox.close(true);
            }
            if (store != null) {
                store.close();
            }
        }
    }

    // A reply to an approval mail goes to the approval handler, any other mail to the default one.
    // A handled mail leaves the mailbox; one whose failure stops fetching goes to the error folder,
    // else the run stops there (MailException) and the mail is fetched again the next time.
    private static void handleMail(MailScheduleBean scheduleBean, Message message) throws Exception {
        MailAPI mailAPI = MailAPI.getInstance();
        IncomingMail incomingMail = null;
        try {
            incomingMail = new IncomingMail(message);
            scheduleBean.setIncomingMail(incomingMail);
            String fromAddress = incomingMail.getFromAddress();
            // the sent mails are known by their message ids as the notification rows keep them
            String sentMessageId = NotificationFactory.getInstance().getMessageId(incomingMail.getMessageId());
            if (mailAPI.isNotificationMail(sentMessageId, incomingMail.getSentDate()) || mailAPI.isBlockedUserMail(fromAddress) || mailAPI.isRejectedUserMail(fromAddress)) {
                logger.log(Level.INFO, "Mail with subject {0} from {1} not processed: sent by this server, or from a blocked or rejected user", new Object[]{incomingMail.subject, fromAddress});
            } else if (mailAPI.isApprovalEmailReply(incomingMail.getInReplyTo())) {
                ApprovalMailHandler.getInstance().handleMailObject(incomingMail);
                mailAPI.sendAttachmentStrippedNotificationMail(incomingMail);
            } else {
                DefaultMailHandler.getInstance().handleMailObject(incomingMail);
                mailAPI.sendAttachmentStrippedNotificationMail(incomingMail);
            }
        } catch (Exception ex) {
            MailException me = ex instanceof MailException ? (MailException) ex : new MailException("Exception occurred while handling the mail : " + ex.getMessage(), ex);
            me.incomingMail = incomingMail;
            if (me.isStopMailFetching()) {
                Folder errorFolder = (Folder) scheduleBean.getConnectionMap().get("errorFolderObj");
                if (incomingMail == null && errorFolder != null) {
                    // a mail that can't be read has no IncomingMail for moveMailsToBackupFolder: the message itself is moved
                    MailUtilities.getInstance().moveMails(message.getFolder(), errorFolder, new Message[]{message});
                    mailAPI.populateMailLog(me.clone("Error : Mail has been moved to error folder due to an exception"));
                    return;
                }
                mailAPI.moveMailsToBackupFolder(scheduleBean, me);
                return;
            }
            if (me.doPopulateSystemLog()) {
                mailAPI.populateMailLog(me);
            }
        } finally {
            // a bounced mail's mark (RequestMailHandler) must not pass to the next mail
            SDPThreadLocal.remove();
        }
        scheduleBean.addProcessedMessageId(incomingMail.getMessageId());
        message.setFlag(Flags.Flag.DELETED, true);
    }
}
