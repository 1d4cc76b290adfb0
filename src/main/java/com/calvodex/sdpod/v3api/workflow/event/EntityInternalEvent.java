package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An event inside the product that changes a record without a user's edit (a mail reply, an
 * approval, an SLA escalation, ...), with how history describes it.
 */
public interface EntityInternalEvent {

    String getI18NKeyForOperationDescription();

    String getParamsForOperationDescription();

    String getEntityInternalEventAsString();
}
