package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

/**
 * Handler of the data a release keeps for each of its stages.
 */
public class ReleaseStageDataHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(ReleaseStageDataHandler.class.getName());

    public ReleaseStageDataHandler(Entity entity) {
        super(entity);
    }
}
