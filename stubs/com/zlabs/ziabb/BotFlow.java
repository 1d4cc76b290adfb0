// Stand-in for the outside chat-bot platform's flow: the bot id, start node, nodes and commands read from the bot's JSON.
package com.zlabs.ziabb;

import org.json.JSONObject;

public class BotFlow {

    private JSONObject flow;

    public BotFlow(JSONObject flow) {
        this.flow = flow;
    }

    public String getBotId() {
        return flow.getString("bot_id");
    }

    public String getStartNode() {
        return flow.optString("start_node", "1");
    }

    public JSONObject getNode(String nodeId) {
        return flow.getJSONObject("nodes").optJSONObject(nodeId);
    }

    // Command text (matched without case) to the node it leads to.
    public JSONObject getCommands() {
        return flow.optJSONObject("commands") != null ? flow.getJSONObject("commands") : new JSONObject();
    }
}
