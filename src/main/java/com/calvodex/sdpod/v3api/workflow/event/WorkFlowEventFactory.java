/*
 * Maps entity operations on one module's records to the workflow events they raise, and turns
 * stored event names back into events. getInstance builds the factory class named by a workflow
 * configuration by reflection, passing the configuration's module. When no class is named,
 * DefaultWorkFlowEventFactory is used, and it knows only the three events in DefaultWorkFlowEvent.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

/**
 * Tells which workflow events an operation on a module's record raises.
 */
public abstract class WorkFlowEventFactory {

    /**
     * Set once by the constructor from the module of the configuration that chose this factory.
     */
    protected String module;

    public WorkFlowEventFactory(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    public abstract Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent);

    public abstract Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType);

    /**
     * The factory a workflow configuration names, made for its module.
     */
    public static WorkFlowEventFactory getInstance(WorkFlowConfig config) throws Exception {
        // Any named class must have a public constructor taking one String. Otherwise
        // getConstructor throws NoSuchMethodException, and getInstance passes that exception on to
        // its caller.
        Class factoryClass = config.getWorkFlowEventFactoryClass();
        if (factoryClass == null) {
            factoryClass = DefaultWorkFlowEventFactory.class;
        }
        return (WorkFlowEventFactory) factoryClass.getConstructor(String.class).newInstance(config.getModule());
    }

    /**
     * The plain events of any module: add, edit and delete.
     */
    public enum DefaultWorkFlowEvent implements WorkFlowEvent {
        CREATED(EntityOperation.ADD),
        EDITED(EntityOperation.UPDATE),
        DELETED(EntityOperation.DELETE);

        private EntityOperation entityOperation;

        DefaultWorkFlowEvent(EntityOperation entityOperation) {
            this.entityOperation = entityOperation;
        }

        /**
         * A new, empty stack is returned on each call, so a caller that pushes onto it changes no
         * shared state.
         */
        @Override
        public Stack<String> getModuleInfoForEvent() {
            return new Stack<>();
        }

        @Override
        public String getWorkFlowEventAsString() {
            // An enum's toString gives the constant's name, such as "EDITED", and
            // getWorkFlowEventForString reads that same form back.
            return toString();
        }

        @Override
        public EntityOperation getEntityOperation() {
            return entityOperation;
        }

        @Override
        public String getConvenienceOperationName() {
            return null;
        }
    }

    public static class DefaultWorkFlowEventFactory extends WorkFlowEventFactory {

        public DefaultWorkFlowEventFactory(String module) {
            super(module);
        }

        @Override
        public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent) {
            List<WorkFlowEvent> events = new ArrayList<>();
            // Every constant whose operation equals the given one is collected. For example,
            // UPDATE gives [EDITED]. An operation that no constant has gives an Optional of an
            // empty list, never Optional.empty().
            for (DefaultWorkFlowEvent event : DefaultWorkFlowEvent.values()) {
                if (event.getEntityOperation() == operation) {
                    events.add(event);
                }
            }
            return Optional.of(events);
        }

        @Override
        public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType) {
            try {
                // The name is matched case-insensitively, so "edited" gives EDITED. A name with no
                // matching constant gives Optional.empty(). A null name throws
                // NullPointerException from toUpperCase, which this catch does not take.
                return Optional.of(DefaultWorkFlowEvent.valueOf(workFlowEventStr.toUpperCase()));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }
    }
}
