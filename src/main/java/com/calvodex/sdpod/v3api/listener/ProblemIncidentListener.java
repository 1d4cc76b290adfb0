package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * An incident linked to or unlinked from a problem (problems/{id}/associated_incidents): the
 * request's HASPROBLEM flag follows, as ProblemManagementUtil sets it on the problem pages. The
 * link's id is the request's.
 */
public class ProblemIncidentListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (event.getType() == EventType.ADD || event.getType() == EventType.DELETE) {
            WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", event.getType() == EventType.ADD, event.getEntityId());
        }
    }
}
