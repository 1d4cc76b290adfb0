package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {
    
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    private static WorkOrderUtil woUtil = null;
    
    /**
     * Returns a list of category objects, each holding TEMPLATES entries of VALUE (id) and TITLE
     * (name). An unknown module returns an empty list. Any exception, including a null module, is
     * logged and whatever was built so far is returned.
     */
    public JSONArray getAllTemplatesOfModule (String module, String templateid) {
        JSONArray templates = new JSONArray();
        try {
            if (module.equals("SERVICE") || module.equals("INCIDENT")) {
                boolean isCatalog = false;
                if (module.equals("SERVICE")) {
                     isCatalog = true;
                }
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                Long userId = sdUtil.getUserId();
                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, QueryConstants.EQUAL);

                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                // A non-numeric templateid throws here before anything is added, so the result is
                // an empty list.
                Long tempId = new Long(templateid);
                // Service templates are grouped under one category per active service. A service
                // with no live templates still gets a category with an empty TEMPLATES list.
                if(isCatalog) {
                    DataObject dob=ServiceCatalogUtil.getInstance().getActiveServicesDO();
                    Iterator rowIter = dob.getRows("ServiceDefinition");
                    while(rowIter.hasNext()){
                        Row serviceRow = (Row) rowIter.next();

                        Long serviceId = (Long) serviceRow.get("SERVICEID");
                        String serviceName = (String) serviceRow.get("NAME");
                        JSONArray serviceTemplates = new JSONArray();

                        Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
                        Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL);
                        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
                        serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);
                        Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List", serviceCategoryCrit);
                        
                        while (templateRowItr.hasNext()) {
                            Row templateRow = (Row) templateRowItr.next();
                            Long templateId = (Long) templateRow.get("TEMPLATEID");
                            String templateName = (String) templateRow.get("TEMPLATENAME");
                            // Templates named "Default Service Item" are never listed.
                            if(!templateName.equals("Default Service Item")){
                                serviceTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                            }
                        }
                        JSONObject serviceCategory = new JSONObject();
                        serviceCategory.put("CATEGORY",serviceName );
                        serviceCategory.put("TEMPLATES",serviceTemplates );
                        templates.put(serviceCategory);
                    }
                }
                else {
                    JSONArray incidentTemplates = new JSONArray();
                    Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
                    Criteria crt = crit.and(templateCriteria);
                    Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List", crt);
                    while (ruleFieldTemplates.hasNext()){
                        Row templateRow = (Row) ruleFieldTemplates.next();
                        Long templateId = (Long) templateRow.get("TEMPLATEID");
                        String templateName = (String) templateRow.get("TEMPLATENAME");
                        if(!templateName.equals("Default Service Item")){
                            incidentTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                        }
                    }
                    JSONObject templatesCategory = new JSONObject();
                    // Incident templates all go under one fixed category.
                    templatesCategory.put("CATEGORY","Incident Templates" );
                    templatesCategory.put("TEMPLATES",incidentTemplates );
                    templates.put(templatesCategory);
                }
            }
            else if(module.equals("CHANGE")) {
                Long tempId = new Long(templateid);
                JSONArray changeTemplates = new JSONArray();
                ReadOnlyMap<Long, String> changeTemplatesMap = ChangeTemplateUtil.getInstance().getAllTemplates();
                for (Object templateId: changeTemplatesMap.keySet()) {
                    // The template given by templateid is left out of the list of change
                    // templates.
                    if (!templateId.equals(tempId)) {
                            String templateName = (String) ((ReadOnlyMap) changeTemplatesMap).get(templateId);
                            changeTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                    }
                }
                // Change templates get no CATEGORY key, only TEMPLATES.
                JSONObject templatesCategory = new JSONObject();
                templatesCategory.put("TEMPLATES",changeTemplates );
                templates.put(templatesCategory);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting templates list  for  module :: {0}", module);
            e.printStackTrace();
        }
        return templates;
    }
    /**
     * Unlike getAllTemplatesOfModule, this returns one flat list of deleted templates with no
     * categories. CHANGE and unknown modules give an empty list.
     */
    public JSONArray getInactiveTemplatesOfModule (String module) {
        JSONArray inactiveTemplates = new JSONArray();
        try {
            if (module.equals("SERVICE") || module.equals("INCIDENT")) {
                boolean isCatalog = false;
                if (module.equals("SERVICE")) {
                     isCatalog = true;
                }
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                Long userId = sdUtil.getUserId();
                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, QueryConstants.EQUAL);

                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();                
                if(isCatalog) {
                    DataObject dob=ServiceCatalogUtil.getInstance().getActiveServicesDO();
                    Iterator rowIter = dob.getRows("ServiceDefinition");
                    while(rowIter.hasNext()){
                        Row serviceRow = (Row) rowIter.next();

                        Long serviceId = (Long) serviceRow.get("SERVICEID");
                        String serviceName = (String) serviceRow.get("NAME");
                        JSONArray serviceTemplates = new JSONArray();

                        Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
                        Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL);
                        // ISDELETED true selects the deleted templates, the reverse of the active
                        // listing.
                        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), true, QueryConstants.EQUAL);
                        serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);
                        Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List", serviceCategoryCrit);
                        
                        while (templateRowItr.hasNext()) {
                            Row templateRow = (Row) templateRowItr.next();
                            Long templateId = (Long) templateRow.get("TEMPLATEID");
                            String templateName = (String) templateRow.get("TEMPLATENAME");
                            if(!templateName.equals("Default Service Item")){
                                inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                            }
                        }
                    }
                }
                else {
                    Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), true, QueryConstants.EQUAL);
                    Criteria crt = crit.and(templateCriteria);
                    Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List", crt);
                    while (ruleFieldTemplates.hasNext()){
                        Row templateRow = (Row) ruleFieldTemplates.next();
                        Long templateId = (Long) templateRow.get("TEMPLATEID");
                        String templateName = (String) templateRow.get("TEMPLATENAME");
                        if(!templateName.equals("Default Service Item")){
                            inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting inactive templates list  for  module :: {0}", module);
            e.printStackTrace();
        }
        return inactiveTemplates;
    }
    /**
     * Returns the display label of the module with the template name and comments. For an unknown
     * module, the name and comment stay empty and the module is returned unchanged.
     */
    public JSONObject getSubModuleDetails (String module, Long templateId) {
        JSONObject templateDetails = new JSONObject();
        
        try {
            String templateName = "";
            String templateComment = "";
            if (module.equals("INCIDENT")) {
                // The module string is replaced with its display label here, so the catch below
                // logs the label, not the value passed in.
                module = "Request Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
                Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                templateName = (String) templateRow.get("TEMPLATENAME");
                templateComment = (String) templateRow.get("COMMENTS");
            }
            else if (module.equals("SERVICE")) {
                module = "Service Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
                Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                templateName = (String) templateRow.get("TEMPLATENAME");
                templateComment = (String) templateRow.get("COMMENTS");
            }
            else if (module.equals("CHANGE")) {
                module = "Change Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
                // Change templates are read from the cached template DataObject, not by a query.
                DataObject changeTpltDO = CMQueryUtil.getInstance().getChTpltDO();
                templateName = (String) changeTpltDO.getValue("ChangeTemplate", "NAME", moduleCriteria);
                templateComment = (String) changeTpltDO.getValue("ChangeTemplate", "COMMENTS", moduleCriteria);
            }
            templateDetails.put("module", module);
            templateDetails.put("templateName", templateName);
            templateDetails.put("templateComment", templateComment);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting sub module details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return templateDetails;
    }
    
    /**
     * Lays fields out in two columns: even positions fill the first column with tab indices 1, 3,
     * 5… and odd positions the second with 2, 4, 6…, and the second column is appended after the
     * first. Example: positions 0, 1, 2, 3 come back ordered 0, 2, 1, 3 with tab indices 1, 3, 2,
     * 4.
     */
    public ArrayList<FieldDetail> transformFieldsArray(ArrayList<FieldDetail> fields){
        
        ArrayList<FieldDetail> newFdList = new ArrayList();
        ArrayList<FieldDetail> evenArray = new ArrayList();
        
        int fieldsCnt = fields.size();
        Integer oddIndex = 1;
        Integer evenIndex = 2;
        Integer currentPosition = 0;
        for(int cnt=0; cnt < fieldsCnt; cnt++){
            FieldDetail fd = fields.get(cnt);
            try{
                String name = fd.getName();
                // CIID is kept only while the Assets module is enabled; every other field passes
                // this check.
                if(!"CIID".equals(name) || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                    Integer pos = fd.getPosition();
                    // Fields at position -1 are dropped from the result entirely.
                    if(pos != -1){
                        if(pos%2 == 0){
                            newFdList.add(fd);
                            fd.setTabIndex(oddIndex);
                            oddIndex = oddIndex + 2;
                        } else{
                            evenArray.add(fd);
                            fd.setTabIndex(evenIndex);
                            evenIndex = evenIndex+2;
                        }
                        // The running position continues after the last positioned field, so
                        // fields handled in the catch below get numbered after it.
                        currentPosition = pos + 1;
                    }
                } 
            } catch(Exception e){
                fd.setPosition(currentPosition);
                if(cnt%2 == 0 ){
                    newFdList.add(fd);
                    fd.setTabIndex(oddIndex);
                    oddIndex = oddIndex + 2;
                } else{
                    evenArray.add(fd);
                    fd.setTabIndex(evenIndex);
                    evenIndex = evenIndex+2;
                }
                currentPosition = currentPosition + 1;
            }            
        }
        if(!evenArray.isEmpty()){
            Iterator<FieldDetail> evenItr = evenArray.iterator();
            while(evenItr.hasNext()){
                newFdList.add(evenItr.next());
            }
        }
        return newFdList;
    }
    
    /**
     * Returns false if the name is already used in either the single-value or the multi-value
     * field table. Common fields must also be free in the service catalog, whose answer is
     * returned as is.
     */
    public boolean checkIncidentUDFNameAvailability(String udfName, Boolean isCommon, Boolean isAdd) throws Exception {
        if(checkIncidentUDFNameMatches(udfName,MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), false, isAdd)){
            return false;
        }
        if(checkIncidentUDFNameMatches(udfName, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), false, isAdd)){
            return false;
        }
        
        if(isCommon){
           return ServiceCatalogUtil.getInstance().checkUDFNameAvalability(udfName, "0" , true);
        }
        
        return true;
    }
    
    public boolean checkIncidentUDFNameMatches(String udfName, String tableName, Boolean isCommon, Boolean isAdd) throws Exception {
        // The IS_COMMON filter below is applied only when isCommon is true. Callers in this class
        // pass false, so all aliases in the table are searched.
        Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"),udfName,QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
        if (isCommon) {
            namePresent=namePresent.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"),true,QueryConstants.EQUAL));
        }
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
        logger.log(Level.FINE, "ColumnAliases udfRow "+udfRow);
        // When adding, any existing alias that matches case-insensitively is a clash. When not
        // adding, a single match is allowed, and only a second row with the same alias counts as a
        // clash.
        if(isAdd){
            if(udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName)){
                return true;
            }
        } else{
            int size = 0;
            Iterator udfRowIterator = udfDO.getRows("ColumnAliases", namePresent);
            while(udfRowIterator.hasNext()){
                size ++;
                udfRowIterator.next();
            }
            if(size > 1){
                return true;
            }
        }
        return false;
    }
    
    public void deleteFromTemplateGroupMapping(String queueName){
        try {
            DataObject queuesDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
            Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.EQUAL);
            Iterator queuesIterator = queuesDO.getRows("QueueDefinition", queueNameCrit);

            // Mappings are removed only when no queue with this name exists any more.
            if (!queuesIterator.hasNext()) {
                Criteria tempGrpMappingCrit = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                DataObject tempGrpMapDO = DataAccessUtil.getInstance().get("TemplateToGroupMapping",tempGrpMappingCrit);
                
                if ( tempGrpMapDO != null ) {
                    Iterator tempGrpMapRows = tempGrpMapDO.getRows("TemplateToGroupMapping");
                    // The template ids are collected before the delete, because
                    // updateHasGroupColumn afterwards checks which of them still have a mapping
                    // left.
                    ArrayList templateIds = new ArrayList();
                    while (tempGrpMapRows.hasNext()) {
                        Row tempGrpMapRow = (Row) tempGrpMapRows.next();
                        templateIds.add(tempGrpMapRow.get("TEMPLATEID")); 
                        }
                    Criteria deleteCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(deleteCriteria);
                    updateHasGroupColumn(templateIds);
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public JSONObject getRoleList() {
        JSONObject rolesList = new JSONObject();
        try {
            SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
            DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);
            if(dObject.containsTable("AaaRole")) {
                Iterator it = dObject.getRows("AaaRole");
                while(it.hasNext()){
                    Row roleRow = (Row) it.next();
                    // The role name serves as both key and value, so roles with the same name
                    // collapse into one entry.
                    String role_name = (String)roleRow.get("NAME");                    
                    rolesList.put(role_name, role_name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rolesList;
    }
    
    /**
     * Clears HAS_GROUP for each given template that no longer appears in TemplateToGroupMapping. A
     * null list does nothing.
     */
    public void updateHasGroupColumn(List templateIds) {
        try {
            if (templateIds != null) {
                int i;
                ArrayList tempIds = new ArrayList();
                SelectQuery tempGrpMapSQL = new SelectQueryImpl(Table.getTable("TemplateToGroupMapping"));
                tempGrpMapSQL.addSelectColumn(Column.getColumn("TemplateToGroupMapping", "*"));
                // All mappings are read once, and each id is then checked against this in-memory
                // copy instead of being queried separately.
                DataObject tempGrpMapDO = DataAccessUtil.getInstance().get(tempGrpMapSQL);
                for (i=0 ; i<templateIds.size(); i++) {
                    Criteria tempCrit = new Criteria(Column.getColumn("TemplateToGroupMapping", "TEMPLATEID"), templateIds.get(i), QueryConstants.EQUAL);
                    Iterator tempIdIterator = tempGrpMapDO.getRows("TemplateToGroupMapping", tempCrit);
                    if(!tempIdIterator.hasNext()){
                        tempIds.add(templateIds.get(i));
                    }
                }
                UpdateQuery hasGrpUpdateQry = new UpdateQueryImpl("RequestTemplate_List"); 
                Criteria templateIDCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempIds.toArray(), QueryConstants.IN);
                hasGrpUpdateQry.setCriteria(templateIDCrit);
                hasGrpUpdateQry.setUpdateColumn("HAS_GROUP", Boolean.FALSE);
                ResourcesUtil.getInstance().update(hasGrpUpdateQry);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public Hashtable getTemplatesHash(Long templateID,Boolean selectAll) throws Exception {
        
        List tableNames = new ArrayList();
        tableNames.add("RequestTemplate_List");
        tableNames.add("ServiceDefinition");
        // Active and all templates are cached under separate keys, so selectAll picks which map is
        // used.
        String key = selectAll ? "ALL_TEMPLATES" : "ACTIVE_TEMPLATES";
        Hashtable templateHash = (Hashtable) CacheUtil.getFromCache(key);
        if(templateHash==null) {
            // Double-checked: the cache is read again inside the lock so that only the first
            // waiting caller builds the map. The lock is on this instance, so it serializes only
            // callers that share it.
            synchronized(this) {
                templateHash = (Hashtable) CacheUtil.getFromCache(key);
                if(templateHash==null) {
                    DataObject templateDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(selectAll);
                    Iterator templateIter = templateDO.getRows("RequestTemplate_List");
                    templateHash = new Hashtable();
                    while(templateIter.hasNext()) {
                        Row row = (Row)templateIter.next();
                        templateHash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
                    }
                    // The map is registered against RequestTemplate_List and ServiceDefinition.
                    CacheUtil.addToCache(key, templateHash, tableNames);
                }
            }
        }
        // An id that is not in the cached map, such as one missing from the active list, is looked
        // up separately, and the map returned by getDeletedDefinition is used instead.
        if(templateID != null && templateHash.get(templateID)==null){
            templateHash = woUtil.getDeletedDefinition(templateHash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", templateID);
        }
        return templateHash;
    }
    public Long getRequestTemplateId(String name,Long currentTemplateId) throws Exception{
        // Looks the name up in the map of all templates, not only active ones, by reverse lookup
        // from name to id.
        return (Long) SDUtil.getInstance().getKeyForValueFromMap(getInstance().getTemplatesHash(currentTemplateId,true), name);
    }
    public JSONObject getRequestTemplateAsJSON(Long templateId,Boolean selectAll) throws Exception{
        JSONObject templateJSON =null;
        if(templateId != null){
            // No template id is passed, so only ids already in the cached map resolve; for any
            // other id, or a null id, this returns null.
            Hashtable templateHash = getTemplatesHash(null,selectAll);
            if(templateHash.containsKey(templateId)){
                templateJSON = new JSONObject()
                                .put("id",templateId.toString())
                                .put("name",templateHash.get(templateId));
            }
        }
        return templateJSON;
    }
}
