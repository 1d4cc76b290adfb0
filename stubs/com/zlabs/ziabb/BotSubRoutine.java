// Stand-in for the outside chat-bot platform's subroutine: the application's code a bot node calls.
package com.zlabs.ziabb;

import com.zlabs.ziabb.utils.BotException;

import org.json.JSONObject;

public interface BotSubRoutine {

    JSONObject slashCommand(BotMemory memory, BotState state, String userBotId, String userInput, String action, String forward) throws BotException;

    JSONObject reply(BotMemory memory, BotState state, String userBotId, String userInput, String action) throws BotException;

    JSONObject nodeValidator(BotMemory memory, BotState state, String userBotId, String nodeName, String nodeId, String nodeFallback, String conditionFallback, String nextNode) throws BotException;
}
