/*
 * Carries the fields of a notification mail between a Struts form and its action: addresses,
 * subject, body, content type, module, ids and attachment details. Struts fills the fields through
 * the setters from request parameters of the same names, and the action reads them back through
 * the getters. Every value field is a String and starts as null.
 */
package com.adventnet.servicedesk.notification.form;

import org.apache.struts.action.ActionForm;
import java.util.logging.Logger;

public class SDNotifyForm extends ActionForm {

    private static Logger logger = Logger.getLogger(SDNotifyForm.class.getName());

    /**
     * The attachment fields are kept as the text that was posted; nothing here splits or checks
     * them.
     */
    private String attPath = null;
    private String attSize = null;
    private String attach = null;
    private String attachments = null;
    private String bccAddress = null;
    private String ccAddress = null;
    private String contentType = null;
    private String desc = null;
    private String draftID = null;
    /**
     * Ids are held as posted text; nothing here checks that they are numeric, so the reader must
     * convert them.
     */
    private String id = null;
    private String module = null;
    private String notifyTo = null;
    private String orgReqIDStr = null;
    private String send = null;
    private String subject = null;
    private String to = null;
    private String userID = null;

    /**
     * The getters return the fields exactly as set, with no defaults: a parameter that was never
     * posted reads back as null.
     */
    public String getBccAddress() {
        return bccAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The content type can also be set in code, not only bound from the form.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDesc() {
        return desc;
    }

    public String getId() {
        return id;
    }

    public String getModule() {
        return module;
    }

    public String getNotifyTo() {
        return notifyTo;
    }

    public String getOrgReqIDStr() {
        return orgReqIDStr;
    }

    public String getSend() {
        return send;
    }

    public String getSubject() {
        return subject;
    }

    public String getTo() {
        return to;
    }

    public String getUserID() {
        return userID;
    }

    public void setAttPath(String attPath) {
        this.attPath = attPath;
    }

    public void setAttSize(String attSize) {
        this.attSize = attSize;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public void setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
    }

    public void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDraftID(String draftID) {
        this.draftID = draftID;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setNotifyTo(String notifyTo) {
        this.notifyTo = notifyTo;
    }

    public void setOrgReqIDStr(String orgReqIDStr) {
        this.orgReqIDStr = orgReqIDStr;
    }

    public void setSend(String send) {
        this.send = send;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
