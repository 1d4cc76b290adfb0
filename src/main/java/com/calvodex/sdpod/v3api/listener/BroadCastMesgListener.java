package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Logger;

/**
 * Listener of broadcast messages; its logger is the one announcements log under.
 */
public class BroadCastMesgListener {

    private static Logger logger = Logger.getLogger(BroadCastMesgListener.class.getName());
}
