// Stand-in for the outside chat-bot platform's conversation memory: values saved per user session.
package com.zlabs.ziabb;

import java.util.Map;

public interface BotMemory {

    Map<String, String> load(String userBotId);

    String load(String userBotId, String key);

    void save(String userBotId, String key, String value);

    void clear(String userBotId);
}
