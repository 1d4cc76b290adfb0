package com.calvodex.sdpod.v3api.workflow;

/**
 * Raised when a workflow refuses the operation it ran for, e.g. a business rule that changed the
 * site ("site_changed_in_br"). The message key names the reason; abortOperation tells whether the
 * whole operation is to be stopped.
 */
public class WorkFlowException extends Exception {

    private Boolean abortOperation = Boolean.FALSE;

    private String messageKey;

    public WorkFlowException(String message) {
        super(message);
        this.messageKey = message;
    }

    public WorkFlowException(String message, Throwable cause) {
        super(message, cause);
        this.messageKey = message;
    }

    public WorkFlowException(Throwable cause, Boolean abortOperation, String messageKey) {
        super(messageKey, cause);
        this.abortOperation = abortOperation;
        this.messageKey = messageKey;
    }

    public Boolean isAbortOperation() {
        return abortOperation;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
