/*
 * Serves stored page templates for the requester home page on top of the cached entity handler. It
 * adds operations that render a template's stored structure, duplicate a template together with
 * its preview image, select a template and rename one. handleOperation dispatches on the request's
 * convenience operation name and passes any other name to the parent handler. Duplication copies
 * the preview image into a helpdesk-specific folder before inserting a copied database row, then
 * records history and a system log entry. getSysLogInfo strips some fields from the diff and
 * prefixes the log message according to the operation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.zoho.dashboard.util.IntegrationUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class CreatorDashboardHandler extends CachedEntityHandler {
	public CreatorDashboardHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected HashMap<String, String> getSysLogInfo(

			EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// Removing structure, preview_file and last_updated_time before calling the parent keeps
		// them out of the logged diff; the caller's map is modified in place.
		if (fieldDiff!=null && !fieldDiff.isEmpty()) {
			fieldDiff.remove("structure");
			fieldDiff.remove("preview_file");
			fieldDiff.remove("last_updated_time");
		}
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		// Only ADD, UPDATE and DELETE get a prefix and any other operation keeps the parent
		// message, but every operation gets the sub_module entry.
		switch (operation.name()) {
		case "ADD":
			sysLogInfo.put("message", "New Template Added, " + sysLogInfo.get("message"));
			break;
		case "UPDATE":
				sysLogInfo.put("message", "Template Updated, " + sysLogInfo.get("message"));
				break;
		case "DELETE":
			sysLogInfo.put("message", "Template Deleted, " + sysLogInfo.get("message"));
			break;
		}
		sysLogInfo.put("sub_module", "Requester HomePage");
		return sysLogInfo;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		APIResult result = null;
		// _requester_home finds the template whose ISSELECTED column is true and returns it with
		// its structure rendered; technicians are refused with error 4002 before any lookup.
		if ("_requester_home".equals(operationName)) {
			if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
				throw new SDPAPIException("api.validation.unauthorised", 4002);
			String tableName = "CreatorDashboard";
			Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"), true, 0, false);
			DataObject dobj = DataAccessUtil.getInstance().get(tableName, selectedCri);
			// Only the first matching row is used, so the served template is whichever flagged row
			// the data access layer returns first.
			Row selectedRow = dobj.getFirstRow(tableName);
			Long selectedPage = (Long) selectedRow.get("ID");
			EntityBeanObject entityJSON = super.get(selectedPage);
			String xml= entityJSON.optString("structure");
			// The stored structure is passed to getLiveContent and the result overwrites the
			// structure field of the bean sent back.
			String html= IntegrationUtil.getLiveContent(xml);
				entityJSON.put("structure", html);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
				er.setData(entityJSON);
				result = new APIResult(er);
		} else if ("_preview".equals(operationName)) {
			// _preview renders the template named by the request's entity id in the same way, with
			// no user type or selection check.
			Long pageId = apiRequest.entityId;
			EntityBeanObject entityJSON = super.get(pageId);
			String xml= entityJSON.optString("structure");
			String html= IntegrationUtil.getLiveContent(xml);
			entityJSON.put("structure", html);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
				er.setData(entityJSON);
				result = new APIResult(er);
		} else if ("_duplicate".equals(operationName)) {
			
			// The tuple limit check runs first, so a refused duplicate fails with the entity's
			// tuple_properties error code before any file is touched.
			if(!checkTupleLimit(apiRequest)) {
				throw new SDPAPIException(entity.getErrorCode("tuple_properties").intValue());
			}
			Long pageId = apiRequest.entityId;
			String tableName = "CreatorDashboard";
			
			EntityBeanObject entityJSON = super.get(pageId);
			
				String previewFile = entityJSON.optString("preview_file");
				// The stored file name is cleaned of directory traversal characters before it is
				// joined to the preview folder path.
				previewFile=SecurityUtil.getInstance().removeDirectoryTraversalChars(previewFile); 
				String newFileName = "";
				String exceptionMessage = "";
				boolean fileCopied=false;
				String filePath = getPreviewImagesPath();
				File toCopy = new File(filePath + File.separator + previewFile);
				// A missing source image aborts the duplicate with a plain Exception before any
				// row is written.
				if (!toCopy.exists()) {
					Exception e = new Exception("File " + previewFile + " not found");
					throw e;
				}
				// The original extension is dropped and the copy always ends in _duplicate.png,
				// e.g. home.jpg becomes home_duplicate.png.
				String destFile = previewFile.substring(0, previewFile.lastIndexOf('.')) + "_duplicate.png";
				File newPreview = new File(filePath, destFile);

				// Splitting name from extension lets a counter be inserted before the extension.
				int dotIndex = 0;
				dotIndex = destFile.lastIndexOf(".");
				String name = destFile;
				String ext = "";
				if (dotIndex != -1) {
					name = destFile.substring(0, dotIndex);
					ext = destFile.substring(dotIndex);
				}

				int counter = 0;

				String candidateName = destFile;
				// Probes until a free name is found: if home_duplicate.png exists, it tries
				// home_duplicate(0).png, then home_duplicate(1).png, and so on.
				while (newPreview.exists()) {
					candidateName = name + "(" + counter + ")" + ext;
					counter++;

					newPreview = new File(filePath, candidateName);
				}
				newPreview.createNewFile();
				// The chosen file name is kept for the PREVIEWFILE column of the copied row.
				newFileName = newPreview.getName();
				FileUtils.copyFile(toCopy, newPreview);
				fileCopied=true;
				
			Criteria idCriteria = new Criteria(Column.getColumn(tableName, "ID"), pageId, 0,false);
			DataObject dobj = DataAccessUtil.getInstance().get(tableName, idCriteria);
			Row row = dobj.getFirstRow(tableName);
			Long helpdeskID = (Long) row.get("HELPDESKID");

			Row duplicatepage = new Row(tableName);
			List<String> columnNames = row.getColumns();
			Map<String, Object> values = new HashMap();
			Long currentTime = System.currentTimeMillis();
			// Copies every non-primary-key column; isPKColumn takes a 1-based index, hence i + 1.
			// PAGENAME gets _1 appended (Welcome becomes Welcome_1), ISSELECTED is forced false,
			// the creator is the current user, and both timestamps share one value.
			for (int i = 0; i < columnNames.size(); i++) {
				if (!row.isPKColumn(i + 1)) {
					if ("PAGENAME".equals(columnNames.get(i))) {
						values.put(columnNames.get(i), row.get(columnNames.get(i)) + "_" + 1);
					} else if ("PREVIEWFILE".equals(columnNames.get(i))) {
						values.put(columnNames.get(i), newFileName);
					} else if ("ISSELECTED".equals(columnNames.get(i))) {
						values.put(columnNames.get(i), false);
					} else if ("CREATEDBY".equals(columnNames.get(i))) {
						values.put(columnNames.get(i), ServiceDeskUtil.getInstance().getUserId());
					} else if ("CREATEDTIME".equals(columnNames.get(i))) {
						values.put(columnNames.get(i), currentTime);
					} else if ("LASTUPDATEDTIME".equals(columnNames.get(i))) {
						values.put(columnNames.get(i), currentTime);
					} else {
						values.put(columnNames.get(i), row.get(columnNames.get(i)));
					}
				}
			}
			// Any copied LASTUPDATEDBY value is replaced with null.
			values.put("LASTUPDATEDBY", null);
			duplicatepage.setAll(values);
			DataObject newDobj = DataAccessUtil.getInstance().constructDataObject();

			newDobj.addRow(duplicatepage);
			// Persisting returns a data object holding the generated ID that is read next.
			newDobj = ResourcesUtil.getInstance().update(newDobj);
			Long newId = (Long) newDobj.getFirstRow(tableName).get("ID");
			
			EntityBeanObject newEntityJSON = super.get(newId);
			String xml= newEntityJSON.optString("structure");
			// The copy's structure is converted with getBuilderContent, not getLiveContent as in
			// the view operations.
			String html= IntegrationUtil.getBuilderContent(xml);
			newEntityJSON.put("structure", html);

			// History is recorded against the source page id as an add, using the new and source
			// data objects, and newDobj is saved again after this call.
			addHistoryForOperation(pageId, "add", (String) null, newDobj, dobj, null, null,
					newEntityJSON);
			newDobj = ResourcesUtil.getInstance().update(newDobj);
			// The logged diff compares the source bean with the copy's bean and is logged as an
			// ADD.
			Map fieldDiff = EntityBeanUtil.getDiff(entityJSON, newEntityJSON);
			populateSystemLog(newEntityJSON, EntityOperation.ADD, fieldDiff);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.setData(newEntityJSON);
			result = new APIResult(er);
		} else if ("_select_page".equals(operationName)) {

			Criteria idCriteria = new Criteria(Column.getColumn("CreatorDashboard", "ID"), apiRequest.entityId, 0,false);
			DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", idCriteria);
			Row row = dobj.getFirstRow("CreatorDashboard");
			Boolean isselected = (Boolean) row.get("ISSELECTED");
			// An already selected page is rejected with 4001 only when the ZC_BUILDER_ENABLED
			// value under HOMEPAGE_CONFIG parses as true, its default being false.
			if(isselected && Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED","HOMEPAGE_CONFIG","false"))) {
				throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 4001);
			}
			// The request is rewritten as an edit, e.g. _select_page becomes edit_select_page,
			// with input setting is_selected to true.
			apiRequest.convenienceOperationName = "edit" + apiRequest.convenienceOperationName;
			JSONObject input = new JSONObject();
			input.put("is_selected", true);
			apiRequest.inputData = InputData.getInputDataForCustomOperation(input, apiRequest.entity,
					apiRequest.entityId);
			super.edit(apiRequest);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.addMessages(apiRequest.er.getMessages());
			result = new APIResult(er);
		} else if ("_rename".equals(operationName)) {
			
			// _rename passes the client's input straight to edit and echoes the input bean as the
			// response data.
			apiRequest.convenienceOperationName = "edit" + apiRequest.convenienceOperationName;
			super.edit(apiRequest);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.setData(apiRequest.inputData.getBeanObjectInInput());
			er.addMessages(apiRequest.er.getMessages());
			result = new APIResult(er);
		}
		else {
			return super.handleOperation(apiRequest);
		} 
		return result;
	}
	/**
	 * Builds a path relative to the working directory: the default helpdesk uses
	 * ../custom/widgets/SSP/PreviewImages and any other uses SSP_ followed by the current helpdesk
	 * value.
	 */
	public static String getPreviewImagesPath() {
		if (!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
			return ".." + File.separator + "custom" + File.separator + "widgets" + File.separator + "SSP_"
					+ MDHThreadLocal.getHelpdesk() + File.separator + "PreviewImages";
		}
		return ".." + File.separator + "custom" + File.separator + "widgets" + File.separator + "SSP"
				+ File.separator + "PreviewImages";
	}
}
