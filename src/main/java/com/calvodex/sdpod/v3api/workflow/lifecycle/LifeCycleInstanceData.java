/*
 * Keeps one life cycle's transitions by id and derives its status graph from them. A transition's
 * source status is read from its "source_node" JSON, and its target status from
 * getTargetNodeEntityID. getOutgoingTransitions is the base query: getTransition and getStartNodes
 * both filter its result. Because the map keeps insertion order, the order in which transitions
 * are added decides which match these lookups return first.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.calvodex.sdpod.v3api.bean.TransitionBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;


/**
 * One life cycle: its transitions between statuses. A transition with no source status is a
 * start transition.
 */
public class LifeCycleInstanceData {

    /**
     * The life cycle itself.
     */
    public static class LifeCycleBean {
        private Long lifeCycleID;
        private String name;

        public LifeCycleBean(Long lifeCycleID, String name) {
            this.lifeCycleID = lifeCycleID;
            this.name = name;
        }

        public Long getLifeCycleID() {
            return lifeCycleID;
        }

        public String getName() {
            return name;
        }
    }

    private LifeCycleBean lifeCycleBean;

    /**
     * The map is keyed by transition id. Adding a transition whose id is already present replaces
     * the earlier one but keeps that earlier position in the order.
     */
    private Map<Long, TransitionBean> transitions = new LinkedHashMap<>();

    public LifeCycleInstanceData(LifeCycleBean lifeCycleBean) {
        this.lifeCycleBean = lifeCycleBean;
    }

    public LifeCycleBean getLifeCycleBean() {
        return lifeCycleBean;
    }

    public void addTransition(TransitionBean transition) {
        transitions.put(transition.getId(), transition);
    }

    public TransitionBean getTransitionBeanFromMap(Long transitionID) {
        return transitions.get(transitionID);
    }

    /**
     * The list is a copy, so changing it leaves the stored transitions unchanged.
     */
    public ArrayList<TransitionBean> getTransitions() {
        return new ArrayList<>(transitions.values());
    }

    /**
     * Transitions leaving the status; a null status gives the start transitions.
     */
    public ArrayList<TransitionBean> getOutgoingTransitions(Long statusID) {
        ArrayList<TransitionBean> outgoing = new ArrayList<>();
        for (TransitionBean transition : transitions.values()) {
            Long source = getSourceNodeEntityID(transition);
            // Two cases match: a null status matches only transitions that have no source, and a
            // non-null status matches a source with the same value. The comparison uses equals
            // because boxed Longs compared with == can differ even when their values are the same.
            if ((statusID == null && source == null) || (statusID != null && statusID.equals(source))) {
                outgoing.add(transition);
            }
        }
        return outgoing;
    }

    /**
     * The first outgoing transition, in insertion order, whose target is the given status is
     * returned. A null target, or no match, gives null.
     */
    public TransitionBean getTransition(Long sourceStatusID, Long targetStatusID) {
        for (TransitionBean transition : getOutgoingTransitions(sourceStatusID)) {
            if (targetStatusID != null && targetStatusID.equals(transition.getTargetNodeEntityID())) {
                return transition;
            }
        }
        return null;
    }

    /**
     * Each target appears once, in first-seen order. For example, start transitions to 3, 4 and 3
     * give [3, 4]. A life cycle with no start transition gives an empty list.
     */
    public ArrayList<Long> getStartNodes() {
        ArrayList<Long> nodes = new ArrayList<>();
        for (TransitionBean transition : getOutgoingTransitions(null)) {
            if (!nodes.contains(transition.getTargetNodeEntityID())) {
                nodes.add(transition.getTargetNodeEntityID());
            }
        }
        return nodes;
    }

    /**
     * Only non-null sources are added. The LinkedHashSet drops a status that is seen again and
     * keeps the order of first appearance.
     */
    public ArrayList<Long> getAllNodeEntityIds() {
        Set<Long> nodes = new LinkedHashSet<>();
        for (TransitionBean transition : transitions.values()) {
            Long source = getSourceNodeEntityID(transition);
            if (source != null) {
                nodes.add(source);
            }
            nodes.add(transition.getTargetNodeEntityID());
        }
        return new ArrayList<>(nodes);
    }

    static Long getSourceNodeEntityID(TransitionBean transition) {
        // optJSONObject gives null when "source_node" is absent or not an object. Together with an
        // explicit JSON null "entity_id", these are the cases that mark a start transition.
        org.json.JSONObject source = transition.optJSONObject("source_node");
        if (source == null || source.isNull("entity_id")) {
            return null;
        }
        return source.getLong("entity_id");
    }

}
