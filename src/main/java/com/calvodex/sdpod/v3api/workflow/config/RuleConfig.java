package com.calvodex.sdpod.v3api.workflow.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The API entities through which a module's rules of one workflow type, and their groups, are
 * configured.
 */
public class RuleConfig {

    private static Map<String, RuleConfig> ruleConfigs = new HashMap<>();

    private String module;
    private WorkFlowConfig.WorkFlowType workFlowType;
    private String ruleEntityName;
    private String groupEntityName;

    public RuleConfig(String module, WorkFlowConfig.WorkFlowType workFlowType, String ruleEntityName, String groupEntityName) {
        this.module = module;
        this.workFlowType = workFlowType;
        this.ruleEntityName = ruleEntityName;
        this.groupEntityName = groupEntityName;
    }

    static void register(RuleConfig config) {
        ruleConfigs.put(config.ruleEntityName, config);
        ruleConfigs.put(config.groupEntityName, config);
    }

    /**
     * The configuration a rule or group entity belongs to, looked up by the entity's name.
     */
    public static Optional<RuleConfig> getRuleConfig(String ruleOrGroupEntityName) {
        WorkFlowConfig.ensureLoaded();
        return Optional.ofNullable(ruleConfigs.get(ruleOrGroupEntityName));
    }

    public String getModule() {
        return module;
    }

    public WorkFlowConfig.WorkFlowType getWorkFlowType() {
        return workFlowType;
    }

    public String getRuleEntityName() {
        return ruleEntityName;
    }

    public String getGroupEntityName() {
        return groupEntityName;
    }

    public Optional<WorkFlowConfig> getWorkFlowConfig() {
        return WorkFlowConfig.getWorkflowConf(module, workFlowType);
    }
}
