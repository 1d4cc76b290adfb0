/*
 * Gathers change-management operations behind one lazily created shared instance whose private
 * constructor stores helper singletons in static fields. Most methods delegate to those helpers,
 * and many first run a permission check. Raw view, edit and approve flags come from
 * getPermissionsForChange, which combines the user's roles on the change, the stage's role model
 * and global roles. getUIPermissionsForChange then shapes those flags into MAIN and ACTION tables
 * by comparing the requested stage with the current one. Write paths validate status moves, status
 * comments and role assignees before saving, and association queries gate notes, notifications and
 * API access.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only getInstance creates an instance. The static helper fields are filled by that constructor,
 * so static delegates such as isLoginUser, isChangePreApproved or getChangeRoleIDsOfUser read null
 * helpers until getInstance has run at least once.
 */
public class AccessTheChange {

    /**
     * The one shared instance. It is null until the first getInstance call succeeds.
     */
    private static AccessTheChange ac = null;
    private static ChangeManagementUtil cmUtil = null;
    private static CMSubmission cmSubmn = null;
    private static ChangeAdminUtil cmAdmin = null;
    private static ChangeTemplateUtil cmTpltUtil = null;
    private static CMApproval cmAppvl = null;
    private static CMPlanningReview cmPlngRvw = null;
    private static Logger logger = Logger.getLogger(AccessTheChange.class.getName());
    /**
     * These public helper references are set by the constructor and stay null before that. Several
     * methods still call the helpers' getInstance directly instead of using these fields.
     */
    public static DataAccessUtil dataAccess = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static HdServiceDeskUtil hdUtil = null;
    public static HdCMDBUtil hdCmdbUtil = null;
    public static CMDBUtil cmdbUtil = null;
    private static ProblemAndChangeUtil pcUtil = null;
	private static ChangeWFConfigUtil cwfUtil = null;

    /**
     * Fetches each helper singleton into the shared static fields. If any lookup throws, the
     * exception leaves getInstance before ac is assigned, so the next call tries the whole
     * construction again.
     */
    private AccessTheChange() throws Exception {
        dataAccess = DataAccessUtil.getInstance();
        serviceDeskUtil = ServiceDeskUtil.getInstance();
        hdUtil = HdServiceDeskUtil.getInstance();
        hdCmdbUtil = HdCMDBUtil.getInstance();
        cmdbUtil = CMDBUtil.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
        cmSubmn = CMSubmission.getInstance();
        cmAppvl = CMApproval.getInstance();
        cmPlngRvw = CMPlanningReview.getInstance();
        cmAdmin = ChangeAdminUtil.getInstance();
        cmTpltUtil = ChangeTemplateUtil.getInstance();
        pcUtil = ProblemAndChangeUtil.getInstance();
		cwfUtil = ChangeWFConfigUtil.getInstance();
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls. The
     * entry and exit log records name ChangeManagementUtil as the source class.
     */
    public static AccessTheChange getInstance() throws Exception {
        logger.entering("ChangeManagementUtil", "getInstance()");
        if (ac == null) {
            ac = new AccessTheChange();
        }
        logger.exiting("ChangeManagementUtil", "getInstance()");
        return ac;
    }

    /**
     * The getChangeDO and details-table methods delegate straight to the submission helper and run
     * no permission check in this class.
     */
    public DataObject getChangeDO(String changeId) throws Exception {
        return cmSubmn.getChangeDO(changeId);
    }

    public DataObject getChangeDO(Long changeId) throws Exception {
        return cmSubmn.getChangeDO(changeId);
    }

    public DataObject getChangeDetailsTable(Long changeId) throws Exception {
        return cmSubmn.getChangeDetailsTable(changeId);
    }

    public DataObject fetchChangeDetailsTable(Long changeId) throws Exception {
        return cmSubmn.fetchChangeDetailsTable(changeId);
    }

    /**
     * Lets the caller save basic fields if they are a super user (the SDChangeManager role, or the
     * ChangeOwner or ChangeManager role on this change) or have edit permission on the Submission
     * stage. Unlike the four-argument overload, it then delegates directly, with no stage/status
     * validation, status-comment rule, role-assignee checks or workflow run.
     */
    public DataObject updateBasicChangeDetails(String changeId, HashMap bfKeyVals, String realPath) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.FINE, "updateBasicChangeDetails:: changeId" + changeId + " userId " + userId);
        // Only the MAIN table is consulted. Its edit flag has already been cleared when Submission
        // lies before the change's current stage.
        Hashtable submPerm = (Hashtable) getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Submission"), userId).get("MAIN");
        // A caller is rejected only when both tests fail. For example, a user lacking Submission
        // edit but holding the ChangeOwner role on the change still passes through isSuperUser.
        if (!isSuperUser(userId.toString(), changeId) && !((Boolean) submPerm.get("edit"))) {
            logger.log(Level.SEVERE, "ECODE-002:EditChange:User does not have sufficient permission");
            throw new Exception("ECODE-002:EditChange:User does not have sufficient permission");
        }
        return cmSubmn.updateBasicChangeDetails(changeId, null, bfKeyVals, realPath);
    }

    /**
     * Runs the full edit path in order: authorization, status-move validation, status comments on
     * a real move, checks on the manager/owner/requester and other role assignees, the save
     * itself, an optional workflow reset, and the workflow run. The dataObject argument is not
     * used. A site-rule-aware copy of the change is loaded in its place and handed to the save.
     */
    public DataObject updateBasicChangeDetails(String changeId, DataObject dataObject, HashMap bfKeyVals, String realPath) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.FINE, "updateBasicChangeDetails:: changeId" + changeId + " userId " + userId);
        Hashtable submPerm = (Hashtable) getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Submission"), userId).get("MAIN");
        // toAllowGlobalEdit lets the assigned change manager (or the owner, when configured) edit
        // whatever the stage is; otherwise Submission edit permission decides. changeId must parse
        // as a long, or NumberFormatException is thrown.
        if (!toAllowGlobalEdit(userId, Long.parseLong(changeId), null) && !((Boolean) submPerm.get("edit"))) {
            logger.log(Level.SEVERE, "ECODE-002:EditChange:User does not have sufficient permission");
            throw new Exception("ECODE-002:EditChange:User does not have sufficient permission");
        }
        // Loaded before the save so the stored stage, status and workflow can be compared with the
        // submitted values.
        DataObject chgObject = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
        // Throws when a user without the SDChangeManager role moves the change onto a restricted
        // status of a stage without approve permission on that stage.
        statusCheck(chgObject, bfKeyVals, "update");
        boolean hasStatusChanged = hasStatusChanged(chgObject, bfKeyVals);
        // TEMPLATEID must be present as a numeric String. A missing value makes Long.parseLong
        // throw before any save happens.
        Boolean statusCommentsMandatory = isStatusCommentsMandatory(Long.parseLong((String) bfKeyVals.get("TEMPLATEID")));
        Object comments = bfKeyVals.get("STATUSCOMMENTS");
        // Status comments are enforced only when the stage or status actually moves. For example,
        // a change at stage 2 / status 5 resubmitted with "2" and "5" skips the check even if
        // comments are mandatory.
        if (hasStatusChanged) {
            comments = checkStatusCommentsAndThrowExceptionIfNeeded(changeId, statusCommentsMandatory, comments);
        }

        // A null result means manager, owner and requester are all acceptable. Otherwise the map
        // of role display name to user name becomes the 50008 error payload.
        HashMap<String, String> roleVerification = verifyCMCOCR(bfKeyVals, Long.parseLong((String) bfKeyVals.get("TEMPLATEID")));

        if (roleVerification != null) {
            logger.log(Level.SEVERE, "The following role(s) could not be assigned to the user(s) -" + roleVerification);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s) -" + roleVerification);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", "" + roleVerification);
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
        }

        // Checks every template role assignment in the submitted fields against the change's site
        // and group. The first invalid assignee aborts the edit.
        saveChangeRolesCheck(cmSubmn.getroleidVsUseridsFromChangeDetails(bfKeyVals), bfKeyVals.get("TEMPLATEID").toString(), bfKeyVals.get("SITEID"), bfKeyVals.get("GROUPID"));
        // Flags the input map as a global edit for the submission helper. This is set only after
        // every validation has passed.
        bfKeyVals.put("mode", "globaledit");
        // Must be computed before the save, while chgObject still holds the stored stage and
        // workflow.
        boolean hasStageOrWfChanged = hasStageOrWorkflowChanged(chgObject, bfKeyVals);
        Row changeRow = chgObject.getRow("ChangeDetails");
        String newWf = (String) bfKeyVals.get("WFID");
        // The stored workflow id is read from the pre-save row so the reset test below compares
        // against the old value.
        Long oldWfId = (Long) changeRow.get("WFID");
        DataObject changeDO = cmSubmn.updateBasicChangeDetails(changeId, chgObject, bfKeyVals, realPath);
        // An empty WFID means the workflow was cleared. When the change previously had one, its
        // stored workflow statement is reset before the workflow run below.
        if (oldWfId != null && "".equals(newWf)) {
            ChangeOldUIUtil.getInstance().resetChangeWorkflowStatement(Long.valueOf(changeId));
        }
        // Workflow handling receives the status and stage/workflow change flags computed before
        // the save, so it knows what moved in this edit.
        ChangeOldUIUtil.getInstance().executeWorkflowFromUI(Long.valueOf(changeId), null, hasStatusChanged, hasStageOrWfChanged, (String) bfKeyVals.get("STATUSCOMMENTS"));
        return changeDO;
    }

    /**
     * Treats null and whitespace-only comments as missing. Missing comments throw error 50001 when
     * mandatory and become null otherwise; present text is returned unchanged, not trimmed.
     * Non-String comments raise ClassCastException.
     */
    private String checkStatusCommentsAndThrowExceptionIfNeeded(String changeId, boolean statusCommentsMandatory, Object comments) throws ServiceDeskException {
        if (comments == null || ((String) comments).trim().equals("")) {
            if (statusCommentsMandatory) {
                ServiceDeskException sde = new ServiceDeskException(
                        "Status comments is mandatory but has not been entered. " + "Change id : " + changeId + ":: Status comments mandatory : "
                        + statusCommentsMandatory);
                sde.setErrorCode(50001);
                throw sde;
            } else {
                comments = null;
            }
        }
        return (String) comments;
    }

    /**
     * Looks up the name of the change's WFSTAGEID in the cached stage-id-to-name map. It returns
     * null for a null id, a stage absent from the map, or any failure (which is only printed), so
     * callers cannot tell these cases apart.
     */
    public String getCurrentStageName(Long changeId) {

        if (changeId == null) {
            return null;
        }

        String currentStageName = null;

        try {
            DataObject changeDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeId);
            Row changeRow = changeDO.getRow("ChangeDetails");
            Long currentStageId = (Long) changeRow.get("WFSTAGEID");
            ReadOnlyMap stageNameMap = CMQueryUtil.getInstance().getAllStageIDWithName();

            currentStageName = (String) stageNameMap.get(currentStageId);

        } catch (Exception e) {
            e.printStackTrace();

        }

        return currentStageName;
    }

    /**
     * Creation path. It needs the CreateChanges role, then runs the same status, status-comment
     * and role-assignee checks as a full edit before delegating. Status comments are always
     * checked here because there is no earlier status to compare with.
     */
    public DataObject addChange(HashMap bfKeyVals, String realPath) throws Exception {
        if (!serviceDeskUtil.isUserContainsRole("CreateChanges")) {
            logger.log(Level.SEVERE, "ECODE-001:Not authorized to create change");
            throw new Exception("ECODE-001:Not authorized to create change");
        }

        // Passing no existing change makes statusCheck compare the submitted status with the
        // template's preset status instead of a stored one.
        statusCheck(null, bfKeyVals, "add");

        Object comments = bfKeyVals.get("STATUSCOMMENTS");

        String templateId = (String) bfKeyVals.get("TEMPLATEID");

        // A missing or non-numeric TEMPLATEID throws NumberFormatException here, before any role
        // checks run.
        Boolean statusCommentsMandatory = isStatusCommentsMandatory(new Long(templateId));

        comments = checkStatusCommentsAndThrowExceptionIfNeeded(null, statusCommentsMandatory, comments);

        HashMap<String, String> roleVerification = verifyCMCOCR(bfKeyVals, Long.parseLong(templateId));

        if (roleVerification != null) {
            logger.log(Level.SEVERE, "The following role(s) could not be assigned to the user(s) -" + roleVerification);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s) -" + roleVerification);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", "" + roleVerification);
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
        }

        saveChangeRolesCheck(cmSubmn.getroleidVsUseridsFromChangeDetails(bfKeyVals), bfKeyVals.get("TEMPLATEID").toString(),
                bfKeyVals.get("SITEID"), bfKeyVals.get("GROUPID"));
        DataObject changeDO = cmSubmn.addChange(bfKeyVals, realPath);
        return changeDO;
    }

    /**
     * Compares the stored Long ids with the submitted String ids as text. It returns true when
     * either the stage or the status differs, so a missing submitted value counts as a change. A
     * null stored stage or status makes toString throw NullPointerException.
     */
    public boolean hasStatusChanged(DataObject changeObj, HashMap bfKeyVals) throws DataAccessException {
        String wfstageId = (String) bfKeyVals.get("WFSTAGEID");
        String wfStatusId = (String) bfKeyVals.get("WFSTATUSID");
        Row changeRow = changeObj.getRow("ChangeDetails");
        Long wfstage = (Long) changeRow.get("WFSTAGEID");
        Long wfStatus = (Long) changeRow.get("WFSTATUSID");
        if (wfStatus.toString().equals(wfStatusId) && wfstage.toString().equals(wfstageId)) {
            return false;
        }
        return true;
    }

    /**
     * A null stored workflow matches only an empty submitted WFID. For example, stored stage 3
     * with no workflow, submitted WFSTAGEID "3" and WFID "" returns false, while WFID "7" returns
     * true.
     */
    public boolean hasStageOrWorkflowChanged(DataObject changeObj, HashMap bfKeyVals) throws DataAccessException {
        String wfstageId = (String) bfKeyVals.get("WFSTAGEID");
        String wf = (String) bfKeyVals.get("WFID");
        Row changeRow = changeObj.getRow("ChangeDetails");
        Long wfstage = (Long) changeRow.get("WFSTAGEID");
        Long wfId = (Long) changeRow.get("WFID");
        if (wfstage.toString().equals(wfstageId) && (wfId == null ? "".equals(wf) : wfId.toString().equals(wf))) {
            return false;
        }
        return true;
    }

    /**
     * Guards moves onto a stage's restricted statuses. Users with the SDChangeManager role skip
     * the check entirely. On update, a real move onto such a status needs approve permission on
     * the target stage (ECODE-010). On add, such a status must equal the template's preset status
     * (ECODE-009). Error texts come from the user's locale bundle.
     */
    private void statusCheck(DataObject changeObj, HashMap bfKeyVals, String ope) throws Exception {
        Boolean isSDChgManager = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
        if (isSDChgManager) {
            return;
        }
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        ResourcesUtil resUtil = ResourcesUtil.getInstance();
        Locale locale = resUtil.getLocale(userID);
        ResourceBundle bnd = resUtil.getResourceBundle(locale);
        // Keyed by stage id. Each value is a map whose values are the status ids this check
        // restricts for that stage.
        HashMap promStsMap = CMQueryUtil.getInstance().getApprovedRejectedId();
        if (bfKeyVals != null && !bfKeyVals.isEmpty()) {
            String wfstageId = (String) bfKeyVals.get("WFSTAGEID");
            // WFSTAGEID and WFSTATUSID must be numeric strings. A stage absent from the map leaves
            // stMap null, and the containsValue calls below then throw.
            HashMap stMap = (HashMap) promStsMap.get(Long.valueOf(wfstageId));
            String wfStatusId = (String) bfKeyVals.get("WFSTATUSID");
            String statusName = cmAdmin.getStatusDisplayName(Long.valueOf(wfStatusId), true);
            String stageName = cmAdmin.getStageDisplayName(Long.valueOf(wfstageId));
            if (ope.equals("update")) {
                Row changeRow = changeObj.getRow("ChangeDetails");
                Object changeID = changeRow.get("CHANGEID");
                Object wfstage = changeRow.get("WFSTAGEID");
                Object wfStatus = changeRow.get("WFSTATUSID");
                String stageId = String.valueOf(wfstage);
                String statusId = String.valueOf(wfStatus);
                // Only an actual move triggers the permission test. Resubmitting the current stage
                // and status never needs approve rights, even if that status is restricted.
                if (!wfstageId.equals(stageId) || !wfStatusId.equals(statusId)) {
                    if (stMap.containsValue(Long.valueOf(wfStatusId))) {
                        // Uses the stage-agnostic permission view, so approve rights on the target
                        // stage count even when that stage is not the change's current one.
                        HashMap perm = getUIPermissionsWithoutStage(null, null, String.valueOf(changeID), Long.valueOf(wfstageId), userID);
                        Hashtable actionPerm = (Hashtable) perm.get("MAIN");
                        Boolean isApprovePerm = ((Boolean) actionPerm.get("approve"));
                        if (!isApprovePerm) {
                            throw new Exception("ECODE-010" + resUtil.getString(bnd, "sdp.change.updateerror.post", new Object[]{stageName, statusName}));
                        }
                    }
                }
            } else if (ope.equals("add")) {
                Object tempID = bfKeyVals.get("TEMPLATEID");
                Object statusIDTpl = null;
                // Scans the template's fields for WFSTATUSID to learn the preset status. If no
                // such field exists, statusIDTpl stays null and the comparison below throws.
                ArrayList tpltFields = cmTpltUtil.getTemplateFieldDetails(tempID, null, userID, null);
                Iterator<FieldDetail> iter = tpltFields.iterator();
                while (iter.hasNext()) {
                    FieldDetail fd = iter.next();
                    String dispName = fd.getName();
                    if (dispName.equalsIgnoreCase("WFSTATUSID")) {
                        statusIDTpl = fd.getValue();
                        break;
                    }
                }
                // Example: the template presets status 10 and the stage restricts {11, 12}.
                // Submitting 11 throws ECODE-009, while submitting 10 or an unrestricted status
                // passes.
                if (!isSDChgManager && stMap.containsValue(Long.valueOf(wfStatusId))) {
                    if (!statusIDTpl.toString().equals(wfStatusId)) {
                        throw new Exception("ECODE-009" + resUtil.getString(bnd, "sdp.change.adderror.post", new Object[]{stageName, statusName}));
                    }

                }
            }
        }
    }

    public boolean deleteChange(Long changeId) throws Exception {
        return cmUtil.deleteChange(changeId);
    }

    public ArrayList getChangeHistory(String changeId, Long userID) throws Exception {
        return cmUtil.getChangeHistory(changeId, userID);
    }

    /**
     * Requires Planning-stage edit permission; userId must be non-null because toString is called
     * on it. Under an MSP license, problems failing the account restriction are dropped. For
     * example, ["11","12"] with 12 restricted leaves ["11"], and an empty result throws instead of
     * calling the helper.
     */
    public void associateProblemsToChange(String changeId, String[] problems, Object userId) throws Exception {
        if (!isUserHasSpecificPermission(null, changeId, getStageId("Planning").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        if (serviceDeskUtil.isMSPLicense()) {
            // The array is copied into an ArrayList because the Arrays.asList view is fixed-size
            // and would reject remove. Each remove drops the first matching entry only.
            List<String> problist = new ArrayList<>(Arrays.asList(problems));
            for (int count = 0; count < problems.length; count++) {
                if (!MSPFactory.getMSPDeskUtil().checkproblemchangeaccountrestriction(new Long(changeId), new Long(problems[count]))) {
                    problist.remove(problems[count]);
                }
            }
            if (problist.isEmpty()) {
                throw new Exception("All the problems mentioned violates account restriction");
            }
            problems = problist.toArray(new String[0]);
        }
        cmPlngRvw.associateProblemsToChange(changeId, problems, userId);
    }

    public void dissociateProblemsFromChange(String changeId, String[] problems, Object userId) throws Exception {
        if (!isUserHasSpecificPermission(null, changeId, getStageId("Planning").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        cmPlngRvw.dissociateProblemsFromChange(changeId, problems, userId);
    }

    public ArrayList getFieldsForNewChangeFromModule(Long tpltId, Long id, String module, Long userId) throws Exception {
        return cmSubmn.getFieldsForNewChangeFromModule(tpltId, id, module, userId);
    }

    /**
     * Returns -1 as a sentinel when the problem module is disabled, so callers can tell a disabled
     * module from a change with zero problems.
     */
    public Integer getProblemsCount(Long changeId) throws Exception {
        if (serviceDeskUtil.isModuleEnabled("ProblemModule")) {
            return cmPlngRvw.getProblemsCount(changeId);
        } else {
            return -1;
        }
    }

    public void associateIncidentsToChange(String changeId, String[] incidents, Object userId) throws Exception {
        associateIncidentsToChange(changeId, incidents, userId, null);
    }

    /**
     * Uses the same Planning-stage edit rule as problems. Under an MSP license, the account helper
     * returns the incident array to use, and that array is passed on to the planning helper.
     */
    public void associateIncidentsToChange(String changeId, String[] incidents, Object userId, String module) throws Exception {
        if (!isUserHasSpecificPermission(null, changeId, getStageId("Planning").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        if (serviceDeskUtil.isMSPLicense()) {
            incidents = MSPFactory.getMSPDeskUtil().validateChangeIncidentsAccountRestriction(new Long(changeId), incidents);
        }
        cmPlngRvw.associateIncidentsToChange(changeId, incidents, userId, module);
    }

    public void dissociateIncidentsFromChange(String changeId, String[] incidents, Object userId) throws Exception {
        dissociateIncidentsFromChange(changeId, incidents, userId, null);
    }

    /**
     * Removing incidents needs the same Planning-stage edit permission as adding them, but no
     * account filtering is applied.
     */
    public void dissociateIncidentsFromChange(String changeId, String[] incidents, Object userId, String module) throws Exception {
        if (!isUserHasSpecificPermission(null, changeId, getStageId("Planning").toString(), userId.toString(), "edit")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        cmPlngRvw.dissociateIncidentsFromChange(changeId, incidents, userId, module);
    }

    public Long getMyOpenChangesCount(Long userId) throws Exception {
        return cmUtil.getMyOpenChangesCount(userId);
    }

    public ArrayList getFieldsForNewChange(Object changeTemplate, Long userId) {
        return cmSubmn.getFieldsForNewChange(changeTemplate, userId);
    }

    public HashMap getCommonFieldsForNewChange(String templateVal) {
        return cmSubmn.getCommonFieldsForNewChange(templateVal, null);
    }

    public HashMap getCommonFieldsForNewChange(String templateVal, String wfVal) {
        return cmSubmn.getCommonFieldsForNewChange(templateVal, wfVal);
    }

    public HashMap getCommonFieldsForNewChangeFromModule(String templateVal) {
        return cmSubmn.getCommonFieldsForNewChangeFromModule(templateVal);
    }

    public HashMap getBasicChangeDetails(String changeId, Long userId) throws Exception {
        return getBasicChangeDetails(null, changeId, userId);
    }

    /**
     * Requires Submission-stage view permission, evaluated in key mode when authKey is given and
     * there is no session. A refusal throws a message-less ServiceDeskException with code 50009.
     * changeId must parse as a long.
     */
    public HashMap getBasicChangeDetails(String authKey, String changeId, Long userId) throws Exception {
        Long submnId = getStageId("Submission");
        Boolean viewSubmn = isUserHasSpecificPermission(authKey, Long.parseLong(changeId), submnId, userId, "view");
        if (viewSubmn) {
            return cmSubmn.getBasicChangeDetails(changeId, userId);
        }
        ServiceDeskException sde = new ServiceDeskException();
        sde.setErrorCode(50009);
        throw sde;
    }

    public HashMap<Long, ArrayList> getChangeRoles(Long changeId) throws Exception {
        return cmSubmn.getChangeRoles(changeId);
    }

    public Set<Long> getRolesWithInvalidMappings(Long changeId, HashMap<Long, ArrayList> idVsUsers, HashMap<Long, ArrayList> idVsTpltRoles) throws Exception {
        return cmSubmn.getRolesWithInvalidMappings(changeId, idVsUsers, idVsTpltRoles);
    }

    public ArrayList<ArrayList> getCmCoCrValues(Long changeId) throws Exception {
        return cmSubmn.getCmCoCrValues(changeId);
    }

    public HashMap<Long, ArrayList> getCmCoCrValuesInHM(Long changeId) throws Exception {
        return cmSubmn.getCmCoCrValuesInHM(changeId);
    }

    /**
     * Passes a null bean, so when dObj is also null the change row is read from the thread-local
     * cache.
     */
    public boolean toAllowGlobalEdit(Long userId, Long changeId, DataObject dObj) throws Exception {
        EntityBeanObject changeBean = null;
        return toAllowGlobalEdit(userId, changeId, dObj, changeBean);
    }

    /**
     * Decides whether the user may edit the change regardless of stage. Trashed changes are
     * refused. Manager and owner ids come from the DataObject or, failing that, from an API bean.
     * With neither assigned, any SDChangeManager may edit. Otherwise the manager may edit, and the
     * owner may too when IsCOAllowed is "true" and they have Submission edit permission.
     */
    public boolean toAllowGlobalEdit(Long userId, Long changeId, DataObject dObj, EntityBeanObject changeBean) throws Exception {
        Long cmId = null;
        Long techId = null;
        if (changeId != null) {
            if (dObj == null && changeBean == null) {
                dObj = cmUtil.getChangeDetailsFromThreadLocal(changeId);
            }
            if (isTrashedChange(changeBean, dObj)) {
                return false;
            }
            if (dObj != null) {
                Row data = dObj.getRow("ChangeDetails");
                cmId = (Long) data.get("CHANGEMANAGERID");
                techId = (Long) data.get("TECHNICIANID");
                logger.log(Level.FINE, "toAllowGlobalEdit() userId:" + userId + " cmId:" + cmId + " techId:" + techId);
            } else {
                APIRequest apiRequest = APIContext.getAPIRequest();
                EntityBeanObject oldBean;
                // When the current API call targets a change and carries a pre-update bean, that
                // bean supplies the manager and owner, so assignees are judged by the stored
                // values rather than the incoming ones.
                if (apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null && apiRequest.entity.getName().equals("change")) {
                    oldBean = apiRequest.authInfo.oldBean;
                } else {
                    oldBean = changeBean;
                }
                // optLong returns 0 when the id key is missing, so a present but id-less manager
                // or owner object yields 0L rather than null.
                cmId = oldBean.optJSONObject("change_manager")!=null?oldBean.optJSONObject("change_manager").optLong("id"):null;
                techId = oldBean.optJSONObject("change_owner")!=null?oldBean.optJSONObject("change_owner").optLong("id"):null;
            }
        }
        String isCoAllowed = cmUtil.getChangeConfigParamValue("GlobaEditOnAllStages", "IsCOAllowed");
        // Both ids null means the change has no manager and no owner. In that case holding the
        // SDChangeManager role is enough.
        if (cmId == null && techId == null && serviceDeskUtil.isUserContainsRole("SDChangeManager", userId)) {
            return true;
        }
        // Because && binds tighter than ||, a manager match alone returns true. An owner match
        // also needs IsCOAllowed equal to "true" and Submission edit permission, and only that
        // branch dereferences changeId.
        if (userId != null && (userId.equals(cmId) || userId.equals(techId) && "true".equals(isCoAllowed) && isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit", dObj))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates a role-id-to-assignee map for a template in two passes. First, a
     * template-mandatory role with a null value throws 50012. Second, each assignee is checked by
     * the role's type: TECH must be a technician, COTECH a technician valid for the site and
     * group, SUPGRP a group valid for the site, and any other type a known user. The first invalid
     * assignee throws 50008 with a {role=name} payload.
     */
    private void saveChangeRolesCheck(HashMap roleidVsUsers, String templateId, Object siteIdStr, Object groupIdStr) throws Exception {
        HashMap<Long, Boolean> tpltRolesVsMandatory = ChangeTemplateUtil.getInstance().getChangeTpltRolesVsMandatory(Long.parseLong(templateId));
        Set keySet = roleidVsUsers.keySet();
        Iterator iter = keySet.iterator();
        boolean isValid = true;
        while (iter.hasNext()) {
            Long roleId = (Long) iter.next();
            boolean isMandatory = false;
            // Roles not configured on the template count as optional.
            if (tpltRolesVsMandatory.get(roleId) != null) {
                isMandatory = tpltRolesVsMandatory.get(roleId).booleanValue();
            }
            if (isMandatory) {
                // Only a null value counts as empty in this pass. An empty array passes here and
                // is not rejected later either.
                if (roleidVsUsers.get(roleId) == null) {
                    isValid = false;
                    break;
                }
            }
        }
        if (!isValid) {
            logger.log(Level.SEVERE, "Mandatory roles cannot be empty.");
            ServiceDeskException sde = new ServiceDeskException("Mandatory Roles cannot be empty. Please fill the roles an than try again.");
            sde.setErrorCode(50012);
            throw sde;
        }

        Hashtable allUsers = ServiceDeskUtil.getInstance().getAllUser();
        // Each list is read here with index 0 as the role's display name and index 1 as its type
        // code.
        HashMap<Long, ArrayList> rolesWithType = getAllChangeRolesWithType(Long.parseLong(templateId), false, roleidVsUsers);
        Iterator roleIterator = roleidVsUsers.entrySet().iterator();
        Long SiteId = null;
        Long GroupId = null;
        if (siteIdStr != null) {
            // SITEID must be a numeric String whenever it is non-null. GROUPID may also be empty,
            // in which case GroupId stays null and the co-technician and group checks run without
            // a group.
            SiteId = new Long((String) siteIdStr);
        }
        if (groupIdStr != null && !"".equals(groupIdStr)) {
            GroupId = new Long((String) groupIdStr);
        }
        while (roleIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) roleIterator.next();
            // Skips unassigned roles, whether the value is null or the literal text "null".
            if (entry.getValue() == null || entry.getValue().equals("null")) {
                continue;
            }
            Long roleId = (Long) entry.getKey();
            // Assigned values must be String arrays of numeric user or group ids. Any other shape
            // throws ClassCastException or NumberFormatException.
            String[] techs = (String[]) ((String[]) entry.getValue());
            String type = (String) rolesWithType.get(roleId).get(1);
            boolean check = true;
            Boolean isSharedRole = "SDSharedRole".equalsIgnoreCase(cmAdmin.getRoleInternalName(roleId));
            for (String technician : techs) {
                Long techid = new Long(technician);
                if (type.equals("TECH")) {
                    // The all-technicians entry (-1) of a shared role is not validated
                    if (techid.longValue() != -1L || !isSharedRole) {
                        // check starts as true for each role and carries over between assignees.
                        // Any false throws at once, so check is still true whenever an assignee
                        // skips validation.
                        check = HdUserAdminUtil.getInstance().isTechnician(techid);
                    }
                } else if (type.equals("COTECH")) {
                    // A null result is treated as the co-technician being invalid for this site
                    // and group.
                    Long cotechCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", techid), SiteId, GroupId, null);
                    if (cotechCheck == null) {
                        check = false;
                    }
                } else if (type.equals("SUPGRP")) {
                    Long groupCheck = QueueUtil.getInstance().validateAndGetGroupIdForAPI(new JSONObject().put("id", techid), SiteId, null);
                    if (groupCheck == null) {
                        check = false;
                    }
                } else if (!allUsers.containsKey(techid)) {
                    check = false;
                }
                if (!check) {
                    String role = (String) rolesWithType.get(roleId).get(0);
                    String user;
                    // The error payload names a group role's offender by queue name, and any other
                    // role's offender by user name.
                    if (!type.equals("SUPGRP")) {
                        user = ServiceDeskUtil.getInstance().getUserName(new Long(technician));
                    } else {
                        user = QueueUtil.getInstance().getQueueName(techid);
                    }
                    logger.log(Level.SEVERE, "User-id/group-id " + technician + " does not have sufficient privileges to be set to the role id " + roleId);

                    ServiceDeskException sde = new ServiceDeskException("User-id/group-id " + technician + " does not have sufficient privileges to be set to the role id " + roleId);
                    ResultObject resultObj = new ResultObject();
                    resultObj.setAttribute("roleVsUsers", "{" + role + "=" + user + "}");
                    sde.setResultObj(resultObj);
                    sde.setErrorCode(50008);
                    throw sde;
                }

            }
        }
    }

    /**
     * Requires super-user status or Submission edit permission. It then validates the assignees
     * against the change's own template, site and group before saving.
     */
    public void saveChangeRoles(HashMap roleidVsUsers, Long changeId, Long userId) throws Exception {
        Hashtable submPerm = (Hashtable) getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Submission"), userId).get("MAIN");
        if (!isSuperUser(userId.toString(), changeId.toString()) && !((Boolean) submPerm.get("edit"))) {
            logger.log(Level.SEVERE, "ECODE-003:EditChangeRoles:User does not have sufficient permission");
            throw new Exception("ECODE-003:EditChangeRoles:User does not have sufficient permission");
        }
        String templateId = getTemplateIdForGivenChange(changeId).toString();
        // Read here with index 0 as the site id and index 1 as the group id. Both go to the check
        // as objects.
        ArrayList siteAndGroup = ProblemAndChangeUtil.getInstance().getSiteAndGroupDetails(changeId.toString(), "ChangeDetails");
        saveChangeRolesCheck(roleidVsUsers, templateId, siteAndGroup.get(0), siteAndGroup.get(1));
        cmSubmn.saveChangeRoles(roleidVsUsers, changeId, userId);
    }

    /**
     * cmCoCrVals is positional: 0 is the change manager, 1 the owner (technician), 2 the requester
     * (initiator), so it needs at least three elements. Non-null values become the string map
     * verifyCMCOCR expects, with site and group taken from the stored change.
     */
    public void saveCmCoCrValues(Long[] cmCoCrVals, Long changeId, Long[] oldCmCoCrVals) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Hashtable submPerm = (Hashtable) getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Submission"), userId).get("MAIN");
        // Follows the same rule as saveChangeRoles with the operands in the other order, so
        // isSuperUser runs only when edit permission is missing.
        if (!((Boolean) submPerm.get("edit")) && !isSuperUser(userId.toString(), changeId.toString())) {
            logger.log(Level.SEVERE, "ECODE-003:EditChangeRoles:User does not have sufficient permission");
            throw new Exception("ECODE-003:EditChangeRoles:User does not have sufficient permission");
        }
        ArrayList siteAndGroup = ProblemAndChangeUtil.getInstance().getSiteAndGroupDetails(changeId.toString(), "ChangeDetails");
        String user = "";
        String role = "";
        HashMap<String, String> changeDetails = new HashMap<>();
        if (cmCoCrVals[2] != null) {
            changeDetails.put("INITIATORID", "" + cmCoCrVals[2]);
        }
        if (cmCoCrVals[1] != null) {
            changeDetails.put("TECHNICIANID", "" + cmCoCrVals[1]);
        }
        if (cmCoCrVals[0] != null) {
            changeDetails.put("CHANGEMANAGERID", "" + cmCoCrVals[0]);
        }
        changeDetails.put("SITEID", (String) siteAndGroup.get(0));
        changeDetails.put("GROUPID", (String) siteAndGroup.get(1));

        // Supplying the change's template id also enforces that template's mandatory
        // manager/owner/requester roles, throwing 50012 when one is missing.
        HashMap<String, String> roleVerification = verifyCMCOCR(changeDetails, cmSubmn.getTemplateIdForGivenChange(changeId));

        if (roleVerification != null) {
            logger.log(Level.SEVERE, "The following role(s) could not be assigned to the user(s) -" + roleVerification);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s) -" + roleVerification);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", "" + roleVerification);
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
        }

        cmSubmn.saveCmCoCrValues(cmCoCrVals, changeId, oldCmCoCrVals, userId);
    }

    /**
     * Saves the manager/owner/requester values and the other roles together, without assignee
     * validation. It is allowed for Submission editors, super users, and the user whose name
     * equals "System" case-insensitively.
     */
    public void updateChangeRoles(Long cmCoCrVals[], Long oldCmCoCrVals[], HashMap roleidVsUsers, Long changeId, Long userId) throws Exception {
        Hashtable submPerm = (Hashtable) getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Submission"), userId).get("MAIN");
        Boolean isEditPermitted = (Boolean) submPerm.get("edit");
        // The && chain short-circuits, so the user-name lookup runs only for callers who fail both
        // the edit and the super-user tests.
        if (!isEditPermitted && !isSuperUser(userId.toString(), changeId.toString()) && !(ServiceDeskUtil.getInstance().getUserName(userId)).equalsIgnoreCase("System")) {
            logger.log(Level.SEVERE, "User doesn't have previlage to update the Change Roles");
            throw new ServiceDeskException("sdp.api.change.get.nopermission");
        }
        cmSubmn.saveCmCoCrValues(cmCoCrVals, changeId, oldCmCoCrVals, userId);
        cmSubmn.saveChangeRoles(roleidVsUsers, changeId, userId);
    }

    public void deleteNonLoginKeys(Long changeId, ArrayList delList) throws Exception {
        cmUtil.deleteNonLoginKeys(changeId, delList);
    }

    public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId) {
        cmUtil.notifyRoles(roles, changeId);
    }

    public void notifyCABAction(Long changeId, DataObject apprDO) {
        cmUtil.notifyCABAction(changeId, apprDO);
    }

    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        return cmUtil.replaceRolesVariables(text, changeId);
    }

    public String getReplacedString(String text, DataObject chgDO, ArrayList colNames, String comments) throws Exception {
        return cmUtil.getReplacedString(text, chgDO, colNames, comments);
    }

    public ArrayList getAttachments(DataObject chgDO) throws Exception {
        return cmUtil.getAttachments(chgDO);
    }

    /**
     * Returns null, not an empty map, unless the CABAttachments / AutoAttach configuration value
     * is "true", ignoring case.
     */
    public TreeMap getAllAttachments(Long changeId) throws Exception {
        if("true".equalsIgnoreCase(ChangeManagementUtil.getInstance().getChangeConfigParamValue("CABAttachments", "AutoAttach"))) {
            return CMCrossQueryUtil.getInstance().getAllAttachments(changeId);
        }
        return null;
    }

    public ArrayList getFieldsForGivenChange(String changeId, String templateIdStr, DataObject chgDO, String overwrite, boolean getMeAsSuch, Long userId) {
        return cmSubmn.getFieldsForGivenChange(changeId, templateIdStr, chgDO, overwrite, getMeAsSuch, userId);
    }

    public HashMap getCommonFieldsForGivenChange(String changeId, String templateId, String wfId, DataObject chgDO, String overwrite, boolean getMeAsSuch) {
        return cmSubmn.getCommonFieldsForGivenChange(changeId, templateId, wfId, chgDO, overwrite, getMeAsSuch);
    }

    public boolean disableTemplateField(DataObject daObj) throws Exception {
        return cmSubmn.disableTemplateField(daObj);
    }

    public Hashtable replaceLink(String subject, String content, Long userid, Long changeId) throws Exception {
        return cmUtil.replaceLink(subject, content, userid, changeId);
    }

    /**
     * Static, but it relies on cmUtil, which is only set once getInstance has built the shared
     * instance.
     */
    public static Boolean isLoginUser(String userid) throws Exception {
        return cmUtil.isLoginUser(userid);
    }

    public HashMap<String, HashMap> getChangeDetails(String changeId, Long userId) throws Exception {
        return cmSubmn.getChangeDetails(changeId, userId);
    }

    /**
     * Requires view permission on the named stage, evaluated in key mode when nonLoginKey is given
     * and there is no session. A refusal throws a message-less error with code 50008.
     */
    public HashMap getChangeAnalysisMap(Long changeid, Long userID, String nonLoginKey, String stage) throws Exception {
        HashMap<String, Hashtable> plPermTable = getUIPermissionsForChange(null, nonLoginKey, changeid.toString(), cmAdmin.getStageId(stage), userID);
        Hashtable<String, Boolean> plMainVals = plPermTable.get("MAIN");
        boolean viewPlanningTab = plMainVals.get("view").booleanValue();
        if (!viewPlanningTab) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning/Implementation info");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cmPlngRvw.getChangeAnalysisMap(changeid, userID, stage, nonLoginKey);
    }

    /**
     * The stage-parameterized variant. A refusal throws a plain "Access Denied" exception rather
     * than a coded ServiceDeskException.
     */
    public LinkedHashMap getChangeAnalysis_attachmentDetails(String module, Long changeid, HttpServletRequest request, String stage, String nonLoginKey, Long userID) throws Exception {
        HashMap<String, Hashtable> permTable = getUIPermissionsForChange(null, nonLoginKey, changeid.toString(), cmAdmin.getStageId(stage), userID);
        Hashtable<String, Boolean> mainVals = permTable.get("MAIN");
        boolean viewTab = mainVals.get("view").booleanValue();
        if (!viewTab) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning/Implementation info");
            throw new Exception("Access Denied");
        }
        return cmPlngRvw.getChangeAnalysis_attachmentDetails(module, changeid, request, userID);
    }

    /**
     * Derives the stage from the request. Operation Change_Review or module Review selects Review,
     * and anything else selects Planning. The non-login key comes from the KEY parameter.
     */
    public LinkedHashMap getChangeAnalysis_attachmentDetails(String module, Long changeid, HttpServletRequest request, Long userID) throws Exception {
        String operation = request.getParameter("operation");
        String stage = "Planning";
        if ("Change_Review".equalsIgnoreCase(operation) || "Review".equalsIgnoreCase(module)) {
            stage = "Review";
        }
        return getChangeAnalysis_attachmentDetails(module, changeid, request, stage, request.getParameter("KEY"), userID);
    }

    /**
     * Like the other downtime writes, this needs MAIN edit on the Planning stage for the session
     * user. That flag is false once Planning's stage id is lower than the change's current stage
     * id.
     */
    public JSONObject saveDownTime(LinkedHashMap map, String changeId) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Hashtable permTable = (Hashtable) getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Planning"), userId).get("MAIN");
        Boolean isEditPermitted = (Boolean) permTable.get("edit");
        if (!isEditPermitted) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        return cmPlngRvw.saveDownTime(map, changeId);
    }

    /**
     * Viewing downtimes needs MAIN view on the given stage. A refusal throws a message-less 50008
     * error.
     */
    public LinkedHashMap getDownTimeDetails(Long changeId, Long userID, String nonLoginKey, String stage) throws Exception {
        HashMap<String, Hashtable> permTable = getUIPermissionsForChange(null, nonLoginKey, changeId.toString(), cmAdmin.getStageId(stage), userID);
        Hashtable<String, Boolean> mainVals = permTable.get("MAIN");
        boolean viewTab = mainVals.get("view").booleanValue();

        if (!viewTab) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change review info");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cmPlngRvw.getDownTimeDetails(changeId, userID);
    }

    public void deleteDownTime(String changeId, String dtid) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Hashtable permTable = (Hashtable) getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Planning"), userId).get("MAIN");
        Boolean isEditPermitted = (Boolean) permTable.get("edit");
        if (!isEditPermitted) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("Access Denied");
        }
        cmPlngRvw.deleteDownTime(changeId, dtid);
    }

    /**
     * Reading a single downtime entry requires Planning edit permission, not just view, because it
     * serves the edit form.
     */
    public Hashtable getSingleDownTimeInfo(String changeid, String dtid) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Hashtable permTable = (Hashtable) getUIPermissionsForChange(null, null, changeid, cmAdmin.getStageId("Planning"), userId).get("MAIN");
        Boolean isEditPermitted = (Boolean) permTable.get("edit");
        if (!isEditPermitted) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("Access Denied");
        }

        return cmPlngRvw.getSingleDownTimeInfo(changeid, dtid);
    }

    public void updateSingleDownTimeInfo(String changeId, String dtid, String desc, String start, String end) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        Hashtable permTable = (Hashtable) getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Planning"), userID).get("MAIN");
        Boolean isEditPermitted = (Boolean) permTable.get("edit");
        if (!isEditPermitted) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        cmPlngRvw.updateSingleDownTimeInfo(changeId, dtid, desc, start, end);
    }

    /**
     * attid and changeId must be numeric strings. The deletion is recorded in history under the
     * Change module and the given subModule, attributed to the session user.
     */
    public void deleteAnalysisAttachment(String attid, String changeId, String subModule, String attName, String stage) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Hashtable permTable = (Hashtable) getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId(stage), userId).get("MAIN");
        Boolean isEditPermitted = (Boolean) permTable.get("edit");
        if (!isEditPermitted) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        AttachmentUtil.getInstance().deleteAttachmentWithHistory(new Long(attid), attName, new Long(changeId), "Change", subModule, userId);
    }

    public Long getApprovedStatusId(Long stageId) throws Exception {
        return cmAdmin.getApprovedStatusId(stageId);
    }

    public Long getRejectedStatusId(Long stageId) throws Exception {
        return cmAdmin.getRejectedStatusId(stageId);
    }

    public HashMap getChangeDetailsForActionSet(String changeId) throws Exception {
        return cmUtil.getChangeDetailsForActionSet(changeId);
    }

    /**
     * Needs MAIN edit or approve on the Close stage. It then saves through the API layer:
     * close_details {id, description, images} plus closure_code {id} go to the change update API
     * run as userID. The result is returned in its GET form.
     */
    public JSONObject saveChangeClosureDtls(Long changeId, Long closeId, Long closeCode, String comments, Long userID, String authKey, String images[]) throws Exception {
        Long closeStgId = cmAdmin.getStageId("Close");
        Hashtable permTable = (Hashtable) getUIPermissionsForChange(null, authKey, changeId.toString(), closeStgId, userID).get("MAIN");
        Boolean isEditPermitted = (Boolean) permTable.get("edit");
        Boolean isApprPermitted = (Boolean) permTable.get("approve");
        if (!isEditPermitted && !isApprPermitted) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change-close info");
            throw new Exception("User does not have sufficient permission to add/edit change-close info");
        }

        JSONObject closePlanData = new JSONObject();
        closePlanData.put("id", closeId);
        closePlanData.put("description", comments);
        if (images != null) {
            // The images key is added only when an array is given.
            closePlanData.put("images", new JSONArray(images));
        }
        JSONObject inputData = new JSONObject();
        inputData.put("close_details", closePlanData);
        inputData.put("closure_code", new JSONObject().put("id", closeCode));
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("change", changeId, null, inputData, userID, true, false, true, false, null, false, Boolean.FALSE);
        JSONObject closeResp = apiRequest.result.getResultJSON(EntityOperation.GET);
        return closeResp;
    }

    /**
     * Reads closure data through the change GET API, as a non-login user when a key is given. It
     * flattens the data into CLOSE_ID, COMMENTS, CLOSED_ON, CLOSED_BY, CLOSED_BY_ID, NAME,
     * CLOSURE_CODE_ID and ID. A response without close_details is treated as no access (50009).
     * The latest approval decisions and a CREATEASSETS flag are added when available.
     */
    public HashMap getChangeClosureDtls(Long changeid, Long userID, String nonLoginKey) throws Exception {
        HashMap clsDetails = new HashMap();

        HashMap transObj = null;
        // Non-login calls send the user and key under a nonLogin entry so the API layer can
        // authorize by key.
        if (nonLoginKey != null) {
            transObj = new HashMap();
            HashMap nonLoginDetails = new HashMap();
            nonLoginDetails.put("user", userID);
            nonLoginDetails.put("key", nonLoginKey);
            transObj.put("nonLogin", nonLoginDetails);
        }
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change", changeid, EntityOperation.GET, null, null, Boolean.valueOf(true), transObj);
        JSONObject changeDetails = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("change");
        if (!changeDetails.has("close_details")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change-close info");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50009);
            throw sde;
        }
        JSONObject planObject = changeDetails.getJSONObject("close_details");
        clsDetails.put("CLOSE_ID", planObject.getString("id"));
        String desc = planObject.optString("description");
        // optString yields "" for a missing description, which still passes this test. Only the
        // literal text "null" skips the closure metadata below.
        if (desc != null && !desc.equals("null")) {
            clsDetails.put("COMMENTS", desc);
            // The get call throws when updated_on is absent. An explicit JSON null compares equal
            // to null, which skips the block.
            if (!planObject.get("updated_on").equals(null)) {
                JSONObject updatedOn = planObject.getJSONObject("updated_on");
                clsDetails.put("CLOSED_ON", updatedOn.getLong("value"));
            }
            if (!planObject.get("updated_by").equals(null)) {
                JSONObject updatedBy = planObject.getJSONObject("updated_by");
                clsDetails.put("CLOSED_BY", updatedBy.getString("name"));
                clsDetails.put("CLOSED_BY_ID", Long.valueOf(updatedBy.getString("id")));
            }
            JSONObject closureCode = changeDetails.optJSONObject("closure_code");
            // A missing closure_code yields null from optJSONObject and leaves NAME,
            // CLOSURE_CODE_ID and ID out of the map.
            if (closureCode != null && !closureCode.equals("null")) {
                clsDetails.put("NAME", closureCode.getString("name"));
                clsDetails.put("CLOSURE_CODE_ID", closureCode.getLong("id"));
                clsDetails.put("ID", closureCode.getLong("id"));
            }
        }
        LinkedHashMap<Long, ArrayList> appvlSummary = cmUtil.getLatestApprovalDecisionMap(changeid.toString());
        if (appvlSummary != null && appvlSummary.size() > 0) {
            clsDetails.put("APPROVALSUMMARY", appvlSummary);
        }
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        // CREATEASSETS is set only when a session user id exists, and it is true only with both
        // the Assets module and the CreateInventoryWS role.
        if (userId != null) {
            boolean createAssets = ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
            clsDetails.put("CREATEASSETS", createAssets);
        }
        logger.log(Level.FINE, "getChangeClosureDets(): closure details for given change:" + changeid + " - closure  details:" + clsDetails);
        return clsDetails;
    }

    public HashMap getAttClasses() throws Exception {
        return cmUtil.getAttClasses();
    }

    public ReadOnlyMap<Long, Boolean> getDeletedStatusListForStage(Long stageid) throws Exception {
        return cmAdmin.getDeletedStatusListForStage(stageid);
    }

    /**
     * Moves a change to a stage and status. Permission for the operation on the target stage is
     * evaluated first. Mandatory status comments are enforced from the change's template before
     * that result is used. The status is then saved and workflow actions run. The returned map
     * gains the new stage and status ids and names only when the save reported something.
     */
    public HashMap updateChangeStatusDetails(String authKey, String changeID, String stageID, String userID, String operation, String statusID, String wfID, String comments) throws Exception {
        String currentStageId = stageID;
        String nextStageId = "";
        String currentStatusId = statusID;
        String nextStatusId = "";
        // Falls back to the session user when no user id is supplied.
        if (userID == null || userID.equals("")) {
            userID = HdServiceDeskUtil.getInstance().getUserId().toString();
        }
        // The result is acted on only after the comment check, so a missing mandatory comment
        // throws 50001 even for a caller without permission.
        Boolean isUserHasPermission = isUserHasSpecificPermission(authKey, changeID, stageID, userID, operation);
        DataObject dObj = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(new Long(changeID));
        Long templateId = (Long) dObj.getRow("ChangeDetails").get("TEMPLATEID");
        Long oldStageId = (Long) dObj.getRow("ChangeDetails").get("WFSTAGEID");
        Boolean statusCommentsMandatory = isStatusCommentsMandatory(templateId);

        comments = checkStatusCommentsAndThrowExceptionIfNeeded(changeID, statusCommentsMandatory, comments);

        if (isUserHasPermission) {
            HashMap stMap = cmUtil.updateChangeStatusDetails(changeID, authKey, stageID, userID, statusID, wfID, comments);
            if (stMap.size() > 0) {
                // Compares the stage stored before the save with the requested one. For example,
                // stored stage 2 and stageID "3" mark a stage change for the workflow run.
                boolean hasStageChanged = !oldStageId.equals(Long.valueOf(stageID));
                boolean isStatusUpdate = true;
                EntityBeanObject changeBean = ChangeOldUIUtil.getInstance().executeWorkflowFromUI(Long.valueOf(changeID), null, isStatusUpdate, hasStageChanged, comments);
                JSONObject stage = changeBean.getJSONObject("stage");
                JSONObject status = changeBean.getJSONObject("status");
                stMap.put("newStageId", stage.get("id"));
                stMap.put("newStageName", stage.get("internal_name"));
                stMap.put("newStatusName", status.get("internal_name"));
                stMap.put("newStatusId", status.get("id"));
            }
            return stMap;
        } else {
            logger.log(Level.SEVERE, "User does not have sufficient permission to update the status of the change" + changeID + " ::: Stage/Status attempt to udpate: Stage:" + stageID + " Status:" + statusID);
            throw new Exception("User does not have sufficient permission to update the status of the change" + changeID + " ::: Stage/Status attempt to udpate: Stage:" +
                stageID + " Status:" + statusID);
        }
    }

    /**
     * Reads the template's "statuscomments" field characteristics. Any failure, including a
     * missing "mandatory" entry, is logged and makes the method return true, so a lookup problem
     * makes comments required rather than optional.
     */
    public boolean isStatusCommentsMandatory(Long changeTemplateid) {
        try {
            HashMap fieldChars = ChangeTemplateUtil.getInstance().getChangeTemplateFieldChar(changeTemplateid, "statuscomments");
            return ((Boolean) fieldChars.get("mandatory")).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while fetching change template field details. isStatusCommentsMandatory() returns true by default.");
            return true;
        }
    }

    /**
     * The userID argument is overwritten with the session user before delegating, so history
     * entries from both overloads are attributed to the caller's session.
     */
    public void updateChangeStageStatusHistory(String changeid, Long userID, String prevStg, String curStg, String prevSts, String curSts, String operation) throws Exception {
        userID = HdServiceDeskUtil.getInstance().getUserId();
        cmUtil.updateChangeStageStatusHistory(changeid, userID, prevStg, curStg, prevSts, curSts, operation);
    }

    public void updateChangeStageStatusHistory(Long changeid, Long userID, Long prevStgId, Long curStgId, Long prevStsId, Long curStsId, String operation) throws Exception {
        userID = HdServiceDeskUtil.getInstance().getUserId();
        cmUtil.updateChangeStageStatusHistory(changeid, userID, prevStgId, curStgId, prevStsId, curStsId, operation);
    }

    public void updateNonLoginKeyDetails(Long changeID, Long userID, String authkey) throws Exception {
        cmUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
    }

    public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String identifier) throws Exception {
        return cmUtil.getApprovedUnApprovedCntSQL(userID, identifier);
    }

    public Boolean isEmergencyWorkflow(Long wfId) throws Exception {
        return cwfUtil.isEmergencyWorkflow(wfId);
    }

    public HashMap getActionStatusForStage(Long stageid, Boolean canAppr, Boolean canEdit) throws Exception {
        return cmAdmin.getActionStatusForStage(stageid, canAppr, canEdit);
    }

    /**
     * Without a stage, the caller only needs to be associated with the change, with the key
     * checked when one is given. With a stage, view permission on that stage is required.
     */
    public LinkedHashMap getStatusCommentsForStage(String changeID, String stageID, Long userID, String nKey) throws Exception {
        if (stageID == null && !isUserAssociatedToChange(new Long(changeID), userID, nKey)) {
            throw new Exception("Access Denied");
        } else if (stageID != null && !isUserHasSpecificPermission(nKey, new Long(changeID), new Long(stageID), userID, "view")) {
            throw new Exception("Access Denied");
        }
        return cmUtil.getStatusCommentsForStage(changeID, stageID, userID);
    }

    public void updateChangeStatusComments(String changeID, String stageID, String statusID, String userID, String comments) throws Exception {
        cmUtil.updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
    }

    /**
     * Returns an empty map rather than throwing when the change module is off or the user is not
     * associated with the change.
     */
    public HashMap<String, String> getCalendarChangeDetails(Long changeId, Long userId) throws Exception {
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && isUserAssociatedToChange(changeId, userId)) {
            return cmUtil.getCalendarChangeDetails(changeId, userId);
        } else {
            return new HashMap<>();
        }
    }

    public void deleteChangeAttachment(Long attId) throws Exception {
        cmUtil.deleteChangeAttachment(attId);
    }

    /**
     * Throws a license error when the change module is disabled, instead of returning an empty
     * model.
     */
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId, String widgetName) throws Exception {
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return cmUtil.getCVModelForChart(mod, type, critTime, siteId, widgetName);
        } else {
            throw new Exception("License Error : Change module is not enabled");
        }
    }

    public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {
        return cmUtil.getCVModelForChangeTypeChart(critTime, siteId);
    }

    public HashMap getMailList(Long changeId) throws Exception {
        return cmAppvl.getMailList(changeId);
    }

    public HashMap getApprovalSentDetails(Long changeId, ArrayList list, Long userID, SDResourceBundle bnd, String authKey, Long approvalId) throws Exception {
        // Unboxed into a long, so a missing Approval stage id throws NullPointerException here.
        long approvalStageId = getStageId("Approval");
        String changeID = changeId + "";
        // MAIN view on the Approval stage is required. A refusal throws error 60013.
        Hashtable authVals = (Hashtable) getUIPermissionsForChange(null, authKey, changeID, Long.valueOf(approvalStageId), userID).get("MAIN");
        if (!(Boolean) authVals.get("view")) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to view change approval info");
            ServiceDeskException sde = new ServiceDeskException("User does not have sufficient permission to view change approval info");
            sde.setErrorCode(60013);
            throw sde;
        }
        return CMCrossQueryUtil.getInstance().getApprovalSentDetails(changeId, list, userID, bnd, approvalId);
    }

    /**
     * Only users with edit permission on the Approval stage may list recipients. A refusal throws
     * error 50010.
     */
    public ArrayList getSubmittedUserList(Long changeId, String notifyto, Long approvalLevelId, Long stageId) throws Exception {
        Long uId = HdServiceDeskUtil.getInstance().getUserId();
        if (!isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Approval").toString(), uId.toString(), "edit")) {
            ServiceDeskException sde = new ServiceDeskException("you do not have permission to do this operation");
            sde.setErrorCode(50010);
            throw sde;
        }
        return cmAppvl.getSubmittedUserList(changeId, notifyto, approvalLevelId, stageId);
    }

    public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId) throws Exception {
        return cmUtil.getUnapprovedChangesforGV(crit, siteId);
    }

    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId) throws Exception {
        // Unlike the unapproved list above, this one throws when the change module is disabled.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return cmUtil.getApprovedChangesForGV(crit, siteId);
        } else {
            throw new Exception("License error : Change module is not enabled");
        }
    }

    public static boolean isChangePreApproved(Long ctID) throws Exception {
        return cmUtil.isChangePreApproved(ctID);
    }

    public static boolean isGivenChangePreApproved(Long changeID) throws Exception {
        return cmUtil.isGivenChangePreApproved(changeID);
    }

    public ArrayList<Long> getFieldValuesAsList(String fieldName, DataObject dataObject) throws Exception {
        return cmSubmn.getFieldValuesAsList(fieldName, dataObject);
    }

    public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergencyChange) throws Exception {
        cmSubmn.updateCMDB(currentStatus, newStatus, servicesMap, assetsMap, isEmergencyChange);
    }

    public void removeApprForRemovedCABMember(Long changeId, Long userId) throws Exception {
        cmAppvl.removeApprForRemovedCABMember(changeId, userId);
    }

    public DataObject getChangeDOforWOID(String workorderId, String module) throws Exception {
        return cmPlngRvw.getChangeDOforWOID(workorderId, module);
    }

    public Long getIncidentsCount(Long changeId) throws Exception {
        return cmPlngRvw.getIncidentsCount(changeId);
    }

    public Long getIncidentsCount(Long changeId, String module) throws Exception {
        return cmPlngRvw.getIncidentsCount(changeId, module);
    }

    public Long getArcIncidentsCount(Long changeId) throws Exception {
        return cmPlngRvw.getArcIncidentsCount(changeId);
    }

    public Long getArcIncidentsCount(Long changeId, String module) throws Exception {
        return cmPlngRvw.getArcIncidentsCount(changeId, module);
    }

    public void getServicesAssetsList(Long changId, ArrayList serList, ArrayList assList) throws Exception {
        cmSubmn.getServicesAssetsList(changId, serList, assList);
    }

    public ArrayList getCABRecommendationHistory(Long changeId) throws Exception {
        return cmAppvl.getCABRecommendationHistory(changeId);
    }

    public LinkedHashMap getOldStatusDetails() throws Exception {
        return cmAdmin.getOldStatusDetails();
    }

    /**
     * Admin-only (SDAdmin). Other callers get an "AuthError" exception before anything is saved.
     */
    public void saveMigrateStatus(LinkedHashMap map) throws Exception {
        if (!serviceDeskUtil.isUserContainsRole("SDAdmin")) {
            logger.log(Level.FINE, "Migrate old status to new status: User does not have sufficient permission");
            throw new Exception("AuthError");
        }
        cmAdmin.saveMigrateStatus(map);
    }

    public JSONObject getChangeMigDummyInfo() throws Exception {
        return cmAdmin.getChangeMigDummyInfo();
    }

    public boolean isChgStatusMigNotDone() throws Exception {
        return cmAdmin.isChgStatusMigNotDone();
    }

    public String getStageDisplayName(Long stageId) throws Exception {
        return cmAdmin.getStageDisplayName(stageId);
    }

    public String getStatusDisplayName(Long statusId, boolean selectAll) throws Exception {
        return cmAdmin.getStatusDisplayName(statusId, selectAll);
    }

    public String getStageName(Long stageId, String defaultValue) throws Exception {
        return cmAdmin.getStageName(stageId, defaultValue);
    }

    public LinkedHashMap getStatusIDVsNameForGivenStage(Long stageId) throws Exception {
        return cmAdmin.getStatusIDVsNameForGivenStage(stageId);
    }

    public Long getStatusId(Long stageId, String statusName) throws Exception {
        return cmAdmin.getStatusId(stageId, statusName);
    }

    public DataObject addCAB(HashMap keyVals) throws Exception {
        return cmAdmin.addCAB(keyVals);
    }

    public DataObject updateCAB(HashMap keyVals) throws Exception {
        return cmAdmin.updateCAB(keyVals);
    }

    public HashMap<Long, LinkedHashMap> getAllCAB() throws Exception {
        return cmAdmin.getAllCAB();
    }

    public HashMap<Long, String> getAllCABMembers() throws Exception {
        return cmAdmin.getAllCABMembers();
    }

    public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception {
        return cmAdmin.getAllReasonForChangeDetails();
    }

    public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonID) throws Exception {
        return cmAdmin.getActiveReasonForChangeDetails(reasonID);
    }

    /**
     * Admin-only. Other callers get a message-less 50008 error.
     */
    public TreeMap getAllStageVsStatusDetails() throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            logger.log(Level.INFO, "User does not have sufficient privilege.");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cmAdmin.getAllStageVsStatusDetails();
    }

    public TreeMap getStageDetails() throws Exception {
        return cmAdmin.getStageDetails();
    }

    public String getDefaultWFName() throws Exception {
        return cwfUtil.getDefaultWFName();
    }

    public Long getDefaultWFID() throws Exception {
        return cwfUtil.getDefaultWFID();
    }

    public Long getDefaultWorkFlowID(String wfname) throws Exception {
        return cwfUtil.getDefaultWorkFlowID(wfname);
    }

    public String getWorkFlowName(String wId) throws Exception {
        return cwfUtil.getWorkflowName(wId);
    }

    public HashMap getStageAndStatusDetails() throws Exception {
        return cmAdmin.getStageAndStatusDetails();
    }

    public HashMap getStageAndStatusDetails(Long wfID) throws Exception {
        return cmAdmin.getStageAndStatusDetails(wfID);
    }

    public JSONObject getCategoryCMModel() {
        return cmAdmin.getCategoryCMModel();
    }

    public JSONObject getTemplateWFModel(String tId, String wId) {
        return cmTpltUtil.getTemplateWFModel(tId, wId);
    }

    public JSONObject getTemplateWFModel() {
        return getTemplateWFModel(null, null);
    }

    public JSONObject getMappedTemplateWFModel() {
        return cmAdmin.getMappedTemplateWFModel();
    }

    public ReadOnlyMap<Long, String> getAllWorkFlows() throws Exception {
        return cwfUtil.getAllWorkflows();
    }

    public ReadOnlyMap<Long, String> getActiveWorkFlows(Long wfId) throws Exception {
        return cwfUtil.getActiveWorkflows(wfId);
    }

    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        return cmTpltUtil.getAllTemplates();
    }

    public ReadOnlyMap<Long, String> getAllRiskDetails() throws Exception {
        return cmAdmin.getAllRiskDetails();
    }

    public DataObject getCategoryVsChangeManager() throws Exception {
        return cmAdmin.getCategoryVsChangeManager();
    }

    public ReadOnlyMap getMappedTemplateWF() throws Exception {
        return cmAdmin.getMappedTemplateWF();
    }

    public ReadOnlyMap getAllStageDefinition() throws Exception {
        return cmAdmin.getAllStageDefinition();
    }

    public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception {
        return cmAdmin.getActiveStageDefinition(stageID);
    }

    /**
     * Failures are logged and swallowed, so callers receive null rather than an exception and must
     * handle it.
     */
    public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception {
        try {
            return cmAdmin.getAllStageIDWithName();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
        }
        return null;
    }

    /**
     * Failures return null, like the unfiltered variant above.
     */
    public ReadOnlyMap<Long, String> getActiveStageIDWithName(Long stageID) throws Exception {
        try {
            return cmAdmin.getActiveStageIDWithName(stageID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting active stageid with name: ", e.getMessage());
        }
        return null;
    }

    public ReadOnlyMap getAllStatusDefinition() throws Exception {
        return cmAdmin.getAllStatusDefinition();
    }

    public ReadOnlyMap getActiveStatusDefinition(Long stageID) throws Exception {
        return cmAdmin.getActiveStageDefinition(stageID);
    }

    /**
     * Builds the stage-to-status JSON model. For ordinary users it filters each stage's list so
     * restricted statuses remain only with approve permission on that stage or when the status is
     * the current one. Template editing and SDChangeManager users get the unfiltered model.
     */
    public JSONObject getStageStatusModel(Long wfID, Boolean selectAll, Long curStageId, Long curStatusID, Long changeID, String submodule) throws Exception {
        Boolean isSDChgManager = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
        Boolean isApprovePerm = false;
        JSONObject stModel = cmAdmin.getStageStatusModel(wfID, selectAll, curStageId, curStatusID);
        if ((submodule != null && submodule.equalsIgnoreCase("template")) || (isSDChgManager)) {
            return stModel;
        }

        Long userID = ServiceDeskUtil.getInstance().getUserId();
        HashMap promStsMap = CMQueryUtil.getInstance().getApprovedRejectedId();
        Iterator stageIterator = promStsMap.keySet().iterator();
        while (stageIterator.hasNext()) {
            Long stageId = (Long) stageIterator.next();
            String stageIdStr = String.valueOf(stageId);
            JSONArray newStatusList = new JSONArray();
            HashMap promStatus = (HashMap) promStsMap.get(stageId);
            // With a null changeID, approve permission is never looked up and stays false. Among
            // the restricted statuses, only the current status then survives.
            if (changeID != null) {
                HashMap perm = getUIPermissionsWithoutStage(null, null, String.valueOf(changeID), stageId, userID);
                Hashtable actionPerm = (Hashtable) perm.get("MAIN");
                isApprovePerm = ((Boolean) actionPerm.get("approve"));
            }
            // Assumes the model has a list for every stage in the restricted-status map; a missing
            // one gives a null list and the loop throws.
            JSONArray statusList = (JSONArray) stModel.get(stageIdStr);
            Collection promStatusIds = promStatus.values();
            // Example: list [5,6,7], restricted {6,7}, no approve permission and current status 7
            // yields [5,7]; with approve permission all three remain.
            for (int j = 0; j < statusList.length(); j++) {
                if (!promStatusIds.contains(statusList.get(j))) {
                    newStatusList.put(statusList.get(j));
                } else if (isApprovePerm || (curStatusID != null && curStatusID.equals(statusList.get(j)))) {
                    newStatusList.put(statusList.get(j));
                }
            }
            stModel.put(stageIdStr, newStatusList);
        }
        return stModel;
    }

    /**
     * Failures are logged and turned into a null result.
     */
    public LinkedHashMap getStatusListForStage(Long stageid, Boolean selectAll, Long curStatusID, Long curStageID, String permission) throws Exception {
        try {
            return cmAdmin.getStatusListForStage(stageid, selectAll, curStatusID, curStageID, permission);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting statuslist for stage: ", e.getMessage());
        }
        return null;
    }

    public JSONObject getStatusID_NameModel() throws Exception {
        return cmAdmin.getStatusID_NameModel(null, null);
    }

    public JSONObject getStatusID_NameModel(Long curStId, Boolean selectAll) throws Exception {
        return cmAdmin.getStatusID_NameModel(curStId, selectAll);
    }

    /**
     * Admin-only; others get a message-less 50008 error.
     */
    public JSONObject getStatusToRolesModel(Long wfId) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            logger.log(Level.INFO, "User does not have sufficient privilege.");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cmAdmin.getStatusToRolesModel(wfId);
    }

    public JSONObject getRoleID_NameModel(boolean selectAll) throws Exception {
        return cmAdmin.getRoleID_NameModel(selectAll);
    }

    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception {
        return cmAdmin.getRoleIdVsInternalName();
    }

    public ReadOnlyMap<Long, String> getRoleIdVsDisplayName() throws Exception {
        return cmAdmin.getRoleIdVsDisplayName();
    }

    public JSONObject getRoleID_InternalNameModel() throws Exception {
        return cmAdmin.getRoleID_InternalNameModel();
    }

    public String getRoleInternalName(Long roleId) throws Exception {
        return cmAdmin.getRoleInternalName(roleId);
    }

    public String getRoleDisplayName(Long roleId) throws Exception {
        return cmAdmin.getRoleDisplayName(roleId);
    }

    public Long getRoleID(String internalName) throws Exception {
        return cmAdmin.getRoleID(internalName);
    }

    public ReadOnlyMap<String, String> getNotificationTemplateInfo(Long notifyid) throws Exception {
        return cmAdmin.getNotificationTemplateInfo(notifyid);
    }

    /**
     * For change roles, this rejects three things: approve on the Approval stage for roles other
     * than ChangeApprover or ChangeManager, a CAB role without view on the Approval stage, and any
     * approve or edit grant for SDSharedRole. A usertype other than ALL, TECH, COTECH or SUPGRP is
     * invalid unless the role is ChangeManager. Both failures raise error 50011, and other modules
     * pass straight through.
     */
    public HashMap editCommonListValues(HashMap detailsMap) throws Exception {
        String module = (String) detailsMap.get("module");
        boolean isAllowed = true;
        boolean isValid = true;
        if (module != null && module.equals("changeroles")) {
            String approveid = (String) detailsMap.get("approve_id");
            String approvalStageId = getStageId("Approval").toString();
            Long roleId = new Long((String) detailsMap.get("id"));
            String internalRoleName = ChangeAdminUtil.getInstance().getRoleInternalName(roleId);
            String userType = detailsMap.get("usertype") != null ? detailsMap.get("usertype").toString() : null;
            // approve_id is a string searched for the Approval stage id with indexOf. For example,
            // "4,7" contains Approval stage 4, which blocks a role that is neither approver nor
            // manager.
            if (approveid != null && approveid.indexOf(approvalStageId) != -1 && !internalRoleName.equals("ChangeApprover") && !internalRoleName.equals("ChangeManager")) {
                isAllowed = false;
            }
            if (internalRoleName.equals("CAB")) {
                String viewid = (String) detailsMap.get("view_id");
                if (viewid == null || viewid.indexOf(approvalStageId) == -1) {
                    isAllowed = false;
                }
            }
            if (internalRoleName.equals("SDSharedRole")) {
                String sharedRole_approvePerm = detailsMap.containsKey("approve_id") ? (String) detailsMap.get("approve_id") : "";
                String sharedRole_editPerm = detailsMap.containsKey("edit_id") ? (String) detailsMap.get("edit_id") : "";
                // A shared role may keep only view grants. Any non-empty approve_id or edit_id is
                // refused.
                if (!"".equals(sharedRole_approvePerm) || !"".equals(sharedRole_editPerm)) {
                    isAllowed = false;
                }
            }
            if(!"ALL".equals(userType) && !"TECH".equals(userType) && !internalRoleName.equals("ChangeManager") && !"COTECH".equals(userType) && !"SUPGRP".equals(userType)){
                isValid = false;
            }
        }
        if (!isAllowed) {
            ServiceDeskException sde = new ServiceDeskException("Approval/Edit permission couldn't be added to the role. Error Code-50011");
            sde.setErrorCode(50011);
            throw sde;
        }
        if(!isValid){
             ServiceDeskException sde = new ServiceDeskException("Invalid Change role specifications provided,hence the role couldn't be saved. Error Code-50011");
            sde.setErrorCode(50011);
            throw sde;
        }
        return ChangeAdminUtil.getInstance().editCommonListValues(detailsMap);
    }

    /**
     * For new change roles, approve on the Approval stage is never allowed, the SDCM user type is
     * refused, and usertype must be ALL, TECH, COTECH or SUPGRP. The helper's result is returned
     * as a string.
     */
    public String addCommonListValues(HashMap detailsMap) throws Exception {
        String module = (String) detailsMap.get("module");
        boolean isAllowed = true;
        boolean isValid = true;
        if (module != null && module.equals("changeroles")) {
            String userType = (String) detailsMap.get("usertype");
            String approveid = (String) detailsMap.get("approve_id");
            String approvalStageId = getStageId("Approval").toString();
            if (approveid != null && approveid.indexOf(approvalStageId) != -1) {
                isAllowed = false;
            }
            if ("SDCM".equals(userType)) {
                isAllowed = false;
            }
            if(!"ALL".equals(userType) && !"TECH".equals(userType) && !"COTECH".equals(userType) && !"SUPGRP".equals(userType)){
                isValid = false;
            }
        }
        if (!isAllowed) {
           ServiceDeskException sde = new ServiceDeskException("Role cannot be created with specified privileges. Error Code-50011");
            sde.setErrorCode(50011);
            throw sde;
        }
        if(!isValid){
            ServiceDeskException sde = new ServiceDeskException("Invalid Change role specifications provided,hence the role couldn't be saved. Error Code-50011");
            sde.setErrorCode(50011);
            throw sde;
        }
        return ChangeAdminUtil.getInstance().addCommonListValues(detailsMap).toString();
    }

    /**
     * Admin-only; others get a message-less 50008 error.
     */
    public ReadOnlyMap<String, String> getDefaultTemplateContent() throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            logger.log(Level.INFO, "User not permitted to perform this");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cmAdmin.getDefaultTemplateContent();
    }

    public Row getInfoForCommonList(String id, String tablename) throws Exception {
        if (!serviceDeskUtil.isUserContainsRole("SDAdmin")) {
            logger.log(Level.FINE, "Common List edit: User does not have sufficient permission");
            throw new Exception("AuthError");
        }
        return cmAdmin.getInfoForCommonList(id, tablename);
    }

    public Long getStageId(String stageName) throws Exception {
        return cmAdmin.getStageId(stageName);
    }

    public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception {
        return cmAdmin.getPermissionEnabledForRoles(roleid);
    }

    public TreeMap getProminentStatusListForStage(Long stageid) throws Exception {
        return cmAdmin.getProminentStatusListForStage(stageid);
    }

    public HashMap<Long, String> getAllChangeRoles(boolean selectAll) throws Exception {
        return getAllChangeRoles(selectAll, null);
    }

    public HashMap<Long, String> getAllChangeRoles(boolean selectAll, HashMap activeIds) throws Exception {
        HashMap map = cmAdmin.getAllChangeRoles(selectAll, activeIds);
        return map;
    }

    public HashMap<Long, ArrayList> getAllChangeRolesWithType(Long tempId, boolean selectAll, HashMap<Long, ArrayList> activeIds) throws Exception {
        return cmAdmin.getAllChangeRolesWithType(tempId, selectAll, activeIds);
    }

    public ReadOnlyMap<Long, String> getChange_AllClosureCodeDef() throws Exception {
        return cmAdmin.getChange_AllClosureCodeDef();
    }

    public ReadOnlyMap<Long, String> getChange_ActiveClosureCodeDef(Long closeId) throws Exception {
        return cmAdmin.getChange_ActiveClosureCodeDef(closeId);
    }

    public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception {
        return cmAdmin.getRoleVsStagePermissionModel(stageid);
    }

    public HashMap<String, HashMap> getChangeTypeWithColorCode() throws Exception {
        return cmAdmin.getChangeTypeWithColorCode();
    }

    public JSONObject getCloseMandFields(Long changeId, Long currentStage, boolean hasStageJump, Long nextStatus) throws Exception {
        return cmUtil.getCloseMandFields(changeId, currentStage, hasStageJump, nextStatus);
    }

    /**
     * Passes null as the third argument, so all closure rules for the template are requested.
     */
    public JSONObject getAllCloseMandFields(Long changeId, Long templateID) throws Exception {
        return cmAdmin.getCloseMandFields(changeId, templateID, null);
    }
    
    public JSONArray getClosureRulesStageWise() throws Exception {
    	return cmAdmin.getClosureRulesStageWise();
    }

    /**
     * Only SDAdmin may change closure rules. Others get a plain "Auth error" exception.
     */
    public void updateCloseMandFields(JSONObject closureFields) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            logger.log(Level.INFO, "Change closure mandatory rules can be updated only by SDAdmin");
            throw new Exception("Auth error");
        }
        cmAdmin.updateCloseMandFields(closureFields);
    }

    public void updateUDFFieldsInChgClosureRules(DataObject udfFieldsDO) throws Exception {
        cmAdmin.updateUDFFieldsInChgClosureRules(udfFieldsDO);
    }

    public void deleteCAB(String[] cabIds) throws Exception {
        cmAdmin.deleteCAB(cabIds);
    }


    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception{
    	return cmAdmin.deleteColorCodeConfiguration(configType,configIds);
    }
    
    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
    	return cmAdmin.addColorCodeConfiguration(configType,requestMap);
    }
    
    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
    	return cmAdmin.updateColorCodeConfiguration(configType,requestMap);
    }
    
    public static ReadOnlyMap getAllChangeTypeDefinition() throws Exception {
        return cmAdmin.getAllChangeTypeDefinition();
    }

    public static ReadOnlyMap getActiveChangeTypeDefinition(Long typeID) throws Exception {
        return cmAdmin.getActiveChangeTypeDefinition(typeID);
    }

    /**
     * Returns false for any null argument instead of throwing. Otherwise it delegates with string
     * ids and no preloaded row.
     */
    public Boolean isUserHasSpecificPermission(String authkey, Long changeid, Long stageid, Long userid, String operation) throws Exception {
        if (changeid == null || stageid == null || userid == null || operation == null) {
            return false;
        }
        return isUserHasSpecificPermission(authkey, changeid.toString(), stageid.toString(), userid.toString(), operation,null);
    }

    public Boolean isUserHasSpecificPermission(String authkey, String changeid, String stageid, String userid, String operation) throws Exception {
        return isUserHasSpecificPermission(authkey, changeid, stageid, userid, operation,null);
    }

    /**
     * Core single-operation check. The change id must lie in the portal's allowed range (50013).
     * Trashed changes fail unless the operation is view with ViewChanges, and the system user
     * passes everything. With no session but a key, the key must match and the user's change roles
     * decide. Otherwise the site restriction must pass, then change-role or global-role permission
     * grants access.
     */
    public Boolean isUserHasSpecificPermission(String authkey, String changeid, String stageid, String userid, String operation, DataObject singleDO) throws Exception {
        if(!isIdInPortalRange(new Long(changeid))) {
            ServiceDeskException sde = new ServiceDeskException("Change Id is not in the portal's range");
            sde.setErrorCode(50013);
            throw sde;
        }
        try {
            // Trashed changes are visible only to users with the ViewChanges role
            if (!(operation.equalsIgnoreCase("view") && serviceDeskUtil.isUserContainsRole("ViewChanges")) && isTrashedChange(new Long(changeid))) {
                return false;
            }
            Boolean operationPermitted = false, sysRolePermitted;
            // A null userid leaves useridL at 0 for the system-user comparison.
            Long useridL = 0L;
            if (userid != null) {
                useridL = new Long(userid);
            }
            Long systemID = ServiceDeskUtil.getInstance().getSystemUser();
            if (useridL != null && systemID.longValue() == useridL.longValue()) {
                return true;
            }
            ArrayList roleID;
            roleID = getChangeRoleIDsOfUser(userid, changeid);
            logger.log(Level.FINE, "isUserHasSpecificPermission(): userid:" + userid + " changeid:" + changeid + " authkey given:" + (authkey != null) + "stageid:" + stageid + " operation:" + operation + "roleId:" + roleID);
            // Key mode applies only when there is no session credential and a real key, one that
            // is not null and not the text "null".
            if ((AuthUtil.getUserCredential() == null) && (authkey != null && !authkey.equals("null"))) {
                Boolean keywithuserid;
                // A key user must hold at least one role on the change. Global roles are not
                // consulted in this mode.
                if (roleID == null || roleID.size() <= 0) {
                    throw new RuntimeException("You don't have permission in this change");
                }
                keywithuserid = checkKeyWithUserid(authkey, userid, changeid);
                logger.log(Level.FINE, "isUserHasSpecificPermission():NonLoginmode: keywithuserid" + keywithuserid);
                if (keywithuserid) {
                    operationPermitted = checkOperationForUser(roleID, stageid, operation);
                    logger.log(Level.FINE, "isUserHasSpecificPermission():NonLoginmode: operationPermitted" + operationPermitted);
                    if (operationPermitted) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    throw new RuntimeException("Key not matched with userid");
                }
            }

            // A failed site check is raised as error 50009 rather than returned as false, so
            // callers see a site mismatch as an exception.
            Boolean siteRestriction = ProblemAndChangeUtil.getInstance().checkSiteRestriction("ChangeDetails", new Long(Long.parseLong(changeid)), (new Long(userid)), singleDO);
            logger.log(Level.FINE, "isUserHasSpecificPermission(): siteRestriction" + siteRestriction);
            if (siteRestriction == false) {
                ServiceDeskException sde = new ServiceDeskException("you do not have permission to view this site's change");
                sde.setErrorCode(50009);
                throw sde;
            }

            // A null role list throws, whereas an empty list falls through to the global-role test
            // below.
            if (roleID == null) {
                throw new RuntimeException("you do not have permission in this change");
            }

            operationPermitted = checkOperationForUser(roleID, stageid, operation);
            sysRolePermitted = applySystemRole(useridL, operation);
            logger.log(Level.FINE, "isUserHasSpecificPermission(): operationPermitted" + operationPermitted + " sysRolePermitted: " + sysRolePermitted);
            // Either source is enough. For example, edit with no editing change role but the
            // ModifyChanges role returns true.
            if (sysRolePermitted || operationPermitted) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Clears the cached change details from the thread on every exit, including
            // exceptions, so later reads in the same request reload them.
            ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
        }
    }
    /**
     * Accepts ids inside any inclusive [start, end] pair of the allowed-range map. For example,
     * 1000→1999 admits 1000 and 1999 but not 2000. An empty map rejects every id.
     */
    public boolean isIdInPortalRange(Long id) throws Exception{
        boolean isAllowed = false;
        Map<Long, Long> portalRange = MDHSettings.getInstance().getAllowedRange();
        for (Long start : portalRange.keySet()) {
            Long end = portalRange.get(start);
                if (id>= start && id <= end){
                    isAllowed = true;
                break;
                }
            }
        return isAllowed;
    }

    public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject dObj, String authkey, String changeid, Long stagePosId, Long userid) throws Exception {
        EntityBeanObject newBean = null;
        return getUIPermissionsForChange(newBean, dObj, authkey, changeid, stagePosId, userid);
    }

    /**
     * Turns raw flags into MAIN and ACTION tables. With no workflow, both copy the raw flags. With
     * a workflow, a requested stage before the current one is view-only in both, a later stage
     * keeps raw flags in MAIN but ACTION is view-only, and the current stage keeps raw flags in
     * both. Key users then lose MAIN edit except on Approval and Close.
     */
    public HashMap<String, Hashtable> getUIPermissionsForChange(JSONObject newBean, DataObject dObj, String authkey, String changeid, Long stagePosId, Long userid) throws Exception {
        Long id = new Long(changeid);
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            throw new Exception("License Error : Change module is not enabled");
        }
        // The change row is loaded only when neither a bean nor a DataObject was supplied, so API
        // callers passing a bean avoid a database read here.
        if(newBean==null && dObj==null){
            dObj = getChangeDetailsTable(id);
        }
        logger.log(Level.FINE, "getUIPermissionsForChange(): authKey given:" + (authkey != null) + " changeid:" + changeid + " stagePosId:" + stagePosId + " userid:" + userid);
        String userIdStr = null;
        if (userid != null) {
            userIdStr = userid.toString();
        }
        Hashtable<String, Boolean> uiPerms = getPermissionsForChange(newBean,dObj, authkey, changeid.toString(), stagePosId.toString(), userIdStr);
        logger.log(Level.FINE, "getUIPermissionsForChange():" + uiPerms);
        Long wfID = null, curStgPosId = null;
        if(dObj!=null){
            Row row = dObj.getRow("ChangeDetails");
            wfID = (Long) row.get("WFID");
            curStgPosId = (Long) row.get("WFSTAGEID");
        }else{
            // optLong on a present workflow object yields 0 for a missing id, so wfID can be 0
            // rather than null and the stage comparison below runs.
            wfID = newBean.optJSONObject("workflow")!=null?newBean.optJSONObject("workflow").optLong("id"):null;
            APIRequest apiRequest = APIContext.getAPIRequest();
            EntityBeanObject oldBean = null;
            if (apiRequest.entity.getName().equals("change")){
                AuthInfo authInfo = apiRequest.authInfo;
                oldBean = authInfo != null ? authInfo.oldBean : null;
            }
            // Uses the request's pre-update bean when the API entity is a change, so a stage move
            // inside the same request is compared against the stored stage.
            curStgPosId = oldBean==null?newBean.optJSONObject("stage").optLong("id"):oldBean.optJSONObject("stage").optLong("id");
        }
        HashMap<String, Hashtable> uiSetPerms = new HashMap<String, Hashtable>(2);

        if (wfID == null) {

            Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
            mainVals.put("view", uiPerms.get("view"));
            mainVals.put("edit", uiPerms.get("edit"));
            mainVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("MAIN", mainVals);

            Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
            actionVals.put("view", uiPerms.get("view"));
            actionVals.put("edit", uiPerms.get("edit"));
            actionVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("ACTION", actionVals);

            // Applied only when there is no session credential and both the user id and the key
            // are present.
            if ((AuthUtil.getUserCredential() == null) && (userid != null && authkey != null)) {
                setPermissionsForNonLoginUsers(uiSetPerms, stagePosId);
            }

            logger.log(Level.FINE, "getUIPermissionsForChange(): NO Workflow: permissions set:" + uiSetPerms);
            return uiSetPerms;
        }


        logger.log(Level.FINE, "getUIPermissionsForChange(): stagePosId:" + stagePosId + " curStgPosId:" + curStgPosId);
        // Stage ids are compared numerically. For example, with current stage 3, requested stage 2
        // gives view only, 4 keeps MAIN edit/approve but makes ACTION view-only, and 3 gives the
        // full flags.
        if ((new Long(stagePosId.longValue())).compareTo(curStgPosId) < 0) {

            Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
            mainVals.put("view", uiPerms.get("view"));
            mainVals.put("edit", false);
            mainVals.put("approve", false);
            uiSetPerms.put("MAIN", mainVals);

            Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
            actionVals.put("view", uiPerms.get("view"));
            actionVals.put("edit", false);
            actionVals.put("approve", false);
            uiSetPerms.put("ACTION", actionVals);

        } else if ((new Long(stagePosId.longValue())).compareTo(curStgPosId) > 0) {

            Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
            mainVals.put("view", uiPerms.get("view"));
            mainVals.put("edit", uiPerms.get("edit"));
            mainVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("MAIN", mainVals);

            Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
            actionVals.put("view", uiPerms.get("view"));
            actionVals.put("edit", false);
            actionVals.put("approve", false);
            uiSetPerms.put("ACTION", actionVals);

        } else if ((new Long(stagePosId.longValue())).compareTo(curStgPosId) == 0) {

            Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
            mainVals.put("view", uiPerms.get("view"));
            mainVals.put("edit", uiPerms.get("edit"));
            mainVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("MAIN", mainVals);

            Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
            actionVals.put("view", uiPerms.get("view"));
            actionVals.put("edit", uiPerms.get("edit"));
            actionVals.put("approve", uiPerms.get("approve"));
            uiSetPerms.put("ACTION", actionVals);
        }
        if ((AuthUtil.getUserCredential() == null) && (userid != null && authkey != null)) {
            setPermissionsForNonLoginUsers(uiSetPerms, stagePosId);
        }
        logger.log(Level.FINE, "getUIPermissionsForChange(): Permissions set:" + uiSetPerms);
        return uiSetPerms;
    }

    /**
     * Gives the same MAIN/ACTION shape but always copies the raw flags, whatever the change's
     * current stage. The dObj argument is replaced by a freshly loaded row, and userid must be
     * non-null.
     */
    public HashMap<String, Hashtable> getUIPermissionsWithoutStage(DataObject dObj, String authkey, String changeid, Long stagePosId, Long userid) throws Exception {
        Long id = new Long(changeid);
        dObj = getChangeDetailsTable(id);
        logger.log(Level.FINE, " getUIPermissionsWithoutStage(): changeid:" + changeid + " authKey given:" + (authkey != null) + " stagePosId:" + stagePosId + " userid:" + userid);
        EntityBeanObject newBean = null;
        Hashtable<String, Boolean> uiPerms = getPermissionsForChange(newBean,dObj, authkey, changeid.toString(), stagePosId.toString(), userid.toString());
        HashMap<String, Hashtable> uiSetPerms = new HashMap<String, Hashtable>(2);
        Hashtable<String, Boolean> mainVals = new Hashtable<String, Boolean>();
        mainVals.put("view", uiPerms.get("view"));
        mainVals.put("edit", uiPerms.get("edit"));
        mainVals.put("approve", uiPerms.get("approve"));
        uiSetPerms.put("MAIN", mainVals);

        Hashtable<String, Boolean> actionVals = new Hashtable<String, Boolean>();
        actionVals.put("view", uiPerms.get("view"));
        actionVals.put("edit", uiPerms.get("edit"));
        actionVals.put("approve", uiPerms.get("approve"));
        uiSetPerms.put("ACTION", actionVals);
        if ((AuthUtil.getUserCredential() == null) && (userid != null && authkey != null)) {
            setPermissionsForNonLoginUsers(uiSetPerms, stagePosId);
        }
        logger.log(Level.FINE, " getUIPermissionsWithoutStage(): Permissions returning: " + uiSetPerms);
        return uiSetPerms;
    }

    /**
     * Returns the OR of the named permission over the user's change roles in the stage's role
     * model; once true, it is not overwritten. Roles absent from the model and operations other
     * than view, edit or approve leave it false.
     */
    private Boolean checkOperationForUser(ArrayList roleArr, String stageid, String operation) throws Exception {
        logger.log(Level.FINE, " checkOperationForUser(): roleArr:" + roleArr + " stageid:" + stageid + " operation:" + operation);
        Boolean operationVal = false;
        JSONObject roleModel = getRoleVsStagePermissionModel(stageid);
        logger.log(Level.FINE, " checkOperationForUser(): rolemodel" + roleModel);
        String roleid;
        for (int i = 0; i < roleArr.size(); i++) {
            roleid = roleArr.get(i).toString();
            if (roleModel.has(roleid)) {
                JSONObject model = (JSONObject) roleModel.get(roleid);
                if (operation.equals("view") && !operationVal) {
                    operationVal = (Boolean) model.get("viewPermission");
                } else if (operation.equals("edit") && !operationVal) {
                    operationVal = (Boolean) model.get("editPermission");
                } else if (operation.equals("approve") && !operationVal) {
                    operationVal = (Boolean) model.get("approvePermission");
                }
            }
        }
        logger.log(Level.FINE, " checkOperationForUser(): returning operationval:" + operationVal);
        return operationVal;
    }

    /**
     * Maps operations to global roles: view to ViewChanges, edit to ModifyChanges, approve to
     * SDChangeManager. Any other operation is refused.
     */
    private Boolean applySystemRole(Long userid, String operation) throws Exception {
        Boolean granted = false;
        if (operation.equals("view")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
        } else if (operation.equals("edit")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges");
        } else if (operation.equals("approve")) {
            granted = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
        }
        return granted;
    }

    /**
     * Key users may edit only on the Approval and Close stages. Elsewhere MAIN edit is forced to
     * false, while ACTION is left as it was.
     */
    private void setPermissionsForNonLoginUsers(HashMap<String, Hashtable> uiSetPerms, Long stagePosId) throws Exception {
        logger.log(Level.INFO, "setPermissionsForNonLoginUsers (): Passed Permisions" + uiSetPerms + "Stage" + stagePosId);
        if (!(getStageId("Approval").equals(stagePosId)) && !(getStageId("Close").equals(stagePosId))) {
            Hashtable<String, Boolean> mainVals = uiSetPerms.get("MAIN");
            mainVals.put("edit", false);
        }
        logger.log(Level.INFO, "setPermissionsForNonLoginUsers ():Altered  Permisions" + uiSetPerms + "Stage" + stagePosId);

    }

    /**
     * Computes raw view, edit and approve for one stage, with the system user granted all three.
     * In key mode the key must match and only change roles count. In login mode the site check, or
     * association when a bean is given, must pass, and change-role permission is then ORed with
     * the global roles. Finally, Close-stage edit on a Completed change is kept only for super
     * users, and trashed changes lose edit and approve.
     */
    private Hashtable<String, Boolean> getPermissionsForChange(JSONObject newBean, DataObject dObj, String authkey, String changeid, String stageid, String userid) throws Exception {
        try {
            logger.log(Level.FINE, "getPermissionsForChange(): changeid" + changeid + " stageid:" + stageid + " userid:" + userid + " authkey given:" + (authkey != null));
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                throw new Exception("License Error : Change module is not enabled");
            }
            Long useridL = null;
            if (userid != null) {
                useridL = new Long(userid);
            }

            Hashtable<String, Boolean> ht = new Hashtable<String, Boolean>();
            if (ServiceDeskUtil.getInstance().getSystemUser().equals(useridL)) {
                ht.put("view", true);
                ht.put("edit", true);
                ht.put("approve", true);
                return ht;
            }
            ArrayList roleID;
            Boolean permitToView = Boolean.FALSE, permitToEdit = Boolean.FALSE, permitToApprove = Boolean.FALSE, viewChange, editChange, approveChange;
            Hashtable chRole;
            roleID = getChangeRoleIDsOfUser(userid, changeid);
            logger.log(Level.FINE, "getPermissionsForChange(): userid" + userid + " RoleIds of user" + roleID);
            if ((AuthUtil.getUserCredential() == null) && (authkey != null && !authkey.equals("null"))) {
                Boolean keywithuserid;
                // Key users without any role on the change are refused with a runtime exception,
                // as are keys not matching the user.
                if (roleID != null && roleID.size() > 0) {
                    keywithuserid = checkKeyWithUserid(authkey, userid, changeid);
                    logger.log(Level.FINE, "getPermissionsForChange(): userid " + userid + " keywithuserid:" + keywithuserid);
                    if (keywithuserid) {
                        chRole = checkChangePermissions(roleID, stageid);
                        logger.log(Level.FINE, "getPermissionsForChange():NonLoginMode:: userid" + userid + " permissions chRole" + chRole);

                        permitToView = (Boolean) chRole.get("view");
                        permitToEdit = (Boolean) chRole.get("edit");
                        permitToApprove = (Boolean) chRole.get("approve");
                    } else {
                        throw new RuntimeException("Key not matched with userid");
                    }
                } else {
                    throw new RuntimeException("You don't have permission in this change");
                }
            } else {
                Boolean siteRestriction;
                Long userID = null;
                // A user id goes to the site check only when the thread-local marks the approval
                // as coming from one of the two flagged approval channels; otherwise null is
                // passed.
                if (userid != null && ((MDHThreadLocal.getAdditionalInfo("isApprovalFromBot") != null && (Boolean) MDHThreadLocal.getAdditionalInfo("isApprovalFromBot"))
                        || MDHThreadLocal.getAdditionalInfo("isApprovalFromZia") != null)) {
                    userID = Long.parseLong(userid);
                }
                if(newBean==null){
                    siteRestriction = ProblemAndChangeUtil.getInstance().checkSiteRestriction("ChangeDetails", new Long(Long.parseLong(changeid)), userID, dObj);
                } else {
                    siteRestriction = isUserAssociatedToChange(new Long(changeid), useridL);
                }
                logger.log(Level.FINE, " getPermissionsforchange(): siteRestriction" + siteRestriction);
                if (siteRestriction == false) {
                    throw new RuntimeException("you do not have permission to view this site's change");
                }
                if (roleID == null) {
                    throw new RuntimeException("you do not have permission in this change");
                }

                chRole = checkChangePermissions(roleID, stageid);
                logger.log(Level.FINE, " getPermissionsforchange(): userid " + userid + " permissions:" + chRole);

                permitToView = (Boolean) chRole.get("view");
                permitToEdit = (Boolean) chRole.get("edit");
                permitToApprove = (Boolean) chRole.get("approve");

                viewChange = ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
                editChange = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges");
                approveChange = ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
                logger.log(Level.FINE, " getPermissionsforchange(): userid " + userid + "overall viewchange:" + viewChange + " overall editchange:" + editChange);
                // These three blocks OR each role result with its global role. For example, no
                // view role on the stage but the ViewChanges role gives view true.
                if ((!viewChange) && !(permitToView)) {
                    permitToView = false;
                } else {
                    permitToView = true;
                }
                if ((!(editChange)) && (!permitToEdit)) {
                    permitToEdit = false;
                } else {
                    permitToEdit = true;
                }
                if ((!(approveChange)) && (!permitToApprove)) {
                    permitToApprove = false;
                } else {
                    permitToApprove = true;
                }
            }

            ht.put("view", permitToView);

            Long statusId = null;
            if (newBean == null) {
                Row changeRow = dObj.getRow("ChangeDetails");
                statusId = (Long) changeRow.get("WFSTATUSID");
            } else {
                statusId = newBean.optJSONObject("status")!=null?newBean.optJSONObject("status").optLong("id"):null;
            }

            Long closeStgId = cmAdmin.getStageId("Close");
            Long clsComID = cmAdmin.getStatusId(closeStgId, "Completed");
            // A change that is Completed in the Close stage is frozen for editing on that stage
            // except for super users; other stages keep the computed edit flag.
            if (stageid.equalsIgnoreCase(closeStgId.toString()) && (statusId.equals(clsComID))) {
                if (isSuperUser(userid, changeid)) {
                    ht.put("edit", true);
                } else {
                    ht.put("edit", false);
                }
            } else {
                ht.put("edit", permitToEdit);
            }
            ht.put("approve", permitToApprove);
            if (isTrashedChange(newBean, dObj)) {
                ht.put("edit", false);
                ht.put("approve", false);
            }
            logger.log(Level.FINE, " getPermissionsforchange(): userid:" + userid + " Final permissions set:" + ht);
            return ht;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Loads the change row and applies the DELETEDTIME test below.
     */
    public boolean isTrashedChange(Long changeId) throws Exception {
        DataObject dataObject = getChangeDetailsTable(changeId);
        return isTrashedChange(null, dataObject);
    }

    /**
     * A bean is trashed when deleted_time is present and not JSON null. A DataObject is trashed
     * when ChangeDetails has a non-null DELETEDTIME. With neither available, the change counts as
     * not trashed.
     */
    public boolean isTrashedChange(JSONObject newBean, DataObject dObj) throws Exception {
        if(newBean!=null && !newBean.isNull("deleted_time")){
            return true;
        }
        if(dObj!=null && dObj.containsTable("ChangeDetails")){
            Object delTime =dObj.getFirstValue("ChangeDetails", "DELETEDTIME");
            return delTime!=null;
        }
        return false;
    }

    public Boolean checkKeyWithUserid(String authkey, String userid, String changeid) throws Exception {
        return cmAdmin.checkKeyWithUserid(authkey, userid, changeid);
    }

    public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception {
        return cmAdmin.getUserKeyForGivenChange(userId, changeId);
    }

    /**
     * Static, so it needs getInstance to have set cmSubmn first.
     */
    public static ArrayList getChangeRoleIDsOfUser(String userid, String changeid) throws Exception {
        return cmSubmn.getChangeRoleIDsOfUser(userid, changeid);
    }

    /**
     * Like checkOperationForUser, but all three flags are computed at once, each ORed across the
     * roles. For example, role A with view only and role B with edit only yield view and edit
     * true, approve false.
     */
    private Hashtable checkChangePermissions(ArrayList roleArr, String stageid) throws Exception {
        Boolean view = false, edit = false, approve = false;
        Hashtable ht = new Hashtable();
        String roleid;
        JSONObject roleModel = getRoleVsStagePermissionModel(stageid);
        logger.log(Level.FINE, " checkChangePermissions(): roleModel " + roleModel);
        for (int i = 0; i < roleArr.size(); i++) {
            roleid = roleArr.get(i).toString();
            if (roleModel.has(roleid)) {
                JSONObject model = (JSONObject) roleModel.get(roleid);
                if (!view) {
                    view = (Boolean) model.get("viewPermission");
                }
                if (!edit) {
                    edit = (Boolean) model.get("editPermission");
                }
                if (!approve) {
                    approve = (Boolean) model.get("approvePermission");
                }
            }
        }
        ht.put("view", view);
        ht.put("edit", edit);
        ht.put("approve", approve);
        logger.log(Level.FINE, " checkChangePermissions(): permissions set:" + ht);

        return ht;
    }

    public String getWFName(Long wfId) throws Exception {
        return cwfUtil.getWorkflowName(wfId.toString());
    }

    /**
     * Clears the attachments cached on this thread before adding, so later reads in the same
     * request include the new file.
     */
    public void addAttachments(String fileName, String size, String moduleName, Long userID, Long modId, long time, String description, String operation, String subModule) throws Exception {
        cmUtil.resetChangeAttachmentsInThreadLocal();
        AttachmentUtil.getInstance().addAttachmentsWithHistory(fileName, size, moduleName, userID, modId, time, description, operation, subModule);
    }

    public void updateAssetDetails(DataObject dataObject, String values[], Long changeId, List<Long> currentAssetList, List<Long> newAssetList)
            throws Exception {
        cmSubmn.updateAssetDetails(dataObject, values, changeId, currentAssetList, newAssetList);
    }

    public boolean updateServiceDetails(DataObject dataObject, String values[], Long changeId, List<Long> currentSerList, List<Long> newSerList) throws Exception {
        return cmSubmn.updateServiceDetails(dataObject, values, changeId, currentSerList, newSerList);
    }

    public boolean isPreApprovalReset(String prevId, String ctID) throws Exception {
        return cmSubmn.isPreApprovalReset(prevId, ctID);
    }

    public ReadOnlyMap getAllStatusIdWithName() throws Exception {
        return cmAdmin.getAllStatusIdWithName();
    }

    public HashMap<String, String> composeGeneralNotificationMail(String module, String notifType, Long chgIdNotif, Long userID) throws Exception {
        return pcUtil.composeNotificationMail(module, notifType, chgIdNotif, userID);
    }

    public void inlineUpdateOnBasicFields(Long itemId, String module, String field, HashMap<String, Object> fieldValue) throws Exception {
        pcUtil.inlineUpdateOnBasicFields(itemId, module, field, fieldValue);
    }

    /**
     * Returns an empty map rather than failing when the change module is disabled.
     */
    public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception {
        if (serviceDeskUtil.isModuleEnabled("ChangeModule")) {
            return cmUtil.getChangeCountForTech(techId, startTime, endTime);
        } else {
            return new HashMap<>();
        }
    }

    public Boolean isPre9Setup() throws Exception {
        return cmAdmin.isPre9Setup();
    }

    public Boolean isMigrateStatusEnabled() throws Exception {
        return cmAdmin.isMigrateStatusEnabled();
    }

    /**
     * Admin-only; others get "AuthError".
     */
    public String saveNewStatusForOldStatus(String newStageId, String newStatusName) throws Exception {
        if (!serviceDeskUtil.isUserContainsRole("SDAdmin")) {
            logger.log(Level.FINE, "New status for old change status: User does not have sufficient permission");
            throw new Exception("AuthError");
        }
        return cmAdmin.saveNewStatusForOldStatus(newStageId, newStatusName);
    }

    /**
     * Needs MAIN edit on the given stage for the session user before the spot edit is saved.
     */
    public void saveDTSpotEdit(Long changeId, Long dtId, Long modifiedDate, String field, String stage) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Hashtable permTable = (Hashtable) getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId(stage), userId).get("MAIN");
        Boolean isEditPermitted = (Boolean) permTable.get("edit");
        if (!isEditPermitted) {
            logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
            throw new Exception("User does not have sufficient permission to add/edit change planning info");
        }
        cmAdmin.saveDTSpotEdit(changeId, dtId, modifiedDate, field);
    }

    /**
     * Requires association with the change, with the key checked when one is given.
     */
    public LinkedHashMap getLatestApprovalDecisionMap(String changeId, Long userID, String nonLoginKey) throws Exception {
        if (!isUserAssociatedToChange(new Long(changeId), userID, nonLoginKey)) {
            throw new Exception("Access Denied");
        }
        return cmUtil.getLatestApprovalDecisionMap(changeId);
    }

    public HashMap getTrimmedChangeDetails(Long changeid) throws Exception {
        return cmUtil.getTrimmedChangeDetails(changeid);
    }

    /**
     * True when the user has Submission MAIN edit or passes toAllowGlobalEdit. Both are evaluated
     * before the result is combined.
     */
    public Boolean toAllowBulkAssign(Long changeId, Long userId) throws Exception {
        Long submnStageId = getStageId("Submission");
        Hashtable<String, Boolean> subPermVals = (Hashtable) getUIPermissionsForChange(null, null, changeId.toString(), submnStageId, userId).get("MAIN");
        boolean editSubmnTab = subPermVals.get("edit");
        boolean cmcoEdit = toAllowGlobalEdit(userId, new Long(changeId), null, null);
        if (!(editSubmnTab || cmcoEdit)) {
            return false;
        }
        return true;
    }

    /**
     * Lets the manager or owner close directly when they have approve permission on the Close
     * stage, and lets any SDChangeManager close a change with neither assigned. The owner path
     * needs no configuration flag, unlike toAllowGlobalEdit.
     */
    public boolean toAllowDirectClose(Long userId, Long changeId, DataObject dObj) throws Exception {
        if (dObj == null) {
            dObj = cmUtil.getChangeDetailsFromThreadLocal(changeId);
        }
        Row data = dObj.getRow("ChangeDetails");
        Long cmId = (Long) data.get("CHANGEMANAGERID");
        Long techId = (Long) data.get("TECHNICIANID");

        logger.log(Level.FINE, "toAllowGlobalEdit() userId:" + userId + " cmId:" + cmId + " techId:" + techId);

        if (cmId == null && techId == null && serviceDeskUtil.isUserContainsRole("SDChangeManager", userId)) {
            return true;
        }
        // The parentheses here group the manager and owner matches, so both must also pass the
        // Close-stage approve check.
        if (userId != null && (userId.equals(cmId) || userId.equals(techId)) && isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Close").toString(), userId.toString(), "approve", dObj)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs the CreateChanges role and refuses a trashed source change, both with "AuthError".
     */
    public HashMap copyChange(Long changeId, Long userID) throws Exception {
        if (!serviceDeskUtil.isUserContainsRole("CreateChanges") || isTrashedChange(changeId)) {
            logger.log(Level.FINE, "Copy change : User does not have sufficient permission");
            throw new Exception("AuthError");
        }
        return cmUtil.copyChange(changeId, userID);
    }

    /**
     * Admin-only; others get "AuthError" before the template is created.
     */
    public Long addChangeTemplate(String templateName, String comment, Boolean isEmergency, Boolean isDefault, Boolean isRetrospective, Long createdByID, ArrayList fieldList, String wfid, String[] imageList, String filePath) throws Exception {
        if (!serviceDeskUtil.isUserContainsRole("SDAdmin")) {
            logger.log(Level.FINE, "Save Change Template Details: User does not have sufficient permission");
            throw new Exception("AuthError");
        }
        return cmTpltUtil.addChangeTemplate(templateName, comment, isEmergency, isDefault, isRetrospective, createdByID, fieldList, wfid, imageList, filePath);
    }

    /**
     * Admin-only. It copies manager, owner, requester, site and group from the template fields
     * into a string map and runs verifyCMCOCR without a template id, so only assignee validity is
     * checked, not mandatory roles. Any failure throws 50008 with the role-to-user map.
     */
    public Boolean updateChangeTemplate(String templateID, String templateName, String comment, Boolean isEmergency, Boolean isDefault, Boolean isRetrospective, ArrayList fieldList, Boolean forRequester, Boolean isDeleted, String wfid) throws Exception {
        if (!serviceDeskUtil.isUserContainsRole("SDAdmin")) {
            logger.log(Level.FINE, "Save Change Template Details: User does not have sufficient permission");
            throw new Exception("AuthError");
        }
        ServiceDeskUtil.getInstance().getAllUser();

        String changeManagerId = null, changeOwnerId = null, changeRequesterId = null;
        String siteId = null, groupId = null;

        HashMap<String, String> changeDetails = new HashMap<String, String>();

        // Fields absent from the list leave their keys out of the map. A field present with no
        // value maps to null, which verifyCMCOCR skips.
        for (int index = 0; index < fieldList.size(); index++) {
            FieldDetail field = (FieldDetail) fieldList.get(index);
            if ("CHANGEMANAGERID".equals(field.getName())) {
                if (field.getValue() != null) {
                    changeManagerId = field.getValue().toString();
                }
                changeDetails.put("CHANGEMANAGERID", changeManagerId);
            } else if ("TECHNICIANID".equals(field.getName())) {
                if (field.getValue() != null) {
                    changeOwnerId = field.getValue().toString();
                }
                changeDetails.put("TECHNICIANID", changeOwnerId);
            } else if ("INITIATORID".equals(field.getName())) {
                if (field.getValue() != null) {
                    changeRequesterId = field.getValue().toString();
                }
                changeDetails.put("INITIATORID", changeRequesterId);
            } else if ("SITEID".equals(field.getName())) {
                if (field.getValue() != null) {
                    siteId = field.getValue().toString();
                }
                changeDetails.put("SITEID", siteId);
            } else if ("GROUPID".equals(field.getName())) {
                if (field.getValue() != null) {
                    groupId = field.getValue().toString();
                }
                changeDetails.put("GROUPID", groupId);
            }
        }
        HashMap check = verifyCMCOCR(changeDetails, null);
        if (check != null) {
            logger.log(Level.SEVERE, "The following role(s) could not be assigned to the user(s): " + check);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s): " + check);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", check.toString());
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
        }

        return cmTpltUtil.updateChangeTemplate(templateID, templateName, comment, isEmergency, isDefault, isRetrospective, fieldList, forRequester, isDeleted, wfid);
    }

    /**
     * Admin-only. Each role listed in roles_old has its new assignees checked against the
     * template's site and group and, under an MSP license, the template's accounts. Invalid names
     * are collected per role, and 50008 is thrown with them if any check failed; otherwise the
     * roles are saved.
     */
    public void updateTemplateRoles(Long tempId, JSONObject roles, JSONObject roles_old) throws Exception {
        if (!serviceDeskUtil.isUserContainsRole("SDAdmin")) {
            logger.log(Level.FINE, "Save Change Template Roles: User does not have sufficient permission");
            throw new Exception("AuthError");
        }
        boolean check = true;
        String user = "";
        String role = "";
        // 0 stands for "no site" or "no group". The SITEID field must carry a value when present,
        // while a null GROUPID value is skipped and leaves 0.
        Long siteId = 0L;
        Long groupId = 0L;
        ArrayList fields = cmTpltUtil.getTemplateFieldDetails(tempId, null, serviceDeskUtil.getUserId(), null);
        for (int fieldsIndex = 0; fieldsIndex < fields.size(); fieldsIndex++) {
            FieldDetail currentField = (FieldDetail) fields.get(fieldsIndex);
            if ((currentField.getName()).equals("SITEID")) {
                siteId = Long.parseLong(currentField.getValue().toString());
                break;
            }
        }
        ArrayList<Long> chgTempAccounts = null;
        if (serviceDeskUtil.isMSPLicense()) {
            chgTempAccounts = MSPFactory.getMSPDeskUtil().getAccountsForTemplate(tempId, "CHANGE");
        }
        for (int fieldsIndex = 0; fieldsIndex < fields.size(); fieldsIndex++) {
            FieldDetail currentField = (FieldDetail) fields.get(fieldsIndex);
            if ((currentField.getName()).equals("GROUPID") && currentField.getValue() != null) {
                groupId = Long.parseLong(currentField.getValue().toString());
                break;
            }
        }
        Hashtable allUsers = serviceDeskUtil.getAllUser();
        HashMap<String, ArrayList<String>> roleVsUsers = new HashMap<String, ArrayList<String>>();
        // Iterates the old role definitions because their techonly, isCoTech and isSupportGroup
        // flags decide how each role is validated. A role present only in the new JSON is not
        // checked.
        for (Iterator roleIterator = roles_old.keys(); roleIterator.hasNext();) {
            String roleId = (String) roleIterator.next();
            JSONObject roleJson = roles_old.optJSONObject(roleId);
            Boolean isSharedRole = "SDSharedRole".equalsIgnoreCase(cmAdmin.getRoleInternalName(new Long(roleId)));
            if (roleJson != null) {
                JSONObject updatedRoleJson = roles.optJSONObject(roleId);
                if (updatedRoleJson != null) {
                    JSONArray users = updatedRoleJson.getJSONArray("users");
                    if (users != null && users.length() != 0) {
                        ArrayList<String> userList = new ArrayList<String>();
                        if (roleJson.getBoolean("techonly")) {
                            for (int index = 0; index < users.length(); index++) {
                                if(!users.get(index).equals(JSONObject.NULL)){
                                    Long userId = users.getLong(index);
                                    // The all-technicians id is allowed only for the shared role.
                                    // For other roles, the localized key
                                    // sdp.request.share.alltechs is recorded as the offending
                                    // entry.
                                    if (UserAdminUtil.ALL_TECH_ID.equals(userId) && !isSharedRole) {
                                        check = false;
                                        userList.add("sdp.request.share.alltechs");
                                    } else if (!UserAdminUtil.ALL_TECH_ID.equals(userId)) {
                                        if (isSharedRole) {
                                            check = (HdUserAdminUtil.getInstance().isTechnician(userId));
                                            if (!check) {
                                                userList.add(serviceDeskUtil.getUserName(userId));
                                            }
                                        } else {
                                            Long techCheck = null;
                                            // Under MSP with no site, a technician must belong to
                                            // one of the template's accounts. When the template
                                            // has no account list, any id is accepted.
                                            if (serviceDeskUtil.isMSPLicense() && (siteId == null || (siteId != null && siteId.equals(0L)))) {
                                                if (chgTempAccounts != null) {
                                                    Long accArr[] = new Long[chgTempAccounts.size()];
                                                    chgTempAccounts.toArray(accArr);
                                                    Map techMap = MSPFactory.getAccountUtil().getAccountTechs(accArr, serviceDeskUtil.getUserId());
                                                    if (techMap != null && !techMap.isEmpty()) {
                                                        Set techSet = techMap.keySet();
                                                        if (techSet.contains(userId)) {
                                                            techCheck = userId;
                                                        }
                                                    }
                                                } else {
                                                    techCheck = userId;
                                                }
                                            } else {
                                                techCheck = (HdUserAdminUtil.getInstance()).validateAndGetTechIdForAPI(new JSONObject().put("id", userId), siteId, null, null);
                                            }
                                            if (techCheck == null) {
                                                check = false;
                                                userList.add(serviceDeskUtil.getUserName(userId));
                                            }
                                          }
                                    }
                                }
                            }
                        } else if (roleJson.getBoolean("isCoTech")) {
                            for (int index = 0; index < users.length(); index++) {
                                if(!users.get(index).equals(JSONObject.NULL)){
                                    Long userId = users.getLong(index);
                                    Long techCheck;
                                    // groupId 0 means the template has no group, so co-technicians
                                    // are validated against the site only.
                                    if (groupId == 0L) {
                                        techCheck = (HdUserAdminUtil.getInstance()).validateAndGetTechIdForAPI(new JSONObject().put("id", userId), siteId, null, null);
                                    } else {
                                        techCheck = (HdUserAdminUtil.getInstance()).validateAndGetTechIdForAPI(new JSONObject().put("id", userId), siteId, groupId, null);
                                    }
                                    if (techCheck == null) {
                                        check = false;
                                        userList.add(serviceDeskUtil.getUserName(userId));
                                    }
                                }
                            }
                        } else {
                            for (int index = 0; index < users.length(); index++) {
                                if(!users.get(index).equals(JSONObject.NULL)){
                                    Long userId = users.getLong(index);
                                    if (!allUsers.containsKey(userId)) {
                                        check = false;
                                        userList.add(serviceDeskUtil.getUserName(userId));
                                    }
                                }
                            }
                            
                        }
                        if(userList.size()>0){
                            role = roleJson.getString("name");
                            roleVsUsers.put(role, userList);
                        }
                    }
                    else if(roleJson.getBoolean("isSupportGroup")){
                        ArrayList<String> groupList = new ArrayList<String>();
                        JSONArray groups = updatedRoleJson.getJSONArray("groups");
                        for(int index=0;index<groups.length();index++){
                            if(!groups.get(index).equals(JSONObject.NULL)){
                                Long grpId = groups.getJSONObject(index).getLong("id");
                                Long groupCheck = (QueueUtil.getInstance()).validateAndGetGroupIdForAPI(new JSONObject().put("id", grpId),siteId,null);
                                if(groupCheck==null){
                                    check = false;
                                    groupList.add(QueueUtil.getInstance().getQueueName(grpId));
                                }
                            }
                        }
                        if(groupList.size()>0){
                            role = roleJson.getString("name");
                            roleVsUsers.put(role, groupList);   
                        }
                    }
                }
            }

        }
        if (!check) {
            logger.log(Level.SEVERE, "The following role(s) could not be assigned to the user(s)/group (s)" + roleVsUsers);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s)/group(s) " + roleVsUsers);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", roleVsUsers.toString());
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
        }
        cmTpltUtil.updateTemplateRoles(tempId, roles, roles_old);
    }

    public JSONObject getChangeTemplateRolesJSON(Long tempId) throws Exception {
        return cmTpltUtil.getChangeTemplateRolesJSON(tempId);
    }

    public Long getTemplateIdForGivenChange(Long changeId) throws Exception {
        return cmSubmn.getTemplateIdForGivenChange(changeId);
    }

    /**
     * Requires both the Assets module and the CreateInventoryWS role; otherwise it throws instead
     * of returning null.
     */
    public String getChangeAssets(Long changeIdL,Long userId) throws Exception {
        String assetId = null;
        ChangeAdminUtil.getInstance();
        if (serviceDeskUtil.isModuleEnabled("Assets") && serviceDeskUtil.isUserContainsRole("CreateInventoryWS")) {
            assetId = ProblemAndChangeUtil.getInstance().getChangeAssets(changeIdL);
        } else {
            throw new Exception("No permission to get asset details ");
        }
        return assetId;
    }

    public boolean isSuperUser(String userId, String changeId) throws Exception {
        EntityBeanObject changeBean = null;
        return isSuperUser(userId, changeId, changeBean);
    }

    /**
     * A super user holds the SDChangeManager role for that user id, or the ChangeOwner or
     * ChangeManager role on this change. userId must be numeric.
     */
    public boolean isSuperUser(String userId, String changeId, EntityBeanObject changeBean) throws Exception {
        Boolean SDCMPerm = serviceDeskUtil.isUserContainsRole("SDChangeManager", new Long(Long.parseLong(userId)));
        if (SDCMPerm || (changeId != null && isCMCO(userId, changeId))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the ids of the ChangeOwner and ChangeManager roles and checks the user's role list
     * on this change for either one.
     */
    public boolean isCMCO(String userId, String changeId) throws Exception {
        Long chgOwnerId = null;
        Long chgMgrId = null;
        chgOwnerId = cmAdmin.getRoleID("ChangeOwner");
        chgMgrId = cmAdmin.getRoleID("ChangeManager");
        ArrayList roleID = getChangeRoleIDsOfUser(userId, changeId);
        if (!(roleID.contains(chgOwnerId) || roleID.contains(chgMgrId))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Empty change info, meaning an unknown attachment or one tied to a workflow, is not editable.
     * Otherwise MAIN edit on the attachment's stage decides, and any error in the permission check
     * yields false instead of propagating.
     */
    public Boolean isChangeAttachmentEditable(String userID, String nonLoginKey, String attachID) throws Exception {
        HashMap changeInfo = CMQueryUtil.getInstance().getChangeInfoForAttachment(attachID);
        if (changeInfo.isEmpty()) {
            logger.log(Level.INFO, "Access Denied : Attachment associated with workflow cannot be deleted from change details page/Invalid Attachment id mentioned");
            return false;
        }
        Hashtable<String, Boolean> subPermVals = new Hashtable<String, Boolean>();
        try {
            subPermVals = (Hashtable) getUIPermissionsForChange(null, nonLoginKey, (String) changeInfo.get("CHANGEID"), (Long) changeInfo.get("STAGEID"), new Long(userID)).get("MAIN");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return subPermVals.get("edit");
    }

    /**
     * If the attachment maps to no change, admins, change managers and users associated with any
     * change may view it. Otherwise MAIN view on the attachment's stage decides, with errors
     * yielding false.
     */
    public Boolean isChangeAttachmentViewable(Long userID, String nonLoginKey, String attachID) throws Exception {
        HashMap changeInfo = CMQueryUtil.getInstance().getChangeInfoForAttachment(attachID);
        Hashtable<String, Boolean> subPermVals = new Hashtable<String, Boolean>();

        if (changeInfo.isEmpty()) {
            if (serviceDeskUtil.isUserContainsRole("SDAdmin", userID) || serviceDeskUtil.isUserContainsRole("SDChangeManager", userID) || isUserAssociatedToChange(new Long(0), userID)) {
                return true;
            }
            logger.log(Level.INFO, "Unauthorised access to the attachment");
            return false;
        }
        try {
            subPermVals = (Hashtable) getUIPermissionsForChange(null, nonLoginKey, (String) changeInfo.get("CHANGEID"), (Long) changeInfo.get("STAGEID"), userID).get("MAIN");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return subPermVals.get("view");
    }

    /**
     * Id 0 asks whether the session user can see any change at all.
     */
    private Boolean isUserAssociatedToAnyChange() throws Exception {
        return isUserAssociatedToChange(new Long(0), serviceDeskUtil.getUserId());
    }

    /**
     * A meaningful key (not empty and not "null") must match the user and change, or "Access
     * Denied" is thrown. Association then holds if the visibility query finds the change or the
     * user is a backup approver on it.
     */
    public Boolean isUserAssociatedToChange(Long changeID, Long userID, String key) throws Exception {
        if (key != null && !("".equalsIgnoreCase(key)) && !("null".equalsIgnoreCase(key))) {
            if (!checkKeyWithUserid(key, userID.toString(), changeID.toString())) {
                throw new Exception("Access Denied");
            }
        }
        return (isUserAssociatedToChange(changeID, userID) || !CMQueryUtil.getInstance().getChangeApprovalsDOForBackupApprover(userID, changeID).isEmpty());
    }

    /**
     * Null and 0 both run the query without an id filter and read the 0L entry, meaning whether
     * the user can see any change. Any other id reads its own entry.
     */
    public Boolean isUserAssociatedToChange(Long changeID, Long userID) throws Exception {
        ArrayList changeIDList = new ArrayList();
        if (changeID != null && changeID != 0) {
            changeIDList.add(changeID);
        }
        HashMap<Long, Boolean> changeObject = isUserAssociatedToChange(changeIDList, userID);
        if (changeID == null) {
            return (changeObject.get(0L));
        } else if (changeID != null) {
            return (changeObject.get(changeID));
        } else {
            return false;
        }
    }

    /**
     * Builds a visibility criteria. Requesters without MSP account-manager rights see only changes
     * linked to them, and everyone else gets the site and group restriction criteria. An id filter
     * is added for requested ids, at most that many rows are fetched, and each id is marked true
     * when its row came back.
     */
    public HashMap isUserAssociatedToChange(ArrayList changeIDList, Long userID) throws Exception {

        DataObject changeObject = null;
        HashMap<Long, Boolean> changePermMap = new HashMap<Long, Boolean>();
        try {
            Criteria changeCrit;
            String userType = serviceDeskUtil.getUserType();
            if ("Requester".equalsIgnoreCase(userType)) {
                if (!serviceDeskUtil.isMSPLicense() || (serviceDeskUtil.getUserId() == null) || (!serviceDeskUtil.isUserContainsRole("SDAccountManager", userID))) {
                    changeCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null, null, userID);
                } else {
                    changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
                }
            } else {
                changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
            }
            if(changeIDList != null && !changeIDList.isEmpty()){
            	if(changeCrit != null){
            		changeCrit = changeCrit.and(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIDList.toArray(), 8));
            	}else{
            		changeCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIDList.toArray(), 8);
            	}
            }
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sqi.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            // The fetch size equals the number of ids, or 1 when any single visible change is
            // enough to answer.
            int rangeSize = (changeIDList.size() != 0) ? changeIDList.size() : 1;
            Range range = new Range(0, rangeSize);
            sqi.setRange(range);
            sqi.setCriteria(changeCrit);
            changeObject = DataAccessUtil.getInstance().get(sqi);
            // With no ids requested, the answer goes under key 0L: true when at least one visible
            // change exists.
            if(changeIDList.isEmpty()){
                if(!changeObject.isEmpty()){
                    changePermMap.put(0L, true);
                    return changePermMap;
                }
                else{
                    changePermMap.put(0L, false);
                    return changePermMap;
                }
            }
            else if (!changeIDList.isEmpty()){
		        Iterator changeIDItr = changeIDList.iterator();
				while(changeIDItr.hasNext()){
					Long chgID = (Long) changeIDItr.next();
					Row changeRow = changeObject.getRow("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), chgID, 0));
					if(changeRow != null){
						changePermMap.put(chgID, true);
					}
					else{
						changePermMap.put(chgID, false);
					}
				}
            }
                return changePermMap;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting change details " + e.getMessage());
            throw e;
        }
    }

    /**
     * Submission-stage MAIN view or edit decides. Any other operation, or a missing argument,
     * returns false. String.valueOf turns a null key into the text "null", which
     * getPermissionsForChange treats as no key.
     */
    public boolean hasNotificationAuthorization(String operation, Long userId, String nonLoginKey, Long changeId) throws Exception {

        if (operation == null || userId == null || changeId == null || operation.equals("") || operation.trim().equals("null")) {
            return false;
        }

        Hashtable perm = (Hashtable) AccessTheChange.getInstance().getUIPermissionsForChange(null, String.valueOf(nonLoginKey), changeId.toString(), getStageId("Submission"), userId).get("MAIN");

        if (operation.equalsIgnoreCase("view")) {
            return ((Boolean) perm.get("view"));
        } else if (operation.equalsIgnoreCase("edit")) {
            return ((Boolean) perm.get("edit"));
        }

        return false;

    }

    public int getMaxCIforChange() throws Exception {
        return WorkOrderToCIUtil.getInstance().getMaxNumberOfCIsPerRequest();
    }

    /**
     * True for holders of the ViewChanges role or users who can see at least one change.
     */
    public boolean toAccessChangeModule() throws Exception {
        if (isCommonOperationsAllowed() || isUserAssociatedToAnyChange()) {
            return true;
        }
        return false;
    }

    /**
     * Failures while reading roles are logged and treated as no access.
     */
    public boolean isCommonOperationsAllowed() throws Exception {
        boolean sysRole = false;
        try {
            sysRole = serviceDeskUtil.isUserContainsRole("ViewChanges");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while processing credential object");
        }
        return sysRole;
    }

    /**
     * Needs ACTION edit on Submission, which is true only while Submission is the current stage or
     * the change has no workflow. A restriction of "site" returns the site technician tree for id;
     * anything else lists the technicians of queue id.
     */
    public Map getTechForAssignOwner(Long changeId, Long id, Boolean param, String restriction) throws Exception {
        Boolean isPermitted = false;
        Map resultMap = null;
        try {
            Hashtable perm = (Hashtable) getUIPermissionsForChange(null, null, changeId.toString(), getStageId("Submission"), serviceDeskUtil.getUserId()).get("ACTION");
            isPermitted = ((Boolean) perm.get("edit"));
        } catch (Exception e) {
            e.printStackTrace();
            isPermitted = false;
        }

        if (isPermitted) {
            if ("site".equalsIgnoreCase(restriction)) {
                resultMap = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(id, param);
            } else {
                resultMap = HdServiceDeskUtil.getInstance().getQueueTechnicians(id.toString());
            }
            return resultMap;
        } else {
            throw new Exception("You dont have sufficient previligeg to view/edit this page");
        }
    }

    /**
     * Association failures, including a mismatched key, are printed and treated as denial.
     */
    public Long sendNotification(Long changeId, String toAddress, String subject, String desc, Long userID, String nKey, String ccAddress, String notType, String module) throws Exception {
        Boolean viewPerm = false;
        try {
            viewPerm = isUserAssociatedToChange(changeId, userID, nKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (viewPerm) {
            return ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeId.longValue()), toAddress, subject, desc, userID, ccAddress, notType, "Change", true);
        } else {
            throw new Exception("Access Denied");
        }
    }

    /**
     * The note and notification reads below all require association with the change and otherwise
     * throw "Access Denied".
     */
    public List getNotificationDetails(Long changeId, Long userID) throws Exception {
        if (isUserAssociatedToChange(changeId, userID)) {
            return ProblemAndChangeUtil.getInstance().getNotificationDetails(changeId, "Change", userID);
        } else {
            throw new Exception("Access Denied");
        }
    }

    public ArrayList getNoteData(Long noteID, Long changeId, Long userID) throws Exception {
        if (isUserAssociatedToChange(changeId, userID)) {
            return ProblemAndChangeUtil.getInstance().getNoteData(noteID);
        } else {
            throw new Exception("Access Denied");
        }
    }

    public List getNotesFor(Long changeID, Long userID) throws Exception {
        if (isUserAssociatedToChange(changeID, userID)) {
            return ProblemAndChangeUtil.getInstance().getNotesFor(changeID, "change");
        } else {
            throw new Exception("Access Denied");
        }
    }

    /**
     * A key counts only if it is non-null, not blank and not the text "null".
     */
    private static boolean hasNonLoginKey(String key) {
        return key != null && !"".equalsIgnoreCase(key.trim()) && !"null".equalsIgnoreCase(key);
    }

    /**
     * Uses the session user. If reading it fails, the method falls back to the USERID and KEY
     * request parameters and requires a usable key. Association, with the key checked, then gates
     * the add.
     */
    public Long addNote(Long changeID, HttpServletRequest request) throws Exception {
        String userID = null, nonLoginKey = null;
        try {
            userID = serviceDeskUtil.getUserId().toString();
        } catch (Exception e) {
            userID = request.getParameter("USERID");
            nonLoginKey = request.getParameter("KEY");
            if (!hasNonLoginKey(nonLoginKey)) {
                throw new Exception("Access Denied");
            }
        }
        if (isUserAssociatedToChange(changeID, new Long(userID), nonLoginKey)) {
            return ProblemAndChangeUtil.getInstance().addNote(changeID, request, "change", new Long(userID));
        } else {
            throw new Exception("Access Denied");
        }
    }

    /**
     * Same session-or-key resolution and association gate as addNote, applied before the update.
     */
    public void updateNote(Long changeID, Long noteID, HttpServletRequest request) throws Exception {
        String userID = null, nonLoginKey = null;
        try {
            userID = serviceDeskUtil.getUserId().toString();
        } catch (Exception e) {
            userID = request.getParameter("USERID");
            nonLoginKey = request.getParameter("KEY");
            if (!hasNonLoginKey(nonLoginKey)) {
                throw new Exception("Access Denied");
            }
        }
        if (isUserAssociatedToChange(changeID, new Long(userID), nonLoginKey)) {
            ProblemAndChangeUtil.getInstance().updateNote(noteID, request, "change", changeID, new Long(userID));
        } else {
            throw new Exception("Access Denied");
        }

    }

    /**
     * Same session-or-key resolution and association gate as addNote, applied before the delete.
     */
    public void deleteNote(Long notesId, Long changeID, HttpServletRequest request) throws Exception {
        String userID = null, key = null;
        try {
            userID = serviceDeskUtil.getUserId().toString();
        } catch (Exception e) {
            userID = request.getParameter("USERID");
            key = request.getParameter("KEY");
            if (!hasNonLoginKey(key)) {
                throw new Exception("Access Denied");
            }
        }
        if (isUserAssociatedToChange(changeID, new Long(userID), key)) {
            ProblemAndChangeUtil.getInstance().deleteNote(notesId, changeID, request, "change", new Long(userID));
        } else {
            throw new Exception("Access Denied");
        }
    }

    /**
     * After the association check, it composes with module "Change" and type "Notify_Change".
     */
    public HashMap<String, String> composeNotificationMail(String module, String notType, Long itemIdNotif, Long userID) throws Exception {
        if (isUserAssociatedToChange(itemIdNotif, userID)) {
            return ProblemAndChangeUtil.getInstance().composeNotificationMail("Change", "Notify_Change", itemIdNotif, userID);
        } else {
            throw new Exception("Access Denied");
        }
    }

    /**
     * Validates manager, owner and requester ids given as strings. With a template id, a mandatory
     * one of these roles that is null throws 50012; an empty string counts as present there. The
     * manager must then hold SDChangeManager, the owner must be a valid technician for the site
     * and group, and the requester must be a known user. Returns failures as display role to user
     * name, or null when all pass.
     */
    public HashMap<String, String> verifyCMCOCR(HashMap changeDetails, Long templateId) throws Exception {
        if (templateId != null) {
            HashMap<Long, Boolean> cmcocrMandatory = cmTpltUtil.getCMCOCRRolesVsMandatory(templateId);
            Set<Long> keySet = cmcocrMandatory.keySet();
            Iterator<Long> iter = keySet.iterator();
            boolean isValid = true;
            while (iter.hasNext()) {
                Long roleId = iter.next();
                boolean isMandatory = cmcocrMandatory.get(roleId).booleanValue();
                if (!isMandatory) {
                    continue;
                }

                String roleName = cmAdmin.getRoleInternalName(roleId);

                if ((roleName.equalsIgnoreCase("ChangeManager") && changeDetails.get("CHANGEMANAGERID") == null) || (roleName.equalsIgnoreCase("ChangeRequester") && changeDetails.get("INITIATORID") == null) || (roleName.equalsIgnoreCase("ChangeOwner") && changeDetails.get("TECHNICIANID") == null)) {
                    isValid = false;
                    break;
                }
            }
            if (!isValid) {
                logger.log(Level.SEVERE, "Mandatory roles cannot be empty.");
                ServiceDeskException sde = new ServiceDeskException("Mandatory Roles cannot be empty. Please fill the roles an than try again.");
                sde.setErrorCode(50012);
                throw sde;
            }
        }
        Hashtable allUsers = ServiceDeskUtil.getInstance().getAllUser();
        HashMap<String, String> result = new HashMap<>();
        Long changeRequester = 0L, changeOwner = 0L, changeManager = 0L;
        boolean check = true;

        // Empty or missing ids stay 0 and are skipped by the checks below.
        if (!("".equals(changeDetails.get("INITIATORID"))) && changeDetails.get("INITIATORID") != null) {
            changeRequester = new Long((String) changeDetails.get("INITIATORID"));
        }

        if (!("".equals(changeDetails.get("TECHNICIANID"))) && changeDetails.get("TECHNICIANID") != null) {
            changeOwner = new Long((String) changeDetails.get("TECHNICIANID"));
        }

        if (!("".equals(changeDetails.get("CHANGEMANAGERID"))) && changeDetails.get("CHANGEMANAGERID") != null) {
            changeManager = new Long((String) changeDetails.get("CHANGEMANAGERID"));
        }
        String user = "";
        String role = "";
        Long SiteId = null, GroupId = null;

        // "0", empty or missing site or group values mean no restriction and leave the id null for
        // the owner check.
        if (!"0".equals(changeDetails.get("GROUPID")) && changeDetails.get("GROUPID") != null && !"".equals(changeDetails.get("GROUPID"))) {
            GroupId = new Long((String) changeDetails.get("GROUPID"));
        }
        if (!"0".equals(changeDetails.get("SITEID")) && changeDetails.get("SITEID") != null && !"".equals(changeDetails.get("SITEID"))) {
            SiteId = new Long((String) changeDetails.get("SITEID"));
        }
        if (!changeManager.equals(0L) && !serviceDeskUtil.isUserContainsRole("SDChangeManager", changeManager)) {
            check = false;
            role = cmAdmin.getRoleDisplayName("ChangeManager");
            user = serviceDeskUtil.getUserName(changeManager);
            result.put(role, user);
        }

        if (!changeOwner.equals(0L)) {
            Long cotechCheck = (HdUserAdminUtil.getInstance()).validateAndGetTechIdForAPI(new JSONObject().put("id", changeOwner), SiteId, GroupId, null);
          if (cotechCheck == null) {
                check = false;
                role = cmAdmin.getRoleDisplayName("ChangeOwner");
                user = serviceDeskUtil.getUserName(changeOwner);
                result.put(role, user);
            }
        }

        if (!changeRequester.equals(0L) && !allUsers.containsKey(changeRequester)) {
            check = false;
            role = cmAdmin.getRoleDisplayName("ChangeRequester");
            user = serviceDeskUtil.getUserName(changeRequester);
            result.put(role, user);

        }

        if (!check) {
            return result;
        }
        return null;
    }

    /**
     * Both CI and service updates need Submission MAIN edit and otherwise throw a message-less
     * 50008 error.
     */
    public void updateCIsForChange(Long changeID, Long userID, String values) throws Exception {
        Hashtable<String, Boolean> subPermVals = (Hashtable) getUIPermissionsForChange(null, null, changeID.toString(), getStageId("Submission"), userID).get("MAIN");
        if (!(subPermVals.get("edit").booleanValue())) {
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;

        }
        cmSubmn.updateCIsForChange(changeID, userID, values);
    }

    public void updateServicesForChange(Long changeID, Long userID, String values) throws Exception {
        Hashtable<String, Boolean> subPermVals = (Hashtable) getUIPermissionsForChange(null, null, changeID.toString(), getStageId("Submission"), userID).get("MAIN");
        if (!(subPermVals.get("edit").booleanValue())) {
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;

        }
        cmSubmn.updateServicesForChange(changeID, userID, values);
    }

    public ArrayList getAssetsForChange(Long changeId) throws Exception {
        return cmSubmn.getAssetsForChange(changeId);
    }

    public ArrayList getServicesForChange(Long changeId) throws Exception {
        return cmSubmn.getServicesForChange(changeId);
    }

    /**
     * Because && binds tighter than ||, this is true for technicians with ViewInventoryWS, or for
     * any user with the SDChangeManager role.
     */
    public boolean isAssetConfigurableForUser() throws Exception {
        String userType = serviceDeskUtil.getUserType();

        if("Technician".equalsIgnoreCase(userType) && serviceDeskUtil.isUserContainsRole("ViewInventoryWS")||(serviceDeskUtil.isUserContainsRole("SDChangeManager"))){
            return true;
        }
        return false;
    }

    /**
     * Decides API access to change approvals. approval_summary needs only association. Other calls
     * read stageid from transient request values, except reset_levels, which keeps 0. Non-GET
     * calls on the Close stage pass only while the change is open, and approve/reject on an
     * approval or reset_levels need only a non-trashed change. The rest map the operation and
     * entity onto MAIN flags, with edit also counting as approve when AllowUserAsApprover is true.
     */
    public boolean isApprovalAuthorized(APIRequest apiRequest, EntityBeanObject beanObject, Long entityId) throws Exception {
        boolean isAuthorized = false;
        String convenienceOperation = apiRequest.convenienceOperationName;
        Long userId = apiRequest.userId;
        Long stageId = 0L;

        if ("approval_summary".equals(convenienceOperation)) {
            return isUserAssociatedToChange(entityId, userId);
        } else if (!"reset_levels".equals(convenienceOperation)) {
            stageId = Long.parseLong(apiRequest.getTransientValue("stageid").toString());
        }
        if(stageId.equals(ChangeAdminUtil.getInstance().getStageId("Close")) && apiRequest.operation != EntityOperation.GET){
            return !ChangeOldUIUtil.getInstance().isChangeClosed(entityId);
        }
        String entity = apiRequest.getEntityOrRelationshipName();
        if ((("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) && "approval".equals(entity)) || "reset_levels".equals(convenienceOperation)) {
			return !isTrashedChange(entityId);
        }
        Object key = apiRequest.inputData.getParams() == null ? null : apiRequest.inputData.getParams().get("key");
        HashMap<String, Hashtable> permissions = new HashMap<String, Hashtable>();
        try {
            // Runtime exceptions from the permission path, such as a key mismatch, a failed site
            // check or no role on the change, mean denial; checked exceptions still propagate.
            permissions = getUIPermissionsForChange(null, key == null ? null : key.toString(), entityId.toString(), stageId, userId);
        } catch (RuntimeException rte) {
            return false;
        }
        boolean viewPermission = (Boolean) permissions.get("MAIN").get("view");
        boolean editPermission = (Boolean) permissions.get("MAIN").get("edit");
        boolean approvePermission = (Boolean) permissions.get("MAIN").get("approve");
        String allowedUserAsApprover = cmUtil.getChangeConfigParamValue("ChangeApprovals", "AllowUserAsApprover");
        if(Boolean.parseBoolean(allowedUserAsApprover)){
            approvePermission = approvePermission || editPermission;
        }
        EntityOperation operation = apiRequest.operation;

        if (EntityOperation.GET.equals(operation) || "approval_summary".equals(convenienceOperation)) {
            isAuthorized = viewPermission;
        } else if (EntityOperation.ADD.equals(operation) || "send_notification".equals(convenienceOperation)) {
            isAuthorized = (editPermission || approvePermission);
            // Adding approval levels through the change_approval_level entity is refused to
            // non-system users when the change has a workflow configured.
            if(apiRequest.entity.getName().equals("change_approval_level") && !userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && ChangeODAPIUtil.getInstance().hasWorkFlowConfigured(apiRequest)){
                isAuthorized = false;
            }
        } else if (EntityOperation.UPDATE.equals(operation) && convenienceOperation == null && "approval_level".equals(entity)) {
            isAuthorized = approvePermission;
        } else if (EntityOperation.DELETE.equals(operation) && "approval_level".equals(entity)) {
            // Deleting a level still to be sent needs edit or approve, and deleting a level in any
            // other state needs approve. An already deleted level returns false.
            if ((editPermission || approvePermission) && !beanObject.getBoolean("deleted")) {
                Long status = beanObject.getJSONObject("status").getLong("id");
                if (MultiLevelApprovalUtil.to_be_sent.equals(status)) {
                    isAuthorized = ((editPermission || approvePermission));
                } else {
                    isAuthorized = approvePermission;
                }
            } else {
                return false;
            }
        } else if (("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation)) && "approval_level".equals(entity)) {
            isAuthorized = approvePermission;
        }  else if (EntityOperation.DELETE.equals(operation) && "approval".equals(entity)) {
            if ((editPermission || approvePermission)) {
                // The approval is fetched under its parent in the navigation path, and its deleted
                // flag and status decide as for levels.
                JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(entityId, "change", apiRequest.navigationInfo.getParentId(), apiRequest, apiRequest.entityId);
                if(approval.getBoolean("deleted")) {
                    return false;
                }
                Long status = approval.getJSONObject("status").getLong("id");
                if(MultiLevelApprovalUtil.to_be_sent.equals(status)){

                    isAuthorized = ((editPermission || approvePermission));
                } else {
                    isAuthorized = approvePermission;
                }
            } else {
                return false;
            }
        } else if(EntityOperation.UPDATE.equals(operation) && convenienceOperation == null && "approval".equals(entity)) {
            JSONObject approval = apiRequest.inputData.getCurrentBeanObject();
            // Updates carrying status or comments are allowed here without a permission test;
            // other approval updates need edit.
            if(approval.has("status") || approval.has("comments")) {
                return true;
            }
            isAuthorized = (editPermission);
        }
        return isAuthorized;
    }
    /**
     * Returns MAIN view for the given stage, using the key when one is supplied.
     */
    public boolean checkApprovalViewPermission(Long changeId,Long userId,Long stageId,String key) throws Exception{
        Hashtable permTable = (Hashtable) getUIPermissionsForChange(null, key, changeId.toString(), stageId, userId).get("MAIN");
        return (Boolean) permTable.get("view");
    }

    /**
     * Linked projects are shown only with view permission on the Implementation stage; otherwise a
     * message-less 50008 error is thrown.
     */
    public JSONArray getChangeAssociatedProjects(Long changeId,Long userId) throws Exception{
         Long impl =  getStageId("Implementation");
         Boolean viewImpl = isUserHasSpecificPermission(null, changeId, impl, userId, "view"); 
         if(viewImpl ){
             return ProjectUtil.getInstance().getChangeAssociatedProjects(Long.parseLong(changeId.toString()));
         }
         else{
             ServiceDeskException sde = new ServiceDeskException();
             sde.setErrorCode(50008);
             throw sde;    
        }
    }

    /**
     * Status definition changes are admin-only; others get a message-less 50008 error.
     */
    public HashMap updateStatus(HashMap statusMap) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            logger.log(Level.INFO, "User does not have sufficient privilege.");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cwfUtil.updateStatus(statusMap);
    }
	
     public HashMap getStatusDetailsAsMap(String statusid, boolean includeRoles) throws Exception {
        return cwfUtil.getStatusDetailsAsMap(statusid, includeRoles);
    }

    public String deleteStatus(long statusID) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            logger.log(Level.INFO, "User does not have sufficient privilege.");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cwfUtil.deleteStatus(statusID);
    }

    public HashMap addStatus(HashMap statusMap) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            logger.log(Level.INFO, "User does not have sufficient privilege.");
            ServiceDeskException sde = new ServiceDeskException();
            sde.setErrorCode(50008);
            throw sde;
        }
        return cwfUtil.addStatus(statusMap);
    }
    
    public Boolean authorizeUserOperation(JSONObject stageJSON, JSONObject changeBean, String operation,boolean withoutStage) throws JSONException, Exception {
        return authorizeUserOperation(stageJSON,changeBean,operation,null,withoutStage);
    }
    /**
     * Finds the change id from the API request: the parent change for sub-entities, otherwise the
     * input entity id or the current entity id. A nonLogin map replaces the user with its user and
     * key. The system user passes. Otherwise the operation flag is read from MAIN, with or without
     * the stage comparison.
     */
    public Boolean authorizeUserOperation(JSONObject stageJSON, JSONObject changeBean, String operation, HashMap nonLogin, boolean withoutStage) throws JSONException, Exception {
        Long stageID = stageJSON.getLong("id");
        APIRequest apiRequest = APIContext.getAPIRequest();
        String EntityId = null;
		if(!apiRequest.entity.getName().equals("change")){
			JSONObject parentChangeJson = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest);
			EntityId = parentChangeJson.getString("id");
		}else if(apiRequest.inputData.getEntityId()==null){
			EntityId = apiRequest.inputData.getCurrentEntityID().toString();
		}else{
			EntityId = apiRequest.inputData.getEntityId().toString();
		}
        Long userId = APIContext.getLoggedInUserId();
		String authKey = null;
		if(nonLogin!=null){
			userId = (Long) nonLogin.get("user");
			authKey = (String) nonLogin.get("key");
		}
        if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
            return true;
        }
		HashMap<String, Hashtable> permissionMap;
		if (withoutStage) {
			permissionMap = getUIPermissionsWithoutStage(null, authKey, EntityId, stageID, userId);
		} else {
			permissionMap = getUIPermissionsForChange(changeBean, null, authKey, EntityId, stageID, userId);
		}
        // Returns null when operation is not view, edit or approve, since MAIN holds only those
        // keys.
        return (Boolean) permissionMap.get("MAIN").get(operation);
    }

    /**
     * The system user passes. Any change ADD is allowed here, and change list requests need module
     * access. Everything else needs association with the bean's change id, or with any change when
     * there is no bean.
     */
    public Boolean isAuthorizedForAPIOperation( AuthInfo info, EntityBeanObject eob , APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest.operation;
        String entityName = apiRequest.entity.getName();
        if (apiRequest.userId.equals(serviceDeskUtil.getSystemUser())) {
            return true;
        }
        if (entityName.equals("change")) {
            if (operation.equals(EntityOperation.ADD)) {
                return true;
            } else if (info.isGetList) {
                return toAccessChangeModule();
            }
        }
        Long changeId = eob != null ? eob.getId() : null;
        return isUserAssociatedToChange(changeId, apiRequest.userId);
    }

}
