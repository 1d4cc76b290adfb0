package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

/**
 * Handler of the roles a project member may have.
 */
public class ProjectRoleHandler extends AdminEntityHandler {

    private static Logger logger = Logger.getLogger(ProjectRoleHandler.class.getName());

    public ProjectRoleHandler(Entity entity) {
        super(entity);
    }
}
