/*
 * Holds the fixed string keys used for problem records, their fields and operations, plus the
 * problem closure-action codes. Those codes also appear in a fixed-size list and in a map that
 * pairs each code with its display-text key. All members are static, so nothing is instantiated or
 * shared beyond these values.
 */
package com.calvodex.servicedesk.problem.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ProblemConstants {
    public static final String ID = "id";
    public static final String PROBLEM = "problem";
    public static final String PROBLEMS = "problems";
    public static final String CATEGORY = "category";
    public static final String SUBCATEGORY = "subcategory";
    public static final String ITEM = "item";
    public static final String URGENCY = "urgency";
    public static final String PRIORITY = "priority";
    public static final String IMPACT = "impact";
    public static final String AFFECTED_SERVICE = "affected_service";
    public static final String ASSOCIATED_ASSET = "associated_asset";
    public static final String TITLE = "title";
    public static final String SITE = "site";
    public static final String STATUS = "status";
    public static final String CLOSED_TIME = "closed_time";
    public static final String GROUP = "group";
    public static final String TECHNICIAN = "technician";
    public static final String REPORTED_BY = "reported_by";
    public static final String UDF_FIELDS = "udf_fields";
    public static final String IMPACT_DETAILS = "impact_details";
    public static final String NOTIFICATION = "notification";
    public static final String KNOWN_ERROR_DETAILS = "known_error_details";
    public static final String TASKS = "tasks";
    public static final String WORKLOG = "worklog";

    public static final String DESCRIPTION = "description";
    public static final String SHORT_DESCRIPTION = "short_description";
    public static final String RESOLUTION = "resolution";
    public static final String WORKAROUND = "workaround";
    public static final String ROOT_CAUSE = "root_cause";
    /**
     * The key string is plural, "symptoms", even though the constant name is singular.
     */
    public static final String SYMPTOM = "symptoms";
    public static final String NOTES = "notes";
    public static final String DUE_BY_TIME = "due_by_time";
    public static final String REPORTED_TIME = "reported_time";
    public static final String UPDATED_TIME = "updated_time";
    /**
     * Operation keys hold short verbs, so the value differs from the constant name, e.g.
     * CLOSE_OPERATION is "close".
     */
    public static final String CLOSE_OPERATION = "close";
    public static final String ASSIGN_OPERATION = "assign";
    public static final String PICKUP_OPERATION = "pickup";
    public static final String PROBLEM_CUSTOM_TRIGGER_CRITERIA = "problem_custom_trigger.criteria";
    public static final String NAME = "name";

    public static final String STOP_TIMER = "stop_timer";

    public static final String IN_PROGRESS = "in_progress";

    public static final String IS_KNOWN_ERROR = "is_known_error";

    public static final String UPDATED_BY = "updated_by";

    //Problem Closure Action
    public static final String CLOSURE_ACTION = "closure_action";
    /**
     * These four closure-action codes are exactly the entries of the list and the keys of the map
     * below.
     */
    public static final String PR_NOT_REQ = "pr_not_req";
    public static final String PR_NOT_TECH = "pr_not_tech";
    public static final String CLOSEINCIDENTS = "closeincidents";
    public static final String COPYRESOLUTION = "copyresolution";
    /**
     * Arrays.asList returns a fixed-size list backed by the array, so add or remove throws
     * UnsupportedOperationException; iteration order is PR_NOT_REQ, PR_NOT_TECH, CLOSEINCIDENTS,
     * COPYRESOLUTION.
     */
    public static final List<String> PROBLEM_CLOSURE_ACTION_LIST = Arrays.asList(new String[]{PR_NOT_REQ,PR_NOT_TECH,CLOSEINCIDENTS,COPYRESOLUTION});
    /**
     * Filled by an instance initializer of an anonymous subclass; capacity 8 at the default 0.75
     * load factor gives a resize threshold of 6, so the four entries fit without rehashing, and
     * get returns null for any code not listed.
     */
    public static final HashMap<String,String> PROBLEM_CLOSURE_ACTION_TO_DISPLAY_KEY_MAP = new HashMap<String,String>(8){{
        put(PR_NOT_REQ,"sdp.problem.closurerule.optfields.PR_NOT_REQ");
        put(PR_NOT_TECH,"sdp.problem.closurerule.optfields.PR_NOT_TECH");
        put(CLOSEINCIDENTS,"sdp.problem.closurerule.optfields.CloseIncidents");
        put(COPYRESOLUTION,"sdp.problem.closurerule.optfields.CopyResolution");
    }};
    public static final int CLOSURE_ACTION_NOT_INITIATED = 10007;
    public static final String PROBLEM_LINK = "problem_link";

    /**
     * Ends in an underscore, so appending a suffix such as "1" yields "udf_mline_1".
     */
    public static final String UDF_MLINE = "udf_mline_";
    public static final String FIELDS = "fields";
}
