/*
 * Two thin entry points: one returns an entity's handler instance, or null for a null entity, and
 * the other hands a URL to URIParseResult.parse and passes on its SDPAPIException.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;

import java.util.logging.Logger;

/**
 * Finds entities and their handlers from names and API paths.
 */
public class EntityLocator {

    private static Logger logger = Logger.getLogger(EntityLocator.class.getName());

    public static APIHandler getEntityHandler(Entity entity) {
        return entity == null ? null : entity.getHandlerInstance();
    }

    public static URIParseResult getURIParseResult(String url) throws SDPAPIException {
        return URIParseResult.parse(url);
    }
}
