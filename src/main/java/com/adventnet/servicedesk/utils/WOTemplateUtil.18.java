package com.adventnet.servicedesk.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and caches the field definitions for work order templates: loading template
 * field JSON, assembling the default and user-defined field maps, and localizing field labels.
 */
public class WOTemplateUtil {

	public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode) {
		JSONObject returnJson = new JSONObject();
		try {
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			// Any failure, including in the user type lookup, yields an empty object.
			returnJson = getTemplateFieldsJSON(templateId, userId, mode, userType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return returnJson;
	}

	public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode, String userType) {
		JSONObject returnJson = new JSONObject();
		try {
			JSONObject fieldsJson = getTemplateFieldsJSON(templateId, mode, userType);

			SDResourceBundle bnd = new SDResourceBundle(userId);
			// A locale request held in the thread-local takes precedence over the user's own
			// bundle.
			if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
				bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			}

			Iterator<String> fieldsIterator = fieldsJson.keys();
			while (fieldsIterator.hasNext()) {
				String fieldKey = fieldsIterator.next();
				JSONObject fieldJson = fieldsJson.getJSONObject(fieldKey);
				JSONObject modifiedJson = new JSONObject(fieldJson.toString());
				// Labels of "udf_" and "res_" fields are used as stored, while other labels are
				// looked up as resource keys.
				if (fieldJson.has("label") && !fieldKey.startsWith("udf_") && !fieldKey.startsWith("res_")) {
					modifiedJson.put("label", bnd.getString((String) fieldJson.get("label")));
				}
				returnJson.put(fieldKey, modifiedJson);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return returnJson;
	}

	public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws JSONException {
		JSONObject templateFieldsJson = null;
		try {
			String cacheName = getTemplateFieldsCacheName(userType, mode);
			ArrayList tableNames = new ArrayList();
			tableNames.add("Form_Customizer");
			tableNames.add("ColumnAliases");
			tableNames.add("CatalogResource");
			tableNames.add("Resource_Question");
			tableNames.add("Questions");
			tableNames.add("SiteDefinition");
			tableNames.add("ResourceTemplateMapping");

			templateFieldsJson = (JSONObject) CacheUtil.getFromLRUCache(cacheName, templateId);
			// An empty object counts as a miss, so a template that yields no fields is rebuilt on
			// every call.
			if (templateFieldsJson == null || templateFieldsJson.length() == 0) {
				// Re-reading the cache inside the lock keeps threads that waited from rebuilding
				// an entry another thread just stored. The lock is this instance, so it only
				// serializes callers that share it.
				synchronized (this) {
					templateFieldsJson = (JSONObject) CacheUtil.getFromLRUCache(cacheName, templateId);
					if (templateFieldsJson == null || templateFieldsJson.length() == 0) {
						templateFieldsJson = new JSONObject();
						JSONArray restrictedFieldsJSON = new JSONArray();

						String templateName = getTemplateName(templateId);

						DataObject formCustomizerDO = getFormCustomizerDO(templateName, userType, mode);
						Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
						HashMap allDefaultFields = getDefaultFieldsMap(isCatalogTemplate, mode);
						// User-defined entries replace any default entry with the same key.
						allDefaultFields.putAll(getUserDefinedFields(templateId, isCatalogTemplate));

						int position = 0;
						if (formCustomizerDO.containsTable("Form_Customizer")) {
							Iterator formCustIter = formCustomizerDO.getRows("Form_Customizer");
							int oddPos = 1;
							int evenPos = 0;

							while (formCustIter.hasNext()) {
								Row formCustRow = (Row) formCustIter.next();
								String fieldName = (String) formCustRow.get("FIELD_NAME");
								// Keys in the default map are lowercase, so FIELD_NAME is
								// lowercased first. Rows with no matching entry are skipped.
								JSONObject fieldJSON = (JSONObject) allDefaultFields.get(fieldName.toLowerCase());
								if (fieldJSON != null) {
									String fieldJsonName = fieldJSON.get("field_name").toString();
									fieldJSON.put("requester_can_set", formCustRow.get("EDIT"));
									fieldJSON.put("requester_can_view", formCustRow.get("VIEWABLE"));
									fieldJSON.put("is_mandatory", formCustRow.get("MANDATORY"));
									int templatePos = 0;
									// Requesters outside view mode get the requester ordering.
									// Technicians, and everyone in view mode, get the technician
									// ordering. The index must be non-null or unboxing throws.
									if (!userType.equalsIgnoreCase("Technician") && !mode.equals("view")) {
										templatePos = (Integer) formCustRow.get("INDEX_REQ");
									}
									else {
										templatePos = (Integer) formCustRow.get("INDEX_TECH");
									}
									// Only rows whose FIELD_NAME is exactly "subject" or
									// "description" get no position.
									if (!"subject".equals(fieldName) && !"description".equals(fieldName)) {
										// Even template indexes take the next even slot and odd
										// ones the next odd slot, in row order. For example,
										// indexes 4, 7 and 2 give positions 0, 1 and 2.
										if (templatePos % 2 == 0) {
											fieldJSON.put("position", evenPos);
				                            evenPos += 2;
										}
										else {
											fieldJSON.put("position", oddPos);
							                oddPos += 2;
										}
									}
									// Entries are keyed by field_name, so "title" is stored as
									// "subject". A later row with the same name overwrites the
									// earlier one.
									templateFieldsJson.put(fieldJSON.get("field_name").toString(), fieldJSON);
								}
							}
							// This is one past the highest position handed out, or 0 if none was.
							// For example, slots 0, 1 and 2 leave evenPos 4 and oddPos 3, which
							// gives 3.
							position = (oddPos > evenPos ? oddPos : evenPos) - 1;
						}
						addRequestExtraFields(userType, templateFieldsJson, position, isCatalogTemplate, mode);
						JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
						// The "resources" array must be present. Otherwise a JSONException is
						// raised and the entry is not cached.
						if (isCatalogTemplate && catalogResources.getJSONArray("resources").length() > 0) {
							addResourceInfo(catalogResources, templateFieldsJson);
						}
						// The table names are stored with the entry.
						CacheUtil.addToLRUCache(cacheName, templateId, templateFieldsJson, tableNames);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Hands back a copy so callers can change the result without altering the cached object.
		return new JSONObject(templateFieldsJson.toString());
	}

	public HashMap getDefaultFieldsMap(Boolean isCatalogTemplate, String mode) throws Exception {
		HashMap defaultFields = new HashMap();

		defaultFields.put("status", new JSONObject().put("field_name", "status").put("label", "sdp.requests.common.status").put("display_type", "pick_list").put("form_name", "status").put("fafr_key", "STATUS"));
		defaultFields.put("mode", new JSONObject().put("field_name", "mode").put("label", "sdp.requests.common.mode").put("display_type", "pick_list").put("form_name", "modeID").put("fafr_key", "MODE"));
		defaultFields.put("level", new JSONObject().put("field_name", "level").put("label", "sdp.requests.common.level").put("display_type", "pick_list").put("form_name", "level").put("fafr_key", "LEVEL"));
		defaultFields.put("priority", new JSONObject().put("field_name", "priority").put("label", "sdp.requests.common.priority").put("display_type", "pick_list").put("form_name", "priority").put("fafr_key", "PRIORITY"));
		defaultFields.put("technician", new JSONObject().put("field_name", "technician").put("label", "sdp.requests.common.technician").put("display_type", "pick_list").put("form_name", "technician").put("fafr_key", "TECHNICIAN"));
		defaultFields.put("group", new JSONObject().put("field_name", "group").put("label", "sdp.requests.common.queue").put("display_type", "pick_list").put("form_name", "group").put("fafr_key", "GROUP"));
		defaultFields.put("category", new JSONObject().put("field_name", "category").put("label", "sdp.requests.common.category").put("display_type", "pick_list").put("form_name", "category").put("fafr_key", "CATEGORY"));
		defaultFields.put("subcategory", new JSONObject().put("field_name", "subcategory").put("label", "sdp.common.subcategory").put("display_type", "pick_list").put("form_name", "subCategory").put("fafr_key", "SUBCATEGORY"));
		defaultFields.put("item", new JSONObject().put("field_name", "item").put("label", "sdp.common.item").put("display_type", "pick_list").put("form_name", "item").put("fafr_key", "ITEM"));
		// The site field is offered only when at least one site exists.
		if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0) {
	        defaultFields.put("site", new JSONObject().put("field_name", "site").put("label", "sdp.requests.common.site").put("display_type", "pick_list").put("form_name", "siteID").put("fafr_key", "SITE"));
		}
		defaultFields.put("description", new JSONObject().put("field_name", "description").put("label", "sdp.requests.common.desc").put("display_type", "text_area").put("form_name", "description").put("fafr_key", "DESCRIPTION"));
		defaultFields.put("title", new JSONObject().put("field_name", "subject").put("label", "sdp.requests.common.title").put("display_type", "single_line").put("form_name", "title").put("fafr_key", "SUBJECT"));
		defaultFields.put("emailcc", new JSONObject().put("field_name", "email_ids_to_notify").put("label", "sdp.requests.newrequest.emailcc").put("display_type", "multi_select").put("form_name", "emailCC").put("fafr_key", "EMAILCC"));
		defaultFields.put("requesttype", new JSONObject().put("field_name", "request_type").put("label", "sdp.requests.common.requesttype").put("display_type", "pick_list").put("form_name", "requestType").put("fafr_key", "REQUESTTYPE"));
		defaultFields.put("impact", new JSONObject().put("field_name", "impact").put("label", "sdp.problem.impact").put("display_type", "pick_list").put("form_name", "impact").put("fafr_key", "IMPACT"));
		defaultFields.put("impactdetails", new JSONObject().put("field_name", "impact_details").put("label", "sdp.problem.impactdetails").put("display_type", "multi_line").put("form_name", "impactDetails").put("fafr_key", "IMPACTDETAILS"));
		defaultFields.put("urgency", new JSONObject().put("field_name", "urgency").put("label", "sdp.itil.common.urgency").put("display_type", "pick_list").put("form_name", "urgency").put("fafr_key", "URGENCY"));
		if (!isCatalogTemplate) {
		    defaultFields.put("service", new JSONObject().put("field_name", "service_category").put("label", "sdp.request.serviceaffected").put("display_type", "pick_list").put("form_name", "incidentService").put("fafr_key", "SERVICECATEGORY"));
		}
		else {
			defaultFields.put("editor", new JSONObject().put("field_name", "editor").put("label", "sdp.requests.newrequest.editor").put("display_type", "Label").put("form_name", "editorName").put("fafr_key", "EDITOR"));
			// Approvers carry an empty fafr_key.
			defaultFields.put("approvers", new JSONObject().put("field_name", "service_approvers").put("label", "sdp.requests.newrequest.approvers").put("display_type", "multi_select").put("form_name", "approvers").put("fafr_key", ""));
		}
		if (HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
			defaultFields.put("space", new JSONObject().put("field_name", "space").put("label", "space.field").put("display_type", "multi_select").put("form_name", "space").put("fafr_key", "SPACE"));
		}
		return defaultFields;
	}

	private HashMap getUserDefinedFields(Long templateId, Boolean isCatalogTemplate) {
		HashMap udfFields = new HashMap();
		Long serviceId;
		try {
			ArrayList udfTableNames = new ArrayList();
			udfTableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
			udfTableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
			if (isCatalogTemplate) {
				udfTableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		        // A templateId of -1 skips the per-service table lookup.
		        if (templateId != -1) {
				    serviceId = getParentService(templateId);
					udfTableNames.add(ServiceCatalogUtil.getInstance().getServiceTable(serviceId));
			    }
			}
			for(int i=0 ; i < udfTableNames.size() ; i++) {
				DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO((String)udfTableNames.get(i));
				if (udfDO != null) {
					Iterator udfIter = udfDO.getRows("ColumnAliases");
					while (udfIter.hasNext()) {
						Row udfRow = (Row) udfIter.next();
						Boolean isCommon = (Boolean) udfRow.get("IS_COMMON");
						// For catalog templates, work order fields are kept only when marked
						// common. IS_COMMON is read only in that case, so a null there throws only
						// for those rows.
						if (isCatalogTemplate && udfTableNames.get(i).toString().startsWith("WorkOrder") && !isCommon) {
							continue;
						}
						Long columnAliasID = (Long) udfRow.get("COLUMNALIASESID");
						String columnName = (String) udfRow.get("COLUMNNAME");
						String aliasName = (String) udfRow.get("ALIASNAME");
						String fieldType = (String) udfRow.get("FIELD_TYPE");
						String tableName = (String) udfRow.get("TABLENAME");
						// Drops a trailing " Field", for example "Date Field" becomes "Date". A
						// value that begins with " Field" is left unchanged.
						if (fieldType.indexOf(" Field") > 0) {
							fieldType = fieldType.substring(0, fieldType.indexOf(" Field"));
						}
						JSONObject fieldJSON = new JSONObject();
						String fieldName = getDynamicFieldName(fieldType, columnAliasID);
						fieldJSON.put("field_name", fieldName);
						fieldJSON.put("label", aliasName);
						fieldJSON.put("display_type", getFieldType(fieldType));
						// Catalog field columns are addressed by bare column name. Other columns
						// are prefixed with their table, as in "T_C".
						if (tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
							fieldJSON.put("form_name", columnName);
	                        fieldJSON.put("fafr_key", columnName);
						}
						else {
							fieldJSON.put("form_name", tableName + "_" + columnName);
	                        fieldJSON.put("fafr_key", tableName + "_" + columnName);
						}
						// A field from a later table replaces one with the same generated name.
						udfFields.put(fieldName, fieldJSON);
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return udfFields;
	}
}
