/*
 * Gives the workflow module id by passing the module name to WorkFlowRuleUtil.getModuleId and
 * returning its result unchanged.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.logging.Logger;

/**
 * The module ids workflows are stored under.
 */
public class WorkflowModuleUtil {

    private static Logger logger = Logger.getLogger(WorkflowModuleUtil.class.getName());

    public static Long getModuleId(String moduleName) {
        return WorkFlowRuleUtil.getModuleId(moduleName);
    }
}
