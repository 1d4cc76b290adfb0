package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

/**
 * The timer action of a module, with the table that maps the module's records to their timer
 * schedules.
 */
public class TimerActionConfig extends WorkFlowConfig.ActionConfig {

    private String timerScheduleMappingTable;

    public TimerActionConfig(String module, Class actionDispatcherClass, Class<? extends EntityDOHolder> entityHolderClass, Class<? extends WorkFlowHistory> workFlowHistoryClass, String timerScheduleMappingTable) {
        super(module, WorkFlowConfig.ActionType.TIMER, actionDispatcherClass, entityHolderClass, workFlowHistoryClass);
        this.timerScheduleMappingTable = timerScheduleMappingTable;
    }

    public String getTimerScheduleMappingTable() {
        return timerScheduleMappingTable;
    }
}
