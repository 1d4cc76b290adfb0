package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.BotState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The node ("botId:::nodeId") each user session of the bot is at, kept in this process.
 */
public class InMemoryState implements BotState {

    private final Map<String, String> states = new ConcurrentHashMap<String, String>();

    public String getState(String userBotId) {
        return states.get(userBotId);
    }

    public void setState(String userBotId, String state) {
        if (state == null) {
            states.remove(userBotId);
        } else {
            states.put(userBotId, state);
        }
    }
}
