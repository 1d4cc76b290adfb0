package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdServiceDeskUtil extends ServiceDeskUtil{

    private static java.util.logging.Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());
    HashMap<String, String> moduleTable = new HashMap<>();

    public HashMap getLeaveDaysForTech(Long techId, long startTime, long endTime) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
        sql.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
        sql.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
        sql.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
        sql.addJoin(new Join("TechUnavailability", "DateUnAvailability", new String[]{"LEAVEID"}, new String[]{"LEAVEID"}, 1));
        sql.addJoin(new Join("TechUnavailability", "LeaveTypeDefinition", new String[]{"LEAVETYPEID"}, new String[]{"LEAVETYPEID"}, 1));
        // Both bounds are inclusive (operators 4 and 6), so a leave stored exactly at startTime or
        // endTime is included.
        Criteria crit1 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(startTime), 4);
        Criteria crit2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(endTime), 6);
        Criteria timeCrit = crit1.and(crit2);
        Criteria techCrit = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), techId, 0);
        sql.setCriteria(timeCrit.and(techCrit));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        // Each leave date gets its own entry; the parent leave and its leave type are looked up
        // per date from the same result set.
        Iterator iter = daob.getRows("DateUnAvailability");
        HashMap techCounts = new HashMap();
        while (iter.hasNext()) {
            Row duRow = (Row) iter.next();
            Criteria woCrit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), duRow.get("LEAVEID"), 0);
            Row tuRow = daob.getRow("TechUnavailability", woCrit);
            Criteria ltCrit = new Criteria(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"), tuRow.get("LEAVETYPEID"), 0);
            Row ltRow = daob.getRow("LeaveTypeDefinition", ltCrit);
            Long dueByTime = (Long) duRow.get("LEAVEDATE");
            if (dueByTime != null) {
                Date dueDate = new Date(dueByTime.longValue());
                // The key is the day of the month (1-31) in the JVM default time zone, not the
                // full date. Leaves on the 5th of two different months share key 5, so callers
                // should keep the range within one month.
                Object key = dueDate.getDate();
                // Several leaves on the same day collect into one list, in the order the rows were
                // returned.
                ArrayList list = (ArrayList) techCounts.get(key);
                if (list == null) {
                    list = new ArrayList();
                }
                HashMap vals = new HashMap();
                vals.put("LEAVEID", duRow.get("LEAVEID"));
                vals.put("LEAVETYPE", ltRow.get("NAME"));
                vals.put("COMMENTS", tuRow.get("COMMENTS"));
                vals.put("COLORCODE", ltRow.get("COLORCODE"));
                vals.put("TECHNICIANID", tuRow.get("TECHNICIANID"));
                vals.put("BACKUPTECHNICIANID", tuRow.get("BACKUPTECHNICIANID"));
                vals.put("BACKUPGROUPROLEID", tuRow.get("BACKUPGROUPROLEID"));
                list.add(vals);
                techCounts.put(key, list);
            }
        }
        return techCounts;
    }

    public HashMap getWeekEndMap() throws Exception{
        // The cached model is tied to DaysOfOperation and OperationalHoursDef, so it reflects
        // those two tables only.
        CVTableModelImpl model = (CVTableModelImpl)CacheUtil.getFromCache("OPERATIONAL_DAYS_ALLSITES");

        if(model == null) {

            SelectQueryImpl weekSql = new SelectQueryImpl(Table.getTable("DaysOfOperation"));
            weekSql.addSelectColumn(Column.getColumn("DaysOfOperation", "WEEKDAY"));
            weekSql.addSelectColumn(Column.getColumn("OperationalHoursDef", "SITEID"));
            weekSql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
            weekSql.addSelectColumn(Column.getColumn("DaysOfOperation", "DAYSOFOPERATIONID"));
            weekSql.addJoin(new Join("DaysOfOperation", "OperationalHoursDef", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURSDEFID"}, 2));

            // Only non-working days are selected, so the map lists each site's weekend days, not
            // its operating days.
            Criteria weekCrit = new Criteria(Column.getColumn("DaysOfOperation", "ISWORKING"), false, 0);
            weekSql.setCriteria(weekCrit);
            weekSql.setRange(new Range(1, 0));

            model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(weekSql);

            ArrayList tables = new ArrayList();
            tables.add("DaysOfOperation");
            tables.add("OperationalHoursDef");

            CacheUtil.addToCache("OPERATIONAL_DAYS_ALLSITES", model, tables);
        }

        long itemsCount = model.getTotalRecordsCount();

        HashMap weekEndMap = new HashMap();

        for(int i=0;i<itemsCount;i++) {
            // Column indexes follow the select order: 0 is WEEKDAY and 1 is SITEID. Reordering the
            // select columns breaks these reads.
            Object siteObj = model.getValueAt(i, 1);
            Long siteId = 0L;
            // Rows with no site are grouped under site id 0.
            if(siteObj != null){
                siteId = (Long)siteObj;
            }
            ArrayList weekEndList = (ArrayList)weekEndMap.get(siteId);
            if(weekEndList == null) {
                weekEndList = new ArrayList();
            }
            weekEndList.add((String)model.getValueAt(i, 0));
            weekEndMap.put(siteId, weekEndList);
        }
        return weekEndMap;
    }

    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception
    {
        StringBuffer typeBuf = new StringBuffer();
        String tableName = "LeaveTypeDefinition";
        String columnName = "LEAVETYPEID";
        // Any type other than "priority", including "changetype", is written to
        // LeaveTypeDefinition.
        if(configType.equals("priority"))
        {
            tableName = "PriorityDefinition";
            columnName = "PRIORITYID";
        }
        DataObject ctDO = ResourcesUtil.getInstance().constructDataObject();
        Row ctRow = new Row(tableName);
        if(configType.equals("priority")){
            typeBuf.append("Priority Details \n");
            ctRow.set("PRIORITYNAME", requestMap.get("name"));
            ctRow.set("PRIORITYDESCRIPTION", requestMap.get("desc"));
            ctRow.set("PRIORITYCOLOR", requestMap.get("color"));
            ctRow.set("PRIORITYORDER", ctRow.get("PRIORITYID"));
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        }
        else{
            typeBuf.append(configType + " details\n");
            ctRow.set("NAME", requestMap.get("name"));
            ctRow.set("DESCRIPTION", requestMap.get("desc"));
            ctRow.set("COLORCODE", requestMap.get("color"));
            if(configType.equals("changetype")){
                ctRow.set("ISPREAPPROVED", requestMap.get("ispreapproved"));
            }
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
            // The audit text includes IsPreApproved for every non-priority type. It reads null
            // when the request has no such entry.
            typeBuf.append(", IsPreApproved: \"" + requestMap.get("ispreapproved") + "\"");
        }

        ctDO.addRow(ctRow);
        ctDO = ResourcesUtil.getInstance().add(ctDO);

        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 1);

        return ctDO;
    }

    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception
    {
        StringBuffer typeBuf = new StringBuffer();
        String tableName = "LeaveTypeDefinition";
        String columnName = "LEAVETYPEID";
        if(configType.equals("priority"))
        {
            tableName = "PriorityDefinition";
            columnName = "PRIORITYID";
        }
        // "ctId" must be present, or toString throws before anything is read or written.
        String ctId = requestMap.get("ctId").toString();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));

        sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), ctId, 0));
        DataObject ctDO = DataAccessUtil.getInstance().get(sql);

        // Only the first matching row is updated. If no row matches, this is null and the set
        // calls below throw.
        Row ctRow = ctDO.getRow(tableName);
        if(configType.equals("priority")){
            ctRow.set("PRIORITYNAME", requestMap.get("name"));
            ctRow.set("PRIORITYDESCRIPTION", requestMap.get("desc"));
            ctRow.set("PRIORITYCOLOR", requestMap.get("color"));
            
            typeBuf.append("Priority Details\n");
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        }
        else
        {
            ctRow.set("NAME", requestMap.get("name"));
            ctRow.set("DESCRIPTION", requestMap.get("desc"));
            ctRow.set("COLORCODE", requestMap.get("color"));
            if(configType.equals("changetype")){
                ctRow.set("ISPREAPPROVED", Boolean.valueOf(requestMap.get("ispreapproved").toString()));
            }
            

            typeBuf.append(configType + " details\n");
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
            // "ispreapproved" is required for every non-priority type, not only "changetype",
            // because this audit line calls toString on it.
            typeBuf.append(", IsPreApproved: \"" + Boolean.valueOf(requestMap.get("ispreapproved").toString()) + "\"");
        }
        // Applied to both branches, so a missing "isdeleted" entry sets the column to null.
        ctRow.set("ISDELETED", requestMap.get("isdeleted"));
        ctDO.updateRow(ctRow);
        ctDO = ResourcesUtil.getInstance().update(ctDO);

        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 2);

        return ctDO;
    }

    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception
    {
        String tableName = "LeaveTypeDefinition";
        String columnName = "LEAVETYPEID";
        if(configType.equals("priority"))
        {
            tableName = "PriorityDefinition";
            columnName = "PRIORITYID";
        }
        String successMsg = "success";
        ArrayList<Long> ids = new ArrayList<>();
        // Ids are handled one at a time and ids already processed stay deleted. A non-numeric id
        // throws here and aborts the remaining ids.
        for (int i = 0; i < configIds.length; i++) {
            ids.add(new Long(configIds[i]));
            try {
                Criteria crit = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                ResourcesUtil.getInstance().delete(crit);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Id: " + configIds[i] + " deleted.", "", 2, 3);
            } catch (Exception ex) {
                UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
                Criteria cri = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                sql.setCriteria(cri);
                sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
                ResourcesUtil.getInstance().update(sql);
                if(configType.equals("priority"))
				{	//need to delete priority matrix rows related to deleted priority.

					Criteria crit = new Criteria(Column.getColumn("PriorityMatrix", "PRIORITYID"), new Long(configIds[i]), 0);
					ResourcesUtil.getInstance().delete(crit);

				}
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Error in deleting " + configType, ex.toString(), 1, 3);

                // "failure" means at least one id was only soft-deleted, even though that fallback
                // succeeded.
                successMsg = "failure";
            }
        }

        return successMsg;
    }

    public boolean showStandardFreeLicenseUrl(){
        boolean returnValue = false;
        try{
            String editionType = "Standard";
            String licenseMode = "T";

            String installedEditionType = ServiceDeskUtil.getInstance().getLicenseType();
            Wield wie = Wield.getInstance();
            String installedLicenseMode = wie.getUserType();


            // True only for a Standard edition in trial mode "T", on a service desk build that is
            // not rebranded.
            if(editionType.equalsIgnoreCase(installedEditionType) && licenseMode.equalsIgnoreCase(installedLicenseMode) && 
                ServiceDeskUtil.getInstance().isServiceDeskBuild() && !SDDataManager.getInstance().isRebranded()){
                returnValue = true;
            }
        }
        catch(Exception e){
            // Any error while reading license details hides the link rather than failing the
            // caller.
            logger.log(Level.SEVERE, "Exception in checking standard trial edition ",e);
        }
        return returnValue;

    }

    public String getSDPModuleBaseTable(String module){
        // Returns null for a module with no entry.
        return moduleTable.get(module);
    }
    
    public boolean isSDAdmin() throws Exception
    {
        return isUserContainsRole("SDAdmin");
    }
    
    public boolean isTaskConfig() throws Exception
    {
        return isUserContainsRole("TaskConfig");
    }
    
    public boolean isIncidentRequestConfig() throws Exception
    {
        return isUserContainsRole("IncidentRequestConfig");
    }
    
    public boolean isServiceRequestConfig() throws Exception
    {
        return isUserContainsRole("ServiceRequestConfig");
    }
    
    public boolean isUserCanModifyRequest(Long woID) throws Exception
    {
        // Only 1 grants access. 0, -1 (approved at level one) and -2 (completed) all give false.
        if(allowedToModifyRequest(woID).equals(1L))
        {
            return true;
        }
        
        return false;
    }
    
    public boolean isUserCanModifyRequest(Long woID, DataObject woPersonalityDO) throws Exception
    {
        if(allowedToModifyRequest(woID, ServiceDeskUtil.getInstance().getUserTypeFromAPIContext(), woPersonalityDO).equals(1L))
        {
            return true;
        }
        
        return false;
    }

    public boolean isRequesterCanModifyRequest(Long woID, DataObject woDO, boolean forLoggedInUser) throws Exception
    {
        if(allowedToModifyRequest(woID, "Requester", woDO, forLoggedInUser).equals(1L))
        {
            return true;
        }

        return false;
    }

    public Long allowedToModifyRequest(Long woID) throws Exception
    {
        return allowedToModifyRequest(woID, getUserTypeFromAPIContext(), WorkOrderUtil.getInstance().getWorkOrderPersonality(woID));
    }
    
    
    public Long allowedToModifyRequest(Long woID, String userType, DataObject dob) throws Exception
    {
        // Defaults to checking ownership against the logged-in user.
        return allowedToModifyRequest(woID, userType, dob, true);
    }
    
    // Returns 1 if the request may be modified, 0 if not, -1 if it is already approved at level one
    // and -2 if it is in a completed status.
    public Long allowedToModifyRequest(Long woID, String userType, DataObject dob, boolean forLoggedInUser) throws Exception
    {
        // The requester path is taken unless the deployment is MSP/SCP and the user is a sales
        // rep. On this path the ModifyRequests role is never consulted.
        if("Requester".equals(userType) && (!ServiceDeskUtil.isMSPOrSCP() || !ServiceDeskUtil.getInstance().isSalesRepSDUserType()))
        {
            String editType = (String) getGlobalConfigParamValue("RequesterFeatures", "EDIT_REQUEST_TYPE");
            
            // dob must hold WorkOrderStates whenever it holds WorkOrder, since its row is read
            // unconditionally below.
            if(!"None".equals(editType) && dob.containsTable("WorkOrder"))
            {
                Row woRow = dob.getRow("WorkOrder");
                Row wosRow = dob.getRow("WorkOrderStates");
                Boolean isCatalog = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                
                // A null IS_CATALOG_TEMPLATE throws on unboxing for the "Incident" and "Service"
                // settings, but not for "IncidentAndService".
                if("IncidentAndService".equals(editType) || ("Incident".equals(editType) && !isCatalog) || ("Service".equals(editType) && isCatalog))
                {
                    Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                    Long requesterID = (Long) woRow.get("REQUESTERID");
                    Long oboUserID = (Long) woRow.get("OBOID");
                
                    // With forLoggedInUser false, ownership is not checked at all. Otherwise the
                    // user must be the requester, the on-behalf-of user, or meet the MSP exception
                    // below.
                    if(forLoggedInUser && !userID.equals(requesterID) && !userID.equals(oboUserID))
                    {
                        // Under an MSP license, an SDAccountManager may also edit requests whose
                        // account matches that manager's own requester account.
                        if(!ServiceDeskUtil.getInstance().isMSPLicense() || (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || !MSPFactory.getMSPDeskUtil().getWOAccountId(woID).equals(MSPFactory.getAccountUtil().getRequesterAccount(userID))))
                        {
                            return 0L;
                        }
                    }
                    
                    Long statusID = (Long) wosRow.get("STATUSID");

                    // The approval check runs before the status check, so a completed request that
                    // was approved at level one returns -1, not -2.
                    if(RequestMLAUtil.getInstance().hasAnyoneApprovedLevelOne(woID))
                    {
                        return -1L;
                    }
                    else if(StatusUtil.getInstance().getCompletedStatusIDs().contains(statusID))
                    {
                        return -2L;
                    }
                    return 1L;
                }
            }
        }
        else if(isUserContainsRoleInAPIContext("ModifyRequests"))
        {
            return 1L;
        }
        
        return 0L;
    }
    
    public Boolean isStatusInactive(Long id) throws Exception {

        Boolean ip = null;
        List tableNames = new ArrayList();
        tableNames.add("StatusDefinition");
        DataObject statDO = getStatusDefinitionDO();
        // Returns null when no status definitions are loaded. An id with no matching row throws,
        // because the row is null.
        if (!statDO.isEmpty()) {
            if (statDO.containsTable("StatusDefinition")) {
                Row row = statDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), id, 0));
                ip = (Boolean) row.get("ISDELETED");
            }
        }

        logger.log(Level.FINE, " Inactive " + ip);
        return ip;
    }
    
    public void toggleScheduleServiceRequest() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        Criteria cr = new Criteria(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"), true, 0);
        sq.setCriteria(cr);

        DataObject sReqDO = ResourcesUtil.getInstance().get(sq);
        // Read once, so every template in this call gets the same suspend or resume action.
        boolean isCatalogEnabled = isModuleEnabled("ServiceCatalog");
        
        // Every catalog-template scheduled request is toggled on each call, whatever its current
        // state. The boolean argument is true when the catalog module is disabled.
        if (!sReqDO.isEmpty()) {
            Iterator it = sReqDO.getRows("SWorkOrder");
            while(it.hasNext()) {
                Row r = (Row) it.next();
                
                if(isCatalogEnabled) {
                    RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(r.getLong("WORKORDERID"), false, "Service Catalog module is enabled due to licensing.");
                }
                else {
                    RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(r.getLong("WORKORDERID"), true, "Service Catalog module is disabled due to licensing.");
                }
            }
        }
    }

    public Boolean isUserBlocked(Long userId) throws Exception {
        if(userId == null) {
            return false;
        }
        Boolean userBlocked = false;
        // A user with no SDUser row yields a null status and is treated as not blocked.
        String status = (String) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(new Column("SDUser", "USERID"), userId, 0), "STATUS");
        // The match is case-insensitive.
        if("BLOCKED".equalsIgnoreCase(status)) {
            userBlocked = true;
        }
        return userBlocked;
    }
    
    /**
     * Returns true if sites are disabled or no group is given; otherwise whether the group
     * is among the queues of the given site.
     */
    public boolean validateSG(Long siteId, Long groupId) throws Exception {
        if (!isSiteEnabled() || groupId == null) {
            return true;
        }
        HashMap allQueues = QueueUtil.getInstance().getAllQueues(siteId);
        // Queue map keys are group ids for the given site.
        return allQueues.containsKey(groupId);
    }
}
