// Stand-in for the outside chat-bot platform's conversation state: the node ("botId:::nodeId") each user session is at.
package com.zlabs.ziabb;

public interface BotState {

    String getState(String userBotId);

    void setState(String userBotId, String state);
}
