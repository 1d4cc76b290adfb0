package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds status messages and puts them on the request (attribute "StatusMessage", the list of
 * messages of the operation) for the page or the API answer to show.
 */
public class MessageUtil
{
    private static Logger logger = Logger.getLogger(MessageUtil.class.getName());
    private static MessageUtil messageUtil = null;

    public static final String STATUS_MESSAGE = "StatusMessage";

    public MessageUtil()
    {
    }

    public static synchronized MessageUtil getInstance()
    {
        if (messageUtil == null) {
            messageUtil = new MessageUtil();
        }
        return messageUtil;
    }

    public StatusMessageForm constructMSGForm(String messageType, String messageKey)
    {
        return constructMSGForm(messageType, messageKey, (Object[]) null);
    }

    public StatusMessageForm constructMSGForm(String messageType, String messageKey, List messageArgs)
    {
        return constructMSGForm(messageType, messageKey, messageArgs == null ? null : messageArgs.toArray());
    }

    public StatusMessageForm constructMSGForm(String messageType, String messageKey, String[] messageArgs)
    {
        return constructMSGForm(messageType, messageKey, (Object[]) messageArgs);
    }

    public StatusMessageForm constructMSGForm(String messageType, String messageKey, Object[] messageArgs)
    {
        StatusMessageForm msgForm = new StatusMessageForm(messageType, messageKey, messageArgs);
        try {
            String message = String.valueOf(SDResourceBundle.getI18nMsg(messageKey));
            msgForm.setMessage(messageArgs == null ? message : MessageFormat.format(message, messageArgs));
        } catch (Exception ex) {
            logger.log(Level.FINE, "No text for the message key " + messageKey, ex);
            msgForm.setMessage(messageKey);
        }
        return msgForm;
    }

    // A message with further details listed under it.
    public StatusMessageForm constructMSGForm(String messageType, String messageKey, String[] messageArgs, ArrayList additionalInfo)
    {
        StatusMessageForm msgForm = constructMSGForm(messageType, messageKey, messageArgs);
        msgForm.setAdditionalInfo(additionalInfo);
        return msgForm;
    }

    public ServiceDeskException constructSDException(String messageKey)
    {
        return constructSDException(messageKey, null);
    }

    // An error whose message is the resolved text of the key, carrying the error message form.
    public ServiceDeskException constructSDException(String messageKey, List messageArgs)
    {
        StatusMessageForm msgForm = constructMSGForm("error", messageKey, messageArgs);
        ServiceDeskException sde = new ServiceDeskException(msgForm.getMessage());
        sde.setStatusMessageForm(msgForm);
        return sde;
    }

    public void appendMessageForm(SDRequestWrapper request, StatusMessageForm msgForm)
    {
        List messages = (List) request.getAttribute(STATUS_MESSAGE);
        if (messages == null) {
            messages = new ArrayList();
            request.setAttribute(STATUS_MESSAGE, messages);
        }
        messages.add(msgForm);
    }

    // Replaces the messages on the request with this error.
    public void setErorrMessageForm(SDRequestWrapper request, StatusMessageForm msgForm)
    {
        List messages = new ArrayList();
        messages.add(msgForm);
        request.setAttribute(STATUS_MESSAGE, messages);
    }

    // Moves the messages an operation left on the form to the request.
    public void loadMessageFromForm(SDRequestWrapper request, SDPBaseForm form)
    {
        List formMessages = form.getStatusMSG();
        if (formMessages != null) {
            for (Object msgForm : formMessages) {
                appendMessageForm(request, (StatusMessageForm) msgForm);
            }
        }
    }

    /**
     * Reports a failed operation on the request: the message a ServiceDeskException carries, or
     * the exception's own text as an error.
     */
    public void handleServiceDeskException(SDRequestWrapper request, Exception ex)
    {
        StatusMessageForm msgForm = null;
        if (ex instanceof ServiceDeskException) {
            try {
                msgForm = ((ServiceDeskException) ex).getStatusMessageForm();
            } catch (Exception e) {
                logger.log(Level.FINE, "No message form on the exception", e);
            }
        }
        if (msgForm == null) {
            msgForm = new StatusMessageForm("error", null, null);
            msgForm.setMessage(ex.getMessage());
        }
        appendMessageForm(request, msgForm);
    }
}
