/*
 * Serves a user's pending approvals and actions on single approvals, reading and writing
 * ApprovalDetails rows through DataAccessUtil. A lazily built shared instance, typed as
 * SDPApprovalAPI, is returned by getInstance. Approvals are found with getApprovalRow, which skips
 * deleted rows, and turned into answer JSON by getApprovalJSON. Pending approvals on levels listed
 * in the request, change or release mapping tables are left out of this class's lists. Action
 * outcomes go into a caller-supplied output map under OUTPUT_STATUS, plus ERROR_CODE on failure.
 */
package com.calvodex.servicedesk.approval.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approvals API: a user's pending approvals and action on an approval, worked on the
 * ApprovalDetails rows. The product's own subclass (SDPApprovalAPI) handles requests and changes
 * and leaves the rest to this class.
 */
public class ApprovalAPI
{
    private static Logger logger = Logger.getLogger(ApprovalAPI.class.getName());
    /**
     * Created on first getInstance call; the synchronized getter keeps concurrent first calls from
     * building two instances.
     */
    private static ApprovalAPI instance = null;

    protected MessageUtil msgUtil = MessageUtil.getInstance();

    public static synchronized ApprovalAPI getInstance() throws Exception
    {
        if (instance == null) {
            instance = new SDPApprovalAPI();
        }
        return instance;
    }

    /**
     * Matches on the approval id, and also on the level id when one is given; deleted approvals
     * never match. Returns the first matching row, or null when none exists.
     */
    private Row getApprovalRow(Long approvalId, Long approvalLevelId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
        if (approvalLevelId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", criteria);
        return approvalDO.isEmpty() ? null : approvalDO.getFirstRow("ApprovalDetails");
    }

    /**
     * True only when a non-deleted approval row with this id, and with this level when a level id
     * is given, is found.
     */
    public boolean isApprovalExist(Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity) throws Exception
    {
        return getApprovalRow(approvalId, approvalLevelId) != null;
    }

    // The status as every module shows it: {"id","name"}.
    public Object getUnifiedApprovalStatus(String statusName) throws Exception
    {
        JSONObject status = new JSONObject();
        status.put("name", statusName);
        // A null name gives {"name": null, "id": null}; otherwise the id is looked up from the
        // name.
        status.put("id", statusName == null ? JSONObject.NULL : MultiLevelApprovalUtil.getApprStatusId(statusName));
        return status;
    }

    protected JSONObject getApprovalJSON(Row approvalRow) throws Exception
    {
        JSONObject approval = new JSONObject();
        approval.put("id", approvalRow.get("APPROVALID"));
        Long approverId = (Long) approvalRow.get("APPROVERID");
        // email_id is always set, as JSON null when the row has no email, so the key is present
        // even for approvers without an email.
        JSONObject approver = new JSONObject().put("email_id", approvalRow.get("EMAIL") == null ? JSONObject.NULL : approvalRow.get("EMAIL"));
        // id and name are added only when the row has an approver id.
        if (approverId != null) {
            approver.put("id", approverId).put("name", ServiceDeskUtil.getInstance().getUserName(approverId));
        }
        approval.put("approver", approver);
        // STATUSID is mapped to its status name, which getUnifiedApprovalStatus turns back into an
        // {id, name} object; an id missing from the map gives a null status name and id.
        approval.put("status", getUnifiedApprovalStatus((String) MultiLevelApprovalUtil.getApprStatusMap().get(approvalRow.get("STATUSID"))));
        approval.put("approval_level", new JSONObject().put("id", approvalRow.get("approval_level_id")));
        approval.put("comments", approvalRow.get("COMMENTS") == null ? JSONObject.NULL : approvalRow.get("COMMENTS"));
        return approval;
    }

    // Approvals waiting for the user's action.
    protected JSONArray getMyPendingApprovals(Long userId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", criteria);
        // levels of requests, changes and releases: the subclass lists their approvals
        List<Object> ownLevels = new ArrayList<Object>();
        // Every row of each mapping table is read, with no criteria, to collect the level ids
        // those modules own.
        for (String mappingTable : new String[]{"Request_ApprovalLevel", "Change_ApprovalLevel", "ReleaseApprovalLevel"}) {
            Iterator mappings = DataAccessUtil.getInstance().get(mappingTable, (Criteria) null).getRows(mappingTable);
            while (mappings.hasNext()) {
                ownLevels.add(((Row) mappings.next()).get("LevelID"));
            }
        }
        JSONArray approvals = new JSONArray();
        Iterator rows = approvalDO.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row approvalRow = (Row) rows.next();
            // Example: if Request_ApprovalLevel maps LevelID 5, a pending approval of this user on
            // level 5 is left out here.
            if (!ownLevels.contains(approvalRow.get("approval_level_id"))) {
                approvals.put(getApprovalJSON(approvalRow));
            }
        }
        return approvals;
    }

    /**
     * The user's pending approvals ("OUTPUT_DATA"), of one module when given (approvals carry
     * their module under "module" where it is known).
     */
    public HashMap<String, Object> getListOfApprovals(JSONObject listInfo, Object parentId, Object grandParentId, String module, String entity, Long userId) throws Exception
    {
        JSONArray approvals = getMyPendingApprovals(userId);
        JSONArray result = new JSONArray();
        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            // Module matching ignores case, and approvals that carry no "module" key pass whatever
            // module is asked for; a null module keeps them all.
            if (module == null || !approval.has("module") || module.equalsIgnoreCase(approval.optString("module"))) {
                result.put(approval);
            }
        }
        HashMap<String, Object> output = new HashMap<String, Object>();
        output.put("OUTPUT_DATA", result);
        return output;
    }

    // The level of the approval with the approval in it; the key, when given, must match.
    public JSONObject getAnApprovalForAssociatedEntity(String associatedEntity, Long associatedEntityId, Long approvalId, String key, Long userId) throws Exception
    {
        Row approvalRow = getApprovalRow(approvalId, null);
        // A null key skips the key check; a missing or deleted approval, or a key that differs
        // from APPROVAL_KEY, throws.
        if (approvalRow == null || (key != null && !key.equals(approvalRow.get("APPROVAL_KEY")))) {
            throw new Exception("Approval does not belong to the given key");
        }
        Long levelId = (Long) approvalRow.get("approval_level_id");
        DataObject levelDO = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
        JSONObject level = new JSONObject().put("id", levelId);
        // When the level row is missing, the answer carries only the level id and the approval.
        if (!levelDO.isEmpty()) {
            Row levelRow = levelDO.getFirstRow("ApprovalLevel");
            level.put("level", levelRow.get("level"));
            level.put("name", levelRow.get("name"));
        }
        // The approvals array holds just this one approval, not the level's other approvals.
        level.put("approvals", new JSONArray().put(getApprovalJSON(approvalRow)));
        return level;
    }

    // The inputs an approval action needs.
    public List<String> getMandatoryInputFields(SDPAPIForm apiForm) throws Exception
    {
        // A new modifiable list is returned each time, so callers can add fields without affecting
        // later calls.
        return new ArrayList<String>(Arrays.asList("action"));
    }

    /**
     * Approves or rejects the approval ("approve" / "reject") with the comments. The action
     * must come from the approver; the outcome goes into output.
     */
    protected void takeActionOnApproval(String operation, String comments, Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity, Long approverId, HttpServletRequest request, HashMap<String, Object> output) throws Exception
    {
        Row approvalRow = getApprovalRow(approvalId, approvalLevelId);
        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        if (approvalRow == null) {
            validationResult.put("errorcode", 60001);
            validationResult.put("message", "sdp.approval.notexist");
        } else if (approverId != null && !approverId.equals(approvalRow.get("APPROVERID"))) {
            validationResult.put("errorcode", 60004);
            validationResult.put("message", "sdp.common.operation.autherror");
        }
        // On any validation error the approval row is left unchanged and only the error goes into
        // output.
        if (!validationResult.isEmpty()) {
            handleTakeActionErros(validationResult, output);
            return;
        }
        // Only "approve", in any case, sets the approved status; every other operation, including
        // "reject", sets denied.
        approvalRow.set("STATUSID", "approve".equalsIgnoreCase(operation) ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied);
        approvalRow.set("COMMENTS", comments);
        // Action time is stored as epoch milliseconds.
        approvalRow.set("ACTION_DATE", System.currentTimeMillis());
        DataObject approvalDO = DataAccessUtil.getInstance().constructDataObject();
        // The row is added to a fresh DataObject and then marked as updated so that the update
        // call writes it back as an existing row.
        approvalDO.addRow(approvalRow);
        approvalDO.updateRow(approvalRow);
        DataAccessUtil.getInstance().update(approvalDO);
        setSuccessMsgForTakeAction(output);
    }

    public void handleTakeActionErros(HashMap<String, Object> validationResult, HashMap<String, Object> output) throws Exception
    {
        String messageKey = (String) validationResult.get("message");
        // A validation result without a message key falls back to the generic action-failure
        // message.
        output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("error", messageKey == null ? "sdp.approval.action.failure" : messageKey));
        output.put("ERROR_CODE", validationResult.get("errorcode"));
    }

    public void setSuccessMsgForTakeAction(HashMap<String, Object> output) throws Exception
    {
        output.put("OUTPUT_STATUS", msgUtil.constructMSGForm("success", "sdp.approval.action.success"));
    }
}
