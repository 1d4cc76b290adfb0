package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

/**
 * Checks of a timer rule: as any workflow rule.
 */
public class TimerValidator extends WFRuleValidator {

    private static Logger logger = Logger.getLogger(TimerValidator.class.getName());

    public TimerValidator(Entity entity) {
        super(entity);
    }
}
