// Stand-in for the outside chat-bot platform's history: how often each user session answered its current node with no match.
package com.zlabs.ziabb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BotHistory {

    private Map<String, String> currentNodes = new ConcurrentHashMap<String, String>();
    private Map<String, Integer> retries = new ConcurrentHashMap<String, Integer>();

    void entered(String userBotId, String nodeId) {
        if (!nodeId.equals(currentNodes.put(userBotId, nodeId))) {
            retries.remove(userBotId);
        }
    }

    void retried(String userBotId) {
        retries.merge(userBotId, 1, Integer::sum);
    }

    public boolean checkRetryAttempts(String userBotId) {
        return retries.getOrDefault(userBotId, 0) > 0;
    }
}
