/*
 * Holds one approver's answer on a purchase request as a mutable bean. It has eight private
 * fields, and each is read and written through a plain getter and setter that does no checks or
 * conversion.
 */
package com.calvodex.servicedesk.purchase.form;

/**
 * An approver's answer on a purchase request: which request, level and approver, the comments,
 * and the mail that tells of it.
 */
public class PurchaseApprovalForm {

    /**
     * The Long ids and the String fields start as null and stay null until they are set, because
     * nothing in this class rejects a missing value.
     */
    private Long requestId;
    private Long approverId;
    private Long approvalLevel;
    private String description;
    private String subject;
    /**
     * All addresses are kept as one string exactly as given, and nothing here splits or checks it.
     */
    private String mailIds;
    /**
     * This field is primitive, so it reads false until setEnableMailNotify(true) is called, and
     * its getter follows the boolean "is" naming.
     */
    private boolean enableMailNotify;
    /**
     * Any text is accepted here, including null, because the setter compares it against no list of
     * modes.
     */
    private String approvalActionMode;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getApproverId() {
        return approverId;
    }

    public void setApproverId(Long approverId) {
        this.approverId = approverId;
    }

    public Long getApprovalLevel() {
        return approvalLevel;
    }

    public void setApprovalLevel(Long approvalLevel) {
        this.approvalLevel = approvalLevel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMailIds() {
        return mailIds;
    }

    public void setMailIds(String mailIds) {
        this.mailIds = mailIds;
    }

    public boolean isEnableMailNotify() {
        return enableMailNotify;
    }

    public void setEnableMailNotify(boolean enableMailNotify) {
        this.enableMailNotify = enableMailNotify;
    }

    public String getApprovalActionMode() {
        return approvalActionMode;
    }

    public void setApprovalActionMode(String approvalActionMode) {
        this.approvalActionMode = approvalActionMode;
    }
}
