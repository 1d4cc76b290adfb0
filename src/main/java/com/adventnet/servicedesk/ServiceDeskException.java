/*
 * Checked exception that carries, besides the message and optional cause, an error code, a
 * ResultObject of named details and a StatusMessageForm. These three are plain fields set through
 * setters after construction, so a thrower creates the exception, sets what applies and throws it.
 */
package com.adventnet.servicedesk;

import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import java.util.logging.Logger;

/**
 * The application's checked exception: a message, an error code the callers test (50001, 50008,
 * 70001, 4002 ...), the result details and the status message to show.
 */
public class ServiceDeskException extends Exception {

    private static Logger logger = Logger.getLogger(ServiceDeskException.class.getName());

    /**
     * Stays -1 until setErrorCode runs, so a caller testing for a specific code finds no match on
     * an exception thrown without one.
     */
    private int errorCode = -1;
    private ResultObject resultObj = null;
    private StatusMessageForm statusMessageForm = null;

    public ServiceDeskException() {
        super();
    }

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Exception cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public ResultObject getResultObj() {
        return resultObj;
    }

    public void setResultObj(ResultObject resultObj) {
        this.resultObj = resultObj;
    }

    public StatusMessageForm getStatusMessageForm() {
        return statusMessageForm;
    }

    public void setStatusMessageForm(StatusMessageForm statusMessageForm) {
        this.statusMessageForm = statusMessageForm;
    }
}
