// Stand-in for the outside server framework's message listener.
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
