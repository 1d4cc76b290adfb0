package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

import java.util.logging.Logger;

/**
 * The validator of an entity, as its definition names it.
 */
public class EntityValidatorUtil {

    private static Logger logger = Logger.getLogger(EntityValidatorUtil.class.getName());

    public static DefaultEntityValidator getEntityValidatorInstance(Entity entity) {
        return entity.getValidatorInstance();
    }
}
