package com.calvodex.servicedesk.mail.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * State of one mail fetching run: the open connection (its folders and counters), the connection
 * settings it was made with, the mail being handled and the message ids handled so far.
 */
public class MailScheduleBean
{
    private HashMap connectionMap = null;
    private Properties connectionProperties = null;
    private IncomingMail incomingMail = null;
    private ArrayList<String> processedMessageIds = new ArrayList<String>();

    public MailScheduleBean(HashMap connectionMap, Properties connectionProperties)
    {
        this.connectionMap = connectionMap;
        this.connectionProperties = connectionProperties;
    }

    public HashMap getConnectionMap()
    {
        return connectionMap;
    }

    public Properties getConnectionProperties()
    {
        return connectionProperties;
    }

    public IncomingMail getIncomingMail()
    {
        return incomingMail;
    }

    public void setIncomingMail(IncomingMail incomingMail)
    {
        this.incomingMail = incomingMail;
    }

    public ArrayList<String> getProcessedMessageIds()
    {
        return processedMessageIds;
    }

    public void addProcessedMessageId(String messageId)
    {
        if (messageId != null && !processedMessageIds.contains(messageId)) {
            processedMessageIds.add(messageId);
        }
    }
}
