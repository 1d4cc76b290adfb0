package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.BotMemory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bot's conversation memory, kept in this process: the values saved for each user session.
 */
public class InMemoryStorage implements BotMemory {

    private final Map<String, Map<String, String>> memory = new ConcurrentHashMap<String, Map<String, String>>();

    // The session's own map: callers put and remove values through it.
    public Map<String, String> load(String userBotId) {
        return memory.computeIfAbsent(userBotId, id -> new ConcurrentHashMap<String, String>());
    }

    public String load(String userBotId, String key) {
        Map<String, String> values = memory.get(userBotId);
        return values == null ? null : values.get(key);
    }

    public void save(String userBotId, String key, String value) {
        Map<String, String> values = memory.computeIfAbsent(userBotId, id -> new ConcurrentHashMap<String, String>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void clear(String userBotId) {
        memory.remove(userBotId);
    }
}
