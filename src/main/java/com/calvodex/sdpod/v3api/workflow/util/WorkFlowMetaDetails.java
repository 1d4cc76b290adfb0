package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.EnumMap;
import java.util.Map;

/**
 * The metainfo a rule API call works with: the module type the rules are for and, per action
 * type, its metainfo.
 */
public class WorkFlowMetaDetails {

    private String moduleType;

    private Map<WorkFlowConfig.ActionType, WorkFlowMetaHolder> actionMetaDetails = new EnumMap<>(WorkFlowConfig.ActionType.class);

    public WorkFlowMetaDetails(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public Map<WorkFlowConfig.ActionType, WorkFlowMetaHolder> getActionMetaDetails() {
        return actionMetaDetails;
    }

    public void addActionMetaDetails(WorkFlowConfig.ActionType actionType, WorkFlowMetaHolder holder) {
        actionMetaDetails.put(actionType, holder);
    }
}
