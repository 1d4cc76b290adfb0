// Stand-in for the outside chat-bot platform's bot: walks its flow's nodes for each user session, keeping memory and state, calling subroutines and dynamic options, following their forwards and the node's keys.
package com.zlabs.ziabb;

import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bot {

    private static final String SEPARATOR = ":::";

    // Nodes entered one after another without waiting for the user, at most.
    private static final int MAX_STEPS = 20;

    private BotFlow flow;
    private BotMemory memory;
    private BotState state;
    private BotHistory history = new BotHistory();
    private Map<String, BotSubRoutine> subRoutines = new LinkedHashMap<String, BotSubRoutine>();
    private DynamicBotOptions dynaOptions;

    public Bot(BotFlow flow, BotMemory memory, BotState state) {
        this.flow = flow;
        this.memory = memory;
        this.state = state;
    }

    public void addSubRoutine(String name, BotSubRoutine subRoutine) {
        subRoutines.put(name, subRoutine);
    }

    public void setDynaOptions(DynamicBotOptions dynaOptions) {
        this.dynaOptions = dynaOptions;
    }

    public BotMemory getMemory() {
        return memory;
    }

    public BotState getState() {
        return state;
    }

    public BotFlow getFlow() {
        return flow;
    }

    public BotHistory getHistory() {
        return history;
    }

    // Forgets what the session saved; its place in the flow is kept.
    public void clear(String userBotId) {
        memory.clear(userBotId);
    }

    public JSONObject start(String userBotId) throws BotException {
        JSONArray messages = new JSONArray();
        String nodeId = enter(userBotId, flow.getStartNode(), null, messages);
        return reply(nodeId, messages);
    }

    // Moves on from the current node by the user's input: a chosen option, a value to save or a
    // command; input that fits no option is a retry, answered from the node's fallback.
    public JSONObject answer(String userBotId, String input) throws BotException {
        String current = state.getState(userBotId);
        if (current == null || !current.contains(SEPARATOR)) {
            return start(userBotId);
        }
        JSONArray messages = new JSONArray();
        JSONObject commands = flow.getCommands();
        for (String command : commands.keySet()) {
            if (command.equalsIgnoreCase(input.trim())) {
                String target = commands.getString(command);
                JSONObject result = defaultSubRoutine(null).slashCommand(memory, state, userBotId, input, command, target);
                return reply(enter(userBotId, result.optString("forward", target), input, messages), messages);
            }
        }
        String nodeId = current.split(SEPARATOR)[1];
        JSONObject node = flow.getNode(nodeId);
        JSONObject expected = node != null ? node.optJSONObject("input") : null;
        String next = node != null ? node.optString("next", null) : flow.getStartNode();
        if (expected != null && "text".equals(expected.optString("type"))) {
            memory.save(userBotId, expected.getString("variable"), input);
            next = expected.optString("next", next);
        } else if (expected != null) {
            JSONArray options = expected.optJSONArray("options");
            String chosen = null;
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                if (input.equalsIgnoreCase(option.optString("id")) || input.equalsIgnoreCase(option.optString("text"))) {
                    chosen = option.optString("next", next);
                    if (expected.has("variable")) {
                        memory.save(userBotId, expected.getString("variable"), option.optString("id"));
                    }
                    break;
                }
            }
            if (chosen == null) {
                history.retried(userBotId);
                chosen = node.optString("fallback", nodeId);
            }
            next = chosen;
        }
        if (next == null) {
            next = flow.getStartNode();
        }
        return reply(enter(userBotId, next, input, messages), messages);
    }

    // Enters the node and those that follow it without input, adding their messages; gives the
    // node the session stops at.
    private String enter(String userBotId, String nodeId, String input, JSONArray messages) throws BotException {
        for (int step = 0; step < MAX_STEPS; step++) {
            // A forward may name the node as "<bot>:::<node>".
            if (nodeId.contains(SEPARATOR)) {
                nodeId = nodeId.substring(nodeId.lastIndexOf(SEPARATOR) + SEPARATOR.length());
            }
            JSONObject node = flow.getNode(nodeId);
            if (node == null) {
                throw new BotException("No node " + nodeId + " in bot " + flow.getBotId());
            }
            BotSubRoutine subRoutine = defaultSubRoutine(node.optString("subroutine", null));
            String stateId = flow.getBotId() + SEPARATOR + nodeId;
            if (node.optBoolean("validate") && subRoutine != null) {
                JSONObject check = subRoutine.nodeValidator(memory, state, userBotId, node.optString("name"), stateId,
                        node.optString("fallback", null), node.optString("condition_fallback", null), node.optString("next", null));
                String forward = check.optString("forward", null);
                if (!check.optBoolean("allow") && forward != null && !forward.equals(nodeId)) {
                    nodeId = forward;
                    continue;
                }
            }
            state.setState(userBotId, stateId);
            history.entered(userBotId, nodeId);
            JSONArray texts = node.optJSONArray("messages");
            for (int i = 0; texts != null && i < texts.length(); i++) {
                messages.put(new JSONObject().put("type", "text").put("text", texts.getString(i)));
            }
            if (node.has("action") && subRoutine != null) {
                JSONObject result = subRoutine.reply(memory, state, userBotId, input, node.getString("action"));
                addList(result, messages);
                if (result != null && result.has("forward")) {
                    nodeId = result.getString("forward");
                    continue;
                }
                // A node's keys name the node each key the subroutine answers leads to.
                JSONObject keys = node.optJSONObject("keys");
                if (result != null && keys != null && keys.has(result.optString("key"))) {
                    nodeId = keys.getString(result.getString("key"));
                    continue;
                }
            }
            if (node.has("dynamic") && dynaOptions != null) {
                String variable = node.getString("dynamic");
                JSONObject sections = dynaOptions.getDynamicSections(userBotId, memory, state, variable);
                addList(sections, messages);
                if (sections != null && sections.has("forward")) {
                    nodeId = sections.getString("forward");
                    continue;
                }
            }
            JSONObject expected = node.optJSONObject("input");
            if (expected != null) {
                JSONObject prompt = new JSONObject(expected.toString()).put("inputType", expected.optString("type", "options")).put("type", "input");
                JSONArray options = prompt.optJSONArray("options");
                for (int i = 0; options != null && i < options.length(); i++) {
                    if (!options.getJSONObject(i).has("other")) {
                        options.getJSONObject(i).put("other", new JSONObject());
                    }
                }
                messages.put(prompt);
                return nodeId;
            }
            if (!node.has("next")) {
                return nodeId;
            }
            nodeId = node.getString("next");
        }
        return nodeId;
    }

    private BotSubRoutine defaultSubRoutine(String name) {
        if (name != null) {
            return subRoutines.get(name);
        }
        return subRoutines.isEmpty() ? null : subRoutines.values().iterator().next();
    }

    private static void addList(JSONObject result, JSONArray messages) {
        if (result != null && result.has("list")) {
            messages.put(new JSONObject().put("type", "text").put("list", result.getJSONArray("list")));
        }
    }

    private JSONObject reply(String nodeId, JSONArray messages) {
        return new JSONObject().put("bot_id", flow.getBotId()).put("node_id", nodeId).put("messages", messages);
    }
}
