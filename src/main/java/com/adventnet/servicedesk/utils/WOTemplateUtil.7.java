package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOTemplateUtil {
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    
    protected ArrayList getRequiredFieldsForArcWO(ArrayList fields, String mode) throws Exception
        {
        // Removals go into a clone while the original list is iterated, so removing never disturbs
        // the iterator. A field removed for its position still runs through the display-value
        // logic below, because the loop does not skip it.
        ArrayList posFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        while(fdIter.hasNext())
        	{
        	FieldDetail fd = (FieldDetail)fdIter.next();
        	Integer pos = fd.getPosition();
        	if(pos==null || pos.intValue() <0)
        		{
        		posFields.remove(fd);
        		}                        
                String fieldName = fd.getName();
                // Outside view mode, only the position filter above applies.
                if("view".equals(mode)){
                    if(!"TITLE".equals(fieldName) && !"DESCRIPTION".equals(fieldName) && !"REQUESTERDETAILS".equals(fieldName)  && !"REQUESTER_NAME".equals(fieldName))
                    {
                        if("CREATEDBYID".equals(fieldName)|| "TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName))
                        {
                           displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                           fd.setDisplayValue(displayVal);
                        }
                        else if("CLOSURECODEID".equals(fieldName)){
                            fd.setDisplayValue((String)fd.getValue());
                         }
                         else if("CLOSURECOMMENTS".equals(fieldName)){
                             fd.setDisplayValue((String)fd.getValue());
                         }
                         else if("STATUSID".equals(fieldName))
                             {
                                 // status is captured only when STATUSID is reached in the list,
                                 // so the status checks below see null for any field that comes
                                 // before STATUSID. Those fields are then treated as not Closed or
                                 // Resolved and are dropped.
                                 status = fd.getDisplayValue();
                             }
                           else if("TEMPLATEID".equals(fieldName)){
                               displayVal = getTemplateName((Long)fd.getValue());
                               fd.setDisplayValue(displayVal);
                           }
                         else if("TIMESPENTONREQ".equals(fieldName)){
                             if((Long)fd.getValue() != null ){
                               fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                             }
                         }                   
                       }
                    else{                      
                            posFields.remove(fd); //removing field name [Title, Description ,requesterdetails] from the display fields as they are avilable in the form field.
                       }
                          // COMPLETEDTIME and RESPONDEDTIME are hidden when null or 0.
                          if(("COMPLETEDTIME".equals(fieldName)||"RESPONDEDTIME".equals(fieldName)) && (fd.getValue()==null || fd.getValue().equals(new Long("0")))){  // COMPLETEDTIME and RESPONDEDTIME will come as 0  if the status is open
                            posFields.remove(fd);
                        }
                        // Time spent and completion time are shown only for Closed requests,
                        // compared case-insensitively.
                        if(("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)) && (!"Closed".equalsIgnoreCase(status))){
                            posFields.remove(fd);                    
                       }
                        // Closure fields stay in two cases: the status is Closed and the user has
                        // the ClosingRequest role, or the status is Resolved, the user has
                        // ResolvingRequest and aging is enabled. In every other case they are
                        // removed.
                        if(("CLOSURECODEID".equals(fieldName)||"CLOSURECOMMENTS".equals(fieldName) )&&((!"Closed".equalsIgnoreCase(status) || !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))
                                && (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") || !"Resolved".equalsIgnoreCase(status) || !WorkOrderUtil.getInstance().isAgingEnabled()))){
                            posFields.remove(fd);
                            }
                         // EDITORID is shown only when an editor is set, and its display value is
                         // then the user name.
                         if("EDITORID".equals(fieldName)){
                            Long editor = (Long)fd.getValue();
                            if(editor == null || "".equals(editor)){ //this condition is there to display value only when someone edits the request
                                posFields.remove(fd);
                            }else{
                                String editorName = HdServiceDeskUtil.getInstance().getUserName((Long)editor);
                                fd.setDisplayValue(editorName);
                            }
                        }
            }
        }
    return posFields;
    }
    
    
    /**
     * Reads each field's archived value from woPersonality and stores it on the FieldDetail.
     * Returns the values keyed by form name.
     */
    public HashMap setArcWorkOrderValues(ArrayList fields, String woID, DataObject woPersonality) throws Exception
        {
        logger.log(java.util.logging.Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}",woPersonality);                
        logger.log(java.util.logging.Level.FINE,"in setArcWorkOrderValues for woID "+woID+". Field Size is "+fields.size());
        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;       
        // A SERVICEID in the thread-local map takes precedence. Otherwise the service is derived
        // from the archived template, but only for catalog templates. If neither applies, udfTable
        // stays null and service UDFs fall through to the per-module table branch below.
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
         String udfTable =null;
        if(serviceId!=null){
              udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable(new Long(serviceId.toString()));
        }
        else {
            Object templateID = (Long)woPersonality.getValue("Arc_WorkOrder", "TEMPLATEID", (Criteria)null);
            if(templateID != null && ServiceCatalogUtil.getInstance().isCatalogTemplate((Long)templateID)){
              serviceId = getParentService(templateID);
              udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable((Long)serviceId);
            }
        }
        
        Iterator fdIter = fields.iterator();        
        while(fdIter.hasNext())
            {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();            
            String fieldName = fd.getName();
            if(fd.getIsUDF()){
                // A GUDF field reads from the dynamic Arc_ServiceCatalog_Fields table, using the
                // name from "GUDF" onward as the column.
                if(fieldName.indexOf("GUDF")>=0){
                    tableName.append(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"));
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"),fieldName.length()));
                }
                else if(fd.getIsServiceUDF() && udfTable !=null){
                    tableName.append(udfTable);
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"),fieldName.length()));
                }
                else {
                    // The table comes from the text before "_UDF" with "Arc_" in front. For
                    // example, "WorkOrder_UDF_CHAR1" reads table Arc_WorkOrder, column UDF_CHAR1.
                    // A name without "_UDF" makes substring throw outside the per-field try.
                    String incUDFTable = "Arc_"+fieldName.substring(0,fieldName.indexOf("_UDF"));
                    tableName.append(MDHSettings.getInstance().getDynamicTableName(incUDFTable));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"),fieldName.length()));
                }
            } else {
            setArcTableColumn(tableName,columnName,fieldName);            
            }
            try {
                value = woPersonality.getValue(tableName.toString(),columnName.toString(),(Criteria) null);
                logger.log(java.util.logging.Level.FINE, "tableName : {0}", tableName);
                logger.log(java.util.logging.Level.FINE, "columnName : {0}", columnName);
                logger.log(java.util.logging.Level.FINE, "value : {0}", value);
                // LAST_TECH_UPDATE is tested before the null check, so a null value is still
                // passed to the time formatter.
                if (columnName.indexOf("LAST_TECH_UPDATE") >= 0) {
                    value = SDUtil.getTimeAsString((Long) value, " ");
                }
                else if (value != null && !fieldName.equals("TIMESPENTONREQ"))
                {
                    // Non-zero date and time values become their decimal string, for example
                    // 1234567890123L becomes "1234567890123". The values 0 and -1 stay as Long.
                    // TIMESPENTONREQ is left as a Long by the check above.
                    if ((columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !value.equals(new Long("0")) && !value.equals(new Long("-1")))
                    {
                        Long date = (Long) value;
                        value = date.longValue() + "";
                    }
                }
                // Unescape apostrophes in the RESPONDEDTIME display name
                if (fieldName.equals("RESPONDEDTIME"))
                {
                    String respondedTime = fd.getDisplayName();
                    if (respondedTime.contains("&#39;"))
                    {
                        respondedTime = respondedTime.replaceAll("&#39;", "'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                 if("CIID".equals(fieldName))
	       {
                   StringBuffer assetNames=new StringBuffer();
                   try{
                     if(woPersonality.containsTable("Arc_WorkOrderToAsset")){
                         Iterator rows=woPersonality.getRows("Arc_WorkOrderToAsset");
                         while(rows.hasNext())
                             {
                             Row temp=(Row)rows.next();
                             String assetName=temp.get("RESOURCENAME").toString();
                             assetNames.append(assetName);
                             assetNames.append(", ");
                             }
                         }
                     if(woPersonality.containsTable("Arc_WOToDeletedAsset")){
                                Iterator deletedCIRows=woPersonality.getRows("Arc_WOToDeletedAsset");
                                while(deletedCIRows.hasNext())
                                    {
                                    Row deletedCIRow = (Row)deletedCIRows.next();
                                    String assetName = (String)deletedCIRow.get("ASSETNAME");
                                    assetNames.append(assetName);
                                    assetNames.append(", ");
                                    }
                            }
                            // The last two characters are cut off to drop the trailing ", ". With
                            // no asset rows the substring end is -2, so the call throws, the empty
                            // catch swallows it, and value keeps what was read from the column.
                            value=assetNames.substring(0,assetNames.length()-2);
                      }
                   catch(Exception e){
                       }
               
               }
               
                 
                  if("SPACEID".equals(fieldName))
	       {
                   StringBuffer spaceNames=new StringBuffer();
                   try{
                     if(woPersonality.containsTable("Arc_SpaceToWorkOrderMapping")){
                         Iterator rows=woPersonality.getRows("Arc_SpaceToWorkOrderMapping");
                         while(rows.hasNext())
                             {
                             Row temp=(Row)rows.next();
                             String spaceName=temp.get("INSTANCE_NAME").toString();
                             spaceNames.append(spaceName);
                             spaceNames.append(", ");
                             }
                         }
                      
                            // Same trimming as the asset list. With no space rows the substring
                            // throws, and value keeps the column value.
                            value=spaceNames.substring(0,spaceNames.length()-2);
                      }
                   catch(Exception e){
                       }
                  
               }
                
                 
                 
                 
                logger.log(java.util.logging.Level.FINE,"value of "+fd.getName()+" is "+value);
                // The display value is overwritten only for non-null values. The map still
                // receives null, keyed by the form name.
                fd.setValue(value);
                if(value!=null){
                    fd.setDisplayValue(value.toString());
                }
                fieldValues.put(fd.getFormName() , value );
            }catch(Exception se) {
                    // A failure on one field is logged and the loop moves on to the next. That
                    // field then gets no entry in the returned map.
                    logger.log(Level.SEVERE,"setWorkOrderValuesForArc: Exception setting value ["+value+"] for field:"+fieldName+" from table:"+tableName+" and column:"+columnName,se);
                }
            }
        logger.log(java.util.logging.Level.FINE,"setWorkOrderValues >> FieldDetails : {0}", fieldValues);
    return fieldValues;    
    }
    
    /**
     * Appends the archive table and column for a standard field to the caller's buffers. An
     * unknown name leaves both buffers empty and only logs a warning.
     */
    protected void setArcTableColumn(StringBuffer tableName,StringBuffer columnName,String fieldName) throws Exception{      
       // Group and queue both read QUEUENAME, and technician and owner both read OWNERID.
       if("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("QUEUENAME");
       }
       else if("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("OWNERID");
       } else if("RESOLUTION".equals(fieldName)){
           tableName.append("Arc_RequestResolution");
           columnName.append("RESOLUTION");
       }else if("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName))
       {
           tableName.append("Arc_WorkOrder");
           columnName.append("REQUESTERID");
       }
       else if ("TEMPLATEID".equals(fieldName))
       {
           tableName.append("Arc_WorkOrder");
           columnName.append(fieldName);
       }
       else if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName) ){          
           tableName.append("Arc_WorkOrder");
           columnName.append(fieldName);
       }
       else if ("RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) ||
            "TIMESPENTONREQ".equals(fieldName) || "IMPACTDETAILS".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append(fieldName);
       }
       else if("MODEID".equals(fieldName) ||"SITEID".equals(fieldName) ||"CATEGORYID".equals(fieldName) ||"SUBCATEGORYID".equals(fieldName) ||"ITEMID".equals(fieldName) 
                || "LEVELID".equals(fieldName) ||"STATUSID".equals(fieldName) ||"PRIORITYID".equals(fieldName) ||"URGENCYID".equals(fieldName) || "IMPACTID".equals(fieldName)
                || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName)||"CLOSURECODEID".equals(fieldName) ||"CLOSURECOMMENTS".equals(fieldName) || "SERVICEID".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            // Every "ID" in the name is replaced, for example SUBCATEGORYID becomes
            // SUBCATEGORYNAME and SLAID becomes SLANAME. CLOSURECOMMENTS has no "ID" and is used
            // unchanged.
            String newColumnName = fieldName.replace("ID", "NAME");
            columnName.append(newColumnName);
        }
       else if("SERVICE".equals(fieldName)){
       tableName.append("Arc_WorkOrder");
            columnName.append("SERVICENAME");
       }
       else if("REQUESTTYPEID".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("REQUESTTYPE");
       }else if("FR_DUETIME".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append(fieldName);
       }
       else if("EMAILCC".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("EMAIL_CC");
       }
       else if("EDITORID".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("EDITORID");
       }
       else if("LAST_TECH_UPDATE".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("LAST_TECH_UPDATE");
       }
       else if("HASPROJECT".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("HASPROJECT");
       }
       else {
           logger.log(Level.WARNING,"No column found for  Field "+fieldName);
       }      
    }    
     /**
      * Returns null for a null or empty id, for a non-numeric id (the parse error is caught and
      * logged), or when no WorkOrder row matches.
      */
     public Long getTemplateForWorkOrder(String woID)
    {
        try
        {
            Long templateID = null;
            if (woID == null || woID.equals(""))
            {
                return null;
            }
            Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(Long.parseLong(woID)), 0);
            DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", woCrit);
            if (woDO.isEmpty())
            {
                return null;
            }
            Row woRow = woDO.getRow("WorkOrder");
            templateID = (Long) woRow.get("TEMPLATEID");
            return templateID;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while fetching templateid for WorkorderID: " + woID + " is",ex);
            return null;
        }
    }
     public DataObject getCustomizerDataForTemplate(String templateName) throws Exception
    {
       DataObject fcDO = null;
       ArrayList arr = new ArrayList(1);
       arr.add("Form_Customizer");
       // The cache key is per template name. A null name throws before any lookup.
       String cacheName = "FORM_CUSTOMIZER_DETAILS_" +templateName.toString();
         logger.log(java.util.logging.Level.FINE,"getting templateFieldDetails from cache " + cacheName);
       fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName,arr,false);
       // An empty cached result is treated as a miss and read again from Form_Customizer.
       if(fcDO == null || fcDO.isEmpty())
       {
           Criteria fccr = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String("WorkOrder_"+templateName),0,false);
           logger.log(java.util.logging.Level.FINE, "crit {0}", fccr);
           fcDO = DataAccessUtil.getInstance().get("Form_Customizer", fccr);
       }
       // The result is added back to the cache on every call, including cache hits and empty
       // results.
       CacheManager.getCacheRepository().addToCache(cacheName,fcDO,arr);
       return  fcDO;
    }
    public boolean isSwInstallEnabled(Long templateId) throws Exception
    {
     boolean isEnabled = false;
     ArrayList tableNames = new ArrayList();
     tableNames.add("TemplateActions");
     // The whole TemplateActions table is cached under one key, shared with isRunScriptEnabled,
     // and each lookup filters it in memory.
     DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
     if(daob==null)
     {
        SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));        
        sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
        daob=DataAccessUtil.getInstance().get(sql);
        CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
     }
     Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"), templateId, 0);
     installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Software Install",0));
     // Enabled means a row exists for this template with the "Software Install" action name.
     Row installRow = daob.getRow("TemplateActions",installCrit);
     if(installRow!=null)
         {
             isEnabled = true;
         }
     return isEnabled;
    }
    public boolean isRunScriptEnabled(Long templateId) throws Exception
    {
     boolean isEnabled = false;
     ArrayList tableNames = new ArrayList();
     tableNames.add("TemplateActions");
     DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
     if(daob==null)
     {
        SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));        
        sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
        daob=DataAccessUtil.getInstance().get(sql);
        CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
     }
     Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"), templateId, 0);
     installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Run Script",0));
     // Enabled means a row exists for this template with the "Run Script" action name.
     Row installRow = daob.getRow("TemplateActions",installCrit);
     if(installRow!=null)
         {
             isEnabled = true;
         }
     return isEnabled;
    }
    /**
     * This method returns all the templates in RequestTemplate_List.
     * @return Entire Template list
     */
    public DataObject getRequestTemplateListDO() throws Exception {
        // Template id, name, parent service and catalog flag for all templates are cached together
        // under one key. getParentService resolves against this list.
        Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
       DataObject stdo=null;
        if(cacheObj != null){
           stdo=(DataObject)cacheObj;
        }else{
       
      SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
      sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
      sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
      sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
      sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"));
       stdo = DataAccessUtil.getInstance().get(sqlimpl);
            ArrayList tNames = new ArrayList(2);
            tNames.add("RequestTemplate_List"); 
            SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE", stdo,tNames);
        }
    return stdo;
    }
    public Long getParentService(Object templateNameOrID) throws Exception{        
        // Null or blank input is rejected before any lookup.
        if ((templateNameOrID == null) || "".equals(templateNameOrID.toString())) {
            throw new Exception("Invalid template ID or Name - " + templateNameOrID);
        }
        Long serviceID = null;
        String templateName = null;
        Long templateID = null;
        Criteria templateCrit = null;

        // A value that parses as a long is always treated as an ID, so a purely numeric template
        // name is looked up as an ID.
        try {
            //getting template ID
            templateID = new Long(Long.parseLong(templateNameOrID.toString()));
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, 0);
        } catch (NumberFormatException nfe) {
             //getting template name
            templateName = templateNameOrID.toString();
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 0);
        }
        DataObject stdo =getRequestTemplateListDO();
        if (stdo.containsTable("RequestTemplate_List")) {
            Row r = stdo.getRow("RequestTemplate_List",templateCrit);
            serviceID = (Long) r.get("PARENT_SERVICE");
            String serviceName = (String) r.get("TEMPLATENAME");
            Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
         // A catalog template must have a parent service. A non-catalog template may return a null
         // service.
         if (isCatalogTemplate&&serviceID==null) {
            throw new Exception("No Parent service for this template  " + serviceName + ":" + templateID);
        }
            
          return serviceID;
        }  else {
            throw new Exception("No Template Entry found for this ID/Name: " + templateNameOrID);
        }
      
    }
}
