/*
 * Per-mail state passed among the request mail handlers. The constructor reads the e-mail parser
 * setting and, only when it is on, whether the subject holds the parser string. The handlers then
 * set the public fields as they thread or add requests. addInAddedRequestList both records each
 * added request and points the incoming mail at it. The attachment and inline tables start as null
 * and their processing flags start as false until set.
 */
package com.calvodex.servicedesk.mail.bean;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.MailAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the request mail handler learns about one incoming mail: the request it threads to, the
 * requests and conversations it produced, and the stored attachments shared by those requests.
 */
public class RequestMail
{
    private static Logger logger = Logger.getLogger(RequestMail.class.getName());

    public Long parentId = null;
    public DataObject parentDO = null;
    public boolean isThreaded = false;
    public String contentBasedReopenStatus = null;
    public boolean emailParserEnabled = false;
    public boolean subjectContainsParserString = false;
    public boolean restrictNewRequest = false;
    public boolean isSystemRequester = false;
    public ArrayList<Long> queueList = new ArrayList<Long>();
    /**
     * Each entry maps "requestId", and "conversationId" when there is one, to ids, in the order
     * the requests were added.
     */
    public ArrayList<HashMap<String, Long>> addedRequestList = new ArrayList<HashMap<String, Long>>();

    private Hashtable attachmentHash = null;
    private Hashtable inlineHash = null;
    private Boolean canIncludeAttachmentsForProcessing = Boolean.FALSE;
    private Boolean canIncludeInlineImgsForProcessing = Boolean.FALSE;

    public RequestMail(IncomingMail incomingMail)
    {
        try {
            MailAPI mailAPI = MailAPI.getInstance();
            // If a parser check throws, the exception is logged and the mail is still handled;
            // emailParserEnabled may already be true while subjectContainsParserString stays
            // false.
            emailParserEnabled = mailAPI.emailParserEnabled();
            if (emailParserEnabled) {
                subjectContainsParserString = mailAPI.isSubjectContainsString(incomingMail.subject);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to read the e-mail parser settings", ex);
        }
    }

    // Notes the request (and the conversation, when the mail was added as one) this mail produced.
    public void addInAddedRequestList(Long requestId, Long conversationId, IncomingMail incomingMail)
    {
        HashMap<String, Long> workOrderMap = new HashMap<String, Long>();
        workOrderMap.put("requestId", requestId);
        // A null conversation id leaves the key out rather than storing null.
        if (conversationId != null) {
            workOrderMap.put("conversationId", conversationId);
        }
        addedRequestList.add(workOrderMap);
        // Each call overwrites moduleId, so the mail ends up pointing at the last request added.
        incomingMail.moduleId = requestId;
    }

    public Hashtable getAttachmentHash()
    {
        return attachmentHash;
    }

    public void setAttachmentHash(Hashtable attachmentHash)
    {
        this.attachmentHash = attachmentHash;
    }

    public Hashtable getInlineHash()
    {
        return inlineHash;
    }

    public void setInlineHash(Hashtable inlineHash)
    {
        this.inlineHash = inlineHash;
    }

    public Boolean getCanIncludeAttachmentsForProcessing()
    {
        return canIncludeAttachmentsForProcessing;
    }

    public void setCanIncludeAttachmentsForProcessing(Boolean canInclude)
    {
        this.canIncludeAttachmentsForProcessing = canInclude;
    }

    public Boolean getCanIncludeInlineImgsForProcessing()
    {
        return canIncludeInlineImgsForProcessing;
    }

    public void setCanIncludeInlineImgsForProcessing(Boolean canInclude)
    {
        this.canIncludeInlineImgsForProcessing = canInclude;
    }
}
