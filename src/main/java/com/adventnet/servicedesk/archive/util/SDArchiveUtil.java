/*
 * Moves old service-desk requests out of the active tables, either deleting them outright or
 * copying them into archive tables and files. A scheduled call to runWorkOrderArchive on the
 * single instance from getInstance drives the work. That method first runs the optional deletion
 * phase, which pages request ids through an email exception filter (handleToCcException) and
 * deletes each one through the API. It then runs the optional archive phase, which reads an XML
 * layout (SDPArchive.xml plus a per-helpdesk dynamic file) and hands batches of ids to
 * archiveAndRemoveData inside a transaction. Each batch copies rows per archiveTable element,
 * writes content to html files, moves attachment files, lowers CMDB counts, deletes active rows
 * per RemoveActiveData element and finally drops content attachments. Batch size, time limit,
 * table list, exception rows and the parsed document are instance state that runWorkOrderArchive
 * sets before the helpers read it.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDArchiveUtil {
	
	/**
	 * Set by the first getInstance call and then returned by every later one; it holds the
	 * configuration read at that first call.
	 */
	public static SDArchiveUtil sdArchiveUtilObj = null;

	public  Logger logger = Logger.getLogger(SDArchiveUtil.class.getName());
	
	/**
	 * Ids per transaction batch in the archive phase and per INSERT chunk in
	 * moveDataToArchiveTables; stays 100 unless GlobalConfig holds a positive value.
	 */
	int segmentationMaxCount = 100;
	/**
	 * Hours a run may spend before its loops stop. Values above 12 are reset to 5, and a negative
	 * value turns the limit off because each loop only checks elapsed time when this is zero or
	 * more.
	 */
	int archiveTimeLimitHrs = 5;
	
	/**
	 * Archive_Exceptions rows with TO_EMAIL or CC_EMAIL rules for the current phase.
	 * runWorkOrderArchive reloads it before the deletion loops and again before the archive loop,
	 * and handleToCcException reads it, so it must be loaded before that method is called.
	 */
	private DataObject emailFilterDataObj = null;

	/**
	 * Folders, set in getInstance, under which writeToFile places one html file per id for
	 * descriptions, resolutions, notifications and conversations.
	 */
	private String baseDirForDesc = null;
	private String baseDirForReso = null;
	private String baseDirForNotification = null;
	private String baseDirForConversation = null;
	
	/**
	 * Archive attachment folder, set in getInstance alongside the content folders.
	 */
	private String baseDirForAttachment = null;
	
	/**
	 * Trimmed names of every table known to the metadata, refilled at the start of
	 * runWorkOrderArchive. getIdArrayForCriteria returns null for any table not in it, so it must
	 * be filled before that method runs.
	 */
	private ArrayList tablesList = new ArrayList();
	/**
	 * Archive layout for the current run: SDPArchive.xml with the dynamic archiveTable elements
	 * appended. The transaction callback reads it.
	 */
	Document xmlDocument;
	
	/**
	 * Batch handed to the transaction callback. It is a field because an anonymous class can only
	 * read effectively final locals, and the batch is reassigned on every pass.
	 */
	Long [] subArray;

	/**
	 * Instances are built only through getInstance, which also loads the configuration after
	 * construction.
	 */
	private SDArchiveUtil () throws Exception {

	}

	
	/**
	 * On the first call, builds the instance and reads the batch size and time limit from
	 * configuration. It also derives the archive folders from the root dir joined directly with
	 * 'archive'. Later calls return the same object without rereading configuration.
	 */
	public static SDArchiveUtil getInstance () throws Exception {
		if ( sdArchiveUtilObj == null ) {
			sdArchiveUtilObj = new SDArchiveUtil ();
			sdArchiveUtilObj.setSegmentationMaxCount();
			sdArchiveUtilObj.setArchiveTimeLimit();
      		 String rootDir = SDDataManager.getInstance().getRootDir()+"archive"; // No I18N
      		 sdArchiveUtilObj.baseDirForAttachment = rootDir +File.separator+ "fileAttachments"; // No I18N
      		 sdArchiveUtilObj.baseDirForDesc = rootDir +File.separator+ "arcDescription"; // No I18N
      		 sdArchiveUtilObj.baseDirForReso= rootDir +File.separator+ "arcResolution"; // No I18N
      		 sdArchiveUtilObj.baseDirForNotification= rootDir +File.separator+ "arcNotification"; // No I18N
      		 sdArchiveUtilObj.baseDirForConversation = rootDir +File.separator+ "arcConversation"; // No I18N
		}
		return sdArchiveUtilObj;
	}


	/**
	 * Looks up the archive max-count parameter in GlobalConfig. A missing row, a missing value or
	 * a count of zero or less keeps the default 100. A non-numeric value throws inside the try and
	 * is logged, also keeping the default. For example, '250' gives batches of 250 ids.
	 */
	private void setSegmentationMaxCount ()  throws Exception {

		try {

			Criteria c = new Criteria (new Column ("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.archiveCategory, QueryConstants.EQUAL);  // No I18N
			Criteria c1 = new Criteria (new Column ("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.archiveMaxCountParameter, QueryConstants.EQUAL);  // No I18N			
			c = c.and(c1);

			DataObject dataObj = ResourcesUtil.getInstance ().get("GlobalConfig", c);

			if ( ! dataObj.isEmpty() )  {
				String valueStr = (String)dataObj.getValue("GlobalConfig", "PARAMVALUE", c);  // No I18N
				
				logger.log(Level.FINE,"valueStr @ setSegmentationMaxCount() ==> {0}", valueStr);  // No I18N
				if ( valueStr !=null ) {
					int count = Integer.parseInt(valueStr);
					if ( count > 0 ) {
						segmentationMaxCount = count;
					}
				}
			}
		}catch ( Exception e) {
			logger.log(Level.SEVERE, "Exception @ setSegmentationMaxCount()");  // No I18N
			e.printStackTrace();    
		}		
		logger.log(Level.INFO, "segmentationMaxCount Value after setSegmentationMaxCount() ==> {0}", segmentationMaxCount);  // No I18N
	}
	
	private void setArchiveTimeLimit () throws Exception {

		try {

			// Reads from the cached global configuration instead of querying the table as
			// setSegmentationMaxCount does.
			DataObject dataObj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
			
			if ( ! dataObj.isEmpty() )  {
				Criteria c = new Criteria (new Column ("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.archiveCategory, QueryConstants.EQUAL);  // No I18N
				Criteria c1 = new Criteria (new Column ("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.archiveTimeLimitParameter, QueryConstants.EQUAL);  // No I18N			
				c = c.and(c1);
				Row row = dataObj.getRow("GlobalConfig", c);
				if(row != null) {
					String valueStr = (String)row.get("PARAMVALUE");  // No I18N
					logger.log(Level.FINE,"valueStr @ setArchiveTimeLimit() ==> {0}", valueStr);  // No I18N
					// A stored 8 is kept and a stored 20 is reset to 5. A non-numeric value throws
					// before assignment, so the previous value stays.
					if ( valueStr !=null ) { 
						this.archiveTimeLimitHrs = Integer.parseInt(valueStr);
						if ( this.archiveTimeLimitHrs >12 ) {
							this.archiveTimeLimitHrs = 5;
							logger.log(Level.INFO, "RESET archiveTimeLimitHrs=5. DB Value {0} > 12  ==> {0}", valueStr);  // No I18N
						}
					}
				}
			}
		}catch ( Exception e) {
			logger.log(Level.SEVERE, "Exception @ setArchiveTimeLimit()");  // No I18N
			e.printStackTrace();    
		}		
		logger.log(Level.INFO, "archiveTimeLimitHrs Value @ setArchiveTimeLimit() ==> {0}", this.archiveTimeLimitHrs);  // No I18N
	}

	private static final String COMMA = ",";
	private static final String DOT = ".";

	private static final int WO_GROUP_COUNT = 1000;


	

	/**
	 * Runs one scheduled pass: deletion (if enabled) before archiving (if enabled), then it
	 * records the finish time. Each phase reads 1000 ids per page and stops when a page comes back
	 * short or the elapsed whole hours reach archiveTimeLimitHrs. Any exception that escapes a
	 * phase is rethrown to the caller.
	 */
	public void runWorkOrderArchive () throws Exception {
			
		GlobalConfigUtil globalConfigInstance = GlobalConfigUtil.getInstance();
		
		// The table list is rebuilt on every run, so getIdArrayForCriteria sees the tables present
		// at the time of this run.
		tablesList = new ArrayList();
		List tableDefinitionList = MetaDataUtil.getTableDefinitions();
     	for (int i=0; i<tableDefinitionList.size(); i++) {
        	TableDefinition tD = (TableDefinition)tableDefinitionList.get(i);
        	tablesList.add(tD.getTableName().trim());
     	}
     	
    	// Every log row of a run passes a null owner, which addArchiveLog stores as 1, and type
    	// Info unless a failure is being logged.
    	Long ownerId = null;
    	String logType = "Info";  // No I18N
    	String logAction = null;
    	String probCause = null;
    			
     	int timeTakenInHrs=0;
   	 	
		try {
			// Start of the run. All loops measure elapsed time from here, so time spent deleting
			// counts against the archive phase's limit too.
			long startTime = System.currentTimeMillis();

			// for TO_EMAIL, CC_EMAIL will be considered as one and scheduled deletion/archiving will be done based on 'OR' condiition
     	 	Criteria c1 = new Criteria (new Column ("Archive_Exceptions", "RULE_STRING"), "TO_EMAIL", QueryConstants.EQUAL);  // No I18N
     	 	Criteria c2 = new Criteria (new Column ("Archive_Exceptions", "RULE_STRING"), "CC_EMAIL", QueryConstants.EQUAL);  // No I18N
      	 	// TO_EMAIL and CC_EMAIL rules are ORed together, and each phase ANDs its own
      	 	// EXCEPTION_TYPE on before loading the rows.
      	 	Criteria c = c1.or(c2);
      	  	 	 			    	 		
			// deletion should happen first and then archive
			
    		String isDeletionEnabled = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.scheduleDeletionParameter, SDArchiveConfigUtil.deletionCategory);
	    	// Deletion runs only when the flag is exactly the string 'true'.
	    	if (isDeletionEnabled!=null && isDeletionEnabled.equals("true")) {
	    		
	    		String logMessageForDel = "Scheduled Data Deletion started.";  // No I18N
	    		addArchiveLog(ownerId, logMessageForDel, probCause, logType, logAction);
	    		
		    	String dateCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.dateParameter, SDArchiveConfigUtil.deletionCategory);		    	
		    	String durationCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.durationParameter, SDArchiveConfigUtil.deletionCategory);		    	
		    	String statusCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.statusParameter, SDArchiveConfigUtil.deletionCategory);
		    				    			
		    	// The date, duration and status settings must all be present. Otherwise both
		    	// deletion loops are skipped, although the start message is already logged.
		    	if (dateCriteriaStr != null && durationCriteriaStr != null && statusCriteriaStr != null) {

		    		SelectQuery sql = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests(SDArchiveConfigUtil.deletionExceptionType, false);

			    	Criteria typeCrit = new Criteria (Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), SDArchiveConfigUtil.deletionExceptionType, QueryConstants.EQUAL);  // No I18N
			    	emailFilterDataObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));  // No I18N
			    	
					HashMap transObj = new HashMap();
					// The transient object marks these API deletes as internal scheduled direct
					// deletes; the same map is passed to every delete call.
					WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
					woTransObj.setIsInternalScheduleDirectDelete(true);
					transObj.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);  // No I18N

			    
			    	boolean loopArchive = true;					
		    		boolean isTimeOut =false;
		    		
		    		int rangeStart = 1;
					int rangeRowsCount = 1000;
					
					// loCntVal counts deletions that did not succeed. Successfully deleted rows
					// leave the result set while failed ones stay, so the page start is shifted
					// past the rows left behind. For example, after two failed deletes the next
					// page is read from row 3. The counter also indexes catchedWOIds.
					int loCntVal = 0;

					// Deletes are made in the name of the system user.
					Long userId = ServiceDeskUtil.getInstance().getSystemUser();
					
					APIRequest apiRequest = null;
					
					logger.log(Level.INFO,"Scheduled Active request deletion started");
							    		
				    while ( loopArchive && (! isTimeOut) )  {
				    	 
				    	Range range = new Range(rangeStart+loCntVal, rangeRowsCount);  
				    	sql.setRange (range);
				    	 
				      	// Ids matched by the deletion rule query; the next call removes those
				      	// protected by an email exception.
				      	Long[] delWOIdsBeforeTOCC = getWorkOrderId (sql);
				      	
				      	Long[] delWOIds = handleToCcException(delWOIdsBeforeTOCC, false);
				      			
				      	Long[] catchedWOIds = null;
				      							      	
				      	
				      	// A missing or short page means the rule query has no more rows, so this
				      	// is the last pass.
				      	if ( delWOIds ==null || (delWOIds != null && delWOIds.length < rangeRowsCount ) ) {
				      		loopArchive = false;
				      	} 				      			      				      
	
				      	if ( delWOIds != null && delWOIds.length > 0 ) {		      
				      				      		
				      		logger.log(Level.INFO,"Ids taken for request deletion {0} ",delWOIds);  // No I18N 
				      		
				      		catchedWOIds = new Long[delWOIds.length];
				      		
				      		for (Long delWOId : delWOIds) {
				      			// Each id is first reported to the ZRME framework as deleted and
				      			// then deleted through the request API. A non-success status
				      			// records the id as caught and the loop goes on with the next id.
				      			ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().updateforAA("Request","isDeleted","false","true","RequestID",delWOId.toString());
								apiRequest = SDPAPIUtil.invokeAPICall("request", delWOId, EntityOperation.DELETE, null, null, null, true, userId, false, transObj); 
								if( apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS ) {
									catchedWOIds[loCntVal++] = delWOId;
								}
				      		}
		
				      	}
				      	
				      	// Elapsed time is truncated to whole hours: 4h 59m counts as 4 and
				      	// continues under a 5-hour limit, while 5h 1m counts as 5 and stops the
				      	// loop. The check runs only after a whole page.
				      	if ( archiveTimeLimitHrs >= 0 ) 
						{
							long currentTime = System.currentTimeMillis();
							timeTakenInHrs = (int)(currentTime - startTime) /3600000;
							if ( timeTakenInHrs >= archiveTimeLimitHrs ) {
								isTimeOut = true;
								logger.log(Level.INFO,"Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] {archiveTimeLimitHrs, timeTakenInHrs});  // No I18N								
							}				
						}	
				      	
				      	if(catchedWOIds != null) {
				      		logger.log(Level.INFO,"{0} catched while deleting active requests", catchedWOIds);  // No I18N
			      		}
			      	 }

					logger.log(Level.INFO,"Active requests Deleted successfully @runWorkOrderArchive ");  // No I18N

					// Flags and the failure offset are reset for the archived-request deletion.
					// Elapsed time is still measured from startTime, so if the limit was already
					// reached, the next loop stops after its first page.
					loopArchive = true;
					isTimeOut =false;
					loCntVal = 0;
			    
					logger.log(Level.INFO,"Scheduled Archive requests deletion started");
					
			    	// The archived-request deletion query is stored in GlobalConfig as a saved
			    	// query id and loaded through QueryUtil.
			    	String queryId = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.archiveRequestDeletionSQID, SDArchiveConfigUtil.deletionCategory);
			    
			    	if(queryId != null){			    				    		
					    		
					    		SelectQuery archiveDelSql = QueryUtil.getSelectQuery(Long.parseLong(queryId));
					    		
					    		logger.log(Level.INFO,"Select Query taken for archive request deletion : {0}", RelationalAPI.getInstance().getSelectSQL(archiveDelSql));  // No I18N
					    		
						    	while ( loopArchive && (! isTimeOut) )  {
						
						    		Range range = new Range(rangeStart+loCntVal, rangeRowsCount);
						    		archiveDelSql.setRange(range);
						    	 	
						    		// Ids come from Arc_WorkOrder and are filtered against
						    		// Arc_WorkOrder_Recipients.
						    		Long [] arcWOIDsBeforeTOCC = getArchiveWorkorderIDs (archiveDelSql);
						    		
						    		Long [] arcWOIDs = handleToCcException(arcWOIDsBeforeTOCC, true);
						    		
						    		Long[] archiveCatchedWOIDs = null;
									
						    		if ( arcWOIDs ==null || (arcWOIDs != null && arcWOIDs.length < rangeRowsCount ) ) {
						    			loopArchive = false;
						    		}
		
						    		if ( arcWOIDs != null && arcWOIDs.length > 0 ) {
						    		
						    			String deletedArchiveIds = ""; 
						    			logger.log(Level.INFO,"Ids taken for archive request deletion : {0} ", arcWOIDs);  // No I18N
									
							    		archiveCatchedWOIDs = new Long[arcWOIDs.length];
							    			
						    			for ( long arcWOId : arcWOIDs ) {
						    			  		    			  		    			  			
						    			  	// Archived requests are deleted through the
						    			  	// archive_request API without the transient map.
						    			  	// Successful ids are gathered into a comma-joined
						    			  	// string, for example '11,12,', which feeds one Delete
						    			  	// log row per page.
						    			  	apiRequest = SDPAPIUtil.invokeAPICall("archive_request", arcWOId, EntityOperation.DELETE, null, null, null, true, userId, false, null); 
								    		if( apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS ) {
								    			archiveCatchedWOIDs[loCntVal++] = arcWOId;
								    		}
								    		else {
								    			deletedArchiveIds+= arcWOId+ COMMA;
								    		}
		
						    			}
						    			addArchiveLog(ownerId, "Deleted Archived Requests : "+deletedArchiveIds, probCause, "Info", "Delete");
						    		}
	
							      	
							      	if ( archiveTimeLimitHrs >= 0 ) 
									{
										long currentTime = System.currentTimeMillis();
										timeTakenInHrs = (int)(currentTime - startTime) /3600000;
										if ( timeTakenInHrs >= archiveTimeLimitHrs ) {
											isTimeOut = true;
											logger.log(Level.INFO,"Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] {archiveTimeLimitHrs, timeTakenInHrs});  // No I18N								
										}				
									}	
							      	
							      	if(archiveCatchedWOIDs != null) {
							      		logger.log(Level.INFO,"{0} catched while deleting archive requests", archiveCatchedWOIDs);  // No I18N
						      		}
							    }
					    		logger.log(Level.INFO,"Scheduled archive requests deletion completed");
					    			
					    	}
					    	else{
					    		logger.log(Level.INFO,"Select query for active requests deletion is null"); // No I18N
					    	}
		    		}
			}


			// Archiving is controlled by its own flag, which must be exactly 'true', whether or
			// not deletion ran.
			String isArchive = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.scheduleArchiveParameter, SDArchiveConfigUtil.archiveCategory);
	
			if (isArchive!=null && isArchive.equals("true")) {
				
				String logMessageForArchive = "Scheduled Data Archiving started.";  // No I18N
				addArchiveLog(ownerId, logMessageForArchive, probCause, logType, logAction);
							
				SelectQuery archiveRuleQuery = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests(SDArchiveConfigUtil.archiveExceptionType, false);
		    	
				Criteria typeCrit = new Criteria (Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), SDArchiveConfigUtil.archiveExceptionType, QueryConstants.EQUAL);  // No I18N
		    	// The exception rows are reloaded with the archive exception type, replacing the
		    	// deletion ones.
		    	emailFilterDataObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));  // No I18N
	    					
		    	// rangeStart stays 1 because archived ids leave WorkOrder. It moves forward only
		    	// when a single request fails to archive and stays behind.
		    	int rangeStart = 1;
			 	int rangeRowsCount = 1000;
					
	    		boolean loopArchive = true;
				boolean isTimeOut = false;
	
				// The document is parsed again on every run, so the dynamic nodes appended below
				// do not pile up across runs.
				xmlDocument = getDocument();
				
				// archiveTable elements from the helpdesk-specific file are deep-copied under the
				// first SDPArchive element of this document, after the static ones, so they are
				// processed last. A missing or unreadable dynamic file yields null, and then only
				// the static layout is used.
				Document dynamicXmlDocument = this.getDynamicXmlDocument();
				if(dynamicXmlDocument != null) {
					Node parent = xmlDocument.getElementsByTagName("SDPArchive").item(0);  // No I18N
					NodeList nodes = dynamicXmlDocument.getElementsByTagName("archiveTable");  // No I18N
					for (int nodeIndex = 0; nodeIndex < nodes.getLength(); nodeIndex++) {
						Node n = nodes.item(nodeIndex);
						// importNode copies a node from the other document into this one, which
						// appendChild requires.
						Node importedNode = xmlDocument.importNode(n, true);
						parent.appendChild(importedNode);
					}
				}
				while ( loopArchive && (! isTimeOut) )  {
		
					Range range = new Range (rangeStart,rangeRowsCount);
					archiveRuleQuery.setRange (range);
					
					logger.log(Level.INFO,"Range for archiveRuleQuery : {0}", range);
					Long[] parentIdsBeforeToCcFilter = getWorkOrderId((SelectQuery)archiveRuleQuery.clone());
					
					Long[] parentWorkOrderArray = handleToCcException(parentIdsBeforeToCcFilter, false);
					
					if ( parentWorkOrderArray ==null || (parentWorkOrderArray != null && parentWorkOrderArray.length < rangeRowsCount ) ) {
						loopArchive = false;
					}
							
					if ( parentWorkOrderArray != null && parentWorkOrderArray.length > 0 ) {		
						
						logger.log(Level.INFO,"parentWorkOrderArray length : {0}", parentWorkOrderArray.length);
						
						// The page is cut into batches, and each batch is archived in its own
						// transaction. In normal mode a batch holds segmentationMaxCount ids. When
						// a batch fails, the loop switches to exception mode and retries the same
						// ids one per transaction, so one bad request does not hold back the rest.
						int mainArrayLength = parentWorkOrderArray.length; 
						int mainArrayStartIdx = 0;
							
						// How far the start index moves after each attempt, applied in finally:
						// the batch length on success, 0 when a normal batch fails so that it is
						// retried singly, and 1 when a single id fails so that it is skipped.
						int incrementValue = 1;
						boolean isNormalMode = true;
						// Counts single-id attempts. When it equals segmentationMaxCount on a
						// successful attempt, normal batching resumes. With 100, a failing batch
						// of 100 is tried one id at a time until 100 single attempts succeed in a
						// row or one of them fails.
						int exModeCounter=0;
						// The time check below can end this loop in the middle of a page; the ids
						// not reached stay in the active tables.
						while (mainArrayStartIdx<mainArrayLength && (! isTimeOut)) {
							subArray = null;
							if (isNormalMode) {
								subArray = getSubArray(parentWorkOrderArray, mainArrayStartIdx, segmentationMaxCount); 
							}
							else {
								subArray = getSubArray(parentWorkOrderArray, mainArrayStartIdx, 1); 
								exModeCounter++;
								logger.log(Level.INFO,"In Exception Mode. WORKORDERID : {0} ", subArray[0]);
							}
	
							logger.log(Level.INFO,"Start Index main array : {0} ", mainArrayStartIdx);
							logger.log(Level.INFO,"Length of sub array : {0} ", subArray.length);
							
							try {
								incrementValue = subArray.length;
								// archiveAndRemoveData runs inside SDTxHandler.runInTransaction.
								// An exception from it reaches the catch below, where the retry
								// mode is chosen.
								SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
									
									public void execute () throws Exception {
										archiveAndRemoveData (subArray, xmlDocument);
									}
								});
								
								if ( exModeCounter == segmentationMaxCount ){
									logger.log(Level.INFO,"RESET isNormalMode and exModeCounter : {0} ", exModeCounter);
									isNormalMode = true;
									exModeCounter = 0;
							}
							}
							catch(Exception e) {
								
								// A failed normal batch switches to exception mode without
								// advancing, so its ids are retried from the same index.
								if ( isNormalMode ) {
									isNormalMode = false;
									incrementValue = 0;
								}
								
								// A failed single id is skipped: the index moves on by one, normal
								// mode resumes and an Error row is logged. rangeStart moves one
								// row on because the id stays in WorkOrder and would otherwise
								// come back at the head of the next page. A normal batch of one id
								// also lands here and is skipped at once.
								if ( subArray != null && subArray.length == 1  ) {
									isNormalMode = true;
									incrementValue = 1;
									rangeStart++;
									
									logger.log(Level.SEVERE, "EXCEPTION OCCURED WHEN ARCHIVING WO : {0}",  subArray[0]);    
									e.printStackTrace(); 	    	          			    
							    
							    	String exMessage = "Archivinig Failed for WorkOrder : " + subArray[0]; 
							    	
							    	addArchiveLog(ownerId, exMessage, e.getMessage(), "Error", logAction);
								}
							}
							finally {
								mainArrayStartIdx = mainArrayStartIdx + incrementValue;
							}
							
							// Checked after every batch, with the same whole-hour truncation as
							// the deletion loops.
							if ( archiveTimeLimitHrs >= 0 ) 
							{
								long currentTime = System.currentTimeMillis();
								timeTakenInHrs = (int)(currentTime - startTime) /3600000;
								if ( timeTakenInHrs >= archiveTimeLimitHrs ) {
									isTimeOut = true;
									logger.log(Level.INFO,"Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] {archiveTimeLimitHrs, timeTakenInHrs});  // No I18N								
								}
								
								logger.log(Level.INFO,"mainArrayStartIdx--->"+mainArrayStartIdx+"<---mainArrayLength--->"+mainArrayLength);  // No I18N
							}	
							
						} // end of sub array iteration
						
					} 
					else {	
						logger.log(Level.INFO,"parentWorkOrderArray is NULL or length==0");  // No I18N
					}
					
				} //end of main array iteration
		
			}
			
			// The last archive time is saved and a completion row is logged whenever no exception
			// escapes, even if both phases were disabled.
			long currentTime = System.currentTimeMillis();
						
			SDArchiveConfigUtil.getInstance().saveLastArchiveTime(currentTime);			
		    	
			String logMessage = "Scheduled Data Archiving/Deletion completed.";  // No I18N
			addArchiveLog(ownerId, logMessage, probCause, logType, logAction);	
				
		}catch(Exception e) {
			throw e;    
		}    
	}
	
	/**
	 * Returns the distinct Arc_WorkOrder ids the query finds, or null when nothing matched.
	 */
	public Long[] getArchiveWorkorderIDs (SelectQuery sq) throws Exception {
	
		DataObject workOrderDO = ResourcesUtil.getInstance().get(sq);
		Long[] arcWOIDs = null;
		if ( ! workOrderDO.isEmpty() ) {	
			arcWOIDs = getLongArrayFromDataObject(workOrderDO, "Arc_WorkOrder", "WORKORDERID");  // No I18N
		}
		return arcWOIDs;
	}
	
	
	/**
	 * Archives one batch of request ids, and the order of steps matters. Archive rows are copied
	 * and content files written while the active rows still exist. CMDB counts are read from
	 * WorkOrder before those rows are deleted. Content attachments are dropped only after every
	 * database step. On failure, the html files already written are deleted and the exception is
	 * rethrown so the caller's transaction fails; the list holds only files from writeToFile.
	 */
	boolean archiveAndRemoveData (Long[] parentWorkOrderArray, Document xmlDocument) throws Exception {
		
		boolean isArchiveSuccess = false;
		ArrayList createdFilesList = null;
		try {
			// 1. move data from all directly associated tables with workorder table
			moveDataToArchiveTables(xmlDocument, parentWorkOrderArray);
			logger.log(Level.FINE, "compled: moveDataToArchiveTables");  // No I18N
					
			createdFilesList = new ArrayList();
			ArrayList<Long> contentAttachments = new ArrayList();
			// 2. move description and resolution content to file
			moveContentsToFile (parentWorkOrderArray, createdFilesList, contentAttachments);
			logger.log(Level.FINE, "compled: moveContentsToFile");  // No I18N
			
       			
			// 3. remove cmdb associations
			removeCMDBData (parentWorkOrderArray);
			
			// 4. remove the data from all active tables
			removeActiveData(parentWorkOrderArray, xmlDocument);
			logger.log(Level.FINE, "compled: removeActiveData");  // No I18N
					
			// 5. remove content attachments
			removeContentAttachments(contentAttachments);
			logger.log(Level.FINE, "Completed : removeContentAttachments");  // No I18N
			
			isArchiveSuccess = true;
		} catch ( Exception e ) {
			logger.log ( Level.SEVERE, "Exception occured @ archiveAndRemoveData : {0}", e.getMessage()); // No I18N
			
			if ( createdFilesList != null && createdFilesList.size() > 0 ) {
				deleteFiles (createdFilesList);
			}
			throw e;
		}
		return isArchiveSuccess;
	}
	
	   /**
	    * Deletes each collected attachment id on its own. A failure is logged and the remaining
	    * ids are still processed, so this step never fails the batch.
	    */
	   public void removeContentAttachments(ArrayList<Long> contentAttachments) throws Exception {
		    logger.log(Level.INFO, "Going to delete description/resolution/notification/conversation content attachments after archiving process completed");  // No I18N
			if (contentAttachments != null && contentAttachments.size()>0) {
				for ( int i=0; i<contentAttachments.size(); i++) {
					try { 
						AttachmentUtil.getInstance().deleteAttachments(contentAttachments.get(i));
					} catch (Exception e) { 
						logger.log ( Level.SEVERE, "Exception occured @ archiveAndRemoveData ->removeContentAttachments method: {0}", e.getMessage()); // No I18N
					}
				}
			}
		}
	   
	   
	   /**
	    * For each request, reads its WorkOrder and WorkOrderStates row. When CMDB is enabled and
	    * the status counts as pending, it lowers the request count of the service and of the CIs
	    * linked through the request's assets. It must run before removeActiveData, which deletes
	    * the rows read here.
	    */
	   public void removeCMDBData(Long[] workOrderArray) throws Exception {
		   	Long serviceId;
		   	Long assetID;
		   	Long woID;
		   	Long statusID;
		   	DataObject daob;

		   	SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1)); // No I18N
			sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		 
		   // The query is built once above and only its criteria is replaced for each id.
		   for (int woId=0; woId<workOrderArray.length; woId++) {
				Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderArray[woId], QueryConstants.EQUAL); // No I18N
				
				sql.setCriteria(crit);
				
		  		daob = DataAccessUtil.getInstance().get(sql); 
		  		// getFirstValue reads the joined row found for this single id.
		  		statusID = (Long)daob.getFirstValue("WorkOrderStates", "STATUSID"); // No I18N
		  		serviceId = (Long)daob.getFirstValue("WorkOrder", "SERVICEID"); // No I18N
				assetID   = (Long)daob.getFirstValue("WorkOrder", "ASSETID"); // No I18N
				woID = (Long)daob.getFirstValue("WorkOrder","WORKORDERID"); // No I18N
				
				if( (HdServiceDeskUtil.getInstance().isCMDBEnabled()) && (HdServiceDeskUtil.getInstance().getIsPending(statusID) == true) ) {
						if(serviceId != null) {
							HdCMDBUtil.getInstance().decrementCount(serviceId, "Request", "service"); //No I18N
						}
						if(assetID != null){
							HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request"); //No I18N
						}
				}
		   }
	   }
				
		/**
		 * Handles RemoveActiveData elements in document order, so the XML order decides which
		 * table is cleared first. For each element, the ids to delete are resolved from the parent
		 * request ids and removed with an IN criteria on the element's column. Tables with no
		 * matching rows are only logged.
		 */
		public void removeActiveData(Long[] parentWorkOrderArray, Document xmlDocument) throws Exception {
			
			NodeList removeActiveDataList = xmlDocument.getElementsByTagName ("RemoveActiveData"); // No I18N
			for (int removeActiveDataIdx =0; removeActiveDataIdx<removeActiveDataList.getLength(); removeActiveDataIdx++) {
				Element removeDataElement = (Element)removeActiveDataList.item(removeActiveDataIdx);
						
				String tableName = removeDataElement.getAttribute ("tableName"); // No I18N
				String columnName = removeDataElement.getAttribute ("columnName"); // No I18N
				
				logger.log(Level.FINE,"Going to Remove Data For : {0}", tableName);
				
				Long [] idArray = getIdArrayForCriteria (removeDataElement, parentWorkOrderArray);
								
				if ( idArray == null ) {
					logger.log(Level.WARNING, "Archive : No data found in : {0}", tableName);
				}
				else {
					
					Criteria deleteCriteria = getCriteria (idArray, tableName, columnName);
		
					if ( deleteCriteria != null ) {
						logger.log(Level.FINE,"DELETE CRITERIA : {0}", deleteCriteria);
						// For the workorder table, the search index rows are dropped before the
						// database delete, using the same ids and column.
						if("workorder".equalsIgnoreCase(tableName)){
							logger.log(Level.INFO,"Going to Remove Data For tableName1  : {0}", tableName);
							logger.log(Level.INFO,"Going to Remove Data For columnName1 : {0}", columnName);
							// delete from wolucene corresponding to delete workorder
							LuceneIndexUtil.getInstance().deleteIndexRow(idArray, tableName, columnName);
						}
						DeleteUtil deleteUtil = new DeleteUtil();
						deleteUtil.executeDelete(tableName, deleteCriteria);
						
						// Each id deleted from this table is reported to the ZRME framework as
						// archived.
						for (int i=0;i<idArray.length;i++) {
							  	ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().updateforAA("Request","isArchived","false","true","RequestID",idArray[i].toString());
							}
					}
				}
			}
		}		
		
		/**
		 * Copies up to subArrayMaxSize elements starting at startIndex. For example, length 250,
		 * start 200 and max 100 give the 50 elements at 200..249. Returns null when the array is
		 * null or startIndex is at or past its end, and the archive loops' bounds keep them from
		 * asking for that.
		 */
		public Long[] getSubArray ( Long [] mainArray, int startIndex, int subArrayMaxSize) throws Exception {
			
			Long [] resultArray = null;
			
			if ( mainArray != null && mainArray.length > startIndex ) {
				
				int lengthFromStartIndex = mainArray.length - startIndex;
				
				int minValue = lengthFromStartIndex < subArrayMaxSize ? lengthFromStartIndex : subArrayMaxSize ; 
				
				resultArray = new Long[ minValue ];
				
				System.arraycopy ( mainArray,startIndex, resultArray, 0, minValue);
				
			}
			
			return resultArray;
		}
		
		/**
		 * For each archiveTable element, resolves the ids to copy through its BaseArchiveCriteria
		 * element. It then copies the matching rows into the target archive table in chunks of
		 * segmentationMaxCount. Elements without BaseArchiveCriteria, or whose criteria table is
		 * unknown or has no rows, are skipped. Target and criteria table names pass through
		 * getDynamicTableName for the current helpdesk.
		 */
		public void moveDataToArchiveTables(Document xmlDocument, Long [] parentWorkOrderArray) throws Exception {
			
			NodeList archiveTableList = xmlDocument.getElementsByTagName ("archiveTable"); // No I18N
			
			for (int archiveTableIdx =0; archiveTableIdx<archiveTableList.getLength(); archiveTableIdx++) {
				Element archiveTableElement = (Element)archiveTableList.item(archiveTableIdx);
						
				String targetArchiveTable = archiveTableElement.getAttribute ("targetArchiveTable"); // No I18N
				targetArchiveTable = MDHSettings.getInstance().getDynamicTableName(targetArchiveTable);
				
				logger.log(Level.FINE,"Start Archive For : {0}", targetArchiveTable);
				
				Long [] idMainArray = null;
				
				String archiveCriteriaTableName = null;
				String archiveCriteriaColumnName = null;
				
				NodeList archiveCriteriaList = archiveTableElement.getElementsByTagName ("BaseArchiveCriteria"); // No I18N
				
				logger.log(Level.FINE,"Length of  archiveTableList : {0}", archiveTableList.getLength());
				
				if(archiveCriteriaList.getLength() > 0) {
					
					Element archiveCriteriaElement = (Element)archiveCriteriaList.item(0);
					archiveCriteriaTableName = archiveCriteriaElement.getAttribute ("tableName"); // No I18N
					archiveCriteriaTableName = MDHSettings.getInstance().getDynamicTableName(archiveCriteriaTableName);
					archiveCriteriaColumnName = archiveCriteriaElement.getAttribute ("columnName"); // No I18N
									
					idMainArray = getIdArrayForCriteria (archiveCriteriaElement, parentWorkOrderArray);
									
					if ( idMainArray == null ) {
						logger.log(Level.FINE, "Archive:  No data found in : {0}", archiveCriteriaTableName);
						// No rows for this element: move on to the next archiveTable element.
						continue;
					}
					
					logger.log(Level.FINE,"Length of  idArray : {0}", idMainArray.length);
				}
				if ( idMainArray != null && archiveCriteriaTableName != null && archiveCriteriaColumnName != null) {
					
					SelectQueryImpl sq = getArchiveSelectQuery(archiveTableElement);
					logger.log(Level.FINE,"SELECTQUERY : {0}",sq);			
					
					// The query's own criteria, the NOT NULL checks from getArchiveSelectQuery, is
					// kept aside. Each chunk then ANDs it with a fresh IN criteria instead of
					// stacking the criteria of earlier chunks.
					Criteria existingCriteria = sq.getCriteria();
	
					
					int mainArrayLength = idMainArray.length; 
					int mainArrayStartIdx = 0;
					
					while (mainArrayStartIdx<mainArrayLength) {
			
					
						// With a batch size of 100, 230 ids give chunks of 100, 100 and 30.
						Long [] idSubArray = getSubArray(idMainArray, mainArrayStartIdx, segmentationMaxCount); 
						mainArrayStartIdx = mainArrayStartIdx + idSubArray.length;
										
						Criteria archiveCriteria =  getCriteria (idSubArray, archiveCriteriaTableName, archiveCriteriaColumnName);
						
						if(existingCriteria != null) {
							archiveCriteria = archiveCriteria.and(existingCriteria);
						}
						sq.setCriteria (archiveCriteria);							
				
						// History diff rows are not copied by SQL. Each row is rebuilt so that
						// values other than times and UDF dates become display text, resolved with
						// an en_US bundle and no servlet request. Encrypted values are copied as
						// stored.
						if ("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) || "Arc_Conv_HistoryDiff".equals(targetArchiveTable)) {
							
							logger.log(Level.FINE, "Inside History Diff Block : {0}", targetArchiveTable);
	          				DataObject historyDiffDataObj = ResourcesUtil.getInstance().get(sq);
	          				if(!historyDiffDataObj.isEmpty() && historyDiffDataObj.containsTable("WorkOrderHistoryDiff")) {
	          					
	          					DataObject archiveDiffDataObj = ResourcesUtil.getInstance().constructDataObject();
	          					
	            				SDResourceBundle bundle = new SDResourceBundle(new Locale("en", "US"));
	            				WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
	            				HttpServletRequest request = null;
	            				
	          					Iterator diffRowsItr = historyDiffDataObj.getRows("WorkOrderHistoryDiff");
	            					while(diffRowsItr.hasNext()) {
	            						Row diffRow = (Row) diffRowsItr.next();
	            						Row archiveDiffRow = new Row(targetArchiveTable);
	            						
	            						archiveDiffRow.set("HISTORYDIFFID", diffRow.get("HISTORYDIFFID"));
	            						archiveDiffRow.set("HISTORYID",diffRow.get("HISTORYID"));
	            						
	            						String columnName = (String)diffRow.get("COLUMNNAME");
	            						archiveDiffRow.set("COLUMNNAME",columnName);
	            						
	            						// Column names ending in TIME or starting with UDF_DATE
	            						// keep their raw values.
	            						if(columnName.endsWith("TIME") || columnName.startsWith("UDF_DATE")){
	            							archiveDiffRow.set("PREV_VALUE", diffRow.get("PREV_VALUE"));        									
	            							archiveDiffRow.set("CURRENT_VALUE", diffRow.get("CURRENT_VALUE"));
	            						}
	            		    			else{
	            						//	Time fields will be handled seperately
	            		    				Object previousValueObject = diffRow.get("PREV_VALUE");
	            		    				String previousEncryptedValue = (String)diffRow.get("PREV_ENCRYPTED_VALUE");
	            		    				if(previousValueObject != null){
	            		    					archiveDiffRow.set("PREV_VALUE",woUtil.resolveColumnValue(bundle,columnName,previousValueObject,request));
	            		    				}
	            		    				if(previousEncryptedValue != null){
	            		    					archiveDiffRow.set("PREV_ENCRYPTED_VALUE",previousEncryptedValue);
	            		    				}
	            		    				
	            		    				Object currentValueObject = diffRow.get("CURRENT_VALUE");
	            		    				String currentEncryptedValue = (String)diffRow.get("CURRENT_ENCRYPTED_VALUE");
	            		    				if(currentValueObject != null){
	            		    					archiveDiffRow.set("CURRENT_VALUE",woUtil.resolveColumnValue(bundle,columnName,currentValueObject,request));
	            		    				}
	            		    				if(currentEncryptedValue != null){
	            		    					archiveDiffRow.set("CURRENT_ENCRYPTED_VALUE",currentEncryptedValue);
	            		    				}
	            		    			}
	            		    			
	            						archiveDiffDataObj.addRow(archiveDiffRow);
	            					}
	            					ResourcesUtil.getInstance().add(archiveDiffDataObj);
	          				}
						} 
						else if ("Arc_WorkOrder_CatResQuestions".equals(targetArchiveTable))  {
							DataObject resourceQADO = ResourcesUtil.getInstance().get(sq);
	          				if(!resourceQADO.isEmpty()) {
	          					DataObject arcCatResourceDO = ResourcesUtil.getInstance().constructDataObject();
	          					Iterator questionsItr = resourceQADO.getRows("ResourcesQAMapping");
	          					while(questionsItr.hasNext()) {								
									Row resourceQARow = (Row) questionsItr.next();
									Long questionID = (Long)resourceQARow.get("QUESTIONID"); // No I18N
									
									Criteria questionRowCriteria = new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionID, QueryConstants.EQUAL); // No I18N
									Criteria questionCriteria = new Criteria(new Column("Questions", "QUESTIONID"), questionID,QueryConstants.EQUAL); // No I18N
									
									String questionStr = (String)resourceQADO.getValue("Questions", "QUESTION", questionRowCriteria); // No I18N
									Long referenced = (Long)DBUtilities.getInstance().getResultObject("Questions", questionCriteria, "REFERENCED"); // No I18N
									Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions"); // No I18N
									arcCatResourceRow.set("UID",resourceQARow.get("UID")); // No I18N
									arcCatResourceRow.set("RESOURCEID", resourceQARow.get("MAPPINGID")); // No I18N
									arcCatResourceRow.set("QUESTION", questionStr); // No I18N
									
									// Only a REFERENCED value of exactly 0 copies the stored
									// answer unchanged.
									if(!Long.valueOf(0L).equals(referenced)) {											
										String answerStr = (String)resourceQARow.get("ANSWER"); // No I18N
										// Blank answers and the literal text 'null' are copied as
										// they are instead of being parsed. Any other answer must
										// parse as a long id, or parseLong throws and the batch
										// fails.
										if(answerStr !=null && !answerStr.equalsIgnoreCase("null") && !answerStr.trim().equals("")) { // No I18N
											Long answerID = Long.parseLong(answerStr);
											
											Criteria componentTypeCriteria = new Criteria(new Column("ComponentType", "COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Software"),QueryConstants.EQUAL); // No I18N
											Long softwareType = (Long) DBUtilities.getInstance().getResultObject("ComponentType",componentTypeCriteria,"COMPONENTTYPEID"); // No I18N
											String productName = null;
											if((softwareType != null && referenced.equals(softwareType))) {
												componentTypeCriteria = new Criteria(new Column("SoftwareList", "SOFTWAREID"),answerID,QueryConstants.EQUAL); // No I18N
												productName = (String) DBUtilities.getInstance().getResultObject("SoftwareList",componentTypeCriteria,"SOFTWARENAME"); // No I18N
											}else {
												componentTypeCriteria = new Criteria(new Column("ComponentDefinition", "COMPONENTID"),answerID,QueryConstants.EQUAL); // No I18N
												productName = (String) DBUtilities.getInstance().getResultObject("ComponentDefinition",componentTypeCriteria,"COMPONENTNAME"); // No I18N
											}
											arcCatResourceRow.set("ANSWER", productName); // No I18N
										}else {
											arcCatResourceRow.set("ANSWER", answerStr); // No I18N
										}
									}else {
										arcCatResourceRow.set("ANSWER", resourceQARow.get("ANSWER")); // No I18N
									}
									
									
									arcCatResourceRow.set("ANSWERCOST", resourceQARow.get("ANSWERCOST")); // No I18N
									arcCatResourceDO.addRow(arcCatResourceRow);
	          					}
								ResourcesUtil.getInstance().add(arcCatResourceDO);
							}
						}
						else {
							
							// Every other table is copied with one INSERT ... SELECT statement
							// built from the query's SQL.
							String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
							logger.log(Level.FINE,"SELECT QUERY : {0}", selectQuery);
							
							// Columns come in the same columnIndex order as the select, so each
							// inserted column lines up with its selected one.
							ArrayList cols2insert = getColumnsToInsert(archiveTableElement);			
							
							StringBuffer cols2insertStr = new StringBuffer("(");
										
							for (int colindex=0; colindex< cols2insert.size(); colindex++) {
								if ( colindex>0 ) {
									cols2insertStr.append(COMMA);	
								}
								Column col = (Column) cols2insert.get(colindex);
								cols2insertStr.append(col.getColumnAlias());							
							}
							cols2insertStr.append(")");
							
							String insertQuery=  "INSERT INTO " + targetArchiveTable + " "+ selectQuery;  // No I18N
							// With no select columns the insert has no column list. If any alias
							// contains '*', getInsertQuery builds an explicit list from
							// ColumnAliases. Otherwise the result looks like 'INSERT INTO Arc_X
							// (A,B) SELECT ...'.
							if ( cols2insert.size() >0 ) {
								if (cols2insertStr.toString().contains("*")) 
									insertQuery = getInsertQuery(targetArchiveTable, archiveCriteriaTableName,sq, archiveCriteriaColumnName);
								else
									insertQuery= "INSERT INTO " + targetArchiveTable + " "+cols2insertStr.toString()+" "+ selectQuery;  // No I18N
							}
									
							logger.log(Level.FINE,"INSERT QUERY : {0}",insertQuery);
													
							executeUpdateQuery (insertQuery);
							
							// EMAIL_CC is read from WorkOrderStates, so it is copied onto the
							// Arc_WorkOrder rows just inserted for this chunk.
							if(("Arc_WorkOrder").equals(targetArchiveTable)) {
								archiveEmailCCData(idSubArray);
							}
						}
					}
				
					logger.log(Level.FINE, "End Archive For : {0}", targetArchiveTable);
				}
				else {
					logger.log(Level.FINE, "idArray is NULL for : {0}", targetArchiveTable);
				}
				
			} //end of Archive Table List

		}
		
		
		/**
		 * Builds column IN idArray, or returns null when idArray is null.
		 */
		public Criteria getCriteria(Long [] idArray, String tableName, String columnName)	throws Exception {
			
			Criteria returnCriteria = null;
			if ( idArray != null ) {			
				Column criteriaColumn = new Column (tableName, columnName);
				returnCriteria = new Criteria (criteriaColumn, idArray, QueryConstants.IN);
			}
			return returnCriteria;
		}
		
		
		/**
		 * Parses conf/SDPArchive.xml under the root dir with whitespace and comments ignored and
		 * external entities disabled. Parse errors are printed and rethrown, and the stream is
		 * closed either way.
		 */
		public Document getDocument() throws Exception {

			Document returnDoc = null;
			String rootDir = SDDataManager.getInstance().getRootDir();
			String fileName = rootDir + File.separator + "conf" + File.separator + "SDPArchive.xml";  // No I18N

			File file = new File (fileName);
			FileInputStream xmlFileStream = new FileInputStream (file);

			try {

				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				docBuilderFactory.setIgnoringElementContentWhitespace (true);
				docBuilderFactory.setIgnoringComments (true);
				// do not resolve external entities
				docBuilderFactory.setFeature ("http://xml.org/sax/features/external-general-entities", false);  // No I18N
				docBuilderFactory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);  // No I18N

				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder ();

				returnDoc = docBuilder.parse (xmlFileStream);

			}	catch ( Exception e) {
				e.printStackTrace ();
				throw (e);
			}
			finally {
				if( xmlFileStream!=null){
					xmlFileStream.close();
			}}
			return returnDoc;
		}
		
		/**
		 * Resolves the ids of one table that belong to the given requests. It selects the
		 * CriteriaMainSelectColumn table plus any CriteriaOtherSelectColumn columns and adds the
		 * joins under the first JoinList. It then filters on Parent_WorkOrder.WORKORDERID IN the
		 * parent ids and returns the distinct values of the main column. The joins must bring in a
		 * table or alias named Parent_WorkOrder for that filter to apply. Returns null when there
		 * is no main column element, the table is not in tablesList, or no row matches; throws
		 * when the parent array is null.
		 */
		public Long [] getIdArrayForCriteria (Element criteriaElement, Long [] parentWorkOrderArray ) throws Exception {
			
			if ( parentWorkOrderArray == null ) {
				Exception e = new Exception("Parent WorkOrder Array is NULL");
				throw e;
			}
			
			Long [] resultLongArray = null;
			NodeList mainSelectColumnList = criteriaElement.getElementsByTagName ("CriteriaMainSelectColumn"); // No I18N
			if  (mainSelectColumnList.getLength() > 0 )  {
				

				Element mainSelectColumnElement = (Element)mainSelectColumnList.item(0);
				String selectTableName = mainSelectColumnElement.getAttribute ("tableName"); // No I18N
				selectTableName = MDHSettings.getInstance().getDynamicTableName(selectTableName);
				// Table names not found among the database tables are logged and skipped rather
				// than queried.
				if(!tablesList.contains(selectTableName.trim())) { //Checking table name is present in DB or not.
					logger.log(Level.WARNING, "Archive : Table not found : "+selectTableName);
					return null;
				}
				String selectColumnName = mainSelectColumnElement.getAttribute ("columnName"); // No I18N
				mainSelectColumnElement.getAttribute ("isParent"); // No I18N
				
				SelectQueryImpl sq = new SelectQueryImpl ( new Table (selectTableName));
				sq.addSelectColumn ( new Column (selectTableName, "*"));  // No I18N
				
				NodeList otherSelectColumnList = criteriaElement.getElementsByTagName ("CriteriaOtherSelectColumn"); // No I18N
				for (int otherSelectColIdx =0; otherSelectColIdx<otherSelectColumnList.getLength(); otherSelectColIdx++) {
					Element otherSelectColumnElement = (Element)otherSelectColumnList.item(otherSelectColIdx);
					
					String otherSelectTableName = otherSelectColumnElement.getAttribute ("tableName"); // No I18N
					String otherSelectColumnName = otherSelectColumnElement.getAttribute ("columnName"); // No I18N
					String otherSelectColumnAlias = otherSelectColumnElement.getAttribute ("columnAlias"); // No I18N
					sq.addSelectColumn ( new Column (otherSelectTableName, otherSelectColumnName,otherSelectColumnAlias));
				}

				NodeList joinList = criteriaElement.getElementsByTagName ("JoinList"); // No I18N
				if ( joinList.getLength() > 0 ){
					Element joinListElement = (Element)joinList.item(0);
					addJoinToSelectQuery (joinListElement, sq);				
				}
				
				Criteria parentCriteria = new Criteria(new Column("Parent_WorkOrder", "WORKORDERID"),parentWorkOrderArray,QueryConstants.IN); // No I18N		
				sq.setCriteria(parentCriteria);
				
				String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
				logger.log(Level.FINE,"SELECT QUERY IN GET CRITERIA : {0}",selectQuery);
				
				DataObject dataObject = ResourcesUtil.getInstance().get(sq);
				logger.log(Level.FINE,"DATAOBJECT : {0}",dataObject);
				
				resultLongArray = getLongArrayFromDataObject(dataObject, selectTableName, selectColumnName);		
			}
			
			return resultLongArray;
		}
		
		/**
		 * Builds the select for an archiveTable element. The first SelectTable becomes the base
		 * table, each SelectColumn is placed at its columnIndex, and the joins under each
		 * SelectTable are added. Every column marked nullable='false' adds a NOT NULL condition
		 * ANDed into the criteria. Returns null when there is no SelectColumn.
		 */
		public SelectQueryImpl getArchiveSelectQuery (Element archiveTableElement ) throws Exception {			
			
			SelectQueryImpl sq = null;
			Criteria criteria = null;
			
			// columnIndex values index an array sized by the count of SelectColumn elements. An
			// index equal to that count or larger throws, and a repeated index overwrites the
			// earlier column.
			int totalSelectColumnCount = ( archiveTableElement.getElementsByTagName ("SelectColumn") ).getLength();// No I18N
			if ( totalSelectColumnCount > 0 ) {
				
				Column [] selectColumnArray = new Column [ totalSelectColumnCount ];
				
				NodeList selectTableList = archiveTableElement.getElementsByTagName ("SelectTable"); // No I18N
				
				for (int selectTableIdx =0; selectTableIdx<selectTableList.getLength(); selectTableIdx++) {
					
					Element selectTableElement = (Element)selectTableList.item(selectTableIdx);
					
					String tableName = selectTableElement.getAttribute ("tableName"); // No I18N
					tableName = MDHSettings.getInstance().getDynamicTableName(tableName);					
					if (sq ==null ) {
						sq = new SelectQueryImpl (new Table (tableName));
					}
					
					NodeList selectColumnList = selectTableElement.getElementsByTagName ("SelectColumn");  // No I18N
					
					for (int selectColumnIdx=0; selectColumnIdx<selectColumnList.getLength(); selectColumnIdx++) {
						
						Element selectColumnElement = (Element)selectColumnList.item(selectColumnIdx);
						String columnName = selectColumnElement.getAttribute ("columnName");  // No I18N
						String columnAlias = selectColumnElement.getAttribute ("columnAlias");  // No I18N
						String columnIndexStr = selectColumnElement.getAttribute ("columnIndex");  // No I18N
						String nullable = selectColumnElement.getAttribute ("nullable");  // No I18N
						
						if("false".equals(nullable)){
							Criteria c = new Criteria(new Column(tableName, columnName),null, QueryConstants.NOT_EQUAL);
							if(criteria == null){
								criteria = c;
							}else
								criteria = criteria.and(c);
						}
						
						int columnIndex = Integer.parseInt ( columnIndexStr );
						
						Column column = null;
						
						if ( columnAlias != null  && ! "".equals(columnAlias.trim() ) ) { // No I18N
							column = new Column (tableName, columnName, columnAlias );
						}
						else {
							column = new Column (tableName, columnName);
						}
						
						selectColumnArray [columnIndex] = column;				
					}
				
					addJoinToSelectQuery(selectTableElement, sq);
				}


				// now add all the selectColumns into the selectQuery object
				for ( int columnIndex=0; columnIndex<totalSelectColumnCount; columnIndex++ ) {
					sq.addSelectColumn ( selectColumnArray [ columnIndex ], columnIndex );
				}			
					
			}

			if(criteria != null){
				sq.setCriteria(criteria);
			}
			return sq;
		}


		/**
		 * Rebuilds the same indexed column list as getArchiveSelectQuery, without joins or
		 * criteria, for the INSERT column list. Both methods read SelectColumn elements the same
		 * way, so insert and select columns match by position.
		 */
		public ArrayList getColumnsToInsert(Element archiveTableElement) throws Exception {			
			
			ArrayList columnToInsert = new ArrayList();
			
			int totalSelectColumnCount = ( archiveTableElement.getElementsByTagName ("SelectColumn") ).getLength();// No I18N
			if ( totalSelectColumnCount > 0 ) {
				
				Column [] selectColumnArray = new Column [ totalSelectColumnCount ];
				
				NodeList selectTableList = archiveTableElement.getElementsByTagName ("SelectTable"); // No I18N
				
				for (int selectTableIdx =0; selectTableIdx<selectTableList.getLength(); selectTableIdx++) {
					
					Element selectTableElement = (Element)selectTableList.item(selectTableIdx);
					
					String tableName = selectTableElement.getAttribute ("tableName"); // No I18N
					tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
					NodeList selectColumnList = selectTableElement.getElementsByTagName ("SelectColumn");  // No I18N
					
					for (int selectColumnIdx=0; selectColumnIdx<selectColumnList.getLength(); selectColumnIdx++) {
						
						Element selectColumnElement = (Element)selectColumnList.item(selectColumnIdx);
						String columnName = selectColumnElement.getAttribute ("columnName");  // No I18N
						String columnAlias = selectColumnElement.getAttribute ("columnAlias");  // No I18N
						String columnIndexStr = selectColumnElement.getAttribute ("columnIndex");  // No I18N
						int columnIndex = Integer.parseInt ( columnIndexStr );
						
						Column column = null;
						
						if ( columnAlias != null  && ! "".equals(columnAlias.trim() ) ) { // No I18N
							column = new Column (tableName, columnName, columnAlias );
						}
						else {
							column = new Column (tableName, columnName);
						}
						
						selectColumnArray [columnIndex] = column;				
					}
				}

				// now add all the selectColumns into the result list
				for ( int columnIndex=0; columnIndex<totalSelectColumnCount; columnIndex++ ) {
					columnToInsert.add( selectColumnArray [columnIndex] );					
				}
			}				
			return columnToInsert;
		}
		
		/**
		 * Adds one join for each JoinTable element found anywhere under selectElement. Base table
		 * and base alias go through getDynamicTableName, and referenced names do not. Aliases are
		 * used only when both are non-blank; otherwise the plain-name Join is built. JoinColumn
		 * pairs keep document order, so the nth base column joins the nth referenced column.
		 */
		public void addJoinToSelectQuery (Element selectElement, SelectQueryImpl sq) {

			NodeList joinList = selectElement.getElementsByTagName ("JoinTable"); // No I18N
			
			for (int joinIdx=0; joinIdx<joinList.getLength(); joinIdx++) {

				Element joinElement = (Element)joinList.item(joinIdx);

				String joinTypeStr			= joinElement.getAttribute ("joinType"); // No I18N
				// joinType is an integer passed straight to Join; a non-numeric attribute throws
				// NumberFormatException.
				int joinType				= Integer.parseInt ( joinTypeStr );

				String baseTableName		= joinElement.getAttribute ("baseTableName"); // No I18N
				baseTableName = MDHSettings.getInstance().getDynamicTableName(baseTableName);
				String baseTableAlias		= joinElement.getAttribute ("baseTableAlias"); // No I18N
				baseTableAlias = MDHSettings.getInstance().getDynamicTableName(baseTableAlias);

				String referencedTableName	= joinElement.getAttribute ("referencedTableName"); // No I18N
				String referencedTableAlias	= joinElement.getAttribute ("referencedTableAlias"); // No I18N
				boolean validBaseTableAlias = ! (baseTableAlias == null || "".equals(baseTableAlias.trim()));
				boolean validReferencedTableAlias = ! ( referencedTableAlias == null || "".equals(referencedTableAlias.trim()));

				NodeList joinColumnList = joinElement.getElementsByTagName ("JoinColumn"); // No I18N
				String []  baseColumns = new String [ joinColumnList.getLength() ];
				String []  referencedColumns = new String [ joinColumnList.getLength() ];

				for (int joinColumnIdx=0; joinColumnIdx<joinColumnList.getLength(); joinColumnIdx++) {

					Element joinColumnElement = (Element)joinColumnList.item(joinColumnIdx);
					String baseTableColumn		= joinColumnElement.getAttribute ("baseTableColumn"); // No I18N
					String referencedTableColumn	= joinColumnElement.getAttribute ("referencedTableColumn"); // No I18N

					baseColumns[joinColumnIdx] = baseTableColumn;
					referencedColumns[joinColumnIdx] = referencedTableColumn;

				}
			
				Join tableJoin = null;
				
				if ( validBaseTableAlias && validReferencedTableAlias ) {
					tableJoin = new Join (baseTableName, referencedTableName, baseColumns, referencedColumns, baseTableAlias, referencedTableAlias,joinType);
				}
				else {
					tableJoin = new Join (baseTableName, referencedTableName, baseColumns, referencedColumns,joinType);
				}
				
				if ( tableJoin != null ) {
					sq.addJoin (tableJoin);
				}
			}
		}

		/**
		 * Returns the distinct WorkOrder ids the query finds, or null when none.
		 */
		public Long[] getWorkOrderId(SelectQuery sq) throws Exception {

			Long[] parentWorkOrderIdArray = null;


    		DataObject workOrderDO = ResourcesUtil.getInstance().get (sq);	

    		parentWorkOrderIdArray = getLongArrayFromDataObject(workOrderDO,"WorkOrder","WORKORDERID"); // No I18N
    		
    		return parentWorkOrderIdArray;
		}
		
		/**
		 * Removes ids whose recipients match any loaded exception rule. Each rule row becomes a
		 * string criteria on RECIPIENT_EMAIL, with its values split on commas and limited to TO or
		 * CC rows. The rules are ORed and then limited to the given ids. Ids not matched are read
		 * back from the request table. isArchive switches both tables to their Arc_ versions.
		 */
		public Long[] handleToCcException (Long[] workOrderIdArray, Boolean isArchive) throws Exception {
			
// Input is returned unchanged when it is null or empty or when no exception rules are loaded.
if ( workOrderIdArray == null || (workOrderIdArray != null && workOrderIdArray.length ==0) || emailFilterDataObj.isEmpty()) {
				
				return workOrderIdArray;
			}
			
			String tableName = "WorkOrder_Recipients"; //No I18N
			String joinTableName = "WorkOrder"; //No I18N
			
			if ( isArchive ) {
				tableName = "Arc_WorkOrder_Recipients";  // No I18N
				joinTableName = "Arc_WorkOrder"; //No I18N
			}
			
			Criteria mainCriteria=null;
			
			Iterator itr = emailFilterDataObj.getRows("Archive_Exceptions"); //No I18N
			
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				
				String ruleStr = (String)row.get("RULE_STRING"); //No I18N
				String condVal = (String)row.get("CONDITION_STRING"); //No I18N
				String data = (String)row.get("VALUE"); //No I18N
				
				logger.log(Level.FINE,"ruleStr Length @ handleToCcException : {0}",ruleStr);
				logger.log(Level.FINE,"condVal Length @ handleToCcException : {0}",condVal);
				logger.log(Level.FINE,"data Length @ handleToCcException : {0}",data);
				
				// Comparator codes handed to getStringCriteria: 2 for CONTAIN, BEGINS and ENDS, 3
				// for D_N_CONTAIN, 0 for IS and 1 for IS_NOT. Any other condition leaves -1.
				int comparator = -1;
				
				if (condVal.equals("CONTAIN") || condVal.equals("BEGINS") || condVal.equals("ENDS") ) { // No I18N
					comparator = 2;
				} 
				else if (condVal.equals("D_N_CONTAIN") ) { // No I18N
					comparator = 3;
				} 
				else if (condVal.equals("IS") ) { // No I18N
					comparator = 0;
				} 
				else if (condVal.equals("IS_NOT") ) { // No I18N
					comparator = 1;
				}

				StringUtil strUtil= new StringUtil();
				Vector dataVector = strUtil.makeVector(data, ","); // No I18N

				Column column = Column.getColumn(tableName, "RECIPIENT_EMAIL"); // No I18N
				
				Criteria criteria = SDArchiveRuleUtil.getInstance().getStringCriteria(column, dataVector, condVal, comparator);
				
				// A rule string other than TO_EMAIL or CC_EMAIL would get no TO/CC limit; the rows
				// runWorkOrderArchive loads carry only these two.
				if("TO_EMAIL".equals(ruleStr)){
					Criteria toCriteria = new Criteria(Column.getColumn(tableName, "TO_CC_BCC"), "TO", QueryConstants.EQUAL); // No I18N
					criteria = criteria.and(toCriteria);
				}
				else if("CC_EMAIL".equals(ruleStr)){
					Criteria ccCriteria = new Criteria(Column.getColumn(tableName, "TO_CC_BCC"), "CC", QueryConstants.EQUAL); // No I18N
					criteria = criteria.and(ccCriteria);
				}
				
				logger.log(Level.FINE,"criteria @ handleToCcException : {0}",criteria);
				
				if(mainCriteria == null) {
					mainCriteria = criteria;
				}				
				else {
					mainCriteria = mainCriteria.or(criteria);
				}
			}
			
			if(mainCriteria != null){
				logger.log(Level.FINE,"mainCriteria @ handleToCcException : {0}",mainCriteria);
				
				Criteria woIdCriteria = new Criteria(Column.getColumn(tableName, "WORKORDERID"), workOrderIdArray, QueryConstants.IN); // No I18N
				mainCriteria = mainCriteria.and(woIdCriteria);
				
				logger.log(Level.FINE,"mainCriteria after applying woId criteria @ handleToCcException : {0}",mainCriteria);
				
				DataObject doNotArchiveDataObj = DataAccessUtil.getInstance().get(tableName, mainCriteria);
				if(!doNotArchiveDataObj.isEmpty()) {
					Long[] doNotArchiveIds = getLongArrayFromDataObject(doNotArchiveDataObj, tableName, "WORKORDERID");// No I18N
					
					logger.log(Level.INFO,"doNotArchiveIds length @ handleToCcException : {0}",doNotArchiveIds.length);
					if(doNotArchiveIds != null && doNotArchiveIds.length > 0){
						// The kept ids are read back from joinTableName instead of being filtered
						// in memory. For example, candidates 1, 2 and 3 with 2 excepted give 1 and
						// 3.
						Criteria c1 = new Criteria(Column.getColumn(joinTableName, "WORKORDERID"), workOrderIdArray, QueryConstants.IN); //No I18N
						Criteria c2 = new Criteria(Column.getColumn(joinTableName, "WORKORDERID"), doNotArchiveIds, QueryConstants.NOT_IN); //No I18N
						DataObject archiveDataObj = DataAccessUtil.getInstance().get(joinTableName, c1.and(c2));
						if(!archiveDataObj.isEmpty()) {
							workOrderIdArray = getLongArrayFromDataObject(archiveDataObj, joinTableName, "WORKORDERID"); // No I18N
						} else {
							// every candidate is excepted: none is left
							workOrderIdArray = new Long[0];
						}
					}
				}
			}
				
			return workOrderIdArray;
		}
		
		
		/**
		 * Collects the column's values for the table, dropping repeats and keeping the first-seen
		 * order; 5, 7, 5 gives 5, 7. Returns null when the data object is empty or lacks the
		 * table, which callers read as no rows.
		 */
		public Long[] getLongArrayFromDataObject ( DataObject dataObject, String tableName, String columnName ) throws Exception {
			
			if ( ! dataObject.isEmpty() && dataObject.containsTable(tableName) ) {
					ArrayList<Long> array = new ArrayList();
					Iterator itr = dataObject.get(tableName, columnName);
					Long idValue=null;
					while ( itr.hasNext() ) {
						idValue = (Long)itr.next();
						if(!array.contains(idValue)) {
							array.add(idValue);										
						}
					}					
					return array.toArray(new Long [ array.size() ]);
			}
			return null;
		}
		
		/**
		 * Runs a raw SQL statement on a connection from DBUtilities. A failure logs the statement
		 * and message and is rethrown, and the statement and connection are closed in every case.
		 */
		public void executeUpdateQuery(String updateQuery) throws Exception {
			Connection conn = null;
			Statement stmt = null;
			try {
				conn = DBUtilities.getInstance().getConnection("SDArchiveUtil update query");
				stmt = conn.createStatement();
				stmt.executeUpdate(updateQuery);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while executeUpdateQuery in SDArchiveUtil QUERY : {0}", updateQuery);	
				logger.log(Level.SEVERE, "Exception while executeUpdateQuery in SDArchiveUtil EXCEPTION MESSAGE : {0}", e.getMessage());	
				e.printStackTrace();
				throw e;
			}
			finally {
				if(stmt!=null) {
					stmt.close();
				}
				if(conn!=null) {
					DBUtilities.getInstance().closeConnection(conn);
				}
			}
		}
    	
		/**
		 * Names the range folder for an id as 'first_last'. For example, 2500 / 1001 is 2, so
		 * first is 2001 and last is 3000, giving '2001_3000'; 500 gives '1_1000'.
		 */
		public String getDescFolder(Long workOrderId) throws Exception
		{
			Long firstID = (((workOrderId/1001) *1000)+1);
	    	Long lastID = firstID + 1000 - 1;
	    
	    	String subDir = firstID + "_"+lastID;
	    	return subDir;
		}
		
		/**
		 * Makes two passes over WorkOrderToDescription. The first replaces FULLDESCRIPTION with
		 * the text stored in the row's attachment when that text is non-empty, and records the
		 * attachment id for removal after the batch. The second writes each row's description to
		 * an html file. updateRow changes the row only in this data object, and nothing here
		 * writes the object back.
		 */
		private void handleDescription(DataObject dataObj, ArrayList createdFilesList, ArrayList<Long> contentAttachments)throws Exception{
			logger.log(Level.FINE, "Starting Description Movement.");
			if(!dataObj.isEmpty() && dataObj.containsTable("WorkOrderToDescription")) {					
				 Iterator rowItr = dataObj.getRows("WorkOrderToDescription"); // No I18N
				 while ( rowItr.hasNext() ) {
					 Row tmpRow = (Row)rowItr.next();
		             Long attachID = (Long) tmpRow.get("ATTACHMENTID"); // No I18N
		              if(attachID != null)
		              {
		            	  String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
		            	  if (content.length()>0) { tmpRow.set("FULLDESCRIPTION", content); dataObj.updateRow(tmpRow);} // No I18N
		                  contentAttachments.add(attachID);
		              }
				 }
				 rowItr = dataObj.getRows("WorkOrderToDescription"); // No I18N
				 while ( rowItr.hasNext() ) {
					Row woDescriptionRow = (Row)rowItr.next();
					moveDescriptionToFile(woDescriptionRow, createdFilesList);
				 }
			}
		}
		
		/**
		 * Same two-pass handling for RequestResolution: attachment text replaces RESOLUTION when
		 * non-empty, then each row is written to a file.
		 */
		private void handleResolution(DataObject resDO, ArrayList createdFilesList, ArrayList<Long> contentAttachments)throws Exception{
			logger.log(Level.FINE, "Handling resolution html file handling");
			Iterator rowItr = resDO.getRows("RequestResolution"); // No I18N
			while(rowItr.hasNext()){
				Row resRow = (Row)rowItr.next();
				Long attachId = (Long)resRow.get("ATTACHMENTID"); // No I18N
				if(attachId != null){ 
					String resoContent = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachId);
					if(resoContent.length()>0){resRow.set("RESOLUTION",resoContent);resDO.updateRow(resRow);}
					contentAttachments.add(attachId);
				}
			}
			rowItr = resDO.getRows("RequestResolution");
			while ( rowItr.hasNext() ) {
				Row resolutionRow = (Row)rowItr.next();
				moveResolutionToFile (resolutionRow, createdFilesList);
			}
		}

		/**
		 * Writes the resolution text to <baseDirForReso>/<range>/<REQUESTID>.html, using a fixed
		 * placeholder when the resolution is null.
		 */
		private void moveResolutionToFile(Row resRow, ArrayList createdFilesList)throws Exception {
			logger.log(Level.FINE,"moveResolutionToFile : {0}", resRow);
			Long requestId = (Long)resRow.get("REQUESTID"); // No I18N
			String resolution = (String)resRow.get("RESOLUTION"); // No I18N
			if (resolution==null) { resolution = "No Resolution available."; } // No I18N
			String subDir = getInstance().getDescFolder(requestId);
			String targetFolderName = null;
			targetFolderName = baseDirForReso+ File.separator + subDir; // No I18N
			logger.log(Level.FINE,"targetFolderName in  moveResolutionToFile : {0}", targetFolderName);
			writeToFile(targetFolderName, requestId, resolution, createdFilesList);
		}
		
		/**
		 * Same two-pass handling for NotificationToDesc rows, with the attachment text replacing
		 * DESCRIPTION.
		 */
		private void handleNotificationDesc(DataObject dataObj, ArrayList createdFilesList, ArrayList<Long> contentAttachments)throws Exception{
			if(!dataObj.isEmpty() && dataObj.containsTable("NotificationToDesc")) {					
				 Iterator rowItr = dataObj.getRows("NotificationToDesc"); // No I18N
				 while ( rowItr.hasNext() ) {
					 Row tmpRow = (Row)rowItr.next();
		             Long attachID = (Long) tmpRow.get("ATTACHMENTID"); // No I18N
		              if(attachID != null)
		              {
		            	  String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
		            	  if (content.length()>0) { tmpRow.set("DESCRIPTION", content); dataObj.updateRow(tmpRow);} // No I18N
		                  contentAttachments.add(attachID);
		              }
				 }
				 rowItr = dataObj.getRows("NotificationToDesc"); // No I18N
				 while ( rowItr.hasNext() ) {
					Row notificationRow = (Row)rowItr.next();
					moveNotificationToFile(notificationRow, createdFilesList);
				 }
			}
		}
		/**
		 * Handles each request in turn. Description, resolution, notification and conversation
		 * content go to html files. Attachments of six modules are moved to the archive folders,
		 * and the description history folder is moved. Each step queries only that one request. An
		 * exception is logged with the request id and rethrown, which fails the whole batch.
		 */
		public void moveContentsToFile(Long [] parentIdArray, ArrayList createdFilesList, ArrayList<Long> contentAttachments) throws Exception {
			if ( parentIdArray != null && parentIdArray.length > 0 ) {
				SelectQuery descSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForDescriptionArchive();
				
				SelectQuery resoSQ = new SelectQueryImpl(Table.getTable("RequestResolution"));
				resoSQ.addSelectColumn(new Column("RequestResolution","*")); // No I18N

				SelectQuery notifyDescSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForNotificationArchive();
				
				SelectQuery conversationDescSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForConversationArchive();

			    SelectQueryImpl woThrdSQ  = new SelectQueryImpl(new Table("WorkOrder"));//No I18N
			    woThrdSQ.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));//No I18N
				
				for (int i=0; i< parentIdArray.length; i++) {
					Long workOrderId = parentIdArray[i];
					try {

						Criteria desCriteria = new Criteria(new Column("WorkOrderToDescription", "WORKORDERID"),workOrderId,QueryConstants.EQUAL); // No I18N
						descSQ.setCriteria(desCriteria);
					   
						DataObject descDataObject = DataAccessUtil.getInstance().get (descSQ);
						if(! descDataObject.isEmpty() && descDataObject.containsTable("WorkOrderToDescription")){
							handleDescription(descDataObject, createdFilesList, contentAttachments);
						}
						
						Criteria resCrit = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), workOrderId, 0); // No I18N
						resoSQ.setCriteria(resCrit);
						DataObject resDO = DataAccessUtil.getInstance().get(resoSQ);
						if(!resDO.isEmpty() && resDO.containsTable("RequestResolution")){
							handleResolution(resDO, createdFilesList, contentAttachments);
						}
						
						Criteria notifyCriteria = new Criteria(new Column("WorkOrder","WORKORDERID"),workOrderId,QueryConstants.EQUAL);//No I18N
						notifyDescSQ.setCriteria(notifyCriteria);
						DataObject notifyDataObject = DataAccessUtil.getInstance().get (notifyDescSQ);
						if(! notifyDataObject.isEmpty() && notifyDataObject.containsTable("NotificationToDesc")){
							handleNotificationDesc(notifyDataObject, createdFilesList, contentAttachments);
						}
						
						Criteria conversationCriteria = new Criteria(new Column("WorkOrder","WORKORDERID"),workOrderId,QueryConstants.EQUAL);//No I18N
						conversationDescSQ.setCriteria(conversationCriteria);
						
						DataObject conversationDataObject = DataAccessUtil.getInstance().get (conversationDescSQ);
						
						if(! conversationDataObject.isEmpty() && conversationDataObject.containsTable("ConversationDescription")){
							handleConversationDesc(conversationDataObject, createdFilesList, contentAttachments);
						}
						
             			//Sdp attachment handling
            			handleAttachments("ArcRequest",workOrderId);   //No I18N
            			handleAttachments("ArcNotification", workOrderId);
            			handleAttachments("ArcConversation", workOrderId);
            			handleAttachments("ArcTask", workOrderId);
            			handleAttachments("ArcWoResolution", workOrderId);
            			handleAttachments("ArcNotes", workOrderId);
            			
            			handleDescHistory(workOrderId);
						
					} catch ( Exception e ) {
						logger.log ( Level.SEVERE, "Exception @ moveContentsToFile(...) for parentId :{0}", workOrderId); //No I18N
						e.printStackTrace(); 
						throw e;
					}
				}
			} else {
				logger.log ( Level.SEVERE, "workOrderIdArray is NULL @ moveContentsToFile(...)" );  //No I18N
			}	
		}
		/**
		 * Writes FULLDESCRIPTION to <baseDirForDesc>/<range>/<WORKORDERID>.html, using a fixed
		 * placeholder when it is null.
		 */
		private void moveDescriptionToFile(Row woDescriptionRow, ArrayList createdFilesList) throws Exception 
		{
			logger.log(Level.FINE, "moveDescriptionToFile : {0}", woDescriptionRow );
			Long workOrderId = (Long)woDescriptionRow.get("WORKORDERID");  // No I18N
			String description = (String) woDescriptionRow.get ("FULLDESCRIPTION"); // No I18N
			logger.log(Level.FINE, "Going to move Description to File For WorkOrder : {0}", workOrderId );
			logger.log(Level.FINE, "Going to move Description to File For WorkOrder : {0}", description );
			if ( description == null ) {
				description = "No Description available."; // No I18N
			}
			String subDir = getInstance().getDescFolder(workOrderId);
			String targetFolderName = null;
			targetFolderName = baseDirForDesc + File.separator + subDir;
			logger.log(Level.FINE, "targetFolderName in  moveDescriptionToFile : {0}", targetFolderName);
			writeToFile(targetFolderName, workOrderId, description, createdFilesList);
		}	
		
		/**
		 * Writes the notification description, passed through getCleanHTML first, to
		 * <baseDirForNotification>/<range>/<NOTIFICATIONID>.html.
		 */
		private void moveNotificationToFile(Row notificationRow, ArrayList createdFilesList) throws Exception 
		{
			Long notificationId = (Long)notificationRow.get("NOTIFICATIONID");  // No I18N
			logger.log(Level.FINE, "Going to move Description to File For Notification : {0}", notificationId);
			
			String subDir = getInstance().getDescFolder(notificationId);
			
			String targetFolderName = baseDirForNotification + File.separator + subDir;
			String description = (String) notificationRow.get ("DESCRIPTION"); // No I18N
			description = StringUtil.getInstance().getCleanHTML(description);
			
			writeToFile(targetFolderName, notificationId, description, createdFilesList);			
		}
		
		/**
		 * Creates the folder chain, then writes <id>.html inside it using the platform default
		 * charset, overwriting any file of that name. The path joins createdFilesList only after a
		 * successful write, so a failed batch deletes just the files written in that batch.
		 */
		private void writeToFile(String targetFolderName, Long id, String content, ArrayList createdFilesList) throws Exception {
			
			File file = new File(targetFolderName);
			file.mkdirs();
	
			FileOutputStream fos = null;
			try {
				String targetFileName = targetFolderName + File.separator + id.toString() + ".html";  // No I18N
				logger.log(Level.FINE,"targetFileName in writeToFile : {0}",targetFileName);
				fos = new FileOutputStream(targetFileName);
				byte [] bufr = content.getBytes();
				fos.write(bufr);
				logger.log(Level.FINE,"Write To File Completed : {0}", id);
				
				if ( createdFilesList == null) {
					createdFilesList = new ArrayList();					
				}
				createdFilesList.add( targetFileName );
			}
			catch (Exception e) {
				logger.log ( Level.SEVERE, "Exception occured in writeTofile : {0}",e.getMessage());  // No I18N     	              
				e.printStackTrace();    
				throw e;
			}
			finally {
				if ( fos != null ) { 
					fos.close(); 
					logger.log(Level.FINE,"Closing FOS in writeTofile : {0}",id);
				}			
			}
		}

		
		public void handleAttachments(String moduleName,Long parentWorkOrderId)throws Exception{
			
			SelectQuery sq = SDArchiveQueryUtil.getInstance().getAttachmentsQueryToArchive(moduleName, parentWorkOrderId);
			logger.log(Level.FINE,"sq @ handleAttachments : {0}",sq);
			DataObject dataObj = ResourcesUtil.getInstance().get (sq);
			if(!dataObj.isEmpty() && dataObj.containsTable("SDeskAttachment")){
				Iterator rowItr = dataObj.getRows("SDeskAttachment");
				while(rowItr.hasNext()){
					Row sdAttachmentRow = (Row)rowItr.next();
					String attachmentName = (String)sdAttachmentRow.get("ATTACHMENTNAME");
					String attachmentPath = (String)sdAttachmentRow.get("ATTACHMENTPATH");
					logger.log(Level.FINE,"attachmentPath : {0}", attachmentPath);
					
					String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
					String currentFilePath=null;
					File attPath = new File(attachmentPathHome);
					if(attPath.exists()) {
						// The regex matches a dot followed by any character, so for a stored path
						// beginning with '..' it replaces that leading pair. quoteReplacement
						// keeps backslashes and dollar signs in the replacement path literal.
						currentFilePath = attachmentPath.replaceFirst("\\..",Matcher.quoteReplacement(attachmentPathHome));
					}else {
						currentFilePath = attachmentPath.replaceFirst("\\..",Matcher.quoteReplacement(SDDataManager.getInstance().getRootDir()));
					}
					
					logger.log(Level.INFO,"currentPath : {0}", currentFilePath);
					
					// Stays 0 when none of the link tables is present, which places the file under
					// range '1_1000' in folder 0.
					Long id = new Long("0");  //No I18N
					if(dataObj.containsTable("WorkOrderAttachment")){ 
						id = (Long)dataObj.getValue("WorkOrderAttachment", "WORKORDERID", sdAttachmentRow); // No I18N
					}
					else if(dataObj.containsTable("WoResolutionAttachment")){
						id = (Long)dataObj.getValue("WoResolutionAttachment", "WORKORDERID", sdAttachmentRow); // No I18N  
					}
					else if(dataObj.containsTable("Notify_Attachments")){
						id = (Long)dataObj.getValue("Notify_Attachments", "NOTIFICATIONID", sdAttachmentRow); // No I18N
					}
					else if(dataObj.containsTable("TaskAttachments")) {
						id = (Long)dataObj.getValue("TaskAttachments", "TASKID", sdAttachmentRow); // No I18N
					}
					else if(dataObj.containsTable("NotesAttachment")) {
						id = (Long)dataObj.getValue("NotesAttachment", "NOTESID", sdAttachmentRow);// No I18N
					}
					else if(dataObj.containsTable("ConversationAttachment")) {
						id = (Long)dataObj.getValue("ConversationAttachment", "CONVERSATIONID", sdAttachmentRow); // No I18N
					}
				
					String portalBasedPath  = ServiceDeskUtil.getInstance().getPortalBasedPath();
					// Traversal characters are stripped from the module name before it becomes
					// part of a path.
					moduleName= SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
					String newDirPath = ".." + File.separator + "fileAttachments" + File.separator + portalBasedPath +moduleName+File.separator+getInstance().getDescFolder(id)+File.separator+id.toString();
					String newAttachPath = newDirPath + File.separator +  attachmentName.toString();
					String newFileDir = null;
					String newFile = null;
					if(attPath.exists()) {
						newFileDir = newDirPath.replaceFirst("\\..",Matcher.quoteReplacement(attachmentPathHome));
					}else {
						newFileDir =newDirPath.replaceFirst("\\..",Matcher.quoteReplacement(SDDataManager.getInstance().getRootDir()));
					}

					logger.log(Level.INFO,"newFileDir : {0}", newFileDir);
					
					if(attPath.exists()) {
						newFile = newAttachPath.replaceFirst("\\..",Matcher.quoteReplacement(attachmentPathHome));
					}else {
						newFile =  newAttachPath.replaceFirst("\\..",Matcher.quoteReplacement(SDDataManager.getInstance().getRootDir()));
					}
					logger.log(Level.INFO,"newFilePath : {0}", newFile);
					
					File f1 = null;
					File f2 = null;
					
					String currentFileFolderStr=null;
					
					// When a password-protected zip of the file exists, that zip is moved instead
					// of the plain file.
					if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(currentFilePath)){
						String currentZipFilePath = AttachmentUtil.getInstance().getPasswordProtectedFileName(currentFilePath);
						String newZipFile = AttachmentUtil.getInstance().getPasswordProtectedFileName(newFile);
						
						f1 = new File(currentZipFilePath);
						
						currentFileFolderStr = f1.getParent();
						
						f2 = new File(newFileDir);
						f2.mkdirs();
						f2 =  new File(newZipFile);
					}
					else{
						f1 = new File(currentFilePath);
						
						currentFileFolderStr = f1.getParent();
						
						f2 = new File(newFileDir);
				        f2.mkdirs();
				        f2 = new File (newFile);
					}
					
					// The result of renameTo is only logged; the row path below is updated either
					// way.
					boolean attachmentsMoved = f1.renameTo(f2);
					logger.log(Level.INFO,"attachmentsMoved : {0}", attachmentsMoved);
					
					// The old folder is removed only when it is now empty.
					if(currentFileFolderStr != null){
						File folderToDelete = new File(currentFileFolderStr);
						if(folderToDelete.isDirectory() && (folderToDelete.list().length == 0)){
							boolean isDeleted = folderToDelete.delete();
							logger.log(Level.FINE,currentFileFolderStr + " >> isDeleted : {0}",isDeleted);
						}
					}
					
					sdAttachmentRow.set("ATTACHMENTPATH",newAttachPath); // No I18N
					dataObj.updateRow(sdAttachmentRow);
				}
				// All changed rows of this module are saved in one update call.
				dataObj = ResourcesUtil.getInstance().update(dataObj);
				
			}
			else{
				logger.log(Level.FINE,"dataobject is empty @ handleAttachments(...)");
			}
		}

		/**
		 * Deletes each listed path that still exists; the results are only logged.
		 */
		private void deleteFiles(ArrayList filesList) throws Exception {
			if ( filesList != null && filesList.size() > 0 ) {
				for (int i=0; i<filesList.size(); i++) {
					String fileName = (String)filesList.get(i);
					File fileObject = new File ( fileName );
					if ( fileObject.exists() ) {
						boolean isDeleted = fileObject.delete();
						logger.log(Level.FINE, "Delete {0} : " + isDeleted, fileName);
					}
				}
			}
		}
		
		
		/**
		 * Writes one ErrorLog row under module Admin and sub-module Data Deletion/Archiving,
		 * storing a null owner as 1. Failures are logged and swallowed, so logging never aborts a
		 * run.
		 */
		public void addArchiveLog(Long ownerId, String logMessage, String probCause, String logType, String logAction) {

			DataObject dataObject = null;
			try
			{
				if (ownerId == null) {
					ownerId = 1l;
				}
				
				Row errorLogRow = new Row("ErrorLog"); // No I18N

				errorLogRow.set("OCCURREDTIME", new Long(System.currentTimeMillis())); // No I18N
				errorLogRow.set("MESSAGE", logMessage); // No I18N
				errorLogRow.set("ERRORMODULE","Admin");  // No I18N
				errorLogRow.set("SUBERRORMODULE","Data Deletion/Archiving");  // No I18N
				errorLogRow.set("OWNERID", ownerId);  // No I18N
				errorLogRow.set("PROBABLECAUSE", probCause);  // No I18N
				errorLogRow.set("TYPE",logType);  // No I18N
				errorLogRow.set("ACTION",logAction);  // No I18N
		
				dataObject = ResourcesUtil.getInstance ().constructDataObject();
				dataObject.addRow (errorLogRow);
				ResourcesUtil.getInstance ().add(dataObject);
			} 
			catch (Exception e) {
				logger.log(Level.SEVERE,"Exception occured when adding archive log");  // No I18N
				logger.log(Level.SEVERE,"DataObject : {0}",dataObject);
				e.printStackTrace();
			}
		}
		
		
		   /**
		    * Reads SDPArchive_Dynamic.xml for the default helpdesk or when no helpdesk is set on
		    * the thread, and otherwise SDPArchive_Dynamic_<helpdesk id>.xml. Any failure,
		    * including a missing file, is printed and returns null. runWorkOrderArchive treats
		    * null as no extra tables.
		    */
		   protected Document getDynamicXmlDocument() {
				FileInputStream xmlFileStream = null;
					String fileName = SDDataManager.getInstance().getRootDir()+ "conf" + File.separator;  // No I18N

					Long helpdeskID = (Long) MDHThreadLocal.getHelpdesk();
					if(helpdeskID == null || MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID))
					{
					    fileName += "SDPArchive_Dynamic.xml";  // No I18N
					}
					else
					{
					    fileName += "SDPArchive_Dynamic_"+helpdeskID+".xml";  // No I18N
					}

					Document doc = null;
					File file = new File(fileName);
					try {    
						xmlFileStream = new FileInputStream(file);
					    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					    docBuilderFactory.setIgnoringElementContentWhitespace(true);
					    docBuilderFactory.setIgnoringComments(true);
					    // do not resolve external entities
					    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);  // No I18N
					    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);  // No I18N
					    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					    doc = docBuilder.parse(xmlFileStream);
				    } catch ( Exception e) {
				    	e.printStackTrace ();
				    	return null;
				    }
				    finally {
				    	if( xmlFileStream!=null){
				    		try{xmlFileStream.close();}catch(Exception ee){ee.printStackTrace();}
						}
				    }
					return doc;
		    }
		   
		   
		   /**
		    * Same two-pass handling for ConversationDescription rows, with the attachment text
		    * replacing DESCRIPTION.
		    */
		   private void handleConversationDesc(DataObject dataObj, ArrayList createdFilesList, ArrayList<Long> contentAttachments)throws Exception{
				if(!dataObj.isEmpty() && dataObj.containsTable("ConversationDescription")) {					
					 Iterator rowItr = dataObj.getRows("ConversationDescription"); // No I18N
					 while ( rowItr.hasNext() ) {
						 Row tmpRow = (Row)rowItr.next();
			             Long attachID = (Long) tmpRow.get("ATTACHMENTID"); // No I18N
			              if(attachID != null)
			              {
			            	  String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
			            	  if (content.length()>0) { tmpRow.set("DESCRIPTION", content); dataObj.updateRow(tmpRow);} // No I18N
			                  contentAttachments.add(attachID);
			              }
					 }
					 rowItr = dataObj.getRows("ConversationDescription"); // No I18N
					 while ( rowItr.hasNext() ) {
							Row conversationRow = (Row)rowItr.next();
							moveConversationToFile(conversationRow, createdFilesList);
						 }
				}
			}

		   /**
		    * Writes the conversation description, passed through getCleanHTML, to
		    * <baseDirForConversation>/<range>/<CONVERSATIONID>.html.
		    */
		   private void moveConversationToFile(Row conversationRow, ArrayList createdFilesList) throws Exception 
			{
				Long conversationID = (Long)conversationRow.get("CONVERSATIONID");  // No I18N
				logger.log(Level.INFO, "Going to move Description to File For Conversation : {0}", conversationID );
				
				String subDir = getInstance().getDescFolder(conversationID);
				String targetFolderName = baseDirForConversation + File.separator + subDir;
				logger.log(Level.INFO, "targetFolderName in  moveDescriptionToFile : {0}", targetFolderName);
				
				String description = (String) conversationRow.get ("DESCRIPTION"); // No I18N
				description = StringUtil.getInstance().getCleanHTML(description);
				
				writeToFile(targetFolderName, conversationID, description, createdFilesList);
			}
		   
		   /**
		    * Builds an INSERT whose column list comes from the ColumnAliases rows for the source
		    * table plus the primary column, and selects the same columns from that table. With
		    * columns A and B and key ID the result is 'INSERT INTO T (A,B,ID) SELECT S.A,S.B,S.ID
		    * from S where <criteria>'. The where clause is the string form of the query criteria,
		    * and no joins are carried over.
		    */
		   private String getInsertQuery(String targetArchiveTable, String sourceTableName, SelectQueryImpl sq, String primaryCol) throws Exception {
		   	  	Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), sourceTableName, QueryConstants.EQUAL); //No I18N
				Criteria queryCrit =  sq.getCriteria();
				Vector columnsVec = DBUtilities.getInstance().getResultVector("ColumnAliases", tableCrit, "COLUMNNAME"); //No I18N
				columnsVec.add(primaryCol);
				String columnName ="";
				StringBuffer colsToInsertStr = new StringBuffer("INSERT INTO ");
				StringBuffer colsFromInsertStr = new StringBuffer(" SELECT ");
				colsToInsertStr.append(targetArchiveTable).append(" (");
				
				for (int colindex=0; colindex< columnsVec.size(); colindex++) {
					if ( colindex>0 ) {
						colsToInsertStr.append(COMMA);
						colsFromInsertStr.append(COMMA);	
					}
					columnName = (String) columnsVec.get(colindex);
					colsToInsertStr.append(columnName);
					colsFromInsertStr.append(sourceTableName).append(DOT).append(columnName);
				}
				
				colsToInsertStr.append(")");
				colsFromInsertStr.append(" from ").append(sourceTableName);
				colsFromInsertStr.append(" where ").append(queryCrit);
				colsToInsertStr.append(colsFromInsertStr.toString());
				
				
			return colsToInsertStr.toString();
		   }
		   
		   /**
		    * Moves the request's history folder,
		    * fileAttachments/<portal>History/Request/<range>/<id>, under
		    * archive/<portal>arcHistory/Request/<range>. It copies the folder in and then deletes
		    * the source, and does nothing when the folder does not exist. The portal segment is
		    * empty for the default helpdesk.
		    */
		   private void handleDescHistory(Long woID) throws Exception {
			   String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);

			   Long helpDeskID = (Long) MDHThreadLocal.getHelpdesk();
			   String portalBasedPath = MDHSettings.getInstance().getDefaultHelpdeskId().equals(helpDeskID) ? "": helpDeskID+File.separator;
			   
			   File src = new File(SDDataManager.getInstance().getRootDir()+File.separator+ 
						 				"fileAttachments"+File.separator+portalBasedPath+"History"+File.separator+
						 				 "Request"+ File.separator+fileRange+File.separator+woID);
						 		
			   File dest = new File(SDDataManager.getInstance().getRootDir()+File.separator+
						 				"archive"+File.separator+portalBasedPath+"arcHistory"+File.separator+
						 				"Request"+File.separator+fileRange);	 			
			   if(src.exists() && src.isDirectory()) {
				   FileUtils.copyDirectoryToDirectory(src, dest);
		     	   FileUtils.deleteDirectory(src);
			   }
		   }
		   
		   /**
		    * Copies non-null EMAIL_CC values from WorkOrderStates onto the Arc_WorkOrder rows with
		    * the same ids and saves them in one update. Nothing is done when either side has no
		    * rows.
		    */
		   private void archiveEmailCCData(Long[] idSubArray) throws Exception{
			   SelectQueryImpl woSql  = new SelectQueryImpl (Table.getTable("WorkOrderStates"));
			   woSql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			   woSql.addSelectColumn(Column.getColumn("WorkOrderStates", "EMAIL_CC"));
			   woSql.setCriteria(getCriteria(idSubArray,"WorkOrderStates","WORKORDERID"));
			   DataObject woDO = ResourcesUtil.getInstance().get (woSql);
			   
			   SelectQueryImpl arcWoSql  = new SelectQueryImpl (Table.getTable("Arc_WorkOrder"));
			   arcWoSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
			   arcWoSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "EMAIL_CC"));
			   arcWoSql.setCriteria(getCriteria(idSubArray,"Arc_WorkOrder","WORKORDERID"));
			   DataObject arcWODO = ResourcesUtil.getInstance().get (arcWoSql);
			   
			   if(!woDO.isEmpty() && woDO.containsTable("WorkOrderStates") && !arcWODO.isEmpty() && arcWODO.containsTable("Arc_WorkOrder")){
				  Iterator woItr = woDO.getRows("WorkOrderStates");
				  while(woItr.hasNext()){
					  Row woStatesRow = (Row)woItr.next();
					  String email_cc = woStatesRow.getString("EMAIL_CC");
					  if(email_cc != null){
						  Row arcWoRow = arcWODO.getRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"),woStatesRow.get("WORKORDERID"),QueryConstants.EQUAL));
						  arcWoRow.set("EMAIL_CC", email_cc);
						  arcWODO.updateRow(arcWoRow);
					  }
				  }
				  ResourcesUtil.getInstance().update(arcWODO);
			   }
		   }
}
