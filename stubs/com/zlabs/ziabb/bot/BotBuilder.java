// Stand-in for the outside chat-bot platform's builder: a bot from its flow JSON.
package com.zlabs.ziabb.bot;

import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotFlow;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;

import org.json.JSONObject;

public class BotBuilder {

    private BotFlow flow;

    private BotBuilder(BotFlow flow) {
        this.flow = flow;
    }

    public static BotBuilder fromJSON(JSONObject json) {
        return new BotBuilder(new BotFlow(json));
    }

    public Bot build(BotMemory memory, BotState state) {
        return new Bot(flow, memory, state);
    }
}
