package com.adventnet.servicedesk.change;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.CCIUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeManagementUtil
{
    private static ChangeAdminUtil cmAdmin=null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    
    public static HdServiceDeskUtil hdUtil = null;
    public static CMQueryUtil cmQUtil =null;
    public static CMCrossQueryUtil cmCQUtil=null;

    /**
     * Keys are column names, but most values are display names resolved from lookups. If the
     * technician, urgency or change type id is null, the value stored is null rather than the
     * result of a lookup. Times are formatted in the locale of userId, or of the current user when
     * userId is null.
     */
    public HashMap<String,String> getCalendarChangeDetails(Long changeId,Long userId)throws Exception{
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
            // A technician id missing from the technician map also gives null.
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
        // ISOVERDUE is kept as the text of its value, or null.
        Object overDue = aVal.get("ISOVERDUE");
        calVals.put("ISOVERDUE", overDue== null?null:overDue.toString());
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
    /**
     * The list of pre-approved change type ids is cached under PREAPPR_CTIDS and tied to the
     * ChangeTypeDefinition table. The first call queries and fills the cache, and later calls only
     * test membership. A null ctID never matches, because only CHANGETYPEID values from rows are
     * stored.
     */
    public static boolean isChangePreApproved(Long ctID) throws Exception {
        logger.log(Level.FINER, "ischangepreapproved() ctid::"+ctID);
        List tableNames = new ArrayList();
        tableNames.add("ChangeTypeDefinition");
        ArrayList ctypeList = (ArrayList) SDCacheUtil.getFromCache("PREAPPR_CTIDS", tableNames, true);
        if (ctypeList == null) {
            ArrayList apprCtList = new ArrayList();
            SelectQueryImpl selq = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ChangeTypeDefinition"));
            selq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"));
            selq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"));
            // Only change types flagged ISPREAPPROVED = true are collected.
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
    /**
     * The pre-approval state comes from the change's type, not from the change itself.
     */
    public boolean isGivenChangePreApproved(Long changeId) throws Exception {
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

    /**
     * Finds the report column whose display name key is sdp.admin.change.stage and whose column
     * name is DISPLAYNAME. It returns that column's COLUMN_ID as text.
     */
    public String getStageId_Report() throws Exception{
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
        return CCIUtil.getInstance().getLatestApprovalDecisionMap(changeId);
    }

    /**
     * Only the first occurrence of variable is replaced. For example, "a $x b $x" with "$x" and
     * "1" gives "a 1 b $x". If variable is absent, content comes back unchanged.
     */
    public String replaceVariable(String content, String variable, String replaceVal) {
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

    /**
     * Any error, including a changeId that is not numeric, is printed and null is returned. If
     * several ChangeDetails rows exist, the last one wins.
     */
    public HashMap getCategoryForChange(String changeId)throws Exception{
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
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, null);
    }
    
    /**
     * These overloads default the alias to ChangeDetails, include shared changes, and take the
     * user from the current credential.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId,String tableAlias)throws Exception{
        Boolean toIncludeSharedRoles = true;
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, tableAlias, toIncludeSharedRoles);
    }
    
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId,String tableAlias,Boolean toIncludeSharedChanges)throws Exception
    {
       return getSiteAndGroupRestrictionCriteriaForChange(siteId, tableAlias, toIncludeSharedChanges, null);
    }

    /**
     * Exactly one of isQueueRes, isSiteRes, isAssignedToHim and isAll ends up true. Without
     * ViewChanges the user is limited to changes tied to them. With ViewChanges, queue scope is
     * checked first, then scoped, then site, then the MSP account roles. When userID is null, the
     * roles and user id come from the current credential. siteId must not be null, because equals
     * is called on it. A site the user cannot see raises an exception instead of giving an empty
     * result.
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
        // Order matters here. A user with both ViewQueueReq and ViewAssociatedSiteData is treated
        // as queue-restricted only.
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
            // For "-2" the user's site list is used. The only exception is a user who is both
            // SDAdmin and unrestricted; that user falls through to a null criteria, meaning no
            // restriction.
            siteCrit = getSiteCriteria(tableAlias, userID);
        } else if (!(siteId.equals("") || siteId.equals("-2") || siteId.equals("0"))) {//No I18N            
            if (siteId.equals("-1")) {
                siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);//No I18N
            } else {
                // This check is reached only for a real site id. It is not reached for "", "0",
                // "-2" or "-1".
                Boolean siteAccess = false;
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
                // siteId is compared as given. A value that is not numeric fails earlier in
                // Long.valueOf on the ViewChanges path.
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
            if (siteId.equals("-2")) {
                // On "-2" a site-restricted user sees changes in their sites OR changes tied to
                // them. For a specific site, a site-restricted user gets the site filter only.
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
                if (isSiteRes) {
                    finalCrit = siteCrit;
                }
                if (isQueueRes) {
                    Criteria roleOrGroupCrit = roleCriteria;
                    if (queuCrit != null) {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }
                    // For a specific site the queue or ownership match is ANDed with the site. For
                    // "-2" it stands alone.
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

    /**
     * Returns null when the user has no sites and lacks ViewRequestsNotInAnySite. Changes without
     * a site are added only when that role is present.
     */
    public Criteria getSiteCriteria(String tableAlias,Long userID) throws Exception {
        Criteria siteCrit = null;
        Map sites = ServiceDeskUtil.getInstance().getUserSites(userID);
        if (!(sites == null || sites.isEmpty())) {
            Object[] siteArr = sites.keySet().toArray();
            // The key array lists every site the user maps to. For example, sites {3, 7} give
            // SITEID in (3, 7).
            siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteArr, 8);//No I18N
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {//No I18N
                siteCrit = siteCrit.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0));//No I18N
            }
        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
            siteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);//No I18N
        }
        return siteCrit;
    }

    /**
     * A null or empty queue gives a null criteria. Otherwise GROUPID must be one of the queue
     * entries.
     */
    public Criteria getQueueTechCriteria(Vector queue,String tableAlias){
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
     * Each change is checked on its own. A change the user may edit neither in the Submission
     * stage nor through global edit goes to editrestrictlist. A change that is editable but that
     * assignOwner refuses goes to siterestrictlist. Ids that match no ChangeDetails row are
     * skipped without any entry.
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
            DataObject singleDO = bulkDO.getDataObject(tableName,chRow);
            Long changeId = (Long)chRow.get("CHANGEID");
            logger.log(Level.INFO, "changebulkassign changeid::"+changeId);
            // The Submission stage id is the same for every change in the loop. It is looked up on
            // each pass.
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
     * Each id is loaded through the site rule, one at a time. The thread-local change details are
     * reset after each load. Any failure is rethrown, so no partial map is returned.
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
    
    /**
     * A null userID means the current user. The "not available" text is localized for that user
     * and is passed as the fallback for the value.
     */
    public String getTimeAsString(Long userID, Long dateVal) throws Exception {
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getTimeAsString(userID, dateVal, naStr);
    }
    /**
     * Same rules as getTimeAsString, but formats only the date part.
     */
    public String getDateAsString(Long userID, Long dateVal) throws Exception {
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getDateAsString(userID, dateVal, naStr, true);
    }

}
