package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil
{
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    public ArrayList getDefaultFields() throws Exception
    {
        ArrayList fldList = null;

        // The Id, Name, Type and Form arrays are parallel. Index i in each describes the same
        // field, so an entry added, removed or reordered in one must be changed in all four, or
        // the loop below mixes fields or runs past a shorter array.
        String baseFLId[] = {
            "STATUSID",
            "MODEID",
            "LEVELID",
            "PRIORITYID",
            "TECHNICIANID",
            "GROUPID",
            "CATEGORYID",
            "SUBCATEGORYID",
            "ITEMID",
            "TITLE",
            "SITEID",
            "DESCRIPTION",
            "REQUESTERDETAILS",
            "RESOLUTION",
            "EMAILCC",
            "REQUESTTYPEID",
            "REQUESTER_NAME",
            "IMPACTID",
            "IMPACTDETAILS",
            "URGENCYID"
        };
        String itilFLId[] = {
            "SERVICE"
        };
        String spaceFLId[] = {
            "SPACEID"
        };
        
        String baseFLName[] = {
                "sdp.requests.common.status",
                "sdp.requests.common.mode",
                "sdp.requests.common.level",
                "sdp.requests.common.priority",
                "sdp.requests.common.technician",
                "sdp.requests.common.queue",
                "sdp.requests.common.category",
                "sdp.common.subcategory",
                "sdp.common.item",
                "sdp.requests.common.title",
                "sdp.requests.common.site",
                "sdp.requests.common.desc",
                "sdp.requests.viewrequest.requesterdetails",
                "sdp.requests.viewrequest.resolution",
                "sdp.requests.newrequest.emailcc",
                "sdp.requests.common.requesttype",
                "sdp.requests.newrequest.name",
                "sdp.problem.impact",
                "sdp.problem.impactdetails",
                "sdp.itil.common.urgency"
        };
        
        String itilFLName[] = {
                "sdp.request.serviceaffected"
        };
        String spaceFLName[] = {
            "space.field"
        };
        
        String baseFLType[] = {
            "status",
            "mode",
            "level",
            "priority",
            "technician",
            "group",
            "category",
            "subCategory",
            "item",
            "Subject",
            "site",
            "Description",
            "RequesterDetails",
            "resolution",
            "emailcc",
            "requestType",
            "requester_name",
            "impact",
            "Multi Line",
            "urgency"
        };
        String itilFLType[] = {
            "service"
        };
        String spaceFLType[] = {
            "space"
        };
        

        String baseFLForm[] = {
            "status",
            "modeID",
            "level",
            "priority",
            "technician",
            "group",
            "category",
            "subCategory",
            "item",
            "title",
            "siteID",
            "description",
            "noProperty",
            "resolution",
            "emailCC",
            "requestType",
            "requester_name",
            "impact",
            "impactDetails",
            "urgency"
        };
        String itilFLForm[] = {
            "incidentService"
        };
        String spaceFLForm[] = {
            "space"
        };
        
        // With no sites or sites disabled, the four arrays are replaced by copies without the
        // SITEID entry. These copies must stay in step with the arrays above, apart from that one
        // entry.
        if((HdServiceDeskUtil.getInstance().getAllSite()).size()<=0 || !ServiceDeskUtil.getInstance().isSiteEnabled()){
            baseFLId = new String[] {
                "STATUSID",
                "MODEID",
                "LEVELID",
                "PRIORITYID",
                "TECHNICIANID",
                "GROUPID",
                "CATEGORYID",
                "SUBCATEGORYID",
                "ITEMID",
                "TITLE",
                "DESCRIPTION",
                "REQUESTERDETAILS",
                "RESOLUTION",
                "EMAILCC",
                "REQUESTTYPEID",
                "REQUESTER_NAME",
                "IMPACTID",
                "IMPACTDETAILS",
                "URGENCYID"
            };
        
            baseFLName = new String[] {
                "sdp.requests.common.status",
                "sdp.requests.common.mode",
                "sdp.requests.common.level",
                "sdp.requests.common.priority",
                "sdp.requests.common.technician",
                "sdp.requests.common.queue",
                "sdp.requests.common.category",
                "sdp.common.subcategory",
                "sdp.common.item",
                "sdp.requests.common.title",
                "sdp.requests.common.desc",
                "sdp.requests.viewrequest.requesterdetails",
                "sdp.requests.viewrequest.resolution",
                "sdp.requests.newrequest.emailcc",
                "sdp.requests.common.requesttype",
                "sdp.requests.newrequest.name",
                "sdp.problem.impact",
                "sdp.problem.impactdetails",
                "sdp.itil.common.urgency"
            };
            baseFLType = new String[] {
                "status",
                "mode",
                "level",
                "priority",
                "technician",
                "group",
                "category",
                "subCategory",
                "item",
                "Subject",
                "Description",
                "RequesterDetails",
                "resolution",
                "emailcc",
                "requestType",
                "requester_name",
                "impact",
                "Multi Line",
                "urgency"
            };
            baseFLForm = new String[] {
                "status",
                "modeID",
                "level",
                "priority",
                "technician",
                "group",
                "category",
                "subCategory",
                "item",
                "title",
                "description",
                "noProperty",
                "resolution",
                "emailCC",
                "requestType",
                "requester_name",
                "impact",
                "impactDetails",
                "urgency"
            };
        }
        
        fldList = new ArrayList();

        for(int i=0;i<baseFLId.length;i++){
            FieldDetail fd = new FieldDetail(baseFLId[i],baseFLName[i],baseFLType[i]);
            String fieldName = fd.getName();
            // The free-text and requester fields span two columns; all other base fields span one.
            if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
                fd.setColspan(2);
            }
            else{
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
			
	    // Only these list-valued fields get allowed values here. The other base fields keep
	    // whatever FieldDetail holds by default.
	    if("LEVELID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
            }
            else if("STATUSID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
            }
            else if("MODEID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));
            }
            else if("CATEGORYID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
            }
            else if("PRIORITYID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));
            }
            else if("REQUESTTYPEID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
            }
            else if("URGENCYID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
            }
            else if("IMPACTID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));
            }
            fldList.add(fd);

        }

        for(int k=0;k<itilFLId.length;k++){
            FieldDetail fd = new FieldDetail(itilFLId[k],itilFLName[k],itilFLType[k]);
            String fieldName = fd.getName();
            fd.setColspan(1);
            fd.setFormName(itilFLForm[k]);
            if("SERVICE".equals(fieldName)){
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(
                                                    ServiceCatalogUtil.getInstance().getActiveServiceMap()));
            }
            fldList.add(fd);
        }
        
        // Space fields are added only when the Space module is on and the helpdesk portal short
        // name is "facility". Unlike the other fields, they get no colspan set here.
        if(HdServiceDeskUtil.getInstance().isModuleEnabled("Space") 
                && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()))
        {
            for(int k=0;k<spaceFLId.length;k++){
                FieldDetail fd = new FieldDetail(spaceFLId[k],spaceFLName[k],spaceFLType[k]);
                fd.setFormName(spaceFLForm[k]);
                fldList.add(fd);
            }
        }
        
        logger.log(Level.FINE,"returnning default fields DEFAULT_FIELD_DETAILS "+fldList.size() +"\n"+fldList);
        return fldList;
    }


    //extra workorder fields for the given mode and user type, positioned from startPos
    protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {
        logger.log(Level.FINE,"in getWOExtraFields >> mode: "+mode+" userType:"+userType+" startPos:"+startPos);

        // An odd start position is moved up to the next even one, so the extra fields begin on a
        // fresh slot pair. For example, 7 becomes 8 and an even value is kept. startPos must not
        // be null.
        if(startPos%2 != 0)
        {
            Integer position = startPos;
            startPos = ++startPos;
        }

        String baseFLId[] = null;
        String baseFLName[] = null;
        String baseFLType[] = null;
        String baseFLForm[] = null;

        // Mode must be "add", "edit" or "view". Any other value leaves the arrays null, and the
        // loop below then throws.
        if("add".equals(mode))
        {
            baseFLId = new String[] {"ATTACHMENT"};
            baseFLName = new String[] {"sdp.common.attachments"};
            baseFLType = new String[] {"attachment"};
            baseFLForm = new String[] {"attachments"};
        }
        else if("edit".equals(mode))
        {
            // For "edit" and "view", userType must not be null. It is matched case-insensitively,
            // so "Technician" gets the technician field set.
            if(userType.toLowerCase().equals("technician")){
                baseFLId = new String[] {
                    "CREATEDDATE",
                    "RESPONDEDDATE",
                    "DUEBYDATE",
                    "SCHEDULEDSTARTTIME",
                    "SCHEDULEDENDTIME",
                    "RESOLVEDDATE",
                    "COMPLETEDDATE",
                    "FR_DUETIME",
                    "ATTACHMENT",
                    "REASON"
                };
                baseFLName = new String[] {
                    "sdp.requests.common.createddate",
                    "sdp.requests.viewrequest.respondeddate",
                    "sdp.requests.newrequest.duebydate",
                    "sdp.common.scheduledstarttime",
                    "sdp.change.scheduledendtime",
                    "sdp.requests.viewrequest.resolveddate",
                    "sdp.requests.viewrequest.completeddate",
                    "sdp.request.details.responsetime",
                    "sdp.common.attachments",
                    "sdp.request.edit.reason"
                };
                baseFLType = new String[] {
                    "createddate",
                    "respondeddate",
                    "duebydate",
                    "scheduled_start_time",
                    "scheduled_end_time",
                    "resolveddate",
                    "completeddate",
                    "frduebydate",
                    "attachment",
                    "reason"
                };
                baseFLForm = new String[] {
                    "createdTime",
                    "respondedTime",
                    "dueByDate",
                    "scheduled_start_time",
                    "scheduled_end_time",
                    "resolvedTime",
                    "completedTime",
                    "frDueByDate",
                    "attachments",
                    "memo"
                };
            }
            else{
                baseFLId = new String[] {"ATTACHMENT", "REASON"};
                baseFLName = new String[] {"sdp.common.attachments","sdp.request.edit.reason"};
                baseFLType = new String[] {"attachment","reason"};
                baseFLForm = new String[] {"attachments","memo"};
            }
        }
        else if("view".equals(mode))
        {
            if(userType.toLowerCase().equals("technician")){
                baseFLId = new String[] {
                    "CIID",
                    "CREATEDBYID",
                    "DEPTID",
                    "SLAID",
                    "TEMPLATEID",
                    "CREATEDTIME",
                    "RESPONDEDTIME",
                    "DUEBYTIME",
                    "SCHEDULEDSTARTTIME",
                    "SCHEDULEDENDTIME",
                    "RESOLVEDTIME",
                    "COMPLETEDTIME",
                    "TIMESPENTONREQ",
                    "FR_DUETIME",
                    "CLOSURECODEID",
                    "CLOSURECOMMENTS",
                    "LAST_TECH_UPDATE"              
                };
                baseFLName = new String[] {
                    "sdp.helpdesk.common.cis",
                    "sdp.requests.viewrequest.createdby",
                    "sdp.requests.common.dept",
                    "sdp.admin.sla.title",
                    "sdp.admin.requesttemplate.template",
                    "sdp.requests.common.createddate",
                    "sdp.requests.newrequest.respondeddate",
                    "sdp.requests.newrequest.duebydate",
                    "sdp.common.scheduledstarttime",
                    "sdp.change.scheduledendtime",
                    "sdp.requests.viewrequest.resolveddate",
                    "sdp.requests.viewrequest.completeddate",
                    "sdp.reportcols.mod1.timespent",
                    "sdp.request.details.responsetime",
                    "sdp.request.closurecode",
                    "sdp.request.closurecomments",
                    "sdp.requests.common.lastUpdateTime"
                };
                baseFLType = new String[] {
                    "workstationid",
                    "createdby",
                    "department",
                    "sla",
                    "templateName",
                    "createddate",
                    "respondedtime",
                    "duebydate",
                    "scheduled_start_time",
                    "scheduled_end_time",
                    "resolvedtime",
                    "completedtime",
                    "timespenttoreq",
                    "frduebydate",
                    "closurecode",
                    "closurecomments",
                    "lasttechupdate"              
                };
                baseFLForm = new String[] {
                    "workstationID",
                    "createdByID",
                    "department",
                    "sla",
                    "templateName",
                    "createdTime",
                    "respondedTime",
                    "dueByDate",
                    "scheduled_start_time",
                    "scheduled_end_time",
                    "resolvedTime",
                    "completedTime",
                    "timeSpentToReq",
                    "frDueByDate",
                    "closureCode",
                    "closureComments",
                    "lastTechUpdate"              
                };
            }
            else{
                baseFLId = new String[] {
                    "CIID",
                    "CREATEDBYID",
                    "DEPTID",
                    "TEMPLATEID",
                    "CREATEDTIME",
                    "RESPONDEDTIME",
                    "DUEBYTIME",
                    "RESOLVEDTIME",
                    "COMPLETEDTIME",
                    "TIMESPENTONREQ",
                    "LAST_TECH_UPDATE"              
                };
                baseFLName = new String[] {
                    "sdp.helpdesk.common.cis",
                    "sdp.requests.viewrequest.createdby",
                    "sdp.requests.common.dept",
                    "sdp.admin.requesttemplate.template",
                    "sdp.requests.common.createddate",
                    "sdp.requests.newrequest.respondeddate",
                    "sdp.requests.newrequest.duebydate",
                    "sdp.requests.viewrequest.resolveddate",
                    "sdp.requests.viewrequest.completeddate",
                    "sdp.reportcols.mod1.timespent",
                    "sdp.requests.common.lastUpdateTime"
                };
                baseFLType = new String[] {
                    "workstationid",
                    "createdby",
                    "department",
                    "templateName",
                    "createddate",
                    "respondedtime",
                    "duebydate",
                    "resolvedtime",
                    "completedtime",
                    "timespenttoreq",
                    "lasttechupdate"              
                };
                baseFLForm = new String[] {
                    "workstationID",
                    "createdByID",
                    "department",
                    "templateName",
                    "createdTime",
                    "respondedTime",
                    "dueByDate",
                    "resolvedTime",
                    "completedTime",
                    "timeSpentToReq",
                    "lastTechUpdate"
                };
            }
        }

        ArrayList fldList = new ArrayList();

        for(int i=0;i<baseFLId.length;i++){
          // Under an SCP license DEPTID is dropped. It also takes no position, so the fields after
          // it close the gap.
          if(!ServiceDeskUtil.isSCPLicense() || (!"DEPTID".equals(baseFLId[i]))){
            FieldDetail fd = new FieldDetail(baseFLId[i],baseFLName[i],baseFLType[i]);
            if(fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")) {
                fd.setColspan(2);
            }
            else {
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
            // Positions run one per field whatever its colspan. For example, with startPos 8,
            // ATTACHMENT gets 8 and REASON gets 9.
            fd.setPosition(startPos++);
            // Every extra field starts with an empty allowed-values list; only the closure code
            // field is filled.
            fd.setAllowedValues(new ArrayList());
            if(fd.getName().equals("CLOSURECODEID")){
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
            }
            fldList.add(fd);
          }
        }
        return fldList;
    }

    /*
     * insert a field into a given list, before or after a reference field depending on the beforeAfter flag
     */
    public boolean insertField(FieldDetail newField, ArrayList fieldList, String referenceFieldID, String beforeAfter, int numBefAft) {
        logger.log(Level.FINE,"in insertField >>> referenceFieldID: "+referenceFieldID+" beforeAfter: "+beforeAfter+ " numBefAft: "+numBefAft);
        // Only the first field whose name equals referenceFieldID is used. If none matches, the
        // list is left unchanged and false is returned.
        int pos=0;
        boolean found = false;
        // Zero or a negative count is treated as 1, which means directly before or directly after
        // the reference.
        if(numBefAft < 1) {
            numBefAft = 1;
        }
        Iterator fdIter = fieldList.iterator();
        while(fdIter.hasNext()){
            FieldDetail fd = (FieldDetail)fdIter.next();
            if (fd.getName().equals(referenceFieldID)) {
                // "before" inserts numBefAft - 1 places ahead of the reference, clamped at 0. For
                // example, a reference at index 5 with count 3 inserts at 3, and with count 1
                // inserts at 5, just ahead of it.
                if ("before".equalsIgnoreCase(beforeAfter)) {
                    pos = Math.max(0,(pos -(numBefAft - 1)));
                }
                else if ("after".equalsIgnoreCase(beforeAfter) ) {
                    pos = pos + (numBefAft);
                }
                logger.log(Level.FINE,"inserting new field "+newField.getName()+" at "+pos);
                // A position beyond the list size makes ArrayList.add throw
                // IndexOutOfBoundsException.
                fieldList.add(pos,newField);
                found = true;
                break;
            }
            pos++;
        }
        return found;
    }

    /**
     * Returns the last slot taken by the fields, counting a two-column field as also filling the
     * slot after its position. For example, a colspan-2 field at 6 gives 7. An empty list gives 0.
     */
    protected Integer getMaxPosition(ArrayList fields){
        Integer maxPos = 0;
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext()){
            FieldDetail fd = (FieldDetail)fdIter.next();
            Integer pos = fd.getPosition();
            // A field replaces the maximum only if its own position is greater. So a one-column
            // field at 7 does not change a maximum of 7 that came from a two-column field at 6.
            if(pos > maxPos){
                maxPos = (fd.getColspan() == 2) ? (pos+1) : (pos);
            }
        }
        return maxPos;
    }

    /**
     * Bean-style name with the first character upper-cased, e.g. "modeID" gives "setModeID". The
     * property needs at least one character.
     */
    public String getSetter(String property)
    {
        StringBuffer setter = new StringBuffer("set");
        setter.append(property.substring(0,1).toUpperCase());
        setter.append(property.substring(1,property.length()));
        return setter.toString();
    }

    /**
     * Same rule as getSetter with a "get" prefix, e.g. "siteID" gives "getSiteID".
     */
    public String getGetter(String property)
    {
        StringBuffer getter = new StringBuffer("get");
        getter.append(property.substring(0,1).toUpperCase());
        getter.append(property.substring(1,property.length()));
        return getter.toString();
    }

    // this is to set the template tasks all / selected as which ever selected
    public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception{

        logger.log(Level.FINE,"in setTemplateTasks for template "+reqtemplate+ "  woid "+woid);

        // If the template has no TaskTemplateDetails rows, none of the task request attributes are
        // set.
        DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
        if(templateTaskDO.containsTable("TaskTemplateDetails")){
            logger.log(Level.FINE,"tasks exists for template ");
            request.setAttribute("TemplateTasksPresent","true");
            // fetch the tasks already saved for the workorder
            DataObject woTTaskDO = null;
            // woid and reqtemplate must be numeric here, or the Long conversion throws
            // NumberFormatException.
            if(woid != null){
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
                Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks","WORKORDERID"),new Long(woid),0);
                cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"),new Long(reqtemplate),0));
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("WO_Template_Tasks","*"));
                woTTaskDO = DataAccessUtil.getInstance().get(sql);
                if(woTTaskDO.containsTable("WO_Template_Tasks")){
                    request.setAttribute("tasksForTemplate",reqtemplate);
                }
            }

            // build the task list of the template with the selection state of each task
            Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList = new ArrayList();

            // Each task entry is a Vector of template task id, title, and the string "true" or
            // "false" for whether it is selected.
            while(iter.hasNext()){
                Vector taskDetails = new Vector();
                Row ttRow = (Row)iter.next();
                taskDetails.add(ttRow.get("TEMPLATEID"));
                taskDetails.add(ttRow.get("TITLE"));
                // A new workorder (no woid) selects every template task.
                if(woid == null) { 
                    taskDetails.add("true");
                }
                else if(woTTaskDO.containsTable("WO_Template_Tasks")){
                    Row wttRow = woTTaskDO.getRow("WO_Template_Tasks" , new Criteria(Column.getColumn("WO_Template_Tasks","TEMPLATE_TASKID"),ttRow.get("TEMPLATEID"),0) );
                    logger.log(Level.FINEST,"wttRow "+wttRow);
                    if(wttRow == null){
                        taskDetails.add("false");
                    }
                    else{
                        taskDetails.add("true");
                    }
                }
                else if(selectAll){
                    taskDetails.add("true");
                }
                else{
                    taskDetails.add("false");
                }
                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList",taskList);
            // The task list is always set, but it is flagged for display only when the current
            // user is a technician.
            if("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                request.setAttribute("ShowTemplateTasks","true");
            }
        }
    }

    /**
     * Uses the dynamic WorkOrder_Fields table name from MDHSettings for the query.
     */
    protected SelectQuery getWorkOrderSQL(String woID) throws Exception
    {
        return getWorkOrderSQL(woID,MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
    }

}
