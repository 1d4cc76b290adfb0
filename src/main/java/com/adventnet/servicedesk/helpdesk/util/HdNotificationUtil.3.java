package com.adventnet.servicedesk.helpdesk.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Helpdesk implementation of NotificationUtilInterface. It toggles notification templates, builds
 * work-order queries used for notification content, and records escalation history.
 */
public class HdNotificationUtil implements NotificationUtilInterface{
  
  /**
   * Log records go under NotificationUtil's logger name, so level settings for that name govern
   * this class too.
   */
  private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());
	public boolean isDateColumn(String  columnName){
	// Any name containing upper-case "DATE" counts as a date column. Matching is case-sensitive,
	// and a null name throws.
	if(columnName.indexOf("DATE") >= 0){
		return true;
    	}
    // Exact names for date or time columns whose names lack that substring.
    String[] dateColumns = {"CREATEDTIME", "DUEBYTIME", "FROMDATE", "TODATE", "FR_DUETIME", "LEAVEDATE", "CREATEDDATE","SENT_DATE","ACTION_DATE","REPORTEDTIME","SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","DATE_FROM","DATE_TO","TASKDATE","COMPLETEDTIME","OLA_DUETIME","RESOLVEDTIME","STARTTIME","ENDTIME"};
    for (int i = 0; i < dateColumns.length; i++) {
      if(dateColumns[i].equals(columnName)){
        return true;
	  }
    }
	return false;
	}    
	public DataObject updateNotificationStatus(String[] notifyType,Boolean[] status,Boolean commit)throws Exception
	{
		logger.log(Level.FINE,"in updateNotificationStatus ####");
		// Precondition: each notification type needs a status at the same index. Fewer statuses
		// returns null without any change. Extra statuses are ignored.
		if(notifyType.length>status.length)
		{
			logger.log(Level.FINE,"Not sufficient Notification Status provided. Notifications:"+notifyType.length+" Statuses:"+status.length+"  Returning");
			return null;
		}
		DataObject daob=null;
    SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
    sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
    sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
    sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
    daob=DataAccessUtil.getInstance().get(sql);
    if(daob.containsTable("NotificationContent"))
    {
      // Every type is applied to the single DataObject loaded above with commit false. That costs
      // one query for all types and at most one update at the end. An entry whose status is null
      // is skipped, because the single-type method returns before touching the row.
      for(int i=0;i<notifyType.length;i++)
      {
        updateNotificationStatus(notifyType[i],status[i],false,daob);
      }
      // A null or false commit returns the modified DataObject unsaved, leaving persistence to the
      // caller.
      if(commit!=null && commit)
      {
        DataObject updatedDO=ResourcesUtil.getInstance().update(daob);
        return updatedDO;
      }
      return daob;
    }
    else
	{
    	logger.log(Level.INFO,"DataObject does not contain NOTIFICATIONCONTENT table");
    	return daob;
	}
	}
	
  public DataObject updateNotificationStatus(String notifyType,Boolean status,Boolean commit,DataObject userDO)throws Exception
  {
	  logger.log(Level.FINE,"in updateNotificationStatus @@@");
	  // A null status returns null. This differs from an unknown type, which returns the looked-up
	  // DataObject unchanged.
	  if(status==null)
	  {
		  logger.log(Level.INFO,"NULL status passed for update. returning");
		  return null;
	  }
	  DataObject daob=null;
	  Criteria cr=new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifyType, 0);
      // A caller's DataObject is reused only when it already holds NotificationContent rows. The
      // row change is then made in that caller's object, even when nothing is committed here.
      // Otherwise only rows of this type are fetched.
      if(userDO!=null && userDO.containsTable("NotificationContent"))
      {
          daob=userDO;
      }
      else
      {
    	  SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
          sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
          sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
          sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
          sql.setCriteria(cr);
          daob=DataAccessUtil.getInstance().get(sql);
      }
      if(daob.containsTable("NotificationContent"))
      {
        Row notRow=daob.getRow("NotificationContent",cr);
        if(notRow!=null){
          notRow.set("ISENABLED", status);
          daob.updateRow(notRow);
          if(commit!=null && commit)
          {
            DataObject updatedDO=ResourcesUtil.getInstance().update(daob);
            return updatedDO;
          }
          return daob;
        }
        else
        {
            logger.log(Level.INFO,"no such notification ["+notifyType+"] found");
            return daob;
        }
      }
      else
      { 
    	    logger.log(Level.INFO,"no such notification ["+notifyType+"] found or DataObject is empty");
          return daob;
      }         
    }
	
  	/**
  	 * Returns null for any type other than CONVERSATION or NOTIFICATION. Both criteria are
  	 * combined, so an id belonging to another work order matches nothing.
  	 */
  	public SelectQueryImpl getQueryForConversationThread(Long woID, Long id,String type){
  		SelectQueryImpl conversationSQL = null;
  		  		
  		if ("CONVERSATION".equals(type)) {
  			conversationSQL = getBaseWorkOrderQuery(type);  	  		
  			conversationSQL.addSelectColumn(Column.getColumn("Conversation", "*"));  	
  			conversationSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));		    	
  	  		Criteria workorderCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID, 0);
  	  		Criteria conversationCriteria = new Criteria(Column.getColumn("Conversation","CONVERSATIONID"), id, 0);
  	  		conversationSQL.setCriteria(workorderCriteria.and(conversationCriteria));
  		}
  		else if ("NOTIFICATION".equals(type)) {
  			conversationSQL = getBaseWorkOrderQuery(type);  			
  			conversationSQL.addSelectColumn(Column.getColumn("Notification", "*"));   			
  			conversationSQL.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));   			
  			Criteria workorderCriteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID, 0);   			
  			Criteria notificationCriteria = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"), id, 0);   		
  			conversationSQL.setCriteria(workorderCriteria.and(notificationCriteria)); 
  			
  		}
  		return conversationSQL;
  	}
  	
    public SelectQueryImpl getBaseWorkOrderQuery() {
      return getBaseWorkOrderQuery(null,null);
    }
    
  public SelectQueryImpl getBaseWorkOrderQuery(String type) {
    return getBaseWorkOrderQuery(null, type);
  }
    
  /**
   * Builds the shared work-order query. A non-null id adds that request's service catalog fields,
   * and type adds the conversation or notification joins. A join's base table must already be in
   * the query when it is added, so the order of the joins below matters.
   */
  public SelectQueryImpl getBaseWorkOrderQuery(Object id, String type) {
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
    String[] baseTableColumns19={"WORKORDERID"};
    String[] referencedTableColumns19={"THD_WOID"};
    // WorkOrderStates is reached through WorkOrder_Threaded rather than directly from WorkOrder.
    // So this join must be added before join1, and every WorkOrderStates-based join below depends
    // on both being present.
    Join join19= new Join("WorkOrder","WorkOrder_Threaded", baseTableColumns19, referencedTableColumns19,2);     
    sq.addJoin(join19);
   
    String[] column1 = { "WORKORDERID" };
    Join join1 = new Join("WorkOrder_Threaded", "WorkOrderStates", column1, column1,
        2);
    sq.addJoin(join1);
    String[] column111 = { "WORKORDERID" };
    Join join111 = new Join("WorkOrder", "WorkOrderToDescription", column111, column111,
            2);
        sq.addJoin(join111);
        
    // The dynamic table name is resolved through MDHSettings, so the same code targets whichever
    // physical table is configured for WorkOrder_Fields.
    Join join211 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), column1, column1,
        1);
    sq.addJoin(join211);
    
    // For a given request, also join the service catalog fields and the table of its template's service
    if(id != null){
        try{
      
        Join join212 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), column1, column1,
            1);
        sq.addJoin(join212);
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), "*"));
        
        // id is cast to Long, so callers passing a non-null id must pass a Long. Otherwise the
        // cast throws and is swallowed by the catch below.
        Long templateId = (Long) WorkOrderUtil.getInstance()
            .getRequestValue("WorkOrder", "TEMPLATEID", (Long) id, "WORKORDERID");
        Long serviceId = WOTemplateUtil.getInstance().getParentService(templateId);
        String serviceTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
      
        Join join213 = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName(serviceTable), column1, column1,
          1);
        sq.addJoin(join213);
        sq.addSelectColumn(Column.getColumn(serviceTable, "*"));
        }catch(Exception ex){
          ex.printStackTrace();
        }
        
    }
    if ("CONVERSATION".equals(type)) {

    	
    	String[] workorder_Column = {"WORKORDERID"};
    	String[] conversation_Column = {"WORKORDERID"};
    	
    	Join join_Workorder_Conversation = new Join("WorkOrder", "Conversation", workorder_Column, conversation_Column, 2);
    	sq.addJoin(join_Workorder_Conversation);
    	
        String[] column31 = { "REQUESTERID" };
        String[] column32 = { "USERID" };
        // For conversations, SDUser is joined from Conversation.REQUESTERID, not
        // WorkOrder.REQUESTERID. The unaliased SDUser and AaaUser columns then describe the
        // conversation's requester. Either way SDUser must be in the query before join4 links it
        // to AaaUser.
        Join join3 = new Join("Conversation", "SDUser", column31, column32,
            1);
        sq.addJoin(join3);
        
        String[] conversation_ConvColumn = {"CONVERSATIONID"};
        String[] conversationDesc_Column = {"CONVERSATIONID"};
    	
    	Join join_Conversation_ConversationDesc = new Join("Conversation", "ConversationDescription", conversation_ConvColumn, conversationDesc_Column, 2);
    	sq.addJoin(join_Conversation_ConversationDesc);
    }
    else
    {
        if ("NOTIFICATION".equals(type)) {
            	
            	String[] workorder_Column = {"WORKORDERID"};
            	String[] notify_workorder_Column = {"WORKORDERID"};
            	
            	Join join_Workorder_Notify_workorder = new Join("WorkOrder", "Notify_WorkOrder", workorder_Column, notify_workorder_Column, 2);
            	sq.addJoin(join_Workorder_Notify_workorder);
            	
            	String[] notify_workorder_Column2 = {"NOTIFICATIONID"};
            	String[] notification_Column = {"NOTIFICATIONID"};
            	
            	Join join_notify_workorder_notification = new Join("Notify_WorkOrder", "Notification", notify_workorder_Column2, notification_Column, 2);
            	sq.addJoin(join_notify_workorder_notification);
            	
            	String[] notificationToDesc_Column = {"NOTIFICATIONID"};
            	
            	Join join_notification_notificationtodesc = new Join("Notification", "NotificationToDesc", notification_Column, notificationToDesc_Column, 2);
            	sq.addJoin(join_notification_notificationtodesc);
            	
        }
        String[] column31 = { "REQUESTERID" };
        String[] column32 = { "USERID" };
        Join join3 = new Join("WorkOrder", "SDUser", column31, column32,
            1);
        sq.addJoin(join3);
    }
    String[] column41 = { "USERID" };
    String[] column42 = { "USER_ID" };
    Join join4 = new Join("SDUser", "AaaUser", column41, column42,
        1);
    sq.addJoin(join4);

    String[] column5 = { "MODEID" };
    Join join5 = new Join("WorkOrder", "ModeDefinition", column5, column5,
        1);
    sq.addJoin(join5);

    String[] column6 = { "SLAID" };
    Join join6 = new Join("WorkOrder", "SLADefinition", column6, column6,
        1);
    sq.addJoin(join6);

    String[] column71 = { "SITEID" };
    String[] column72 = { "SITEID" };
    Join join71 = new Join("WorkOrder", "SiteDefinition", column71, column72,
        1);
    sq.addJoin(join71);

    String[] column73 = { "SITEID" };
    String[] column74 = { "ORG_ID" };
    // The site's SITEID is matched against SDOrganization.ORG_ID.
    Join join72 = new Join("SiteDefinition", "SDOrganization", column73, column74,
        1);
    sq.addJoin(join72);

    String[] column8 = { "STATUSID" };
    Join join8 = new Join("WorkOrderStates", "StatusDefinition", column8, column8,
        1);
    sq.addJoin(join8);

    String[] column9 = { "CATEGORYID" };
    Join join9 = new Join("WorkOrderStates", "CategoryDefinition", column9, column9,
        1);
    sq.addJoin(join9);

    String[] column10 = { "PRIORITYID" };
    Join join10 = new Join("WorkOrderStates", "PriorityDefinition", column10,
        column10, 1);
    sq.addJoin(join10);

    String[] column11 = { "LEVELID" };
    Join join11 = new Join("WorkOrderStates", "LevelDefinition", column11, column11,
        1);
    sq.addJoin(join11);

    String[] column12 = { "REQUESTID" };
    // RequestResolution is linked by its REQUESTID matching the work order's WORKORDERID.
    Join join12 = new Join("WorkOrder", "RequestResolution", column1, column12,
        1);
    sq.addJoin(join12);

    String[] column131 = { "WORKORDERID" };
    String[] column132 = { "WORKORDERID" };
    Join join13 = new Join("WorkOrder", "WorkOrderToAsset", column131, column132,
        1);
    sq.addJoin(join13);

    String[] column1311 = { "ASSETID" };
    String[] column1321 = { "RESOURCEID" };
    Join join131 = new Join("WorkOrderToAsset", "Resources", column1311, column1321,
        1);
    sq.addJoin(join131);
   
    String[] column141 = { "DEPTID" };
    String[] column142 = { "DEPTID" };
    Join join14 = new Join("WorkOrder", "DepartmentDefinition", column141,
        column142, 1);
    sq.addJoin(join14);

    String[] baseTableColumns15 = { "USER_ID" };
    String[] referencedTableColumns15 = { "USER_ID" };
    Join join15 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns15,
        baseTableColumns15, 1);
    sq.addJoin(join15);

    String[] baseTableColumns16 = { "CONTACTINFO_ID" };
    String[] referencedTableColumns16 = { "CONTACTINFO_ID" };
    Join join16 = new Join("AaaUserContactInfo", "AaaContactInfo",
        baseTableColumns16, referencedTableColumns16, 1);
    sq.addJoin(join16);



    String[] baseTableColumns17 = { "WORKORDERID" };
    String[] referencedTableColumns17 = { "WORKORDERID" };
    Join join17 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns17,
        referencedTableColumns17, 1);
    sq.addJoin(join17);

    String[] baseTableColumns18 = { "QUEUEID" };
    String[] referencedTableColumns18 = { "QUEUEID" };
    Join join18 = new Join("WorkOrder_Queue", "QueueDefinition",
        baseTableColumns18, referencedTableColumns18, 1);
    sq.addJoin(join18);


    String[] base20 = { "OWNERID" };
    String[] reference20 = { "USERID" };
    // SDUser and AaaUser are already joined for the requester. Second references to those tables
    // need their own aliases (SDOwner, AaaOwner, CreatedBy, AaaEditor, AaaUser_obo) so their
    // columns do not clash with the requester's.
    Join join20 = new Join("WorkOrderStates", "SDUser", base20, reference20,
        "WorkOrderStates", "SDOwner", 1);
    sq.addJoin(join20);

    String[] base21 = { "USERID" };
    String[] reference21 = { "USER_ID" };
    Join join21 = new Join("SDUser", "AaaUser", base21, reference21, "SDOwner",
        "AaaOwner", 1);
    sq.addJoin(join21);

    String[] base51 = { "CREATEDBYID" };
    String[] reference51 = { "USER_ID" };
    Join join51 = new Join("WorkOrder", "AaaUser", base51, reference51, "WorkOrder",
        "CreatedBy", 1);
    sq.addJoin(join51);

    String[] column22 = { "STATUSID" };
    Join join22 = new Join("WorkOrderStates", "ApprovalStatusDefinition",
        new String[] { "APPR_STATUSID" }, new String[] { "STATUSID" },
        1);
    sq.addJoin(join22);
    
    String[] column23 = { "URGENCYID" };
    Join join23 = new Join("WorkOrderStates", "UrgencyDefinition",
        column23, column23, 1);
    sq.addJoin(join23);
    
    String[] column24 = { "IMPACTID" };
    Join join24 = new Join("WorkOrderStates", "ImpactDefinition",
        column24, column24, 1);
    sq.addJoin(join24);
    
    String[] column25 = { "REQUESTTYPEID" };
    Join join25 = new Join("WorkOrderStates", "RequestTypeDefinition",
        column25, column25, 1);
    sq.addJoin(join25);
    
    String[] column26 = { "SUBCATEGORYID" };
    Join join26 = new Join("WorkOrderStates", "SubCategoryDefinition",
        column26, column26, 1);
    sq.addJoin(join26);
    
    String[] column27 = { "ITEMID" };
    Join join27 = new Join("WorkOrderStates", "ItemDefinition",
        column27, column27, 1);
    sq.addJoin(join27);
    
    String[] column28 = { "SERVICEID" };
    Join join28 = new Join("WorkOrder", "ServiceDefinition",
        column28, column28, 1);
    sq.addJoin(join28);
    
    Join editorJoin=new Join("WorkOrderStates", "AaaUser", new String[]{"EDITORID"}, new String[]{"USER_ID"}, "WorkOrderStates", "AaaEditor", 1);
    sq.addJoin(editorJoin);  
    // Only the editor's name and id are selected. Selecting all of AaaUser through this alias
    // would duplicate the requester columns.
    sq.addSelectColumn(Column.getColumn("AaaEditor", "FIRST_NAME"));
    sq.addSelectColumn(Column.getColumn("AaaEditor", "USER_ID"));
    
    
    Join oboJoin=new Join("WorkOrder", "AaaUser", new String[]{"OBOID"}, new String[]{"USER_ID"}, "WorkOrder", "AaaUser_obo", 1);
    sq.addJoin(oboJoin);   
    sq.addSelectColumn(Column.getColumn("AaaUser_obo", "FIRST_NAME"));
    sq.addSelectColumn(Column.getColumn("AaaUser_obo", "USER_ID"));
    
    
    
    
    Join multiUDFJoin = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), column1, column1,
        1);
    sq.addJoin(multiUDFJoin);
    
    Join shareJoin=new Join("WorkOrder","WO_Share_Comments",column1,column1,1);
    sq.addJoin(shareJoin);
    
    sq.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
    sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
    sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));    
    sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), "*"));   
    sq.addSelectColumn(Column.getColumn("SDUser", "*"));
    sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
    sq.addSelectColumn(Column.getColumn("ModeDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("SLADefinition", "*"));
    sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
    sq.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("RequestTypeDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("RequestResolution", "*"));
    sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
    sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));  
    sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*")); 
    sq.addSelectColumn(Column.getColumn("SDOwner", "USERID"));
    sq.addSelectColumn(Column.getColumn("AaaOwner", "USER_ID"));
    sq.addSelectColumn(Column.getColumn("CreatedBy", "*"));
    sq.addSelectColumn(Column.getColumn("AaaOwner", "FIRST_NAME"));
    sq.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
    sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
    sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), "*"));
    sq.addSelectColumn(Column.getColumn("WO_Share_Comments", "*"));	  
    return sq;
  }
  
  public void createHistoryForEscalationNotification(Long escLevel, String escType, Vector users, Object woId) throws Exception {
  String escalationType = "SLA";
  // Only "Request_FR" maps to FR_SLA. Any other value, including null, is recorded as SLA.
  if(escType!=null && escType.equals("Request_FR")){
    escalationType = "FR_SLA";
  }
  // The history entry is attributed to the System user, not to whoever triggered the escalation.
  Long systemId = HdServiceDeskUtil.getInstance().getUserID("System",true);
  DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
  Row historyRow = new Row("WorkOrderHistory");
  
  historyRow.set("WORKORDERID",woId);
  historyRow.set("OPERATION",escalationType);
  historyRow.set("OPERATIONOWNERID",systemId);
  historyRow.set("OPERATIONTIME",System.currentTimeMillis());  
  StringBuffer sb = new StringBuffer();
  // users must contain Long values, or the cast throws. Names are joined with " ,", so users with
  // names A and B give "A ,B". An empty Vector gives an empty MAILUSER.
  for(int i=0; i<users.size(); i++) {
    Long uID = (Long)users.get(i);
    sb.append(HdServiceDeskUtil.getInstance().getUserName(uID));
    if(i!=users.size()-1){
      sb.append(" ,");
    }
  }
  JSONObject descriptionJson = new JSONObject();
  descriptionJson.put("MAILUSER", sb.toString());
  descriptionJson.put("LEVEL", escLevel);
  // org.json writes the Vector as a JSON array of the ids, for example [5,7]. A null escLevel
  // leaves LEVEL out of the JSON, because putting null removes the key.
  descriptionJson.put("MAILUSERID", users);
  
  sb.toString();
  historyRow.set("DESCRIPTION",descriptionJson.toString());
  
  historyDO.addRow(historyRow);
  // Each call adds exactly one WorkOrderHistory row for the work order.
  ResourcesUtil.getInstance().add(historyDO);
	}
}
