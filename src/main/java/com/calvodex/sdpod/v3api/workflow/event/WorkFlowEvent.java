package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Stack;

/**
 * An event a custom trigger can be set to run on, e.g. CREATED or EDITED.
 */
public interface WorkFlowEvent {

    Stack<String> getModuleInfoForEvent();

    String getWorkFlowEventAsString();

    EntityOperation getEntityOperation();

    String getConvenienceOperationName();
}
