package com.adventnet.servicedesk.change;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeManagementUtil {
    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());

    private ResourcesUtil rUtil = null;

    private ProblemAndChangeUtil pcUtil = null;
    public static ChangeTemplateUtil chgTpltUtil = null;

    public static ServiceDeskUtil serviceDeskUtil = null;

    public static HdServiceDeskUtil hdUtil = null;

    public static CMQueryUtil cmQUtil = null;

    public static CMCrossQueryUtil cmCQUtil = null;

    private static ChangeWFConfigUtil cwfUtil = null;

    /**
     * Retrieving the aliasname of the Change udf fields and making key, value of the form alias (lower case), fieldname<br>
     * For e.g dept,FIELD1<br>
     */
    public HashMap getUDFAliasesMap() throws Exception {
        // Keys are lower-cased aliases, so aliases that differ only in case collapse and the last
        // row read wins. A row with a null alias makes toLowerCase fail.
        DataObject obj = pcUtil.getColumnAliases("Change_Fields");
        Iterator iter = obj.getRows("ColumnAliases");
        HashMap<String, String> udfFields = new HashMap<>();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            String aliasName = (String) current.get("ALIASNAME");
            aliasName = aliasName.toLowerCase();
            udfFields.put(aliasName, (String) current.get("COLUMNNAME"));
        }
        return udfFields;
    }

    /*
       * It handles the copy change operation. Taking the submission stage details and copies the Submission stage data, 
       * roles and roles allocation taking values from the old change.
       */
    public HashMap copyChange(Long changeId, Long userID) throws Exception
    {
        Long Copyresult = null;
        try {
            logger.log(Level.INFO, " In copy change of changeManagement for changeid" + changeId + " by user " + userID);
            // One transaction covers the new change and everything copied into it. Any failure
            // before the commit rolls the whole copy back in the catch block, so no half-copied
            // change is left behind.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ChangeForm changeFormObject = cmQUtil.getChangeForm(changeId, userID);
            SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
            Long tempID = submissionFormObject.getTemplateId();
            // A change whose template has been deleted cannot be copied at all. The whole copy is
            // aborted before anything is written.
            Boolean isDeleted = ChangeTemplateUtil.getInstance().isTemplateDeleted(tempID);
            if (isDeleted) {
                throw new Exception("Template is deleted"); //no i18n
            }
            resetChangeDetailsInThreadLocal();
            ArrayList udf_Fields = chgTpltUtil.getUDFFields();
            Hashtable availableReq = HdServiceDeskUtil.getInstance().getAllUser();
            HashMap values = getSubmissionStageValues(submissionFormObject, changeId, udf_Fields, availableReq);
            DataObject newChangeObject = CMSubmission.getInstance().addChange(values, "", "COPY");
            Row newChangeRow = newChangeObject.getRow("ChangeDetails");
            Long newChangeId = (Long) newChangeRow.get("CHANGEID");
            // Reports whether required fields stayed empty because their old values were dropped
            // as inactive. The caller gets this as MANDATORYSKIPPED, which is always present and
            // false unless something was skipped.
            Boolean isMandatorySkipped = logSkippedMandatoryFields(values, tempID, newChangeId, udf_Fields);
            copyChangeAttachments(newChangeId, changeId);
            copychangeRoles(submissionFormObject, newChangeId, userID);
            copyPlanStgDtlsAndAttch(changeFormObject, newChangeId, changeId);
            if(submissionFormObject.getWorkflowId()==null)
            {
                // Approvals are copied only when the old change has no workflow.
                copyApprovalStage(newChangeId,changeId,userID);
            }
            copyImplementationDetails(changeId, changeFormObject, newChangeId);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // Auto actions and notifications run only after the commit, so they see the stored
            // change. A notification failure is logged and does not undo the copy.
            ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChangeObject,null,newChangeId,"Add","change",null);
            try {
                handleChangeNotification(values, newChangeObject);

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while sending change notifications");
                e.printStackTrace();
            }
            Copyresult = newChangeId;
            HashMap result = new HashMap<>();
            result.put("CHANGEID", Copyresult);
            result.put("MANDATORYSKIPPED", false);
            if (isMandatorySkipped) {
                result.put("MANDATORYSKIPPED", true);
            }
            return result;
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while copying a change");
            e.printStackTrace();
            throw e;
        }
    }

    private void copyDownTimeDetails(ChangeForm changeFormObject, Long changeId, Long oldChangeId) throws Exception {
        try {
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
            LinkedHashMap downTimeMap = (LinkedHashMap) planningFormObject.getDowntimeDetails();
            Set downTimeSet = downTimeMap.keySet();
            Iterator downTimeIterator = downTimeSet.iterator();
            while (downTimeIterator.hasNext()) {
                Map downTime = (Map) downTimeMap.get(downTimeIterator.next());
                // The copy keeps the downtime entries but clears their times to 0, so no old
                // schedule is carried over. The entries are modified in place inside the old
                // change's form object and are re-pointed to the new change id.
                downTime.put("start", new Long("0"));
                downTime.put("end", new Long("0"));
                downTime.put("changeid", String.valueOf(changeId));
            }
            cmQUtil.saveDownTime(downTimeMap, String.valueOf(changeId), "COPY");
        } catch (Exception e) {
            throw e;
        }
    }

    private void copyApprovalStage(Long changeId,Long oldChangeId, Long userID) throws Exception {
        ChangeOldUIUtil.getInstance().copyApprovalStage(changeId, oldChangeId, userID);
    }

    private void copychangeRoles(SubmissionForm submissionFormObject, Long changeId, Long userId) throws Exception {
        try {
            HashMap roles = new HashMap();
            // Expected shape is {roleId: {roleName: [{userId: userName}, ...]}}. Only the first
            // key of each role object and of each user pair is read.
            JSONObject rolesVsUsers = submissionFormObject.getChangeRolesDetail();
            Iterator roleKey = rolesVsUsers.keys();
            Long siteId = submissionFormObject.getSiteId();
            Hashtable allUSers = HdServiceDeskUtil.getInstance().getAllUser();
            // The candidate pools are loaded once and reused for every role.
            Hashtable allGroups = QueueUtil.getInstance().getAllQueues(serviceDeskUtil.getReferedSiteID(siteId, Integer.valueOf(4)));
            Hashtable techniciansAlone = HdServiceDeskUtil.getInstance().getAllTechnician(siteId);
            HashMap roleidVsUsers = new HashMap();
            HashMap<Long, String> roleIdVsUserType = ChangeAdminUtil.getInstance().getChangeRoleVsType();
            Hashtable allSiteTech = hdUtil.getAllTechnician();
            while (roleKey.hasNext()) {
                String roleId = (String) roleKey.next();
                Long id = Long.parseLong(roleId);
                Hashtable availableTech = new Hashtable();
                Boolean isAlluserRole = CMQueryUtil.getInstance().isRoleAllUsers(id);
                Boolean isSupportGroupRole = "SUPGRP".equals(roleIdVsUserType.get(id));
                // The pool a user is checked against depends on the role kind. All-user roles use
                // every user. The shared role uses technicians of all sites plus an "all
                // technicians" entry. Support-group roles use the queues of the referred site. Any
                // other role uses technicians of the change's site.
                if (isAlluserRole) {
                    availableTech = allUSers;
                } else if ("SDSharedRole".equalsIgnoreCase(cmAdmin.getRoleInternalName(id))) {
                    // The added "all technicians" entry goes into the same table used by later
                    // roles.
                    allSiteTech.put(UserAdminUtil.ALL_TECH_ID, "$" + rUtil.getLocalisedValue(userId, "sdp.request.share.alltechs"));
                    availableTech = allSiteTech;
                } else if (isSupportGroupRole) {
                    availableTech = allGroups;
                } else {
                    availableTech = techniciansAlone;
                }
                JSONObject roleJobject = rolesVsUsers.getJSONObject(roleId);
                Iterator roleNameKey = roleJobject.keys();
                String roleName = (String)roleNameKey.next();
                JSONArray userArray = roleJobject.getJSONArray(roleName);
                int len = userArray.length();
                ArrayList<String> userList = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    JSONObject userPair = userArray.getJSONObject(i);
                    Iterator userNameKey = userPair.keys();
                    String user_Id = (String) userNameKey.next();
                    Set techSet = availableTech.keySet();
                    Long user = Long.valueOf(user_Id);
                    // Pool keys are Longs, so the id string is converted before the lookup. Users
                    // missing from the pool are dropped and only logged.
                    if (techSet.contains(user)) {
                        userList.add(user_Id);
                    } else {
                        logger.log(Level.INFO, " Technician " + userPair.get(user_Id) + "is deleted");
                    }
                }
                String[] user = new String[userList.size()];
                userList.toArray(user);
                // A role whose users were all dropped is still stored, with an empty array.
                roleidVsUsers.put(id, user);
            }
            cmQUtil.copyChangeRoles(roleidVsUsers, changeId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /*
       * Copies the planning stage descriptive fields with their attachments from the old change,
       * then the downtime details.
       * 
       * @Param changeFormObject - form of the old change
       * changeId - long, new change
       * oldChangeId - long
       */
    private void copyPlanStgDtlsAndAttch(ChangeForm changeFormObject, Long changeId, Long oldChangeId) throws Exception {
        ChangeODAPIUtil chgUtil = ChangeODAPIUtil.getInstance();
        // The new change already has its descriptive fields after addChange. They are indexed by
        // name so each old field can find the new field's id. Every name copied below must exist
        // in the new change, because Long.valueOf fails on a missing id.
        JSONObject allPlans = chgUtil.getChangePlan(changeId, null, true);
        JSONArray planArray = allPlans.getJSONArray("descriptive_fields");
        HashMap ids = new HashMap();
        for (int i = 0; i < planArray.length(); i++) {
            JSONObject planObject = planArray.getJSONObject(i);
            ids.put(planObject.getString("name"), planObject.getString("id"));
        }
        JSONObject allOldPlans = chgUtil.getChangePlan(oldChangeId, null, true);
        planArray = allOldPlans.getJSONArray("descriptive_fields");
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        for (int i = 0; i < planArray.length(); i++) {
            JSONObject planObject = planArray.getJSONObject(i);
            Long oldDescId = planObject.getLong("id");
            // Name and attachments come from the per-field lookup, while the description comes
            // from the list entry.
            JSONObject result = chgUtil.getChangePlan(oldChangeId, oldDescId, true);
            String planName = result.getString("name");
            // Review and closure details belong to the old change's outcome and are not carried
            // over.
            if (planName.equals("review_details") || planName.equals("close_details")) {
                continue;
            }
            String newPlanId = (String) ids.get(planName);
            String desc = planObject.isNull("description") ? null : planObject.getString("description");
            // Descriptions that are absent or hold the literal text "null" are left untouched on
            // the new field.
            if (desc != null && !desc.equals("null")) {
                // Rewritten against the new change and field ids before being saved.
                desc = getModifiedDesc(desc, "Change_descriptive_fields", changeId, oldChangeId, Long.valueOf(newPlanId));
                JSONObject desData = new JSONObject();
                desData.put("description", desc);
                SDPAPIUtil.invokeAPICall("change_descriptive_field", Long.valueOf(newPlanId), EntityOperation.UPDATE, desData, null, null, true, userId, false, null); //No i18n
            }
            JSONArray attachArray = result.getJSONArray("attachments");
            Entity entity = Entity.getByName("change_descriptive_field");
            Field attachField = EntityFields.getFieldByName(entity, "attachments");
            // Builds a path of the form
            // /changes/{newChangeId}/descriptive_fields/{newPlanId}/attachments. Every attachment
            // of this field is uploaded again under that path, one file at a time, rather than
            // linked to the old change.
            String urlPath = new StringBuilder().append("/changes/").append(changeId).append("/").append("descriptive_fields").append("/").append(newPlanId).append("/attachments").toString(); //No i18n
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
            for (int j = 0; j < attachArray.length(); j++) {
                JSONObject attachObject = attachArray.getJSONObject(j);
                String description = attachObject.optString("description");
                String filePath = attachObject.getString("path");
                File file = new File(AttachmentUtil.getInstance().getAbsolutePath(filePath));
                Long authId = attachObject.optLong("authentication_id");
                AttachmentUtil.getInstance().handleAttachments(file, authId, navInfo, entity, Long.valueOf(newPlanId), attachField, userId, description); //Not i18n
            }
        }
        // Downtime is copied last, after all descriptive fields.
        copyDownTimeDetails(changeFormObject, changeId, oldChangeId);
    }

    /*
      * Builds the submission stage values of the copy from the old change.
      * Values no longer in use (change type, reason for change, risk, priority, impact, urgency,
      * site, group, basic roles, workflow) are left out.
      * @param submissionFormObject submission form of the old change, Long changeId (changeId from where you have to copy)
      * 
      * @return HashMap of column name and value
      */
    public HashMap getSubmissionStageValues(SubmissionForm submissionFormObject, Long changeId, ArrayList udfDetails, Hashtable availableReq) throws Exception {
        try {
            logger.log(Level.FINE, "In submissionstagevalues for changeId" + changeId);
            HashMap values = new HashMap();
            values.put("TITLE", submissionFormObject.getTitle());
            if (submissionFormObject.getFullDescription() != null) {
                values.put("FULL_DESCRIPTION", submissionFormObject.getFullDescription());
            }
            Long changeTypeId = submissionFormObject.getChangeTypeId();
            Map changeTypeMap = cmQUtil.getActiveChangeTypeDefinition(null);
            // Each lookup value (change type, reason, risk, priority, impact, urgency) is copied
            // only if it is still among the active definitions. Otherwise it is left out and
            // logged. Ids are stored as strings.
            if (changeTypeId != null && !changeTypeMap.isEmpty() && changeTypeMap.keySet().contains(changeTypeId)) {
                values.put("CHANGETYPEID", String.valueOf(changeTypeId));
            } else if (changeTypeId != null) {
                logger.log(Level.INFO, "Change type value is set for not further usage,hence it is not copied ");
            }
            Long rfcId = submissionFormObject.getRfcId();
            Map reasonForChangeMap = cmQUtil.getActiveReasonForChangeDetails(null);
            if (rfcId != null && !reasonForChangeMap.isEmpty() && reasonForChangeMap.keySet().contains(rfcId)) {
                values.put("REASONFORCHANGEID", String.valueOf(rfcId));
            } else if (rfcId != null) {
                logger.log(Level.INFO, " Reason for change value is set for not further usage,hence it is not copied ");
            }
            Long riskID = submissionFormObject.getRiskId();
            Map riskMap = cmQUtil.getActiveRiskDetails(null);
            if (riskID != null && !riskMap.isEmpty() && riskMap.keySet().contains(riskID)) {
                values.put("RISKID", String.valueOf(riskID));
            } else if (riskID != null) {
                logger.log(Level.INFO, " Risk value which is set for not further usage,hence it is not copied ");
            }
            Long priorityID = submissionFormObject.getPriorityId();
            Map priorityMap = WorkOrderUtil.getInstance().priorityDefinition(null);
            if (priorityID != null && !priorityMap.isEmpty() && priorityMap.keySet().contains(priorityID)) {
                values.put("PRIORITYID", String.valueOf(priorityID));
            } else if (priorityID != null) {
                logger.log(Level.INFO, "Priority value : " + SDUtil.getPriorityName(priorityID, null) + " which is set for not further usage,hence it is not copied ");
            }
            Long impactID = submissionFormObject.getImpactId();
            Map impactMap = SDUtil.impactDefinition(null);
            if (impactID != null && !impactMap.isEmpty() && impactMap.keySet().contains(impactID)) {
                values.put("IMPACTID", String.valueOf(impactID));
            } else if (impactID != null) {
                logger.log(Level.INFO, "Impact value : " + SDUtil.getImpactName(impactID, null) + " which is set for not further usage,hence it is not copied ");
            }
            Long urgencyID = submissionFormObject.getUrgencyId();
            Map urgencyMap = SDUtil.urgencyDefinition(null);
            if (urgencyID != null && !urgencyMap.isEmpty() && urgencyMap.keySet().contains(urgencyID)) {
                values.put("URGENCYID", String.valueOf(urgencyID));
            } else if (urgencyID != null) {
                logger.log(Level.INFO, "Urgency value : " + SDUtil.getUrgencyName(urgencyID, null) + " which is set for not further usage,hence it is not copied ");
            }
            this.copyCSIValues(submissionFormObject, values);
            this.copyAssetServices(submissionFormObject, values);
            Long siteId = submissionFormObject.getSiteId();
            AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
            if (siteId != null) {
                Boolean isvalid = sdpBridge.isValidSite(siteId);
                if (isvalid) {
                    values.put("SITEID", String.valueOf(siteId));
                } else {
                    logger.log(Level.INFO, " Site value " + SDUtil.getSiteName(siteId, null) + " which is set for not further usage,hence  not copied ");
                }
            }
            Long groupId = submissionFormObject.getGroupId();
            // The group is considered only when the site was kept or the old change had no site. A
            // group is never kept alongside a site that was dropped.
            if (groupId != null && (siteId != null && values.containsKey("SITEID") || siteId == null)) {
                Boolean isSGrelated = sdpBridge.isSGRelated(siteId, groupId);
                if (isSGrelated) {
                    values.put("GROUPID", String.valueOf(groupId));
                } else {
                    logger.log(Level.INFO, " Group value " + QueueUtil.getInstance().getQueueName(groupId, null) + "which is set for not further usage,hence  not copied ");
                }
            }
            // Must run after SITEID and GROUPID are decided, because the technician check depends
            // on whether GROUPID was kept.
            copyBasicRoles(submissionFormObject, values, availableReq);
            this.copyAdditionalFields(submissionFormObject, values, udfDetails);
            // Every copy starts in the Submission stage with status Requested, whatever stage the
            // old change reached.
            values.put("WFSTATUSID", String.valueOf(ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Submission"), "Requested")));
            values.put("WFSTAGEID", String.valueOf(ChangeAdminUtil.getInstance().getStageId("Submission")));
            try {
                Locale locale = ResourcesUtil.getInstance().getLocale(serviceDeskUtil.getUserId());
                SDResourceBundle bnd = new SDResourceBundle(locale);
                values.put("STATUSCOMMENTS", bnd.getString("sdp.change.copy.statuscomments"));
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while fetching resourcebundle " + e);
                // If the resource bundle cannot be read, the copy still proceeds with a fixed
                // English comment instead of failing.
                values.put("STATUSCOMMENTS", "Error while fetching default statuscomments.kindly update it"); // no i18n
            }
            values.put("TEMPLATEID", String.valueOf(submissionFormObject.getTemplateId()));
            Long wfId = submissionFormObject.getWorkflowId();
            Map workFlowMap = cwfUtil.getActiveWorkflows(null);
            // The workflow is carried over only if it is still active.
            if (wfId != null && workFlowMap != null && workFlowMap.containsKey(wfId)) {
                values.put("WFID", String.valueOf(wfId));
            }
            // Stored as a Long, unlike the other values, which are strings.
            values.put("OLDCHANGEID", changeId);
            return values;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in change management" + e);
            e.printStackTrace();
            throw e;
        }
    }

    private void copyBasicRoles(SubmissionForm submissionFormObject, HashMap values, Hashtable availableReq) throws Exception {
        Long groupId = submissionFormObject.getGroupId();
        Long siteId = submissionFormObject.getSiteId();
        AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
        Map<String, Long> roles = null;
        if (submissionFormObject.getBasicRolesDetail() != null) {
            roles = submissionFormObject.getBasicRolesDetail();
            Iterator roleIterator = roles.keySet().iterator();
            while (roleIterator.hasNext()) {
                String key = (String) roleIterator.next();
                Long id = roles.get(key);
                // User sites are looked up for every role key, but only the technician branch uses
                // them.
                Map techSites = HdServiceDeskUtil.getInstance().getUserSites(id);
                // Technician rules are tried in order. If GROUPID was kept, the technician must
                // belong to that group. Otherwise, with a site, the technician must belong to that
                // site. Otherwise, with no site, the technician must be a known user. Failing
                // that, with neither site nor group, the technician's sites must include key 0.
                if (key.equals("TECHNICIANID") && id != null) {
                    if (values.containsKey("GROUPID")) {
                        if (groupId != null) {
                            if (sdpBridge.isGTRelated(groupId, id)) {
                                values.put(key, String.valueOf(roles.get(key)));
                            }
                        }
                    } else if (siteId != null && techSites != null) {
                        if (techSites.containsKey(siteId)) {
                            values.put(key, String.valueOf(roles.get(key)));
                        }
                    } else if (siteId == null && (availableReq).containsKey(id)) {
                        values.put(key, String.valueOf(roles.get(key)));
                    } else if (siteId == null && groupId == null)
                    {
                        if (techSites != null && techSites.containsKey(0l))
                        {
                            values.put(key, String.valueOf(roles.get(key)));
                        }
                        logger.log(Level.FINE, " Technician value " + id + " which is set for not further usage,hence  not copied ");
                    }
                } else if (key.equals("CHANGEMANAGERID") && id != null) {
                    // The change manager is kept only if the user still holds the change manager
                    // role.
                    LinkedHashMap cmHash = hdUtil.getUsersforRole(cmCQUtil.getSDCMRoleID(), null);
                    if (cmHash != null && cmHash.containsKey(id)) {
                        values.put(key, String.valueOf(roles.get(key)));
                    } else {
                        logger.log(Level.FINE, " Change Manager value " + id + " which is set for not further usage,hence  not copied ");
                    }
                } else if (id != null && (availableReq).keySet().contains(id))
                {
                    values.put(key, String.valueOf(roles.get(key)));
                } else {
                    logger.log(Level.FINE, " Requester value " + id + "which is set for not further usage,hence  not copied ");
                }
            }
        }
        // reqName follows INITIATORID. It is the old requester name only when the initiator was
        // kept, and an empty string otherwise.
        if (values.containsKey("INITIATORID") && submissionFormObject.getReqName() != null) {
            values.put("reqName", String.valueOf(submissionFormObject.getReqName()));
        } else {
            values.put("reqName", "");
        }
    }

}
