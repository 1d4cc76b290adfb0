/*
 * Serves as the shared helper for change management, reached through a lazily built singleton
 * whose constructor copies many service singletons into static fields, so those statics stay null
 * until an instance exists. Change data is read through a per-thread map: each
 * get...FromThreadLocal method returns the cached entry or loads and stores it, and callers reset
 * entries when they move to another change, as getALLChangeDO and sendAllEscalationNotifications
 * do. The notification methods fill configured templates through getReplacedString, add per-user
 * links with replaceLink and send through the shared problem-and-change helper. The copy flow runs
 * in one user transaction, and the SLA methods pick an SLA, derive the scheduled end time,
 * escalation times and the overdue flag, and record history rows in the same DataObject.
 */
package com.adventnet.servicedesk.change;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.CCIUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeConfigurationForm;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class contains common methods used for Change business logic.
 * </p>
 * 
 * This class also implements the Singleton design pattern.
 */
public class ChangeManagementUtil {

    /**
     * Singleton stored by getInstance. notifyAndProcessWorkflow, notifySplUsersOnCompletion,
     * handleChangeNotification and the escalation methods call through this field directly, so
     * they reach whatever instance getInstance stored, which can be a subclass supplied by the
     * util-class registry.
     */
    private static ChangeManagementUtil cmUtil = null;

    /**
     * Source of stage, status, role and change type lookups, assigned by the constructor and read
     * by most workflow and approval methods in this class.
     */
    private static ChangeAdminUtil cmAdmin = null;

    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());

    /**
     * Resource helper used to localise the All Technicians label in copychangeRoles and
     * getLabelDetails.
     */
    private ResourcesUtil rUtil = null;

    /**
     * Shared problem-and-change helper that sends every notification, creates history and
     * history-diff rows, updates the CMDB and assigns owners during bulk assignment.
     */
    private ProblemAndChangeUtil pcUtil = null;

    /**
     * The public static service handles below are assigned only in the constructor, so code
     * elsewhere that reads them directly sees null until the first instance has been built.
     */
    public static DataAccessUtil dataAccess = null;

    public static ChangeTemplateUtil chgTpltUtil = null;

    public static ServiceDeskUtil serviceDeskUtil = null;

    public static final String STRING_ZERO = "0";

    public static RelationalAPI relApi = null;

    public static NotificationFactory notifFac = null;

    public static NotificationUtil nUtil = null;

    public static NotificationStringParser nParser = null;

    public static HdServiceDeskUtil hdUtil = null;

    private static RequestActionExecutionUtil raUtil = null;

    private static ActionExecutionUtil aeUtil = null;

    /**
     * Per-thread cache map with the keys "ChangeDetails", "ChangeDetailsFull",
     * "ChangeAttachmentDetails" and "ChangeDescriptionIDs". A null value under a key counts as
     * missing. The helpers also keep "ChangeDownTimeDetails", "ROLEIDS_<user>_<change>", "PreApp"
     * and "CloseMandFields" here. Values stay on the thread until they are reset or overwritten.
     */
    public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();

    /**
     * Query helper behind most reads and writes of change rows, roles, down-time, comments and
     * history in this class.
     */
    public static CMQueryUtil cmQUtil = null;

    public static CMCrossQueryUtil cmCQUtil = null;

    public static HdCMDBUtil hdCmdbUtil = null;

    public static CMDBUtil cmdbUtil = null;

    /**
     * Message text of the exception copyChange throws for a deleted template; copyChange writes
     * the same text as a literal, so changing this constant alone does not change that message.
     */
    public static final String COPY_TEMPLATEERROR = "Template is deleted";

    public static final String COPY = "COPY";

    /**
     * Fallback status comment for a copied change when the localised text cannot be loaded;
     * getSubmissionStageValues writes the same text as a literal.
     */
    public static final String COPY_STATUSCOMMENTSERROR = "Error while fetching default statuscomments.kindly update it";

    private static ChangeSLAUtil changeSLAUtil = null;

    private static SLAUtil slaUtil = null;

    private static ChangeWFConfigUtil cwfUtil = null;

    /**
     * Protected so a subclass can be supplied through the util-class registry. All the getInstance
     * calls share one try block, so when one throws, every field assigned after it stays null and
     * the failure is only logged.
     */
    protected ChangeManagementUtil() {
        try {
            rUtil = ResourcesUtil.getInstance();
            pcUtil = ProblemAndChangeUtil.getInstance();
            dataAccess = DataAccessUtil.getInstance();
            chgTpltUtil = ChangeTemplateUtil.getInstance();
            serviceDeskUtil = ServiceDeskUtil.getInstance();
            relApi = RelationalAPI.getInstance();
            notifFac = NotificationFactory.getInstance();
            nUtil = NotificationUtil.getInstance();
            nParser = NotificationStringParser.getInstance();
            hdUtil = HdServiceDeskUtil.getInstance();
            cmQUtil = CMQueryUtil.getInstance();
            cmCQUtil = CMCrossQueryUtil.getInstance();
            cmAdmin = ChangeAdminUtil.getInstance();
            hdCmdbUtil = HdCMDBUtil.getInstance();
            cmdbUtil = CMDBUtil.getInstance();
            changeSLAUtil = ChangeSLAUtil.getInstance();
            slaUtil = SLAUtil.getInstance();
            cwfUtil = ChangeWFConfigUtil.getInstance();
            raUtil = RequestActionExecutionUtil.getInstance();
            aeUtil = ActionExecutionUtil.getInstance();
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error getting instance of apis" + e.getMessage());
        }
    }

    /**
     * Builds the singleton on first use: it first asks ServiceDeskUtil for a class registered
     * under CHANGE_MANAGEMENT_UTIL and falls back to this class when none is returned. An
     * exception during the lookup is logged and leaves cmUtil as it was, so callers can receive
     * null.
     */
    public static ChangeManagementUtil getInstance() {
        logger.entering("ChangeManagementUtil", "getInstance()");
        if (cmUtil == null) {
            try {
                cmUtil = (ChangeManagementUtil) ServiceDeskUtil.getUtilClassInstance("CHANGE_MANAGEMENT_UTIL", null);
                if (cmUtil == null) {
                    cmUtil = new ChangeManagementUtil();
                }
            } catch (Exception exc) {
                logger.log(Level.SEVERE, "Exception in ChangeManagementUtil.getInstance :: ", exc);
            }
        }
        logger.exiting("ChangeManagementUtil", "getInstance()");
        return cmUtil;
    }

    /**
     * Reads SLAID from the thread's cached change details. A change whose SLA was altered on this
     * thread after caching reports its old value until resetChangeDetailsInThreadLocal runs.
     */
    public boolean doesChangeHaveSLA(Long changeId) throws Exception{
        DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
        Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
        return (slaId != null);
    }

    /**
     * Returns the cached SLAID, or null when the change has no SLA; it has the same caching caveat
     * as doesChangeHaveSLA.
     */
    public Long getChangeSLAID(Long changeId) throws Exception {
        DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
        Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
        return slaId;
    }

    /**
     * notifyCMCOCR maps a role name such as ChangeOwner to a ChangeDetails column. For each column
     * that holds a user id, the role id is mapped to a one-element user list and notifyRoles sends
     * the assignment templates. Example: {ChangeOwner: TECHNICIANID} with TECHNICIANID 5 gives
     * {ownerRoleId: [5]}. Roles whose column is null are skipped, and any exception is logged
     * rather than thrown.
     */
    public void notifyCMCOCR(DataObject chgDO,HashMap<String,String> notifyCMCOCR) {
        try {
            logger.log(Level.FINER,"notifycmcocr() chdo::"+chgDO+" map::"+notifyCMCOCR);
            // Takes the first ChangeDetails row, so chgDO is expected to describe a single change.
            Row notifR=chgDO.getRow("ChangeDetails");
            Long chId=(Long)notifR.get("CHANGEID");
            HashMap<Long,ArrayList> roleVsId=new HashMap<>();
            Iterator<String> notifIt=notifyCMCOCR.keySet().iterator();
            while(notifIt.hasNext()){
                String roleName=notifIt.next();
                String dbId=notifyCMCOCR.get(roleName);
                Long val=(Long)notifR.get(dbId);
                if(val!=null){
                    ArrayList usrId=new ArrayList(1);
                    usrId.add(val);
                    roleVsId.put(ChangeAdminUtil.getInstance().getRoleID(roleName),usrId);
                }
            }
            logger.log(Level.FINER,"notifycmcocr() rolevsid::"+roleVsId);
            // Nothing is sent when no listed column held a user.
            if(!roleVsId.isEmpty()){
                notifyRoles(roleVsId,chId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while notifying Users "+notifyCMCOCR,e);
        }
    }

    public Long getSDCMRoleID() throws Exception{
        return cmCQUtil.getSDCMRoleID();
    }

    /**
     * Passes null for cancelAssocProject, so child projects are never cancelled through this
     * overload.
     */
    public boolean deleteChange(Long changeId) throws Exception {
        return deleteChange(changeId,null);
    }
    /**
     * Incident mappings, attachment paths and child project ids are all read before
     * cmQUtil.deleteChange runs, so they are captured while the change still links them.
     * Attachments are removed, the CMDB is told and linked requests are detached whatever res is.
     * Two system-log entries are written: one only on success, and one recording the attempt.
     */
    public boolean deleteChange(Long changeId, String cancelAssocProject) throws Exception {
        logger.log(Level.FINER,"deleteChange() changeid::"+changeId);
        DataObject dataObject = cmQUtil.getAllIncidentsOfChangeAsDO(changeId);
        List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("change", changeId, null);
        ArrayList<Long> childProjectIDs = ProjectChangeAssociationUtil.getInstance().getParentChildProjects(changeId);
        StringBuffer delBuf = new StringBuffer();
        delBuf.append("User " + HdServiceDeskUtil.getInstance().getLoginName() + " trying to delete Change : " + changeId);
        boolean res = cmQUtil.deleteChange(changeId);
        // cancelAssocProject must be exactly the string "true"; any other value, null included,
        // leaves child projects untouched.
        if("true".equals(cancelAssocProject) && childProjectIDs.size() > 0)
            ProjectChangeAssociationUtil.getInstance().cancelChildProjectOnChangeDelete(childProjectIDs);
        AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
        if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
            DataObject changeDO = CMSubmission.getInstance().getChangeDetailsTable(changeId);
            pcUtil.updateCMDB("change", "DeleteChange", changeDO);
        }
        Iterator woIdList = null, woIdCausedByChgList = null;
        // Each mapping table is checked before reading because the incident DataObject may lack
        // either table.
        if(dataObject.containsTable("IncidentToChangeMapping")){
            woIdList = dataObject.getRows("IncidentToChangeMapping");
        }
        if(dataObject.containsTable("IncidentCausedByChange")){
            woIdCausedByChgList = dataObject.getRows("IncidentCausedByChange");
        }
        if(woIdList != null){
            // The second argument names the request flag to clear: HASCHANGE for requests mapped
            // to the change, HASCAUSEDBYCHANGE for requests the change caused.
            WorkOrderUtil.getInstance().detachMappedIncidents(woIdList, "HASCHANGE");
        }
        if(woIdCausedByChgList != null){
            WorkOrderUtil.getInstance().detachMappedIncidents(woIdCausedByChgList, "HASCAUSEDBYCHANGE");
        }
        logger.log(Level.FINER,"deletechange() res::"+res);
        if(res) {
            String user=SDUtil.getTechName(serviceDeskUtil.getUserId(),"N/A");
            serviceDeskUtil.populateSystemLog("Change", "", "Change with ID: " + changeId + " is deleted", "" , 2, 3);
            logger.log(Level.FINE,"Change with ID: "+changeId+" is deleted by "+user);
        }
        // This entry is written even when deletion failed, so the log keeps every attempt.
        ServiceDeskUtil.getInstance().populateSystemLog("Change", "", delBuf.toString(), "" , 2, 3);
        return res;
    }

    /**
     * Builds one entry per ChangeHistory row: a two-element list whose first item maps USER_NAME,
     * USER_ID, DATE and OPERATION, and whose second item lists [label, previous, current] triples
     * from the ChangeHistoryDiff rows with the same HISTORYID. Id columns are turned into display
     * names. Example: a STAGEID diff from "" to "12" gives ["STATUS", "None", name of stage 12].
     * changeId must parse as a long.
     */
    public ArrayList getChangeHistory(String changeId,Long userID)throws Exception{
        long start = System.currentTimeMillis();
        logger.log(Level.FINER,"getchangehistory() changeid::"+changeId+" userID::"+userID);
        DataObject dataObject = cmQUtil.getChangeHistoryDO(new Long(changeId));
        ArrayList list = new ArrayList();
        if(dataObject.containsTable("ChangeHistory"))
        {
            Iterator hist = dataObject.getRows("ChangeHistory");
            while(hist.hasNext())
            {
                ArrayList mainList = new ArrayList();
                HashMap histDetails = new HashMap();
                Row curRow = (Row)hist.next();
                histDetails.put("USER_NAME",SDUtil.getUserName((Long)curRow.get("OPERATIONOWNERID"), " "));
                histDetails.put("USER_ID",curRow.get("OPERATIONOWNERID"));
                histDetails.put("DATE",(Long)curRow.get("OPERATIONTIME"));
                histDetails.put("OPERATION",curRow.get("OPERATION"));
                ArrayList histDiffDetails = new ArrayList();
                // Selects only the diff rows belonging to this history entry from the DataObject
                // already loaded, without another query.
                Criteria crit = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"), curRow.get("HISTORYID"), 0);
                Iterator diff = dataObject.getRows("ChangeHistoryDiff", crit);
                while(diff.hasNext())
                {
                    Row diffRow = (Row)diff.next();
                    ArrayList diffDetails = new ArrayList();
                    String columnName = (String) diffRow.get("COLUMNNAME");
                    String prev = (String) diffRow.get("PREV_VALUE");
                    String curr = (String) diffRow.get("CURRENT_VALUE");
                    if ("CATEGORYID".equals(columnName)) {
                        diffDetails.add("CATEGORY");
                        // These id branches need both stored values to be numeric strings; a
                        // non-numeric value raises NumberFormatException and aborts the whole
                        // history list. Unknown ids fall back to None.
                        diffDetails.add(SDUtil.getCategoryName(new Long(prev), "None"));
                        diffDetails.add(SDUtil.getCategoryName(new Long(curr), "None"));
                    } else if ("IMPACTID".equals(columnName)) {
                        diffDetails.add("IMPACT");
                        diffDetails.add(SDUtil.getImpactName(new Long(prev), "None"));
                        diffDetails.add(SDUtil.getImpactName(new Long(curr), "None"));
                    } else if ("SUBCATEGORYID".equals(columnName)) {
                        diffDetails.add("SUB CATEGORY");
                        diffDetails.add(SDUtil.getSubCategoryName(new Long(prev), "None"));
                        diffDetails.add(SDUtil.getSubCategoryName(new Long(curr), "None"));
                    } else if ("ITEMID".equals(columnName)) {
                        diffDetails.add("ITEM");
                        diffDetails.add(SDUtil.getItemName(new Long(prev), "None"));
                        diffDetails.add(SDUtil.getItemName(new Long(curr), "None"));
                    } else if ("STAGEID".equals(columnName)) {
                        diffDetails.add("STATUS");
                        // STAGEID is the only id column whose empty previous value is accepted; it
                        // shows as None.
                        if (prev.equals("")) {
                            diffDetails.add("None");
                        } else {
                            diffDetails.add(cmAdmin.getStageName(new Long(prev), "None"));
                        }
                        diffDetails.add(cmAdmin.getStageName(new Long(curr), "None"));
                    } else if ("PRIORITYID".equals(columnName)) {
                        diffDetails.add("PRIORITY");
                        diffDetails.add(SDUtil.getPriorityName(new Long(prev), "None"));
                        diffDetails.add(SDUtil.getPriorityName(new Long(curr), "None"));
                    } else if ("Technician".equals(columnName)) {
                        diffDetails.add("Technician");
                        // Technician diffs store the literal "None" for no technician, and that
                        // value is shown as UnAssigned rather than parsed as an id.
                        if (prev.equals("None")) {
                            diffDetails.add("UnAssigned");
                        } else {
                            diffDetails.add(SDUtil.getUserName(new Long(prev), "UnAssigned"));
                        }
                        if (curr.equals("None")) {
                            diffDetails.add("UnAssigned");
                        } else {
                            diffDetails.add(SDUtil.getUserName(new Long(curr), "UnAssigned"));
                        }
                    } else if ("CREATEDTIME".equals(columnName)) {
                        diffDetails.add(columnName);
                        // CREATEDTIME values are long timestamps kept as strings; getTimeAsString
                        // formats them for userID, or for the current user when userID is null.
                        diffDetails.add(getTimeAsString(userID, new Long(prev)));
                        diffDetails.add(getTimeAsString(userID, new Long(curr)));
                    } else {
                        diffDetails.add(columnName);
                        // Every other column is shown as stored: an empty or null previous value
                        // becomes None, while the current value is passed through unchanged, even
                        // when null.
                        String value = (String) diffRow.get("PREV_VALUE");
                        if (value == null || value.equals("")) {
                            value = "None";
                        }
                        diffDetails.add(value);
                        diffDetails.add(diffRow.get("CURRENT_VALUE"));
                    }
                    histDiffDetails.add(diffDetails);
                }
                mainList.add(histDetails);
                mainList.add(histDiffDetails);
                list.add(mainList);
            }
        }
        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : getChangeHistory : $0 ms", new Object[]{end - start});
        logger.log(Level.FINER,"getchangehistory() list::"+list);
        return list;
    }

    /**
     * Loads the CAB user rows with the flag false and converts them through the public overload.
     */
    private HashMap<Long,ArrayList> getChangeCABUsers(Long changeId) throws Exception {
        logger.log(Level.FINER,"getchangecabusers() changeid::"+changeId);
        DataObject cabList = cmQUtil.getChangeCABUsersDO(changeId,false);
        return getChangeCABUsers(cabList);
    }

    /**
     * Returns a one-entry map from the CAB role id to a list of [userId, FIRST_NAME] pairs, one
     * per AaaUser row. With no rows the value is null rather than an empty list, so callers must
     * check for null, as deleteNonLoginKeys does.
     */
    public HashMap<Long,ArrayList> getChangeCABUsers(DataObject cabList) throws Exception {
        HashMap<Long,ArrayList> cabVsUsr=new HashMap();
        ArrayList<ArrayList> wrap=new ArrayList();
        cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"),wrap);
        boolean isEmpty=true;
        Iterator<Row> iter = cabList.getRows("AaaUser");
        while(iter.hasNext())
        {
            isEmpty=false;
            Row row = iter.next();
            Long userId = (Long)row.get("USER_ID");
            ArrayList user=new ArrayList(2);
            user.add(0,userId);
            // Looks the row up again by USER_ID to read FIRST_NAME; getRow returns the first row
            // that matches.
            Criteria critUser = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
            Row nameR=cabList.getRow("AaaUser",critUser);
            String usrName=(String)nameR.get("FIRST_NAME");
            user.add(1,usrName);
            wrap.add(user);
        }
        if(isEmpty)
            cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"),null);
        logger.log(Level.FINER,"getchangecabusers() cabuser::"+cabVsUsr);
        return cabVsUsr;
    }

    public Long getMyOpenChangesCount(Long userId) throws Exception {
        return cmQUtil.getMyOpenChangesCount(userId);
    }

    /**
     * Chooses the stages whose closure-mandatory fields must be checked before a status move. When
     * nextStatus is the Close stage's Completed status, every stage listed for the change is
     * included; otherwise only currentStage, and only when a stage jump exists. Returns null when
     * no stage applies; otherwise returns the fields and also stores them in the thread-local map.
     */
    public JSONObject getCloseMandFields(Long changeId, Long currentStage, boolean hasStageJump, Long nextStatus) throws Exception {
        logger.log(Level.FINE, "getCloseMandFields():: ChangeID: " + changeId + " FromStage: " + currentStage + " hasNextConnector: " + hasStageJump + " NextStatus: " + nextStatus);
        Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        List closeMandStages = new ArrayList();
        // Comparing nextStatus to compStId also copes with a null Completed id, which simply makes
        // isClosing false.
        boolean isClosing = nextStatus != null && nextStatus.equals(compStId);
        if(isClosing){
            closeMandStages = ChangeOldUIUtil.getInstance().getCloseMandStages(changeId).toList();
        } else if(currentStage !=null && hasStageJump){
            closeMandStages.add(currentStage);
        }
        logger.log(Level.INFO, "getCloseMandFields():: Stages that are included for closure rule check: " + closeMandStages);
        if(closeMandStages.size() != 0) {
           JSONObject closeMandFields = cmAdmin.getCloseMandFields(changeId, null, closeMandStages);
           // The thread-local copy wraps the fields with isclose_by_workflow so a later reader
           // knows whether closure itself triggered the check; the method returns the bare fields.
           setCloseMandFieldsInThreadLocal(new JSONObject().put("isclose_by_workflow", isClosing).put("close_mand_fields", closeMandFields));
           return closeMandFields;
        }
        return null;
    }

    /**
     * Drops the whole per-thread map, so details, attachments, down-time, role ids and flags all
     * load fresh on next use; sendAllEscalationNotifications calls this before each change.
     */
    public void resetThreadLocal() throws Exception {
        thLocalRef.set(null);
    }

    /**
     * Returns the cached ChangeDetails DataObject without checking that it belongs to changeId, so
     * a map filled for another change hands back that change. Code that switches changes on one
     * thread resets the cache first.
     */
    public DataObject getChangeDetailsFromThreadLocal(Long changeId) throws Exception{
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            DataObject chgDO = (DataObject) hMapLcl.get("ChangeDetails");
            if (chgDO != null) {
                return chgDO;
            } else {
                return setChangeDetailsInThreadLocal(null,changeId);
            }
        } else {
            return setChangeDetailsInThreadLocal(null,changeId);
        }
    }

    /**
     * Loads the details through CMSubmission when chgDO is null, creates the per-thread map lazily
     * and caches the result under ChangeDetails, replacing any earlier value.
     */
    public DataObject setChangeDetailsInThreadLocal(DataObject chgDO,Long changeId) throws Exception {
        if (chgDO == null) {
            chgDO = CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeDetails", chgDO);
        return chgDO;
    }

    /**
     * Sets ChangeDetails and ChangeDetailsFull to null instead of removing them; the getters treat
     * null as missing and reload. A thread without a map is left without one.
     */
    public void resetChangeDetailsInThreadLocal() {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("ChangeDetailsFull") != null || hMapLcl.get("ChangeDetails") != null) {
            hMapLcl.put("ChangeDetails", null);
            hMapLcl.put("ChangeDetailsFull", null);
        }
    }

    /**
     * Same cache pattern as the details getter, under ChangeAttachmentDetails; the key does not
     * include changeId, so one change's attachments are served until the entry is reset.
     */
    public DataObject getChangeAttachmentsFromThreadLocal(Long changeId) throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            DataObject chgDO = (DataObject) hMapLcl.get("ChangeAttachmentDetails");
            if (chgDO != null) {
                return chgDO;
            } else {
                return setChangeAttachmentsInThreadLocal(null,changeId);
            }
        } else {
            return setChangeAttachmentsInThreadLocal(null,changeId);
        }
    }

    /**
     * Loads the attachment rows through cmQUtil when chgDO is null and caches them for the thread.
     */
    public DataObject setChangeAttachmentsInThreadLocal(DataObject chgDO,Long changeId) throws Exception {
        if (chgDO == null) {
            chgDO = cmQUtil.getChangeAttachmentDetails(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeAttachmentDetails", chgDO);
        return chgDO;
    }

    /**
     * Clears only the attachment entry, so the details and other cached entries stay.
     */
    public void resetChangeAttachmentsInThreadLocal() {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("ChangeAttachmentDetails") != null) {
            hMapLcl.put("ChangeAttachmentDetails", null);
        }
    }

    /**
     * Returns the cached map from column name to descriptive-field id, loading it through the API
     * as userId on a miss; like the other caches it is not keyed by change.
     */
    public HashMap getChangeDescriptionIdsFromThreadLocal(Long changeId,Long userId) throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            HashMap descIDS = (HashMap) hMapLcl.get("ChangeDescriptionIDs");
            if (descIDS != null) {
                return descIDS;
            } else {
                return setChangeDescriptionIdsInThreadLocal(changeId,userId);
            }
        } else {
            return setChangeDescriptionIdsInThreadLocal(changeId,userId);
        }
    }

	// Thread-local helpers for change details, down-time and roles, and the notification
	// routines that send mails to change users.

	public HashMap setChangeDescriptionIdsInThreadLocal(Long changeId, Long userId) throws Exception {
		// Calls the v3 API for /changes/{changeId}/descriptive_fields as userId and maps each
		// field's column name to its id. Example: a field named roll_out_plan with id "301" gives
		// ROLLOUTPLAN -> "301". The map is cached for the thread and returned.
		String urlPath = new StringBuilder().append("/changes/").append(changeId).append("/").append("descriptive_fields").toString();
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_descriptive_field", null, EntityOperation.GET, null, navInfo, null, true, userId, false, null);
		JSONObject allPlans = apiRequest.result.getResultJSON(EntityOperation.GET);
		JSONArray planArray = allPlans.getJSONArray("descriptive_fields");
		HashMap ids = new HashMap();
		for (int i = 0; i < planArray.length(); i++) {
			JSONObject planObject = planArray.getJSONObject(i);
			String planName = planObject.getString("name");
			String value = null;
			switch (planName) {
			case "impact_details":
				value = "IMPACTDESC";
				break;
			case "roll_out_plan":
				value = "ROLLOUTPLAN";
				break;
			case "back_out_plan":
				value = "BACKOUTPLAN";
				break;
			case "checklist":
				value = "CHECKLIST";
				break;
			case "review_details":
				value = "REVIEW";
				break;
			// A field name outside the listed five leaves value null, so all such fields share the
			// null key and only the last one's id remains.
			default:
				break;
			}
			ids.put(value, planObject.getString("id"));
		}
		HashMap hMapLcl = (HashMap) ChangeManagementUtil.thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			ChangeManagementUtil.thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ChangeDescriptionIDs", ids);
		return ids;
	}
	
	
	/**
	 * Same cache pattern for down-time rows under ChangeDownTimeDetails; a miss loads them through
	 * cmQUtil.getDownTimeDO.
	 */
	public DataObject getChangeDownTimeDetailsFromThreadLocal(Long changeId) throws Exception {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl != null) {
			DataObject chgDO = (DataObject)hMapLcl.get("ChangeDownTimeDetails");
			if (chgDO != null) {
				return chgDO;
			}
			return setChangeDownTimeDetailsInThreadLocal(null, changeId);
		}
		return setChangeDownTimeDetailsInThreadLocal(null, changeId);
	}
	
	public DataObject setChangeDownTimeDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception {
		if (chgDO == null) {
			chgDO = cmQUtil.getDownTimeDO(changeId);
		}
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ChangeDownTimeDetails", chgDO);
		return chgDO;
	}
	
	/**
	 * Clears only the down-time entry, leaving the map itself and other entries in place.
	 */
	public void resetChangeDownTimeDetailsInThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl ==null) {
			return;
		}
		if (hMapLcl.get("ChangeDownTimeDetails") != null) {
			hMapLcl.put("ChangeDownTimeDetails",null);
		}
	}
	
	/**
	 * The key joins user and change ids, as in ROLEIDS_5_100, so several user and change pairs can
	 * be cached on one thread. Returns null on a miss; the caller is expected to compute the roles
	 * and store them with setUsersRolesInThreadLocal.
	 */
	public List getUsersRoleFromThreadLocal(String userId, String changeId) {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl != null) {
			return (List)hMapLcl.get("ROLEIDS_"+userId+"_"+changeId);
		}
		return null;
	}
	
	/**
	 * Stores the role list under ROLEIDS_<userId>_<changeId>, creating the per-thread map when
	 * absent.
	 */
	public void setUsersRolesInThreadLocal(String userId, String changeId, List roleIds) {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ROLEIDS_"+userId+"_"+changeId,roleIds);
		
	}
	
	/**
	 * The pre-approval flag is the presence of any non-null object under PreApp;
	 * getPreAppFlagFromThreadLocal returns that marker or null.
	 */
	private void setPreAppFlagInThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("PreApp", new Object());
	}
	
	/**
	 * Stores null under PreApp, which reads as unset; unlike the other reset methods this one
	 * creates the map when it is absent.
	 */
	private void resetPreAppFlagInThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("PreApp", null);
	}
	
	/**
	 * Returns the PreApp marker, or null when no map or no flag exists.
	 */
	private Object getPreAppFlagFromThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl != null) {
			Object result = (Object)hMapLcl.get("PreApp");
			return result;
		}
		return null;
	}
	
	/**
	 * Expects the per-thread map to exist, as after getCloseMandFields stored a result; with no
	 * map this throws NullPointerException. The returned object carries isclose_by_workflow and
	 * close_mand_fields.
	 */
	public JSONObject getCloseMandFieldsFromThreadLocal() throws Exception {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		return (JSONObject)hMapLcl.get("CloseMandFields"); 
	}
	
	/**
	 * Stores the wrapper object built by getCloseMandFields, creating the map when needed.
	 */
	public void setCloseMandFieldsInThreadLocal(JSONObject closeMandFields) throws Exception {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl == null) {
			hMapLcl = new HashMap();
			thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("CloseMandFields", closeMandFields);
	}
	
	/**
	 * Clears only the CloseMandFields entry.
	 */
	public void resetCloseMandFieldsInThreadLocal() {
		HashMap hMapLcl = (HashMap)thLocalRef.get();
		if (hMapLcl ==null) {
			return;
		}
		if (hMapLcl.get("CloseMandFields") != null) {
			hMapLcl.put("CloseMandFields",null);
		}
	}
	
	/**
	 * Deletes the stored non-login link keys only for users in delList who no longer play a part
	 * in the change: users mapped to a role directly or through a group's technicians, the owner,
	 * manager and requester columns, and CAB users. Example: delList [4, 9] where 9 is still
	 * change manager deletes only 4's key. When every listed user still plays a part, nothing is
	 * deleted.
	 */
	public void deleteNonLoginKeys(Long changeId,ArrayList delList)throws Exception{
		logger.log(Level.FINER, "deletenonloginkeys() changeid::"+changeId+" dellist::"+delList);
		ArrayList<Long> playingUsrs = new ArrayList<Long>();
		DataObject dObj=cmQUtil.getChangeRoleUserMappingDO(changeId);
		Iterator<Row>rows=dObj.getRows("ChangeRoleUserMapping");
		while(rows.hasNext()){
			Row entry=rows.next();
			Long uId=(Long)entry.get("USERID");
			if(uId!=null){
				playingUsrs.add(uId);
			}
			else{
				Long gId=(Long)entry.get("GROUPID");
				if(gId!=null){
					// A mapping that names a group instead of a user counts every technician of
					// that queue as playing a part.
					Set<Long> userSet=HdServiceDeskUtil.getInstance().getQueueTechnicians(gId.toString()).keySet();
					playingUsrs.addAll(userSet);
				}
			}
		}
		
		DataObject obj = getChangeDetailsFromThreadLocal(changeId);
		
		Row data=obj.getRow("ChangeDetails");
		// These columns may be null; adding null is harmless because contains compares each
		// delList id against the list.
		playingUsrs.add((Long)data.get("TECHNICIANID"));
		playingUsrs.add((Long)data.get("CHANGEMANAGERID"));
		playingUsrs.add((Long)data.get("INITIATORID"));
		HashMap cabMap = getChangeCABUsers(changeId);
		ArrayList cab = (ArrayList)cabMap.get(ChangeAdminUtil.getInstance().getRoleID("CAB"));
		// getChangeCABUsers returns null rather than an empty list when there is no CAB user,
		// hence this check.
		if(cab != null) {
			Iterator cabIterator = cab.iterator();
			while(cabIterator.hasNext()) {
				ArrayList temp = (ArrayList)cabIterator.next();
				playingUsrs.add((Long)temp.get(0));
			}
		}
		logger.log(Level.FINER, "Playing Users "+playingUsrs+" Users to be deleted "+delList);
		Iterator<Long> ir=delList.iterator();
		ArrayList usersToBeDeleted=new ArrayList();
		while(ir.hasNext()){
			Long uId=ir.next();
			if(!playingUsrs.contains(uId)){
				usersToBeDeleted.add(uId);
			}
		}
		logger.log(Level.FINER, "deletenonloginkeys() userstobedeleted::"+usersToBeDeleted);
		if(!usersToBeDeleted.isEmpty()){
			cmQUtil.deleteNonLoginKeys(changeId, usersToBeDeleted);
		}
	}
	
	/**
	 * Uses a null DataObject, so notifyRoles loads the change through CMSubmission.
	 */
	public void notifyRoles(HashMap<Long,ArrayList> roles,Long changeId){
		DataObject changeDO=null;
		notifyRoles(roles, changeId, changeDO);
	}
	
	/**
	 * Sends the assignment templates, e-mail and SMS, with the CH_NOT_TECH indicator to the users
	 * of each role.
	 */
	public void notifyRoles(HashMap<Long,ArrayList> roles,Long changeId,DataObject changeDO){
		
		ArrayList notTypes = new ArrayList();
		notTypes.add("ChangeAssigned");
		notTypes.add("ChangeAssigned_SMS");
		String notInd  = "CH_NOT_TECH";		
		notifyRoles(changeId, changeDO, roles, notTypes, notInd);
	}
	/**
	 * Uses a null DataObject, so the change is loaded inside notifyRoles.
	 */
	public void notifyRemovedUsers(HashMap<Long,ArrayList> roles,Long changeId){
		DataObject changeDO=null;
		notifyRemovedUsers(roles, changeId, changeDO);
	}
	
	/**
	 * Sends the ChangeRoleRemoval template with the CH_NOT_REMOVAL_TECH indicator to users taken
	 * off a role.
	 */
	public void notifyRemovedUsers(HashMap<Long,ArrayList> roles,Long changeId,DataObject chgDO) {
		ArrayList notTypes = new ArrayList();
		notTypes.add("ChangeRoleRemoval");
		String notInd = "CH_NOT_REMOVAL_TECH";
		notifyRoles(changeId, chgDO, roles, notTypes, notInd);
	}
	
	/**
	 * Generic overload that loads the change itself, letting callers choose the templates and
	 * indicator.
	 */
	public void notifyRoles(Long changeId, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) {
		DataObject changeDO=null;
		notifyRoles(changeId, changeDO, roles, notTypes, notInd);
	}

	/**
	 * For each enabled template the subject and content are filled from the change once, then
	 * $RoleName is put into the subject per role. Without a non-login link, all addresses of a
	 * role are joined with commas and one message goes out after the last user; with $NonLoginLink
	 * or $ApprovalLink in the content each user gets a separate message, since the link carries
	 * that user's id and key. Exceptions are logged, not thrown.
	 */
	public void notifyRoles(Long changeId, DataObject chgDO, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) {
		logger.log(Level.FINER, "notifyroles() roles::"+roles+" changeid::"+changeId);
		try{
			
			
			if(!roles.isEmpty()){
				if(chgDO == null) chgDO = CMSubmission.getInstance().getChangeDO(changeId);
				nUtil.getReplaceListForChange(); 
				boolean hasNonLogin = false;
				for(int count = 0 ; count < notTypes.size() ; count++) {
			
					String notType = (String) notTypes.get(count);
					if(nUtil.isNotificationEnabled(notType)){
						String subjectOrg=nParser.getSubjectConfiguration(notType);
						String content=nParser.getContentConfiguration(notType);
						// Only the content decides this, because verifyNonLoginLink ignores its
						// subject argument.
						hasNonLogin = verifyNonLoginLink(subjectOrg,content);
						subjectOrg = nUtil.getReplacedString(subjectOrg,chgDO,nUtil.getReplaceListForChange());
						content = getReplacedString(content,chgDO,nUtil.getReplaceListForChange(),null);
						Iterator<Long> it=roles.keySet().iterator();
						while(it.hasNext()){
							String type = "E-Mail";
							Long role=it.next();
							String roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(role);
							logger.log(Level.FINER, "notifyroles() rolename::"+roleName);
							// replaceVariable replaces only the first $RoleName in the subject.
							String subject = replaceVariable(subjectOrg, "$RoleName", roleName);
							ArrayList<Long> users=roles.get(role);
							String to=null;
							String toAddresses="";
							Hashtable notifDetails=null;
							for(int i=0;i<users.size();i++){
								Long usrId= users.get(i);
								logger.log(Level.FINER, "notifyroles() userid::"+usrId);
								// The type depends only on the template name, so it is the same
								// for every user of a role.
								if(notType.indexOf("_SMS")>0){
									type = "SMS";
								}
								to = NotificationFactory.getInstance().getNotifyToAddress(usrId,type);
								// When each user gets a separate message, addresses are not
								// collected into the joined list.
								if(to != null && !to.equals("") && !hasNonLogin){
									if(toAddresses.equals("")){
										toAddresses = to;
									}
									else{
										toAddresses = toAddresses+","+to;
									}
								}
								// Sends either this user's own message, when non-login links are
								// used and the user has an address, or the joined message at the
								// last user when any address was collected. Example: users [7, 8]
								// without links yields one message to both addresses at index 1;
								// in that joined case replaceLink runs with the last user's id
								// only.
								if((hasNonLogin && to !=null && !to.equals("") ) || (i==users.size()-1 && !toAddresses.equals(""))){
									if(!hasNonLogin){
										to=toAddresses;
									}
									notifDetails= replaceLink(subject,content,usrId,changeId);
									// E-mail is sent only when outgoing mail is configured; SMS
									// goes out when either outgoing mail or the SMS gateway is
									// configured.
									if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() || (!type.equals("E-Mail") && (!type.equals("SMS") || SmsConfigUtil.getInstance().isSMSGatewayConfigured()))){
										pcUtil.sendNotification(changeId,to,(String)notifDetails.get("subject"),(String)notifDetails.get("content"),new Long("1"),null,notInd,"Change",type);
									}
									else{
										logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
										// Stops the remaining users of this role only; later roles
										// and templates are still tried.
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while notifying Roles "+roles,e);
			e.printStackTrace();
		}
	}

	/**
	 * Asynchronous form that always returns null.
	 */
	public HashMap<Long, Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName,DataObject chgDO,HashMap<String, String> additionParam) throws Exception {
			return notifyUsingTemplate(users,changeId,notifTpltName,chgDO,additionParam,false);
	}
	/**
	 * Sends a template to each user individually. Change_SLA is sent even when its template is
	 * disabled. Each additionParam key is replaced literally in subject and content before change
	 * placeholders, e.g. $SLAEscLevel -> "2". A template with an escalation target replaces the
	 * users argument with that target's users. With sync true the result maps user id to
	 * notification id, null when nothing was sent; otherwise the method returns null.
	 */
	public HashMap<Long, Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName,DataObject chgDO,HashMap<String, String> additionParam,Boolean sync) throws Exception {
			
		logger.log(Level.INFO, "ChangeManagementUtil.notifyusingtemplate() :: users : "+users+" changeid : "+changeId+" notiftpltname : "+notifTpltName);//No I18N
		logger.log(Level.FINE, "ChangeManagementUtil.notifyusingtemplate() :: chgDO : "+chgDO);//No I18N
		HashMap<Long, Long> notIds = new HashMap<Long, Long>();
		
		try{
			// Change_SLA skips the enabled check so SLA escalation mails do not depend on that
			// template being switched on.
			if(notifTpltName.equalsIgnoreCase("Change_SLA") == false && nUtil.isNotificationEnabled(notifTpltName) == false) {
				
				logger.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: notification template "+notifTpltName+" is not enabled");//No I18N
				
			}
			else{
					
				
				String subjectOrg = nParser.getSubjectConfiguration(notifTpltName);
				String content = nParser.getContentConfiguration(notifTpltName);
				if(null != additionParam){
					Set<String>keys = additionParam.keySet();
					for(String key : keys){
						String value = additionParam.get(key);
						// String.replace treats key and value literally, so a $ inside them needs
						// no escaping here.
						subjectOrg = subjectOrg.replace(key, value);
						content = content.replace(key, value);
			
					}
				}
				
				subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());
				content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
				logger.log(Level.INFO,"ChangeManagementUtil.notifyusingtemplate() ::  Parsed <<SUBJECT>>"+subjectOrg+"<<CONTENT>>"+content);//No I18N
				DataObject notDO = nUtil.getNotificationDetails(notifTpltName);
				Row notRow = notDO.getRow("NotificationContent");
				Object escid = notRow.get("ESCALATETOID");
				// When ESCALATETOID is set, the passed users are discarded and replaced by the
				// USERID values of the matching EscalateToN rows.
				if(escid != null){
					if(users==null){
						users = new ArrayList<Long>();
					}
					SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));	//No I18N
					sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));	//No I18N
					Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);	//No I18N
					sqlimpl.setCriteria(escCrit);
					DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
					Iterator<Row> iter = escDo.getRows("EscalateToN");	//No I18N
					int sz = escDo.size("EscalateToN");
					users = new ArrayList<Long>(sz);
					int i = 0;
					while(iter.hasNext()){
						Row escRow = iter.next();
						Long ownerId = (Long)escRow.get("USERID");
						users.add(ownerId);
						i++;
					}
				}
				String type = "E-Mail";
				String to = null;
				for(int i = 0;i < users.size();i ++){

					Long usrId= users.get(i);
					// Every user gets a key first, so in sync mode users without an address or
					// with a failed send still appear, mapped to null.
					notIds.put(usrId, null);
					if(notifTpltName.indexOf("_SMS")>0){
						to = NotificationFactory.getInstance().getNotifyToAddress(usrId,"SMS");
						type = "SMS";
					}
					else{
						to = NotificationFactory.getInstance().getNotifyToAddress(usrId,"E-Mail");
					}
					if(to != null && !to.equals("")){
						Hashtable notifDetails= replaceLink(subjectOrg,content,usrId,changeId);
						String notInd = "CH_NOT_TECH";
						HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
						// E-mail needs outgoing mail configured; SMS goes out when outgoing mail
						// is configured or when the smsMail setting is not "true".
						if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() || (!type.equals("E-Mail") && (!type.equals("SMS") || !hmp.get("smsMail").toString().equals("true")))){
							Long notId = null;
							// A failure for one user is logged and leaves that user's id null
							// while the loop goes on.
							try{
								notId = pcUtil.sendNotification(changeId,to,(String)notifDetails.get("subject"),(String)notifDetails.get("content"),new Long("1"),null,notInd,"Change",type,sync);
							}catch(Exception e){
								logger.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID "+usrId+" for Change "+changeId+" with subject"+subjectOrg+" : "+e.getMessage());
								e.printStackTrace();
							}
							notIds.put(usrId, notId);
							logger.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: Mail sent to userID "+usrId+" for Change "+changeId+" with subject"+subjectOrg);
						}
						else{
							logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
							// Stops sending to every remaining user of this template.
							break;
						}
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID "+users+" for Change "+changeId+" : "+e.getMessage());
			// On an outer failure every user is mapped to null so a synchronous caller counts none
			// as notified.
			for(Long userId : users) {
				notIds.put(userId, null);
			}
		}
		if(sync){
			return notIds;
		}
		return null;
	}
	
	/**
	 * Notifies about an approval action: users in the ChangeApprover role, the current level's
	 * approvers and the owner, manager and requester, deduplicated by the HashSet. The
	 * ApproveAction_Change template is filled with change placeholders and then with approval
	 * placeholders from apprDO, and one e-mail goes to each user with an address. Errors are
	 * logged, not thrown.
	 */
	public void notifyCABAction(Long changeId,DataObject apprDO){
		
		logger.log(Level.FINER, "notifycabaction() changeid::"+changeId+" apprdo::"+apprDO);
		try{
			HashSet<Long> users = new HashSet<Long>();
			
			ArrayList<String> roles = new ArrayList<String>();
			roles.add("ChangeApprover");
			// The ids returned for the ChangeApprover role join the recipient set alongside the
			// approvers of the current approval level.
			HashSet<Long> approverIds = cmQUtil.getFilteredRoleIDs(changeId, roles);
			users.addAll(approverIds);
			DataObject cabDO = ChangeOldUIUtil.getInstance().getCurrentLevelApproversDO(changeId);
			Iterator roleItr1=cabDO.getRows("ApprovalDetails");
			while(roleItr1.hasNext()){
				Row useridRow = (Row)roleItr1.next();
				users.add((Long)useridRow.get("APPROVERID"));
			}
			DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
			Row details = chgDO.getRow("ChangeDetails");
			if(details.get("TECHNICIANID")!=null){
				users.add((Long)details.get("TECHNICIANID"));
			}
			if(details.get("CHANGEMANAGERID")!=null){
				users.add((Long)details.get("CHANGEMANAGERID"));
			}
			if(details.get("INITIATORID")!=null){
				users.add((Long)details.get("INITIATORID"));
			}
			logger.log(Level.INFO, "notifyCABAction():: List of users to be notified::"+users);
			if(!users.isEmpty()){
				String notInd="CH_NOT_TECH";
				nUtil.getReplaceListForChange(); 
				String notType = "ApproveAction_Change";
				if(nUtil.isNotificationEnabled(notType)){
					String subject=nParser.getSubjectConfiguration(notType);
					String content=nParser.getContentConfiguration(notType);
					subject = nUtil.getReplacedString(subject,chgDO,nUtil.getReplaceListForChange());
					content = getReplacedString(content,chgDO,nUtil.getReplaceListForChange(),null);
					// Approval placeholders are replaced after the change placeholders, using the
					// request-approval replace list on apprDO.
					subject = NotificationUtil.getInstance().getReplacedString(subject, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
					content = NotificationUtil.getInstance().getReplacedString(content, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
					Iterator<Long> it=users.iterator();
					while(it.hasNext()){
						String type = "E-Mail";
						Long usrId= it.next();
						String to = null;
						// The template name has no _SMS suffix, so this always takes the e-mail
						// path.
						if(notType.indexOf("_SMS")>0){
							to = NotificationFactory.getInstance().getNotifyToAddress(usrId,"SMS");
							type = "SMS";
						}
						else{
							to = NotificationFactory.getInstance().getNotifyToAddress(usrId,"E-Mail");
						}
						if(to != null && !to.equals("")){
							Hashtable notifDetails = replaceLink(subject,content,usrId,changeId);
							// Unlike notifyRoles, only the outgoing mail check applies here; when
							// it fails, the remaining users are skipped.
							if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
								pcUtil.sendNotification(changeId,to,(String)notifDetails.get("subject"),(String)notifDetails.get("content"),new Long("1"),null,notInd,"Change",type);
							}
							else{
								logger.log(Level.WARNING,"Oops!!! Outgoing mail server is not configured. Not sending mail.");
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while notifying Roles on CAB Action ",e);
			e.printStackTrace();
		}
	}

    // Helpers for change notifications and views: placeholder substitution, link building and detail
    // maps.

    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        // Delegates to CCIUtil, which fills placeholders listing the users of change roles.
        return CCIUtil.getInstance().replaceRolesVariables(text, changeId);
    }
    /**
     * Delegates to CCIUtil for the single-user role placeholders.
     */
    public String replaceSingleRolesVariables(String text, Long changeId) throws Exception {
        return CCIUtil.getInstance().replaceSingleRolesVariables(text, changeId);
    }

    /**
     * $ in the comments is first swapped for ##_## so replaceAll does not read it as a group
     * reference, then swapped back. Example: "cost $5" becomes "cost ##_##5" in the text and
     * finally "cost $5"; any ##_## already in the template also turns into $. Null comments show
     * as "-". $StatusSetBy becomes the user's name, or "-" when userID is null.
     */
    public String replaceStatusComments(String retText, String comments, Long userID) throws Exception {
        logger.log(Level.FINER, "replacestatuscomments() text::" + retText + " comments::" + comments);
        if (comments == null) {
            comments = "-";
        } else {
            comments = comments.replaceAll("\\$", "##_##");
        }
        retText = retText.replaceAll("\\$StatusComments", comments);
        retText = retText.replaceAll("##_##", "\\$");

        logger.log(Level.FINER, "replacestatuscomments() rettext::" + retText);

        if (retText != null && retText.contains("$StatusSetBy")) {
            String userName;
            if (userID == null) {
                userName = "-";
            } else {
                userName = ServiceDeskUtil.getInstance().getUserName(userID);
            }
            retText = retText.replaceAll("\\$StatusSetBy", userName);
        }
        return retText;
    }

    /**
     * Fills notification text in a fixed order: generic change columns, role lists, single roles,
     * status comments, down-time table, assets and services, then associated requests. chgDO must
     * hold a ChangeDetails row because its CHANGEID drives the role and request passes.
     */
    public String getReplacedString(String text, DataObject chgDO, ArrayList colNames, String comments, Long userID) throws Exception {
        logger.log(Level.FINER, "getreplacedstring() text::" + text + " chgdo::" + chgDO + " colnames::" + colNames + " comments::" + comments);
        String retText = nUtil.getReplacedString(text, chgDO, colNames);
        Row chRow = chgDO.getRow("ChangeDetails");
        Long changeId = (Long) chRow.get("CHANGEID");
        retText = replaceRolesVariables(retText, changeId);
        retText = replaceSingleRolesVariables(retText, changeId);
        retText = replaceStatusComments(retText, comments, userID);
        retText = replaceDowntimeVariable(retText, chgDO);
        retText = replaceAssetsAndServices(retText, chgDO);
        retText = replaceAssociatedRequestsVar(changeId, retText, userID);

        logger.log(Level.FINER, "getreplacedstring() rettext::" + retText);

        return retText;
    }

    private String replaceAssociatedRequestsVar(Long changeId, String text, Long userId) throws Exception {
        // Replaces $associated_requests with the requests linked to the change
        String associatedRequests = "";
        // The query runs even when the text has no $associated_requests placeholder.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        sql.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "*"));
        sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "*"));
        DataObject DO = DataAccessUtil.getInstance().get(sql);
        Iterator<Row> causedByRequest = DO.getRows("IncidentToChangeMapping");
        Iterator<Row> causedByChange = DO.getRows("IncidentCausedByChange");
        // Labels come from the bundle of userId's locale, and request links use the portal that
        // owns the change.
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
        Long portalId = MDHSettings.getInstance().getHelpdeskId(changeId);

        if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            // The text is built as a label, then ids each followed by ", ", so the trailing two
            // characters are cut afterwards.
            associatedRequests = "<br><b>" + bnd.getString("sdp.change.changedetails.incidentscauseschange") + "</b> : ";
        } else {
            associatedRequests = bnd.getString("sdp.change.changedetails.incidentscauseschange") + ": ";
        }
        while (causedByRequest.hasNext()) {
            Row requestRow = causedByRequest.next();
            Long requestId = requestRow.getLong("WORKORDERID");
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            String url = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl, requestId, portalId);
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                associatedRequests += "<a href='" + url + "'>" + requestId + "</a>, ";
            } else {
                associatedRequests += requestId + ", ";
            }
        }
        // With ids this cuts the final ", "; with none it cuts the label's end instead, so "Label:
        // " becomes "Label" and the HTML form "<b>Label</b> : " becomes "<b>Label</b> ".
        associatedRequests = associatedRequests.substring(0, associatedRequests.length() - 2);
        if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            // The second list shows requests the change caused, separated from the first by a line
            // break or a newline depending on the HTML setting.
            associatedRequests += "<br><b>" + bnd.getString("sdp.change.changedetails.incidentscausedbychange") + "</b> : ";
        } else {
            associatedRequests += "\n" + bnd.getString("sdp.change.changedetails.incidentscausedbychange") + ": ";
        }
        while (causedByChange.hasNext()) {
            Row requestRow = causedByChange.next();
            Long requestId = requestRow.getLong("WORKORDERID");
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            String url = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl, requestId, portalId);
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                associatedRequests += "<a href='" + url + "'>" + requestId + "</a>, ";
            } else {
                associatedRequests += requestId + ", ";
            }
        }
        // Same trimming as for the first list.
        associatedRequests = associatedRequests.substring(0, associatedRequests.length() - 2);
        text = text.replaceAll("\\$associated_requests", associatedRequests);
        return text;
    }

    /**
     * Passes a null user, so $StatusSetBy becomes "-" and associated-request labels use the locale
     * resolved for null.
     */
    public String getReplacedString(String text, DataObject chgDO, ArrayList colNames, String comments) throws Exception {
        return getReplacedString(text, chgDO, colNames, comments, null);

    }

    /**
     * When $Downtime occurs, builds an HTML table with a row per down-time entry (description,
     * start, end) for the current user. quoteReplacement keeps any $ or backslash in the values
     * literal. The \b makes only the whole word match, so $DowntimeX is left alone. With no
     * entries the placeholder becomes empty. Exceptions are printed and source is returned as far
     * as it was replaced.
     */
    public String replaceDowntimeVariable(String source, DataObject changeDO) {
        try {
            Long changeId = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
            if (source.contains("$Downtime")) {
                LinkedHashMap downtimeDetails = cmQUtil.getDownTimeDetails(changeId, serviceDeskUtil.getUserId());
                String replaceText = "";

                if (downtimeDetails.size() > 0) {

                    SDResourceBundle bnd = new SDResourceBundle(serviceDeskUtil.getUserId());
                    replaceText = "<table cellspacing=\"10\"><tr><td>" + bnd.getString("sdp.change.downtime.schedule.description") + "</td><td>" + bnd.getString("sdp.change.downtime.schedule.starttime") + "</td><td>" + bnd.getString("sdp.change.downtime.schedule.endtime") + "</td></tr>";

                    Iterator itr = downtimeDetails.keySet().iterator();
                    while (itr.hasNext()) {
                        LinkedHashMap dtMap = (LinkedHashMap) downtimeDetails.get(itr.next());
                        replaceText += "<tr><td>" + dtMap.get("desc") + "</td><td>" + dtMap.get("start") + "</td><td>" + dtMap.get("end") + "</td></tr>";
                    }
                    replaceText += "</table>";
                    replaceText = Matcher.quoteReplacement(replaceText);
                    source = source.replaceAll("\\$Downtime\\b", replaceText);

                } else {
                    source = source.replaceAll("\\$Downtime\\b", replaceText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Replaces $Assets with the comma-joined text of the change's assets, or empty when the Assets
     * module is off, and $Services with the comma-joined service names. Example: assets "A" and
     * "B" give "A,B". Other exceptions are printed and the content is returned as far as it was
     * replaced.
     */
    public String replaceAssetsAndServices(String notificationContent, DataObject changeDO) throws DataAccessException {
        Long changeId = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
        try {
            if (notificationContent.contains("$Assets")) {
                String replaceText = "";
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    List<HashMap> assets = AccessTheChange.getInstance().getAssetsForChange(changeId);
                    if (assets.size() > 0) {
                        for (Map asset : assets) {
                            replaceText += asset.get("text") + ",";
                        }
                        // Drops the trailing comma left by the loop.
                        replaceText = replaceText.substring(0, replaceText.length() - 1);
                    }

                }
                notificationContent = notificationContent.replaceAll("\\$Assets\\b", replaceText);
            }

            if (notificationContent.contains("$Services")) {

                List<HashMap> services = AccessTheChange.getInstance().getServicesForChange(changeId);
                String replaceText = "";
                if (services.size() > 0) {
                    for (Map service : services) {
                        replaceText += service.get("text") + ",";
                    }
                    replaceText = replaceText.substring(0, replaceText.length() - 1);
                }
                notificationContent = notificationContent.replaceAll("\\$Services\\b", replaceText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notificationContent;
    }

    public ArrayList getAttachments(DataObject chgDO) throws Exception {
        return cmCQUtil.getAttachments(chgDO);
    }

    public TreeMap getAllAttachments(Long changeId) {
        return cmCQUtil.getAllAttachments(changeId);
    }

    /**
     * Replaces $ChangeLink with the login URL and, for a real user (id other than -1),
     * $NonLoginLink with a URL carrying the user id, portal id and a per-user key. The stored key
     * for this user and change is reused; otherwise a random UUID is made and saved after
     * substitution. The result holds subject unchanged, content and hasNonLogin as a string.
     * userid must be non-null.
     */
    public Hashtable replaceLink(String subject, String content, Long userid, Long changeId) throws Exception {
        logger.log(Level.INFO, "replacelink()  userid::" + userid + " changeid::" + changeId);
        Hashtable ht = new Hashtable();
        Boolean entryAvailable = false;
        Boolean isUnique = verifyNonLoginLink(subject, content);
        ht.put("hasNonLogin", isUnique.toString());
        String key = null;
        // An id of -1 means no user: no key is made or stored and $NonLoginLink is left as it is.
        if (userid != -1) {
            key = AccessTheChange.getInstance().getUserKeyForGivenChange(userid, changeId);
            if (key != null) {
                entryAvailable = true;
            } else {
                key = UUID.randomUUID().toString();
                entryAvailable = false;
            }
        }
        // The portal id comes from the current thread's helpdesk, not from the change.
        Long portalID = MDHThreadLocal.getHelpdesk();
        String url = HdServiceDeskUtil.getInstance().getScheme() + "://" + hdUtil.getSDWebUrl() + "/ChangeDetails.do?CHANGEID=";
        String toReplace = "ChangeLink";
        url = url + changeId + "&PORTALID=" + portalID;
        content = content.replaceAll("\\$" + toReplace, url);
        if (key != null) {
            String toReplaceNL = "NonLoginLink";
            String urlSd = HdServiceDeskUtil.getInstance().getScheme() + "://" + hdUtil.getSDWebUrl() + "/" + hdUtil.getNonLoginContextName() + "/ChangeDetails.sd?CHANGEID=";
            urlSd = urlSd + changeId + "&USERID=" + userid + "&PORTALID=" + portalID + "&KEY=" + key;
            content = content.replaceAll("\\$" + toReplaceNL, urlSd);
        }
        ht.put("subject", subject);
        ht.put("content", content);
        // Only a newly generated key is stored, so a second call for the same user and change
        // reuses it.
        if (!entryAvailable && key != null) {
            updateNonLoginKeyDetails(changeId, userid, key);
        }

        return ht;
    }

    public static Boolean isLoginUser(String userid) throws Exception {
        logger.log(Level.FINER, "isloginuser() userid::" + userid);
        return CMCrossQueryUtil.isLoginUser(userid);
    }

    /**
     * Loads the change with the site rule applied before flattening it.
     */
    public HashMap getChangeDetails(String changeId, HttpServletRequest request) throws Exception {
        logger.log(Level.FINER, "getchangedetails() changeid::" + changeId);
        return getChangeDetails(ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId), request);
    }

    /**
     * Flattens a change into a map of raw ids plus display names for the view. Fallback names come
     * from the request's bundle: not assigned for category, priority and similar, not analysed for
     * urgency, change type and impact, n/a for approval status. Services and assets become
     * id-to-name maps. With sites enabled SITEID is also set as a request attribute, and under an
     * MSP licence INITIATOR gets the VIP icon.
     */
    public HashMap getChangeDetails(DataObject dataObject, HttpServletRequest request) throws Exception {
        logger.log(Level.FINER, "getchangedetails() do::" + dataObject);
        logger.entering("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
        long start = System.currentTimeMillis();
        Row problemRow = dataObject.getRow("ChangeDetails");
        Row descRow = dataObject.getRow("ChangeToDescription");
        SDResourceBundle bnd1 = new SDResourceBundle(request);
        String notAssigned = bnd1.getString("sdp.common.notassigned");
        String noSite = bnd1.getString("sdp.admin.org.technician.organizationdefault");
        Long changeId = (Long) problemRow.get("CHANGEID");
        HashMap details = new HashMap();
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        ReadOnlyMap changeTypes = ChangeAdminUtil.getAllChangeTypeDefinition();
        // ChangeToDescription is optional; a missing row gives an empty FULL_DESCRIPTION.
        Object fullDesc = (descRow != null) ? descRow.get("FULL_DESCRIPTION") : null;
        details.put("CHANGEID", changeId);
        details.put("TITLE", problemRow.get("TITLE"));
        details.put("FULL_DESCRIPTION", fullDesc == null ? "" : fullDesc);
        details.put("SCHEDULEDENDTIME", problemRow.get("SCHEDULEDENDTIME"));
        details.put("SCHEDULEDSTARTTIME", problemRow.get("SCHEDULEDSTARTTIME"));
        details.put("CREATEDTIME", problemRow.get("CREATEDTIME"));
        details.put("COMPLETEDTIME", problemRow.get("COMPLETEDTIME"));
        pcUtil.checkAndAddDetail(dataObject, details, "AaaUser", "INITIATORID", problemRow.get("INITIATORID"), "FIRST_NAME", "INITIATOR", "UnKnown");
        pcUtil.checkAndAddDetail(dataObject, details, "ChangeOwner", "TECHNICIANID", problemRow.get("TECHNICIANID"), "FIRST_NAME", "TECHNICIAN", notAssigned);
        // The VIP flag is read only when the is_vipuser API key is allowed; otherwise it is false,
        // which getVipIconForMSP later reads.
        if (UserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_vipuser")) {
            pcUtil.checkAndAddBooleanDetail(dataObject, details, "SDUser", "INITIATORID", problemRow.get("INITIATORID"), "ISVIPUSER", "ISVIPUSER", Boolean.FALSE);
        } else {
            details.put("ISVIPUSER", false);
        }
        details.put("CATEGORYID", problemRow.get("CATEGORYID"));
        details.put("SUBCATEGORYID", problemRow.get("SUBCATEGORYID"));
        details.put("ITEMID", problemRow.get("ITEMID"));
        details.put("PRIORITYID", problemRow.get("PRIORITYID"));
        details.put("STAGEID", problemRow.get("STAGEID"));
        details.put("URGENCYID", problemRow.get("URGENCYID"));
        details.put("CHANGETYPEID", problemRow.get("CHANGETYPEID"));
        details.put("APPR_STATUSID", problemRow.get("APPR_STATUSID"));
        details.put("IMPACTID", problemRow.get("IMPACTID"));
        if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
            if (problemRow.get("SITEID") != null && !problemRow.get("SITEID").equals("")) {
                details.put("SITEID", problemRow.get("SITEID"));
            } else {
                details.put("SITEID", null);
            }
            request.setAttribute("SITEID", problemRow.get("SITEID"));
        }
        String unassigned = bnd1.getString("sdp.common.notassigned");
        String notanalyzed = bnd1.getString("sdp.itil.common.notanalysed");
        String na = bnd1.getString("sdp.common.na");
        String urgency = notanalyzed;
        if (problemRow.get("URGENCYID") != null) {
            // An urgency id missing from the definitions yields null here rather than the
            // not-analysed text; the change type lookup below behaves the same way.
            urgency = (String) urgencies.get(problemRow.get("URGENCYID"));
        }
        String changeType = notanalyzed;
        if (problemRow.get("CHANGETYPEID") != null) {
            changeType = (String) changeTypes.get(problemRow.get("CHANGETYPEID"));
        }
        details.put("CATEGORY", SDUtil.getCategoryName((Long) problemRow.get("CATEGORYID"), unassigned));
        details.put("SUBCATEGORY", SDUtil.getSubCategoryName((Long) problemRow.get("SUBCATEGORYID"), unassigned));
        details.put("ITEM", SDUtil.getItemName((Long) problemRow.get("ITEMID"), unassigned));
        details.put("PRIORITY", SDUtil.getPriorityName((Long) problemRow.get("PRIORITYID"), unassigned));
        details.put("STAGE", ChangeManagementUtil.cmAdmin.getStageName((Long) problemRow.get("STAGEID"), unassigned));
        details.put("APPRSTATUS", ApprovalUtil.getApprStatusName((Long) problemRow.get("APPR_STATUSID"), na));
        details.put("URGENCY", urgency);
        details.put("CHANGETYPE", changeType);

        if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
            details.put("SITE", SDUtil.getSiteName((Long) problemRow.get("SITEID"), noSite));
        }
        details.put("IMPACT", SDUtil.getImpactName((Long) problemRow.get("IMPACTID"), notanalyzed));
        LinkedHashMap serviceMap = new LinkedHashMap();
        if (dataObject.containsTable("ChangeToService")) {
        	Iterator iter = dataObject.getRows("ChangeToService");
            Hashtable serMap = SDUtil.serviceDefinition(null, true);
            while (iter.hasNext()) {
                Row serRow = (Row) iter.next();
                // Service ids are mapped to names from the full service definition; an unknown id
                // maps to null.
                serviceMap.put(serRow.get("SERVICEID"), serMap.get(serRow.get("SERVICEID")));
            }
        }
        details.put("SERVICEID", serviceMap);
        HashMap assetMap = new HashMap();
        if (dataObject.containsTable("ChangeToCI")) {
        	Iterator iter = dataObject.getRows("ChangeToCI");
            while (iter.hasNext()) {
                Row assetRow = (Row) iter.next();
                Long ciid = (Long) assetRow.get("CIID");
                // Asset names come from the CMDB helper's display name for each CI id.
                String assetName = cmdbUtil.getCINameToDisplay(ciid);
                assetMap.put(ciid, assetName);
            }
        }
        details.put("ASSETID", assetMap);
        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : getChangeDetails : $0 ms", new Object[]{Long.valueOf(end - start)});
        logger.exiting("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
        logger.log(Level.FINER, "getchangedetails() details::" + details);
        ServiceDeskUtil.getInstance();
        if (ServiceDeskUtil.isMSPLicense()) {
            getVipIconForMSP(details);
        }
        return details;

    }

    /**
     * Turns a map into CommonListForm entries with the value's toString as name and the key's as
     * id, in the map's iteration order; a null value throws NullPointerException.
     */
    public static ArrayList getAsArrayList(Map mapOrHash) throws Exception {
        logger.log(Level.FINER, "getasarraylist() map::" + mapOrHash);
        ArrayList list = new ArrayList(mapOrHash.size());
        Iterator iter = mapOrHash.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            CommonListForm form = new CommonListForm();
            form.setName(mapOrHash.get(key).toString());
            form.setId(key.toString());
            list.add(form);
        }
        logger.log(Level.FINER, "getasarraylist() list::" + list);
        return list;
    }

    /**
     * Returns the cached details DataObject with its workflow status, stage and workflow ids. If
     * several ChangeDetails rows exist the last one's values remain. Any exception is printed and
     * null is returned.
     */
    public HashMap getChangeDetailsForActionSet(String changeId) throws Exception {
        logger.log(Level.FINER, "getchangedetailsforactionset() changeid::" + changeId);
        try {
            HashMap map = new LinkedHashMap();
            Long cId = new Long(changeId);
            DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);
            Iterator itr = obj.getRows("ChangeDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                logger.log(Level.FINER, "getchangedetailsforactionset() row::" + row);
                Long statusId = (Long) row.get("WFSTATUSID");
                Long stageId = (Long) row.get("WFSTAGEID");
                Long wfId = (Long) row.get("WFID");
                map.put("dObj", obj);  // No I18N
                map.put("statusId", statusId);  // No I18N
                map.put("stageId", stageId);  // No I18N
                map.put("wfId", wfId);  // No I18N
            }
            logger.log(Level.FINER, "getchangedetailsforactionset() map::" + map);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

        /**
	 * This method is used to make attclasses hash map.
	 * @return java.util.HashMap
	 */
	public HashMap getAttClasses() throws Exception{				
		// Maps lower-case file extensions to icon style classes; jpeg shares the jpg class, and
		// other extensions have no entry.
		HashMap classMap = new HashMap();
      		classMap.put("pdf", "attachicon-pdf");
      		classMap.put("bmp", "attachicon-bmp");
      		classMap.put("doc", "attachicon-doc");
      		classMap.put("gif", "attachicon-gif");
      		classMap.put("jpg", "attachicon-jpg");
      		classMap.put("jpeg", "attachicon-jpg");
      		classMap.put("png", "attachicon-png");
      		classMap.put("txt", "attachicon-txt");
		logger.log(Level.FINER, "getattclasses() map::"+classMap);
		return classMap;
	}
	
        /**
	 * This method is used to update workflow status for a particular change.
	 * @param String changeID
	 * @param String authKey
	 * @param String stageID
	 * @param String userID
	 * @param String statusID
	 * @param String wfID
	 * @param String comments
	 * @return java.util.LinkedHashMap
	 */
	public LinkedHashMap updateChangeStatusDetails(String changeID,String authKey, String stageID,String userID,String statusID,String wfID,String comments) throws Exception{
           // Passes a null actual user id.
           return updateChangeStatusDetails(changeID, authKey, stageID, userID, statusID, wfID, comments,null);
        }

        	public LinkedHashMap updateChangeStatusDetails(String changeID,String authKey, String stageID,String userID,String statusID,String wfID,String comments,Long actualUserId) throws Exception{
		logger.log(Level.FINER, "updatechangestatusdetails() changeid::"+changeID+" stageid::"+stageID+" userid::"+userID+" statusid::"+statusID+" wfid::"+wfID+"comments::"+comments);
		// nextStageId and nextStatusId stay empty strings here, so the new stage and status fields
		// of the result are empty.
		String currentStageId = stageID;
		String currentStatusId = statusID;
		String nextStageId="";
                String nextStatusId="";
                LinkedHashMap resultMap = null;
		try{
		        Long appSgID = cmAdmin.getInstance().getStageId("Approval");
                        cmAdmin.getInstance().getStatusId(appSgID, "Approved");

                        // Details come from the thread cache, so the change type reflects what was
                        // cached for this thread.
                        DataObject chgDO = getChangeDetailsFromThreadLocal(new Long(changeID));                       
                        Row changeRow = chgDO.getRow("ChangeDetails");  
                        Long changeTypeID = (Long) changeRow.get("CHANGETYPEID");

                        Boolean preApprSt = isChangePreApproved(changeTypeID);

                        Long stageIdL = Long.valueOf(stageID);
                        Long statusIDL = Long.valueOf(statusID);
                        String displayName = cmAdmin.getInstance().getStatusDisplayName(statusIDL, true);
                        EntityBeanObject newBean = (EntityBeanObject) ChangeODAPIUtil.getInstance().getChange(Long.valueOf(changeID), true, false);

                        // For a change with a workflow, the fetched bean's status is set in memory
                        // to the target so closureRuleCheck judges that status; a non-null answer
                        // signals a stage jump for getCloseMandFields.
                        JSONObject status = newBean.getJSONObject("status");
                        JSONObject list = null;
                        if(!newBean.isNull("workflow")) {
                            status.put("id", statusIDL);
                            status.put("name", displayName);
                           
                            Long statusOfNextStage = WorkflowProcessor.getInstance().closureRuleCheck("change", Long.valueOf(changeID), newBean);

                            list = getCloseMandFields(Long.valueOf(changeID), stageIdL, statusOfNextStage != null, statusOfNextStage);
                        }
                        
                        // The move goes ahead only when no closure-mandatory field remains; then
                        // stage and status, the status comment and the closing notifications are
                        // written in that order and a summary map is built.
                        if(list==null || list.length()==0) {
                        
                            logger.log(Level.INFO, "updateChangeStatusDetails(): To trigger auto approval ?: changeID"+changeID+"IsPreapproved: "+preApprSt+" changetypeid: "+changeTypeID+" > "+nextStageId+" apsg"+appSgID);
                          
                            logger.log(Level.FINE, "updateChangeStatusDetails() :: Next stage-status not configured in workflow.");
                        
                            updateChangeStageStatus(changeID, authKey, statusID, stageID, new Long(userID));
                            updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
                            updateChangeStatusNotification(wfID, changeID, stageID, statusID, comments,Long.valueOf(userID));

                            resultMap = getStatusDataToClient(wfID, userID, changeID, currentStageId, currentStatusId, nextStageId, nextStatusId);

                        } else {
                            // Remaining closure-mandatory fields abort the move before anything is
                            // written.
                            throw new ServiceDeskException("Close Mandatory fields need to be filled");
                        }		
		}
                catch(ServiceDeskException sde){
                     // The ServiceDeskException is rethrown on its own so it is not printed like
                     // other failures, which are printed and rethrown.
                     throw sde;
                }
                catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return resultMap;	
	}
        	/**
	 * This method is used verify non login key availability.
	 * @param String subject
	 * @param String content
	 * @return Boolean
	 */
	public Boolean verifyNonLoginLink(String subject, String content)
    	{
        	// Only the content is checked; true when it contains $NonLoginLink or $ApprovalLink,
        	// false for null content.
        	if((content!=null) && ((content.contains("$NonLoginLink"))||(content.contains("$ApprovalLink")))){
		
			return true;
		}
		return false;
	}
	
        /**
	 * This method is used to get workflow status details to client.
	 * @param String wfID
	 * @param String userID
	 * @param String changeID
	 * @param String currentStageId 
	 * @param String currentStatusId 
	 * @param String nextStageId
	 * @param String nextStatusId 
	 * @return java.util.LinkedHashMap
	 */
	private LinkedHashMap getStatusDataToClient(String wfID,String userID,String changeID,String currentStageId,String currentStatusId,String nextStageId,String nextStatusId) throws Exception{
		// Current stage and status ids must exist in the definitions, or toString throws
		// NullPointerException; blank next ids give empty names. Example: next ids "" and ""
		// produce newStageName and newStatusName "".
		LinkedHashMap stMap = new LinkedHashMap();
		ReadOnlyMap<Long, String> stageMap = cmAdmin.getAllStageIDWithName();
		ReadOnlyMap statusMap = cmAdmin.getAllStatusDefinition();
		String currentStatusName = statusMap.get(new Long(currentStatusId)).toString();
		String newStatusName = "";
		if(!nextStatusId.trim().equals("")){				
			newStatusName = statusMap.get(new Long(nextStatusId)).toString();
		}
		String currentStageName = stageMap.get(new Long(currentStageId)).toString();
		String newStageName = "";
		if(!nextStageId.trim().equals("")){
			newStageName = stageMap.get(new Long(nextStageId)).toString();
		}
		
		stMap.put("wfId",wfID);
		stMap.put("userId",userID);
		stMap.put("changeId",changeID);
		stMap.put("currentStageId",currentStageId);
		stMap.put("currentStatusId",currentStatusId);
		stMap.put("newStageId",nextStageId);
		stMap.put("newStatusId",nextStatusId);
		stMap.put("currentStatusName",currentStatusName);
		stMap.put("newStatusName",newStatusName);
		stMap.put("currentStageName",currentStageName);
		stMap.put("newStageName",newStageName);		
		logger.log(Level.FINER, "updatechangestatusdetails() map::"+stMap);
		return stMap;
	}
	
        	/**
	 * This method is used to do notify based on the workflow transition.
	 * @param Long chgID
	 * @param Long sgID
	 * @param Long stID
	 * @param Long wfID
	 * @param Long userID
	 * @param String stComments
	 */
	public void notifyAndProcessWorkflow(Long chgID, Long sgID, Long stID,Long wfID,Long userID,String stComments) throws Exception{
		// Converts the ids to strings and forwards through the singleton to
		// updateChangeStatusNotification, which parses the stage and status strings, so sgID and
		// stID must be non-null.
		LinkedHashMap stMap = new LinkedHashMap();
		logger.log(Level.FINER, "notifyandprocessworkflow() chgid::"+chgID+" sgid::"+sgID+" stid:"+stID+" wfid::"+wfID+" uid::"+userID+"stcomm::"+stComments);
		String chgIDStr = null, sgIDStr = null,stIDStr = null, wfIDStr = null;
		if(chgID!=null){
			chgIDStr = chgID.toString();
		}
		if(sgID!=null){
			sgIDStr = sgID.toString();
		}
		if(stID!=null){
			stIDStr = stID.toString();
		}
		if(wfID!=null){
			wfIDStr = wfID.toString();
		}
		cmUtil.updateChangeStatusNotification(wfIDStr, chgIDStr, sgIDStr, stIDStr, stComments,userID);
		return;
	}
	
	/**
	 * This method is used to update workflow status for a particular change.
	 * @param String changeID
	 * @param String authKey
	 * @param String statusID
	 * @param String stageID
	 * @param Long userID
	 */
	private void updateChangeStageStatus(String changeID,String authKey,String statusID, String stageID,Long userID) throws Exception{
		// Delegates the stage and status write, including the auth key, to the query helper.
		cmQUtil.updateStageStatusDetails(changeID, authKey, statusID, stageID, userID);
		return;
	}
	
        /**
	 * This method is used to update change stage and status history.
	 * @param String changeid
	 * @param Long userID
	 * @param String prevStg
	 * @param String curStg 
	 * @param String prevSts
	 * @param String curSts 
	 * @param String operation
	 */
	public void updateChangeStageStatusHistory(String changeid, Long userID, String prevStg, String curStg, String prevSts, String curSts, String operation) throws Exception{
		// Null strings stay null; any other value must parse as a long before the typed overload
		// writes the history.
		logger.log(Level.FINER, "updatechangestagestatusHistory() changeid::"+changeid+" uid::"+userID+" prevStg::"+prevStg+" curStg::"+curStg+" prevsts::"+prevSts+" cursts::"+curSts+" operation::"+operation);
		Long changeidL = null, prevStgL = null, curStgL = null, prevStsL = null, curStsL = null;
		if(changeid!=null){
			changeidL = new Long(changeid);
		}
		if(prevStg!=null){
			prevStgL = new Long(prevStg);
		}
		if(curStg!=null){
			curStgL = new Long(curStg);
		}
		if(prevSts!=null){
			prevStsL = new Long(prevSts);
		}
		if(curSts!=null){
			curStsL = new Long(curSts);
		}
		updateChangeStageStatusHistory(changeidL, userID, prevStgL, curStgL, prevStsL, curStsL, operation);
	}
	
        /**
	 * This method is used to update change stage and status history.
	 * @param Long changeid
	 * @param Long userID
	 * @param Long prevStgId
	 * @param Long curStgId 
	 * @param Long prevStsId
	 * @param Long curStsId 
	 * @param String operation
	 */
	
        public void updateChangeStageStatusHistory(Long changeid, Long userID, Long prevStgId, Long curStgId, Long prevStsId, Long curStsId, String operation) throws Exception{
                // Writes the stage and status transition record through the query helper.
                cmQUtil.updateChangeStageStatusHistory(changeid, userID, prevStgId, curStgId, prevStsId, curStsId, operation);
	}

        /**
	 * This method is used to get the e-mail addresses of the users in the roles notified for a status.
	 * @param String wfId
	 * @param String changeID
	 * @param String stageID
	 * @param String statusID
	 * @return java.util.LinkedHashMap role id to (user id to address) map
	 */
	public LinkedHashMap getToAddress(String wfId, String changeID,String stageID, String statusID) throws Exception{
		// For the roles configured on statusID in workflow wfId, builds role id -> (user id string
		// -> e-mail address) from the change's role mappings that name a user, then addCUsers adds
		// the manager, owner, requester and CAB approvers for those roles. Every configured role
		// gets an entry, empty when nobody fills it; a status with no configured roles returns an
		// empty map.
		logger.log(Level.FINER, "gettoaddress() changeid::"+changeID+" stageid::"+stageID+" statusid::"+statusID);
		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = new LinkedHashMap<Long, LinkedHashMap>();
		DataObject dObj = cwfUtil.getRolesAssociatedWithStatus(Long.parseLong(wfId), statusID);
		String stageandstatusid = stageID+"_"+statusID;
		
		if(!dObj.isEmpty()){
			ArrayList<Long> notifyRoles = new ArrayList<Long>();
			Iterator<Row> iter = dObj.getRows("changewf_rolesconfigurations");
                        while(iter.hasNext()){
                               notifyRoles.add((Long) iter.next().get("ROLEID"));
                        }
			// The change id and role ids are matched in one query, and the rows are then split per
			// role in memory.
			Criteria notCri = new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"),changeID,QueryConstants.EQUAL);
			notCri = notCri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"),notifyRoles.toArray(),QueryConstants.IN));
			// not-equal to null keeps only mappings that have a user
			Criteria includeOnlyUsers = new Criteria(Column.getColumn("ChangeRoleUserMapping","USERID") , null , QueryConstants.NOT_EQUAL);
	    		notCri = notCri.and(includeOnlyUsers);
			logger.log(Level.FINER, "gettoaddress() :: notcri : "+notCri);
			
			DataObject notDO = DataAccessUtil.getInstance().get("ChangeRoleUserMapping",notCri);
			for(int i=0;i<notifyRoles.size();i++){
				LinkedHashMap userToAddressMap = new LinkedHashMap();
				Long roleId = (Long)notifyRoles.get(i);
				Iterator notItr = notDO.getRows("ChangeRoleUserMapping",new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"),roleId,QueryConstants.EQUAL));
				while(notItr.hasNext()){
					Row not = (Row)notItr.next();
					String toAddress = null;
					Long userId = (Long)not.get("USERID");
					toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");
					// The address may be null for a user without one; the user is still listed.
					userToAddressMap.put(userId.toString(),toAddress);
				}
				roleToUserMap.put(roleId, userToAddressMap);
			}
			addCUsers(null, changeID, roleToUserMap, notifyRoles);
		}
		logger.log(Level.FINER, "gettoaddress() addresstable::"+roleToUserMap);
		return roleToUserMap;
	}

	/**
	 * This method is used to add the change's manager, owner, requester and CAB approvers to the role address map.
	 * @param DataObject chgDo
	 * @param String changeID
	 * @param LinkedHashMap roleToUserMap
	 * @param ArrayList notifyRoles
	 */
	private void addCUsers(DataObject chgDo, String changeID, LinkedHashMap<Long, LinkedHashMap> roleToUserMap, ArrayList<Long> notifyRoles) throws Exception{
		// The chgDo argument is replaced by the cached details, and roles are matched by internal
		// name, so every role id must be known to getRoleIdVsInternalName. Example: the
		// ChangeOwner role with TECHNICIANID 7 adds "7" -> the owner's address. The CAB role adds
		// every approver on the change's approval levels.
		logger.log(Level.FINER, "addcusers() chgdo::"+chgDo+" changeid::"+changeID+" addresstable::"+roleToUserMap+" notifyRoles : "+notifyRoles);
		ReadOnlyMap<Long, String> idVsName = cmAdmin.getInstance().getRoleIdVsInternalName();
		Long chgIdL = new Long(changeID);
		chgDo = getChangeDetailsFromThreadLocal(chgIdL);
		if(chgDo==null){
			chgDo = cmQUtil.getCmCoCrDO(chgIdL);
		}
		Row vals = chgDo.getRow("ChangeDetails");		
		for(int i=0;i<notifyRoles.size();i++){
		    Long userId = null;
		    Long notifyto = (Long)notifyRoles.get(i);
		    if(idVsName.get(notifyto).equals("ChangeManager")){
                        userId = (Long)vals.get("CHANGEMANAGERID");
                    }
                    else if(idVsName.get(notifyto).equals("ChangeOwner")){
                        userId = (Long)vals.get("TECHNICIANID");
                    }
                    else if(idVsName.get(new Long(notifyto.longValue())).equals("ChangeRequester")){
                        userId = (Long)vals.get("INITIATORID");
                    }
                    else if(idVsName.get(notifyto).equals("CAB")) {
                        SelectQuery sq2 = ChangeOldUIUtil.getInstance().getChangeToApprovalSql(false);
                        sq2.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVALID"));
                        sq2.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVERID"));
                        Criteria cri2 = new Criteria(Column.getColumn("Change_ApprovalLevel","EntityID"),changeID,QueryConstants.EQUAL);
                        sq2.setCriteria(cri2);
                        logger.log(Level.FINER, "getcusers() sql::"+RelationalAPI.getInstance().getSelectSQL(sq2));
                        DataObject dObj2 = DataAccessUtil.getInstance().get(sq2);
                        Iterator<Row> cabRows = dObj2.getRows("ApprovalDetails");
                        while(cabRows.hasNext()){
                                String toaddress = null;
                                Row cr = cabRows.next();
                                Long cabUsr = (Long)cr.get("APPROVERID");
                                if(cabUsr!=null){
                                        // CAB approvers get the user's stored e-mail id, while the
                                        // other roles go through the notification factory's
                                        // address lookup.
                                        toaddress = ServiceDeskUtil.getInstance().getUserEMailID((Long)cr.get("APPROVERID"));
					LinkedHashMap innerMap = (LinkedHashMap)roleToUserMap.get(notifyto); 
					innerMap.put(cabUsr.toString(), toaddress);
				}			
                        }
		    }
		    if(userId!=null){
			String toaddress = notifFac.getNotifyToAddress(userId, "E-Mail");
			LinkedHashMap innerMap = (LinkedHashMap)roleToUserMap.get(notifyto); 
			innerMap.put(userId.toString(), toaddress);
                    }
		}
		return;
	}
	
	/**
	 * This method is used to update non login link details.
	 * @param Long changeID
	 * @param Long userID
	 * @param String authkey
	 */
	public void updateNonLoginKeyDetails(Long changeID, Long userID, String authkey) throws Exception{
		// Stores the key that replaceLink put into a non-login URL, so later calls for the same
		// user and change can reuse it.
		cmQUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
		return;
	}
        
	/**
	 * This method is used to do notify based on the workflow transition.
	 * @param String wfId
	 * @param String changeID
	 * @param String stageID
	 * @param String statusID
	 * @param String comments
	 * @param Long actionTakenBy
	 */
	public LinkedHashMap updateChangeStatusNotification(String wfId,String changeID, String stageID, String statusID, String comments,Long actionTakenBy) throws Exception{
                // Acts only when the target is the Close stage with Completed or Canceled status:
                // users configured for ChangeClosed are notified and the project owner gets the
                // closed notice. Every other transition sends nothing here, and the method always
                // returns null.
                Long statusIDL = new Long(statusID);
                Long stageIDL = new Long(stageID);
                
                boolean isCompl = statusIDL.equals(cmAdmin.getInstance().getStatusId(stageIDL,"Completed"));
                boolean isCncl = statusIDL.equals(cmAdmin.getInstance().getStatusId(stageIDL,"Canceled"));

                if(stageIDL.equals(cmAdmin.getInstance().getStageId("Close")) && (isCompl||isCncl)) {
                    notifySplUsersOnCompletion(new Long(changeID));
                    
                    ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(new Long(changeID), "Notify_Project_onChange_Closed_Cancelled_Rejected");
                }
		
                return null;
	}


        private void notifySplUsersOnCompletion(Long changeID) throws Exception {

            ArrayList clsTechUsers = new ArrayList();
            if (nUtil.isNotificationEnabled("ChangeClosed")) {
                clsTechUsers = cmQUtil.getUsersToBeNotified("ChangeClosed");
            }

            if (clsTechUsers != null && clsTechUsers.size() != 0) {
                logger.log(Level.FINE, "addChange(): Notify Close Tech users " + Arrays.asList(clsTechUsers));
                DataObject changeDO = getChangeDetailsFromThreadLocal(changeID);
                cmUtil.notifyUsingTemplate(clsTechUsers, changeID, "ChangeClosed", changeDO, null);
            }
        }

        /**
	 * This method is used to get approved and unapproved change count sql based on individual and group level.
	 * @param Long userID
	 * @param String identifier
	 * @return SelectQueryImpl
	 */
	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID,String identifier) throws Exception{
		// Delegates the query that counts approved and unapproved changes for the user or group
		// level named by identifier.
		return cmQUtil.getApprovedUnApprovedCntSQL(userID, identifier);
	
	}
        
        /**
	 * This method is used to get criteria based on the user location(individual/group).
	 * @param String identifier
	 * @return Criteria
	 */
	public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier) throws Exception{
		// Delegates to the query helper's criteria for changes associated with the user's
		// identifier.
		return cmQUtil.getCritieriaForChangeIdsAssociatedWithUser(identifier);
	}
	
	/**
	 * This method is used to get the set of change ids associated with the user.
	 * @param Long userID
	 * @return java.util.HashSet
	 */
	public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception{
		// Delegates to the query helper for the ids of changes the user is associated with.
		return cmQUtil.getChangeIdsSetAssociatedWithUser(userID);
	}

        /**
	 * This method is used to get stage complete comments.
	 * @param String changeID
	 * @param String stageID
	 * @param Long userID
	 * @return java.util.LinkedHashMap
	 */
	public LinkedHashMap getStatusCommentsForStage(String changeID,String stageID,Long userID) throws Exception{
		// Returns a map from a 0-based index to one comment entry with comments, stageid,
		// statusname, commentedby and commentedon, in row order. A null stageID returns comments
		// of all stages. Any exception is printed and null is returned.
		try{
			logger.log(Level.FINER, "getstatuscommentsforstage() changeid::"+changeID+" stageid::"+stageID+" userID::"+userID);
			Long changeIdL = Long.parseLong(changeID), stageIDL = null;
			if(stageID!=null){
				stageIDL = Long.parseLong(stageID);
			}
			DataObject dataObject = cmQUtil.getStatusCommentsDO(true, changeIdL, stageIDL);
			LinkedHashMap commentsMap = new LinkedHashMap();
			LinkedHashMap innerMap = new LinkedHashMap();
			Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments","CHANGEID"),changeID,QueryConstants.EQUAL);
			if(stageID!=null){
				cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments","WFSTAGEID"),stageID,QueryConstants.EQUAL));
			}
			logger.log(Level.FINER, "getstatuscommentsforstage() cri::"+cri);
			Iterator itr = dataObject.getRows("ChangeStatusComments",cri);
			int count = 0;
			while(itr.hasNext()){
				// count is always a new key, so each row gets its own inner map.
				if(commentsMap.get(count)==null){
					innerMap = new LinkedHashMap();
				}
				Row row = (Row)itr.next();
				if(row.get("COMMENTS")==null){
					innerMap.put("comments",null);
				}
				else{
					innerMap.put("comments",row.get("COMMENTS").toString());
				}
				Long statusid = (Long)row.get("WFSTATUSID");
				ReadOnlyMap statusmap = cmAdmin.getAllStatusDefinition();
                                Long stageid = (Long)row.get("WFSTAGEID");
                                innerMap.put("stageid",stageid);
                                // The status id must exist in the status definitions, or toString
                                // throws and the method returns null.
                                innerMap.put("statusname",statusmap.get(statusid).toString());
				innerMap.put("commentedby",ServiceDeskUtil.getInstance().getUserName((Long)row.get("COMMENTEDBY")));
				innerMap.put("commentedon",getTimeAsString(userID,(Long)row.get("COMMENTEDON")));
				commentsMap.put(count,innerMap);
				count++;
			}
			logger.log(Level.FINER, "getstatuscommentsforstage() map::"+commentsMap);
			return commentsMap;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
        /**
	 * This method is used to update status comments for a change.
	 * @param String changeID, String stageID,String statusID,String userID,String comments
	 */
	public void updateChangeStatusComments(String changeID, String stageID,String statusID,String userID,String comments) throws Exception{
		// Stores the comment for the given stage and status through the query helper.
		cmQUtil.updateStatusComments(changeID, stageID, statusID, userID, comments);
		return;
	}

    public HashMap<String,String> getCalendarChangeDetails(Long changeId,Long userId)throws Exception{
        // Builds display strings for a calendar entry from the cached details: category,
        // subcategory, item and priority fall back to "", the site to NA, and technician, urgency
        // and change type are null when unset. Times are formatted for userId.
        logger.log(Level.FINER, "getcalendarchangedetails() changeid::"+changeId+" uid::"+userId);
        HashMap<String,String> calVals = new HashMap<String, String>(9);
        DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
        Row aVal = changeDO.getRow("ChangeDetails");
        calVals.put("TITLE", (String) aVal.get("TITLE"));
        calVals.put("WFSTAGEID", ChangeAdminUtil.getInstance().getStageDisplayName((Long) aVal.get("WFSTAGEID")));
        calVals.put("WFSTATUSID", ChangeAdminUtil.getInstance().getStatusDisplayName((Long) aVal.get("WFSTATUSID"), true));
        calVals.put("SITE", SDUtil.getSiteName((Long)aVal.get("SITEID"), "NA"));
        calVals.put("GROUP", QueueUtil.getInstance().getQueueName((Long) aVal.get("GROUPID"), (Long) aVal.get("SITEID")));
        Long tech = (Long) aVal.get("TECHNICIANID");
        if(tech != null){
            calVals.put("TECHNICIANID", (String) hdUtil.getAllTechnician().get((Long) aVal.get("TECHNICIANID")));
        }else{
            calVals.put("TECHNICIANID", null);
        }
        calVals.put("CATEGORYID", SDUtil.getCategoryName((Long) aVal.get("CATEGORYID"), ""));
        calVals.put("SUBCATEGORYID", SDUtil.getSubCategoryName((Long) aVal.get("SUBCATEGORYID"), ""));
        calVals.put("ITEMID", SDUtil.getItemName((Long) aVal.get("ITEMID"), ""));
        calVals.put("PRIORITYID", SDUtil.getPriorityName((Long) aVal.get("PRIORITYID"), ""));
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        ReadOnlyMap changeTypes = ChangeManagementUtil.cmAdmin.getAllChangeTypeDefinition();
        Long urgency =(Long) aVal.get("URGENCYID");
        if(urgency != null){
            calVals.put("URGENCYID",(String) urgencies.get((Long) aVal.get("URGENCYID")));
        }else{
            calVals.put("URGENCYID",null);
        }
        Long changeType =(Long) aVal.get("CHANGETYPEID");
        if(changeType != null){
            calVals.put("CHANGETYPEID",(String) changeTypes.get((Long) aVal.get("CHANGETYPEID")));
        }else{
            calVals.put("CHANGETYPEID",null);
        }
        calVals.put("SCHEDULEDSTARTTIME",getTimeAsString(userId,(Long) aVal.get("SCHEDULEDSTARTTIME")));
        calVals.put("SCHEDULEDENDTIME", getTimeAsString(userId, (Long) aVal.get("SCHEDULEDENDTIME")));
        Object overDue = aVal.get("ISOVERDUE");
        calVals.put("ISOVERDUE", overDue== null?null:overDue.toString());
        // getName receives the SLA id even when it is null; what it returns for null is decided by
        // ChangeSLAUtil.
        calVals.put("SLAID", ChangeSLAUtil.getInstance().getName((Long)aVal.get("SLAID")));
        logger.log(Level.FINER, "getcalendarchangedetails() calval::"+calVals);
        return calVals;
    }
    public void deleteChangeAttachment(Long attId)throws Exception{
    	cmCQUtil.deleteChangeAttachment(attId);
    }

   public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId, String widgetName)
            throws Exception {
        return cmQUtil.getCVModelForChart(mod, type, critTime, siteId, widgetName);
    }
   public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception
   {
       return cmQUtil.getCVModelForChangeTypeChart(critTime, siteId);
   }

    public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId)
            throws Exception {
        return cmQUtil.getUnapprovedChangesforGV(crit, siteId);
    }
    public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId)
            throws Exception {
        return cmQUtil.getApprovedChangesForGV(crit, siteId);
    }
    public static boolean isChangePreApproved(Long ctID) throws Exception {
        // Pre-approved change type ids are cached under PREAPPR_CTIDS, registered against
        // ChangeTypeDefinition. On a miss, types with ISPREAPPROVED true are queried and cached.
        // Example: cached [3, 6] with ctID 6 returns true; a null ctID returns false.
        logger.log(Level.FINER, "ischangepreapproved() ctid::"+ctID);
        List tableNames = new ArrayList();
        tableNames.add("ChangeTypeDefinition");
        ArrayList ctypeList = (ArrayList) SDCacheUtil.getFromCache("PREAPPR_CTIDS", tableNames, true);
        if (ctypeList == null) {
            ArrayList apprCtList = new ArrayList();
            SelectQueryImpl selq = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ChangeTypeDefinition"));
            selq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"));
            selq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"));
            Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"), true, 0);
            selq.setCriteria(crit);
            DataObject daob = DataAccessUtil.getInstance().get(selq);
            Iterator iter = daob.getRows("ChangeTypeDefinition");
            while (iter.hasNext()) {
                Row row = (Row)iter.next();
                apprCtList.add((Long)row.get("CHANGETYPEID"));
            }
            SDCacheUtil.addToCache("PREAPPR_CTIDS", apprCtList, tableNames);
            return apprCtList.contains(ctID);
        } else {
            logger.log(Level.FINER, "ischangepreapproved() list::"+ctypeList);
            return ctypeList.contains(ctID);
        }
    }
    public boolean isGivenChangePreApproved(Long changeId) throws Exception {
        // Reads the change type from the thread cache before the pre-approval check.
        DataObject chgDO = getChangeDetailsFromThreadLocal(changeId);
        Long changeTypeID = (Long)chgDO.getFirstValue("ChangeDetails", "CHANGETYPEID");
        return isChangePreApproved(changeTypeID);
    }
    public DataObject getChangeDO(String changeId) throws Exception {
        return null;
    }

    public void updateChangeDetails(DataObject doObj,  HttpServletRequest request) {
    }

    public String checkForUser(Long userID,String userName, String sitestr) throws Exception {
        return WorkOrderUtil.getInstance().checkForUser(userID,userName);
    }
    public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception{
        return cmQUtil.getChangeCountForTech(techId, startTime, endTime);
    }

    public String getStageId_Report() throws Exception{
       // Finds the report column whose display key is sdp.admin.change.stage and whose column name
       // is DISPLAYNAME, returning its COLUMN_ID as a string; the first matching row is used.
       Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.admin.change.stage",0);
       crit = crit.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),"DISPLAYNAME",0)) ;
      DataObject dataObject = DataAccessUtil.getInstance().get("ReportColumnDetails",crit);
      Row row = dataObject.getRow("ReportColumnDetails");
       logger.log(Level.FINER, "getstageid_report() row::"+row);
       String stageId = row.get("COLUMN_ID").toString();
       logger.log(Level.FINER, "getstageid_report() stageid::"+stageId);
       return stageId;
    }

    public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception{
        // Delegates to CCIUtil for the latest approval decisions of the change.
        return CCIUtil.getInstance().getLatestApprovalDecisionMap(changeId);
    }

    public String replaceVariable(String content, String variable, String replaceVal) {
        // Replaces only the first occurrence, literally and without regex. Example: "Hi $RoleName
        // $RoleName" with "CAB" gives "Hi CAB $RoleName". Text without the variable is returned
        // unchanged.
        StringBuffer contentBfr = new StringBuffer(content);
        int startIx = content.indexOf(variable);
        if (startIx != -1) {
            int endIx = startIx + variable.length();
            contentBfr = contentBfr.replace(startIx, endIx, replaceVal);
        }
        return contentBfr.toString();
    }  
    
    public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception {
	    return cmQUtil.getTrimmedChangeDetailsForProject(changeid);
    }

    public HashMap getTrimmedChangeDetails(Long changeid) throws Exception
    {
        return cmQUtil.getTrimmedChangeDetails(changeid);
    }

    public HashMap getCategoryForChange(String changeId)throws Exception{
        // Returns catId and catName from the cached details, with "" as the name fallback; with
        // several rows the last wins, and any exception gives null.
        logger.log(Level.FINER, "getchangedetailsforactionset() changeid::"+changeId);
            try
            {
                HashMap map = new LinkedHashMap();
                Long cId = new Long(changeId);
                DataObject obj = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(cId);
                Iterator itr = obj.getRows("ChangeDetails");
                while(itr.hasNext()){
                Row row = (Row)itr.next();
				logger.log(Level.FINER, "getchangedetailsforactionset() row::"+row);
                Long categoryId = (Long)row.get("CATEGORYID");
                String categoryName = SDUtil.getCategoryName(categoryId, "");
                map.put("catId",categoryId);
                map.put("catName",categoryName);
            }
            logger.log(Level.FINE, "getcategorydetailsforchange() map::"+map);
            return map;
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
    }   
    
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId)throws Exception{
        // Uses the default table alias, includes shared changes and takes the user from the
        // current credential.
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, null);
    }
    
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId,String tableAlias)throws Exception{
        Boolean toIncludeSharedRoles = true;
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, tableAlias, toIncludeSharedRoles);
    }
    
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId,String tableAlias,Boolean toIncludeSharedChanges)throws Exception
    {
       return getSiteAndGroupRestrictionCriteriaForChange(siteId, tableAlias, toIncludeSharedChanges, null);
    }

    /**
     * Builds the criteria that limit which changes a user sees. Roles come from userID or, when it
     * is null, from the logged-in credential. The siteId codes are listed in the inline comment
     * below; an explicit site outside the user's scope throws. Returns null, meaning no
     * restriction, for admins or all-access users with -2 or 0.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId,String tableAlias,Boolean toIncludeSharedChanges,Long userID)throws Exception {
        Criteria siteCrit = null;
        Criteria noSiteCrit = null;
        Criteria queuCrit = null;
        Criteria finalCrit = null;
        Criteria roleCriteria = null;
        Criteria calenderSiteCrit = null;
        Boolean isQueueRes = false;
        Boolean isSiteRes = false;
        Boolean isAssignedToHim = false;
        Boolean isAll = false; //Access to all sites;
        Map sites = new Hashtable();
        if(tableAlias == null)
        {
             tableAlias = "ChangeDetails";
        }
        List roleList;
        if(userID != null)
        {
            roleList = ServiceDeskUtil.getInstance().getRolesForUser(userID); 
        }
        else
        {
            Credential cred = AuthUtil.getUserCredential();
            roleList = cred.getRoles(); 
            userID = cred.getUserId();
        }
        // With ViewChanges the first matching scope wins in order: queue, scoped (own changes),
        // associated site, MSP account, else all. Without ViewChanges the user sees only
        // associated changes.
        if (roleList.contains("ViewChanges")) {
            if (roleList.contains("ViewQueueReq")) {
                isQueueRes = true;
                queuCrit = HdSelectQueryUtil.getInstance().getQueueCriteria(userID, tableAlias, "GROUPID");
            } else if (roleList.contains("ViewScopedReq")) {
                isAssignedToHim = true;
            } else if (roleList.contains("ViewAssociatedSiteData")) {
                isSiteRes = true;
            } else if (ServiceDeskUtil.getInstance().isMSPLicense() && (roleList.contains("ViewAssociatedAccountData") || roleList.contains("SDAccountManager"))) {
                isSiteRes = true;
            } else {
                isAll = true;
            }
        } else {
            isAssignedToHim = true;
        }
//       Getting criteria based on site
//       All sites of the user--{-2}
//       Requests not associated to any site--{-1}
//       No site restriction--{"" or 0}
//       Other site--{siteId}

        if (siteId.equals("-2") && (!roleList.contains("SDAdmin") || !isAll)) {
            // For -2, site criteria cover the user's sites unless the user is an admin with full
            // access.
            siteCrit = getSiteCriteria(tableAlias, userID);
        } else if (!(siteId.equals("") || siteId.equals("-2") || siteId.equals("0"))) {//No I18N            
            if (siteId.equals("-1")) {
                siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);//No I18N
            } else {
                Boolean siteAccess = false;
                // Users holding a viewing role must have the explicit site among their sites;
                // others must have it as their own single site.
                if (roleList.contains("ViewChanges") || (!roleList.contains("ViewChanges") && (roleList.contains("ViewQueueReq") || roleList.contains("ViewScopedReq") || roleList.contains("ViewAssociatedSiteData")))) {
                    sites = ServiceDeskUtil.getInstance().getUserSites(userID);
                    siteAccess = (sites != null && !sites.isEmpty() && sites.containsKey(Long.valueOf(siteId)));
                } else if (!roleList.contains("ViewChanges")) {
                    String siteIDForRequester = ServiceDeskUtil.getInstance().getUserSite(userID).toString();
                    siteAccess = siteIDForRequester.equals(siteId);
                }
                if (!siteAccess) {
                    throw new Exception("Site mentioned does not falls under the scope of user");
                }
                siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteId, 0);//No I18N
            }
        }
        roleCriteria = cmQUtil.getCritieriaForChangeIdsAssociatedWithUser(null, tableAlias, null, toIncludeSharedChanges);
//      Constructing the final Criteria to be given in the main query
        if (roleList.contains("SDAdmin") || isAll) {
            if (siteId.equals("-2") || siteId.equals("0")) {
                return null;
            } else {
                finalCrit = siteCrit;
            }
        } else {
            // For all sites, site-scoped users see their sites or their associated changes, queue
            // users their associated changes or their groups, and scoped users only associated
            // changes.
            if (siteId.equals("-2")) {
                if(isSiteRes){
                    finalCrit = siteCrit != null ? siteCrit.or(roleCriteria) : roleCriteria;
                }
                if (isQueueRes) {
                    Criteria roleOrGroupCrit = roleCriteria;
                    if (queuCrit != null) {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }
                    finalCrit = roleOrGroupCrit;
                }
                if (isAssignedToHim) {
                    finalCrit = roleCriteria;
                }
            } else {
                // For a specific site the role or queue criteria are ANDed with the site, so the
                // result cannot leave that site.
                if (isSiteRes) {
                    finalCrit = siteCrit;
                }
                if (isQueueRes) {
                    Criteria roleOrGroupCrit = roleCriteria;
                    if (queuCrit != null) {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }
                    finalCrit = siteCrit != null ? siteCrit.and(roleOrGroupCrit) : roleOrGroupCrit;
                }
                if (isAssignedToHim) {
                    finalCrit = siteCrit != null ? siteCrit.and(roleCriteria) : roleCriteria;
                }
            }
        }
        logger.log(Level.FINE,"Criteria used in sgt"+finalCrit);
         return finalCrit;
    }

    public Criteria getSiteCriteria(String tableAlias,Long userID) throws Exception {
        // Example: sites {3, 5} give SITEID IN (3, 5), ORed with SITEID null when the user may
        // view site-less changes; no sites and no such role return null.
        Criteria siteCrit = null;
        Map sites = ServiceDeskUtil.getInstance().getUserSites(userID);
        if (!(sites == null || sites.isEmpty())) {
            Object[] siteArr = sites.keySet().toArray();
            siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteArr, 8);//No I18N
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {//No I18N
                siteCrit = siteCrit.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0));//No I18N
            }
        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
            siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);//No I18N
        }
        return siteCrit;
    }

    public Criteria getQueueTechCriteria(Vector queue,String tableAlias){
         // Returns GROUPID in the given queues under the alias, defaulting to ChangeDetails; an
         // empty or null vector returns null.
         Criteria crit_q = null;
         if(tableAlias == null)
         {
              tableAlias = "ChangeDetails";
         }
        if (!(queue == null || queue.size() == 0)) {
               crit_q = new Criteria(Column.getColumn(tableAlias,"GROUPID"),queue.toArray(), 8);
        }
        return crit_q;
    }
    
    public Criteria getQueueTechCriteria(Vector queue){
         return getQueueTechCriteria(queue, null);
    }

    /**
     * Loads all listed changes in one query and, for each, checks submission-stage edit permission
     * or global edit. Changes allowing neither go to editrestrictlist; for the rest assignOwner
     * runs and a false result puts the change in siterestrictlist. Ids not found are absent from
     * both lists. An exception is printed and the returned map stays empty, since both lists are
     * stored only after the loop.
     */
    public HashMap changeBulkAssign(String [] changes,Long userID,Long ownerID)throws Exception{
        HashMap idMap = new HashMap();
        try
        {
        ArrayList tableName = new ArrayList();
        tableName.add("ChangeDetails");
        ArrayList editRestrictList = new ArrayList();
        ArrayList siteRestrictList = new ArrayList();
        Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changes, 8);
        DataObject bulkDO = DataAccessUtil.getInstance().get("ChangeDetails",detCri);
        Iterator itr = bulkDO.getRows("ChangeDetails");
        while(itr.hasNext())
        {
            Row chRow = (Row)itr.next();
            // A sub-DataObject holding just this change is passed to the permission and assignment
            // checks.
            DataObject singleDO = bulkDO.getDataObject(tableName,chRow);
            Long changeId = (Long)chRow.get("CHANGEID");
            logger.log(Level.INFO, "changebulkassign changeid::"+changeId);
            Long submnStageId = ChangeAdminUtil.getInstance().getStageId("Submission");
            Hashtable<String,Boolean> subPermVals = (Hashtable)AccessTheChange.getInstance().getUIPermissionsForChange(singleDO, null, changeId.toString(), submnStageId, userID).get("MAIN");
            boolean editSubmnTab = ((Boolean)subPermVals.get("edit")).booleanValue();
            EntityBeanObject newBean = null;
            boolean cmcoEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userID, changeId, singleDO, newBean);
            boolean siteRestriction = false;
            logger.log(Level.INFO, "changebulkassign permission::"+(editSubmnTab || cmcoEdit));
            if(!editSubmnTab && !cmcoEdit)
            {
                editRestrictList.add(changeId);
            }
            else
            {
                siteRestriction = ProblemAndChangeUtil.getInstance().assignOwner(changeId, ownerID,"Change",singleDO);
                if(!siteRestriction)
                {
                    siteRestrictList.add(changeId);
                }
            }
        }
        idMap.put("editrestrictlist",editRestrictList);
        idMap.put("siterestrictlist",siteRestrictList);
        logger.log(Level.INFO, "changebulkassign editRestrictList::"+editRestrictList+"::siteRestrictList::"+siteRestrictList);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return idMap;
    }
    
    /**
     * Fetches each change with the site rule and resets the cached details after each fetch, so
     * the thread cache holds no change from this loop when it ends. Any failure is logged and
     * rethrown, and no partial map is returned.
     */
    public HashMap<Long, DataObject> getALLChangeDO(List<Long> changeID) throws Exception{
	 logger.log(Level.INFO, "IN change api,get all operation..\n Getting Dataobjects for the list of changeId's"+changeID);
     HashMap<Long, DataObject> changeDOMap = new HashMap<Long,DataObject>();
     Iterator<Long> changeIDIterator = changeID.iterator();
     Long changeId = null;       
     try{
	    	while(changeIDIterator.hasNext()){
	    		changeId = changeIDIterator.next();
	    		DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString());
	    		changeDOMap.put(changeId, changeDO);
	    		resetChangeDetailsInThreadLocal();
	    	}
     
     }catch(Exception e){
    	 logger.log(Level.INFO, "Exception while getting dataobjects for getall operation(change api)\n"+e);
         throw e;
     }
          return changeDOMap;
     }
    
    public String getTimeAsString(Long userID, Long dateVal) throws Exception {
        // A null user means the current user; the localised n/a text is passed as the fallback for
        // a missing date.
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getTimeAsString(userID, dateVal, naStr);
    }
    public String getDateAsString(Long userID, Long dateVal) throws Exception {
        // Same as getTimeAsString, but formats only the date part.
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getDateAsString(userID, dateVal, naStr, true);
    }

    /**
     * Retrieving the aliasname of the Change udf fields and making key, value of the form alias (lower case), fieldname<br>
     * For e.g dept,FIELD1<br>
     */
    public HashMap getUDFAliasesMap() throws Exception {
        // Keys are aliases lower-cased, so two aliases differing only in case collapse and the
        // last row's column wins.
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
        // Copies a change in one user transaction: refuse a deleted template, build submission
        // values, add the change as COPY, record skipped mandatory fields, then copy attachments,
        // roles, planning fields with down-time, the approval stage (only without a workflow) and
        // tasks. The commit comes before auto actions and notifications, and notification errors
        // are only logged. Other exceptions roll back and rethrow. Returns CHANGEID and
        // MANDATORYSKIPPED.
        Long Copyresult = null;
        try {
            logger.log(Level.INFO, " In copy change of changeManagement for changeid" + changeId + " by user " + userID);
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ChangeForm changeFormObject = cmQUtil.getChangeForm(changeId, userID);
            SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
            Long tempID = submissionFormObject.getTemplateId();
            Boolean isDeleted = ChangeTemplateUtil.getInstance().isTemplateDeleted(tempID);
            if (isDeleted) {
                throw new Exception("Template is deleted"); //no i18n
            }
            // Clears cached details so later lookups on this thread load from the database instead
            // of returning the source change's cached details.
            resetChangeDetailsInThreadLocal();
            ArrayList udf_Fields = chgTpltUtil.getUDFFields();
            Hashtable availableReq = HdServiceDeskUtil.getInstance().getAllUser();
            HashMap values = getSubmissionStageValues(submissionFormObject, changeId, udf_Fields, availableReq);
            DataObject newChangeObject = CMSubmission.getInstance().addChange(values, "", "COPY");
            Row newChangeRow = newChangeObject.getRow("ChangeDetails");
            Long newChangeId = (Long) newChangeRow.get("CHANGEID");
            Boolean isMandatorySkipped = logSkippedMandatoryFields(values, tempID, newChangeId, udf_Fields);
            copyChangeAttachments(newChangeId, changeId);
            copychangeRoles(submissionFormObject, newChangeId, userID);
            copyPlanStgDtlsAndAttch(changeFormObject, newChangeId, changeId);
            // With a workflow the approval stage is not copied.
            if(submissionFormObject.getWorkflowId()==null)
            {
                copyApprovalStage(newChangeId,changeId,userID);
            }
            copyImplementationDetails(changeId, changeFormObject, newChangeId);
            ResourcesUtil.getInstance().getUserTransaction().commit();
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
        // Resets every down-time entry's start and end to 0 and points it at the new change before
        // saving in COPY mode. Example: an entry with start 1700 and end 1800 is saved with 0 and
        // 0.
        try {
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
            LinkedHashMap downTimeMap = (LinkedHashMap) planningFormObject.getDowntimeDetails();
            Set downTimeSet = downTimeMap.keySet();
            Iterator downTimeIterator = downTimeSet.iterator();
            while (downTimeIterator.hasNext()) {
                Map downTime = (Map) downTimeMap.get(downTimeIterator.next());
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
        // Delegates the approval-level copy to the old-UI helper.
        ChangeOldUIUtil.getInstance().copyApprovalStage(changeId, oldChangeId, userID);
    }

    private void copychangeRoles(SubmissionForm submissionFormObject, Long changeId, Long userId) throws Exception {
        // For each role of the source, keeps only users still in the pool that matches the role
        // type: all users for all-user roles, site-wide technicians plus an All Technicians entry
        // for SDSharedRole, the site's groups for support-group roles, and the site's technicians
        // otherwise. Dropped users are logged. Each role maps to a string array, which may be
        // empty.
        try {
            HashMap roles = new HashMap();
            JSONObject rolesVsUsers = submissionFormObject.getChangeRolesDetail();
            Iterator roleKey = rolesVsUsers.keys();
            Long siteId = submissionFormObject.getSiteId();
            Hashtable allUSers = HdServiceDeskUtil.getInstance().getAllUser();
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
                if (isAlluserRole) {
                    availableTech = allUSers;
                } else if ("SDSharedRole".equalsIgnoreCase(cmAdmin.getRoleInternalName(id))) {
                    // Adding the All Technicians entry lets a shared role that was given to all
                    // technicians pass the membership check below.
                    allSiteTech.put(UserAdminUtil.ALL_TECH_ID, "$" + rUtil.getLocalisedValue(userId, "sdp.request.share.alltechs"));
                    availableTech = allSiteTech;
                } else if (isSupportGroupRole) {
                    availableTech = allGroups;
                } else {
                    availableTech = techniciansAlone;
                }
                JSONObject roleJobject = rolesVsUsers.getJSONObject(roleId);
                Iterator roleNameKey = roleJobject.keys();
                // Each role object has one key, the role name, whose value is an array of
                // single-key objects pairing a user id with a name.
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
                    if (techSet.contains(user)) {
                        userList.add(user_Id);
                    } else {
                        logger.log(Level.INFO, " Technician " + userPair.get(user_Id) + "is deleted");
                    }
                }
                String[] user = new String[userList.size()];
                userList.toArray(user);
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
        // Maps the new change's descriptive field names to ids, then for each source field except
        // review_details and close_details copies its description, with inline images rewritten by
        // getModifiedDesc, and its attachments into the new field of the same name. Down-time is
        // copied last. The new change needs a field of each copied name, or Long.valueOf fails.
        ChangeODAPIUtil chgUtil = ChangeODAPIUtil.getInstance();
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
            JSONObject result = chgUtil.getChangePlan(oldChangeId, oldDescId, true);
            String planName = result.getString("name");
            if (planName.equals("review_details") || planName.equals("close_details")) {
                continue;
            }
            String newPlanId = (String) ids.get(planName);
            String desc = planObject.isNull("description") ? null : planObject.getString("description");
            // A description stored as the text "null" is treated like a missing one and not
            // copied.
            if (desc != null && !desc.equals("null")) {
                desc = getModifiedDesc(desc, "Change_descriptive_fields", changeId, oldChangeId, Long.valueOf(newPlanId));
                JSONObject desData = new JSONObject();
                desData.put("description", desc);
                SDPAPIUtil.invokeAPICall("change_descriptive_field", Long.valueOf(newPlanId), EntityOperation.UPDATE, desData, null, null, true, userId, false, null); //No i18n
            }
            JSONArray attachArray = result.getJSONArray("attachments");
            Entity entity = Entity.getByName("change_descriptive_field");
            Field attachField = EntityFields.getFieldByName(entity, "attachments");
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
        // Builds the new change's values as strings, copying each lookup only while it is still
        // active or valid and logging the rest. Category, subcategory and item come from
        // copyCSIValues, assets and services from copyAssetServices, and roles and additional
        // fields from their helpers. Stage and status are fixed to Submission and Requested, and
        // OLDCHANGEID is stored as a Long. Errors are logged and rethrown.
        try {
            logger.log(Level.FINE, "In submissionstagevalues for changeId" + changeId);
            HashMap values = new HashMap();
            values.put("TITLE", submissionFormObject.getTitle());
            if (submissionFormObject.getFullDescription() != null) {
                values.put("FULL_DESCRIPTION", submissionFormObject.getFullDescription());
            }
            Long changeTypeId = submissionFormObject.getChangeTypeId();
            Map changeTypeMap = cmQUtil.getActiveChangeTypeDefinition(null);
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
            // A group is copied only when its site was copied or the source had no site, and only
            // while the group belongs to that site.
            if (groupId != null && (siteId != null && values.containsKey("SITEID") || siteId == null)) {
                Boolean isSGrelated = sdpBridge.isSGRelated(siteId, groupId);
                if (isSGrelated) {
                    values.put("GROUPID", String.valueOf(groupId));
                } else {
                    logger.log(Level.INFO, " Group value " + QueueUtil.getInstance().getQueueName(groupId, null) + "which is set for not further usage,hence  not copied ");
                }
            }
            copyBasicRoles(submissionFormObject, values, availableReq);
            this.copyAdditionalFields(submissionFormObject, values, udfDetails);
            // The copy always starts in Submission with status Requested, whatever stage the
            // source reached.
            values.put("WFSTATUSID", String.valueOf(ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Submission"), "Requested")));
            values.put("WFSTAGEID", String.valueOf(ChangeAdminUtil.getInstance().getStageId("Submission")));
            try {
                Locale locale = ResourcesUtil.getInstance().getLocale(serviceDeskUtil.getUserId());
                SDResourceBundle bnd = new SDResourceBundle(locale);
                values.put("STATUSCOMMENTS", bnd.getString("sdp.change.copy.statuscomments"));
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while fetching resourcebundle " + e);
                values.put("STATUSCOMMENTS", "Error while fetching default statuscomments.kindly update it"); // no i18n
            }
            values.put("TEMPLATEID", String.valueOf(submissionFormObject.getTemplateId()));
            Long wfId = submissionFormObject.getWorkflowId();
            Map workFlowMap = cwfUtil.getActiveWorkflows(null);
            // The workflow is copied only while it is in the active workflow map.
            if (wfId != null && workFlowMap != null && workFlowMap.containsKey(wfId)) {
                values.put("WFID", String.valueOf(wfId));
            }
            values.put("OLDCHANGEID", changeId);
            return values;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in change management" + e);
            e.printStackTrace();
            throw e;
        }
    }

    private void copyBasicRoles(SubmissionForm submissionFormObject, HashMap values, Hashtable availableReq) throws Exception {
        // Technician rules in order: when a group was copied, the technician must belong to it;
        // with a site, the technician's sites must include it; without a site, any known user
        // passes; without site and group, a technician whose sites include 0. The change manager
        // must hold the SDCM role, and other ids must be existing users. reqName is copied only
        // with the requester.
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
                // The user's sites are looked up for every role key, though only the technician
                // branch reads them.
                Map techSites = HdServiceDeskUtil.getInstance().getUserSites(id);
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
        // reqName is set to "" when no requester was copied, so the key is always present.
        if (values.containsKey("INITIATORID") && submissionFormObject.getReqName() != null) {
            values.put("reqName", String.valueOf(submissionFormObject.getReqName()));
        } else {
            values.put("reqName", "");
        }
    }


    private void copyAssetServices(SubmissionForm submissionFormObject, HashMap values) throws Exception {
        // Asset ids are copied unchecked as a string array; service ids are kept only while still
        // defined.
        if (submissionFormObject.getAssetId() != null) {
            String[] elements = new String[submissionFormObject.getAssetId().size()];
            Collection<Long> assetsList = submissionFormObject.getAssetId();
            Object[] asset = assetsList.toArray();
            for (int index = 0; index < submissionFormObject.getAssetId().size(); index++) {
                elements[index] = String.valueOf(asset[index]);
            }
            values.put("ASSETID", elements);
        }
        if (submissionFormObject.getServiceId() != null) {
            ArrayList<String> elementList = new ArrayList<String>();
            Collection<Long> servicesList = submissionFormObject.getServiceId();
            Object[] services = servicesList.toArray();
            Map serviceMap = SDUtil.serviceDefinition();
            for (int index = 0; index < submissionFormObject.getServiceId().size(); index++) {
                Long serviceId = (Long) services[index];
                if (serviceMap.keySet().contains(serviceId)) {
                    elementList.add(String.valueOf(services[index]));
                } else {
                    logger.log(Level.INFO, " ServicesAffected has a value which is set for not further usage,hence  not copied ");
                }
            }
            String[] elements = new String[elementList.size()];
            elementList.toArray(elements);
            values.put("SERVICEID", elements);
        }
    }

    private void copyAdditionalFields(SubmissionForm submissionFormObject, HashMap values, List udf_Fields) throws Exception {
        // Date fields and null values are skipped. UDF_CHAR fields must exist among the UDF
        // definitions; pick lists also need their value among allowed values. Other additional
        // fields are copied as strings. Example: a pick list value no longer allowed is dropped.
        Map additionalFields = submissionFormObject.getAdditional_fields();
        Set additionalset = additionalFields.keySet();
        Iterator keyIterator = additionalset.iterator();
        while (keyIterator.hasNext()) {
            String fieldName = String.valueOf(keyIterator.next());
            Object fieldValue = additionalFields.get(fieldName);
            if (!fieldName.startsWith("UDF_DATE") && fieldValue != null) {
                if (fieldName.startsWith("UDF_CHAR")) {
                    Iterator udfIterator = udf_Fields.iterator();
                    while (udfIterator.hasNext()) {
                        FieldDetail fd = (FieldDetail) udfIterator.next();
                        if (fd.getName().equals(fieldName) && fd.getType().equals("Pick List")) {
                            List allowedValues = fd.getAllowedValues();
                            if (allowedValues.contains(fieldValue)) {
                                values.put(fieldName, String.valueOf(fieldValue));
                                break;
                            } else {
                                logger.log(Level.FINE, " Additional Field Value " + fieldValue + " is set for not further usage,hence not copied ");
                            }
                        } else if (fd.getName().equals(fieldName)) {
                            values.put(fieldName, String.valueOf(fieldValue));
                            break;
                        }
                    }
                } else {
                    values.put(fieldName, String.valueOf(fieldValue));
                }
            }
        }
    }

    private void copyCSIValues(SubmissionForm submissionFormObject, HashMap values) throws Exception {
        // Copies the hierarchy top down: subcategory only when the category is valid and
        // associated with it, item only when the subcategory is associated with it.
        Long categoryID = submissionFormObject.getCategoryID();
        Long subCategoryID = submissionFormObject.getSubCategoryId();
        Long itemID = submissionFormObject.getItemId();
        AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
        Boolean isvalidCat = sdpBridge.isValidCategory(categoryID);
        if (categoryID != null && isvalidCat) {
            values.put("CATEGORYID", String.valueOf(categoryID));
            if (subCategoryID != null) {
                Boolean isCS = sdpBridge.isCSAssociated(categoryID, subCategoryID);
                if (isCS) {
                    values.put("SUBCATEGORYID", String.valueOf(subCategoryID));
                    if (itemID != null) {
                        Boolean isSI = sdpBridge.isSIAssociated(subCategoryID, itemID);
                        if (isSI) {
                            values.put("ITEMID", String.valueOf(itemID));
                        } else {
                            logger.log(Level.INFO, "Item :" + SDUtil.getItemName(itemID, null) + " which are set for not further usage,hence  not copied ");
                        }
                    }
                } else if (subCategoryID != null) {
                    logger.log(Level.INFO, "Sub category value : " + SDUtil.getSubCategoryName(subCategoryID, null) + " which are set for not further usage,hence  not copied ");
                }
            }
        } else if (categoryID != null) {
            logger.log(Level.INFO, "Category value : " + SDUtil.getCategoryName(categoryID, null) + " which is  set for not further usage,hence  not copied ");
        }
    }

    public String getModifiedDesc(String description, String moduleName, Long changeID, Long oldChangeId, Long planid) throws Exception {

        try {
            boolean error = false;
            String modDesc = null;
            if (description != null) {
                String[] descriptionParts = description.split("<img");
                String inline_image = null;
                modDesc = description;
                for (int i = 1; i < descriptionParts.length; i++) {
                    error = false;
                    // Skips the leading "/" of the src value
                    String srcPath = descriptionParts[i].substring(descriptionParts[i].indexOf("src=\"") + 6);
                    srcPath = srcPath.substring(0, srcPath.indexOf("\""));
                    String destPath = new String();
                    String attachmentPathHome = serviceDeskUtil.getServerHomeDir();
                    if (moduleName.equals("Change")) {
                        // The file name is what follows the old change id and its slash in the src
                        // path.
                        int length = srcPath.indexOf(String.valueOf(oldChangeId));
                        inline_image = srcPath.substring(length + String.valueOf(oldChangeId).length() + 1);
                        srcPath = "inlineimages" + File.separator + "Change" + File.separator + oldChangeId + File.separator + inline_image;
                        destPath = attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + changeID;
                    } else if (moduleName.equals("Change_descriptive_fields")) {
                        String fieldName = "change_descriptive_field";
                        int moduleIndex = srcPath.lastIndexOf("/");
                        // 25 is the length of "change_descriptive_field/", so the old field id
                        // starts right after it and ends at the next slash.
                        String descriptiveFieldId = descriptionParts[i].substring(descriptionParts[i].indexOf("change_descriptive_field/") + 25);
                        descriptiveFieldId = descriptiveFieldId.substring(0, descriptiveFieldId.indexOf("/"));
                        inline_image = srcPath.substring((moduleIndex + File.separator.length()));
                        srcPath = "inlineimages" + File.separator + "Change" + File.separator + oldChangeId + File.separator + fieldName + File.separator + Long.valueOf(descriptiveFieldId) + File.separator + inline_image;
                        destPath = attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + changeID + File.separator + fieldName + File.separator + planid;
                    }
                    try {
                        FileGenerator fileGen = new FileGenerator();
                        File srcBase = new File(attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + oldChangeId);
                        File srcFile = new File(attachmentPathHome + File.separator + srcPath);
                        File destDir = new File(destPath);
                        File destFile = new File(destPath + File.separator + inline_image);
                        // Both source and destination must resolve inside their base folders; a
                        // name whose canonical path leaves them raises an IOException, which the
                        // catch turns into removal of the tag.
                        if (!isWithinDirectory(srcBase, srcFile) || !isWithinDirectory(destDir, destFile)) {
                            throw new IOException("Invalid inline image path : " + inline_image);
                        }
                        fileGen.createDirectoryOrFile(destPath, "");
                        destPath = destPath + File.separator + inline_image;
                        fileGen.copyFile(attachmentPathHome + File.separator + srcPath, destPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = true;
                    }

                    if (error) {
                        // Removes the tag only when it appears exactly as <img src="path" /> with
                        // the rebuilt source path.
                        int index = descriptionParts[i].indexOf("<br />");
                        String sub = "<img src=\"" + srcPath + "\" />";
                        modDesc = modDesc.replace(sub, "");
                        logger.log(Level.FINE, "the modified desc" + modDesc);
                    } else {
                        destPath = destPath.replace(attachmentPathHome, "");
                        // Backslash separators are turned into slashes so the paths match the URL
                        // form used in the HTML.
                        if (srcPath.contains("\\") || destPath.contains("\\")) {
                            srcPath = srcPath.replace("\\", "/");
                            destPath = destPath.replace("\\", "/");
                        }

                        modDesc = modDesc.replace("/" + srcPath, destPath);

                    }

                }

            }
            return modDesc;
        } catch (Exception e) {
            throw e;
        }
    }

    private static boolean isWithinDirectory(File base, File target) throws IOException {
        // Canonical paths resolve "." and ".." segments, and the trailing separator stops a
        // sibling such as /home/100 from passing as inside /home/10.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private void copyChangeAttachments(Long newChangeId, Long oldChangeId) throws Exception {
        // Lists the old change's attachments through the API with a row_count of 50 and re-adds
        // each file to the new change under the current user, keeping its description.
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        String oldAttPath = "/changes/" + oldChangeId + "/attachments";
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 50);
        APIRequest oldAttReq = SDPAPIUtil.invokeListAPICall("attachment", listInfo, oldAttPath, userId, true, false);
        JSONArray oldAttachments = (oldAttReq.result.getResultJSON(EntityOperation.GET)).getJSONArray("attachments");

        Entity entity = Entity.getByName("change");
        Field attachField = EntityFields.getFieldByName(entity, "attachments");
        String urlPath = "/changes/" + newChangeId + "/attachments";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

        for (int j = 0; j < oldAttachments.length(); j++) {
            JSONObject attachObject = oldAttachments.getJSONObject(j);

            String description = attachObject.optString("description");
            String filePath = attachObject.getString("path");
            File file = new File(AttachmentUtil.getInstance().getAbsolutePath(filePath));
            Long authId = attachObject.optLong("authentication_id");
            AttachmentUtil.getInstance().handleAttachments(file, authId, navInfo, entity, newChangeId, attachField, userId, description);
        }

    }

    public void copyImplementationDetails(Long oldChangeID, ChangeForm changeFormObject, Long newChangeID) throws Exception {
        // Each source task form is reused for the new change with status Open; schedule, actual
        // times, completion, cost and comments are cleared, and the creator becomes the current
        // user. Task history is updated once after all tasks are added; errors are logged and
        // rethrown.
        try {
            ImplementationForm implementationFormObject = changeFormObject.getImplementationFormObject();
            List taskList = implementationFormObject.getTaskForms();
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            logger.log(Level.FINE, "In copy change-implementation stage for (change to be copied)changeID" + oldChangeID + " copied change" + newChangeID + " with task list" + taskList);
            if (taskList != null) {
                for (int i = 0; i < taskList.size(); i++) {
                    logger.log(Level.FINE, "In copying implementation stage : task details" + taskList.get(i));
                    TaskDetailsForm changeToTaskForm = (TaskDetailsForm) taskList.get(i);
                    String desc = changeToTaskForm.getDescription();
                    changeToTaskForm.setDescription(desc);
                    changeToTaskForm.setAssocentity(newChangeID);
                    changeToTaskForm.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
                    changeToTaskForm.setSchedStartTime(null);
                    changeToTaskForm.setActualEndTime(null);
                    changeToTaskForm.setSchedEndTime(null);
                    changeToTaskForm.setActualStartTime(null);
                    changeToTaskForm.setPerOfCompletion(null);
                    changeToTaskForm.setAdditionalCost(null);
                    changeToTaskForm.setComments(null);
                    changeToTaskForm.setCreatedBy(userID);
                    changeToTaskForm.setCreatedDate(System.currentTimeMillis());
                    TaskUtils.getInstance().addTaskPrePostHandlings(changeToTaskForm);
                }
                CMQueryUtil.getInstance().updateTaskHistory(newChangeID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying implementation stage" + e);
            e.printStackTrace();
            throw e;
        }

    }

    private Boolean logSkippedMandatoryFields(HashMap values, Long tempId, Long changeId, ArrayList udf_fields) throws Exception {

        ChangeTemplateUtil tpltObj = null;
        Set manValues = null;
        tpltObj = ChangeTemplateUtil.getInstance();
        manValues = tpltObj.gettemplateMandatoryFields(tempId);
        Set manFields = new HashSet();
        Set<String> valueFields = new HashSet<String>();
        HashMap displayDBMap = tpltObj.getdisplayDBNameMapping();
        HashMap<String, String> dbFormNames = new HashMap<String, String>();

        if (displayDBMap != null && !displayDBMap.isEmpty()) {
            Set displaySet = displayDBMap.keySet();
            Iterator displayIter = displaySet.iterator();
            while (displayIter.hasNext()) {
                String fieldName = (String) displayIter.next();
                if (manValues.contains(fieldName)) {
                    manFields.add(displayDBMap.get(fieldName));
                    manValues.remove(fieldName);
                }
            }
        }
        if (manValues != null && !manValues.isEmpty()) {
            String fieldName = null;
            Iterator manValueIterator = manValues.iterator();
            while (manValueIterator.hasNext()) {
                String manValue = (String) manValueIterator.next();
                Iterator udfIterator = udf_fields.iterator();
                while (udfIterator.hasNext()) {
                    FieldDetail fd = (FieldDetail) udfIterator.next();
                    if (fd.getIsUDF()) {
                        fieldName = fd.getDisplayName();
                        if (fieldName.toLowerCase().equals(manValue)) {
                            manFields.add(fd.getFormName());
                            break;
                        }
                    } else {
                        continue;
                    }
                }
            }
        }

        if (!values.keySet().containsAll(manFields)) {
            Set tempSet = new HashSet(manFields);
            Object[] diffFields = tempSet.toArray();
            // tempSet keeps only the mandatory fields absent from values, and those are recorded
            // in history.
            Boolean result = tempSet.removeAll(values.keySet());
            logger.log(Level.INFO, "Following mandatory fields are not set in the copy change process" + tempSet);
            CMQueryUtil.getInstance().updateHistoryMandatoryFields(tempSet, changeId);
            return true;
        } else {
            return false;
        }
    }


    public DataObject getChangeDOWithSiteRule(String changeId) {
        // Returns null when the site-rule lookup throws, after printing the exception.
        DataObject dataObject = null;
        try {
            dataObject = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA) throws Exception {
        // Not called from the API, so the changed DataObject is saved inside.
        return applySLAForChange(changeDO, hasSLAFieldsChanged, hasSSTChanged, hasSETChanged, hasSiteChanged, currentSLA, false);
    }

    public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA, Boolean isFromAPI) throws Exception {
        // Does nothing for changes closed as Completed or Canceled. Otherwise it opens a history
        // row, rematches the SLA when SLA fields changed, recomputes the scheduled end when the
        // SLA, start or site changed, and recomputes escalations and overdue when any of these or
        // the end changed. Outside API calls the DataObject is saved and the saved copy is
        // returned; API callers save it themselves.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "applySLAForChange() start : " + methodStartTime);
        Row changeRow = changeDO.getRow("ChangeDetails");
        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        boolean completed = changeRow.get("WFSTATUSID").equals(closeCompleted);
        boolean cancelled = changeRow.get("WFSTATUSID").equals(closeCancelled);
        logger.log(Level.FINE, "Status id : "+changeRow.get("WFSTATUSID")+" closeCompletedId : "+closeCompleted+" closeCancelled : "+closeCancelled);
        if (!(completed || cancelled)) {
            boolean hasSLAChanged = false;
            Object hisId = null;
            Row historyRow = null;
            historyRow = pcUtil.createHistoryRow(changeRow.get("CHANGEID"), 1L, "UPDATE", "Change");
            hisId = historyRow.get("HISTORYID");
            changeDO.addRow(historyRow);
            if (hasSLAFieldsChanged) {
                logger.log(Level.FINE, "applySLAForChange() : hasSLAFieldsChanged : " + hasSLAFieldsChanged + ". Match and set new SLA");
                Long newSLA = getMatchingSLA(changeDO);
                // True when the two ids differ with null counting as a value. Example: 4 and 4
                // give no change, while 4 and null record "4" -> "".
                if (((currentSLA != null && newSLA != null) && !currentSLA.equals(newSLA)) || (currentSLA != null && newSLA == null) || (newSLA != null && currentSLA == null)) {
                    hasSLAChanged = true;
                    String currentSLAStr = null, newSLAStr = null;
                    if (currentSLA == null) {
                        currentSLAStr = "";
                    } else {
                        currentSLAStr = currentSLA.toString();
                    }
                    if (newSLA == null) {
                        newSLAStr = "";
                    } else {
                        newSLAStr = newSLA.toString();
                    }
                    changeRow.set("SLAID", newSLA);
                    changeDO.updateRow(changeRow);
                    changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "SLAID", currentSLAStr, newSLAStr, "Change"));
                }
            }
            if (hasSLAChanged || hasSSTChanged || hasSiteChanged) {
                logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : " + hasSLAChanged + " hasSSTChanged : " + hasSSTChanged + " hasSiteChanged " + hasSiteChanged + ". Calculate and set new SET.");
                setScheduledEndTimeBySLA(changeRow, changeDO, currentSLA, hisId, isFromAPI);
            }
            if (hasSLAChanged || hasSSTChanged || hasSETChanged || hasSiteChanged) {
                logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : " + hasSLAChanged + " hasSSTChanged : " + hasSSTChanged + "hasSETChanged : " + hasSETChanged + " hasSiteChanged " + hasSiteChanged + ". Calculate new escalations.");
                ArrayList<Row> rows = new ArrayList<Row>();
                rows.add(changeRow);
                ArrayList<Long> changeIds = new ArrayList<Long>();
                // Only a Long change id is passed to clear the pipeline, though escalations are
                // still computed for the row.
                if (changeRow.get("CHANGEID") instanceof Long) {
                    changeIds.add((Long) changeRow.get("CHANGEID"));
                }
                HashMap changeToEsc = calculateEscalationsBySLA(rows);
                // Pending escalations for the change are cleared before the new ones are added, so
                // the pipeline keeps only the times just computed.
                slaUtil.clearEscalationsInPipeleine(changeIds, "Change");
                if (isFromAPI) {
                    slaUtil.populateEscalations(changeToEsc, "Change", changeDO);
                } else {
                    slaUtil.populateEscalations(changeToEsc, "Change");
                }

                checkForOverdue(changeDO, hisId, System.currentTimeMillis(), isFromAPI);
            }
            // Drop the history entry when nothing was recorded against it
            if (changeDO.getRow("ChangeHistoryDiff", new Criteria(new Column("ChangeHistoryDiff", "HISTORYID"), hisId, 0)) == null) {
                changeDO.deleteRow(historyRow);
            }
            logger.log(Level.FINE, "applySLAForChange() : dataObject to be updated in DB : " + changeDO);
            // From the API, the caller saves changeDO, so it is returned unsaved here.
            if (!isFromAPI) {
                changeDO = ResourcesUtil.getInstance().update(changeDO);
            }
            logger.log(Level.FINE, "applySLAForChange() end : " + System.currentTimeMillis() + "\nDuration for applySLAForChange() : " + (System.currentTimeMillis() - methodStartTime));
        }
        return changeDO;
    }

	private void setScheduledEndTimeBySLA(Row changeRow, DataObject dObj,Long previousSLA, Object hisId, Boolean isFromAPI) throws Exception {
		// Needs a non-zero scheduled start. When the SLA defines a due time, the end becomes the
		// start plus the agreed time; otherwise, when the previous SLA defined one, the end is
		// reset to 0. In all other cases the end stays as it is. Each change gets a history diff.
		logger.log(Level.FINE, "setScheduledEndTimeBySLA() : changeRow : " + changeRow + " dObj : " + dObj + "previousSLA : " + previousSLA + " hisId : " + hisId);
		if (changeRow != null && dObj != null) {
			Long slaId = (Long) changeRow.get("SLAID");
			Long siteId = (Long) changeRow.get("SITEID");
			Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");
			Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");
			String scheduledEndTimeStr = "";
			if(scheduledEndTime != null){
				scheduledEndTimeStr = scheduledEndTime.toString();
			}
			if (scheduledStartTime != null && scheduledStartTime != 0L) {
				Boolean dueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
				logger.log(Level.FINE, "setScheduledEndTimeBySLA() : slaId : " + slaId + " dueDefined : " + dueDefined);
				if (dueDefined) {
					Long dueTime = calculateScheduledEndTime(scheduledStartTime, slaId, siteId);
					logger.log(Level.FINE, "setScheduledEndTimeBySLA() : calculated dueTime : " + dueTime);
					changeRow.set("SCHEDULEDENDTIME", dueTime);
					dObj.addRow(pcUtil.createHistoryDiffRow(hisId, "SCHEDULEDENDTIME", scheduledEndTimeStr, dueTime.toString(), "Change"));
				} else {
					Boolean prevSLADueDefined = changeSLAUtil.getIsDueTimeDefined(previousSLA);
					logger.log(Level.FINE, "setScheduledEndTimeBySLA() : previousSLAId : " + previousSLA + " prevSLADueDefined : " + prevSLADueDefined);
					// The end derived from the previous SLA no longer applies, so it is cleared
					// rather than left in place.
					if (prevSLADueDefined) {
						changeRow.set("SCHEDULEDENDTIME", 0L);
						logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduled end time reset");
						dObj.addRow(pcUtil.createHistoryDiffRow(hisId, "SCHEDULEDENDTIME", scheduledEndTimeStr, "", "Change"));
					}
				}
				dObj.updateRow(changeRow);
			} else {
				logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduledStartTime : " + scheduledStartTime + ". returning.");
			}
		}
	}

	public void checkForOverdue(DataObject dObj, Object hisId, Long currentTime, Boolean isFromAPI) throws Exception {
		// For each ChangeDetails row, no SLA makes the flag null; an SLA with a non-zero end
		// earlier than currentTime makes it true; otherwise false. Example: end 1000 with
		// currentTime 2000 gives true. Changed flags are written with a history diff, and with a
		// null hisId a new history row is added for each such change.
		logger.log(Level.FINE, "checkForOverdue() start :: dObj : " + dObj + " currentTime : " + currentTime);
		Iterator<Row> rows = dObj.getRows("ChangeDetails");
		while (rows.hasNext()) {
			Row changeRow = rows.next();
			Long slaId = (Long) changeRow.get("SLAID");
			Object changeId = changeRow.get("CHANGEID");
			Long set = (Long) changeRow.get("SCHEDULEDENDTIME");
			Long sst = (Long) changeRow.get("SCHEDULEDSTARTTIME");
			Boolean isOverDue = (Boolean) changeRow.get("ISOVERDUE");
			Boolean newOverDue = false;
			
			if(slaId == null){
				newOverDue = null;
			} else if (slaId != null && set != null && !set.equals(0L) && set < currentTime) {
				newOverDue = true;
			}
			if(newOverDue != isOverDue){
				changeRow.set("ISOVERDUE", newOverDue);
				Object tempHisId = null;
					if(hisId == null){
						Row hisRow = pcUtil.createHistoryRow(changeId, 1L, "UPDATE", "Change");
						dObj.addRow(hisRow);
						tempHisId = hisRow.get("HISTORYID");
					} else {
						tempHisId = hisId;
					}
					dObj.addRow(pcUtil.createHistoryDiffRow(tempHisId,"ISOVERDUE",isOverDue == null ? null : isOverDue.toString(),newOverDue == null ? null : newOverDue.toString(),"Change"));
					dObj.updateRow(changeRow);
			}

			logger.log(Level.FINE, "checkForOverdue() end :: dObj(updated with new overdue) : " + dObj);
		}

	}
	
	public HashMap calculateEscalationsBySLA(ArrayList<Row> changeRows) throws Exception {
		// Rows need non-zero start and end and an SLA; others are skipped. When the SLA defines a
		// due time, each escalation falls its days, hours and minutes from the end; otherwise at
		// its percentage of the change's duration from the start. Example: a duration of 10 hours
		// with 50 percent places it 5 hours after the start. Returns change id to a list of {id,
		// escalationTime}.
		HashMap changeToEsc = new HashMap(); //<Object Change-ID, ArrayList of escalation maps>
		Iterator<Row> changeRowItr = changeRows.iterator();
		while (changeRowItr.hasNext()) {
			Row changeRow = changeRowItr.next();
			Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");
			Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");
			Long siteId = (Long) changeRow.get("SITEID");
			Long slaId = (Long) changeRow.get("SLAID");
			Object chId = changeRow.get("CHANGEID");
			logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change (" +chId + "), changeRow : " + changeRow + " scheduledStartTime : " + scheduledStartTime + "scheduledEndTime : " + scheduledEndTime + "siteId : " + siteId + "slaId : " + slaId);
			if (scheduledStartTime != null && scheduledEndTime != null && scheduledStartTime != 0L && scheduledEndTime != 0L && slaId != null) {
				ArrayList escalations = new ArrayList();
				HashMap<String, Long> escalationMap = null;
				boolean isDueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
				// One overrideOH flag from the SLA is passed for all three override parameters of
				// the time functions.
				boolean overrideOH = (Boolean) changeSLAUtil.getAgreedTimeDetails(slaId).get("overrideOH");
				Long durationOfChange = null;
				logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change (" +chId + "), isDueDefined : " + isDueDefined + " overrideOH : " + overrideOH);
				Iterator escItr = changeSLAUtil.getEscalations(slaId).iterator();				
				if(!isDueDefined){
					durationOfChange = slaUtil.getTimeDuration(scheduledStartTime, scheduledEndTime, siteId, overrideOH, overrideOH, overrideOH);
					logger.log(Level.INFO, "calculateEscalationsBySLA() : for change (" +chId + "), calculated duration of change : " + durationOfChange);
				}
				while (escItr.hasNext()) {
					HashMap escalation = (HashMap) escItr.next();
					logger.log(Level.FINE, "calculateEscalationsBySLA() : for change ("+ chId+ "), for each escalation, escalation : "+ escalation);
					Long id = (Long) escalation.get("id");
					Long level = (Long) escalation.get("level");
					Long days = (Long) escalation.get("days");
					Long hours = (Long) escalation.get("hours");
					Long minutes = (Long) escalation.get("minutes");
					Long percentage = (Long) escalation.get("percentage");
					Long escTime = null;
					if (isDueDefined) {
						escTime = slaUtil.findTime(scheduledEndTime, days, hours, minutes, siteId, overrideOH, overrideOH,overrideOH);
					} else {
						// Integer arithmetic truncates the percentage share: a duration of 7 at 33
						// percent gives 2.
						escTime = slaUtil.findTime(scheduledStartTime, Long.valueOf(durationOfChange * percentage / 100), siteId, overrideOH,overrideOH, overrideOH);
					}
					escalationMap = new HashMap();
					escalationMap.put("id", id);
					escalationMap.put("escalationTime", escTime);
					escalations.add(escalationMap);

					logger.log(Level.INFO, "calculateEscalationsBySLA() :for change (" + chId+ "), for escalation("+ id+ "), calculated escalationMap : "+ escalationMap);
				}
				changeToEsc.put(chId, escalations);
			} else {
				logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change (" +chId + "), continue to next change row.");
				continue;
			}

		}
		return changeToEsc;
	}
	
	/**
	 * Returns the SLA Id of a matching SLA. Can be null if no SLA matches.
	 * @param dataObject
	 * @return Long
	 * @throws Exception
	 */
	public Long getMatchingSLA(DataObject dataObject) throws Exception{
		// Tries the default site's active SLAs in their map order and returns the first whose
		// stored condition matches the change, or null when none does; the current SLAID is read
		// only for logging.
		Long methodStartTime = System.currentTimeMillis();
		logger.log(Level.FINE, "getMatchingSLA() start : "+methodStartTime);
		logger.log(Level.FINE, "getMatchingSLA() : dataObject : "+dataObject);
		Row changeRow = dataObject.getRow("ChangeDetails");
		logger.log(Level.FINE, "getMatchingSLA() changeRow at the beginning : "+changeRow);
		Long currSLAId = (Long)changeRow.get("SLAID");
		Long siteId = null;
		if(siteId == null){
			siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		}
		boolean matchFound = false;
		Long newSLAId = null;
		LinkedHashMap slaVsConditionIdMap = changeSLAUtil.getActiveSlaConditionIdMap(siteId); //<Object slaId, Long conditionQueryId>
		Iterator slaItr = slaVsConditionIdMap.keySet().iterator();
		while(slaItr.hasNext()){
			Long slaId = (Long) slaItr.next();
			Long conditionQueryId = (Long)slaVsConditionIdMap.get(slaId);
			Criteria crit = QueryUtil.getSelectQuery(conditionQueryId).getCriteria();
			logger.log(Level.FINE, "getMatchingSLA() : for each active sla in order -> slaId : "+slaId+". criteria : "+crit);
			matchFound = WorkOrderUtil.getInstance().matches(dataObject, crit);
			if(matchFound){
				newSLAId = slaId;
				logger.log(Level.FINE, "getMatchingSLA() : matched SLA id : "+newSLAId);				
				break;
			}
		}
		logger.log(Level.FINE, "getMatchingSLA() end : "+System.currentTimeMillis()+"\nDuration for getMatchingSLA() : "+(System.currentTimeMillis()-methodStartTime));
		return newSLAId;
	}
	
	public Long calculateScheduledEndTime(Long scheduledStartTime, Long slaId, Long siteId) throws Exception 
	{
		HashMap agreedTimeMap = changeSLAUtil.getAgreedTimeDetails(slaId);
		logger.log(Level.FINE, "calculateScheduledEndTime() : agreedTime for this sla : "+agreedTimeMap);
		return slaUtil.findTime(scheduledStartTime, (Long) agreedTimeMap.get("days"),
				(Long) agreedTimeMap.get("hours"), (Long) agreedTimeMap.get("minutes"), siteId, 
				(Boolean)agreedTimeMap.get("overrideOH"), (Boolean)agreedTimeMap.get("overrideOH"), 
				(Boolean)agreedTimeMap.get("overrideOH"));
	}
	
	
	public Map getCMCOCRDisplayNames(){
		// Returns the display names from the query helper, or an empty map when it throws.
		Map cmcrcoMap= new HashMap();
		try{
			cmcrcoMap=cmQUtil.getCMCOCRDisplayNames();
		}catch(Exception e){
			e.printStackTrace();
		}
		return cmcrcoMap;
	}

	/**
	 * updateApprovalDetails for change
	 * @param changeDO
	 * @param changeRow
	 * @param isPreApprovalReset
	 * @throws Exception
	 */
	public void updateApprovalDetails(DataObject changeDO , Row changeRow, boolean isPreApprovalReset) throws Exception{
		// Sets APPR_STATUSID: 2 in the Approval stage with the approved status, 3 with the
		// rejected status; otherwise 2 for a pre-approved change type, 1 in Submission, Planning
		// or Approval or on a reset, and the stored value (1 when none) in later stages. Example:
		// implementation stage, not pre-approved, stored 2 keeps 2. WFSTAGEID must be set when the
		// type is not pre-approved.
		Long appStg = cmAdmin.getStageId("Approval");
		Long appSts = cmAdmin.getApprovedStatusId(appStg);
		Long rejSts = cmAdmin.getStatusId(appStg,"Rejected");
		Long stgId = (Long)changeRow.get("WFSTAGEID");
		Long stsId = (Long)changeRow.get("WFSTATUSID");
		
		logger.log(Level.INFO, "updateApprovalDetails() :: current stage id : "+stgId+", current status id : "+stsId+" ,isPreApprovalReset : "+isPreApprovalReset);
		
		Long approvalStatusId = (Long)changeRow.get("APPR_STATUSID");
		if ( approvalStatusId == null)
		{
			approvalStatusId = 1L;
		}
		if(stgId != null && stsId != null && appStg.equals(stgId) && appSts.equals(stsId))
		{//In case of approval both CAb and Automatic for example group selection
			approvalStatusId = 2L;
		}
		else if(stgId != null && stsId != null && appStg.equals(stgId) && rejSts.equals(stsId))
		{
			approvalStatusId = 3L;
		}
		else
		{
			Long changeTypeId = (Long)changeRow.get("CHANGETYPEID");
			logger.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : "+changeTypeId);
			if(isChangePreApproved(changeTypeId))
			{
				approvalStatusId = 2L;
			}
			else{
				Long submnId = cmAdmin.getStageId("Submission");
				Long plngId = cmAdmin.getStageId("Planning");
				logger.log(Level.INFO, "The current Stage: "+stgId);
				if ( stgId.equals(submnId) || stgId.equals(plngId) || stgId.equals(appStg) || isPreApprovalReset)
				{	
					approvalStatusId = 1L;	
				}
			}
				
		}
		logger.log(Level.INFO, "updateApprovalDetails() :: approval status set as : "+approvalStatusId);
		
		changeRow.set("APPR_STATUSID", approvalStatusId);
		
		changeDO.updateRow(changeRow);
	}
	/**
	 * This method returns the users like Change Requester, Manager, Owner of a collection of changes
	 * in a Hashmap.
	 * 
	 * @param changeDetailsObj - Should contain the ChangeDetails table. EntityUser table not necessary.
	 * @return
	 * @throws Exception
	 */
	public HashMap<Long, HashMap<String, Long>> getCUsers(DataObject changeDetailsObj) throws Exception
	{
		// Maps each change id to its requester, manager and owner ids taken from the ChangeDetails
		// columns; any of them may be null.
		logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() called");

		HashMap<Long, HashMap<String, Long>> cUsersMap = new HashMap<Long, HashMap<String, Long>>();

		Iterator it = changeDetailsObj.getRows("ChangeDetails");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			HashMap<String, Long> cUsers = new HashMap<String, Long>();
			cUsers.put("ChangeRequester", (Long) row.get("INITIATORID"));
			cUsers.put("ChangeManager", (Long) row.get("CHANGEMANAGERID"));
			cUsers.put("ChangeOwner", (Long) row.get("TECHNICIANID"));
			Long changeId = (Long) row.get("CHANGEID");
			cUsersMap.put(changeId, cUsers);
		}

		logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() returning " + cUsersMap);

		return cUsersMap;
	}

	/**
	 * This method is for getting a list of user ID's who have Email configured to escalate
	 * the change. Users included in role, or users included in groups will be fetched based on the input.
	 * If the list is blank then the CM and CO IDs will be added if they have an Email configured.
	 * 
	 * @param changeId
	 * @param roles
	 * @param changeDetailsObj - Should contain the ChangeDetails table. EntityUser table not necessary.
	 * @return Each element contains a user ID(Long object)
	 * @throws Exception
	 */
	public List<Long> getUsersForEscalation(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception
	{
		// Collects the users of the given roles, drops those without an e-mail address and, when
		// none remain, falls back to the manager and owner if they have addresses.
		// changeDetailsObj must contain the change's row, or the lookup fails with
		// NullPointerException.
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersWithEmailAddressForEscalation() :: changeId : "+changeId+", roles : "+roles+", changeDetailsObj : "+changeDetailsObj);

		List<Long> userIds = getUsersForRoles(changeId, roles, changeDetailsObj);

		HashSet<Long> toRemoveUserIds = new HashSet<Long>();
		for(int i = 0; i < userIds.size(); i++)
		{
			String to = NotificationFactory.getInstance().getNotifyToAddress(userIds.get(i), "E-Mail");
			if(to == null|| to.trim().equals(""))
			{
				toRemoveUserIds.add(userIds.get(i));
			}
		}
		// removeAll drops every occurrence of a user without an address, including duplicates.
		userIds.removeAll(toRemoveUserIds);

		// if the list is blank, add CM and CO IDs in it.
		if(userIds.size() == 0)
		{
			HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
			Long crUserId = cUsers.get("ChangeRequester");
			Long cmUserId = cUsers.get("ChangeManager");
			Long coUserId = cUsers.get("ChangeOwner");
			//Add only if the user has an Email address
			if(cmUserId!=null && NotificationFactory.getInstance().getNotifyToAddress(cmUserId, "E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(cmUserId, "E-Mail").trim().equals(""))		
				userIds.add(cmUserId);
			if(coUserId!=null && NotificationFactory.getInstance().getNotifyToAddress(coUserId, "E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(coUserId, "E-Mail").trim().equals(""))		
				userIds.add(coUserId);
		}
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning "+userIds);

		return userIds;
	}


	/**
	 * This method is for getting a list of user ID's who are having the same role in change.
	 * Users included in role, or users included in groups will be fetched based on the input.
	 * 
	 * @param changeId
	 * @param roles
	 * @param changeDetailsObj - Should contain the ChangeDetails table. EntityUser table not necessary.
	 * @return Each element contains a user ID(Long object)
	 * @throws Exception
	 */
	public List<Long> getUsersForRoles(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj)
			throws Exception
	{
		// Adds users mapped to the roles directly, plus every technician of mapped groups. Then
		// only one of requester, manager and owner is added: the first in that order whose role
		// was requested and whose column is set. CAB approvers on the change's approval levels are
		// added without duplicates when CAB is requested.
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() :: changeId : "+changeId+", roles : "+roles+", changeDetailsObj : "+changeDetailsObj);
		List<Long> userIds = new ArrayList<Long>();

		DataObject userRoleDO = cmQUtil.getChangeRoleUserMappingDO(changeId);
		// 8 is the IN comparator
		Criteria critRoles = new Criteria (Column.getColumn("ChangeRoleUserMapping","ROLEID"),
				roles.toArray(),
				8);
		Iterator itUsers = userRoleDO.getRows("ChangeRoleUserMapping", critRoles); 
		while (itUsers.hasNext()) {
			Row rowUser = (Row)itUsers.next();
			Long userId = (Long)rowUser.get("USERID");
			// A mapping that names a group instead of a user contributes all that queue's
			// technicians.
			if (userId == null && rowUser.get("GROUPID") != null) {
				Long groupId = (Long)rowUser.getLong("GROUPID");
				Set set = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet();
				userIds.addAll(set);
			} else {
				userIds.add(userId);
			}			
		}

		Long crId = cmAdmin.getRoleID("ChangeRequester");
		Long cmId = cmAdmin.getRoleID("ChangeManager");
		Long coId = cmAdmin.getRoleID("ChangeOwner");

		HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);

		if(roles.contains(crId) && cUsers.get("ChangeRequester") != null)		
		{
			userIds.add((Long)cUsers.get("ChangeRequester"));
		}
		else  if(roles.contains(cmId) && cUsers.get("ChangeManager")!=null)
		{
			userIds.add(cUsers.get("ChangeManager"));
		}
		else  if(roles.contains(coId) && cUsers.get("ChangeOwner")!=null)
		{
			userIds.add(cUsers.get("ChangeOwner"));
		}

		Long cabId = cmAdmin.getRoleID("CAB");
		if(roles.contains(cabId))
		{
			SelectQuery sqCAB = ChangeOldUIUtil.getInstance().getChangeToApprovalSql(true);
			sqCAB.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVALID"));
			sqCAB.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVERID"));

			// 0 is the EQUAL comparator
			Criteria crCAB = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, 0);
			// The change filter is ANDed onto the criteria that getChangeToApprovalSql already
			// set.
			sqCAB.setCriteria(sqCAB.getCriteria().and(crCAB));	

			logger.log(Level.FINER, "getcusers() sql::"+RelationalAPI.getInstance().getSelectSQL(sqCAB));

			DataObject dObjCAB = DataAccessUtil.getInstance().get(sqCAB);
			Iterator<Row> cabRows = dObjCAB.getRows("ApprovalDetails");
			while(cabRows.hasNext()){
				Row cabRow = cabRows.next();
				Long cabUserId = (Long)cabRow.get("APPROVERID");
				if(cabUserId != null){
					boolean presentOrAdded = userIds.contains(cabUserId) ? true : userIds.add(cabUserId);
				}
			}
		}

		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning "+userIds);

		return userIds;
	}

	public boolean sendEscalationNotification(Long changeId, Long escId, Long escalationTime,
			DataObject changeDetailsObj, DataObject escPipelineObj) throws Exception {
		logger.log(Level.FINE,
				"ChangeManagemeentUtil.sendEscalationNotification() :: changeId : " + changeId + ", escalation id : " + escId);
		boolean notified = false;
		String notifType = "Change_SLA";
		List<Long> toIds = new ArrayList<Long>();
		try {
			ArrayList<Long> roles = ChangeSLAUtil.getInstance().getRolesForEsclation(escId);
			toIds = getUsersForEscalation(changeId, roles, changeDetailsObj);
			logger.log(Level.FINE,
					"ChangeManagemeentUtil.sendEscalationNotification() :: Users for sending escalation notifications for change id : "
					+ changeId + ", escalation id : " + escId + ", recipient user ids : " + toIds);
			if (!toIds.isEmpty()) {
				ServiceDeskUtil.getInstance();
				if (!ServiceDeskUtil.isMSPLicense() || !MSPFactory.getAccountUtil().isInactiveAccountChange(changeId)) {
					Row historyRow = pcUtil.createHistoryRow(changeId, 1l, "UPDATE", "Change");
					escPipelineObj.addRow(historyRow);

					HashMap<String, String> additionalParam = new HashMap<String, String>();
					String escLevel = changeSLAUtil.getEscalationLevel(escId).toString();
					ServiceDeskUtil serviceDeskUtil = ChangeManagementUtil.serviceDeskUtil;
					String escTime = ServiceDeskUtil.getTimeAsString(null, escalationTime, null);
					additionalParam.put("$SLAEscLevel", escLevel);
					additionalParam.put("$SLAEscTime", escTime);

					// Sync mode returns notification ids, which decide whether a history diff is
					// recorded for each user.
					HashMap<Long, Long> userToNotificationIds = cmUtil.notifyUsingTemplate(toIds, changeId, notifType,
							changeDetailsObj, additionalParam, true);
					for (Long userId : userToNotificationIds.keySet()) {
						Long notId = userToNotificationIds.get(userId);
						if (notId != null) {
							notified = true;
							Row historyDiffRow = pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "SLA_ESC_NOTIF_" + escLevel, null, userId.toString(),
									"Change");
							escPipelineObj.addRow(historyDiffRow);
						}

					}

					if (!notified) {
						escPipelineObj.deleteRow(historyRow);
					}
					logger.log(Level.FINE,
							"ChangeManagemeentUtil.sendEscalationNotification() :: Escalation notifications sent for change id " + changeId + " and escalation id " + escId);
					return notified;
				}
			}
			logger.log(Level.FINE,
					"ChangeManagemeentUtil.sendEscalationNotification() :: No users found for sending escalation notifications for change id : " + changeId + " and escalation id : " + escId);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Exception while sending mail notification for Change SLA escalation for Escalation Id " + escId + " to User Id " + toIds;
			logger.log(Level.SEVERE, msg);
			return false;
		}
	}

	public List<Long> sendAllEscalationNotifications(DataObject escPipelineObj) throws Exception {
		// Groups pipeline rows by change in first-seen order. For each change the thread cache is
		// reset and refilled with that change's details, so templates use the right change, and
		// the change's escalations are sent. Returns the pipeline row ids whose notification
		// counted as handled. A failure on one escalation is logged and the loop goes on; history
		// rows land in escPipelineObj and are stored only if that object is saved.
		logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications()");

		String escPipelineTable = "ChangeSLAEscPipeline";
		LinkedHashSet<Long> changeIds = new LinkedHashSet<Long>();

		Iterator itChange = escPipelineObj.getRows(escPipelineTable);
		while (itChange.hasNext()) {
			Row rowChange = (Row) itChange.next();
			Long changeId = (Long) rowChange.get("ITEMID");
			changeIds.add(changeId);
		}

		logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications() :: changeIds for sending escalation notification : " + changeIds);
		List<Long> escIdsNotifiedSuccessfully = new ArrayList<Long>();
		for (Long changeId : changeIds) {
			logger.log(Level.FINE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Sending escalation notifications for change id " + changeId);
			resetThreadLocal();
			setChangeDetailsInThreadLocal(null, changeId);
			DataObject changeDetailsObj = CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
			Criteria critChangeId = new Criteria(Column.getColumn(escPipelineTable, "ITEMID"), changeId, 0);
			Iterator itEscRow = escPipelineObj.getRows(escPipelineTable, critChangeId);
			while (itEscRow.hasNext()) {
				Row rowEsc = (Row) itEscRow.next();
				Long escId = (Long) rowEsc.get("ESCALATIONID");
				Long id = (Long) rowEsc.get("ID");
				Long escalationTime = (Long) rowEsc.get("ESCALATIONTIME");
				try {
					boolean notified = false;
					notified = cmUtil.sendEscalationNotification(changeId, escId, escalationTime, changeDetailsObj, escPipelineObj);
					if (notified) {
						escIdsNotifiedSuccessfully.add(id);
					}

				} catch (Exception e) {
					logger.log(Level.SEVERE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Exception while escalating Change-" + changeId
							+ " to escalation-" + escId);
					e.printStackTrace();
				}
			}

		}
		return escIdsNotifiedSuccessfully;
	}

	public void checkAndMarkOverdueForAllChanges(Long escStartTime) throws Exception {
		// Selects changes filtered on SLAID, ISOVERDUE false, scheduled end compared with
		// escStartTime, and status other than Close Completed or Canceled. checkForOverdue then
		// runs with escStartTime as the current time, creating a history row for each changed
		// flag, and the result is saved.
		Long methodStartTime = System.currentTimeMillis();
		logger.log(Level.FINER, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() start : " + new Date(methodStartTime));


		Criteria critSLADef = new Criteria(Column.getColumn("ChangeDetails", "SLAID"), null, 1);
		Criteria critNotOverdue = new Criteria(Column.getColumn("ChangeDetails", "ISOVERDUE"), false, 0);
		Criteria critSchEnd = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), escStartTime, 7);
		Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
		Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
		Criteria critClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
		critClosed = critClosed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));

		Criteria finalCriteria = critSLADef.and(critNotOverdue).and(critSchEnd).and(critClosed.negate());
		DataObject changeDetails = cmQUtil.getAllChangeDO(finalCriteria);
		checkForOverdue(changeDetails, null, escStartTime, false);
		ResourcesUtil.getInstance().update(changeDetails);
		logger.log(Level.FINER, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() end : " + new Date(System.currentTimeMillis())
				+ "\nDuration for ChangeManagementUtil.checkAndMarkOverdueForAllChanges() : " + (System.currentTimeMillis() - methodStartTime.longValue()));

	}

	/**
	 * @param changeid
	 * @return the site id of the change, or null if it could not be fetched
	 */
	public Long getSIteIdForChange(Long changeid) {
		// Returns the change's SITEID, or null when the change has no site, is missing or the
		// query fails; failures are logged.
		Long siteId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
			Criteria c = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			siteId = (Long) dob.getRow("ChangeDetails").get("SITEID");
		} catch (Exception e) {
			logger.log(Level.INFO, "ChangeManagementUtil.getSiteIdForchange() : Exception while getting sitedid for change {0} " , changeid);
			e.printStackTrace();
			
		}
		return siteId;
	}
	/**
	 * Method to clear closed changes from escalation pipeline
	 * 
	 * @throws Exception
	 */

	public void clearClosedChangesFromPipeline() throws Exception {
		// Fetches pipeline rows joined to changes closed as Completed or Canceled, marks the rows
		// matching the ITEMID criterion for deletion in that DataObject and saves it, which
		// deletes them. Errors are logged and rethrown.
		logger.log(Level.FINER, "ChangeManagementUtil.clearClosedChangesFromPipeline() method start");
		try {
			Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
			Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeSLAEscPipeline"));
			sq.addSelectColumn(Column.getColumn("ChangeSLAEscPipeline", "*"));
			sq.addJoin(new Join("ChangeSLAEscPipeline", "ChangeDetails", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"),
					new Column("ChangeDetails", "CHANGEID"), 0), 2));
			Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
			closed = closed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));
			sq.setCriteria(closed);
			logger.log(Level.FINE, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: Query for getting closed changes pipeline rows : " + RelationalAPI.getInstance().getSelectSQL(sq));
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			dataObject.deleteRows("ChangeSLAEscPipeline", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), -100, 1));
			logger.log(Level.FINER, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: dataObject (with delete rows operation) : " + dataObject);
			ResourcesUtil.getInstance().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while clearing closed changes in escalation pipeline : ");
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: method end");
	}

	/**
	 * 
	 * @param hm
	 * @throws Exception
	 *             adding vip icon for MSP account
	 */
	public void getVipIconForMSP(HashMap hm) throws Exception {

		// Replaces INITIATOR with the requester name carrying the VIP icon, reading ISVIPUSER from
		// the same map, which getChangeDetails always sets.
		String reqstrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon((String) hm.get("INITIATOR"), (Boolean) hm.get("ISVIPUSER"));

		hm.put("INITIATOR", reqstrName);

	}
	
	public DataObject getChangeConfigurationDO() throws Exception {
		// The whole ChangeConfigurations table is cached under CHANGE_CONFIGURATIONS, registered
		// against that table, and loaded on a miss.
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeConfigurations");
		DataObject chgConfigurations = (DataObject) CacheUtil.getFromCache("CHANGE_CONFIGURATIONS", tableNames,true);
		if (chgConfigurations == null) {
			SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ChangeConfigurations"));
			configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "*"));
			chgConfigurations = DataAccessUtil.getInstance().get(configSql);
			CacheUtil.addToCache("CHANGE_CONFIGURATIONS", chgConfigurations, tableNames);
		}
		logger.log(Level.FINER, "Change configurations ::"+chgConfigurations);
		return chgConfigurations;
	}
	 
public String getChangeConfigParamValue(String category, String parameter) {
		
		// Returns PARAMVALUE for the category and parameter pair, or null when no row matches or
		// loading fails; the failure is logged at INFO.
		String result=null;
		try {
			DataObject changeConfigDO = getChangeConfigurationDO();
			
			Criteria categoryCrit = new Criteria(Column.getColumn("ChangeConfigurations", "CATEGORY"), category,
					0);
			Criteria parameterCrit = new Criteria(Column.getColumn("ChangeConfigurations", "PARAMETER"), parameter,
					0);

			Criteria finalCrit = categoryCrit.and(parameterCrit);
			Row configRow = changeConfigDO.getRow("ChangeConfigurations", finalCrit);
			result = (String) configRow.get("PARAMVALUE");
			return result;
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while fetching changeConfigurations " +e);
		}
		return result;
	}
	
	public List<String> getUnwantedFieldsForChangeFAFR() {
		// Arrays.asList returns a fixed-size list, so callers that add or remove entries get
		// UnsupportedOperationException.
		return Arrays.asList("STATUSCOMMENTS","DESCRIPTION");
	}
		
	public JSONArray getLabelDetails(Long userID) throws JSONException, Exception {
		// Returns one extra option for All Technicians, with the same id and $-prefixed localised
		// name that copychangeRoles uses, marked as a tag.
		JSONArray extraOptionArray = new JSONArray();
		JSONObject extraOption_allTech = new JSONObject();
		extraOption_allTech.put("id", UserAdminUtil.ALL_TECH_ID);
		extraOption_allTech.put("name", "$" + rUtil.getLocalisedValue(userID, "sdp.request.share.alltechs"));
		extraOption_allTech.put("isTag", true);
		extraOptionArray.put(extraOption_allTech);
		return extraOptionArray;
	}
	
	public void handleChangeNotification(HashMap bfKeyVals, DataObject changeDO) {
		// Sends the ChangeCreated and ChangeCreated_SMS templates to their configured users when
		// enabled, then the assignment notice to the owner, manager and requester set in
		// bfKeyVals. Values are compared as stored, so "0" and a blank requester count as unset.
		// Example: TECHNICIANID "5" notifies the ChangeOwner role. Errors are logged, not thrown.
		try {
			Long changeID = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
			ArrayList<Long> crtTechUsers = new ArrayList<Long>();

			// Fire notification for ChangeCreated event
			if (nUtil.isNotificationEnabled("ChangeCreated")) {
				crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated");
				if (crtTechUsers != null && crtTechUsers.size() != 0) {
					logger.log(Level.FINE, "addChange(): Notify CreateTech users " + Arrays.asList(new ArrayList[] { crtTechUsers }));
					cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated", changeDO, null);
				}
			}

			if (nUtil.isNotificationEnabled("ChangeCreated_SMS")) {
				crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated_SMS");
				if (crtTechUsers != null && crtTechUsers.size() != 0) {
					logger.log(Level.FINE, "addChange(): Notify CreateTech_SMS users " + Arrays.asList(new ArrayList[] { crtTechUsers }));
					cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated_SMS", changeDO, null);
				}
			}

			HashMap<String,String> notifyCMCOCR=new HashMap<String,String>(2);
			if (bfKeyVals.get("TECHNICIANID") != null && !bfKeyVals.get("TECHNICIANID").equals("0")) {
				notifyCMCOCR.put("ChangeOwner","TECHNICIANID");
			}
			if (bfKeyVals.get("CHANGEMANAGERID") != null && !bfKeyVals.get("CHANGEMANAGERID").equals("0")) {
				notifyCMCOCR.put("ChangeManager","CHANGEMANAGERID");
			}
			if (bfKeyVals.get("INITIATORID") != null && !bfKeyVals.get("INITIATORID").toString().trim().equals("") && !bfKeyVals.get("INITIATORID").equals("0")) {
				notifyCMCOCR.put("ChangeRequester","INITIATORID");
			}
			// notifyCMCOCR reads the user ids from changeDO's columns, not from bfKeyVals, which
			// only decides which roles to include.
			cmUtil.notifyCMCOCR(changeDO, notifyCMCOCR);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while sending change notifications");
			e.printStackTrace();
		}
	}

	public void getallowedValuesForSiteInChange(FieldDetail fd, Long userId, boolean isOverWrite, Object siteval) throws Exception {
	
	}




	public void handleChangeMSPConfigurations(boolean saveParam, ChangeConfigurationForm configForm, DataObject configDO,List<Long> updatedIds)
			throws Exception {
		
	}
}
