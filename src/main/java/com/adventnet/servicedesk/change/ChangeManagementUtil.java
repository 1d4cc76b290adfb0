package com.adventnet.servicedesk.change;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ChangeManagementUtil {

    /**
     * Holds the one shared instance. It stays null if getInstance fails, so the next call tries
     * again.
     */
    private static ChangeManagementUtil cmUtil = null;

    private static ChangeAdminUtil cmAdmin = null;

    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());

    private ResourcesUtil rUtil = null;

    private ProblemAndChangeUtil pcUtil = null;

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
     * missing.
     */
    public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();

    public static CMQueryUtil cmQUtil = null;

    public static CMCrossQueryUtil cmCQUtil = null;

    public static HdCMDBUtil hdCmdbUtil = null;

    public static CMDBUtil cmdbUtil = null;

    public static final String COPY_TEMPLATEERROR = "Template is deleted";

    public static final String COPY = "COPY";

    public static final String COPY_STATUSCOMMENTSERROR = "Error while fetching default statuscomments.kindly update it";

    private static ChangeSLAUtil changeSLAUtil = null;

    private static SLAUtil slaUtil = null;

    private static ChangeWFConfigUtil cwfUtil = null;

    /**
     * Fills the static helpers in order. If any getInstance call throws, the helpers after it stay
     * null and the error is only logged.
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
     * A class configured under CHANGE_MANAGEMENT_UTIL is used first. This default class is built
     * only when none is configured. If that lookup throws, null is returned and later calls retry.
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
     * Reads the thread-cached details, so an SLA set earlier in the same thread shows only after
     * the cache is reset.
     */
    public boolean doesChangeHaveSLA(Long changeId) throws Exception{
        DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
        Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
        return (slaId != null);
    }

    public Long getChangeSLAID(Long changeId) throws Exception {
        DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
        Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
        return slaId;
    }

    /**
     * Keys are role names and values are ChangeDetails column names that hold a user ID. Only
     * roles whose column is non-null are notified, each with a one-user list. Errors are logged,
     * not thrown.
     */
    public void notifyCMCOCR(DataObject chgDO,HashMap<String,String> notifyCMCOCR) {
        try {
            logger.log(Level.FINER,"notifycmcocr() chdo::"+chgDO+" map::"+notifyCMCOCR);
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
                    // Two role names with the same role ID keep only the later user.
                    roleVsId.put(ChangeAdminUtil.getInstance().getRoleID(roleName),usrId);
                }
            }
            logger.log(Level.FINER,"notifycmcocr() rolevsid::"+roleVsId);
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

    public boolean deleteChange(Long changeId) throws Exception {
        return deleteChange(changeId,null);
    }
    /**
     * cancelAssocProject must be the string "true" for child projects to be cancelled; null leaves
     * them.
     */
    public boolean deleteChange(Long changeId, String cancelAssocProject) throws Exception {
        logger.log(Level.FINER,"deleteChange() changeid::"+changeId);
        // Linked incidents, attachment paths and child projects are read before the change row is
        // deleted.
        DataObject dataObject = cmQUtil.getAllIncidentsOfChangeAsDO(changeId);
        List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("change", changeId, null);
        ArrayList<Long> childProjectIDs = ProjectChangeAssociationUtil.getInstance().getParentChildProjects(changeId);
        StringBuffer delBuf = new StringBuffer();
        delBuf.append("User " + HdServiceDeskUtil.getInstance().getLoginName() + " trying to delete Change : " + changeId);
        // Attachment removal and incident detaching below run whether or not this returns true.
        boolean res = cmQUtil.deleteChange(changeId);
        if("true".equals(cancelAssocProject) && childProjectIDs.size() > 0)
            ProjectChangeAssociationUtil.getInstance().cancelChildProjectOnChangeDelete(childProjectIDs);
        AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
        if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
            DataObject changeDO = CMSubmission.getInstance().getChangeDetailsTable(changeId);
            pcUtil.updateCMDB("change", "DeleteChange", changeDO);
        }
        // Both link types are detached, each with its own flag: HASCHANGE and HASCAUSEDBYCHANGE.
        Iterator woIdList = null, woIdCausedByChgList = null;
        if(dataObject.containsTable("IncidentToChangeMapping")){
            woIdList = dataObject.getRows("IncidentToChangeMapping");
        }
        if(dataObject.containsTable("IncidentCausedByChange")){
            woIdCausedByChgList = dataObject.getRows("IncidentCausedByChange");
        }
        if(woIdList != null){
            WorkOrderUtil.getInstance().detachMappedIncidents(woIdList, "HASCHANGE");
        }
        if(woIdCausedByChgList != null){
            WorkOrderUtil.getInstance().detachMappedIncidents(woIdCausedByChgList, "HASCAUSEDBYCHANGE");
        }
        logger.log(Level.FINER,"deletechange() res::"+res);
        // The "is deleted" entry is logged only on success. The "trying to delete" entry below is
        // always logged.
        if(res) {
            String user=SDUtil.getTechName(serviceDeskUtil.getUserId(),"N/A");
            serviceDeskUtil.populateSystemLog("Change", "", "Change with ID: " + changeId + " is deleted", "" , 2, 3);
            logger.log(Level.FINE,"Change with ID: "+changeId+" is deleted by "+user);
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Change", "", delBuf.toString(), "" , 2, 3);
        return res;
    }

    /**
     * Returns one entry per history row: [detail map, list of [label, previous, current]].
     * changeId must be numeric, or new Long throws.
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
                // Picks the diff rows that belong to this history row.
                Criteria crit = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"), curRow.get("HISTORYID"), 0);
                Iterator diff = dataObject.getRows("ChangeHistoryDiff", crit);
                while(diff.hasNext())
                {
                    Row diffRow = (Row)diff.next();
                    ArrayList diffDetails = new ArrayList();
                    String columnName = (String) diffRow.get("COLUMNNAME");
                    String prev = (String) diffRow.get("PREV_VALUE");
                    String curr = (String) diffRow.get("CURRENT_VALUE");
                    // ID columns are shown as names, with "None" when a name can't be found. A
                    // null or empty prev or curr here makes new Long throw.
                    if ("CATEGORYID".equals(columnName)) {
                        diffDetails.add("CATEGORY");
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
                        // The first stage change has an empty previous value. Parsing "" would
                        // throw, so it is shown as "None".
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
                        // "None" is stored for an unassigned technician and is shown as
                        // "UnAssigned" rather than parsed.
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
                        // Stored times are Long text and are formatted for userID.
                        diffDetails.add(getTimeAsString(userID, new Long(prev)));
                        diffDetails.add(getTimeAsString(userID, new Long(curr)));
                    } else {
                        diffDetails.add(columnName);
                        // For other columns, an empty or missing previous value is shown as
                        // "None". The current value is passed through as stored.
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

    private HashMap<Long,ArrayList> getChangeCABUsers(Long changeId) throws Exception {
        logger.log(Level.FINER,"getchangecabusers() changeid::"+changeId);
        DataObject cabList = cmQUtil.getChangeCABUsersDO(changeId,false);
        return getChangeCABUsers(cabList);
    }

    /**
     * The result always has one key, the CAB role ID. Its value is a list of [userId, firstName]
     * pairs, or null, not an empty list, when there are no AaaUser rows.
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
     * Decides which stages are checked for mandatory closing fields. Moving to the Completed
     * status of the Close stage checks every closing stage of the change. Otherwise, a stage jump
     * checks only currentStage.
     */
    public JSONObject getCloseMandFields(Long changeId, Long currentStage, boolean hasStageJump, Long nextStatus) throws Exception {
        logger.log(Level.FINE, "getCloseMandFields():: ChangeID: " + changeId + " FromStage: " + currentStage + " hasNextConnector: " + hasStageJump + " NextStatus: " + nextStatus);
        Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        List closeMandStages = new ArrayList();
        // A null nextStatus is never treated as closing.
        boolean isClosing = nextStatus != null && nextStatus.equals(compStId);
        if(isClosing){
            closeMandStages = ChangeOldUIUtil.getInstance().getCloseMandStages(changeId).toList();
        } else if(currentStage !=null && hasStageJump){
            closeMandStages.add(currentStage);
        }
        logger.log(Level.INFO, "getCloseMandFields():: Stages that are included for closure rule check: " + closeMandStages);
        // With no stages to check, null is returned and the thread-local closing data is left
        // untouched.
        if(closeMandStages.size() != 0) {
           JSONObject closeMandFields = cmAdmin.getCloseMandFields(changeId, null, closeMandStages);
           // Records whether closing is driven by the workflow along with the fields, so later
           // steps in this thread can read them.
           setCloseMandFieldsInThreadLocal(new JSONObject().put("isclose_by_workflow", isClosing).put("close_mand_fields", closeMandFields));
           return closeMandFields;
        }
        return null;
    }

    /**
     * Drops every cached entry for the current thread. If the thread is reused without this, it
     * still sees the earlier change data.
     */
    public void resetThreadLocal() throws Exception {
        thLocalRef.set(null);
    }

    /**
     * The cached entry is not keyed by changeId. Once one change is stored for this thread, it is
     * returned for any changeId until it is reset.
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
     * A null chgDO means the change details are fetched for changeId. Any cached value is
     * overwritten, and the map is created on first use.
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
     * Clears the short and full change details together. The keys are set to null rather than
     * removed, which the getters treat as "fetch again".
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
     * Same single-entry rule as the change details: changeId is used only when nothing is cached.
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
     * Clears only the attachment entry and leaves the change details cached.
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
     * Description IDs are cached per thread, as above. The first result stays until the entry is
     * cleared, whatever changeId or userId is passed.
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

}
