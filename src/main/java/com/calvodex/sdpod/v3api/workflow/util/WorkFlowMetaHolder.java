package com.calvodex.sdpod.v3api.workflow.util;

/**
 * The metainfo of one kind of action of a rule entity, e.g. the fields a field update may set.
 */
public class WorkFlowMetaHolder {

    private Object metaOutput;

    public WorkFlowMetaHolder(Object metaOutput) {
        this.metaOutput = metaOutput;
    }

    public Object getMetaOutput() {
        return metaOutput;
    }

    public void setMetaOutput(Object metaOutput) {
        this.metaOutput = metaOutput;
    }
}
