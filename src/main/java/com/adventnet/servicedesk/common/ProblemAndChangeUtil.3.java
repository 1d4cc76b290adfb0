package com.adventnet.servicedesk.common;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

/**
 * Builds localized history views for problem and change records from their history and
 * history-diff tables.
 */
public class ProblemAndChangeUtil {
	
	private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
	
  /**
   * Returns one entry per history row, each a two-item list: a map with USER_NAME, USER_ID, DATE,
   * OPERATION and DESCRIPTION, then a list of per-column rows. A per-column row is usually the
   * label, the previous display value and the current display value, with the raw column name
   * always appended last. The problemID must parse as a Long, or a NumberFormatException ends the
   * whole call.
   */
  public ArrayList getHistory(String problemID, String module, HttpServletRequest request, Long userID)
      throws Exception {
    String tableName = "Problem";
    String historyTable = "ProblemHistory";
    String diffTable = "ProblemHistoryDiff";
    String colName = "PROBLEMID";
    // Only the exact value "Change" switches to the change tables. Any other module value reads
    // the problem tables.
    if ("Change".equals(module)) {
      tableName = "ChangeDetails";
      historyTable = "ChangeHistory";
      diffTable = "ChangeHistoryDiff";
      colName = "CHANGEID";
    }
    SDResourceBundle bnd = new SDResourceBundle(request);
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
    sql.addSelectColumn(Column.getColumn(tableName, "*"));
    // The diff rows read below are filtered from this same DataObject, so both the history table
    // and the diff table must be part of this one query.
    addHistoryToSQL(sql, tableName, historyTable, colName);
    addHistoryDiffToSQL(sql, historyTable, diffTable, "HISTORYID");
    sql.setCriteria(new Criteria(Column.getColumn(tableName, colName), new Long(problemID), 0));
    // Change history is ordered by operation time and problem history by history id. Any other
    // module gets no ordering.
    if ("Change".equals(module)) {
      SortColumn sc = new SortColumn(Column.getColumn("ChangeHistory", "OPERATIONTIME"), true);
      sql.addSortColumn(sc);
    }
    else if ("Problem".equals(module)) {
      SortColumn sc = new SortColumn(Column.getColumn("ProblemHistory", "HISTORYID"), true);
      sql.addSortColumn(sc);
    }
    DataObject dataObject = DataAccessUtil.getInstance().get(sql);
    HashMap udfValues = getUDFFieldNames(module);
    Hashtable priorities = WorkOrderUtil.getInstance().priorityDefinition(null, true);
    Hashtable stages = SDUtil.stageDefinition(null, true);
    Hashtable status = WorkOrderUtil.getInstance().statusDefinition(null, true);
    Hashtable newStages = new Hashtable();
    Map cmcocrMap = new HashMap();
    if("Change".equals(module)) {
    	// For Change, the status lookup is replaced with change status definitions, so STATUSID
    	// and WFSTATUSID resolve against those. The newStages and cmcocrMap lookups are filled
    	// only here, so for Problem newStages stays empty and stage-id lookups against it give
    	// null.
    	newStages = new Hashtable<>(ChangeAdminUtil.getInstance().getAllStageDefinition());
    	status = new Hashtable<>(ChangeAdminUtil.getInstance().getAllStatusDefinition());
    	cmcocrMap = ChangeManagementUtil.getInstance().getCMCOCRDisplayNames();
    }
    Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
    HdServiceDeskUtil.getInstance().getAllUser();
    Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition(null, true);
    Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition(null, true);
    Hashtable items = WorkOrderUtil.getInstance().itemDefinition(null, true);
    ReadOnlyMap changeTypes = ChangeAdminUtil.getInstance().getAllChangeTypeDefinition();
    Hashtable techNames = HdServiceDeskUtil.getInstance().getAllUser(true);
  
    Hashtable impacts = SDUtil.impactDefinition(null, true);
    Hashtable services = SDUtil.serviceDefinition(null, true);
    
    Hashtable queue = QueueUtil.getInstance().getAllQueues();
    HashMap sites = (HashMap)ServiceDeskUtil.getInstance().getAllSite();
    ReadOnlyMap risks = ChangeAdminUtil.getInstance().getAllRiskDetails();
    
    HashMap roleids=ChangeAdminUtil.getInstance().getAllChangeRoles(true);
        ReadOnlyMap<Long, String> reasons = ChangeAdminUtil.getInstance().getAllReasonForChangeDetails();
        
    ArrayList list = new ArrayList();    
    // With no history rows the list stays empty. For Change, the CAB history is still appended.
    if (dataObject.containsTable(historyTable)) {
      Iterator hist = dataObject.getRows(historyTable);
      while (hist.hasNext()) {
        ArrayList mainList = new ArrayList();
        HashMap histDetails = new HashMap();
        Row curRow = (Row) hist.next();
        histDetails.put("USER_NAME", SDUtil.getUserName((Long) curRow.get("OPERATIONOWNERID"), " "));
        histDetails.put("USER_ID", curRow.get("OPERATIONOWNERID"));
        histDetails.put("DATE", (Long)curRow.get("OPERATIONTIME"));
        new Date(((Long)curRow.get("OPERATIONTIME")).longValue());
        histDetails.put("OPERATION", curRow.get("OPERATION"));
        // For these four workflow operations, DESCRIPTION must be JSON object text. Otherwise the
        // JSONObject constructor throws and no history is returned.
        if("WORKFLOW_APPLIED_CUSTOM_TRIGGER".equalsIgnoreCase(curRow.getString("OPERATION"))||"WORKFLOW_E_MAIL_NOTIFICATION".equalsIgnoreCase(curRow.getString("OPERATION"))||"WORKFLOW_EXTERNAL_ACTION".equalsIgnoreCase(curRow.getString("OPERATION"))||"WORKFLOW_SMS_NOTIFICATION".equalsIgnoreCase(curRow.getString("OPERATION")))
        {
        JSONObject operation_description = new JSONObject(curRow.getString("DESCRIPTION"));
         histDetails.put("DESCRIPTION", operation_description);
       }
        else{
        histDetails.put("DESCRIPTION", curRow.get("DESCRIPTION"));
        }
        // OPERATION must not be null for an entry that has diff rows, because it is read with
        // contains() below.
        String operation = (String) curRow.get("OPERATION");
        ArrayList histDiffDetails = new ArrayList();
        // This criteria is also combined with a column name below, to read a specific row that
        // belongs to the same history entry.
        Criteria crit = new Criteria(Column.getColumn(diffTable, "HISTORYID"), curRow.get("HISTORYID"), 0);
        Iterator diff = dataObject.getRows(diffTable, crit);
        // This map translates API-style udf names into the aliases used by the checks below. A udf
        // name without a mapping is kept as it is.
        Map<String, String> udfAPIToDBMap = ChangeTemplateODAPIUtil.getInstance().getCTUDFAPIToAliasMap("ApiToDb",false);
        while (diff.hasNext()) {
          Row diffRow = (Row) diff.next();
          ArrayList diffDetails = new ArrayList();
          // The match is a case-sensitive contains(), so every diff row of an approval level
          // operation starts with the CURRENT_VALUE of that entry's "name" row. The entry must
          // carry a "name" row, since the result of getRow is dereferenced directly.
          if (operation.contains("approval_level")) {
            diffDetails.add(dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "name", 0))).get("CURRENT_VALUE"));
          }
          
          String columnName = (String) diffRow.get("COLUMNNAME");
          
          if(columnName.startsWith("udf")) {
        	  // Only names starting with lowercase "udf" are translated. Names starting with
        	  // "UDF_" are left as they are.
        	  columnName = udfAPIToDBMap.get(columnName)==null ? columnName : udfAPIToDBMap.get(columnName);
          }
          
          // A stored literal "NULL" and a real null both become "", so the branches below only
          // need to test for "".
          String prev=(String)diffRow.get("PREV_VALUE");
          if("NULL".equals(prev) || prev==null){
           prev="";
                  }
          String curr=(String)diffRow.get("CURRENT_VALUE");
          if("NULL".equals(curr) || curr==null){
            curr="";
                   }
          
          if("CATEGORYID".equals(columnName)){
            diffDetails.add(bnd.getString("sdp.requests.common.category"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)categories.get(new Long(prev)));
            }
            if(curr.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)categories.get(new Long(curr)));
            }
          }
          if ("STAGEID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.problem.status"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)stages.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
          diffDetails.add((String)stages.get(new Long(curr)));
            }
          }
          if ("STATUSID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.problem.status"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)status.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else {
              diffDetails.add((String)status.get(new Long(curr)));
            }
          }
          if ("WFSTAGEID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.admin.change.stage"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)newStages.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else {
              diffDetails.add((String)newStages.get(new Long(curr)));
            }
          }
          if ("SERVICEID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.itil.common.serviceaffected"));
            if(prev.equals("")){
              diffDetails.add("");
            }else{
            diffDetails.add((String)services.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(""); 
            }else {
              diffDetails.add((String)services.get(new Long(curr)));
            }
          }
          if ("ASSETID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.header.asset")); 
            if(prev.equals("") || prev.equals("NULL")){
                 diffDetails.add(""); 
             }else{
                 diffDetails.add(AssetUtil.getInstance().getAssetName(new Long(prev)));
                 prev = AssetUtil.getInstance().getAssetName(new Long(prev));
             }
             if(curr.equals("") || curr.equals("NULL")){
                 diffDetails.add(""); 
             }else {
                 diffDetails.add(AssetUtil.getInstance().getAssetName(new Long(curr)));
                 curr = AssetUtil.getInstance().getAssetName(new Long(curr));
             }
           }
          
          if ("CIID".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.header.asset")); 
              // For a CI, the literal "NONE" is shown instead of the localized none label.
              if (prev.equals("NONE") || prev.equals("") ) {
                  diffDetails.add("NONE"); 
              } else {
                diffDetails.add(CMDBUtil.getInstance().getCINameToDisplay(Long.valueOf(Long.parseLong(prev))));
                prev = CMDBUtil.getInstance().getCINameToDisplay(Long.parseLong(prev));
              }
              if (curr.equals("NONE") || curr.equals("")) {
                  diffDetails.add("NONE");
              } else {
                  diffDetails.add(CMDBUtil.getInstance().getCINameToDisplay(Long.valueOf(Long.parseLong(curr))));
                  curr = CMDBUtil.getInstance().getCINameToDisplay(Long.parseLong(curr));
              }
            }

           
          if ("CHANGETYPEID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.itil.common.changetype"));
           if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
          diffDetails.add((String)changeTypes.get(new Long(prev)));
            }
           if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
              diffDetails.add((String)changeTypes.get(new Long(curr)));
            }
         }
         if ("IMPACTID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.problem.impact"));
            if(prev.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
              }else{
              diffDetails.add(impacts.get(new Long(prev)));
              }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
              }else{
            diffDetails.add(impacts.get(new Long(curr)));
              }
          }
          else if ("SUBCATEGORYID".equals(columnName)) {
          diffDetails.add(bnd.getString("sdp.common.subcategory"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(subcategories.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
              diffDetails.add(subcategories.get(new Long(curr)));
            }
          }
          else if ("ITEMID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.common.item"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(items.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
            diffDetails.add(items.get(new Long(curr)));
            }
          }
          else if ("WFSTATUSID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.itil.common.status"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(status.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
            diffDetails.add(status.get(new Long(curr)));
            }
          }
          else if ("PRIORITYID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.requests.common.priority"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(priorities.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{            
            diffDetails.add(priorities.get(new Long(curr)));
            }
          }
          else if ("URGENCYID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.itil.common.urgency"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(urgencies.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
            diffDetails.add(urgencies.get(new Long(curr)));
            }
          }
          else if ("Technician".equals(columnName) || "OWNERID".equals(columnName) || ("TECHNICIANID".equals(columnName)) || ("INITIATORID".equals(columnName)) || ("ORIGINATORID".equals(columnName)) || ("CHANGEMANAGERID".equals(columnName))) {
        	// The cmcocrMap is filled only for Change. For Problem it stays empty, so the bundle
        	// labels are always used.
        	if("INITIATORID".equals(columnName)){
        		if(module.equals("Change")){
        			
        			if(cmcocrMap.isEmpty()){
        				diffDetails.add(bnd.getString("sdp.change.rfc.changerequester"));
        			}
        			else{
        				diffDetails.add(cmcocrMap.get("INITIATOR"));
        			}
            	
              }else{
            diffDetails.add(bnd.getString("sdp.change.details.requestedby"));
              }
        	}else if("ORIGINATORID".equals(columnName)){
        		diffDetails.add(bnd.getString("sdp.itil.common.reportedby"));
        	}else if("CHANGEMANAGERID".equals(columnName)){
        		if(cmcocrMap.isEmpty()){
                	 diffDetails.add(bnd.getString("sdp.admin.changemanager"));
        		}
        		else{
        			diffDetails.add(cmcocrMap.get("CHANGEMANAGER"));
        		}
          	}
            else if(module.equals("Change") && ("TECHNICIANID".equals(columnName))){
                if(cmcocrMap.isEmpty()){
                	diffDetails.add(bnd.getString("sdp.change.rfc.changeowner"));
                }
                else{
                diffDetails.add(cmcocrMap.get("TECHNICIAN"));
                }
            }
            else{
             diffDetails.add(bnd.getString("sdp.requests.common.technician"));
        	}
            // Both "" and "None" are shown as unassigned.
            if(!prev.equals("") && !prev.equals("None")){
            diffDetails.add(techNames.get(new Long(prev)));
            }else{
                diffDetails.add(bnd.getString("sdp.common.unAssign"));
                }
            if(!curr.equals("") && !curr.equals("None")){
            diffDetails.add(techNames.get(new Long(curr)));
            }else{
                diffDetails.add(bnd.getString("sdp.common.unAssign"));
                }
          }
          else if(columnName.indexOf("ROLEID") !=-1){
                  
                  int ix = columnName.lastIndexOf("_");
                  Long id = new Long(columnName.substring(ix+1));
                  Boolean isSupportGroup = columnName.contains("ROLEID_GRP");
                  // A removal (previous set, current blank) gives [role, users, ""]. An addition
                  // (previous blank) gives [role, "", users]. When both are set, nothing is added
                  // before the column name.
                  if(!prev.equals("") && !prev.equals("None")){
                    if(curr.equals("") || curr.equals("None")){
                      diffDetails.add(roleids.get(id));
                        StringBuilder usersList= new StringBuilder();
                        StringTokenizer strTz = new StringTokenizer(prev, ",");
                            while(strTz.hasMoreTokens()){
                                String userId = strTz.nextToken();
                                if(userId!=null && !userId.trim().equals("")){
                                    Long userIDL = new Long(userId);
                                    if (userIDL.equals(UserAdminUtil.ALL_TECH_ID))
                                    	usersList.append("$" + bnd.getString("sdp.request.share.alltechs") + ",");
                                    else if (isSupportGroup)
                                    	usersList.append(queue.get(userIDL) +",");
                                    else
                                      usersList.append(techNames.get(userIDL) +",");
                                }
                              }
                    diffDetails.add(usersList.toString());
                    diffDetails.add("");
                    }
                }
                else {
                    diffDetails.add(roleids.get(id));
                    StringBuilder usersList= new StringBuilder();
                    StringTokenizer strTz = new StringTokenizer(curr, ",");
                        while(strTz.hasMoreTokens()){
                            String userId = strTz.nextToken();
                            if(userId!=null && !userId.trim().equals("")){
                            Long userIDL = new Long(userId);
                            if (userIDL.equals(UserAdminUtil.ALL_TECH_ID))
                            	usersList.append("$" + bnd.getString("sdp.request.share.alltechs") + ",");
                            else if (isSupportGroup)
                            	usersList.append(queue.get(userIDL) +",");
                            else
                              usersList.append(techNames.get(userIDL) +",");

                            }
                          }
                    diffDetails.add("");
                    diffDetails.add(usersList.toString());
                }
                  
            }else if("CAB_MEMBER".equals(columnName)){
            	// A blank previous value becomes a single-space placeholder so that the positions
            	// of the later values do not shift.
            	if(prev!=null && !"".equals(prev.trim())) {
            		diffDetails.add(techNames.get(Long.valueOf(prev)));
            	}
            	else {
            		diffDetails.add(" ");
            	}
                // For a reminder, the stored current value itself is shown rather than a looked-up
                // name. For every other operation, curr must parse as a user id.
                if(!"APPROVAL_REMINDER".equals(operation)){
            	diffDetails.add(techNames.get(new Long(curr)));
                }
            if("ADD".equals(operation)){
            		
            	diffDetails.add(bnd.getString("sdp.itil.propview.addedtoCAB"));			
            }else if("UPDATE".equals(operation)){
            	diffDetails.add(bnd.getString("sdp.change.history.send.for.approval"));
            }else if("APPROVAL_REMINDER".equals(operation)){
            	try {
            		diffDetails.add(curr);
            		diffDetails.add(bnd.getString("sdp.change.approval.reminder.history"));
            	}catch(Exception e) {
            		logger.log(java.util.logging.Level.INFO, "Exception occured while showing approval reminder history {0}", e);
            	}
            }
            else{
            	diffDetails.add(bnd.getString("sdp.itil.propview.removedCAB"));
            }
          }
          else if(("REPORTEDTIME".equals(columnName)) || ("DUEBYTIME").equals(columnName) || ("SCHEDULEDSTARTTIME").equals(columnName) || ("SCHEDULEDENDTIME").equals(columnName) || ("CLOSEDTIME").equals(columnName)  || ("COMPLETEDTIME").equals(columnName) || ("CREATEDTIME").equals(columnName) || columnName.indexOf("UDF_DATE") >= 0 || ("DT_STARTTIME").equals(columnName) || ("DT_ENDTIME").equals(columnName) || ("CHANGE_REVIEW_DATE").equals(columnName) || columnName.equals("NEXT_REVIEW_ON")){
            if("REPORTEDTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.change.details.reporteddate"));
            }
            else if("DUEBYTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.change.details.duebydate"));
            }
            else if("SCHEDULEDSTARTTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.common.scheduledstarttime"));
            }
           else if("SCHEDULEDENDTIME".equals(columnName)) {
        	   diffDetails.add(bnd.getString("sdp.change.scheduledendtime"));
            }
            else if("CLOSEDTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.problem.details.closeddate"));
            }
            else if("COMPLETEDTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.change.completedtime"));
            }
            else if("CREATEDTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.change.createdtime"));
            } else if(columnName.equals("CHANGE_REVIEW_DATE") || columnName.equals("NEXT_REVIEW_ON")) {
            	diffDetails.add(bnd.getString("sdp.change.review.edit.nextschedule.forhistory"));
            }else if("DT_STARTTIME".equals(columnName)) {
            	if(curRow.get("DESCRIPTION")!= null && !"".equals(curRow.get("DESCRIPTION"))){
            		diffDetails.add(bnd.getString("sdp.changedetails.history.starttime.dt")+" \""+curRow.get("DESCRIPTION").toString() + "\" ");
            	}else{
            		diffDetails.add(bnd.getString("sdp.admin.operatinghours.workingtime.starttime"));
            	}
            }else if("DT_ENDTIME".equals(columnName)) {
            	if(curRow.get("DESCRIPTION")!= null && !"".equals(curRow.get("DESCRIPTION"))){
            		diffDetails.add(bnd.getString("sdp.changedetails.history.endtime.dt")+" \""+curRow.get("DESCRIPTION").toString() + "\" ");
            	}else{
            		diffDetails.add(bnd.getString("sdp.admin.operatinghours.workingtime.endtime"));
            	}
            }else if(columnName.indexOf("UDF_DATE") >=0){
                diffDetails.add(udfValues.get(columnName));
                }
            else{diffDetails.add(columnName);}
            // Blank times become "0" so that new Long does not fail on an empty string.
            if(prev==null || prev.equals("")){
            prev="0";
            }
            if(curr==null ||curr.equals("")){
            curr="0";
            }
            // Change times are formatted for the userID argument. Problem times are formatted for
            // the user returned by HdServiceDeskUtil.getUserId(), with "N/A" passed as the third
            // argument.
            if ("Change".equalsIgnoreCase(module)) {
        	diffDetails.add(ChangeManagementUtil.getInstance().getTimeAsString(userID, new Long(prev)));
            diffDetails.add(ChangeManagementUtil.getInstance().getTimeAsString(userID, new Long(curr)));
            }else{
                diffDetails.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long(prev), "N/A"));
                diffDetails.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),new Long(curr), "N/A"));
            }
          }else if(columnName.indexOf("UDF_")>=0){
                if( udfValues.get(columnName) == null) {
                	// UDFs without a known field name are left out of the history
                	continue;
                }
                diffDetails.add(udfValues.get(columnName));
                // This branch reads the stored PREV_VALUE and CURRENT_VALUE again, not the
                // normalized prev and curr, so only null or "" fall back to the none label.
                String value =(String)diffRow.get("PREV_VALUE");
                if(value!=null && !value.equals("")){
                    diffDetails.add(value);
                }else{
                    diffDetails.add(bnd.getString("sdp.common.none"));
                }
                value =(String)diffRow.get("CURRENT_VALUE");
                if(value!=null && !value.equals("")){
                    diffDetails.add(diffRow.get("CURRENT_VALUE"));
                }else {
                    diffDetails.add(bnd.getString("sdp.common.none"));
                }
           }else if("SITEID".equals(columnName)){
              diffDetails.add(bnd.getString("sdp.requests.common.site"));
              // A site id of "0" is treated the same as no site.
              if(prev!=null && !prev.equals("") && !prev.equals("0")){
                  diffDetails.add((String)sites.get(new Long(prev)));
              }else {
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
              if(curr!=null && !curr.equals("") && !curr.equals("0")){
                  diffDetails.add((String)sites.get(new Long(curr)));
            }else {
                diffDetails.add(bnd.getString("sdp.common.none"));
            }
          }else if("GROUPID".equals(columnName) || ("QUEUEID".equals(columnName.trim()))){
            diffDetails.add(bnd.getString("sdp.common.queue"));
            if(prev!=null && !prev.equals("")){
                  diffDetails.add((String)queue.get(new Long(prev)));
              }else{
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
              if(curr!=null && !curr.equals("")){
                  diffDetails.add((String)queue.get(new Long(curr)));
              }else{
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
          }else if("RISKID".equals(columnName)) {
          diffDetails.add(bnd.getString("sdp.admin.change.risk"));
          if(prev.equals("")){
        diffDetails.add(bnd.getString("sdp.common.none"));
              }else {
        diffDetails.add((String)risks.get(new Long(prev)));
              }
          if(curr.equals("")){
        diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
        diffDetails.add((String)risks.get(new Long(curr)));
        }
        }else if("REASONFORCHANGEID".equals(columnName)) {
          diffDetails.add(bnd.getString("sdp.change.changedetails.reasonforchange"));
          if(prev.equals("")){
        diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
        diffDetails.add((String)reasons.get(new Long(prev)));
            }
          if(curr.equals("")){
        diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
        diffDetails.add((String)reasons.get(new Long(curr)));
            }
        } else if ("ISEMERGENCY".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.change.rfc.emergency"));
              if(prev.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
              diffDetails.add(prev);
                  }
              if(curr.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
            diffDetails.add(curr);
                }
        } else if ("ISRETROSPECTIVE".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.change.rfc.retrospective"));
              if(prev.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
              diffDetails.add(prev);
                  }
              if(curr.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
            diffDetails.add(curr);
                }
        } else if ("WFID".equals(columnName)) {
              ChangeWFConfigUtil cwfUtil = ChangeWFConfigUtil.getInstance();
              diffDetails.add(bnd.getString("sdp.changeform.choose.workflow"));
              if(prev.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
                      diffDetails.add(cwfUtil.getWorkflowName(prev));
                  }
              if(curr.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
                      diffDetails.add(cwfUtil.getWorkflowName(curr));
                }
        } else if ("TEMPLATEID".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.changeform.choose.template"));
              if(prev.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
                      diffDetails.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(prev)));
                  }
              if(curr.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
                      diffDetails.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(curr)));
                }
        } else if ("PROJECTID".equals(columnName)){
              // The current value takes precedence. For curr "42" the row is [null, null, 42].
              // When only prev is set, for example "7", the row is [null, 7, null]. A non-numeric
              // value is logged at FINE and the row keeps only the values added before the
              // failure.
              Long prevL;
              Long currL;
              diffDetails.add(null);
              if(!curr.equals("")){
                  try {
                      diffDetails.add(null);
                currL = new Long(curr);
                diffDetails.add(currL);
                  }catch (Exception e) {
                      logger.log(Level.FINE," : Exception in converting long value of the string PROJECTID: "+curr);  
                }
              }
              else if(!prev.equals("")){
                  try{
                prevL = new Long(prev);
                diffDetails.add(prevL);
                diffDetails.add(null);
                  }
                  catch (Exception e) {
                logger.log(Level.FINE," : Exception in converting long value of the string PROJECTID: "+prev); 
                }
              }
          }else if (columnName.startsWith("ATT_Change_")) {
              // The third underscore-separated token picks the label, so "ATT_Change_ROLLOUTPLAN"
              // selects "ROLLOUTPLAN". The previous value is always shown as none.
              String subModule = columnName.split("_")[2];
              if(subModule.equals("IMPACTDESC")) {
                  diffDetails.add(bnd.getString("sdp.problem.impactanalysis"));
              } else if (subModule.equals("ROLLOUTPLAN") || subModule.equals("sdp.change.rollout")) {
                  diffDetails.add(bnd.getString("sdp.change.rollout"));
              } else if (subModule.equals("BACKOUTPLAN") || subModule.equals("sdp.change.backout")) {
                  diffDetails.add(bnd.getString("sdp.change.backout"));
              } else if (subModule.equals("CHECKLIST") || subModule.equals("sdp.change.checklist")) {
                  diffDetails.add(bnd.getString("sdp.change.checklist"));
              } else if (subModule.equals("REVIEW") || subModule.equals("sdp.change.review")) {
                  diffDetails.add(bnd.getString("sdp.change.review"));
              } else {
                  diffDetails.add(bnd.getString("sdp.home.dashboard.change"));
              }
              diffDetails.add(bnd.getString("sdp.common.none"));
              diffDetails.add(curr);
          } else if (columnName != null && columnName.startsWith("SLA_ESC_NOTIF_")) {
              diffDetails.add(" ");
              diffDetails.add(" ");
              diffDetails.add(techNames.get(new Long(curr)));
          } else if (operation.contains("worklog")) {
		  // In the field vector used here, index 0 holds data types and index 1 holds column
		  // names, matched by position. Decimal fields are reformatted, date-time attributes are
		  // turned from epoch values into display time, and a numeric Technicianid becomes a user
		  // name.
		  Vector worklogUDF = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));
		  String worklogDataType = null;
		  if(!worklogUDF.isEmpty()) {
			  Vector columnNameVector = (Vector) worklogUDF.get(1);
			  Vector dataTypevector = (Vector) worklogUDF.get(0);
				  int index = columnNameVector.indexOf(columnName);
				  if (index >= 0) {
					  worklogDataType = dataTypevector.get(index).toString();
				  }
			}
		  if(prev!=null && worklogDataType!=null && worklogDataType.contains("Decimal")){
			  prev = CommonUtil.getDoubleAsString(Double.parseDouble(prev));
		  } else if (prev != null && WorkLogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
			  prev = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(prev.toString()));			  
		  }
		  else if(columnName.equals("Technicianid") && NumberUtils.isNumber(prev)){
			  prev = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(prev));
		  }
		  if(curr!=null && worklogDataType!=null && worklogDataType.contains("Decimal")){
			  curr = CommonUtil.getDoubleAsString(Double.parseDouble(curr));
		  } else if (curr != null && WorkLogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
			  curr = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(curr.toString()));			  
		  }
		  else if(columnName.equals("Technicianid") && NumberUtils.isNumber(curr)){
			  curr = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(curr));
		  }
          diffDetails.add(columnName);
          if(prev!=null && !prev.equals("")) {
        	  diffDetails.add(prev);
          } else{
        	  diffDetails.add("-");
          }
          if(curr!=null && !curr.equals("")) {
        	  diffDetails.add(curr);
          } else {
        	  diffDetails.add("-");
          }
      } else if (operation.equalsIgnoreCase("change_approval_level_add")) {
    	  Long StageId = Long.parseLong((String) dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "StageID", 0))).get("CURRENT_VALUE"));
          diffDetails.add(dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "level", 0))).get("CURRENT_VALUE"));
          diffDetails.add(newStages.get(StageId));
          // the remaining rows of this history entry are skipped
          while(diff.hasNext()) {
        	  diff.next();
          }
          diffDetails.add(" ");
      } else if (operation.equalsIgnoreCase("change_approval_level_edit")) {
    	  if(columnName.equalsIgnoreCase("id")) {
    		  continue;
    	  }
    	  if(prev==null) {
    		  continue;
    	  }
    	  diffDetails.add(prev);
          diffDetails.add(curr);
      } else if (operation.equalsIgnoreCase("change_approval_level_delete")) {
    	  
          // Of all the rows in a level delete, only the StageID row is shown, as the stage name.
          // Every other column is skipped.
          if(columnName.equalsIgnoreCase("StageID")) {
        	  diffDetails.add(newStages.get(Long.valueOf(Long.parseLong(curr))));
        	  diffDetails.add(" ");
          }
          else {
        	  continue;
          }
      } else if (operation.equalsIgnoreCase("approval_add") ||
                 operation.equalsIgnoreCase("approval_delete")) {
          diffDetails.add(" ");
          Long approver = Long.parseLong((String) dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "approver", 0))).get("CURRENT_VALUE"));
          Long StageId = Long.parseLong((String) dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "StageID", 0))).get("CURRENT_VALUE"));
          diffDetails.add(techNames.get(approver));
          diffDetails.add(dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "level_name", 0))).get("CURRENT_VALUE"));
		  diffDetails.add(newStages.get(StageId));
		  // the remaining rows of this history entry are skipped
		  while(diff.hasNext()) {
	    	  diff.next();
	     }
      } else {
          if(columnName.equals("TITLE")) {
              diffDetails.add(bnd.getString("sdp.common.title"));
          } else if(columnName.equals("DESCRIPTION") || columnName.equals("FULL_DESCRIPTION")) {
              diffDetails.add(bnd.getString("sdp.common.description"));
          } else if(columnName.equals("RESOLUTION")) {
              diffDetails.add(bnd.getString("sdp.change.resolutiontab"));
          } else if(columnName.equals("IMPACT") || columnName.equals("impact_details")) {
              diffDetails.add(bnd.getString("sdp.problem.impactanalysis"));
          } else if(columnName.equals("ROOTCAUSE") || columnName.equals("root_cause")) {
              diffDetails.add(bnd.getString("sdp.problem.rootcause"));
          } else if(columnName.equals("SYMPTOM") || columnName.equals("symptoms")) {
              diffDetails.add(bnd.getString("sdp.problem.symptoms"));
          } else if(columnName.equals("WORKAROUND")) {
              diffDetails.add(bnd.getString("sdp.problem.workaround"));
          } else if(columnName.equalsIgnoreCase("ROLLOUTPLAN") || columnName.equals("sdp.change.rollout")) {
              diffDetails.add(bnd.getString("sdp.change.rollout"));
          } else if(columnName.equalsIgnoreCase("BACKOUTPLAN") || columnName.equals("sdp.change.backout")) {
              diffDetails.add(bnd.getString("sdp.change.backout"));
          } else if(columnName.equalsIgnoreCase("CHECKLIST") || columnName.equals("sdp.change.checklist")) {
              diffDetails.add(bnd.getString("sdp.change.checklist"));
          } else if(columnName.equalsIgnoreCase("REVIEW") || columnName.equals("sdp.change.review")) {
              diffDetails.add(bnd.getString("sdp.change.review"));
          } else if (columnName.equals("Note")) {
        	  diffDetails.add(bnd.getString("sdp.common.note"));
          } else if ("DT_DESC_DEL".equals(columnName)) {
              if("DELETE".equals(operation)){
                  diffDetails.add(bnd.getString("sdp.changedetails.history.removed.dt"));
              }
          } else if (columnName.equals("DT_DESC")) {
              if(curRow.get("DESCRIPTION")!= null && !"".equals(curRow.get("DESCRIPTION"))){
                  diffDetails.add(bnd.getString("sdp.change.downtime")+' '+"\""+curRow.get("DESCRIPTION").toString() + "\" ");
              }else{
                  diffDetails.add(bnd.getString("sdp.change.downtime"));
              }
          } else if ("SLAID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.change.sla.title"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
        diffDetails.add(ChangeSLAUtil.getInstance().getName(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
          diffDetails.add(ChangeSLAUtil.getInstance().getName(new Long(curr)));
            }
          } else if ("ISOVERDUE".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.change.listview.slaoverdue"));

              if(prev!=null && !prev.equals("")) {
                  diffDetails.add(prev);
              }else{
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
              if(curr!=null && !curr.equals("")){
                  diffDetails.add(curr);
              }else {
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
          } else if ("Action".equals(columnName)) {
              diffDetails.add(bnd.getString("common.action"));
          } else if ("Result".equals(columnName)) {
              diffDetails.add(bnd.getString("common.result"));
          } else if ("Return operations result".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.task.history.trigger.returnoperation.status"));
          } else {
              diffDetails.add(columnName);
          }
          String value =(String)diffRow.get("PREV_VALUE");
          // Blank values are replaced by the none label, except for DELETEDTIME, which keeps its
          // stored value.
          if((value==null || value.equals("")) && !"DELETEDTIME".equals(columnName)){
              value = bnd.getString("sdp.common.none");
          }
          diffDetails.add(value);
          value = (String)diffRow.get("CURRENT_VALUE");
          if((value==null || value.equals("")) && !"DELETEDTIME".equals(columnName)){
        	  value = bnd.getString("sdp.common.none");
          }
          diffDetails.add(value);
        }
      // The raw column name goes last on every row that reaches here, including rows that have no
      // label, such as the DT_DESC_DEL case under a non-DELETE operation. Rows left by continue
      // are never added.
      diffDetails.add(columnName);
      histDiffDetails.add(diffDetails);
    }
        mainList.add(histDetails);
        mainList.add(histDiffDetails);
        list.add(mainList);
  }
}
      // The CAB history is appended after all other entries, so it is not part of the query's
      // ordering. The module must not be null here.
      if(module.equals("Change")) {
    	  addChangeCABHistory(list, problemID);
      }
    return list;
  }
}
