/*
 * Works out which request workflow events an operation fires and parses event names back into
 * constants. The switch picks events from the operation, the convenience operation name and an
 * optional internal event. For ADD, UPDATE and DELETE the returned list holds exactly one event.
 * Any other operation yields an empty list. The returned Optional is always present.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RequestWorkFlowEventFactory extends WorkFlowEventFactory {

    public RequestWorkFlowEventFactory(String module) {
        super(module);
    }

    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent) {
        List<WorkFlowEvent> workFlowEvents = new ArrayList<>();
        switch(operation) {
            case ADD:

                // On ADD only approval actions and denials map to their own events; a reply or any
                // other internal event, or none, falls through to CREATED.
                if(entityInternalEvent.isPresent() && entityInternalEvent.get() instanceof WorkOrderAPIUtil.INTERNAL_OPERATIONS) {
                    WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = (WorkOrderAPIUtil.INTERNAL_OPERATIONS) entityInternalEvent.get();
                    switch (internalOp) {
                        case APPROVAL_ACTION:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_APPROVED);
                            break;
                        case APPROVAL_DENIAL:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_REJECTED);
                            break;
                    }
                }
                if(workFlowEvents.isEmpty()) {
                    workFlowEvents.add(RequestWorkFlowEvent.CREATED);
                }
                break;
            case UPDATE:
                {
                    // A restore from trash wins over any internal event; equalsIgnoreCase returns
                    // false for a null name, so a missing name goes on to the internal-event
                    // checks.
                    if(PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH.toString().equalsIgnoreCase(convenienceOpName)) {
                        workFlowEvents.add(RequestWorkFlowEvent.RESTORE_FROM_TRASH);
                    } else {
                        if(entityInternalEvent.isPresent() && entityInternalEvent.get() instanceof WorkOrderAPIUtil.INTERNAL_OPERATIONS) {
                            WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = (WorkOrderAPIUtil.INTERNAL_OPERATIONS) entityInternalEvent.get();
                            switch (internalOp) {
                                case APPROVAL_ACTION:
                                    workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_APPROVED);
                                    break;
                                case APPROVAL_DENIAL:
                                    workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_REJECTED);
                                    break;
                                case REPLY_TO_REQUEST:
                                    workFlowEvents.add(RequestWorkFlowEvent.REPLY_RECEIVED);
                                    break;
                            }
                        }
                        // When no internal event matched, a change of the service-request flag
                        // between the old and new entity is reported as CREATED, while a missing
                        // bindings or old entity gives EDITED.
                        if (workFlowEvents.isEmpty()) {
                            if (bindings != null && bindings.getOldEntityObject() != null && ((WorkOrder) bindings.getOldEntityObject()).getIsServiceRequest() != ((WorkOrder) bindings.getNewEntityObject()).getIsServiceRequest()) {
                                workFlowEvents.add(RequestWorkFlowEvent.CREATED);
                            } else {
                                workFlowEvents.add(RequestWorkFlowEvent.EDITED);
                            }
                        }
                    }
                }   break;
            case DELETE:
                // A delete is MOVED_TO_TRASH only when the convenience name matches move-to-trash,
                // ignoring case; otherwise it is a hard DELETED.
                if(PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(convenienceOpName)) {
                    workFlowEvents.add(RequestWorkFlowEvent.MOVED_TO_TRASH);
                } else {
                    workFlowEvents.add(RequestWorkFlowEvent.DELETED);
                }
                break;
        }
        return Optional.of(workFlowEvents);
    }

    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType) {
        try {
            // An unknown event name is turned from IllegalArgumentException into an empty Optional
            // instead of propagating.
            return Optional.ofNullable(RequestWorkFlowEvent.getValueForString(workFlowEventStr));
        }catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

}
