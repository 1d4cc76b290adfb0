// Stand-in for the outside chat-bot platform's exception.
package com.zlabs.ziabb.utils;

public class BotException extends Exception {

    public BotException(String message) {
        super(message);
    }
}
