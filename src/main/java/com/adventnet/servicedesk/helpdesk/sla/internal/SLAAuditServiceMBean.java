package com.adventnet.servicedesk.helpdesk.sla.internal;

import com.adventnet.persistence.DataObject;

/**
 * The life cycle of the SLA audit service, run by the server's start.
 */
public interface SLAAuditServiceMBean {

    void create(DataObject d) throws Exception;

    void start();

    void stop();

    void destroy();
}
