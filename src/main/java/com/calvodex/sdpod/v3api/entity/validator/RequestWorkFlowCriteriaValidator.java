/*
 * Checks the criteria of a request workflow rule and reports errors on the criteria field. It
 * keeps the workflow metadata it is given so that callers can read it back through the getter.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;

import java.util.logging.Logger;

/**
 * Validates the criteria of a request workflow rule against the request's fields; the errors are
 * reported on "criteria".
 */
public class RequestWorkFlowCriteriaValidator extends EntityRuleValidator {

    private static Logger logger = Logger.getLogger(RequestWorkFlowCriteriaValidator.class.getName());

    /**
     * Null when the two-argument constructor is used, because only the three-argument constructor
     * sets it.
     */
    private WorkFlowMetaDetails metaDetails;

    public RequestWorkFlowCriteriaValidator(Entity entity, EntityBeanObject currentBean) {
        super(entity, currentBean);
    }

    public RequestWorkFlowCriteriaValidator(Entity entity, EntityBeanObject currentBean, WorkFlowMetaDetails metaDetails) {
        super(entity, currentBean);
        this.metaDetails = metaDetails;
    }

    public WorkFlowMetaDetails getMetaDetails() {
        return metaDetails;
    }

    @Override
    protected String getErrorField() {
        return "criteria";
    }
}
