// Stand-in for the outside chat-bot platform's source of options worked out while the bot runs.
package com.zlabs.ziabb.builder.bot.iotypes;

import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.utils.BotException;

import org.json.JSONObject;

public interface DynamicBotOptions {

    JSONObject getDynamicSections(String userBotId, BotMemory memory, BotState state, String variable) throws BotException;

    boolean isMultiselect(String userBotId, BotMemory memory, BotState state, String variable);

    String getTitle(String userBotId, BotMemory memory, BotState state, String variable);
}
