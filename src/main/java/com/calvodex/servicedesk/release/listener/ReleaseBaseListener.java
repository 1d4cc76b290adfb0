package com.calvodex.servicedesk.release.listener;

import com.calvodex.sdpod.v3api.listener.EntityListener;

/**
 * Base of the release stage listeners (one per stage, named in the entity definitions): each
 * handles the add, edit and delete events of the release for its own stage.
 */
public abstract class ReleaseBaseListener implements EntityListener {
}
