package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the Zia prediction features: reopen notifications, sample datasets for display, the
 * approval prediction switch and verification history.
 */
public class AIUtil {
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());
    /**
     * Returns one page of the reopen predictions named in id_list for the current user, with
     * has_more_rows and no_of_objects. Without list info values the page starts at index 1 with 5
     * rows.
     */
    public static JSONObject getZiaReopenNotifications(APIRequest apiRequest) throws Exception{
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if(listInfo!=null){
        	listinfo=listInfo.getListInfo();
        }
        JSONObject searchCriteria = new JSONObject();
        int startindex=1;
        int rowcount=5;
        JSONObject ziaJSON = getZia_Global_Reopen_Notifications(userId);
        JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if(totalPrediction>0){
            Long[] ziaid = new Long[totalPrediction];
            for(int i=0;i<(ziaList.length());i++){
                // Each id_list entry must be a Long, or the cast throws.
                ziaid[i]=(Long)ziaList.get(i);
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "*"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            Join join = new Join("ZIA_ReopenPrediction","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sql.addJoin(join);
            // Criteria, sort and range are set only when the list info holds at least one key.
            if(listinfo.length() >0 ){
	            if(listinfo.has("search_fields")){
	            	searchCriteria = listinfo.getJSONObject("search_fields");
	                Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid , 8);
	                // search_fields must carry "entityid"; getLong throws when it is missing or
	                // not numeric.
	                crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), searchCriteria.getLong("entityid"), 0));
	                sql.setCriteria(crit);
	            }
	            else{
	            	Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid , 8);
	                sql.setCriteria(crit);
	            }
	            if(listinfo.has("start_index")){
	            	startindex = listinfo.getInt("start_index");
	            }
	            if(listinfo.has("row_count")){
	            	rowcount = listinfo.getInt("row_count");
	            }
	            SortColumn sc  = new SortColumn(Column.getColumn("ZIA_ReopenPrediction", "ACTION_DATE"), false);
	            sql.addSortColumn(sc);
	            // With a search filter the total is recounted under the same criteria as the page.
	            // When that count finds nothing, the size of id_list is kept.
	            if(listinfo.has("search_fields")){
		        	DataObject totalDO = getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", sql.getCriteria());
		        	if(!totalDO.isEmpty()) {
		        	  totalPrediction = totalDO.size("ZIA_ReopenPrediction");
		        	}
	            }
	        // The range is set only for a positive start index; zero or below returns every
	        // matching row.
	        if(startindex>0) {
	        	Range notifLimit = new Range(new Integer(startindex), rowcount);
	        	sql.setRange(notifLimit);
	        }
	        logger.log(Level.FINE, "rowcount after::"+rowcount);
            }
            logger.log(Level.FINE, "sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            HdServiceDeskUtil.getInstance().getScheme();
            HdServiceDeskUtil.getInstance().getSDWebUrl();
            String subject="";
    		String mailId = "";
    		String url = "";
    		Iterator itr=ziaNotificationDO.getRows("ZIA_ReopenPrediction");
        	while(itr.hasNext()){
        		JSONObject propsJSON = new JSONObject();
        		Row ziaRow=(Row)itr.next();
        		Long ziaId = (Long)ziaRow.get("ID");
        		Long entity = (Long)ziaRow.get("WORKORDERID");
        		Long actionDate = (Long)ziaRow.get("ACTION_DATE");
        		Long sender = (Long)ziaRow.get("SENDERID");
        		mailId = ServiceDeskUtil.getInstance().getUserEMailID(sender);
        		String timeToDisplay = getTimeToDisplay(actionDate);
        		Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
                // The WorkOrder rows come from the join in the same query, so the title is looked
                // up in the result rather than fetched again.
                Row woRow = ziaNotificationDO.getRow("WorkOrder",reqCri);
                subject = (String)woRow.getString("TITLE");
                url = "/WorkOrder.do?woMode=viewWO&woID="+entity;
                propsJSON.put("id", ziaId);
                propsJSON.put("entity_id", entity);
 				propsJSON.put("subject",subject);
 				propsJSON.put("acted_on", timeToDisplay);
                propsJSON.put("mail_id",mailId);
                // MAILCONTENT must be non-null, since toString is called on it.
                propsJSON.put("mail_content",ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
 				propsJSON.put("helpdesk_Url",url);
 				arr.put(propsJSON);
 				startindex++;
 				logger.log(Level.FINE, "startindex after::"+startindex);
 			}
        	// An empty page, such as a start index past the end, reports a total of 0 even when
        	// id_list was not empty.
        	if(ziaNotificationDO.isEmpty()){
        		hasMoreRows=false;
        		totalPrediction=0;
        	}
        }
       	// Worked example for has_more_rows: startindex ends as the start index plus the number of
       	// rows returned, so startindex-1 is the position of the last row sent. Start 1 with 5 rows
       	// of 12 predictions gives 5 < 12, so more rows remain. Start 11 with 2 rows gives 12 >=
       	// 12, so none remain. With no predictions startindex stays 1, and 0 >= 0 also clears the
       	// flag.
       	if(startindex-1>=totalPrediction) {
    		hasMoreRows=false;
    	}
       	returnJSON.put("zia_notifications",arr);
    	// total_count is sent only when the caller asks for it through get_total_count.
    	if(listinfo.has("get_total_count")){
    		returnJSON.put("total_count",totalPrediction);
    	}
        returnJSON.put("has_more_rows",hasMoreRows);
    	returnJSON.put("no_of_objects", arr.length());
    	logger.log(Level.FINE, "return json in reopen::"+returnJSON);
    	return returnJSON;
    }
    
    /**
     * Builds sorted, de-duplicated positive and negative sample lists from a CSV under
     * ZIA/dataset. Any dataFor other than "default" reads the custom approval file and ignores
     * prediction. "default" with any prediction other than "reopenprediction" reads
     * display-emailapproval.csv.
     */
    public static JSONObject getDisplayData(String dataFor, String prediction) throws Exception {
 	   JSONObject defaultData = new JSONObject();
 	   List<String> positiveDistinct = new ArrayList<String>();
 	   List<String> negativeDistinct = new ArrayList<String>();
 	   ArrayList<String> positivelist = new ArrayList<>();
 	   ArrayList<String> negativelist = new ArrayList<>();
 	   String positiveCollect = "";
 	   String negativeCollect = "";
 	   String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"ZIA"+File.separator+"dataset"+File.separator;
 	  if(dataFor.equalsIgnoreCase("default")){
		    if(prediction.equalsIgnoreCase("reopenprediction")) {
		    	Long currentPortal = MDHThreadLocal.getHelpdesk();
			    String fileName = "customized-reopen.csv";
			    // Non-default portals read a per-portal file, so portal 7 reads
			    // "customized-reopen-7.csv".
			    if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal))
			  		fileName = "customized-reopen-"+currentPortal+".csv";
			    filePath = filePath + fileName;
		    }
		    else {
		    	filePath = filePath +"display-emailapproval.csv";
		    }
		}
		else{
			Long currentPortal = MDHThreadLocal.getHelpdesk();
		    String fileName = "customized-emailapproval.csv";
		    if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal))
		  		fileName = "customized-emailapproval-"+currentPortal+".csv";
 		    filePath = filePath + fileName;
	  }
	 	// With no file the result is an empty object, with neither "positive" nor "negative".
	 	if(new File(filePath).exists()){  
	       FileReader is1 = new FileReader(filePath);
	       BufferedReader bis = new BufferedReader(is1);
	    try {
	        // each line is "<label>;<text>", label 1 marks a positive sample
	        String line;
	        while ((line = bis.readLine()) != null) {
	           if(line.trim().equals(""))continue;
	           // Only the first two ";"-separated fields are read, so text holding a further ";"
	           // is cut there. A non-blank line with no ";" throws here. The catch below then ends
	           // reading, and the lines gathered before it are still emitted, unsorted.
	           String key = line.split(";")[1].trim();
 	           String value = line.split(";")[0];
 	           // Only an exact "1" counts as positive. The label is not trimmed, so " 1" or a
 	           // header line lands in the negative list.
 	           if(value.equals("1")){
 	        	  positivelist.add(key);
 	           }
 	           else {
 	        	  negativelist.add(key);
 	           }
	        }
	        Collections.sort(positivelist,String.CASE_INSENSITIVE_ORDER);
	        Collections.sort(negativelist,String.CASE_INSENSITIVE_ORDER);
	        
	       } catch (Exception e) {
	        e.printStackTrace();
	       }
	    	finally {
	    		is1.close();
	    		bis.close();
	    	}
	         // Distinct runs after the case-insensitive sort but compares case-sensitively, so
	         // "Yes" and "yes" both stay.
	         positiveDistinct = positivelist.stream().distinct().collect(Collectors.toList());
	         positiveCollect = positiveDistinct.stream().collect(Collectors.joining("\n"));
	         // The trailing newline is always added, so an empty list still yields "%0A" with size
	         // 0.
	         positiveCollect = positiveCollect.concat("\n");
	         positiveCollect = URLEncoder.encode(positiveCollect, "UTF-8");
	         // URLEncoder writes spaces as "+". A literal plus is already encoded as "%2B", so
	         // swapping "+" for "%20" touches only spaces. For example "ok thanks\n" becomes
	         // "ok+thanks%0A" and then "ok%20thanks%0A".
	         positiveCollect = StringUtil.getInstance().replaceSomeString(positiveCollect,"+", "%20");
	         JSONObject dataSet = new JSONObject();
	         dataSet.put("data", positiveCollect);
	         dataSet.put("size", positiveDistinct.size());
	         defaultData.put("positive", dataSet);
	         negativeDistinct = negativelist.stream().distinct().collect(Collectors.toList());
	         negativeCollect = negativeDistinct.stream().collect(Collectors.joining("\n"));
	         negativeCollect = negativeCollect.concat("\n");
	         negativeCollect = URLEncoder.encode(negativeCollect, "UTF-8");
	         negativeCollect = StringUtil.getInstance().replaceSomeString(negativeCollect,"+", "%20");
	         JSONObject dataSet1 = new JSONObject();
	         dataSet1.put("data", negativeCollect);
	         dataSet1.put("size", negativeDistinct.size());
	         defaultData.put("negative", dataSet1);
	         
	    }
    	return defaultData;
    }
    
    public static JSONObject getDataToDisplay(String prediction) throws Exception{
 	   JSONObject resultObj = new JSONObject();
 	   JSONObject defaultData = getDisplayData("default", prediction);
 	   resultObj.put("defaultdata", defaultData);
 	   // Only approval prediction has a custom dataset; other predictions return just
 	   // "defaultdata".
 	   if(prediction.equalsIgnoreCase("approvalprediction")) {
 		   JSONObject customData = getDisplayData("custom", prediction);
 		   resultObj.put("customdata", customData);
 	   }
    	return resultObj;
    }
    
    public static void updateApprovalPrediction(String option) throws Exception{
    	Criteria aiCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", 0);
    	DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", aiCri);
    	// With no AI_Module row for approval prediction nothing changes. Otherwise option is
    	// stored as given.
    	if(!moduleDO.isEmpty()){
    		Row modRow = moduleDO.getRow("AI_Module", aiCri);
    		modRow.set("ACTION_ENABLED", option);
    		moduleDO.updateRow(modRow);
    		ResourcesUtil.getInstance().update(moduleDO);
    		logger.log(Level.INFO,"prediction updated successfully");
    	}
    }

    public static void disableApprovalAcknowledgementNotification() throws Exception{
    	String enableAcknowledgeNotification = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction");
    	// Writes only when the value is exactly "true"; any other value is left as it is.
    	if("true".equals(enableAcknowledgeNotification)){
    		GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", "false");
        }
    }

    public static String getApprovalPrediction() throws Exception{
        Boolean isEnabled=AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
        // isZiaActionEnabled must not return null here, since the Boolean is unboxed.
        if(isEnabled)
        {
            return "true";
        }
        return "false";
    }
    
    /**
     * Records the user's verification of a prediction as one history entry plus three diff rows:
     * mail content, predicted value and verified value. "module" and "entityid" are required and
     * throw when absent, while the other fields default to an empty string. An unmatched module
     * writes nothing.
     */
    public static void updateVerificationHistory(JSONObject verifyJSON) throws Exception {
    	Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
    	String module = verifyJSON.getString("module");
    	Long entityId = verifyJSON.getLong("entityid");
    	String operation=verifyJSON.optString("operation");
    	String content = verifyJSON.optString("mailcontent");
    	String prediction = verifyJSON.optString("prediction");
    	String verifiedas = verifyJSON.optString("verifiedas");
    	 if (module != null && module.equalsIgnoreCase("request"))
         {
      	   DataObject hisdaob = ResourcesUtil.getInstance().constructDataObject();
      	   Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(entityId , loggedInUser , operation);
             hisdaob.addRow(hisRow);
             ResourcesUtil.getInstance().add(hisdaob);

            // Each diff row copies HISTORYID from the history row, so the history row has to be
            // added first. The other modules below keep the same order.
            DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
            Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
            woHistoryDiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
      		woHistoryDiffRow.set("CURRENT_VALUE",content);
            woHistoryDiffRow.set("HISTORYID",hisRow.get("HISTORYID"));
            hisdiff.addRow(woHistoryDiffRow);
            Row woHistoryDiffRow1 = new Row("WorkOrderHistoryDiff");
            woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
            woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
            woHistoryDiffRow1.set("HISTORYID",hisRow.get("HISTORYID"));
            hisdiff.addRow(woHistoryDiffRow1);
            Row woHistoryDiffRow2 = new Row("WorkOrderHistoryDiff");
            woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
            woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
            woHistoryDiffRow2.set("HISTORYID",hisRow.get("HISTORYID"));
            hisdiff.addRow(woHistoryDiffRow2);
            ResourcesUtil.getInstance().add(hisdiff);
         }
         else if (module != null && module.equalsIgnoreCase("change"))
         {
             DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
             Row historyRow = new Row("ChangeHistory");
             historyRow.set("CHANGEID", entityId);
             historyRow.set("OPERATIONOWNERID", loggedInUser);
             historyRow.set("OPERATIONTIME", System.currentTimeMillis());
             historyRow.set("OPERATION", operation);
             mappingDO.addRow(historyRow);
             ResourcesUtil.getInstance().add(mappingDO);
             
             DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
             Row hisdiffRow = new Row("ChangeHistoryDiff");
             hisdiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
             hisdiffRow.set("CURRENT_VALUE",content);
             hisdiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(hisdiffRow);
             Row woHistoryDiffRow1 = new Row("ChangeHistoryDiff");
             woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
             woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
             woHistoryDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow1);
             Row woHistoryDiffRow2 = new Row("ChangeHistoryDiff");
             woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
             woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
             woHistoryDiffRow2.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow2);
             ResourcesUtil.getInstance().add(hisdiff);
         }
         else if (module != null && module.equalsIgnoreCase("release"))
         {
             DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
             Row historyRow = new Row("ReleaseHistory");
             historyRow.set("RELEASEID", entityId);
             historyRow.set("OPERATIONOWNERID", loggedInUser);
             historyRow.set("OPERATIONTIME", System.currentTimeMillis());
             historyRow.set("OPERATION", operation);
             mappingDO.addRow(historyRow);
             ResourcesUtil.getInstance().add(mappingDO);
             
             DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
             Row hisdiffRow = new Row("ReleaseHistoryDiff");
             hisdiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
             hisdiffRow.set("CURRENT_VALUE",content);
             hisdiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(hisdiffRow);
             Row woHistoryDiffRow1 = new Row("ReleaseHistoryDiff");
             woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
             woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
             woHistoryDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow1);
             Row woHistoryDiffRow2 = new Row("ReleaseHistoryDiff");
             woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
             woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
             woHistoryDiffRow2.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow2);
             ResourcesUtil.getInstance().add(hisdiff);
         }
         else if (module != null && module.equalsIgnoreCase("purchaseorder"))
         {
             DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
             Row historyRow = new Row("POHistory");
             historyRow.set("PURCHASEORDERID", entityId);
             historyRow.set("OPERATIONOWNERID", loggedInUser);
             historyRow.set("OPERATIONTIME", System.currentTimeMillis());
             mappingDO.addRow(historyRow);
             ResourcesUtil.getInstance().add(mappingDO);
             
             DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
             Row hisdiffRow = new Row("POHistoryDiff");
             // For purchase orders and purchase requests, OPERATION goes on each diff row rather
             // than on the history row.
             hisdiffRow.set("OPERATION",operation);
             hisdiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
             hisdiffRow.set("CURRENT_VALUE",content);
             hisdiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(hisdiffRow);
             Row woHistoryDiffRow1 = new Row("POHistoryDiff");
             woHistoryDiffRow1.set("OPERATION",operation);
             woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
             woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
             woHistoryDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow1);
             Row woHistoryDiffRow2 = new Row("POHistoryDiff");
             woHistoryDiffRow2.set("OPERATION",operation);
             woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
             woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
             woHistoryDiffRow2.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow2);
             ResourcesUtil.getInstance().add(hisdiff);
         }
         else if (module != null && module.equalsIgnoreCase("purchaserequest"))
         {
             DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
             Row historyRow = new Row("PRHistory");
             historyRow.set("REQUESTID", entityId);
             historyRow.set("OPERATIONOWNERID", loggedInUser);
             historyRow.set("OPERATIONTIME", System.currentTimeMillis());
             mappingDO.addRow(historyRow);
             ResourcesUtil.getInstance().add(mappingDO);
             
             DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
             Row hisdiffRow = new Row("PRHistoryDiff");
             hisdiffRow.set("OPERATION",operation);
             hisdiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
             hisdiffRow.set("CURRENT_VALUE",content);
             hisdiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(hisdiffRow);
             Row woHistoryDiffRow1 = new Row("PRHistoryDiff");
             woHistoryDiffRow1.set("OPERATION",operation);
             woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
             woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
             woHistoryDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow1);
             Row woHistoryDiffRow2 = new Row("PRHistoryDiff");
             woHistoryDiffRow2.set("OPERATION",operation);
             woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
             woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
             woHistoryDiffRow2.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow2);
             ResourcesUtil.getInstance().add(hisdiff);
         }
    }
}
