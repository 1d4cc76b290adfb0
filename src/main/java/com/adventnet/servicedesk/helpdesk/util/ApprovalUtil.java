/*
 * Records and checks approval decisions for requests, changes and releases, and builds the queries
 * and notification text around them. An action comes in as an HTTP request or an ApprovalBean. The
 * code then stamps the ApprovalDetails row, appends an ApprovalHistory row, recomputes the stage
 * status and fires the follow-up notices and triggers. The validators return a map that is empty
 * when an approval may be acted on, or that holds an errorcode otherwise. Status names and ids are
 * resolved through one cached map that most methods rely on. Instances come from getInstance, and
 * the constructor fills a static show-all-pending flag once, which the change and release query
 * builders read.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.CustomMap;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.approval.api.ApprovalAPI;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.helpdesk.util.SDBackupApproverUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is protected and getInstance is the entry point, so a subclass registered under
 * APPROVALUTIL can stand in for this class without callers changing.
 */
public class ApprovalUtil
{

    /**
     * Set on the first getInstance call and returned unchanged afterwards; it may hold a
     * registered subclass rather than a plain ApprovalUtil.
     */
    private static ApprovalUtil apprUtil = null;
    private Logger logger = Logger.getLogger(ApprovalUtil.class.getName());
    
    public static final String RT_NO_RESTRICTIONS = "anyone";
    public static final String RT_SYSUSERS_ONLY = "sysusers";
    public static final String RT_SRAPPROVERS_ONLY = "srapprovers";

    /**
     * These must match ApprovalStatusDefinition.STATUSNAME text exactly, because getApprStatusId
     * finds ids by comparing names with equals.
     */
    public static final String APPROVED = "Approved";
    public static final String DENIED = "Denied";
    private static final String USER_ID = "user_id";
    private static final String EMAIL_ID = "email_id";
    private static final String ROLE_ID = "role_id";
    private static final String UNRESOLVED_ORG_ROLE = "unresolved_org_role";
    
    /**
     * Filled when the first instance is built and not refreshed later. getPendingChangeSql and
     * getPendingReleaseSql read this field, while getPendingServiceRequestSql and
     * validateRequestApproval call showAllPendingApproval() each time and so follow the current
     * setting.
     */
    static Boolean showAllPendingApproval = null;
    
    /**
     * Only the first construction reads the setting, because the flag is checked for null first.
     * showAllPendingApproval() returns false on any error, so the flag becomes false rather than
     * staying null when the config lookup fails.
     */
    protected ApprovalUtil() throws Exception
    {
        if(showAllPendingApproval == null) {
                showAllPendingApproval = showAllPendingApproval();
        }
    }

    /**
     * getUtilClassInstance is asked first for an APPROVALUTIL implementation. A plain ApprovalUtil
     * is built only when it returns null, and every later call returns the same object.
     */
    public static ApprovalUtil getInstance() throws Exception
    {
            if(apprUtil == null)
            {
                apprUtil = (ApprovalUtil)
                ServiceDeskUtil.getUtilClassInstance("APPROVALUTIL", null);
                if(apprUtil == null) {
                    apprUtil = new ApprovalUtil();
                }
            }
            return apprUtil;
    }

    /**
     * Collects the approval action from the request into a bean. APPROVALID, Action, ITEMID and
     * COMMENTS fall back to request attributes of the same name when the parameter is absent,
     * while KEY and BY come only from parameters. The ApprovalDetails row is then loaded so the
     * bean carries the stored approval id and level id.
     */
    public ApprovalBean getApprovalBeanForUpdateAction(HttpServletRequest request, String module) throws Exception {
        ApprovalBean approvalForm = new ApprovalBean();

        String status = request.getParameter("Action");
        String key = request.getParameter("KEY");
        String approvalId = request.getParameter("APPROVALID");
        String itemId = request.getParameter("ITEMID");
        String comments = request.getParameter("COMMENTS");
        String by = request.getParameter("BY");

        // An attribute is consulted only when the parameter of the same name is missing, so a
        // parameter always wins over an attribute.
        if (approvalId == null) {
            approvalId = (String) request.getAttribute("APPROVALID");
        }
        if (status == null) {
            status = (String) request.getAttribute("Action");
        }
        if (itemId == null) {
            itemId = (String) request.getAttribute("ITEMID");
        }
        if (comments == null) {
            comments = (String) request.getAttribute("COMMENTS");
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        Criteria crit;

        // Without an approval id the row is found by APPROVAL_KEY, and with one it is found by
        // APPROVALID. The comparator for the key lookup differs from the one for the id lookup.
        if (approvalId == null) {
            crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), key, 2);
        } else {
            crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
        }
        sql.setCriteria(crit);
        DataObject approvalDO = DataAccessUtil.getInstance().get(sql);
        // The incoming id is replaced by the stored value, so a caller that sent only the key
        // still gets a concrete approval id in the bean.
        approvalId = approvalDO.getFirstValue("ApprovalDetails", "APPROVALID").toString();
        Long approvalLevelId = (Long) approvalDO.getFirstValue("ApprovalDetails", "approval_level_id");
        approvalForm.setApprovalAction(status);
        approvalForm.setApprovalKey(key);
        approvalForm.setApprovalId(approvalId);
        approvalForm.setEntityId(itemId);
        approvalForm.setComment(comments);
        approvalForm.setApprovedBy(by);
        approvalForm.setApprovalLevelId(approvalLevelId);
        return approvalForm;
    }

    /**
     * Builds the bean from the HTTP request and hands it to the bean-based overload, returning
     * that overload's result unchanged.
     */
    public boolean updateApprovalDetails(HttpServletRequest request, String module) throws Exception
    {
        ApprovalBean approvalForm = getApprovalBeanForUpdateAction(request, module);
        return updateApprovalDetails(approvalForm, module);
    }

    /**
     * Applies one approver's decision. The ApprovalDetails row gets the action time, Approved or
     * Denied, the comments and the approver. A matching ApprovalHistory row is added, and both are
     * saved in one update. For non-request modules the ApprovalStage status is then recomputed.
     * The method also fires change action triggers, removes the approval reminder, notifies the
     * user in OBO_APPROVERID when set, and sends the CAB notice for changes. It returns false only
     * when no ApprovalDetails row matches.
     */
    public boolean updateApprovalDetails(ApprovalBean approvalForm, String module) throws Exception
    {
        String status = approvalForm.getApprovalAction();
        String key = approvalForm.getApprovalKey();
        String approvalId = approvalForm.getApprovalId();
        String itemId = approvalForm.getEntityId();

        String comments = approvalForm.getComment();
        String by = approvalForm.getApprovedBy();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalHistory", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));

        // Both joins pull related rows into the same DataObject, so the new history row added
        // later is saved in the same update as the modified detail row.
        Join j = new Join("ApprovalDetails", "AaaUser",
                new String[]
                {
                    "APPROVERID"
                },
                new String[]
                {
                    "USER_ID"
                }, 1);
        sql.addJoin(j);

        Join join = new Join("ApprovalDetails", "ApprovalHistory",
                new String[]
                {
                    "APPROVALID"
                },
                new String[]
                {
                    "APPROVALID"
                },
                1);
        sql.addJoin(join);

        // The literal text "null" counts as no id, so such a bean is looked up by APPROVAL_KEY
        // just like one with a real null.
        if ((approvalId == null) || approvalId.equals("null"))
        {
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), key, 2);
            sql.setCriteria(crit);
        }
        else
        {
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), new Long(approvalId), 0);
            sql.setCriteria(crit);
        }
        DataObject daob = DataAccessUtil.getInstance().get(sql);

        DataObject oldChangeDO = null;
        JSONObject oldChangeJSON = null;
        JSONObject extraDetails = new JSONObject();

        // For changes with action triggers enabled, the change data object and its JSON with the
        // approval entry are captured before the detail row changes. Later they go to
        // invokeAutoActionExecutor as the old data object and as extraDetails, along with the
        // acting user id and key.
        if ("Change".equalsIgnoreCase(module)) {
            boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
            if (isTriggerEnabled) {
                oldChangeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(itemId);
            
                    ArrayList<String> fields_required =  new ArrayList<String>();
                    fields_required.add("roles");
                    
                    // The acting user is BY when present, otherwise the logged-in user.
                    // Long.parseLong throws NumberFormatException if BY holds non-numeric text.
                    Long byLong = by != null ? Long.parseLong(by.toString()) : ServiceDeskUtil.getInstance().getUserId();

                    boolean skipAuth = true;
                    boolean removeInternalFields = true;
                    JSONObject entityJSON = ChangeODAPIUtil.getInstance().getChange(Long.valueOf(itemId), skipAuth, removeInternalFields);
                    ApprovalAPI apiInstance = ApprovalAPI.getInstance();
                    // Fetches this approval, as seen by the acting user, for the change and
                    // attaches it under approval_levels, so the trigger payload carries the change
                    // and the approval together.
                    JSONObject approvals= apiInstance.getAnApprovalForAssociatedEntity("changes", Long.valueOf(itemId), Long.valueOf(approvalId), key, byLong);
                    
                    entityJSON.put("approval_levels",approvals);
                    
                    JSONObject userDetailsJSON = new JSONObject();
                    userDetailsJSON.put("userID", by);
                    userDetailsJSON.put("key", key);
                    
                    extraDetails.put("user_info", userDetailsJSON);
                    extraDetails.put("change_info", entityJSON);
            }
        }
        Long APPROVEDSTATUS = getApprStatusId(APPROVED);
        if (daob.containsTable("ApprovalDetails"))
        {
            Row row = daob.getRow("ApprovalDetails");
            String email = (String) row.get("EMAIL");

            boolean updated = false;
            if (row.get("ACTION_DATE") != null)
            {
                updated = true;
            }
            // ACTION_DATE is overwritten on every action, so a repeated action replaces the
            // earlier timestamp on the detail row. The history row added below keeps one entry per
            // action.
            row.set("ACTION_DATE", System.currentTimeMillis());
            // Only the exact text "Approve" leads to Approved. Any other value, such as "Reject"
            // or "approve" in lower case, is stored as Denied. A null action throws here.
            if (status.equals("Approve"))
            {
                row.set("STATUSID", getApprStatusId(APPROVED));
            }
            else
            {
                row.set("STATUSID", getApprStatusId(DENIED));
            }
            row.set("COMMENTS", comments);
            // APPROVEDBY is written only for a non-empty value other than the literal "null";
            // otherwise the value already on the row is kept.
            if (by != null && !by.equals("") && !by.equals("null"))
            {
                row.set("APPROVEDBY", new Long(by));
            }

            daob.updateRow(row);

            // The history row copies values from the detail row, so it must be built after the
            // row.set calls above to capture the new status, comments, date and approver.
            Row diffRow = new Row("ApprovalHistory");
            diffRow.set("APPROVALID", row.get("APPROVALID"));
            diffRow.set("APPROVAL_LEVEL_ID", row.get("approval_level_id"));
            diffRow.set("STATUSID", row.get("STATUSID"));
            diffRow.set("COMMENTS", row.get("COMMENTS"));
            diffRow.set("ACTION_DATE", row.get("ACTION_DATE"));
            diffRow.set("APPROVEDBY", row.get("APPROVEDBY"));
            // When the bean's flag is set, the history row also records ACTION_MODE with the value
            // shown.
            if(approvalForm.isFromZia()) {
                diffRow.set("ACTION_MODE", "zia");
            }

            // The detail row update and the new history row go through a single
            // ResourcesUtil.update call, and the returned object replaces daob.
            daob.addRow(diffRow);
            daob = ResourcesUtil.getInstance().update(daob);
            
            // The trigger message is "5" unless the status test matches, in which case it is "6".
            // Nothing is sent when change triggers are disabled.
            if ("Change".equalsIgnoreCase(module)) {
                boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
                Object statusID = row.get("STATUSID");
                String message = "5";
                if (statusID == getApprStatusId(DENIED))
                {
                    message = "6";
                }
                if (isTriggerEnabled) {
                    ActionExecutionUtil.getInstance().invokeAutoActionExecutor(null, oldChangeDO, Long.valueOf(itemId), message, "change", extraDetails);
                }
            }

            // APPROVAL_STAGEID links this approval to its stage; it drives the stage criterion
            // used by the stage query and by the counting and update below.
            Object stageId = row.get("APPROVAL_STAGEID");

            Criteria stageCrit = new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), stageId, 0);
            DataObject stageDo = DataAccessUtil.getInstance().get("ApprovalStage", stageCrit);

            //Update Stage details
            SelectQuery detSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            detSql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            detSql.addSelectColumn(Column.getColumn("ApprovalStage", "*"));
            detSql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
            detSql.addSelectColumn(Column.getColumn("AaaUser", "*"));

            detSql.addJoin(new Join("ApprovalDetails", "AaaUser",
                    new String[]
                    {
                        "APPROVERID"
                    },
                    new String[]
                    {
                        "USER_ID"
                    },
                    1));

            detSql.addJoin(new Join("ApprovalDetails", "ApprovalStage",
                    new String[]
                    {
                        "APPROVAL_STAGEID"
                    },
                    new String[]
                    {
                        "APPROVAL_STAGEID"
                    },
                    2));

            detSql.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition",
                    new String[]
                    {
                        "STATUSID"

                    },
                    new String[]
                    {
                        "STATUSID"
                    },
                    2));

            Criteria newCrit = null;
            if ((approvalId == null) || approvalId.equals("null"))
            {
                newCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), key, 2);
            }
            else
            {
                newCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), new Long(approvalId), 0);
            }
            detSql.setCriteria(stageCrit.and(newCrit));
            DataObject apprDo = DataAccessUtil.getInstance().get(detSql);

            Long woStatus = null;
            Long reqTechId = null;
            Long woId = null;
            if (apprDo.containsTable("WorkOrderStates"))
            {
                reqTechId = (Long) apprDo.getFirstValue("WorkOrderStates", "OWNERID");
                woStatus = (Long) apprDo.getFirstValue("WorkOrderStates", "STATUSID");
                woId = (Long) apprDo.getFirstValue("WorkOrderStates", "WORKORDERID");
            }
            // Starts at 0, so for the Request module, where the counting is skipped, the stage
            // row's STATUSID is set to 0.
            Long finalStatus = (long) 0;
            // Skipped only for the exact text "Request". The detail rows of the stage are counted
            // by status: one Denied makes the stage Denied, otherwise any Pending Approval keeps
            // it pending, otherwise it is Approved. Example: Approved, Pending Approval, Approved
            // gives rejected 0 and pending 1, so the stage is Pending Approval. Rows with other
            // statuses, such as To Be Sent, are not counted and do not stop the Approved result.
            if (!"Request".equals(module))
            {
                Iterator stageRows = apprDo.getRows("ApprovalDetails", stageCrit);
                int pending = 0;
                int approved = 0;
                int rejected = 0;
                while (stageRows.hasNext())
                {
                    Row detail = (Row) stageRows.next();
                    Long sta = (Long) detail.get("STATUSID");
                    // A detail row with no STATUSID would throw here, because the unboxed Long is
                    // dereferenced.
                    if (sta.equals(getApprStatusId(DENIED)))
                    {
                        rejected++;
                        continue;
                    }
                    if (sta.equals(getApprStatusId(APPROVED)))
                    {
                        approved++;
                        continue;
                    }
                    if (sta.equals(getApprStatusId("Pending Approval")))
                    {
                        pending++;
                    }
                }
                if (rejected > 0)
                {
                    finalStatus = getApprStatusId(DENIED);
                }
                else if (pending > 0)
                {
                    finalStatus = getApprStatusId("Pending Approval");
                }
                else
                {
                    finalStatus = getApprStatusId(APPROVED);
                }

            }
            // The stage row is looked up with the same stage criterion, given the computed status,
            // and saved through ResourcesUtil.
            Row sRow = apprDo.getRow("ApprovalStage", stageCrit);
            sRow.set("STATUSID", finalStatus);
            apprDo.updateRow(sRow);
            ResourcesUtil.getInstance().update(apprDo);

            // The reminder is removed for both approve and deny, because the approval has now been
            // acted on.
            ApprovalReminderUtil.getInstance().removeApprovalReminder((Long) row.get("APPROVALID"));
            // When OBO_APPROVERID is set, SDBackupApproverUtil is given that user, the acting
            // APPROVERID, the module, the item id and whether the action was Approve. ITEMID must
            // be numeric for Long.valueOf.
            if (row.get("OBO_APPROVERID") != null){
                SDBackupApproverUtil.getInstance().notifyOriginalApprover((Long) row.get("OBO_APPROVERID"), (Long) row.get("APPROVERID"), module, Long.valueOf(itemId), true, status.equals("Approve"));
            }
            // This test is case-sensitive, unlike the equalsIgnoreCase trigger checks above.
            // notifyCABAction receives the re-read apprDo, and both paths return true.
            if ("Change".equals(module))
            {
                ChangeManagementUtil.getInstance().notifyCABAction(new Long(itemId), apprDo);
                return true;
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true when a non-deleted ApprovalDetails row with this id exists. If both the level
     * id and the entity id are given, STAGEID must equal the level id. In that case "Request" also
     * requires an ApprovalStageMapping row for the work order, and "Change" requires an
     * ApprStageToChange row for the change. Any other associatedEntity adds no mapping check.
     */
    public boolean isApprovalExist(Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
        Criteria cr = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, 0);
        cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
        if(approvalLevelId != null && associatedEntityId != null){
            cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), approvalLevelId, 0));
            if("Request".equals(associatedEntity) ){
                sql.addJoin(new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 2));
                cr = cr.and(new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), associatedEntityId, 0));
            }
            else if("Change".equals(associatedEntity) ) {
                sql.addJoin(new Join("ApprovalDetails", "ApprStageToChange", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 2));
                cr = cr.and(new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), associatedEntityId, 0));
            }
        }
        sql.setCriteria(cr);
        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
        if(apprDetDO.containsTable("ApprovalDetails")){
            return true;
        }
        return false;
    }

    /**
     * Non-API form with no comments, so the RequiresLogin check in the full method applies.
     */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long associatedEntityId, Long approverId, String approvalKey) throws Exception
    {
        return validateRequestApproval(approvalId, associatedEntityId,approverId, approvalKey, false, null);
    }

    /**
     * Returns an empty map when the approval can be acted on. Checks run in order and the first
     * failure wins: no matching row gives 60001, an approverId outside the approvers gives 60002,
     * To Be Sent gives 60000, and the login rule gives 60012. After that come the work order
     * checks, which give 60005, 60004, 60003 or 70003, and 60010 for a non-parent work order.
     * Several codes also set status, and 60005 sets associatedentity to Request.
     */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long associatedEntityId, Long approverId, String approvalKey, boolean isFromAPI, String comments) throws Exception
    {
        String status = "status";
        String errorcode = "errorcode";

        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        // Request_ApprovalLevel links the approval's level to a work order, and the WORKORDERID
        // criterion below ensures the approval belongs to the given request.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
        sql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 2));
        sql.addJoin(new Join("Request_ApprovalLevel", "WorkOrder", new String[]{"EntityID"}, new String[]{"WORKORDERID"}, 2));
        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel","LevelID"));
        sql.addSelectColumn(Column.getColumn("Request_ApprovalLevel","EntityID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));

        Criteria cr = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, 0);
        // Matches by id when one is given, otherwise by key. ISDELETED must be false in both
        // cases.
        if(approvalId != null)
            cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
        else
            cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0));
        cr = cr.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), associatedEntityId, 0));

        sql.setCriteria(cr);
        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);

        if (apprDetDO.containsTable("ApprovalDetails"))
        {
            Long approvalStatusId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "STATUSID");
            Long actualApprover = (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID");
            ArrayList actualApproversList = new ArrayList();
            String email = (String) apprDetDO.getFirstValue("ApprovalDetails", "EMAIL");
            // With no APPROVERID the approval is tied only to an email address. The email is
            // mapped to user ids, and those users count as approvers. If no user has that email
            // the list stays empty.
            if(actualApprover == null) {
                Set emailset = new HashSet();
                emailset.add(email);
                HashMap useridMap = ServiceDeskUtil.getInstance().getUserIDforEmailIDList(emailset);
                if ((useridMap != null) && (!useridMap.isEmpty())) {
                    actualApproversList.addAll(useridMap.keySet());
                }
            }
            else {
                actualApproversList.add(actualApprover);
            }

            // A null approverId skips this check; validateApprovalDetails passes null for request
            // approvals.
            if (approverId != null && !actualApproversList.contains(approverId)) {
                validationResult.put(errorcode, 60002);

            } else if (getApprStatusId("To Be Sent").equals(approvalStatusId)) {
                validationResult.put(errorcode, 60000);
            }
            else if(!isFromAPI)
            {
                Boolean requiresLogin = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"));
                if(requiresLogin)
                {
                    Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
                    if(actualApproversList.isEmpty()) {
                    	validationResult.put(errorcode,60012);
                    }
                    else if((loggedInUserId != null) && (!(actualApproversList.contains(loggedInUserId)))) {
                    	validationResult.put(errorcode,60012);
                    }
                }
            }
            if(validationResult.isEmpty())
            {

                // ISPARENT is unboxed to a primitive boolean. Only parent work orders go through
                // the state checks, and others get 60010.
                boolean isParent = (boolean) apprDetDO.getFirstValue("WorkOrder", "ISPARENT");
                if (isParent)
                {
                    // The work order's own approval status is checked first, then the level
                    // status, then this approval's status, then the request status. Example: a
                    // work order already Approved gives 60005 with status Approved even if this
                    // approval is still pending.
                    Long approveStatus = ApprovalUtil.getApprStatusId(ApprovalUtil.APPROVED);
                    Long rejectStatus = ApprovalUtil.getApprStatusId(ApprovalUtil.DENIED);

                    Long woApprStatusId = (Long) apprDetDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
                    boolean is_catalog_template = (boolean) apprDetDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");

                    Long approvalLevelId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "approval_level_id");
                    Long approvalLevelStatusId = RequestMLAUtil.getInstance().getLevelStatusId(approvalLevelId);
                    Long requestStatus = (Long) apprDetDO.getFirstValue("WorkOrderStates", "STATUSID");
                    if(approveStatus.equals(woApprStatusId))
                    {
                            validationResult.put(errorcode, 60005);
                          validationResult.put("associatedentity", "Request");
                        validationResult.put(status, ApprovalUtil.APPROVED);
                    }
                    else if(rejectStatus.equals(woApprStatusId))
                    {
                            validationResult.put(errorcode, 60005);
                            validationResult.put("associatedentity", "Request");
                        validationResult.put(status, "Rejected");
                    }
                    else if(!RequestMLAUtil.getInstance().isStatusTypePending(approvalLevelStatusId))
                    {
                            validationResult.put(errorcode, 60004);
                        validationResult.put(status, ApprovalUtil.APPROVED);
                    }
                    else if(approveStatus.equals(approvalStatusId))
                    {
                            validationResult.put(errorcode, 60003);
                        validationResult.put(status, ApprovalUtil.APPROVED);
                    }
                    else if(rejectStatus.equals(approvalStatusId))
                    {
                            validationResult.put(errorcode, 60003);
                        validationResult.put(status, "Rejected");
                    }
                    else if(requestStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled")))
                    {
                            validationResult.put(errorcode, 70003);
                        validationResult.put(status, "RequestCancelled");
                    }
                    else if(!showAllPendingApproval()&& (!HdServiceDeskUtil.getInstance().getIsPending(requestStatus)))
                    {
                            validationResult.put(errorcode, 70003);
                        validationResult.put(status, "RequestCancelled");
                    }
                }
                else
                {
                    validationResult.put(errorcode, 60010);
                }
            }
        }
        else
        {
            validationResult.put(errorcode, 60001);
        }

        // Only failures are logged, at SEVERE, with the whole result map.
        if(validationResult.size() > 0)
        {
            logger.log(Level.SEVERE, "ApprovalUtil :: validateRequestApproval ==> validationResult : "+validationResult);
        }

        return validationResult;
    }

    /**
     * APPROVERID must equal approverId, otherwise 60002. Next, To Be Sent gives 60000. Otherwise
     * the approver, or failing that the OBO_APPROVERID user, must appear in the change's mail
     * list, or 60011 is set. A missing row or a null APPROVERID makes the equals call throw
     * instead of returning a code.
     */
    public HashMap<String, Object> validateChangeApproval(Long approvalId, Long associatedEntityId, Long approverId, String chgNonLoginKey) throws Exception
    {
        AccessTheChange at = AccessTheChange.getInstance();

        String errorcode = "errorcode";

        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

        if(approvalId != null)
            sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
        else
            sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), chgNonLoginKey, 0));

        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);

        Long approvalStatusId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "STATUSID");
        Long actualApprover = (Long) apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID");
        if(!actualApprover.equals(approverId))
        {
            validationResult.put(errorcode, 60002);
        }
        else if(getApprStatusId("To Be Sent").equals(approvalStatusId))
        {
            validationResult.put(errorcode, 60000);
        }
        else
        {
            boolean authorized = false;
            try
            {
                // The mail list holds user ids as strings, so ids are compared through toString.
                // The OBO_APPROVERID user is tried only when the approver is not listed.
                ArrayList approversList = (ArrayList)at.getMailList(associatedEntityId).get("list");
                authorized = approversList.contains(approverId.toString());
                Long oboApproverId = (Long) apprDetDO.getFirstValue("ApprovalDetails", "OBO_APPROVERID");
                if(oboApproverId != null && !authorized) {
                    authorized = approversList.contains(oboApproverId.toString());
                }
            }
            catch (Exception e)
            {
                String message = e.getMessage();
                if (e instanceof RuntimeException && ("Key not matched with userid".equals(message) || "You don't have permission in this change".equals(message) || message.startsWith("you do not have permission")) )
                {
                    authorized = false;
                }
                else
                {
                    throw e;
                }
            }
            if(!authorized)
            {
                    validationResult.put(errorcode,60011);
            }
        }

        if(validationResult.size() > 0)
        {
            logger.log(Level.SEVERE, "ApprovalUtil :: validateChangeApproval ==> validationResult : "+validationResult);
        }

        return validationResult;
    }

    /**
     * Looks the id up in the cached id-to-name map; an unknown or null id returns defaultValue.
     */
    public static String getApprStatusName(Long statusId, String defaultValue) throws Exception
    {
        HashMap statusMap = getApprStatusMap();
        if(statusMap.containsKey(statusId))
        {
            return (String)statusMap.get(statusId);
        }

        return defaultValue;
    }

    /**
     * Reverse lookup in the cached map: containsValue, then a scan of the keys, so the cost grows
     * with the number of statuses. An unknown name returns null. If two ids share a name, the one
     * the HashMap yields first is returned.
     */
    public static Long getApprStatusId(String apprStatusName) throws Exception
    {
        HashMap statusMap = getApprStatusMap();
        if(statusMap.containsValue(apprStatusName))
        {
            Set keySet = statusMap.keySet();
            Iterator it = keySet.iterator();
            while(it.hasNext())
            {
                Long key = (Long)it.next();
                if(statusMap.get(key).toString().equals(apprStatusName))
                    return key;
            }
        }

        return null;
    }

    /**
     * Cached under APPR_STATUS_NAMES_ALL together with the ApprovalStatusDefinition table name. On
     * a cache miss every row is read, STATUSID is mapped to STATUSNAME, and the new map is stored.
     */
    public static HashMap getApprStatusMap() throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        HashMap statusMap = (HashMap) CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
        if(statusMap == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
            statusMap = new HashMap();
            while(iter.hasNext())
            {
                Row row = (Row) iter.next();
                statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            CacheUtil.addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
        }
        return statusMap;
    }

    /**
     * Reads the GlobalConfig row with category SHOW_PENDING_APPROVALS and parameter ALL_STATUS.
     * The result is true only when PARAMVALUE is "true" in any letter case, as Boolean.valueOf
     * parses it. A missing row, a blank value or any exception gives false.
     */
    public boolean showAllPendingApproval() {
            try {
            boolean showAllPendingApproval = false;

            Criteria gcCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SHOW_PENDING_APPROVALS", 0, false);
            Criteria gcCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ALL_STATUS", 0, false);
            gcCrit = gcCrit.and(gcCrit1);
            DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData("GlobalConfig", gcCrit);
            logger.log(Level.FINE,"DATA OBJJJJJ {0}",dobj);
            Row row = dobj.getRow("GlobalConfig");
            logger.log(Level.FINE," Globalconfig row >>>  "+row);
            if(row!=null) {
                String parse = (String) row.get("PARAMVALUE");
                if((parse != null) && (!"".equals(parse.trim())))
                {
                    Boolean bool = Boolean.valueOf(parse);
                    showAllPendingApproval = bool;
                }
            }
            return showAllPendingApproval;
        }
            catch(Exception xion) {
                logger.log(Level.SEVERE,"Exception while getting showAllPendingApproval ",xion);
            return false;
            }
    }
    /**
     * Returns one map per approval of the user that can be acted on now. The work order's approval
     * status and the level's status must both be of pending type, and the level must be the
     * request's current level. Each map holds the approval fields, work order title and requester,
     * a clarification flag and, when permitted, the total cost. Any exception is logged and null
     * is returned, so callers see null as well as an empty list.
     */
    public ArrayList<HashMap<String, Object>> getPendingServiceRequestApprovals(Long userId) {
        try	{
            ArrayList<HashMap<String, Object>> approvals = new ArrayList<HashMap<String, Object>>();

            DataObject requestApprovalsDO = DataAccessUtil.getInstance().get(getPendingServiceRequestSql(userId));
            Iterator<Row> apprDetItr = requestApprovalsDO.getRows("ApprovalDetails");

            while(apprDetItr.hasNext()) {
                Row apprDetRow = apprDetItr.next();
                Long approvalLevelId = apprDetRow.getLong("approval_level_id");

                Criteria approvalLevelCrit = new Criteria( Column.getColumn("ApprovalLevel", "id" ), approvalLevelId, 0);
                Row approvalLevelRow = requestApprovalsDO.getRow("ApprovalLevel", approvalLevelCrit);
                Long approvalLevelStatus = approvalLevelRow.getLong("status_id");

                Criteria requestApprovalLevelCrit = new Criteria( Column.getColumn("Request_ApprovalLevel", "LevelID" ), approvalLevelId, 0);
                Row requestApprovalLevelRow = requestApprovalsDO.getRow("Request_ApprovalLevel", requestApprovalLevelCrit);
                Long woId = requestApprovalLevelRow.getLong("EntityID");
                Criteria wosCr = new Criteria( Column.getColumn("WorkOrderStates", "WORKORDERID" ), woId, 0);
                Row wosRow = requestApprovalsDO.getRow("WorkOrderStates", wosCr);
                Long woApprStatusId = (Long) wosRow.get("APPR_STATUSID");

                // The current level is looked up again for each row. Rows at any other level of
                // the same request are skipped even though the query returned them.
                Long cuurentLeveld = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(woId, "request", null, "approval_level");
                if(RequestMLAUtil.getInstance().isStatusTypePending(woApprStatusId) && (approvalLevelId.equals(cuurentLeveld)) && RequestMLAUtil.getInstance().isStatusTypePending(approvalLevelStatus))
                {
                    Criteria woCr = new Criteria( Column.getColumn("WorkOrder", "WORKORDERID" ), woId, 0);
                    Row woRow = requestApprovalsDO.getRow("WorkOrder", woCr);
                    Criteria userCr = new Criteria( Column.getColumn("AaaUser", "USER_ID"), woRow.get("REQUESTERID"), 0);
                    Row userRow = requestApprovalsDO.getRow("AaaUser", userCr);
                    // Uses the detail row as the lookup criterion to find a linked
                    // ApprovalClarification row; its presence alone sets clarifications_raised to
                    // true.
                    Row clarificationRow = requestApprovalsDO.getRow("ApprovalClarification",apprDetRow);
                    HashMap<String, Object> approvalDetails = new HashMap<String, Object>();
                    approvalDetails.put("id",apprDetRow.get("APPROVALID"));
                    approvalDetails.put("key",apprDetRow.get("APPROVAL_KEY"));
                    approvalDetails.put("statusId", apprDetRow.get("STATUSID"));
                    approvalDetails.put("approverId",apprDetRow.get("APPROVERID"));
                    approvalDetails.put("approverEmail",apprDetRow.get("EMAIL"));
                    approvalDetails.put("approvalStage", approvalLevelId);
                    approvalDetails.put("actionTakenOn", apprDetRow.get("ACTION_DATE"));
                    approvalDetails.put("comments", apprDetRow.get("COMMENTS"));
                    approvalDetails.put("sentOn", apprDetRow.get("sent_time"));
                    approvalDetails.put("workorderId", woRow.get("WORKORDERID"));
                    approvalDetails.put("workorderTitle", woRow.get("TITLE"));
                    approvalDetails.put("requesterId", woRow.get("REQUESTERID"));
                    approvalDetails.put("clarifications_raised", (clarificationRow != null));

                    // Only positive costs are added. Technicians always get the cost, and other
                    // users get it unless the ServiceCost UserTypesToView setting is "None".
                    Double cost = (Double) woRow.get("TOTAL_COST");
                    if(cost > 0){
                        if(ServiceDeskUtil.getInstance().isTechnician()){
                            approvalDetails.put("totalCost", cost);
                        }
                        else{
                            String usersTypeAllowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
                            if(!"None".equals(usersTypeAllowed)){
                                approvalDetails.put("totalCost", cost);
                            }
                        }
                    }

                    // userRow can be null when no AaaUser row matches the requester, and the
                    // AaaUser join exists only when userId is non-null.
                    approvalDetails.put("requesterName", userRow != null ? userRow.get("FIRST_NAME") : null);
                    approvalDetails.put("portalid", woRow.get("HELPDESKID"));
                    approvals.add(approvalDetails);
                }
            }
            return approvals;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception getting pending Service approvals for user "+userId, e);
        }
        return null;
    }

    public SelectQuery getPendingServiceRequestSql(Long userId) throws Exception {
        return getPendingServiceRequestSql(userId, false);
    }

    /**
     * Builds the pending request approval query. The level must not be deleted and must be Pending
     * Approval or Pending Clarification. The detail row must be in the same two statuses and not
     * deleted. The work order must be a parent, and its portal must not be Retired. When the
     * show-all setting is off, the request status must be pending and not deleted. fromReminder
     * drops the clarification join and its columns.
     */
    public SelectQuery getPendingServiceRequestSql(Long userId, boolean fromReminder) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));

        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "ID" ));
        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "LevelID" ));

        sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "EntityID" ));

        Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel",
                        new String[] { "LevelID" }, new String[] { "id" },
                        1);
        sq.addJoin(approvalLevelJoin);

        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "id" ));
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "name" ));
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted" ));
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "status_id" ));

        Criteria c = new Criteria( Column.getColumn("ApprovalLevel", "is_deleted" ), Boolean.valueOf(false), 0);
        Criteria apprLvlStsCrit = new Criteria( Column.getColumn("ApprovalLevel", "status_id" ), getApprStatusId("Pending Approval"), 0);
        apprLvlStsCrit = apprLvlStsCrit.or( new Criteria( Column.getColumn("ApprovalLevel", "status_id" ), getApprStatusId("Pending Clarification"), 0));
        c = c.and(apprLvlStsCrit);

        Join jj1 = new Join("Request_ApprovalLevel","WorkOrder", new String[] {"EntityID"},new String[] {"WORKORDERID"}, 1);
        sq.addJoin(jj1);

        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID" ));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID" ));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID" ));
        Join jj2 = new Join("WorkOrder","WorkOrderStates", new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, 1);
        sq.addJoin(jj2);

        Join jj3 = new Join("WorkOrderStates","StatusDefinition", new String[] {"STATUSID"},new String[] {"STATUSID"}, 1);
        sq.addJoin(jj3);

        // This join links each level to its ApprovalDetails rows, which carry the status and
        // approver filters below.
        Join j = new Join("Request_ApprovalLevel","ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"},
                        2);
        sq.addJoin(j);
        if(!fromReminder){
            Join approvalClarifJoin = new Join("ApprovalDetails","ApprovalClarification", new String[] {"APPROVALID"}, new String[] {"APPROVALID"},
                            1);
            sq.addJoin(approvalClarifJoin);
            sq.addSelectColumn(Column.getColumn("ApprovalClarification", "*" ));
        }

        sq.addJoin(new Join("WorkOrder", "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));

        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*" ));
        sq.addSelectColumn(Column.getColumn("WorkOrder","TITLE" ));
        sq.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID" ));
        sq.addSelectColumn(Column.getColumn("WorkOrder","REQUESTERID" ));
        sq.addSelectColumn(Column.getColumn("WorkOrder","TEMPLATEID" ));
        sq.addSelectColumn(Column.getColumn("WorkOrder","TOTAL_COST" ));
        sq.addSelectColumn(Column.getColumn("WorkOrder","HELPDESKID" ));

        Criteria apprStsCrit = new Criteria( Column.getColumn("ApprovalDetails", "STATUSID" ), getApprStatusId("Pending Approval"), 0);
        apprStsCrit = apprStsCrit.or(new Criteria( Column.getColumn("ApprovalDetails", "STATUSID" ), getApprStatusId("Pending Clarification"), 0));
        c = c.and(apprStsCrit);

        // A null userId returns approvals of every approver and leaves out the AaaUser join, so no
        // requester names are fetched.
        if (userId != null) {
            Join j2 = new Join("WorkOrder","AaaUser", new String[] {"REQUESTERID"}, new String[] {"USER_ID"},
                            1);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID" ));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

            Criteria c1 = new Criteria( Column.getColumn("ApprovalDetails", "APPROVERID" ), userId, 0);
            c = c.and(c1);
        }

        Criteria c2 = new Criteria( Column.getColumn("ApprovalDetails", "ISDELETED" ), Boolean.FALSE, 0);
        c = c.and(c2);

        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE,
                        0);
        criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE,
                        0));
        // The method is called here, not the cached field, so this query follows the current
        // setting each time it is built.
        if(!showAllPendingApproval())		{
            c = c.and(criteria);
        }

        c = c.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));

        // Excludes work orders whose portal has the Retired status id from MDHSettings.
        c = c.and(new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), MDHSettings.getInstance().getPortalStatusId("Retired"), 1));

        sq.setCriteria(c);

        logger.log(Level.FINE,"Criteria to fetch the pending request {0}",c);
        return sq;
    }

    /**
     * Runs the change pending-approval query for the user, or for all approvers when userId is
     * null, and returns the raw DataObject.
     */
    public DataObject getPendingChangeRequestApprovals(Long userId) throws Exception {
            return DataAccessUtil.getInstance().get(getPendingChangeSql(userId));
    }

    /**
     * Change approvals count as pending only when both the level status and the detail status are
     * Pending Approval; Pending Clarification is not included. The ChangeDetails join matches both
     * the change id and the workflow stage. Deleted changes are removed through the null
     * DELETEDTIME criterion.
     */
    public SelectQuery getPendingChangeSql(Long userId)throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*" ));

        sql.addJoin(new Join("Change_ApprovalLevel","ApprovalLevel",new String[] {"LevelID"},new String[] {"id"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id" ));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name" ));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted" ));
        Criteria crit = new Criteria( Column.getColumn("ApprovalLevel", "is_deleted" ), Boolean.valueOf(false), 0);
        crit = crit.and(new Criteria( Column.getColumn("ApprovalLevel", "status_id" ), getApprStatusId("Pending Approval"), 0));

        sql.addJoin(new Join("ApprovalLevel","ApprovalDetails",new String[] {"id"},new String[] {"approval_level_id"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*" ));

        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.valueOf(false), 0));
        crit = crit.and(new Criteria( Column.getColumn("ApprovalDetails", "STATUSID" ), getApprStatusId("Pending Approval"), 0));

        if(userId != null) {
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
        }

        sql.addJoin(new Join("Change_ApprovalLevel", "ChangeDetails", new String[]{"EntityID", "StageID"}, new String[]{"CHANGEID", "WFSTAGEID"}, 2));

        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "DESCRIPTION"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "DELETEDTIME"));

        sql.addJoin(new Join("ChangeDetails", "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, 1));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

        // Reads the field cached at construction. When it is false, changes whose workflow status
        // is Completed or Canceled in the Close stage are excluded.
        if(!showAllPendingApproval)
        {
            Long compSgId = ChangeAdminUtil.getInstance().getStageId("Close");
            Long compStId = ChangeAdminUtil.getInstance().getStatusId(compSgId, "Completed");
            Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(compSgId, "Canceled");
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compStId, 1));
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), cnclStId, 1));

            ArrayList sgList = new ArrayList(3);
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTAGEID"), sgList.toArray(), 9));
        }
        logger.log(Level.FINE,"criteria for fetching the change {0}",crit);
        crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0));
        sql.setCriteria(crit );

        logger.log(Level.FINE,"query fetched::"+RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    public DataObject getPendingReleaseApprovals(Long userId) throws Exception  {
        return  DataAccessUtil.getInstance().get(getPendingReleaseSql(userId));
    }

    /**
     * Builds the same shape of query as the change builder, but over ReleaseApprovalLevel and
     * ReleaseDetails, joining on release id and stage, with the same pending-status and approver
     * filters.
     */
    public SelectQuery getPendingReleaseSql(Long userId)throws Exception  {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
        sql.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "*" ));
        sql.addJoin(new Join("ReleaseApprovalLevel","ApprovalLevel",new String[] {"LevelID"},new String[] {"id"}, 2));

        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "is_deleted"));

        Criteria crit = new Criteria( Column.getColumn("ApprovalLevel", "is_deleted" ), Boolean.valueOf(false), 0);
        crit = crit.and(new Criteria( Column.getColumn("ApprovalLevel", "status_id" ), getApprStatusId("Pending Approval"), 0));

        sql.addJoin(new Join("ApprovalLevel","ApprovalDetails",new String[] {"id"},new String[] {"approval_level_id"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*" ));

        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.valueOf(false), 0));
        crit = crit.and(new Criteria( Column.getColumn("ApprovalDetails", "STATUSID" ), getApprStatusId("Pending Approval"), 0));

        if(userId != null) {
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
        }

        sql.addJoin(new Join("ReleaseApprovalLevel", "ReleaseDetails", new String[]{"EntityID", "StageID"}, new String[]{"RELEASEID", "STAGEID"}, 2));

        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "DESCRIPTION"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "INITIATORID"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "STAGEID"));
        sql.addSelectColumn(Column.getColumn("ReleaseDetails", "HELPDESKID"));

        sql.addJoin(new Join("ReleaseDetails", "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, 1));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

        // Uses the cached flag. When it is false, releases with a Close stage status of type
        // Success, Failed or Cancelled are excluded.
        if(!showAllPendingApproval) {
            Long compSgId = ReleaseAdminUtil.getInstance().getStageId("Close");

            // Builds a rule criterion on status_type listing the three closing types.
            // ReleaseAdminUtil then returns the matching statuses of the Close stage, and their
            // ids feed the exclusion criterion.
            JSONObject statusCrit = RuleParser.getCriteriaObject("status_type", new String[]{"Success", "Failed", "Cancelled"}, 0);

            ArrayList<Long> statusIds = new ArrayList<>();
            JSONArray statusList = ReleaseAdminUtil.getInstance().getReleaseStatuses(compSgId, statusCrit);
            for(int i=0; i<statusList.length(); ++i) {
                statusIds.add(statusList.getJSONObject(i).getLong("id"));
            }

            crit = crit.and(new Criteria(Column.getColumn("ReleaseDetails", "STATUSID"), statusIds.toArray(), 9));
        }

        logger.log(Level.FINE,"criteria for fetching the release {0}",crit);

        sql.setCriteria(crit );

        logger.log(Level.FINE,"query fetched::"+RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Returns STAGENAME from ApprovalStageDefinition for the id, or null when the id is null or
     * the name is absent.
     */
    public String getStageName(Long stageId) throws Exception{
        if (stageId == null) {
            return null;
        }

        Criteria approvalStageId = new Criteria(Column.getColumn("ApprovalStageDefinition", "STAGEID"), stageId, 0);
        DataObject approvalStageDetails = DataAccessUtil.getInstance().get("ApprovalStageDefinition", approvalStageId);

        final Object stageNameObj = approvalStageDetails.getFirstValue("ApprovalStageDefinition", "STAGENAME");
        if (stageNameObj != null) {
            return stageNameObj.toString();
        }

        return null;
    }
    
    /**
     * Maps the four built-in status names to localized text from the bundle. Denied maps to the
     * rejected key. Any other name, including null, is returned as given.
     */
    public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bnd) throws Exception {
        if("Approved".equals(statusName))
            statusName = bnd.getString("sdp.purchase.status.approved");
        else if("Denied".equals(statusName))
            statusName = bnd.getString("sdp.purchase.status.rejected");
        else if("Pending Approval".equals(statusName))
            statusName = bnd.getString("sdp.purchase.status.pendingapproval");
        else if("To Be Sent".equals(statusName))
            statusName = bnd.getString("sdp.approval.status.tobesent");
        return statusName;
    }
    
    /**
     * Finds the request's current approval level through MultiLevelApprovalUtil and returns that
     * level's name. A null work order id gives null.
     */
    public String getCurrentStageName(Long workorderId, SDResourceBundle bnd) throws Exception {
        if (workorderId == null) {
            return null;
        }
        Long currentStageId = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(workorderId,"request", null, "approval_level"); 
        return RequestMLAUtil.getInstance().getApprovalLevelName(currentStageId);
    }
    
    /**
     * Change approvals always list comments as the one mandatory attribute, whatever the form
     * holds.
     */
    public List<String> getMandatoryAttrsForChangeApproval(SDPAPIForm apiForm) {
        
        List<String> attributes = new ArrayList<>();
        
        attributes.add("comments");
        return attributes;
    }
    
    /**
     * Returns null for requests rather than a list of attributes.
     */
    public List<String> getMandatoryAttrsForRequestApproval(SDPAPIForm apiForm) {
        
        return null;
    }
    
    /**
     * Returns {"id": id as text, "name": status name}, or null for a null id. For an unknown id
     * the name is null, and org.json drops a key put with a null value, so only id remains.
     */
    public JSONObject getApprovalStatusAsJSON(Long approvalStatusid, Boolean selectAll) throws Exception {
        JSONObject approvalStatus = null;
        if (approvalStatusid != null) {
            String name = (String) getApprStatusMap().get(approvalStatusid);
            approvalStatus =  new JSONObject().put("id", approvalStatusid.toString()).put("name", name);
        }
        return approvalStatus;
    }

    /**
     * Returns the stored APPROVAL_KEY, or null when no row matches or the lookup fails; the
     * failure is logged at INFO.
     */
    public String getApprovalKeyForId(Long approvalId){
        try {
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
            DataObject dob = DataAccessUtil.getInstance().get("ApprovalDetails", crit);
            return (String) dob.getFirstValue("ApprovalDetails", "APPROVAL_KEY");
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception occurs while fetching Approval Key for the Given ApprovalId : {0}",e);
        }
        return null;
    }
    
    /**
     * With a logged-in user, returns true when a non-deleted approval on the request names that
     * user by APPROVERID or by the user's email. Without one, returns true only when the given
     * non-empty key matches an approval on the request. Errors are printed and give false.
     */
    public boolean isApproverOfRequest(Long woId, String approvalKey) throws Exception {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
            Join join1 = new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"},new String[] {"approval_level_id"},2);
            sq.addJoin(join1);

            sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel","*"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails","*"));

            Criteria cri = new Criteria( Column.getColumn("Request_ApprovalLevel", "EntityID" ), woId, 0);
            cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, 0));
            
            if(ServiceDeskUtil.getInstance().getUserId() != null){
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Criteria userCri = new Criteria( Column.getColumn("ApprovalDetails", "APPROVERID" ), userId, 0);
                String email = HdServiceDeskUtil.getInstance().getUserEMailID(userId);
                if(email != null && !email.equals("")) {
                    userCri =  userCri.or(new Criteria( Column.getColumn("ApprovalDetails", "EMAIL"), email, 0, Boolean.FALSE.booleanValue() ));
                }
                cri = cri.and(userCri);
                
            }
            else{
                if(approvalKey == null || "".equals(approvalKey)){
                    return false;
                }
                cri = cri.and(new Criteria( Column.getColumn("ApprovalDetails", "APPROVAL_KEY" ), approvalKey, 0));
            }
            sq.setCriteria(cri);

            DataObject woApproDO = ResourcesUtil.getInstance().get(sq);
            return !woApproDO.isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Looks at the logged-in user's approvals on the work order whose status is not To Be Sent,
     * sorted on ApprovalLevel.level. It returns the first Pending Approval id in that order, else
     * the first other id, else null when no rows match.
     */
    public Long getApprovalIdForUser(Long workOrderId) throws Exception{
        Criteria crit = new Criteria( Column.getColumn("Request_ApprovalLevel", "EntityID" ), workOrderId, 0);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("To Be Sent"), 1));
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), 0));
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        Join reqApprovalLevel = new Join("ApprovalDetails", "Request_ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"LevelID"},2);
        Join approvalLevel= new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"},2);
        sql.addJoin(reqApprovalLevel);
        sql.addJoin(approvalLevel);
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        sql.setCriteria(crit);
        sql.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), false));
        DataObject dataObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        Long approvalId = null;
        ArrayList<Long> pendingApprovalIds = new ArrayList<>();
        ArrayList<Long> completedApprovalIds = new ArrayList<>();
        Long pendingApprovalStatusId = getApprStatusId("Pending Approval");
        for (Iterator iter = dataObj.getRows("ApprovalDetails"); iter.hasNext();) {
            Row row = (Row)iter.next();
            Long approvalStatusId = (Long) row.get("STATUSID");
            approvalId = (Long) row.get("APPROVALID");
            if(pendingApprovalStatusId.equals(approvalStatusId)){
                pendingApprovalIds.add(approvalId);
            }else{
                completedApprovalIds.add(approvalId);
            }
        }
        if(pendingApprovalIds.isEmpty()){
            if(!completedApprovalIds.isEmpty()){
                approvalId = completedApprovalIds.get(0);
            }
        }else{
            approvalId = pendingApprovalIds.get(0);
        }
        return approvalId;
    }
    
    /**
     * Copies the subject and content of the notification's NotificationContent row; an empty map
     * is returned when there are no details.
     */
    public HashMap getApprovalActionAckNotification(String notificationname) throws Exception{
        HashMap approvalDesc = new HashMap();
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails(notificationname);
        if(dob != null && !dob.isEmpty()){
            Row nRow = dob.getRow("NotificationContent");
            approvalDesc.put("subject",(String)nRow.get("SUBJECT"));
            approvalDesc.put("desc",(String)nRow.get("CONTENT"));

        }
        return approvalDesc;
    }
    
    /**
     * Returns true only when the request's overall approval status from RequestMLAUtil equals the
     * Approved id; a null status gives false.
     */
    public Boolean isRequestApproved(Long woId) throws Exception{
        Long finalStatus = RequestMLAUtil.getInstance().getRequestApprovalStatus(woId);
        
        Long ApprovedStatus = getApprStatusId(APPROVED);
        logger.log(Level.FINE,"finalStatus::{0}",finalStatus);
        if(finalStatus != null && finalStatus.equals(ApprovedStatus)){
            return true;
        }
        return false;
    }
    
    /**
     * Prefers WORKORDERID from ApprovalStageMapping, then CHANGEID from ApprStageToChange. It
     * returns null when the DataObject is null, has neither table, or reading fails.
     */
    public Long getEntityId(DataObject dob){
        Long entityId = null;
        try {
            if(dob != null && dob.containsTable("ApprovalStageMapping")){
                return (Long)dob.getRow("ApprovalStageMapping").get("WORKORDERID");
            }else if(dob != null && dob.containsTable("ApprStageToChange")){
                return (Long)dob.getRow("ApprStageToChange").get("CHANGEID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return entityId;
    }
    
    /**
     * Loads the approval with optional joins to both stage mapping tables, so the result can be
     * passed to getEntityId. Returns null if the query fails.
     */
    public DataObject getApprovalDetails(Long approvalId){
        DataObject dob = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));

            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));
            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "APPROVAL_STAGEID"));

            Join join2 = new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 1);
            sql.addJoin(join2);

            Join join3 = new Join("ApprovalDetails", "ApprStageToChange", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 1);
            sql.addJoin(join3);

            sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));

            Criteria crit = new Criteria( Column.getColumn("ApprovalDetails", "APPROVALID" ), approvalId, 0);

            sql.setCriteria(crit);
            dob = DataAccessUtil.getInstance().get(sql);
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception occured while getting entityid for ApprovalId {0}  ###  {1} ",new Object[]{approvalId,ex});
        }
        return dob;
    }

    /**
     * Passes the mail content to MSUtil to build an actionable card, with notify type, request id,
     * level number and approval id. If that throws, including on a null stageId or approvalId, the
     * original content is returned unchanged.
     */
    public String getModifiedMailContent(String content,String workorderId,Long stageId,Long approvalId,Long userId) throws Exception {
        try {
            JSONObject entityInfoObj = new JSONObject();
            entityInfoObj.put("notify_type", "Approval_Request");
            entityInfoObj.put("module_id", workorderId);
            entityInfoObj.put("module", "request");
            entityInfoObj.put("level_number", stageId.toString());
            entityInfoObj.put("approval_id", approvalId.toString());

            content = MSUtil.getInstance().getAdaptiveCardJSONStr(content,userId,null,"outlookOffice",entityInfoObj);

        }
        catch (Exception e) {
            logger.log(Level.FINE, "Exception while constructing Approve/Reject Actionable Card for the workorderId::" + workorderId);
        }
        return content;
    }
    
    /**
     * Sends the bean to the request or change validator by module, ignoring case; any other module
     * returns an empty map, which means no errors. Request checks run in API mode with a null
     * approver, so the approver and login checks are skipped. Long.valueOf throws on a non-numeric
     * entity or approval id.
     */
    public HashMap validateApprovalDetails(ApprovalBean approvalForm) throws Exception{
        HashMap validationResult = new HashMap();
        Long entityId = Long.valueOf(approvalForm.getEntityId());
        if(entityId == null){
            throw new Exception(" EntityId not found for the approval ");
        }
        if("Request".equalsIgnoreCase(approvalForm.getModule()) ){
            validationResult = validateRequestApproval(Long.valueOf(approvalForm.getApprovalId()),entityId,null,null,true,approvalForm.getComment());
        }
        else if("change".equalsIgnoreCase(approvalForm.getModule())){
            validationResult = validateChangeApproval(Long.valueOf(approvalForm.getApprovalId()),entityId,approvalForm.getApproverId(),null);
        }
        return validationResult;
    }
    
    /**
     * Runs approve or reject through RequestMLAUtil with the given approver. On success it returns
     * status "200" and the localized approve or reject message. Otherwise it returns "400" with
     * the first message text from the API response's response_status.
     */
    public JSONObject requestApprovalAction(Boolean operation, String comments, Long requestId, Long approvalLevelId, Long approvalId, Long approverId) throws Exception {
        JSONObject appr = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(approverId);
        String action = operation ? "Approve" : "Reject";
        APIRequest apiReq = RequestMLAUtil.getInstance().takeApprovalAction(requestId, approvalLevelId, approvalId, action, comments, true, approverId, false, false, null);

        if(MessageType.SUCCESS.equals(apiReq.er.getFinalStatus())){
            appr.put("status", "200");
            String display_message = bnd.getString("sdp.request.approval.success");
            if("Reject".equals(action)) {

                display_message = bnd.getString("sdp.request.reject.success");
            }
            appr.put("display_message",  display_message);
        }
        else{
            JSONObject validationError = apiReq.er.getResultJSON(EntityOperation.UPDATE);
            JSONArray messagesArray = (JSONArray)((JSONObject)validationError.get("response_status")).get("messages");
            String message =  ((JSONObject)messagesArray.get(0)).getString("message");
            appr.put("status", "400");
            appr.put("display_message",  message);
        }
        return appr;
    }
    /**
     * With HTML notifications on, builds a two-button table whose links add &action=approve and
     * &action=reject to link, labelled from the system user's bundle. With them off, the
     * placeholder is replaced by empty text. replaceAll treats linkToReplace as a regular
     * expression, and $ or \ in the replacement carry special meaning.
     */
    public String getReplaceButtonLink(String desc,String linkToReplace,String link) throws Exception{
        String buttonLink  =  "";
        if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            SDResourceBundle bnd = new SDResourceBundle( ServiceDeskUtil.getInstance().getSystemUser());
            buttonLink  =  "<table style='padding-top: 15px;margin-bottom: 45px; padding-left: 20px;' align='left'><tbody><tr><td style='font-family: Arial,sans-serif;font-size:13px;padding: 8px 12px;border-radius:5px;color: #ffffff;cursor: pointer;' width='100' valign='center' align=\"center\" bgcolor='#428bca'>";
            buttonLink  =  buttonLink + "<a href='"+link+"&action=approve' align='center' style='color: #ffffff; text-decoration:none;'>"+bnd.getString("sdp.approve.approve")+"</a></td>"
                            + "<td style=\"width: 15px\"></td><td style='font-family: Arial,sans-serif;font-size:13px;padding: 8px 12px;border-radius:5px;color: #000000;cursor: pointer;' width='100' valign='center' align=\"center\" bgcolor='#d5d5d5'>";
            buttonLink  =  buttonLink + "<a href='"+link+"&action=reject' align='center' style='color: #000000; text-decoration:none;'>"+bnd.getString("sdp.home.approval.reject")+"</a></td></tr></tbody></table><br>";
        }
        return desc.replaceAll(linkToReplace, buttonLink);
    }

    /**
     * Reads the template, costs and work order id from the first WorkOrder row and passes them to
     * the detailed overload.
     */
    public String getResourcesSummaryForNotification(DataObject dataObject,Boolean showCostDetails) throws Exception {
        Row woRow = dataObject.getFirstRow("WorkOrder");
        Long templateId = (Long)woRow.get("TEMPLATEID");
        Double totalCost = (Double)woRow.get("TOTAL_COST");
        Long workOrderId = (Long)woRow.get("WORKORDERID");
        Double serviceCost= (Double) woRow.get("SERVICE_COST");
        return getResourcesSummaryForNotification(workOrderId, templateId, serviceCost, totalCost,showCostDetails);
    }
    
    /**
     * Builds an HTML table of the catalog resources' answered questions, with one section per
     * resource showing title, description and, when permitted, the section cost, followed by a
     * total-cost table. Returns empty text when HTML notifications are off or when no resource has
     * an answered question.
     */
    public String getResourcesSummaryForNotification(Long workOrderId, Long templateId, Double serviceCost, Double totalCost,Boolean showCostDetails) throws Exception {
        if(!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            return "";
        }
        JSONObject resources = ServiceCatalogUtil.getInstance().getWorkOrderResources(templateId, workOrderId, true);
        JSONArray resourcesArray = (JSONArray)resources.get("resources");
        String currencySymbol = new CurrencyUtil().getBaseCurrencySymbol();
        String userTypeAllowedToView = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
        // A null flag is decided from config: it is true only with a service cost and a setting of
        // Approvers or Requesters. A true flag still needs a non-null service cost, and false
        // stays false. Example: null, setting Approvers, serviceCost 10.0 gives true.
        if(showCostDetails == null){
            showCostDetails = serviceCost != null && ("Approvers".equals(userTypeAllowedToView) || "Requesters".equals(userTypeAllowedToView));
        }
        else if(showCostDetails){
            showCostDetails = serviceCost != null;
        }
        String resourcesSummary = null;
        for(int i=0; i< resourcesArray.length(); ++i) {
            JSONObject resource = resourcesArray.getJSONObject(i);
            String resourceTitle = resource.getString("title");
            String resourceDesc = resource.getString("description");
            String resourceQuestionsRow = "";
            Double resourceSectionCost = 0.0D;
            JSONArray questionsArray = resource.getJSONArray("questions");
            for(int j=0; j<questionsArray.length(); ++j) {
                JSONObject questionObject = questionsArray.getJSONObject(j);
                JSONArray selectedOptions = questionObject.getJSONArray("selectedOptions");
                if(selectedOptions.length()>0){
                    String questionName = questionObject.getString("question");
                    boolean isQuestionCostEnabled = questionObject.getBoolean("isCostEnabled");
                    String selectedOptionsRow = "";
                    for(int k=0; k<selectedOptions.length(); ++k){
                        String questionType = questionObject.getString("answerType");
                        String selectedOptionValue = "";
                        String costStr = "-";
                        String costColumnData = "";
                        // Text answers are plain strings. Other answer types are objects with a
                        // value and an optional cost, and only those can add a cost column.
                        if("text".equals(questionType)){
                            selectedOptionValue = selectedOptions.getString(k);
                        }
                        else{
                            JSONObject selectedAnswerObj = selectedOptions.getJSONObject(k);
                            selectedOptionValue = selectedAnswerObj.getString("value");
                            // An unanswered simple or select question holds the text "null" and
                            // produces no row.
                            if("null".equals(selectedOptionValue) && ("simple".equals(questionType) || "select".equals(questionType))){
                                continue;
                            }
                            else if(!"0".equals(questionObject.getString("referenceBy"))){
                                //attribute selected
                                JSONArray options = questionObject.getJSONArray("options");
                                for(int index=0; index<options.length(); ++index){
                                    JSONObject option = options.getJSONObject(index);
                                    String optionId = option.getString("id");
                                    if(optionId.equals(selectedOptionValue)){
                                        selectedOptionValue = option.getString("name");
                                        break;
                                    }   
                                }
                            }
                            // Cost-enabled answers add to the section total. Example: answers
                            // costing 12.5 and 7.5 give resourceSectionCost 20.0, shown as the
                            // section's Total Cost; answers without a cost show "-".
                            if(showCostDetails){
                                //set cost
                                if(isQuestionCostEnabled && selectedAnswerObj.has("cost")){
                                    costStr = selectedAnswerObj.getString("cost");
                                    Double cost = Double.parseDouble(costStr);
                                    costStr = currencySymbol + ServiceDeskUtil.getDouble2DecStr(cost);
                                    resourceSectionCost += cost;
                                }
                                costColumnData += "<td style=\"margin: 0;font-weight:bold;color: #333;width: 30%;font-family: Arial, Helvetica, sans-serif;padding: 5px 0;\" align=\"right\" valign=\"bottom\">" + costStr +"</td>";
                            }
                        }                        
                        selectedOptionsRow +=  "<tr><td align=\"right\" style=\"padding: 5px 0;width: 70%;font-family: Arial, Helvetica, sans-serif;\">" + selectedOptionValue + "</td>" + costColumnData 
                        + "</tr>";
                    }
                    // A question whose answers were all skipped adds no row, so it does not appear
                    // in the section.
                    if(!"".equals(selectedOptionsRow)) {
                        resourceQuestionsRow += "<tr><td style=\"border-collapse: collapse;padding: 15px 20px;border-bottom: 1px solid #bbb;font-weight: bold;color:#333;\" valign=\"top\" width=\"50%\"> " + questionName + " </td>";

                        resourceQuestionsRow += "<td  style=\"width:50%;border-collapse: collapse;padding: 15px 20px;border-bottom: 1px solid #bbb\">"
                                              + "<table width=\"100%\">"
                                              +  selectedOptionsRow + "</table>" + "</td></tr>" ;
                    }
                }
            }
            if(!"".equals(resourceQuestionsRow)) {
                String resourceSection =  "<thead><tr><th width='100%' colspan='3' style='font-family: Arial, Helvetica, sans-serif;font-size:18px;border-collapse: collapse;padding: 15px 20px;background: #f5f5f5;border-bottom: 1px solid #bbb;text-align: left; white-space: normal;'>";
                resourceSection += resourceTitle + "<span style=\"font-weight: normal;margin-left: 20px;font-size: 17px;display: inline-block;\">";

                if(resourceSectionCost>0 && showCostDetails){
                    resourceSection += "Total Cost :" + currencySymbol + ServiceDeskUtil.getDouble2DecStr(resourceSectionCost);
                }
                resourceSection += "</span> <p style=\"font-weight: normal;margin: 0px;padding-top: 10px;color: #777;font-size: 13px;\">"
                                    + resourceDesc + "</p></th></tr></thead> <tbody>";
                resourceSection += resourceQuestionsRow + "</tbody>";
                // The outer table is opened on the first non-empty section only, so a summary with
                // no sections becomes empty text instead of an empty table.
                if(resourcesSummary==null){
                    resourcesSummary = "<br><table cellpadding=\"5\" cellspacing=\"0\" border=\"0\" width=\"100%\" style=\"border: 1px solid #bbb;font-family: Arial, Helvetica, sans-serif;\">";
                }
                resourcesSummary += resourceSection;
            }
        }
        if(resourcesSummary == null) {
            resourcesSummary = "";
        }
        else {
            resourcesSummary += "</table>";
            // The overall total is shown only when it is positive and cost details are enabled.
            if(totalCost!=null && totalCost>0 && showCostDetails){
                resourcesSummary += "<table style=\"font-family: Arial, Helvetica, sans-serif ;padding: 0 20px\" width=\"100%\"><tbody><tr><td style=\"border-collapse: collapse;padding: 15px 10px;\"></td>";
                resourcesSummary += "<td style=\"border-collapse: collapse;padding: 15px 10px;font-weight: bold;width: 60%;font-family: Arial, Helvetica, sans-serif;font-size: 16px;\" align=\"right\">";
                resourcesSummary += "Total Cost: </td> <td style=\"font-weight: bold;width: 14%;;font-family: Arial, Helvetica, sans-serif;font-size: 16px;\" align=\"right\">" + currencySymbol + ServiceDeskUtil.getDouble2DecStr(totalCost) + "</td></tr>";
                resourcesSummary += "</tbody></table>";
            }
        }
       return resourcesSummary;
    }

	/**
	 * Deletes approvals tied to an org role that did not resolve to a user or an email, where
	 * APPROVERID and EMAIL are both null. Each helpdesk is visited by setting the thread's
	 * helpdesk id, but a GROUP role is handled only in the current helpdesk. For each request
	 * level, the collected approval ids go to RequestMLAUtil.deleteApprovals. A failure is logged
	 * and rethrown, which ends the loop.
	 */
	public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception{
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		CustomMap<Long, String> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
		String entity = RoleUtils.getInstance().getEntityName(orgRoleId);
		for (Long helpdeskId : helpDeskDetails.keySet()) {
			try {
				if("GROUP".equals(entity) && !currentHelpDeskId.equals(helpdeskId)) {
					// Group org role approvals are deleted only in the current helpdesk
					continue;
				}
				// The query and the deletions for this pass run with this helpdesk id set on the
				// thread; the finally block restores the original id after every pass, including a
				// failed one.
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("Request_ApprovalLevel"));
				selectQuery.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 1));
				selectQuery.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 1));
				selectQuery.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "*"));
				selectQuery.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
				selectQuery.addSelectColumn(Column.getColumn("ApprovalLevel","*"));

				Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "ORG_ROLEID"), orgRoleId, 0);
				crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), null, 0));
				crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), null, 0));
				selectQuery.setCriteria(crit);

				DataObject approvalsDO = DataAccessUtil.getInstance().get(selectQuery);
				// The sorts set the order of the rows in the DataObject, so Request_ApprovalLevel
				// rows are visited in EntityID order below.
				SortColumn requestSort = new SortColumn(Column.getColumn("Request_ApprovalLevel", "EntityID"), true);
				SortColumn approvalLevelSort = new SortColumn(Column.getColumn("ApprovalLevel", "level"), true);
				approvalsDO.sortRows("Request_ApprovalLevel", new SortColumn[]{requestSort});
				approvalsDO.sortRows("ApprovalLevel", new SortColumn[]{approvalLevelSort});

				if (!approvalsDO.isEmpty()) {
					logger.log(Level.INFO, "Going to delete Unresolved OrgRole Approvals");
				}
				
				for(Iterator it = approvalsDO.getRows("Request_ApprovalLevel"); it.hasNext();) {
					Row requestApprovalLevelRow = (Row)it.next();
					Long reqId = requestApprovalLevelRow.getLong("EntityID");
					Long apprLevelId = requestApprovalLevelRow.getLong("LevelID");
					// Gathers the ApprovalDetails rows linked to this level row in the DataObject,
					// so each deleteApprovals call gets all approval ids for one request level at
					// once.
					Iterator approvalsIter = approvalsDO.getRows("ApprovalDetails", requestApprovalLevelRow);
					ArrayList<Long> approvalIds = new ArrayList<>();
					while (approvalsIter.hasNext()) {
						Row approvalDetailsRow = (Row)approvalsIter.next();
						approvalIds.add(approvalDetailsRow.getLong("APPROVALID"));
					}
					RequestMLAUtil.getInstance().deleteApprovals(reqId, apprLevelId, approvalIds.toArray(new Long[approvalIds.size()]), null);
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while deleting unresolved Org Roles approval");
				throw e;
			}
			finally {
				MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
			}
		}
	}

}
