/*
 * Holds the string keys, field lists and lookup tables that release-module code shares. Most
 * members are compile-time string constants, so using them needs no class initialization. The maps
 * and the stage field lists are filled by static blocks that run in textual order when the class
 * is first initialized. Building STAGE_WISE_STATIC_FIELDS calls ReleaseAdminUtil.ReleaseStages and
 * ReleaseAPIUtil.concatenateList, so first use of that map also initializes those classes. The
 * class extends ChangeAPIConstants, so the inherited constants can be reached through
 * ReleaseConstants too.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declared final, so nothing can extend it; it only adds members on top of the inherited constant
 * set.
 */
public final class ReleaseConstants extends ChangeAPIConstants {
    public static final String RELEASE_MODULE = "Release";
    public static final String RELEASE_TEMPLATE_ROLE= "release_template_role";
    public static final String ROLE_PERMISSIONS = "releaserole_permission";
    public static final String USER_TYPE = "user_type";
    public static final String STATUS_TYPE = "status_type";
    /**
     * These two values repeat their own upper-case names, unlike the lower-case keys around them,
     * so code that compares against them must use the same case.
     */
    public static final String PARENT_RELEASE_JSON = "PARENT_RELEASE_JSON";
    public static final String USER_GIVEN_STAGES = "USER_GIVEN_STAGES";
    public static final String STATUS = "status";
    public static final String STAGE = "stage";
    /**
     * Wrapped with Collections.unmodifiableList, so add, remove or set on it throws
     * UnsupportedOperationException; the order is stage, status, comment.
     */
    public static final List<String> STAGE_STATUS_FIELDS = Collections.unmodifiableList(Arrays.asList(STAGE, STATUS, "comment"));
    public static final String PERMISSIONS = "permissions";
    public static final String ROLE = "role";
    public static final String ROLES = "roles";
    public static final String RELEASE_STAGES = "release_stages";
    public static final String RELEASE_STATUSES = "release_statuses";
    public static final String INACTIVE = "inactive";
    /**
     * STAGE_CLOSE and CLOSE further down both hold "close", so comparing either with String.equals
     * matches the same input.
     */
    public static final String STAGE_CLOSE = "close";
    public static final String TEMPLATE = "template";
    public static final String GENERAL = "general";
    public static final String USER = "user";
    /**
     * The final modifier fixes only the array reference; its three elements can still be
     * reassigned. The next array is the same set without "Cancelled".
     */
    public static final String[] COMPLETED_STATUS_TYPES = new String[]{"Success", "Cancelled", "Failed"};
    public static final String[] COMPLETED_SUCCESS_FAILED_STATUS_TYPES = new String[]{"Success", "Failed"};
    public static final String NOTES_PRESENT_FIELD = "notes_present";
    public static final String DELETED_TIME_FIELD = "deleted_time";

    public static final String ACTUAL_END_TIME = "actual_end_time";
    public static final String ACTUAL_START_TIME = "actual_start_time";

    /**
     * These action words also serve as suffixes when HISTORY_OPERATIONS_I18N_MAP keys are built;
     * for example RELEASE_APPROVAL + "_" + APPROVE gives "release_approval_approve".
     */
    public static final String VIEW = "view";
    public static final String EDIT = "edit";
    public static final String APPROVE = "approve";
    public static final String DELETE = "delete";
    public static final String ADD = "add";
    public static final String RELEASE_CLOSURE_RULE = "release_closure_rule";
    public static final String RELEASE_STAGE_DATA = "release_stage_data";
    public static final String RELEASE_TO_RELEASE_ROLE = "release_to_release_role";
    public static final String RELEASE_DESCRIPTIVE_FIELD = "release_descriptive_field";
    public static final String CLOSE = "close";

    public static final String MOVE_TO_TRASH = "move_to_trash";
    public static final String RESTORE_FROM_TRASH = "restore_from_trash";
    public static final String RELEASE_STATUS_COMMENT = "release_status_comment";
    public static final String RECENT_ITEM = "recent_item";
    public static final String MAKE_ANNOUNCEMENT = "make_announcement";
    public static final String RELEASE_APPROVAL_LEVEL = "release_approval_level";
    public static final String RELEASE_APPROVAL = "release_approval";
    public static final String RELEASE_CHANGE_ASSOCIATION = "release_change_association";
    public static final String RELEASE_PROJECT_ASSOCIATION = "release_project_association";

    public static final String UPLOAD = "upload";

    /**
     * Short path words kept beside the other keys; HISTORY_URL is "history", distinct from
     * HISTORY_FILTER near the end of the class.
     */
    public static final String ALLOWED_VALUES_FOR_FIELDS_URL = "allowed_values_for_fields";
    public static final String HISTORY_URL = "history";
    public static final String GET_PERMISSIONS = "get_permissions";
    public static final String GET_PROPERTIES = "get_properties";


    /**
     * Capitalised names, unlike the snake_case keys above; String.equals is case-sensitive, so
     * "viewworklog" would not match VIEWWORKLOG.
     */
    public static final String VIEWWORKLOG = "ViewWorklog";
    public static final String DELETEWORKLOG = "DeleteWorklog";
    public static final String EDITWORKLOG = "EditWorklog";
    public static final String ADDWORKLOG = "AddWorklog";



    public static final String TECHNICIAN = "Technician";
    public static final String REQUESTER = "Requester";
    public static final String SDADMIN = "SDAdmin";
    public static final String VIEWREQUESTSNOTINANYSITE = "ViewRequestsNotInAnySite";


    /**
     * Same capitalised style as the worklog names; SKIP_MANDATORY_VALIDATION below goes back to
     * snake_case.
     */
    public static final String SDRELEASEMANAGER="SDReleaseManager";
    public static final String MODIFYRELEASES="ModifyReleases";
    public static final String VIEWRELEASES="ViewReleases";
    public static final String CREATERELEASES="CreateReleases";
    public static final String DELETERELEASES="DeleteReleases";
    public static final String SKIP_MANDATORY_VALIDATION = "skip_mandatory_validation";

    /**
     * Holds a whole key=value pair, not a bare path, so it is appended as-is.
     */
    public static final String DOCTOOL_URL = "forwardTo=apidoc";

    public static final String WORKLOGS = "worklogs";

    /**
     * Upper-case markers, distinct from the lower-case action words such as ADD and EDIT.
     */
    public static final String FOR_MAIN = "MAIN";
    public static final String FOR_ACTION = "ACTION";

    /**
     * Each of these eight plan keys has a matching entry in DEFAULT_PLANS_I18N_MAP.
     */
    public static final String DEVELOPMENT_PLAN = "development_plan";
    public static final String TEST_ISSUES = "test_issues";
    public static final String TEST_PLAN = "test_plan";
    public static final String UAT_TEST_PLAN = "uat_test_plan";
    public static final String UAT_ISSUES = "uat_issues";
    public static final String DEPLOYMENT_ISSUES = "deployment_issues";
    public static final String TRAINING_PLAN = "training_plan";
    public static final String REVIEW_PLAN = "review_plan";

    /**
     * Built with Arrays.asList and not wrapped, so the list is fixed-size but set() still works on
     * it. Its five keys are the first five entries of DEFAULT_PLANS_I18N_MAP.
     */
    public static final List<String> DESCRIPTIVE_FIELDS_IN_BASE_RELEASE = Arrays.asList("roll_out_plan", "impact_details", "checklist", "back_out_plan", "close_details");

    /**
     * Maps a stage's internal name to the names of the fields that stage carries. It is a plain
     * HashMap filled by the next block, and a put with a key already present replaces the earlier
     * list.
     */
    public static final Map<String, List<String>> STAGE_WISE_STATIC_FIELDS = new HashMap<>();
    static {
        // Submission gets a single literal field and no descriptive, attachment or stage-data
        // fields.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), Arrays.asList("attachments"));
        // Planning passes only its descriptive and attachment lists, without RELEASE_STAGE_DATA.
        // That matches its place in EXCLUDE_STAGE_DATA_FOR_STAGES.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(ReleaseAdminUtil.ReleaseStages.PLANNING.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.PLANNING.getAttachmentFields())));
        // The outer Arrays.asList builds a list of lists: RELEASE_STAGE_DATA wrapped alone, then
        // the stage's descriptive fields, then its attachment fields. concatenateList receives
        // them in that order.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.IMPLEMENTATION.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.IMPLEMENTATION.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.IMPLEMENTATION.getAttachmentFields())));
        // Testing follows the same three-part pattern as implementation: stage data, descriptive
        // fields, attachment fields.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.TESTING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.TESTING.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.TESTING.getAttachmentFields())));
        // UAT uses the same three-part pattern.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.UAT.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.UAT.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.UAT.getAttachmentFields())));
        // Deployment uses the same three-part pattern.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getAttachmentFields())));
        // Training uses the same three-part pattern.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.TRAINING.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.TRAINING.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.TRAINING.getAttachmentFields())));
        // Review passes four lists: the literal "next_review_on" ahead of the usual stage-data,
        // descriptive and attachment lists.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.REVIEW.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("next_review_on"),Arrays.asList(RELEASE_STAGE_DATA), ReleaseAdminUtil.ReleaseStages.REVIEW.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.REVIEW.getAttachmentFields())));
        // Close passes "closure_code" ahead of its descriptive and attachment lists and leaves out
        // RELEASE_STAGE_DATA, like submission and planning.
        STAGE_WISE_STATIC_FIELDS.put(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName(), ReleaseAPIUtil.concatenateList(Arrays.asList(Arrays.asList("closure_code"),ReleaseAdminUtil.ReleaseStages.CLOSE.getDescriptiveFields(), ReleaseAdminUtil.ReleaseStages.CLOSE.getAttachmentFields())));
    }

    /**
     * Lists exactly the three stages whose entries in STAGE_WISE_STATIC_FIELDS lack
     * RELEASE_STAGE_DATA. It is wrapped unmodifiable, and it is initialized after the map block
     * because fields initialize in textual order.
     */
    public static final List<String> EXCLUDE_STAGE_DATA_FOR_STAGES = Collections.unmodifiableList(Arrays.asList(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName(), ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()));

    /**
     * Maps each association key to a short entity word; for example "release_change_association"
     * gives "change". Only these two keys are present.
     */
    public static final Map<String, String> RELEASE_ASSOCIATION = new HashMap<>();
    static {
        RELEASE_ASSOCIATION.put(RELEASE_PROJECT_ASSOCIATION, "project");
        RELEASE_ASSOCIATION.put(RELEASE_CHANGE_ASSOCIATION, "change");
    }


    public static final String STAGE_HISTORY = "stage_history";
    public static final String RELEASE_ATTACHMENT_FIELD = "release_attachment_field";
    public static final String ATTACHMENT_FIELDS = "attachment_fields";

    /**
     * EMERGENCY is a lower-case key, while EMERGENCY_RELEASE is a capitalised name; the two are
     * not interchangeable in comparisons.
     */
    public static final String EMERGENCY = "emergency";
    public static final String EMERGENCY_RELEASE = "EmergencyRelease";
    public static final String RELEASE_GET_PERMISSIONS = "release_get_permissions";

    public static final String NOTIFICATION_TEMPLATES = "notification_templates";
    public static final String NOTIFICATION_TEMPLATE = "notification_template";

    public static final String IMAGES_FIELD = "images";

    /**
     * The mode strings keep their mixed case and hyphen exactly, so "E-Mail" and "Email" are
     * different values.
     */
    public static final String NOTIFYMODE_EMAIL = "E-Mail";
    public static final String NOTIFYMODE_SMS = "SMS";

    /**
     * NOTIFTYPE_NOTIF ("Notify_Release") and NOTIFTYPE_APPROVAL_RECOMMENDATION ("Notify_release")
     * differ only in the case of one letter. String.equals tells them apart, but equalsIgnoreCase
     * would not.
     */
    public static final String NOTIFTYPE_INCOMING =   "RLS_INCOMING";
    public static final String NOTIFTYPE_REPLY =   "RLS_REPLY";
    public static final String NOTIFTYPE_FORWARD =   "RLS_FORWARD";
    public static final String NOTIFTYPE_NOTIF =   "Notify_Release";
    public static final String NOTIFTYPE_NOTE_MENTION =   "RLS_NOTES_MENTION";
    public static final String NOTIFTYPE_APPROVAL_RECOMMENDATION = "Notify_release";
    public static final String NOTIFYTYPE_APPROVAL =  "Approval_Release";

    /**
     * The remaining types follow two spellings, "Release_" with an underscore and
     * "ReleaseRoleRemoved" without one, so each must be matched exactly as written.
     */
    public static final String STATUS_NOTIFICATION_PREFIX =  "ReleaseStatus_E-Mail";
    public static final String NOTIFYTYPE_RELEASEUPDATED =  "Release_Updated";
    public static final String NOTIFYTYPE_ROLEASSIGNED =  "Release_RoleAssigned";
    public static final String NOTIFYTYPE_ROLEREMOVED =   "ReleaseRoleRemoved";
    public static final String NOTIFYTYPE_CHANGEATTACH =   "Release_ChangeAssociated";
    public static final String NOTIFYTYPE_CHANGEDETACH =   "Release_ChangeDissociated";
    public static final String NOTIFYTYPE_PROJECTATTACH =   "Release_ProjectAssociated";
    public static final String NOTIFYTYPE_PROJECTDETACH =   "Release_ProjectDissociated";

    public static final String CONVERSATIONS = "conversations";
    public static final String DISPLAY_NAME = "display_name";
    /**
     * Upper-case like PARENT_RELEASE_JSON, whereas CONVERSATIONS and DISPLAY_NAME are lower-case
     * keys.
     */
    public static final String APPROVED_BY_EMAIL = "APPROVED_BY_EMAIL";


    /**
     * Keys are operation words, most of them "<entity>_<action>" strings joined with "_". Each
     * value holds one or two i18n keys: an operation message, followed in most entries by a label
     * for the affected item. Code reading an entry therefore has to handle both lengths.
     */
    public static final Map<String, List<String>> HISTORY_OPERATIONS_I18N_MAP = new HashMap<>();
    static{
        // The plain action words with no prefix are the release's own create, update, trash and
        // restore operations.
        HISTORY_OPERATIONS_I18N_MAP.put(ADD, Arrays.asList("api.created.success", "common.release"));
        HISTORY_OPERATIONS_I18N_MAP.put(EDIT, Arrays.asList("api.updated.success", "common.release"));
        HISTORY_OPERATIONS_I18N_MAP.put(MOVE_TO_TRASH, Arrays.asList("api.deleted.success", "common.release"));
        HISTORY_OPERATIONS_I18N_MAP.put(RESTORE_FROM_TRASH, Arrays.asList("common.restored", "common.release"));
        // RELEASE_APPROVAL_LEVEL + "_" + ADD gives the key "release_approval_level_add"; the edit
        // and delete keys below follow the same pattern.
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_APPROVAL_LEVEL + "_" + ADD, Arrays.asList("api.added.success", "common.approvallevel"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_APPROVAL_LEVEL + "_" + EDIT, Arrays.asList("api.updated.success", "common.approvallevel"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_APPROVAL_LEVEL + "_" + DELETE, Arrays.asList("api.deleted.success", "common.approvallevel"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_APPROVAL + "_" + ADD, Arrays.asList("api.added.success", "sdp.change.changedetails.approval"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_APPROVAL + "_" + DELETE, Arrays.asList("api.deleted.success", "sdp.change.changedetails.approval"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_APPROVAL + "_" + APPROVE, Arrays.asList("common.approved", "sdp.change.changedetails.approval"));
        // Uses the literal "_reject" because no REJECT constant exists, giving
        // "release_approval_reject".
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_APPROVAL + "_reject", Arrays.asList("common.rejected", "sdp.change.changedetails.approval"));
        // Collections.singletonList is immutable, unlike the fixed-size Arrays.asList values
        // elsewhere in this map.
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_APPROVAL+"_notification_sent", Collections.singletonList("common.approvalmailsent"));
        // The "release_downtime_" prefix is written as a literal each time, with no shared
        // constant, so a typo here would create a separate key.
        HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_" + ADD, Arrays.asList("api.added.success", "sdp.change.downtime"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_" + EDIT, Arrays.asList("api.updated.success", "sdp.change.downtime"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_downtime_" + DELETE, Arrays.asList("api.deleted.success", "sdp.change.downtime"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_DESCRIPTIVE_FIELD + "_" + EDIT, Arrays.asList("api.updated.success", "common.descriptive_field"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_ATTACHMENT_FIELD + "_" + EDIT, Arrays.asList("api.updated.success", "common.attachment_field"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_CHANGE_ASSOCIATION + "_" + ADD, Arrays.asList("api.associate.success.msg", "common.change"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_CHANGE_ASSOCIATION + "_" + DELETE, Arrays.asList("api.dissociate.success.msg", "common.change"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_PROJECT_ASSOCIATION + "_" + ADD, Arrays.asList("api.associate.success.msg", "common.project"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_PROJECT_ASSOCIATION + "_" + DELETE, Arrays.asList("api.dissociate.success.msg", "common.project"));
        // Attachment keys have no "release_" prefix and map to a single message key.
        HISTORY_OPERATIONS_I18N_MAP.put("attachment_add", Collections.singletonList("sdp.solutions.attachments.addedby"));
        HISTORY_OPERATIONS_I18N_MAP.put("attachment_delete", Collections.singletonList("sdp.solutions.attachments.deletedby"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_TO_RELEASE_ROLE + "_" + ADD, Collections.singletonList("common.role.user_add"));
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_TO_RELEASE_ROLE + "_" + DELETE, Collections.singletonList("common.role.user_delete"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_note_" + ADD, Collections.singletonList("common.notescreated"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_note_" + DELETE, Collections.singletonList("common.notesdeleted"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_note_" + EDIT, Collections.singletonList("common.notesupdate"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_notification_" + ADD, Collections.singletonList("sdp.request.history.conversation"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_task_" + ADD, Collections.singletonList("common.taskadded"));
        // "release_task_assign" uses a literal action word instead of one of the action constants.
        HISTORY_OPERATIONS_I18N_MAP.put("release_task_assign", Collections.singletonList("task.assigned"));
        // The TRIGGER_ and RESULT_ keys start with an upper-case word and then the action name, a
        // different layout from the "<entity>_<action>" keys.
        HISTORY_OPERATIONS_I18N_MAP.put("TRIGGER_taskcustomaction", Collections.singletonList("sdp.task.history.customtrigger0"));
        HISTORY_OPERATIONS_I18N_MAP.put("RESULT_taskcustomaction", Collections.singletonList("sdp.task.history.customtrigger.result0"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_task_" + DELETE, Arrays.asList("api.deleted.success", "common.task"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_" + ADD, Collections.singletonList("common.worklogadded"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_" + EDIT, Arrays.asList("api.updated.success", "sdp.requests.common.worklog"));
        HISTORY_OPERATIONS_I18N_MAP.put("release_worklog_" + DELETE, Arrays.asList("api.deleted.success", "sdp.requests.common.worklog"));
        // RELEASE_STAGE_DATA + "_" + EDIT gives "release_stage_data_edit".
        HISTORY_OPERATIONS_I18N_MAP.put(RELEASE_STAGE_DATA + "_" + EDIT, Arrays.asList("api.updated.success", "common.stage_details"));


        // Two upper-case keys with no entity prefix, each mapping to a single message key.
        HISTORY_OPERATIONS_I18N_MAP.put("APPROVAL_VERIFIED", Collections.singletonList("approval.verified"));
        HISTORY_OPERATIONS_I18N_MAP.put("WF_EXECUTION_FAILURE", Collections.singletonList("workflow.execution.failed.operation"));
    }

    /**
     * Maps each plan or descriptive field key to one i18n key. Its 13 entries cover the five
     * DESCRIPTIVE_FIELDS_IN_BASE_RELEASE keys and the eight plan constants.
     */
    public static final Map<String, String> DEFAULT_PLANS_I18N_MAP = new HashMap<>();
    static{
        // These five keys are written as literals, matching the strings in
        // DESCRIPTIVE_FIELDS_IN_BASE_RELEASE, so a rename must change both places.
        DEFAULT_PLANS_I18N_MAP.put("impact_details", "sdp.problem.impactdetails");
        DEFAULT_PLANS_I18N_MAP.put("roll_out_plan", "common.plan.rollout");
        DEFAULT_PLANS_I18N_MAP.put("back_out_plan", "sdp.change.backout");
        DEFAULT_PLANS_I18N_MAP.put("checklist", "common.plan.checklist");
        DEFAULT_PLANS_I18N_MAP.put("close_details", "sdp.change.closedetails");
        // The stage plan keys use the shared constants, so renaming a constant's value keeps this
        // map in step.
        DEFAULT_PLANS_I18N_MAP.put(DEVELOPMENT_PLAN, "release.plan.development");
        DEFAULT_PLANS_I18N_MAP.put(TEST_PLAN, "release.plan.test");
        DEFAULT_PLANS_I18N_MAP.put(TEST_ISSUES, "release.plan.test_issues");
        DEFAULT_PLANS_I18N_MAP.put(UAT_TEST_PLAN, "release.plan.uat_test");
        DEFAULT_PLANS_I18N_MAP.put(UAT_ISSUES, "release.plan.uat_issues");
        DEFAULT_PLANS_I18N_MAP.put(DEPLOYMENT_ISSUES, "release.plan.deployment_issues");
        DEFAULT_PLANS_I18N_MAP.put(TRAINING_PLAN, "release.plan.training");
        DEFAULT_PLANS_I18N_MAP.put(REVIEW_PLAN, "release.plan.review");
    }

    /**
     * Lower-case request keys, separate from the HISTORY_URL path word.
     */
    public static final String HISTORY_FILTER = "history_filter";
    public static final String LIST_VIEW = "list_view";

}
