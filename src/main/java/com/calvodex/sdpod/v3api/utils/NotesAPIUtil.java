/*
 * Keeps the notes helper of each module, with request notes served by RequestNotesAPIUtil and
 * every other module sharing one lazily made instance. Note text is HTML in which mentions are
 * elements carrying MentionsUtil's type and id attributes; Jsoup reads them to collect ids by
 * type, to check that mentioned users exist, or to turn a mention back into plain text. Checked
 * user ids are stored in a NotesTransientObject kept on the APIRequest, so validateMentions must
 * run before sendMentionNotifications within the same request. sendMentionNotifications then
 * compares against the note's previous description, mails each newly mentioned user and adds
 * technician-space entries for them.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The notes of a module: mentions in a note's text (written as
 * <span data-mention-type="user|placeholder" data-mention-id="..">@name</span>), attachment
 * checks, and mention notifications. Modules with notes of their own (requests) extend it.
 */
public class NotesAPIUtil {

    private static Logger logger = Logger.getLogger(NotesAPIUtil.class.getName());

    /**
     * Key under which the NotesTransientObject is kept in the APIRequest's transient values, so
     * every step of one request shares a single object.
     */
    private static final String TRANSIENT_KEY = "NotesTransientObject";

    /**
     * Shared instance for all modules other than "request"; it is built on first use inside the
     * synchronized getInstance.
     */
    private static NotesAPIUtil instance = null;

    protected NotesAPIUtil() {
    }

    /** The notes helper of a module: the request's own for "request", the common one otherwise. */
    public static synchronized NotesAPIUtil getInstance(String module) throws Exception {
        // Request notes are answered by RequestNotesAPIUtil's own instance, and this class's
        // instance is never made for them.
        if ("request".equals(module)) {
            return RequestNotesAPIUtil.getInstance();
        }
        if (instance == null) {
            instance = new NotesAPIUtil();
        }
        return instance;
    }

    /**
     * Creates the transient object and stores it on first call; later calls in the same request
     * return that same object, with the mentions and module id already set on it.
     */
    public static NotesTransientObject getNotesTransientObjFromAPIRequest(APIRequest apiRequest) {
        NotesTransientObject transObj = (NotesTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
        if (transObj == null) {
            transObj = new NotesTransientObject();
            apiRequest.setTransientValue(TRANSIENT_KEY, transObj);
        }
        return transObj;
    }

    public static NotesTransientObject getNotesTransientObjFromEntityEvent(EntityEvent event) {
        NotesTransientObject transObj = getNotesTransientObjFromAPIRequest(event.request);
        // The module id is filled from the navigation's parent id only when nothing has set it
        // yet, so a value set earlier in the request is kept.
        if (transObj.getModuleId() == null && event.getNavigationInfo() != null) {
            transObj.setModuleId(event.getNavigationInfo().getParentId());
        }
        return transObj;
    }

    /** The mentions of the text by type (user, placeholder) into the map; the text is given back as it is. */
    public String parseMentionsAndRemoveValue(String note, Map<String, List<String>> mentionsMap) throws Exception {
        if (note == null) {
            return null;
        }
        // Only elements that carry the type attribute count as mentions; other markup is ignored.
        Document doc = Jsoup.parseBodyFragment(note);
        for (Element mention : doc.select("[" + MentionsUtil.TYPE_ATTR + "]")) {
            String type = mention.attr(MentionsUtil.TYPE_ATTR);
            String id = mention.attr(MentionsUtil.ID_ATTR);
            // Ids are grouped by the type attribute's value. Each id is kept once per type, in the
            // order first seen, so two mentions of user 5 give {"user": ["5"]}.
            List<String> ids = mentionsMap.get(type);
            if (ids == null) {
                ids = new ArrayList<String>();
                mentionsMap.put(type, ids);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return note;
    }

    /** Mentions of users who do not exist are refused (4001 on description); others stay. */
    public String validateMentions(NotesBean noteBean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {
        // Placeholder mentions are not checked here; only the "user" list is read.
        List<String> users = mentionsMap == null ? null : mentionsMap.get("user");
        if (users != null) {
            for (String userId : users) {
                try {
                    // The existence check is the lookup itself: any exception, whether from an
                    // unknown id or one that is not a number, is treated as an invalid mention.
                    APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), Long.valueOf(userId));
                    // Users are recorded one by one as they pass, so users before a failing one
                    // stay in the transient object when the 4001 is thrown.
                    transObj.addMention(Long.parseLong(userId));
                } catch (Exception e) {
                    String notesKey = transObj.getNotesKeyForParentOperation();
                    // With a notes key K from the parent operation, the error names the field
                    // K.description; without one it names plain description.
                    throw new SDPAPIException("invalid.user.mention", 4001, notesKey != null ? notesKey + ".description" : "description");
                }
            }
        }
        return note;
    }

    /** Mentions of users only, for modules that take no placeholders; the text with invalid ones removed. */
    public String parseAndValidateUserMentions(String note) throws Exception {
        // The map is only a work area; parseMentionsAndRemoveValue returns the text unchanged, so
        // the note is rewritten only by the removals below.
        java.util.HashMap<String, List<String>> mentions = new java.util.HashMap<String, List<String>>();
        parseMentionsAndRemoveValue(note, mentions);
        List<String> placeholders = mentions.get("placeholder");
        if (placeholders != null) {
            for (String id : placeholders) {
                // An empty placeholder id becomes null, and removeInvalidMention then turns every
                // placeholder mention into text, not just one.
                note = removeInvalidMention("placeholder", id == null || id.isEmpty() ? null : Long.valueOf(id), note);
            }
        }
        List<String> users = mentions.get("user");
        if (users != null) {
            for (String id : users) {
                try {
                    APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), Long.valueOf(id));
                } catch (Exception e) {
                    // Each failing user is removed separately, and each removal parses the current
                    // text again and serialises it anew.
                    note = removeInvalidMention("user", Long.valueOf(id), note);
                }
            }
        }
        return note;
    }

    /** The text with the mention of that type and id turned into its plain text. */
    public String removeInvalidMention(String type, Long id, String note) {
        if (note == null) {
            return null;
        }
        Document doc = Jsoup.parseBodyFragment(note);
        // The selector matches on the type value exactly, so a user removal leaves placeholder
        // mentions alone.
        for (Element mention : doc.select("[" + MentionsUtil.TYPE_ATTR + "=" + type + "]")) {
            // A null id matches every mention of the type; otherwise the id attribute must equal
            // the id's decimal form.
            if (id == null || String.valueOf(id).equals(mention.attr(MentionsUtil.ID_ATTR))) {
                // The element is replaced by its visible text, so a mention reading "@name" stays
                // in the note as plain "@name".
                mention.replaceWith(new org.jsoup.nodes.TextNode(mention.text()));
            }
        }
        // The result is Jsoup's serialisation of the body, so the markup can differ in form from
        // the input even where nothing was removed.
        return doc.body().html();
    }

    /** Attachments of a note must each name an attachment. */
    public void notesAttachmentValidations(NotesBean noteBean, NotesTransientObject transObj) throws Exception {
        // A note without an attachments array passes unchecked.
        JSONArray attachments = noteBean.optJSONArray("attachments");
        if (attachments == null) {
            return;
        }
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject att = attachments.optJSONObject(i);
            // Each entry must be a JSON object with an id; a string, a null or an object without
            // id stops the check at the first such entry.
            if (att == null || !att.has("id")) {
                String notesKey = transObj.getNotesKeyForParentOperation();
                // With a notes key K the field is reported as K.attachments, otherwise as
                // attachments.
                throw new SDPAPIException(4001, notesKey != null ? notesKey + ".attachments" : "attachments");
            }
        }
    }

    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        // For a parent entity "request" this gives "request-notes-mention".
        return parentEntity + "-notes-mention";
    }

    public String getModuleNameForDynamicNotification(String parentEntity) {
        return parentEntity;
    }

    /**
     * Mails each user the stored note mentions (as its mentions were checked) the module's mention
     * mail, once each; on an edit only the users the note did not mention before. A mail that fails
     * is logged, and the note stays as stored. The same users get the module's mention notification
     * in the technician space.
     */
    public void sendMentionNotifications(EntityEvent event, String template, DataObject notesDO) {
        NotesTransientObject transObj = getNotesTransientObjFromEntityEvent(event);
        List<String> mentionedBefore = new ArrayList<String>();
        // Ids mentioned in the old description are collected so that an edit does not mail them
        // again; on an add there is no old bean and every checked mention is mailed.
        String oldNote = event.old_ro_beanobj == null ? null : event.old_ro_beanobj.optString("description", null);
        if (oldNote != null) {
            for (Element mention : Jsoup.parseBodyFragment(oldNote).select("[" + MentionsUtil.TYPE_ATTR + "]")) {
                // For user mentions the id attribute is the user; for other types the user is read
                // from the USER_ATTR attribute.
                mentionedBefore.add("user".equals(mention.attr(MentionsUtil.TYPE_ATTR)) ? mention.attr(MentionsUtil.ID_ATTR) : mention.attr(MentionsUtil.USER_ATTR));
            }
        }
        String parentEntity = event.getNavigationInfo().getParentEntity().getName();
        ArrayList mentioned = new ArrayList();
        for (Long userId : transObj.getMentions()) {
            if (mentionedBefore.contains(String.valueOf(userId))) {
                continue;
            }
            try {
                sendImmediateMentionNotification(template, ServiceDeskUtil.getInstance().getUserEMailID(userId), "E-Mail", notesDO, transObj.getExtraParamsForMentions(),
                        parentEntity, transObj.getModuleId(), event.getEntity().getTableName(), event.getEntity());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Mention mail to user " + userId + " not sent", e);
            }
            // The user is listed for the technician-space entry even when the mail above failed.
            mentioned.add(userId);
        }
        try {
            // an author mentioning himself gets no notice
            Long authorId = ServiceDeskUtil.getInstance().getUserId();
            // remove(Object) takes out only the first element equal to the author's id; every
            // other user is kept.
            mentioned.remove(authorId);
            // A failure while adding the space entries is only logged, after every mail has
            // already been tried.
            TechnicianSpaceUtil.addDynamicNotifEntries(mentioned, new ArrayList(), new EntityBeanObject(new JSONObject().put("id", transObj.getModuleId())), authorId,
                    getNotifyTypeForDynamicNotification(parentEntity), getModuleNameForDynamicNotification(parentEntity));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Mention notifications of " + transObj.getModuleId() + " not added", e);
        }
    }

    /** Sends the mail telling the mentioned users; the id of the notification kept for it. */
    public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {
        // No address or a disabled template gives null, and no notification row is written.
        if (toAddress == null || toAddress.isEmpty()) {
            return null;
        }
        JSONObject details = APIFrameworkUtil.getNotificaitonTemplateDetails(template);
        if (!details.optBoolean("isenabled")) {
            return null;
        }
        String subject = details.optString("subject", "");
        String content = details.optString("content", "");
        // the template's variables of the record and its note ($RequestId, $Title ...) from the notes' data
        if (notesDO != null) {
            subject = NotificationStringParser.getInstance().getNotificationString(notesDO, subject);
            content = NotificationStringParser.getInstance().getNotificationString(notesDO, content);
        }
        // A notificationType in the extra parameters replaces the template name only as the
        // NOTIFICATIONTYPE stored below; the template details were already read under the original
        // name.
        if (extraParams != null && extraParams.has("notificationType")) {
            template = extraParams.getString("notificationType");
        }
        // The row records the mail's message id and the logged-in user as sender, and its title is
        // the subject after variable replacement.
        String messageId = com.adventnet.servicedesk.helpdesk.util.NotificationUtil.getInstance().checkFormatAndSendMail(toAddress, subject, content);
        DataObject notification = com.adventnet.persistence.DataAccess.constructDataObject();
        com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("Notification");
        row.set("NOTIFICATIONTITLE", subject);
        row.set("NOTIFICATIONTYPE", template);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        row.set("MESSAGEID", messageId);
        row.set("SENDERID", com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId());
        notification.addRow(row);
        notification = com.adventnet.persistence.DataAccess.add(notification);
        // The id is read from the DataObject returned by DataAccess.add, which holds the generated
        // NOTIFICATIONID.
        Long notificationId = (Long) notification.getFirstValue("Notification", "NOTIFICATIONID");
        logger.log(Level.FINE, "Mention notification {0} sent for {1} {2} in {3}", new Object[] { notificationId, parentEntity, parentEntityId, notificationMode });
        return notificationId;
    }
}
