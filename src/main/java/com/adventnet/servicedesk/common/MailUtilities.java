package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

/**
 * Mail settings (GlobalConfig category "MailSettings" and the mail server rows), the ids of the
 * mails this server sent, and moving fetched mails between folders.
 */
public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    // The message ids of the latest mails sent, with the time they were sent.
    private static final int MESSAGE_ID_CACHE_SIZE = 1000;

    private static final Map<String, Long> MESSAGE_IDS = new LinkedHashMap<String, Long>(16, 0.75f, false) {
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MESSAGE_ID_CACHE_SIZE;
        }
    };

    private static MailUtilities instance = null;

    public static synchronized MailUtilities getInstance() {
        if (instance == null) {
            instance = new MailUtilities();
        }
        return instance;
    }

    public static boolean isNullOrEmptyString(String str) {
        return str == null || str.trim().length() == 0;
    }

    public void addToMessageIdCache(String messageId, Long sentTime) {
        synchronized (MESSAGE_IDS) {
            MESSAGE_IDS.put(messageId, sentTime);
        }
    }

    // True when the mail is one this server sent (a notification coming back).
    public boolean isNotificationMail(String messageId, Long sentDate) {
        if (messageId == null) {
            return false;
        }
        synchronized (MESSAGE_IDS) {
            return MESSAGE_IDS.containsKey(messageId);
        }
    }

    // The id this server puts in the header of the mails it sends, kept in the settings.
    public String getInstanceIdHeaderValue() throws Exception {
        String instanceId = getMailConfigValue("MailSettings", "INSTANCE_ID");
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("INSTANCE_ID", "MailSettings", instanceId);
        }
        return instanceId;
    }

    // A mail setting: the parameter of the category.
    public String getMailConfigValue(String category, String parameter) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Mail setting " + category + "/" + parameter + " not read", e);
            return null;
        }
    }

    private String getSetting(String parameter, String defaultValue) throws Exception {
        String value = getMailConfigValue("MailSettings", parameter);
        return value != null ? value : defaultValue;
    }

    // The mail settings every mail operation reads.
    public HashMap<String, Object> getCommonMailProperties() throws Exception {
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("maildebug", Boolean.valueOf(getSetting("MAIL_DEBUG", "false")));
        props.put("disablenewrequest", Boolean.valueOf(getSetting("DISABLE_NEW_REQUEST", "false")));
        props.put("exceptionlist", getMailConfigValue("MailSettings", "EXCEPTION_LIST"));
        props.put("ERRORMAILSTHRESHOLD", Long.valueOf(getSetting("ERROR_MAILS_THRESHOLD", "50")));
        props.put("ERRORSTOPMAILFETCHING", Boolean.valueOf(getSetting("ERROR_STOP_MAIL_FETCHING", "false")));
        props.put("ERRORMAILNOTIFICATIONENABLED", Boolean.valueOf(getSetting("ERROR_MAIL_NOTIFICATION_ENABLED", "true")));
        return props;
    }

    // The kind of incoming server in use: "javamail" (IMAP/POP) or "ews".
    public String getSelectedIncomingServer() throws Exception {
        return getSetting("INCOMING_SERVER", "javamail");
    }

    public String getSelectedOutgoingServer() throws Exception {
        return getSetting("OUTGOING_SERVER", "javamail");
    }

    public DataObject getOutgoingMailAliases() throws Exception {
        return DataAccess.get("OutgoingMailAliases", (Criteria) null);
    }

    // The message of the innermost cause.
    public String getRootCauseAsString(Exception exception) {
        Throwable cause = exception;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getClass().getName() + ": " + cause.getMessage();
    }

    public String getRootCauseAsString(MailException exception) {
        return getRootCauseAsString((Exception) exception);
    }

    // Copies the mails to the target folder and deletes them from the source folder.
    public void moveMails(Folder source, Folder target, Message[] messages) throws Exception {
        if (messages == null || messages.length == 0) {
            return;
        }
        source.copyMessages(messages, target);
        source.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
        logger.log(Level.INFO, "{0} mails moved to {1}", new Object[]{messages.length, target.getFullName()});
    }

    public void moveMails(microsoft.exchange.webservices.data.core.service.folder.Folder target, EmailMessage[] messages) throws Exception {
        for (EmailMessage message : messages) {
            message.move(target.getId());
        }
    }
}
