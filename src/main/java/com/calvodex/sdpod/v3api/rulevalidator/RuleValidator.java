package com.calvodex.sdpod.v3api.rulevalidator;

import org.json.JSONObject;

/**
 * Checks one criterion (and its children) before a rule is built from it.
 */
public interface RuleValidator {

    void validateCriteria(JSONObject criteria) throws Exception;
}
