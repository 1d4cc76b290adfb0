/*
 * Serves the API entity for archived requests by extending the default entity handler. The
 * single-entity query is widened with left joins over attachment, notification, conversation, task
 * and note tables; the ids those joins bring in are what the delete path uses to remove
 * attachments and html content files before handing off to the superclass delete. Reads rebuild
 * description and resolution text from html files under the root dir's "archive" folder, using the
 * same "<kind>/<getDescFolder(id)>/<id>.html" layout the delete path uses, and skip this for
 * DELETE requests. Authorization limits listing to SDAdmin and single reads to a per-request
 * access check, and user-defined field metadata is gathered per table, choosing tables from the
 * request entity, template and convenience operation, with a cache per table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchivedRequestHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(ArchivedRequestHandler.class.getName());

	public ArchivedRequestHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Adds "email_ids_to_notify" to the bean built by the superclass, converting the EMAIL_CC
	 * string of the first Arc_WorkOrder row with getJSONArrayFromString; when the DataObject has
	 * no Arc_WorkOrder table the bean is returned unchanged.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject beanObject = super.convertToJSON(apiRequest, dobj);
		if (dobj.containsTable("Arc_WorkOrder")) {
			String emailIds = (String) dobj.getFirstValue("Arc_WorkOrder", "EMAIL_CC");
			beanObject.put("email_ids_to_notify", WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		return beanObject;
	}

	/**
	 * Cleanup runs only when the request carries an entity id, and always before delegating to the
	 * superclass, which is called in every case. Attachment and content-file removal read their
	 * ids from entityDO, so only the child tables present in it are cleaned.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws DataAccessException, Exception {
		/* Removing attachments, content files, inline images, history diff files of archive request */
		Long woID = apiRequest.entityId;
		WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
		if (woID != null) {
			deleteArchiveAttachments(entityDO);
			deleteArchiveRelatedContentFiles(entityDO, apiRequest.entityId);
			RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "Arc_WorkOrder_Notes");
			woUtil.deleteWOInlineImgs(woID);
			// Called once for the "Request" history and once for the "Resolution" history, both
			// with the same id and flag.
			woUtil.deleteHistoryDiffFiles(woID, true, "Request");
			woUtil.deleteHistoryDiffFiles(woID, true, "Resolution");
			// Deleting the Recent items entry for current user
			ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Request");
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/**
	 * Every join is type 1, which the comment below calls a left join, so a request with no
	 * attachments, notes or tasks still yields its Arc_WorkOrder row. The selected ATTACHMENTID,
	 * CONVERSATIONID and NOTIFICATIONID columns are the values that deleteArchiveAttachments and
	 * deleteArchiveRelatedContentFiles read back from the DataObject.
	 */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sql = super.getSelectQueryForEntityGet(id);

		// Left joins for archive attachments, conversations, notifications, tasks and notes
		Join j1 = new Join("Arc_WorkOrder", "Arc_WorkOrderAttachment", new String[] { "WORKORDERID" },
		new String[] { "WORKORDERID" }, 1);
		sql.addJoin(j1);
		sql.addSelectColumn(Column.getColumn("Arc_WorkOrderAttachment", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("Arc_WorkOrderAttachment", "ATTACHMENTID"));
		
		Join j2 = new Join("Arc_WorkOrder", "Arc_WoResolutionAttachment",new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1);
				sql.addJoin(j2);
				sql.addSelectColumn(Column.getColumn("Arc_WoResolutionAttachment", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("Arc_WoResolutionAttachment", "ATTACHMENTID"));
				
		Join j3 = new Join("Arc_WorkOrder", "Arc_Notify_WorkOrder",new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1);
				sql.addJoin(j3);
				sql.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
				
		// Notification attachments hang off Arc_Notify_WorkOrder, not Arc_WorkOrder, so j3 must
		// already be in the query when j4 is added.
		Join j4 = new Join("Arc_Notify_WorkOrder", "Arc_Notify_Attachments",new String[] { "NOTIFICATIONID" },
						new String[] { "NOTIFICATIONID" }, 1);
						sql.addJoin(j4);
						sql.addSelectColumn(Column.getColumn("Arc_Notify_Attachments", "*"));
						
		Join j5 = new Join("Arc_WorkOrder", "Arc_Conversation",new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1);
				sql.addJoin(j5);
				sql.addSelectColumn(Column.getColumn("Arc_Conversation", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("Arc_Conversation", "CONVERSATIONID"));
						
		// Second-level join through Arc_Conversation, which j5 must have added first.
		Join j6 = new Join("Arc_Conversation", "Arc_Conv_Attachment",new String[] { "CONVERSATIONID" },
						new String[] { "CONVERSATIONID" }, 1);
						sql.addJoin(j6);
						sql.addSelectColumn(Column.getColumn("Arc_Conv_Attachment", "*"));
		Join j7 = new Join("Arc_WorkOrder", "Arc_WO_ToTaskDetails",new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1);
		sql.addJoin(j7);
		sql.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails", "*"));
		// Task attachments are reached through the task table from j7, matched on TASKID.
		Join j8 = new Join("Arc_WO_ToTaskDetails", "Arc_TaskAttachments",new String[] { "TASKID" },
				new String[] { "TASKID" }, 1);
		sql.addJoin(j8);
		sql.addSelectColumn(Column.getColumn("Arc_TaskAttachments", "TASKID"));
		sql.addSelectColumn(Column.getColumn("Arc_TaskAttachments", "ATTACHMENTID"));
		Join j9 = new Join("Arc_WorkOrder", "Arc_WorkOrder_Notes",new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1);
		sql.addJoin(j9);
		sql.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"));
		// Note attachments are reached through the notes joined in j9, matched on NOTESID.
		Join j10 = new Join("Arc_WorkOrder_Notes", "Arc_NotesAttachment",new String[] { "NOTESID" },
				new String[] { "NOTESID" }, 1);
		sql.addJoin(j10);

		sql.addSelectColumn(Column.getColumn("Arc_NotesAttachment", "NOTESID"));
		sql.addSelectColumn(Column.getColumn("Arc_NotesAttachment", "ATTACHMENTID"));
		return sql;
	}

	/**
	 * To delete archive attachments during WO deletion
	 * 
	 * @param dataObject
	 */
	public void deleteArchiveAttachments(DataObject dataObject) throws Exception {
		try {
			AttachmentUtil attachUtil = AttachmentUtil.getInstance();
			if (dataObject != null && !dataObject.isEmpty()) {
				//To delete WO attachments
				if (dataObject.containsTable("Arc_WorkOrderAttachment")) { //No I18N
					Iterator it = dataObject.get("Arc_WorkOrderAttachment", "ATTACHMENTID"); //No I18N
					while (it.hasNext()) {
						Long attachID = (Long) it.next();
						// Deleting attachment from table
						if (attachID != null) {
							attachUtil.deleteAttachments(attachID);
						}
					}
				}
				//To delete WO Resolution attachments
				if (dataObject.containsTable("Arc_WoResolutionAttachment")) { //No I18N
					Iterator it = dataObject.get("Arc_WoResolutionAttachment", "ATTACHMENTID"); //No I18N
					while (it.hasNext()) {
						Long attachID = (Long) it.next();
						// Deleting attachment from table
						if (attachID != null) {
							attachUtil.deleteAttachments(attachID);
						}
					}
				}
				//To delete conversation attachments
				if (dataObject.containsTable("Arc_Conv_Attachment")) { //No I18N
					Iterator it = dataObject.get("Arc_Conv_Attachment", "ATTACHMENTID"); //No I18N
					while (it.hasNext()) {
						Long attachID = (Long) it.next();
						// Deleting attachment from table
						if (attachID != null) {
							attachUtil.deleteAttachments(attachID);
						}
					}
				}
				//To delete Notification attachments 
				if (dataObject.containsTable("Arc_Notify_Attachments")) { //No I18N
					Iterator it = dataObject.get("Arc_Notify_Attachments", "ATTACHMENTID"); //No I18N
					while (it.hasNext()) {
						Long attachID = (Long) it.next();
						// Deleting attachment from table
						if (attachID != null) {
							attachUtil.deleteAttachments(attachID);
						}
					}
				}
				//To delete Task attachments
				if (dataObject.containsTable("Arc_TaskAttachments")) { //No I18N
					Iterator it = dataObject.get("Arc_TaskAttachments", "ATTACHMENTID"); //No I18N
					while (it.hasNext()) {
						Long attachID = (Long) it.next();
						// Deleting attachment from table
						if (attachID != null) {
							attachUtil.deleteAttachments(attachID);
						}
					}
				}
				//To delete note attachments
				if (dataObject.containsTable("Arc_NotesAttachment")) { //No I18N
					Iterator it = dataObject.get("Arc_NotesAttachment", "ATTACHMENTID"); //No I18N
					while (it.hasNext()) {
						Long attachID = (Long) it.next();
						// Deleting attachment from table
						if (attachID != null) {
							attachUtil.deleteAttachments(attachID);
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while deleting archive attachments");//No I18N
			e.printStackTrace();
		}
	}

	/**
	 * To delete the archive content files present in portal root dir folder for
	 * various columns
	 * 
	 * @param dataObject
	 * @param woID
	 * @throws Exception
	 */
	public void deleteArchiveRelatedContentFiles(DataObject dataObject, Long woID) throws Exception {
		String subDir = null;
		String targetFolderName = null;
		File file = null;
		// /root/archive
		String rootDir = SDDataManager.getInstance().getRootDir() + "archive";//No I18N
		SDArchiveUtil archiveUtil = SDArchiveUtil.getInstance();
		Long id = null;
		try {
			if (!dataObject.isEmpty()) {
				// deleting Arc_Conversation related files - /root/archive/arcConversation
				if (dataObject.containsTable("Arc_Conversation")) {
					String baseDirForConv = rootDir + File.separator+ "arcConversation";
					Iterator itr = dataObject.get("Arc_Conversation", "CONVERSATIONID"); //No I18N
					while (itr.hasNext()) {
						id = (Long) itr.next();
						subDir = archiveUtil.getDescFolder(id);
						targetFolderName = baseDirForConv + File.separator + subDir + File.separator + id.toString() + ".html"; //No I18N
						file = new File(targetFolderName);
						if (file.exists()) {
							file.delete();
						}
					}
				}

				// deleting Arc_Notify_WorkOrder related files - /root/archive/arcNotification
				if (dataObject.containsTable("Arc_Notify_WorkOrder")) {
					String baseDirForNotification = rootDir + File.separator + "arcNotification"; //No I18N
					Iterator itr = dataObject.get("Arc_Notify_WorkOrder", "NOTIFICATIONID"); //No I18N
					while (itr.hasNext()) {
						id = (Long) itr.next();
						subDir = archiveUtil.getDescFolder(id);
						targetFolderName = baseDirForNotification + File.separator + subDir + File.separator + id.toString() + ".html"; //No I18N
						file = new File(targetFolderName);
						if (file.exists()) {
							file.delete();
						}
					}
				}

				// deleting description file - /root/archive/arcDescription
				subDir = archiveUtil.getDescFolder(woID);
				String baseDir = rootDir + File.separator + "arcDescription" + File.separator + subDir + File.separator + woID.toString() + ".html"; //No I18N
				file = new File(baseDir);
				if (file.exists()) {
					file.delete();
				}

				// deleting resolution file - /root/archive/arcResolution
				baseDir = rootDir + File.separator + "arcResolution" + File.separator + subDir + File.separator + woID.toString() + ".html"; //No I18N
				file = new File(baseDir);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while deleting archive related content files : {0}", new Object[]{woID});//No I18N
			e.printStackTrace();
		}
	}

	/**
	 * A GET on the list path, "/archive_requests" with or without a trailing slash and in any
	 * case, is allowed only when the current user has the SDAdmin role. A GET on one record takes
	 * its id from the bean when it has one, otherwise from the request, and the access check on
	 * that id decides. Other operations, a GET with no id, or an exception in these checks fall
	 * through to the superclass decision.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception
	{
		try {
			String url = apiRequest.reqPath;
			if (apiRequest.operation.equals(EntityOperation.GET)) {
				if ("/archive_requests".equalsIgnoreCase(url) || "/archive_requests/".equalsIgnoreCase(url)) //No I18N
				{
					// Listing is allowed for Admins only
					return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"); //No I18N
				}
				else {
					Long woID;
					if ((eob != null) && (eob.getId() != null)) {
						woID = eob.getId();
					}
					else {
						woID = apiRequest.entityId;
					}
					if (woID != null) {
						return SDArchiveWOUtil.getInstance().checkUserAccessPersmission(woID);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/**
	 * For a DELETE request the DataObject is returned as loaded, since description and resolution
	 * text are not needed there. Otherwise resolution and description are read one after the other
	 * from the same file layout the delete path uses, with the folder name stripped of
	 * directory-traversal characters first. readLine drops line terminators and the lines are
	 * appended with nothing between them, so a file holding "a\nb" yields "ab".
	 */
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		DataObject woDo = super.getEntityDO(id);
		// description & resolution contents are read from files; they are not needed for delete operations
		APIRequest apiRequest = APIContext.getAPIRequest();
		if ((apiRequest != null) && (apiRequest.operation.equals(EntityOperation.DELETE))) {
			return woDo;
		}

		// Cleared when a file cannot be opened or read; the column then keeps the value loaded
		// from the database.
		Boolean movedToFile = true;
		StringBuilder resolution = null, description = null;
		FileInputStream ipDescriptionStream = null;
		try {
			String descFolder = SDArchiveUtil.getInstance().getDescFolder(id);
			descFolder = SecurityUtil.getInstance().removeDirectoryTraversalChars(descFolder);

			/*Getting Resolution data */
			try {
				String resoFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcResolution" + File.separator + descFolder + File.separator + id.toString() + ".html";//No I18N
				ipDescriptionStream = new FileInputStream(new File(resoFile));
				InputStreamReader resoReader = new InputStreamReader(ipDescriptionStream, "UTF-8");
				BufferedReader resolutionBR = new BufferedReader(resoReader);
				resolution = new StringBuilder();
				String resoLine = null;
				while ((resoLine = resolutionBR.readLine()) != null) {
					resolution.append(resoLine);
				}
				resolutionBR.close();
			}
			catch (Exception e) {
				movedToFile = false;
			}
			finally {
				if (ipDescriptionStream != null) {
					ipDescriptionStream.close();
				}
			}
			// Modify the DO with the read values.
			if (!woDo.isEmpty() && woDo.containsTable("Arc_RequestResolution") && movedToFile) {
				// Overwrites the column only when the DataObject is non-empty, has the table, and
				// the file was read in full.
				woDo.set("Arc_RequestResolution", "RESOLUTION", resolution.toString() == null ? "" : resolution.toString());
			}

			/*Getting description data */
			movedToFile = true;
			try {
				String descFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcDescription" + File.separator + descFolder + File.separator + id.toString() + ".html";//No I18N
				ipDescriptionStream = new FileInputStream(new File(descFile));
				InputStreamReader descReader = new InputStreamReader(ipDescriptionStream, "UTF-8");
				BufferedReader descBR = new BufferedReader(descReader);
				description = new StringBuilder();
				String descLine = null;
				while ((descLine = descBR.readLine()) != null) {
					description.append(descLine);
				}
				descBR.close();
			}
			catch (Exception e) {
				movedToFile = false;
			}
			finally {
				if (ipDescriptionStream != null) {
					ipDescriptionStream.close();
				}
			}
			// Modify the DO with the read values.
			if (!woDo.isEmpty() && woDo.containsTable("Arc_WorkOrder") && movedToFile) {
				woDo.set("Arc_WorkOrder", "DESCRIPTION", description.toString() == null ? "" : description.toString());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return woDo;
	}

	/**
	 * To retrieve udfs from archive_fields tables based on udffields, since
	 * Arc tables follow different udf table structure
	 */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		logger.log(Level.FINE, "Inside getDynamicFields method");
		Map<String, Field> fields = new LinkedHashMap<>();
		APIRequest request = APIContext.getAPIRequest();
		String forStr = null;
		ArrayList tableNames = new ArrayList();
		Long tempId = null;
		if ((request != null) && (request.entity.equals(Entity.getByName("archive_request")) //No I18N
			|| request.entity.equals(Entity.getByName("udf_field")))) { //No I18N
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields")); //No I18N
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields")); //No I18N
			InputData inputDataObj = request.inputData;
			JSONObject inputJSON = null;
			if (inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("archive_request")) { //No I18N
				inputJSON = inputDataObj.getInputJSON().getJSONObject("archive_request"); //No I18N
			}
			Long reqId = request.entityId;
			// A udf_field request with a navigation parent id overrides both this value and the
			// current entity id below.
			if (reqId == null) // For Convenience operation, UDF is retrieved using parent id
			{
				reqId = request.inputData.getCurrentEntityID();
			}
			if (request.entity.equals(Entity.getByName("udf_field")) //No I18N
				&& request.navigationInfo.getParentId() != null) {
				reqId = request.navigationInfo.getParentId();
			}
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
			if (tempId == null && woTransObj != null) {
				tempId = woTransObj.getRequestTemplateId();
			}
			// Falls back to the TEMPLATEID stored on the archived row and stores it on the
			// transient object, so later lookups in the same request can read it from there.
			if (reqId != null && tempId == null) {
				tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("Arc_WorkOrder", "TEMPLATEID", reqId, "WORKORDERID"); //No I18N
				if (woTransObj != null) {
					woTransObj.setRequestTemplateId(tempId);
				}
			}
			if (tempId == null && request.convenienceOperationName != null) {
				// For Metainfo, the template is taken from the input data
				PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
				if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
					InputData inputData = request.inputData;
					JSONObject inputJson = inputData.getInputJSON();
					if (inputJson != null) {
						JSONObject template = inputJson.optJSONObject("template"); //No I18N
						forStr = inputJson.optString("for"); //No I18N
						if (template != null) {
							// optLong gives 0 when the template object has no "id", so tempId is
							// then 0 rather than null.
							tempId = template.optLong("id");
						}
						else if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && ( "lifecycle".equals(forStr)
									|| "service_request_business_rule.criteria".equals(forStr)
									|| "service_request_business_rule.field_update".equals(forStr)
									|| "request_custom_trigger.criteria".equals(forStr))) { //No I18N
							tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")); //No I18N
							tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings(true)); //No I18N
						}
					}
				}
			}
			// A catalog template adds the archive catalog field table plus the archive table of
			// the template's parent service.
			if (tempId != null) {
				Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
				Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE"); //No I18N
				if (isCatalogTemplate) {
					tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields")); //No I18N
					Long serviceId = (Long) templateRow.get("PARENT_SERVICE"); //No I18N
					tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceArchiveTable(serviceId)));
				}
			}
			if ("service".equals(woTransObj.getLoadUdfFor())) { //No I18N
				tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings(true));
			}
		}
		else if (request != null) {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields")); //No I18N
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields")); //No I18N
			if ("service".equals(woTransObj.getLoadUdfFor())) { //No I18N
				tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields")); //No I18N
				tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings(true));
			}
		}
		else {
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields")); //No I18N
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields")); //No I18N
			tableNames.add(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields")); //No I18N
			tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings(true));
		}
		for (int i = 0; i < tableNames.size(); i++) {
			String tableName = (String) tableNames.get(i);
			String cacheKey = "DynamicFields_" + tableName;
			// An empty cached map counts as a miss, so a table with no fields is read again on
			// every call. Fresh maps are cached with ColumnAliases listed as the related table.
			LinkedHashMap dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);
			if (dynamicFields == null || dynamicFields.size() == 0) {
				dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
				ArrayList tableList = new ArrayList();
				tableList.add("ColumnAliases");//No I18N
				ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
			}
			fields.putAll(dynamicFields);
		}
		// Only with a known template and a convenience operation: for ALLOWED_VALUES_FOR_FIELDS,
		// or for METAINFO with "for" equal to "requestproperties" in any case, the collected
		// fields are passed to getAllowedTemplateUDF with "add" and the logged-in user.
		if (tempId != null && request != null && request.convenienceOperationName != null) {
			PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
			if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
				WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId()); // TODO check whether add should be fixed
			}
			else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO && forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
				WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
			}
		}
		return fields;
	}

	/**
	 * Builds one DynamicField per ColumnAliases row of the active UDF table, keyed by the name
	 * from getDynamicFieldName, so a repeated name keeps only the last row. The archive table name
	 * given by the caller, not the row's TABLENAME, goes into relational_mapping, so the
	 * definitions come from the active table but map onto the archive table's columns.
	 */
	protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
		LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<>();
		// Strip the "Arc_" prefix to get the active table name
		String activeTableName = udfTableName.substring(4);
		DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(activeTableName);
		if (dob.containsTable("ColumnAliases")) {
			Iterator<Row> udfRows = dob.getRows("ColumnAliases");
			while (udfRows.hasNext()) {
				Row row = udfRows.next();
				Long id = (Long) row.get("COLUMNALIASESID");
				String fieldType = (String) row.get("FIELD_TYPE");
				// The field type string decides both the API type and whether the field is
				// selectable.
				CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
				String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);
				JSONObject fieldJson = new JSONObject();
				fieldJson.put("name", name); //No I18N
				fieldJson.put("type", customType.getApiType()); //No I18N
				fieldJson.put("display_name", (String) row.get("ALIASNAME"));
				fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable()); //No I18N
				String tableName = (String) row.get("TABLENAME"); //No I18N
				String relTable = udfTableName;
				String columnName = (String) row.get("COLUMNNAME"); //No I18N
				// A row with COLUMNNAME "UDF_CHAR1" read for table T maps to "T.UDF_CHAR1".
				fieldJson.put("relational_mapping", relTable + "." + columnName);
				DynamicField field = new DynamicField(udfHolder, fieldJson, id);
				dynamicFields.put(name, field);
			}
		}
		return dynamicFields;
	}
}
