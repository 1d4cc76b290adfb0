package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil { 

	private static Logger logger = Logger.getLogger(AIUtil.class.getName());

	/**
	 * Returns the ZIA_ApprovalPrediction IDs the user may see, as {"id_list": [...]}, served from
	 * the per-user cache when it holds an entry. If the approval-prediction action is off, an
	 * empty list is returned and the cache is neither read nor written.
	 */
	public static JSONObject getZia_Global_Approval_Notifications(Long userId) throws Exception
	{
		logger.log(Level.INFO,"inside getzia_global");
		JSONObject returnJSON = new JSONObject();
		if(!AIModuleDAO.getInstance().isZiaActionEnabled("general","approvalprediction")){
			return returnJSON.put("id_list",new JSONArray());
		}
		// The same table list goes to both getFromCache and addToCache; a table the query comes to
		// depend on should be added here as well.
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ApprovalPrediction");
		tableNames.add("SDAuthorizedRole");
		tableNames.add("AaaImpliedRole");
		Criteria existingCriteria=null;
		returnJSON =(JSONObject) CacheUtil.getFromCache("ZIA_APPROVAL_NOTIFICATIONS",userId,tableNames, false);
		if(returnJSON==null){
			try{
				returnJSON = new JSONObject();
				SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ApprovalPrediction"));
				query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","ID"));

				// This block must stay first because it calls setCriteria directly. Placed after
				// another role block, it would overwrite that block's criteria.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","WORKORDERID"));
					query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
					query.addJoin(new Join("ZIA_ApprovalPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
					query.setCriteria(new Criteria(Column.getColumn("ZIA_ApprovalPrediction","WORKORDERID"),null,1));
					query = WorkOrderUtil.getInstance().applyRequestScoping(query,userId);
				}
				// Each later role block ORs its own criteria onto whatever is already set,
				// including any criteria added by the request scoping above. A user with several
				// roles sees the union of the modules.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","CHANGEID"));
					query.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
					query.addJoin(new Join("ZIA_ApprovalPrediction", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
					Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2",null,true,userId);
					Criteria chCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","CHANGEID"),null,1);
					chCriteria = chCriteria.and(siteAndGroupCrit);
					existingCriteria = query.getCriteria();
					existingCriteria = existingCriteria!=null ? existingCriteria.or(chCriteria) : chCriteria ;
					query.setCriteria(existingCriteria);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyReleases",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","RELEASEID"));
					query.addSelectColumn(Column.getColumn("ReleaseDetails","RELEASEID"));
					query.addJoin(new Join("ZIA_ApprovalPrediction", "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 1));
					Criteria relCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","RELEASEID"),null,1);
					// Release scoping is applied to the query before its criteria are read back,
					// so relCriteria is ORed onto the scoped criteria.
					ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);
					existingCriteria = query.getCriteria();
					existingCriteria = existingCriteria!=null ? existingCriteria.or(relCriteria) : relCriteria ;
					query.setCriteria(existingCriteria);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEORDERID"));
					Criteria poCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEORDERID"),null,1);
					existingCriteria = query.getCriteria();
					existingCriteria = existingCriteria!=null ? existingCriteria.or(poCriteria) : poCriteria ;
					query.setCriteria(existingCriteria);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEREQUESTID"));
					Criteria prCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEREQUESTID"),null,1);
					existingCriteria = query.getCriteria();
					existingCriteria = existingCriteria!=null ? existingCriteria.or(prCriteria) : prCriteria ;
					query.setCriteria(existingCriteria);
				}
				// Null here means the user holds none of the five roles. No query runs, and an
				// empty id_list is still cached for the user.
				existingCriteria = query.getCriteria();
				JSONArray permittedIDs = new JSONArray();
				if(existingCriteria != null){
					// This criterion is ANDed onto the whole OR group, so it applies to every
					// module at once.
					Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","VERIFIEDBY"), null, 0);
					existingCriteria = existingCriteria.and(ziaCriteria);
					query.setCriteria(existingCriteria);
					logger.log(Level.FINE,"final query::"+RelationalAPI.getInstance().getSelectSQL(query));
					DataObject dataObject = ResourcesUtil.getInstance().get(query);
					logger.log(Level.FINE,"dob::"+dataObject);
					Iterator itr=dataObject.getRows("ZIA_ApprovalPrediction");
					while(itr.hasNext()){
						Row row = (Row)itr.next();
						permittedIDs.put(row.get("ID"));
						logger.log(Level.FINE,"row::"+row);
					}
				}
				// Reached only on success. An exception is rethrown before this point, so a failed
				// lookup is never cached.
				returnJSON.put("id_list",permittedIDs);
				CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",userId,returnJSON,tableNames);
			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}
		logger.log(Level.FINE,"return obj::"+returnJSON);
		return returnJSON;
	}

	/**
	 * Same contract as the approval variant, but only ModifyRequests grants any rows. Without that
	 * role an empty list is cached.
	 */
	public static JSONObject getZia_Global_Reopen_Notifications(Long userId) throws Exception
	{
		logger.log(Level.INFO,"inside getzia_global_reopen");
		JSONObject returnJSON = new JSONObject();
		if(!AIModuleDAO.getInstance().isZiaActionEnabled("request","reopenprediction")){
			return returnJSON.put("id_list",new JSONArray());
		}
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ReopenPrediction");
		tableNames.add("SDAuthorizedRole");
		tableNames.add("AaaImpliedRole");

		returnJSON =(JSONObject) CacheUtil.getFromCache("ZIA_REOPEN_NOTIFICATIONS",userId,tableNames, false);
		if(returnJSON==null){
			try{
				returnJSON = new JSONObject();
				JSONArray permittedIDs = new JSONArray();
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests",userId)){
					SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
					query.addJoin(new Join("ZIA_ReopenPrediction", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));

					query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction","ID"));
					query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction","WORKORDERID"));
					query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));

					query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
					Criteria existingCriteria = query.getCriteria();
					Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction","VERIFIEDBY"), null, 0);
					existingCriteria = existingCriteria!=null ? existingCriteria.and(ziaCriteria) : ziaCriteria;
					query.setCriteria(existingCriteria);

					logger.log(Level.FINE,"final query::"+RelationalAPI.getInstance().getSelectSQL(query));
					DataObject dataObject = ResourcesUtil.getInstance().get(query);
					logger.log(Level.FINE,"dob::"+dataObject);
					Iterator itr=dataObject.getRows("ZIA_ReopenPrediction");
					while(itr.hasNext()){
						Row row = (Row)itr.next();
						permittedIDs.put(row.get("ID"));
						logger.log(Level.FINE,"row::"+row);
					}
				}
				returnJSON.put("id_list",permittedIDs);
				CacheUtil.addToCache("ZIA_REOPEN_NOTIFICATIONS",userId,returnJSON,tableNames);
			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}
		logger.log(Level.FINE,"return obj::"+returnJSON);
		return returnJSON;
	}

	/**
	 * Builds one page of approval-prediction notifications for the current user. Defaults are
	 * start_index 1 and row_count 5. The page range is applied only when list_info is non-empty.
	 */
	public static JSONObject getZiaApprovalNotifications(APIRequest apiRequest) throws Exception {
		ListInfo listInfo= apiRequest.inputData.listInfoObj;
		JSONArray arr =new JSONArray();
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		JSONObject returnJSON=new JSONObject();
		
		JSONObject listinfo=new JSONObject();
		 if(listInfo!=null)
		 {
		 	listinfo=listInfo.getListInfo();
		 }
		 JSONObject searchCriteria = new JSONObject();
		 int startindex=1;
		 int rowcount = 5;
		 JSONObject ziaJSON = AIUtil.getZia_Global_Approval_Notifications(userId);
		 JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
		 // Starts as the number of permitted IDs. It is replaced by a filtered count when
		 // search_fields is given.
		 int totalPrediction =  ziaList.length();
		 boolean hasMoreRows = true;

		if(totalPrediction>0)
		{	
			Long ziaid[] =new Long[totalPrediction];
			for(int i=0; i<ziaList.length(); i++)
			{
				ziaid[i]=(Long)ziaList.get(i);
			}
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ZIA_ApprovalPrediction"));
			sql.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","*"));
			Join join = new Join("ZIA_ApprovalPrediction", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
			sql.addJoin(join);
			sql.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVALID"));
			sql.addSelectColumn(Column.getColumn("ApprovalDetails","EMAIL"));
			sql.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVAL_STAGEID"));
			if(listinfo.length()>0)
			{
				if(listinfo.has("search_fields"))
		 		{
		 			searchCriteria=listinfo.getJSONObject("search_fields");
		 			Criteria crit=new Criteria(Column.getColumn("ZIA_ApprovalPrediction","ID"),ziaid,8);
		 			// The module and entityid keys are read with getString/getLong, so a
		 			// search_fields object lacking either one throws.
		 			crit = crit.and(AIUtil.getApprovalNotificationCriteria(searchCriteria.getString("module"),Long.valueOf(searchCriteria.getLong("entityid"))));
		 			sql.setCriteria(crit);
		 		}
		 		else{
		 			Criteria crit=new Criteria(Column.getColumn("ZIA_ApprovalPrediction","ID"),ziaid,8);
		 			sql.setCriteria(crit);
		 		}
		 		if(listinfo.has("start_index"))
				{
					startindex=listinfo.getInt("start_index");
					
				}
				if(listinfo.has("row_count"))
				{
					rowcount=listinfo.getInt("row_count");
				}	

				SortColumn sc = new SortColumn(Column.getColumn("ZIA_ApprovalPrediction","ACTION_DATE"),false);
				Criteria existingCriteria = sql.getCriteria();
				Criteria ziaCri=new Criteria(Column.getColumn("ZIA_ApprovalPrediction","VERIFIEDBY"), null, 0);
				existingCriteria=existingCriteria!=null ? existingCriteria.and(ziaCri) : ziaCri;
				sql.setCriteria(existingCriteria);
				sql.addSortColumn(sc);
				
		 		if(listinfo.has("search_fields")){
		 			// The count uses the full criteria and is taken before any range is set, so
		 			// total_count reflects the whole filtered set rather than the current page.
		 			DataObject totalDO = AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction",sql.getCriteria());
					
					if(!totalDO.isEmpty())
					{
						totalPrediction = totalDO.size("ZIA_ApprovalPrediction");
					}
		 		}
		 		// A start_index of zero or below sets no range, so every matching row is returned.
		 		if(startindex > 0){
					Range notifLimit = new Range(new Integer(startindex), rowcount);
					sql.setRange(notifLimit);
				}
				logger.log(Level.INFO,"rowcount after::"+rowcount);
			}
			logger.log(Level.FINE,"sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
			DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
			HdServiceDeskUtil.getInstance().getScheme();
			HdServiceDeskUtil.getInstance().getSDWebUrl();
			String subject = "";
			String mailId = "";
			String url = "";
			// startindex is bumped once per returned row and ends one past the last row served.
			// For example, with start_index 11 and 2 rows returned, it ends at 13.
			Iterator itr = ziaNotificationDO.getRows("ZIA_ApprovalPrediction");
			while(itr.hasNext()){
				JSONObject propsJSON = new JSONObject();
				
				Row ziaRow = (Row)itr.next();
				Long ziaId = (Long)ziaRow.get("ID");
				String moduleName = (String)ziaRow.get("MODULE");
				Long entity = null;
				Long approvalId = (Long)ziaRow.get("APPROVALID");
				Long actionDate = (Long)ziaRow.get("ACTION_DATE");
				String timeToDisplay = AIUtil.getTimeToDisplay(actionDate);
				if(moduleName.equalsIgnoreCase("Request"))
				{

					entity = (Long)ziaRow.get("WORKORDERID");
					Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
					subject = (String) DBUtilities.getInstance().getResultObject("WorkOrder", reqCri, "TITLE");
					// The approver row comes from the joined result already fetched and is matched
					// by this prediction's APPROVALID.
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					mailId = (String) appRow.get("EMAIL");
					url = "/WorkOrder.do?woMode=viewWO&woID="+entity;
				}
				else if(moduleName.equalsIgnoreCase("Change"))
				{
					entity = (Long)ziaRow.get("CHANGEID");
					Criteria chCri = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), entity, 0);
					subject = (String) DBUtilities.getInstance().getResultObject("ChangeDetails", chCri, "TITLE");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					mailId = (String) appRow.get("EMAIL");
					url = "/ChangeDetails.do?CHANGEID="+entity;
				}
				else if(moduleName.equalsIgnoreCase("Release"))
				{
					entity = (Long)ziaRow.get("RELEASEID");
					Criteria relCri = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entity, 0);
					subject = (String) DBUtilities.getInstance().getResultObject("ReleaseDetails", relCri, "TITLE");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					mailId = (String) appRow.get("EMAIL");
					url = "/ui/releases?entity_id="+entity+"&mode=detail";
				}
				else if(moduleName.equalsIgnoreCase("PurchaseOrder"))
				{
					entity = (Long)ziaRow.get("PURCHASEORDERID");
					Criteria poCri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), entity, 0);
					DataObject innerDO = ResourcesUtil.getInstance().get("PurchaseOrder", poCri);
					Row PORow = innerDO.getRow("PurchaseOrder");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					subject = (String)PORow.get("PONAME");
					mailId = (String) appRow.get("EMAIL");
					// The URL must be built while entity still holds the internal PURCHASEORDERID.
					// Only after that is entity swapped for the custom ID shown to the user.
					url = "/PurchaseOrder.do?module=view&poID="+entity;
					// POCUSTOMID is parsed as a number; a non-numeric value throws
					// NumberFormatException and fails the whole page.
					entity = new Long((String)PORow.get("POCUSTOMID"));
				}
				else if(moduleName.equalsIgnoreCase("PurchaseRequest"))
				{
					entity = (Long)ziaRow.get("PURCHASEREQUESTID");
					Criteria titleCri = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), entity, 0);
					subject = (String) DBUtilities.getInstance().getResultObject("PurchaseRequest", titleCri, "SUBJECT");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					mailId = (String) appRow.get("EMAIL");
					url = "/PurchaseRequest.do?task=viewPR&requestId="+entity+"&sectionLoad=false";
				}
				propsJSON.put("id",ziaId);
				propsJSON.put("module",moduleName);
				propsJSON.put("entity_id",entity);
				propsJSON.put("subject",subject);
				propsJSON.put("acted_on",timeToDisplay);
				propsJSON.put("mail_id",mailId);
				propsJSON.put("mail_content",ziaRow.get("MAILCONTENT").toString());
				propsJSON.put("predicted_action",ziaRow.get("PREDICTION"));
				propsJSON.put("helpdesk_Url",url);
				arr.put(propsJSON);
				startindex++;
				logger.log(Level.FINE,"startindex after::"+startindex);	
			}
			// An empty page forces total 0 and no more rows, even when the permitted list was
			// non-empty.
			if(ziaNotificationDO.isEmpty()){
		 		totalPrediction = 0;
				hasMoreRows = false;
		 	}
		} 
		// Example: total 12, start 1, 5 rows gives 5 < 12, so there are more rows. Start 11 with 2
		// rows gives 12 >= 12, so there are none. With no predictions, 0 >= 0 gives false.
		if(((startindex-1)) >= totalPrediction){
			hasMoreRows = false;
		}
		returnJSON.put("zia_notifications",arr);
		// total_count is sent only when the caller asks for it with get_total_count.
		if(listinfo.has("get_total_count"))
		{
			returnJSON.put("total_count",totalPrediction);
		}
		returnJSON.put("has_more_rows",hasMoreRows);
		returnJSON.put("no_of_objects",arr.length());
		logger.log(Level.FINE,"return json approval::"+returnJSON);
		return returnJSON;
	}

}
