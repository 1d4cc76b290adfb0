/*
 * Keeps a static registry of workflow settings keyed by module and workflow type, answering
 * lookups with Optional results. The static initializer at the end fills it, passing each new
 * config through a chain of private builder steps. Registering with withRuleConfig also registers
 * a RuleConfig, and the nested ActionConfig keeps a second registry of per-module action settings.
 * Both registries are filled only once this class is initialised, which ActionConfig's static
 * block and ensureLoaded force. The map fields are declared above the initializer so that they
 * exist before it registers into them.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.ProblemDOHolder;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.ProblemFieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.ProblemNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestFieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.event.RequestWorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.CustomTriggerWorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.RequestBusinessRuleWorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.RequestCustomTriggerWorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRuleFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What a module's workflow of one type is made of: the classes that hold its bindings, pick and
 * run its rules, keep its history and carry out each kind of action, and when it runs (before or
 * after the record is written). The modules' configurations are registered below.
 */
public class WorkFlowConfig {

    /**
     * Each type carries a fixed numeric id, from 1 to 8 in declaration order, and getValueForId
     * looks types up by it.
     */
    public enum WorkFlowType {
        BUSINESS_RULES(1),
        CUSTOM_TRIGGER(2),
        LIFE_CYCLE(3),
        CUSTOM_MENU(4),
        SIMPLE_TIMERS(5),
        TIMER(6),
        TIMER_STAGE_PRE_RULES(7),
        TIMER_STAGE_POST_RULES(8);

        private int id;

        WorkFlowType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Searches the eight types one by one; an id outside 1 to 8, such as 0 or 9, throws
         * IllegalArgumentException instead of returning null.
         */
        public static WorkFlowType getValueForId(int id) {
            for (WorkFlowType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown workflow type id : " + id);
        }

        public static WorkFlowType getValueForString(String value) {
            // Trims and upper-cases before valueOf, so " timer " gives TIMER; an unknown name
            // throws IllegalArgumentException and a null value throws NullPointerException, unlike
            // ActionType's lookup, which returns null.
            return WorkFlowType.valueOf(value.trim().toUpperCase());
        }
    }

    /**
     * PRE_DB runs before the record is written and POST_DB after it; getWorkFlowTypes and
     * getSupportedExternalReturnOperations select by these.
     */
    public enum WorkFlowInvocationType {
        PRE_DB,
        POST_DB
    }

    public enum ActionType {
        RULE_LIST,
        RULE,
        FIELD_UPDATE,
        NOTIFICATION,
        EXECUTE_CLASS,
        SCRIPT,
        CUSTOM_FUNCTION,
        WEBHOOK,
        NEGATE,
        STOP_PROCESSING,
        SUB_RULES,
        TIMER,
        INTERNAL_API_CALL_ACTION;

        /**
         * Case does not matter and "field update" reads as FIELD_UPDATE; null or an unknown name
         * gives null.
         */
        public static ActionType getValueForString(String value) {
            if (value == null) {
                return null;
            }
            // Only spaces become underscores, so "Internal api call action" gives
            // INTERNAL_API_CALL_ACTION, while "field-update" matches nothing and yields null.
            String name = value.trim().toUpperCase().replace(' ', '_');
            for (ActionType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum NotificationModeType {
        E_MAIL,
        SMS;

        public static NotificationModeType getValueForString(String value) {
            // Only "sms", in any case and after trimming, selects SMS; null, blank or any other
            // text falls back to E_MAIL.
            if (value != null && "SMS".equalsIgnoreCase(value.trim())) {
                return SMS;
            }
            return E_MAIL;
        }
    }

    /**
     * The operations an external action (script, class, custom function) may hand back in its
     * result, e.g. {"operation": [{"UPDATE": {...}}]}.
     */
    public enum ExternalActionReturnOperationType {
        /**
         * Only FIELD_UPDATE has an alias, so both "UPDATE" and "FIELD_UPDATE" map to it, while the
         * other types match by name alone.
         */
        FIELD_UPDATE("UPDATE"),
        NOTIFICATION(null),
        INTERNAL_API_CALL(null),
        NEGATE(null);

        private String alias;

        ExternalActionReturnOperationType(String alias) {
            this.alias = alias;
        }

        public boolean hasAlias() {
            return alias != null;
        }

        public String getAlias() {
            return alias;
        }

        public static ExternalActionReturnOperationType getValueForString(String value) {
            if (value == null) {
                return null;
            }
            for (ExternalActionReturnOperationType type : values()) {
                // Matching ignores case but does not trim, so "update" gives FIELD_UPDATE while "
                // update" gives null.
                if (type.name().equalsIgnoreCase(value) || (type.alias != null && type.alias.equalsIgnoreCase(value))) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * What runs one kind of action of a module.
     */
    public static class ActionConfig {

        /**
         * Declared above the static block so that the map exists before that block can trigger
         * WorkFlowConfig's initializer, which registers into it.
         */
        private static Map<String, Map<ActionType, ActionConfig>> actionConfigs = new HashMap<>();

        static {
            // The action configurations are registered by the static block of WorkFlowConfig
            try {
                // Class.forName initialises WorkFlowConfig, whose static block registers the
                // action configs, so getActionConf sees them even when ActionConfig is used first;
                // when WorkFlowConfig's own initializer caused this one, the call returns at once
                // because that initialisation is already in progress on this thread.
                Class.forName(WorkFlowConfig.class.getName());
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        protected String module;
        protected ActionType actionType;
        protected Class actionDispatcherClass;
        protected Class<? extends EntityDOHolder> entityHolderClass;
        protected Class<? extends WorkFlowHistory> workFlowHistoryClass;

        public ActionConfig(String module, ActionType actionType, Class actionDispatcherClass, Class<? extends EntityDOHolder> entityHolderClass, Class<? extends WorkFlowHistory> workFlowHistoryClass) {
            this.module = module;
            this.actionType = actionType;
            this.actionDispatcherClass = actionDispatcherClass;
            this.entityHolderClass = entityHolderClass;
            this.workFlowHistoryClass = workFlowHistoryClass;
        }

        /**
         * Empty for an unknown module or for a type with no registration; among the registrations
         * below, only request's TIMER action exists.
         */
        public static Optional<ActionConfig> getActionConf(String module, ActionType actionType) {
            Map<ActionType, ActionConfig> moduleConfigs = actionConfigs.get(module);
            return moduleConfigs == null ? Optional.empty() : Optional.ofNullable(moduleConfigs.get(actionType));
        }

        static void register(ActionConfig config) {
            // A per-module EnumMap is created on first use, and a later config with the same
            // module and action type replaces the earlier one.
            actionConfigs.computeIfAbsent(config.module, k -> new EnumMap<>(ActionType.class)).put(config.actionType, config);
        }

        public String getModule() {
            return module;
        }

        public ActionType getActionType() {
            return actionType;
        }

        public Class getActionDispatcherClass() {
            return actionDispatcherClass;
        }

        public Class getEntityHolderClass() {
            return entityHolderClass;
        }

        public Class getWorkFlowHistoryClass() {
            return workFlowHistoryClass;
        }
    }

    /**
     * Maps a module name to its per-type configs; like ActionConfig's map, it must be declared
     * above the static block that fills it.
     */
    private static Map<String, Map<WorkFlowType, WorkFlowConfig>> workFlowConfigs = new HashMap<>();

    private String module;
    private WorkFlowType workFlowType;
    /**
     * Set by invokedOn, which every registration below calls; an empty list, as for CUSTOM_MENU
     * and the two timer stage types, keeps the workflow out of getWorkFlowTypes at both points.
     */
    private List<WorkFlowInvocationType> invocationTypes;
    private Class<? extends EntityDOHolder> entityHolderClass;
    /**
     * Set only by withFactory, so it stays null for request LIFE_CYCLE, CUSTOM_MENU, SIMPLE_TIMERS
     * and both timer stage types.
     */
    private Class<? extends WorkFlowRuleFactory> workFlowFactoryClass;
    private Class<? extends WorkFlowEventFactory> workFlowEventFactoryClass;
    private Class<? extends WorkFlowHistory> workFlowHistoryClass;
    /**
     * Defaults to the plain executor; only the request LIFE_CYCLE config swaps in another one,
     * through withExecutor.
     */
    private Class<? extends WorkFlowExecutor> workFlowExecutorClass = WorkFlowExecutor.class;
    private Class<? extends WorkFlowRuleUtil> workFlowRuleUtilClass;
    private Map<ActionType, Class> actionDispatcherClasses = new EnumMap<>(ActionType.class);
    /**
     * Holds, per invocation point, the operations that an external action's result may carry; a
     * point with no entry yields an empty list.
     */
    private Map<WorkFlowInvocationType, List<ExternalActionReturnOperationType>> supportedReturnOperations = new EnumMap<>(WorkFlowInvocationType.class);
    /**
     * Set only by withRuleConfig, so it stays null for request LIFE_CYCLE, CUSTOM_MENU and
     * SIMPLE_TIMERS.
     */
    private RuleConfig ruleConfig;

    public WorkFlowConfig(String module, WorkFlowType workFlowType) {
        this.module = module;
        this.workFlowType = workFlowType;
    }

    public static Optional<WorkFlowConfig> getWorkflowConf(String module, WorkFlowType workFlowType) {
        Map<WorkFlowType, WorkFlowConfig> moduleConfigs = workFlowConfigs.get(module);
        return moduleConfigs == null ? Optional.empty() : Optional.ofNullable(moduleConfigs.get(workFlowType));
    }

    /**
     * The workflow types of a module that run at the given point, in the order they run.
     */
    public static List<WorkFlowType> getWorkFlowTypes(String module, WorkFlowInvocationType invocationType) {
        List<WorkFlowType> types = new ArrayList<>();
        Map<WorkFlowType, WorkFlowConfig> moduleConfigs = workFlowConfigs.get(module);
        if (moduleConfigs != null) {
            // The per-module map is an EnumMap, so the result follows WorkFlowType declaration
            // order: for request, PRE_DB gives [BUSINESS_RULES, LIFE_CYCLE] and POST_DB gives
            // [CUSTOM_TRIGGER, LIFE_CYCLE, SIMPLE_TIMERS]; an unknown module gives an empty list.
            for (WorkFlowConfig config : moduleConfigs.values()) {
                if (config.invocationTypes.contains(invocationType)) {
                    types.add(config.workFlowType);
                }
            }
        }
        return types;
    }

    /**
     * Makes sure the configurations (and the RuleConfigs registered with them) are loaded; calling
     * any static member runs this class's static initialiser.
     */
    public static void ensureLoaded() {
        // nothing else to do: the class is initialised by this call
    }

    public static List<String> getModulesWithWorkFlow() {
        // Returns a copy of the HashMap's keys (request and problem, with the registrations below)
        // in no set order; changing the copy leaves the registry alone.
        return new ArrayList<>(workFlowConfigs.keySet());
    }

    private static WorkFlowConfig register(WorkFlowConfig config) {
        // A second config for the same module and type replaces the first in the registry.
        workFlowConfigs.computeIfAbsent(config.module, k -> new EnumMap<>(WorkFlowType.class)).put(config.workFlowType, config);
        return config;
    }

    public String getModule() {
        return module;
    }

    public WorkFlowType getWorkFlowType() {
        return workFlowType;
    }

    public List<WorkFlowInvocationType> getInvocationTypes() {
        return invocationTypes;
    }

    /**
     * Relies on invocationTypes having been set by invokedOn; for request LIFE_CYCLE it is true at
     * both points.
     */
    public boolean isInvokedOn(WorkFlowInvocationType invocationType) {
        return invocationTypes.contains(invocationType);
    }

    public Class getEntityHolderClass() {
        return entityHolderClass;
    }

    public Class getWorkFlowFactoryClass() {
        return workFlowFactoryClass;
    }

    public Class getWorkFlowEventFactoryClass() {
        return workFlowEventFactoryClass;
    }

    public Class getWorkFlowHistoryClass() {
        return workFlowHistoryClass;
    }

    public Class getWorkFlowExecutorClass() {
        return workFlowExecutorClass;
    }

    public Class getWorkFlowRuleUtilClass() {
        return workFlowRuleUtilClass;
    }

    public RuleConfig getRuleConfig() {
        return ruleConfig;
    }

    /**
     * The dispatcher class of an action type; empty when the workflow does not support it.
     */
    public Optional<Class> getActionDispatcherClass(ActionType actionType) {
        return Optional.ofNullable(actionDispatcherClasses.get(actionType));
    }

    public boolean isActionSupported(ActionType actionType) {
        return actionDispatcherClasses.containsKey(actionType);
    }

    public List<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
        List<ExternalActionReturnOperationType> operations = supportedReturnOperations.get(invocationType);
        // For example, request CUSTOM_TRIGGER has no PRE_DB entry, so asking for PRE_DB returns an
        // empty list; otherwise the result is the fixed-size list stored by withReturnOperations.
        return operations == null ? Collections.emptyList() : operations;
    }

    public Class getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType returnOperationType, WorkFlowInvocationType invocationType) {
        // FIELD_UPDATE and NOTIFICATION resolve to this workflow's own dispatchers, so they give
        // null where none was configured, as for SIMPLE_TIMERS. NEGATE always gives
        // NegateActionDispatcher, whatever the workflow supports. INTERNAL_API_CALL and the
        // default share one dispatcher, and a null operation type makes the switch throw
        // NullPointerException.
        switch (returnOperationType) {
            case FIELD_UPDATE:
                return actionDispatcherClasses.get(ActionType.FIELD_UPDATE);
            case NOTIFICATION:
                return actionDispatcherClasses.get(ActionType.NOTIFICATION);
            case NEGATE:
                return NegateActionDispatcher.class;
            case INTERNAL_API_CALL:
            default:
                return InternalAPICallDetail.InternalAPICallActionDispatcher.class;
        }
    }

    private WorkFlowConfig invokedOn(WorkFlowInvocationType... types) {
        // Arrays.asList gives a fixed-size list backed by the arguments; with no arguments it is
        // empty, so the workflow runs at neither point.
        this.invocationTypes = Arrays.asList(types);
        return this;
    }

    /**
     * Sets the four per-module helper classes together; every registration below passes them, so
     * none is null on a registered config.
     */
    private WorkFlowConfig withClasses(Class<? extends EntityDOHolder> holder, Class<? extends WorkFlowHistory> history, Class<? extends WorkFlowRuleUtil> ruleUtil, Class<? extends WorkFlowEventFactory> eventFactory) {
        this.entityHolderClass = holder;
        this.workFlowHistoryClass = history;
        this.workFlowRuleUtilClass = ruleUtil;
        this.workFlowEventFactoryClass = eventFactory;
        return this;
    }

    private WorkFlowConfig withFactory(Class<? extends WorkFlowRuleFactory> factory) {
        this.workFlowFactoryClass = factory;
        return this;
    }

    private WorkFlowConfig withExecutor(Class<? extends WorkFlowExecutor> executor) {
        this.workFlowExecutorClass = executor;
        return this;
    }

    /**
     * Puts into an EnumMap, so setting the same action type twice keeps the last dispatcher.
     */
    private WorkFlowConfig withAction(ActionType actionType, Class dispatcherClass) {
        actionDispatcherClasses.put(actionType, dispatcherClass);
        return this;
    }

    private WorkFlowConfig withExternalActions(Class dispatcherClass) {
        // Sends the four external action kinds, SCRIPT, EXECUTE_CLASS, CUSTOM_FUNCTION and
        // WEBHOOK, to the one dispatcher.
        return withAction(ActionType.SCRIPT, dispatcherClass).withAction(ActionType.EXECUTE_CLASS, dispatcherClass)
                .withAction(ActionType.CUSTOM_FUNCTION, dispatcherClass).withAction(ActionType.WEBHOOK, dispatcherClass);
    }

    private WorkFlowConfig withReturnOperations(WorkFlowInvocationType invocationType, ExternalActionReturnOperationType... operations) {
        // Replaces any list already set for the same invocation point, so each point is configured
        // in a single call.
        supportedReturnOperations.put(invocationType, Arrays.asList(operations));
        return this;
    }

    private WorkFlowConfig withRuleConfig(String ruleEntityName, String groupEntityName) {
        // Uses this config's module and type and registers into RuleConfig's static map at once,
        // keyed by both entity names.
        this.ruleConfig = new RuleConfig(module, workFlowType, ruleEntityName, groupEntityName);
        RuleConfig.register(ruleConfig);
        return this;
    }

    static {
        // Requests: business rules run before the write and may change fields or refuse it;
        // custom triggers, custom menus and timers run after it.
        register(new WorkFlowConfig("request", WorkFlowType.BUSINESS_RULES).invokedOn(WorkFlowInvocationType.PRE_DB)
                .withClasses(RequestDOHolder.class, RequestWorkFlowHistory.class, RequestWorkFlowRuleUtil.class, RequestWorkFlowEventFactory.class)
                .withFactory(RequestBusinessRuleWorkFlowFactory.class)
                .withAction(ActionType.FIELD_UPDATE, RequestFieldUpdateActionDispatcher.class)
                .withAction(ActionType.NOTIFICATION, RequestNotificationActionDispatcher.class)
                .withAction(ActionType.NEGATE, NegateActionDispatcher.class)
                .withExternalActions(RequestExternalActionDispatcher.class)
                .withReturnOperations(WorkFlowInvocationType.PRE_DB, ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NOTIFICATION, ExternalActionReturnOperationType.NEGATE)
                .withReturnOperations(WorkFlowInvocationType.POST_DB, ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NOTIFICATION, ExternalActionReturnOperationType.INTERNAL_API_CALL)
                .withRuleConfig("request_business_rule", "request_business_rule_group"));
        // Custom triggers run only after the write and, unlike business rules, support no NEGATE
        // action and no NEGATE return operation.
        register(new WorkFlowConfig("request", WorkFlowType.CUSTOM_TRIGGER).invokedOn(WorkFlowInvocationType.POST_DB)
                .withClasses(RequestDOHolder.class, RequestWorkFlowHistory.class, RequestWorkFlowRuleUtil.class, RequestWorkFlowEventFactory.class)
                .withFactory(RequestCustomTriggerWorkFlowFactory.class)
                .withAction(ActionType.FIELD_UPDATE, RequestFieldUpdateActionDispatcher.class)
                .withAction(ActionType.NOTIFICATION, RequestNotificationActionDispatcher.class)
                .withExternalActions(RequestExternalActionDispatcher.class)
                .withReturnOperations(WorkFlowInvocationType.POST_DB, ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NOTIFICATION, ExternalActionReturnOperationType.INTERNAL_API_CALL)
                .withRuleConfig("request_custom_trigger", "request_custom_trigger_group"));
        // The life cycle runs at both points through its own executor and takes no rule factory or
        // rule config; before the write, it accepts only field update and negate results from
        // external actions.
        register(new WorkFlowConfig("request", WorkFlowType.LIFE_CYCLE).invokedOn(WorkFlowInvocationType.PRE_DB, WorkFlowInvocationType.POST_DB)
                .withClasses(RequestDOHolder.class, RequestWorkFlowHistory.class, RequestWorkFlowRuleUtil.class, RequestWorkFlowEventFactory.class)
                .withExecutor(RequestLifeCycleExecutor.class)
                .withAction(ActionType.FIELD_UPDATE, RequestFieldUpdateActionDispatcher.class)
                .withAction(ActionType.NOTIFICATION, RequestNotificationActionDispatcher.class)
                .withAction(ActionType.NEGATE, NegateActionDispatcher.class)
                .withExternalActions(RequestExternalActionDispatcher.class)
                .withReturnOperations(WorkFlowInvocationType.PRE_DB, ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NEGATE)
                .withReturnOperations(WorkFlowInvocationType.POST_DB, ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NOTIFICATION, ExternalActionReturnOperationType.INTERNAL_API_CALL));
        // Custom menus register with no invocation point, so getWorkFlowTypes never lists them,
        // and they have no rule factory or rule config.
        register(new WorkFlowConfig("request", WorkFlowType.CUSTOM_MENU).invokedOn()
                .withClasses(RequestDOHolder.class, RequestWorkFlowHistory.class, RequestWorkFlowRuleUtil.class, RequestWorkFlowEventFactory.class)
                .withAction(ActionType.FIELD_UPDATE, RequestFieldUpdateActionDispatcher.class)
                .withAction(ActionType.NOTIFICATION, RequestNotificationActionDispatcher.class)
                .withExternalActions(RequestExternalActionDispatcher.class)
                .withReturnOperations(WorkFlowInvocationType.POST_DB, ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NOTIFICATION, ExternalActionReturnOperationType.INTERNAL_API_CALL));
        // Simple timers run after the write and support only the TIMER action, with no external
        // actions or return operations.
        register(new WorkFlowConfig("request", WorkFlowType.SIMPLE_TIMERS).invokedOn(WorkFlowInvocationType.POST_DB)
                .withClasses(RequestDOHolder.class, RequestWorkFlowHistory.class, RequestWorkFlowRuleUtil.class, RequestWorkFlowEventFactory.class)
                .withAction(ActionType.TIMER, TimerActionDispatcher.class));
        // Both timer stage types share one set-up and pass the rule entity request_timer_rule with
        // no group name, so RuleConfig.register maps that name, and a null key, to the stage
        // config registered last, TIMER_STAGE_POST_RULES.
        for (WorkFlowType stageType : new WorkFlowType[]{WorkFlowType.TIMER_STAGE_PRE_RULES, WorkFlowType.TIMER_STAGE_POST_RULES}) {
            register(new WorkFlowConfig("request", stageType).invokedOn()
                    .withClasses(RequestDOHolder.class, RequestWorkFlowHistory.class, RequestWorkFlowRuleUtil.class, RequestWorkFlowEventFactory.class)
                    .withAction(ActionType.FIELD_UPDATE, RequestFieldUpdateActionDispatcher.class)
                    .withAction(ActionType.NOTIFICATION, RequestNotificationActionDispatcher.class)
                    .withExternalActions(RequestExternalActionDispatcher.class)
                    .withReturnOperations(WorkFlowInvocationType.POST_DB, ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NOTIFICATION, ExternalActionReturnOperationType.INTERNAL_API_CALL)
                    .withRuleConfig("request_timer_rule", null));
        }
        // The only ActionConfig registered, tying request timer actions to the
        // WorkOrderTimerSchedule mapping table; getActionConf for any other module or action type
        // is empty.
        ActionConfig.register(new TimerActionConfig("request", TimerActionDispatcher.class, RequestDOHolder.class, RequestWorkFlowHistory.class, "WorkOrderTimerSchedule"));

        // Problems: custom triggers after the write.
        register(new WorkFlowConfig("problem", WorkFlowType.CUSTOM_TRIGGER).invokedOn(WorkFlowInvocationType.POST_DB)
                .withClasses(ProblemDOHolder.class, ProblemWorkFlowHistory.class, ProblemWorkFlowRuleUtil.class, WorkFlowEventFactory.DefaultWorkFlowEventFactory.class)
                .withFactory(CustomTriggerWorkFlowFactory.class)
                .withAction(ActionType.FIELD_UPDATE, ProblemFieldUpdateActionDispatcher.class)
                .withAction(ActionType.NOTIFICATION, ProblemNotificationActionDispatcher.class)
                .withExternalActions(ExternalActionDispatcher.class)
                .withReturnOperations(WorkFlowInvocationType.POST_DB, ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NOTIFICATION, ExternalActionReturnOperationType.INTERNAL_API_CALL)
                .withRuleConfig("problem_custom_trigger", "problem_custom_trigger_group"));
    }
}
