package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Checks of a timer stage: the fields its actions set must be fields of the module.
 */
public class TimerStageValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(TimerStageValidator.class.getName());

    public TimerStageValidator(Entity entity) {
        super(entity);
    }

    protected boolean isValidField(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta) {
        Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
        return field != null && !field.isInternal();
    }
}
