// Stand-in for the outside server framework's in-process messenger: keeps each topic's subscribers.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {

    private static Logger logger = Logger.getLogger(Messenger.class.getName());

    private static Map<String, List<MessageListener>> listeners = new ConcurrentHashMap<String, List<MessageListener>>();

    public static void subscribe(String topic, MessageListener listener, boolean durable, String selector) {
        listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<MessageListener>()).add(listener);
        logger.log(Level.FINE, "{0} subscribed to {1}", new Object[]{listener, topic});
    }
}
