/*
 * Serves color settings records kept per module (request, change, release). For GET results and
 * for operations named after a module, the stored color_json string goes through modifyColorJSON.
 * That method swaps the ids in "other_settings" for display names taken from lookup maps and drops
 * ids it cannot resolve. mark_as_active and mark_as_inactive check that the record exists, set
 * is_enabled on its full bean and reissue the request's operation through SDPAPIUtil. History
 * diffs cover only three fields, and the record's display name is built from its module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorSettingsHandler extends CachedEntityHandler {

	private static Logger logger = Logger.getLogger(ColorSettingsHandler.class.getName());

	public ColorSettingsHandler(Entity entity) {
		super(entity);
	}

	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject colorSettingsObj = super.convertToJSON(apiRequest, dobj); 
		// Only GET rewrites color_json. The stored string is parsed, names are resolved, and the
		// result is written back as a string. Other operations see the raw ids.
		if (EntityOperation.GET.equals(apiRequest.operation) && colorSettingsObj != null && colorSettingsObj.has("color_json")) {
			JSONObject color_json =	modifyColorJSON(new JSONObject(colorSettingsObj.getString("color_json")), apiRequest.userId, colorSettingsObj.get("module").toString());
			if(color_json != null) {
				colorSettingsObj.put("color_json", color_json.toString()); //No I18N
			}
		}
		return colorSettingsObj;
	}
	
	@Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result = null;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		Long entityId = apiRequest.entityId;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		EntityMessages em = new EntityMessages();
		
		if("mark_as_active".equals(convenienceOperationName) || "mark_as_inactive".equals(convenienceOperationName)) 
		{
			// A null entityId skips the update and returns a response that carries no message.
			if(entityId!=null) {
				// The lookup only proves the id exists. The data actually sent is the full bean
				// that SDPAPIUtil fetches next.
				DataObject colorSettingsObj = getColorSettingsObj(entityId);
				if(colorSettingsObj != null && !colorSettingsObj.isEmpty()) {
					String entityName = entity.getName();
					JSONObject inputData = SDPAPIUtil.getEntityBeanObject(entityName,entityId); //No I18N
			        boolean isEnabledFieldvalue = false;
					if("mark_as_active".equals(convenienceOperationName))
					{
						isEnabledFieldvalue = true;
					}
					else
					{
						isEnabledFieldvalue = false;
					}
					inputData.put("is_enabled", isEnabledFieldvalue); //No I18N
				  	// The request's own operation is reissued with is_enabled changed. On success
				  	// the response returned here carries no message.
				  	SDPAPIUtil.invokeAPICall(entityName, entityId, apiRequest.operation, inputData, null, true, null);	
				}
				else
				{
					// When no row matches the id, the response carries a FAILED message naming the
					// localized entity label.
					String lc = SDPAPIUtil.getI18NString("sdp.colorsettings"); //No I18N
					em.addLocalizedMesasge(MessageType.FAILED,"common.invalid.field.error.msg",new String[]{lc});	
					er.addMessages(em);
				}
			}
			result = new APIResult(er);
		}
		else if("request".equals(convenienceOperationName) || "change".equals(convenienceOperationName) || "release".equals(convenienceOperationName)) //No I18N
		{
			// Cached records are filtered on the "module" column by the operation name, and only
			// the first match is returned. An empty match yields a FAILED message instead of data.
			JSONArray color_settingsArray = super.getPartialData(new String[]{convenienceOperationName}, "module");
			if(color_settingsArray.length() > 0) {
				JSONObject colorSettingsObj = color_settingsArray.getJSONObject(0);
				if(colorSettingsObj != null && colorSettingsObj.has("color_json")) {
					JSONObject color_json =	modifyColorJSON(new JSONObject(colorSettingsObj.getString("color_json")), apiRequest.userId, convenienceOperationName);
					if(color_json != null) {
						colorSettingsObj.put("color_json", color_json.toString()); //No I18N
					}
				}
				er.setData(colorSettingsObj);	
				er.addMessages(em);
			}
			else
			{
				String lc = SDPAPIUtil.getI18NString("sdp.colorsettings");			
				em.addLocalizedMesasge(MessageType.FAILED,"common.invalid.field.error.msg",new String[]{lc});	
				er.addMessages(em);
			}
			result = new APIResult(er);
		}
		else
		{
			result = super.handleOperation(apiRequest);
		}
		
		if(result != null)
		{
			// The result is also stored on the request, so later steps can read the response from
			// apiRequest.er.
			apiRequest.er = result.er;
		}
		return result;
	}
	
	
	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// The first COLOR_SETTINGS row supplies the module. For example, "change" gives "change
		// color settings".
		Row colorRow = dataObject.getRow("COLOR_SETTINGS");
		String module = (String) colorRow.get("MODULE");
		String name = module + " color settings";
		return name;
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues = new ArrayList<>();
		if (newdo != null && olddo != null) {
			List<Field> list = EntityFields.getFields(entity);
			for(Field field : list)
			{
				// Only these three fields are compared, so changes to any other field never appear
				// in history.
				if(field.getName().equals("color_json") || field.getName().equals("is_enabled") || field.getName().equals("tech_personalized"))
				{
						Object oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
						Object newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
						String fieldOrColName = null;
						if(APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
							fieldOrColName = getColumnNameForHistoryDiff(field);
							historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
						}
				}
			}
		}
		return historyDiffValues;
	}
	
	private DataObject getColorSettingsObj(Long colorSettingsId) throws Exception{
		DataObject colorSettingsObj =null;
		try
	 	{
			// The query selects only the id, enabled flag, personalized flag and module. Any
			// failure is printed and null is returned, which handleOperation treats as not found.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("COLOR_SETTINGS")); //No I18N
			sql.addSelectColumn(Column.getColumn("COLOR_SETTINGS", "COLOR_SETTINGSID")); //No I18N
			sql.addSelectColumn(Column.getColumn("COLOR_SETTINGS", "ISENABLED")); //No I18N
			sql.addSelectColumn(Column.getColumn("COLOR_SETTINGS", "TECHPERSONALIZED")); //No I18N
			sql.addSelectColumn(Column.getColumn("COLOR_SETTINGS", "MODULE")); //No I18N
			sql.setCriteria(new Criteria(Column.getColumn("COLOR_SETTINGS", "COLOR_SETTINGSID"), colorSettingsId, QueryConstants.EQUAL)); //No I18N
			colorSettingsObj = (DataObject) ResourcesUtil.getInstance().get(sql);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return colorSettingsObj;
	}

	public JSONObject modifyColorJSON(JSONObject color_json, Long userId, String moduleName) throws Exception {
		try {			
			// to get "name" using "field" and "id" inorder to show in UI instead of id.
			if(color_json.has("other_settings"))
			{
				JSONArray other_settings = color_json.getJSONArray("other_settings");
				JSONArray new_other_settings = new JSONArray();
				int other_settings_len = other_settings.length();
				// All entries are taken to share one criteria field, so it is read from the first.
				// An empty array throws here, the outer catch absorbs it, and color_json is
				// returned unchanged.
				String critField = other_settings.getJSONObject(0).getString("field"); // getting field value from index 0, because value is same from 0th index.
				// "emergency" settings are left exactly as stored.
				if(!"emergency".equals(critField))
				{
					Map critFieldValTable = null;
					HashMap queuesMap = null;
					// "group" ids resolve against the queue map with site-qualified names. Every
					// other field uses an id-to-name table.
					if(!"group".equals(critField))
					{
						critFieldValTable = getCritFieldValTable(critField);
					}
					else
					{
						queuesMap = getAllQueuesWithSite();
					}
					// Each setting's "values" array is rebuilt so that it keeps only the ids that
					// resolve, each carrying a "name". The setting objects are changed in place,
					// so if an exception interrupts the loop, the entries already processed stay
					// filtered.
					for (int i = 0; i < other_settings_len; i++) {
						JSONObject object = other_settings.getJSONObject(i);
						JSONArray colorValues = object.getJSONArray("values");
						JSONArray newColorValues = new JSONArray();
						int colorValues_len = colorValues.length();
						for (int j = 0; j < colorValues_len; j++) {
							JSONObject colorFieldObj = colorValues.getJSONObject(j);
							String fieldId = colorFieldObj.get("id").toString();
							boolean isIdExists = false;
							String name = null;
							// Id "0" stands for not assigned. It gets the label localized for the
							// requesting user and is kept even though no lookup holds it.
							if ("0".equals(fieldId)) {
								SDResourceBundle bnd = new SDResourceBundle(userId);
								name = bnd.getString("sdp.common.notassigned"); // No i18N
							}
							if(!"group".equals(critField)) {
								// Ids are parsed as Long, so a non-numeric id throws and ends the
								// rewrite through the outer catch.
								if(critFieldValTable != null && critFieldValTable.containsKey(new Long(fieldId))){
									isIdExists = true;
									name = (String) critFieldValTable.get(new Long(fieldId));
								}
							}
							else {
								if(queuesMap.containsKey(new Long(fieldId))) {
									isIdExists = true;
									name = ((StringBuffer) queuesMap.get(new Long(fieldId))).toString();
								}
							}
							if("release".equals(moduleName) && "stage".equals(critField))
							{
								isIdExists = true;
								name = ((StringBuffer) queuesMap.get(new Long(fieldId))).toString();
							}
							
							// Example: values with ids "0", "5" and "99", checked against a
							// priority table holding only 5 -> "High", keep "0" with the
							// not-assigned label and "5" with "High". Id "99" is dropped.
							if (isIdExists || "0".equals(fieldId)) {
								colorFieldObj.put("name", name);
								newColorValues.put(colorFieldObj);
							}
						}
						object.put("values", newColorValues); //No I18N
						new_other_settings.put(object);
					}
					color_json.put("other_settings", new_other_settings);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return color_json;
	}
	
	/**
	 * Maps a criteria field to its id-to-name definitions. An unknown field gets an empty table,
	 * so every non-zero id under it is dropped.
	 */
	private Map getCritFieldValTable(String critField) throws Exception
	{
		Hashtable critFieldValTable = new Hashtable();
		if("priority".equals(critField)){
			return WorkOrderUtil.getInstance().priorityDefinition(null, true);
		}
		else if("status".equals(critField)){
			return WorkOrderUtil.getInstance().statusDefinition(null, true);
		}
		else if("category".equals(critField)){
			return WorkOrderUtil.getInstance().categoryDefinition(null, true);
		}
		else if("impact".equals(critField)){
			return SDUtil.impactDefinition(null, true);
		}
		else if("urgency".equals(critField)){
			return SDUtil.urgencyDefinition(null, true);
		}
		//for change module
		else if("risk".equals(critField)){
			return SDUtil.riskDefinition(null, true);
		}
		else if("change_type".equals(critField)){
			return AccessTheChange.getAllChangeTypeDefinition();
		}
		else if("stage".equals(critField)){
			return AccessTheChange.getInstance().getAllStageDefinition();
		}
		return critFieldValTable;
	}
	
	/**
	 * Starts from QueueUtil's queue-with-site map, then adds deleted queues from the cache so that
	 * settings still naming removed groups resolve. Values are StringBuffers, which
	 * modifyColorJSON casts. After an exception, whatever has been gathered so far is returned.
	 */
	private HashMap getAllQueuesWithSite() throws Exception
	{
		HashMap queuesMap = new HashMap();
		try {

			queuesMap = QueueUtil.getInstance().getAllQueuesWithSite("-"); //No I18N
			DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
			Map siteMap = ServiceDeskUtil.getInstance().getAllSite(false); //No I18N
			// Selects only the rows flagged as deleted, since active queues already come from
			// QueueUtil.
			Criteria queueCriteria = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"),(Object)Boolean.TRUE, QueryConstants.EQUAL);
			Iterator inactiveGroupsItr = allQueuesDObj.getRows("QueueDefinition", queueCriteria);
			while (inactiveGroupsItr.hasNext()) {
				Row groupRow = (Row) inactiveGroupsItr.next();
				Long queueId = (Long) groupRow.get("QUEUEID");
				Long siteId = (Long) groupRow.get("SITEID");
				String queueName = (String) groupRow.get("QUEUENAME");
				String siteName = null;
				if (siteId != null) {
					siteName = (String) siteMap.get(siteId);
				}
				StringBuffer temp = new StringBuffer();
				// A queue with a site is shown as "queue-site", for example "Network-East". A
				// queue without a site is shown by its name alone.
				if (siteId != null) {
					temp.append(queueName).append("-").append(siteName); //No I18N
				} else {
					temp.append(queueName);
				}
				queuesMap.put(queueId, temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queuesMap;
	}
}
