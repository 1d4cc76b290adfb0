package com.adventnet.servicedesk.common;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import org.json.JSONObject;

public class ProblemAndChangeUtil
{
	private static ProblemAndChangeUtil pcUtil = null;
	private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
	private ResourcesUtil rUtil = null;

	/**
	 * Updates a single field of a problem / change / request and records its history.
	 **/
	public void inlineUpdateOnBasicFields(Long itemId, String module, String field, HashMap<String,Object> fieldValue)throws Exception
	{
		try
		{
			logger.log(Level.INFO,"UpdateField.jsp >>> ITEMID = "+itemId+ "  MODULE = "+module+ "  FIELD = "+field);
			
			String tableName = "WorkOrder";
			String mainColumn = "WORKORDERID";
			String resTable =null;
			String groupTable = null;
			String techColumn=null;
			Problem oldProblemBean = null;
			DataObject dataObject = null;
			DataObject oldDO = null;
			DataObject oldDOProblem = null;
			DataObject oldDOFullProblem = null;
			AccessTheChange cmAcc = AccessTheChange.getInstance();
			DataObject newChgDOForTrig =null;
			ProblemManagementUtil pmUtil = ProblemManagementUtil.getInstance();
			Object prevFieldValue = null;
			Object newFieldValue = null;
			boolean hasSSTChanged = false;
			boolean hasSETChanged = false;
			boolean hasSiteChanged = false;
			boolean hasSLAFieldsChanged = false;
			boolean hasServicesChanged = false;
	        Long currentSLA = null;
			
			if("Change".equals(module))
			{
				tableName = "ChangeDetails";
				mainColumn = "CHANGEID";
				techColumn="TECHNICIANID";
				if(field.indexOf("UDF")>=0){
					tableName = "Change_Fields";
				}
				dataObject = cmAcc.getChangeDO(itemId.toString());
				oldDO = (DataObject) dataObject.clone();
				Row changeRow = dataObject.getRow("ChangeDetails");
				if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")) {
					prevFieldValue = changeRow.get("CATEGORYID");
				} else if(field.equals("IMPACTID")||field.equals("CHANGETYPEID")||field.equals("RISKID")) {
					prevFieldValue = changeRow.get(field);
				}

                currentSLA = (Long) dataObject.getRow("ChangeDetails").get("SLAID");
			}
			else if("Problem".equals(module))
			{
				tableName = "Problem";
				resTable = "ProblemResolution";
				mainColumn = "PROBLEMID";
				groupTable = "ProblemToQueue";
				techColumn="OWNERID";
				if(field.indexOf("UDF")>=0){
					tableName = "Problem_Fields";
				}
				
				dataObject = pmUtil.getProblemDO(itemId.toString());
				oldDOFullProblem = (DataObject) dataObject.clone();
				oldProblemBean = (Problem) SDPAPIUtil.getEntityBeanObject("problem",itemId);

				
			}
			else if("Request".equals(module))
			{
				tableName = "WorkOrder";
				if(field.indexOf("UDF")>=0){
					tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
				}
			}
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			if( resTable!=null ){
				sql.addSelectColumn(Column.getColumn(resTable, "*"));
				sql.addJoin(new Join(tableName, resTable, new String[]{mainColumn},new String[]{mainColumn}, 1 ));
			}
			if(groupTable != null){
				sql.addSelectColumn(Column.getColumn(groupTable, "*"));
				sql.addJoin(new Join(tableName, groupTable, new String[]{mainColumn},new String[]{mainColumn}, 1 ));
			}
			Criteria columnCrit = new Criteria(Column.getColumn(tableName,mainColumn),itemId,0);
			sql.setCriteria(columnCrit);
			DataObject reqDO = DataAccessUtil.getInstance().get(sql);
			oldDOProblem = (DataObject) reqDO.clone();
			Row histRow = getInstance().createHistoryRow(itemId,HdServiceDeskUtil.getInstance().getUserId(),"edit",module);
		    if(!(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")))
		    {
		    	if(!(field.equals("SITEID") || field.equals(techColumn)||field.equals("GROUPID") || field.equals("QUEUEID")))
		    	{
		    		if(field.equals("SERVICEID"))
		    		{
		    			String[] values = (String[])fieldValue.get("SERVICEID");
		    			if("Change".equals(module))
		    			{
		    				boolean isTransactionStarted = false;
		    				try{
		    					if(rUtil.getUserTransaction().getStatus() != Status.STATUS_ACTIVE)
		    					{
		    						rUtil.getUserTransaction().begin();
		    	    				isTransactionStarted = true;
		    					}
		    					List<Long> currentSerList = new ArrayList<Long>();
		    					List<Long> newSerList = new ArrayList<Long>();
		    					hasServicesChanged = CMSubmission.getInstance().updateServiceDetails(dataObject,values,itemId,currentSerList,newSerList);
		    					newChgDOForTrig  = ResourcesUtil.getInstance().update(dataObject);
		    					if(HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
		    						Row changeRow = newChgDOForTrig.getRow("ChangeDetails");
		    						Boolean isEmergencyChange = (Boolean) changeRow.get("ISEMERGENCY");
		    						Long currentStatus = (Long)dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
		    						HashMap serviceDiffMap = pcUtil.getDifferenceMap(currentSerList, newSerList);
		    						cmAcc.updateCMDB(currentStatus, currentStatus, serviceDiffMap, null, isEmergencyChange);
		    					}
		    					if(isTransactionStarted){
		    						rUtil.getUserTransaction().commit();
		    					}
		    				}
		    				catch(DataAccessException e){
		    					if(isTransactionStarted){
		    						rUtil.getUserTransaction().rollback();
		    					}
		    					e.printStackTrace();
		    					logger.log(Level.SEVERE, "Exception while adding Change "+e.getMessage());
		    					throw e;
		    				}
		    			}
		    			if("Problem".equals(module))
		    			{
		    				Boolean isStatPending = false;
		    				HashMap serviceDiffMap = new HashMap();
		    				HashMap assetDiffMap = new HashMap(); 
		    				boolean cmdbEnabled=HdServiceDeskUtil.getInstance().isCMDBEnabled();
		    				if(cmdbEnabled) {
		    					Long statID = (Long)dataObject.getFirstValue("Problem","STATUSID");
		    					isStatPending = HdServiceDeskUtil.getInstance().getIsPending(statID);
		    					List<Long> servicesBeforeEdit = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
		    					List<Long> assetsBeforeEdit = ProblemManagementUtil.getInstance().getFieldValuesAsList("assets", dataObject);
		    					List<Long> servicesAfterEdit = new ArrayList<Long>();
		    					List<Long> assetsAfterEdit = new ArrayList<Long>(assetsBeforeEdit);
		    					if(values != null) {
		    						for(int i=0;i<values.length;i++) {
		    							servicesAfterEdit.add(new Long(values[i]));
		    						}
		    					}
		    					serviceDiffMap = getInstance().getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
		    					assetDiffMap = getInstance().getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);
		    				}
		    				ProblemManagementUtil.getInstance().updateServiceDetails(dataObject,values,itemId,null);
		    				ResourcesUtil.getInstance().update(dataObject);
		    				if(cmdbEnabled) {
		    					ProblemManagementUtil.getInstance().changesInCounter(isStatPending, isStatPending, serviceDiffMap, assetDiffMap);
		    				}
		    			}
		    		}
		    		else if(field.equals("ASSETID"))
		    		{
		    			String[] values = (String[])fieldValue.get("ASSETID");
		    			if("Change".equals(module))
		    			{
		    				boolean isTransactionStarted = false;
		    				try{
		    					if(rUtil.getUserTransaction().getStatus() != Status.STATUS_ACTIVE)
		    					{
		    						rUtil.getUserTransaction().begin();
		    	    				isTransactionStarted = true;
		    					}
		    					List<Long> currentAssetList = new ArrayList<Long>();
		    					List<Long> newAssetList = new ArrayList<Long>();
		    					cmAcc.updateAssetDetails(dataObject,values,itemId,currentAssetList,newAssetList);
		    					ResourcesUtil.getInstance().update(dataObject);	    
		    					if(HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
		    						Row changeRow = dataObject.getRow("ChangeDetails");
		    						Boolean isEmergencyChange = (Boolean) changeRow.get("ISEMERGENCY");
		    						Long currentStatus = (Long)dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
		    						HashMap assetDiffMap = pcUtil.getDifferenceMap(currentAssetList, newAssetList);
		    						cmAcc.updateCMDB(currentStatus, currentStatus, null, assetDiffMap, isEmergencyChange);
		    					}
		    					if(isTransactionStarted){
		    						rUtil.getUserTransaction().commit();
		    					}
		    				}
		    				catch(DataAccessException e){
		    					if(isTransactionStarted){
		    						rUtil.getUserTransaction().rollback();
		    					}
		    					e.printStackTrace();
		    					logger.log(Level.SEVERE, "Exception while adding Change "+e.getMessage());
		    					throw e;
		    				}
		    			}
		    			if("Problem".equals(module))
		    			{
		    				Boolean isStatPending = false;
		    				HashMap serviceDiffMap = new HashMap();
		    				HashMap assetDiffMap = new HashMap();
		    				boolean cmdb = HdServiceDeskUtil.getInstance().isCMDBEnabled();
		    				if(cmdb) {
		    					Long statID = (Long)dataObject.getFirstValue("Problem","STATUSID");
		    					isStatPending = HdServiceDeskUtil.getInstance().getIsPending(statID);
		    					List<Long> servicesBeforeEdit = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
		    					List<Long> assetsBeforeEdit = ProblemManagementUtil.getInstance().getFieldValuesAsList("assets", dataObject);
		    					List<Long> assetsAfterEdit = new ArrayList<Long>();
		    					List<Long> servicesAfterEdit = new ArrayList<Long>(servicesBeforeEdit);
		    					if(values != null) {
		    						for(int i=0;i<values.length;i++) {
		    							assetsAfterEdit.add(new Long(values[i]));
		    						}			    						
		    					}
		    					serviceDiffMap = getInstance().getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
		    					assetDiffMap = getInstance().getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);	    							    			
		    				}
		    				ProblemManagementUtil.getInstance().updateAssetDetails(dataObject,values,itemId,null);
		    				ResourcesUtil.getInstance().update(dataObject);
		    				if(cmdb) {
		    					ProblemManagementUtil.getInstance().changesInCounter(isStatPending, isStatPending, serviceDiffMap, assetDiffMap);
		    				}
		    			}

		    		}
		    		else if(field.equals("CHANGETYPEID"))
		    		{
		    			String val = (String)fieldValue.get("CHANGETYPEID");
		    			Object prevValue = dataObject.getFirstValue(tableName,field);
		    			dataObject.addRow(histRow);
		    			if(!val.equals("-1") && !val.equals("0"))
		    			{
		    				dataObject.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue==null?"":prevValue.toString(),val,module));
		    				dataObject.set(tableName,"CHANGETYPEID", new Long(val));
		    			}
		    			else{
		    				dataObject.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue==null?"":prevValue.toString(),"",module));
		    				if(val.equals("-1")){
			    				val = "0";
			    			}
		    				dataObject.set(tableName,"CHANGETYPEID",null);
		    			}
		    			boolean isPreApprovalReset = cmAcc.isPreApprovalReset(prevValue==null?null:prevValue.toString(), val);
		    			HdServiceDeskUtil.getInstance().getUserId();

		    			Row changeRow = dataObject.getRow("ChangeDetails");
		    			
		    			ChangeManagementUtil acc= ChangeManagementUtil.getInstance();
		    			acc.updateApprovalDetails(dataObject, changeRow, isPreApprovalReset);
		    			
		    			newChgDOForTrig = ResourcesUtil.getInstance().update(dataObject);
		    		}
		    		else
		    		{
		    			if(field.equals("IMPACTID") && module.equals("Problem"))
		    			{
		    				tableName = "ProblemResolution";
		    			}
		    			Object prevValue;
		    	    	if(!reqDO.containsTable(tableName) && tableName.equals("Problem_Fields"))
		    	    	{
		    	    		Row probfieldRow = new Row("Problem_Fields");
		    	    		probfieldRow.set("PROBLEMID", itemId);
		    	    		reqDO.addRow(probfieldRow);
		    	    		prevValue = null;
		    	    	}
		    	    	else
		    	    	{
		    	    		prevValue = reqDO.getFirstValue(tableName,field);
		    	    	}
		    			if(prevValue == null) prevValue = "";
		    			Object value = null;
		    			String val = (String)fieldValue.get("OTHERFIELDVALUE");
		    			String type = (String)fieldValue.get("OTHERFIELDTYPE");
		    			value = val;
		    			if(type !=null){
		    			
			    			if(type.equals("Long") )
			    			{
			    				if(!val.trim().equals(""))
			    				{
			    					value = new Long(val);
			    				}
			    				else
			    				{
			    					value = null;
			    				}
			    			}
			    			else if(type.equals("String"))
			    			{
			    				value = new String(val);			    				
			    			}
			    			else if(type.equals("Date"))
			    			{
			    				if(val == null || val.equals("") || val.equals("0") || val.equals("-1"))
			    					value = null;
			    				else{
			    					long crTime = DateTime.dateInLong(val);
			    					value = new Long(crTime);
			    				}
			    			}
		    			}
		    			if((type == null || !type.equals("Date")) && field.indexOf("UDF_LONG")==-1 && value != null && (value.toString().equals("-1") || value.toString().equals("0")))
		    			{
		    				value = null;
		    			}
		    			if((field.equals("INITIATORID") || field.equals("ORIGINATORID")) && ("Change".equals(module) || "Problem".equals(module)))
		    			{
		    				String reqId = (String)fieldValue.get("REQUESTERID");
		    				String reqName = (String)fieldValue.get("REQUESTERNAME");
		    				String siteIdStr = (String)fieldValue.get("SITEID");
		    				boolean userEmpty = false;
		    				if((reqId == null && reqName.equals("")) || (reqId != null && reqId.equals("") && reqName.equals("")) )
		    				{
		    						userEmpty=true;
		    				}
		    				if(!userEmpty)
		    				{
		    					Long rId = null;
		    					if(reqId != null && !reqId.equals(""))
		    					{
		    						rId = new Long(reqId);
		    					}
		    					if(siteIdStr!=null && !siteIdStr.equals("null")){
		    						try {
		    							value =	WorkOrderUtil.getInstance().checkForUser(rId,reqName,new Long(siteIdStr));
		    						}
		    						catch(NumberFormatException nfe) {
		    							logger.log(Level.SEVERE,nfe.getMessage()+" at checkforuser() uid::"+reqId+" uname::"+reqName+" siteid:"+siteIdStr);
		    							value = null;
		    						}
		    					}
		    					else{
		    						value =	WorkOrderUtil.getInstance().checkForUser(rId,reqName);
		    					}
		    					value = new Long(value.toString());
		    				}
		    			}
		    			if (HdServiceDeskUtil.getInstance().isCMDBEnabled()
								&& (field.equals("STATUSID") || field.equals("STAGEID"))) {
							List<Long> servicesNochange = new ArrayList<Long>();
							List<Long> assetsNochange = new ArrayList<Long>();
							Boolean isOldStatusPending = false;
							Boolean isNewStatusPending = false;
							Long oldStatusId = new Long(reqDO.getFirstValue(
									tableName, field).toString());
							Long newClosedTime = new Long(reqDO
									.getFirstValue("Problem", "CLOSEDTIME")
									.toString());
							Long oldClosedTime = new Long(oldDOProblem
									.getFirstValue("Problem", "CLOSEDTIME")
									.toString());
							if (module.equals("Problem")) {
								servicesNochange = ProblemManagementUtil
										.getInstance().getFieldValuesAsList(
												"services", dataObject);
								assetsNochange = ProblemManagementUtil
										.getInstance().getFieldValuesAsList(
												"assets", dataObject);
								isOldStatusPending = HdServiceDeskUtil
										.getInstance().getIsPending(
												oldStatusId);
								Long newStatusID = new Long(val);
								isNewStatusPending = HdServiceDeskUtil
										.getInstance().getIsPending(
												newStatusID);
								Long  resolvedID = HdServiceDeskUtil
										.getInstance().getStatusID(
												"Resolved");
								if (isNewStatusPending
										|| (resolvedID != null &&  resolvedID.equals(newStatusID))) {
									reqDO.set("Problem", "CLOSEDTIME",
											Integer.valueOf(0));

									if ((oldClosedTime != 0L)
											&& (oldClosedTime != 0L)) {
										reqDO.addRow(createHistoryDiffRow(histRow.get("HISTORYID"), "CLOSEDTIME",
												oldClosedTime.toString(),
												"", "Problem"));
									}
								} else if(newClosedTime.equals(oldClosedTime) && !newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))){
									Long currentClosedTime = System.currentTimeMillis();
									reqDO.set("Problem", "CLOSEDTIME",
											System.currentTimeMillis());
									reqDO.addRow(createHistoryDiffRow(
											histRow.get("HISTORYID"),
											"CLOSEDTIME",
											oldClosedTime.toString(),
											currentClosedTime.toString(),
											"Problem"));
								}
							}
							HashMap servicesMap = new HashMap();
							servicesMap.put("Nochange", servicesNochange);
							HashMap assetsMap = new HashMap();
							assetsMap.put("Nochange", assetsNochange);
							// update the service and asset counters after the status edit
							if (module.equals("Problem")) {
								ProblemManagementUtil.getInstance()
										.changesInCounter(isOldStatusPending,
												isNewStatusPending,
												servicesMap, assetsMap);
							}
						}
		    			if(module.equals("Change") && field.equals("ISRETROSPECTIVE")) {
		    				value = Boolean.valueOf(val);
		    			}
		    			reqDO.set(tableName,field, value);
		    			reqDO.addRow(histRow);
		    			if(type!=null && type.equals("Date"))
		    			{
			    			if(prevValue != null && (!prevValue.toString().equals("") && !prevValue.toString().equals("0")) && (val.equals("-1") || val.equals("0") || val.equals("")) )
			    			{
			    				reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue.toString(),"",module));
			    			}
			    			else if(!(val.equals("-1") || val.equals("0") || val.equals("")) )
			    			{
			    				reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue.toString(),value.toString(),module));
			    			}
		    			}
		    			else {
			    			if(prevValue != null && !prevValue.toString().equals("") && (val.equals("-1") || val.equals("0") || val.equals("")) )
			    			{
			    				reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue.toString(),"",module));
			    			}
			    			else if(!val.equals("-1") && !val.equals("0") && !val.equals("") )
			    			{
			    				reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue.toString(),value.toString(),module));
			    			}
		    			}
		    			reqDO = ResourcesUtil.getInstance().update(reqDO);
		    			
		    			if( (field.equals("OWNERID") || field.equals("TECHNICIANID")) && value != null && !value.equals("-1") && "Problem".equals(module) )
						{
		    				dataObject = ProblemManagementUtil.getInstance().getProblemDO(itemId.toString());
							getInstance().assignOwnerNotification(itemId, new Long(value.toString()), module,dataObject);
						}
		    		}
		    	}
		    	else
		    	{
		    		
		    		Object prevSite = reqDO.getFirstValue(tableName,"SITEID");
					Object prevTech = reqDO.getFirstValue(tableName,techColumn);
					Object prevGroup=null;
					String groupId=null;
					if("Change".equals(module))
					{
						prevGroup = reqDO.getFirstValue(tableName,"GROUPID");
						groupId =(String)fieldValue.get("GROUPID");
						logger.log(Level.FINE,"Group values on spot edit prevgroup "+prevGroup+" current group"+groupId);
					}else if("Problem".equals(module)){
						if(reqDO.containsTable("ProblemToQueue")){
							prevGroup = reqDO.getFirstValue("ProblemToQueue","QUEUEID");
							groupId = (String)fieldValue.get("QUEUEID");
						}else{
							// no queue assigned yet: add a queue row for the chosen queue
							if(fieldValue.get("QUEUEID")!=null && !"-1".equals(fieldValue.get("QUEUEID")) && !"0".equals(fieldValue.get("QUEUEID"))) {
								Row probQueue = new Row("ProblemToQueue");
								probQueue.set("PROBLEMID",reqDO.getFirstValue("Problem","PROBLEMID"));
								probQueue.set("QUEUEID",fieldValue.get("QUEUEID"));
								probQueue.set("ASSIGNEDTIME",System.currentTimeMillis());
								reqDO.addRow(probQueue);
							}
						}
					}
					String siteId =(String)fieldValue.get("SITEID");
					String techId =(String)fieldValue.get("TECHNICIANID");
					if(prevSite == null) prevSite = "-1";
					if(prevTech == null) prevTech = "-1";
					if(prevGroup == null) prevGroup = "-1";
					reqDO.addRow(histRow);
					if(ServiceDeskUtil.getInstance().isSiteEnabled() && !prevSite.toString().equals(siteId))
					{
						if(siteId!=null || prevSite!=null || siteId!=null && siteId.equals(prevSite) ){
			    			Long tempSite = null;
			    			if(siteId!=null && !siteId.equals("-1") && !siteId.equals("0") && !siteId.equals("")){
			    				tempSite = new Long(siteId);
			    			}
			    			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(tempSite, itemId, module.toLowerCase());
			    		}
		    			if(prevSite.equals("-1")) prevSite= "";
		    			
			    		if(!siteId.equals("-1") && !siteId.equals("0")){
			    			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"SITEID",prevSite.toString(),siteId.toString(),module));
				    		reqDO.set(tableName,"SITEID",new Long(siteId));
			    		}
			    		else{
			    			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"SITEID",prevSite.toString(),null,module));
			    			reqDO.set(tableName,"SITEID",null);
			    		}
					}
					if(techId != null && !prevTech.toString().equals(techId))
					{
						boolean prevnull=false;
						if(prevTech.equals("-1")){
							prevnull =true;
							prevTech ="";
						}
						if(!"-1".equals(techId) && !"0".equals(techId)) {
							reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),techColumn,prevTech.toString(),techId.toString(),module));
							reqDO.set(tableName,techColumn,new Long(techId));
						}
						else if(!prevnull){
							reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),techColumn,prevTech.toString(),"",module));
							reqDO.set(tableName,techColumn,null);
						}
					}
					if("Change".equals(module))
					{
						if(groupId != null && !prevGroup.toString().equals(groupId))
						{
							
							if("-1".equals(prevGroup)){
								prevGroup = "";
							}
							if("-1".equals(groupId))
							{
								reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"GROUPID",prevGroup.toString(),"",module));
								reqDO.set(tableName,"GROUPID",null);
							}	
							else {
								reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"GROUPID",prevGroup.toString(),groupId.toString(),module));
								reqDO.set(tableName,"GROUPID",new Long(groupId));
							}
						}
					}
					else if("Problem".equals(module))
					{
						groupId = (String)fieldValue.get("QUEUEID");
						if(!prevGroup.toString().equals(groupId))
						{
							
							if("-1".equals(prevGroup)){
								prevGroup = "";
							}
							if(!("-1".equals(groupId) || "0".equals(groupId)) && groupId != null){
								reqDO.set("ProblemToQueue","QUEUEID",new Long((String)fieldValue.get("QUEUEID")));
								reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"QUEUEID",prevGroup.toString(),(String)fieldValue.get("QUEUEID"),module));
							}
							else if(!"".equals(prevGroup)){
								Row deleterow = reqDO.getFirstRow("ProblemToQueue");
								reqDO.deleteRow(deleterow);
								reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"QUEUEID",prevGroup.toString(),"",module));
							}
						}
					}
					ResourcesUtil.getInstance().update(reqDO);
					if( techId != null && !prevTech.toString().equals(techId) ) {
						
						if("Problem".equals(module)){
							dataObject = pmUtil.getProblemDO(itemId.toString());
						}
						pcUtil.assignOwnerNotification(itemId, new Long(techId), module, dataObject);
						
					}
					
		    	}
		    }
		    else
		    {
		    	Object prevCat = reqDO.getFirstValue(tableName,"CATEGORYID");
				Object prevSubCat = reqDO.getFirstValue(tableName,"SUBCATEGORYID");
				Object prevItem = reqDO.getFirstValue(tableName,"ITEMID");
				
				String catId =(String)fieldValue.get("CATEGORYID");
				String subCatId =(String)fieldValue.get("SUBCATEGORYID");
				String cs_itemId =(String)fieldValue.get("CS_ITEMID");
				
				if(prevCat == null) prevCat = "-1";
				if(prevSubCat == null) prevSubCat = "-1";
				if(prevItem == null) prevItem = "-1";
				reqDO.addRow(histRow);
				
				if(!prevCat.toString().equals(catId))
				{
					if(prevCat.equals("-1")) prevCat = "";
					if(!catId.equals("-1") && !catId.equals("0")){
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"CATEGORYID",prevCat.toString(),catId.toString(),module));
						reqDO.set(tableName,"CATEGORYID",new Long(catId));
					}
					else{
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"CATEGORYID",prevCat.toString(),"",module));
						reqDO.set(tableName,"CATEGORYID",null);
					}
				}
				if(subCatId != null && !prevSubCat.toString().equals(subCatId))
				{
					if(prevSubCat.equals("-1")) prevSubCat = "";
					if(!subCatId.equals("-1") && !subCatId.equals("0")){
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"SUBCATEGORYID",prevSubCat.toString(),subCatId.toString(),module));
						reqDO.set(tableName,"SUBCATEGORYID",new Long(subCatId));
					}
					else{
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"SUBCATEGORYID",prevSubCat.toString(),"",module));
						reqDO.set(tableName,"SUBCATEGORYID",null);
					}
				}
				if(cs_itemId != null && !prevItem.toString().equals(cs_itemId))
				{
					if(prevItem.equals("-1")) prevItem = "";
					if(!cs_itemId.equals("-1") && !cs_itemId.equals("0")){
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"ITEMID",prevItem.toString(),cs_itemId.toString(),module));
						reqDO.set(tableName,"ITEMID",new Long(cs_itemId));
					}
					else{			    		
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"ITEMID",prevItem.toString(),"",module));
						reqDO.set(tableName,"ITEMID",null);
					}
				}

				newChgDOForTrig = ResourcesUtil.getInstance().update(reqDO);
		    }
		    if("Change".equals(module)){
	        	boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change"); 
	        	if(isTriggerEnabled) {
	        		JSONObject oldJSON = new JSONObject();
	        	
					boolean skipAuth = true;
					boolean removeInternalFields = true;
					oldJSON.put("change_info", ChangeODAPIUtil.getInstance().getChange(itemId,skipAuth,removeInternalFields));				
					ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChgDOForTrig,oldDO,itemId,"Edit","change",oldJSON);	
				}
		    	ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
	    		DataObject dObj = CMQueryUtil.getInstance().getChangeDOForSLAMatching(itemId);

	    		if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")) {
	    			field = "CATEGORYID";
				}
				if(field.equals("CATEGORYID") || field.equals("IMPACTID") || field.equals("CHANGETYPEID") || field.equals("RISKID") || field.equals("SCHEDULEDSTARTTIME") || field.equals("SCHEDULEDENDTIME")) {
					newFieldValue = dObj.getRow("ChangeDetails").get(field);
				}

				if(prevFieldValue == null && newFieldValue != null || (prevFieldValue != null && newFieldValue == null) || ((prevFieldValue != null && newFieldValue != null) && !(prevFieldValue.toString().equals(newFieldValue.toString())))) {
					if(field.equals("CATEGORYID") || field.equals("IMPACTID")||field.equals("CHANGETYPEID")||field.equals("RISKID")) {
						hasSLAFieldsChanged = true;
					} else if(field.equals("SCHEDULEDSTARTTIME")){
	        			hasSSTChanged = true;
					} else if(field.equals("SCHEDULEDENDTIME")){
	        			hasSETChanged = true;
					}
				} 
				
				hasSLAFieldsChanged = hasSLAFieldsChanged || hasServicesChanged;
				if(hasSLAFieldsChanged || hasSSTChanged || hasSETChanged) {
	    			dObj = ChangeManagementUtil.getInstance().applySLAForChange(dObj,Boolean.valueOf(hasSLAFieldsChanged), Boolean.valueOf(hasSSTChanged), Boolean.valueOf(hasSETChanged),Boolean.valueOf(hasSiteChanged),currentSLA);
				}
	        }
		    
		    // record the updated time on every problem edit
		    if("problem".equalsIgnoreCase(module))
	        {
		    	if(field.equalsIgnoreCase("SERVICEID") || field.equalsIgnoreCase("ASSETID"))
	    		{
		    		pmUtil.addUpdatedTime(dataObject, oldDOFullProblem, itemId);
	    		}
		    	else
		    	{
		    		pmUtil.addUpdatedTime(reqDO, oldDOProblem, itemId);
		    	}
	        }
		  if("problem".equalsIgnoreCase(module))
		  {
			  pmUtil.invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, itemId, oldProblemBean, EntityOperation.UPDATE, null);
		  }
		}
		catch(Exception e)
        {
			e.printStackTrace();
			throw e;
        }	
	}
}
