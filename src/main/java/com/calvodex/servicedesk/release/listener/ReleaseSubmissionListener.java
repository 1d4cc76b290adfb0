/*
 * Adjusts release records as they are written and keeps configuration item usage counts in step
 * with them. Before the database write, beforeDBEvent may fill template defaults on an add and
 * drop category, subcategory or item values that fail validation, then derives short_description.
 * After the write, afterDBEvent moves group technician scope when the site changes, and passes CI
 * count changes to HdCMDBUtil. Counts are kept under "Release" or "EmergencyRelease", depending on
 * the release's emergency flag. One shared instance is handed out through getInstance.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseSubmissionListener extends ReleaseBaseListener {

	private static Logger logger = Logger.getLogger(ReleaseSubmissionListener.class.getName());
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	public static ReleaseSubmissionListener releaseSubmissionListener = null;

	public static ReleaseSubmissionListener getInstance() {
		if (releaseSubmissionListener == null) {
			releaseSubmissionListener = new ReleaseSubmissionListener();
		}
		return releaseSubmissionListener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Runs before the write, so changes merged into new_beanobj here are part of the stored
		// release.
		EventType eventType = event.getType();
		APIRequest apiRequest = event.request;
		if (eventType.equals(EventType.ADD)) {
			// Holds the "LAYOUT_WISE_FIELDS" and "DEFAULT_TEMPLATE_VALUES_FIELDS" entries that
			// fillDefaultValues reads.
			HashMap templatePropertiesMap = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
			// Defaults are filled only when the request is not from the client, has no Referer, or
			// has a Referer containing "forwardTo=apidoc".
			if (!apiRequest.requestPolicy.fromClient
					|| apiRequest.getTransientValue("Referer") == null || (apiRequest.getTransientValue("Referer")
							.toString().contains("forwardTo=apidoc"))) {
				// Defaults are merged before validation, so a category, subcategory or item taken
				// from the template is checked as well.
				fillDefaultValues(event.new_beanobj, templatePropertiesMap, apiRequest);
				ValidateDefaultCSIandRemove(event.new_beanobj);
			}
		}
		// Called for every event type; setShortDescrition decides itself whether anything changes.
		setShortDescrition(eventType, event.differingValues, event.new_beanobj);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		String convOperName = event.request.convenienceOperationName;

		// Technician scope is updated only on an update whose differing values include "site".
		if ((EventType.UPDATE).equals(eventType) && event.differingValues != null
				&& event.differingValues.containsKey("site")) {
			// A cleared site is passed on as null rather than as an id.
			Long site = event.new_beanobj.isNull("site") ? null : event.new_beanobj.getEntityBeanObject("site").getId();
			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(site, event.new_beanobj.getId(), "release");
		}

		// Trash moves and restores arrive as convenience operations, not as their own event types,
		// so they are matched by operation name.
		if (EventType.ADD.equals(eventType) || EventType.UPDATE.equals(eventType)
				|| ("move_to_trash").equals(convOperName) || ("restore_from_trash").equals(convOperName)) {
			handleAssetCIRelationship(event);
		}
	}

	/**
	 *
	 * Method for informing HdCMDBUtil class about those CI's changes
	 *
	 * Event Type - ADD , Restore From Trash : If assets are associated with
	 * Release, it has to be incremented
	 *
	 * Event Type - Move to Trash: If assets are associated, it has to be
	 * decremented
	 *
	 * Event Type - UPDATE : EmergencyRelase And CI Value - Diff
	 * a)(Both are changed) : CI Value is changed and emergency value is
	 * changed after edit b) (CI Value Changed) : CI is associated with Release
	 * already, edited with Different CI then added CIs are incremented and
	 * removed CIs are decremented c) (Emergency Value is changed) : Emergency
	 * Value changed after edit, counts are moved from the old module to the
	 * new module
	 *
	 * @param event : Entity Event
	 *
	 * @throws Exception
	 */
	private void handleAssetCIRelationship(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		String convOperName = event.request.convenienceOperationName;
		// The new bean's flag picks the module counted now; the other name is used when counts
		// must move. Example: emergency true gives moduleName "EmergencyRelease" and oldModuleName
		// "Release".
		Boolean isEmergency = event.new_beanobj.optBoolean("emergency");
		String moduleName = "Release";
		String oldModuleName = "EmergencyRelease";
		if (isEmergency) {
			moduleName = "EmergencyRelease";
			oldModuleName = "Release";
		}

		// An add or restore counts every CI now linked to the release under the current module.
		if (EventType.ADD.equals(eventType) || ("restore_from_trash").equals(convOperName)) {
			HashSet ciIds = ReleaseUtil.getInstance().getAssociatedCIIds(event.new_beanobj);
			if (!ciIds.isEmpty()) {
				HdCMDBUtil.getInstance().incrementCount((Long[]) ciIds.toArray(new Long[ciIds.size()]), moduleName);
			}
		} else if (EventType.UPDATE.equals(eventType)) {
			// Edit - - Compare Emergency and CI
			Boolean isEmergencyChanged = event.differingValues.containsKey("emergency");
			// A CI change is a diff on any of "assets", "configuration_items" or "services".
			Boolean isCIChanged = (event.differingValues.containsKey("assets")
					|| event.differingValues.containsKey("configuration_items")
					|| event.differingValues.containsKey("services"));
			// c) (Emergency Value is changed) : Emergency Value changed after
			// edit, counts are moved from the old module to the new module
			if (isEmergencyChanged && !isCIChanged) {
				// Only the module changed, so the same CIs move over. Example: old CIs {1,2}
				// turning emergency are decremented in "Release" and incremented in
				// "EmergencyRelease".
				HashSet oldCIIds = ReleaseUtil.getInstance().getAssociatedCIIds(event.old_ro_beanobj);
				if (!oldCIIds.isEmpty()) {
					HdCMDBUtil.getInstance().decrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), oldModuleName);
					HdCMDBUtil.getInstance().incrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), moduleName);
				}
			}
			// b) (CI Value Changed) : CI is associated with Release already,
			// edited with Different CI then decremented
			else if (!isEmergencyChanged && isCIChanged) {
				// getCIDiff returns the sets "addedCIs" and "removedCIs" from the old and new CI
				// ids; the module is unchanged, so both are applied to moduleName.
				JSONObject ciObj = ReleaseUtil.getInstance().getCIDiff(
						ReleaseUtil.getInstance().getAssociatedCIIds(event.old_ro_beanobj),
						ReleaseUtil.getInstance().getAssociatedCIIds(event.new_beanobj));
				HashSet addedCIs = (HashSet) ciObj.opt("addedCIs");
				if (!addedCIs.isEmpty()) {
					HdCMDBUtil.getInstance().incrementCount((Long[]) addedCIs.toArray(new Long[addedCIs.size()]), moduleName);
				}
				HashSet removedCIs = (HashSet) ciObj.opt("removedCIs");
				if (!removedCIs.isEmpty()) {
					HdCMDBUtil.getInstance().decrementCount((Long[]) removedCIs.toArray(new Long[removedCIs.size()]), moduleName);
				}
			}
			// a) (Both are changed) : CI Value is changed and emergency value
			// is changed after edit
			else if (isEmergencyChanged && isCIChanged) {
				JSONObject ciObj = ReleaseUtil.getInstance().getCIDiff(
						ReleaseUtil.getInstance().getAssociatedCIIds(event.old_ro_beanobj),
						ReleaseUtil.getInstance().getAssociatedCIIds(event.new_beanobj));
				// Fetched as its own set because removeAll below changes it.
				HashSet oldCIIds = ReleaseUtil.getInstance().getAssociatedCIIds(event.old_ro_beanobj);
				HashSet addedCIs = (HashSet) ciObj.opt("addedCIs");
				HashSet removedCIs = (HashSet) ciObj.opt("removedCIs");
				// decrementing old CIs from old Release module
				if (!removedCIs.isEmpty()) {
					// Traced example: old {1,2,3} and new {2,3,4} turning emergency give removed
					// {1} and added {4}. Here 1, 2 and 3 are decremented in "Release", then 2 and
					// 3 are incremented in "EmergencyRelease".
					HdCMDBUtil.getInstance().decrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), oldModuleName);
					oldCIIds.removeAll(removedCIs);
					// incrementing oldCIIds without removedCIs into New Release Module
					HdCMDBUtil.getInstance().incrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), moduleName);
				}
				if (!addedCIs.isEmpty()) {
					// In the same example, 4 is then incremented in "EmergencyRelease".
					HdCMDBUtil.getInstance().incrementCount((Long[]) addedCIs.toArray(new Long[addedCIs.size()]), moduleName);
				}
			}
		} else if (("move_to_trash").equals(convOperName)) {
			// Trashing decrements the CIs still linked to the release under its current module.
			HashSet ciIds = ReleaseUtil.getInstance().getAssociatedCIIds(event.new_beanobj);
			if (!ciIds.isEmpty()) {
				HdCMDBUtil.getInstance().decrementCount((Long[]) ciIds.toArray(new Long[ciIds.size()]), moduleName);
			}
		}
	}

	/**
	 * Keeps subcategory and item only if CSIUtil confirms them against the category id; without a
	 * category, both are removed.
	 */
	private void ValidateDefaultCSIandRemove(EntityBeanObject releaseBean) throws JSONException, Exception {
		JSONObject categoryJSON = releaseBean.optJSONObject("category");
		JSONObject subcategoryJSON = releaseBean.optJSONObject("subcategory");
		JSONObject itemJSON = releaseBean.optJSONObject("item");
		if (categoryJSON != null) {
			Long catId = categoryJSON.getLong("id");

			if (subcategoryJSON != null) {
				Long subcatId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subcategoryJSON, catId, null);
				// A null or different id means the subcategory does not fit the category, so the
				// item, which depends on it, is dropped too.
				if (subcatId == null || !subcatId.equals(subcategoryJSON.optLong("id"))) {
					releaseBean.remove("subcategory");
					releaseBean.remove("item");
				}
			}
			if (itemJSON != null) {
				// The item is checked against both the category and the subcategory id.
				Long itemID = CSIUtil.getInstance().validateAndGetItemIdForAPI(itemJSON, catId,
						subcategoryJSON.optLong("id"), null);
				if (itemID == null || !itemID.equals(itemJSON.optLong("id"))) {
					releaseBean.remove("item");
				}
			}
		}
		else{
			// A subcategory or item cannot stand without a category.
			releaseBean.remove("subcategory");
			releaseBean.remove("item");
		}
	}

	/**
	 * On an add, and on an update whose diff includes a description present in the new bean,
	 * derives short_description from the description.
	 */
	private void setShortDescrition(EventType eventType, Map<String, FieldDiff> diff, EntityBeanObject newBean)
			throws SDPAPIException {
		if (EventType.ADD.equals(eventType)
				|| ((diff != null && diff.containsKey("description") && newBean.has("description")))) {
			// Falls back to an empty string when optString returns null.
			String desc = (newBean.optString("description") == null) ? ""
					: newBean.optString("description");
			// Strips HTML and trims to 245 characters; the result is merged into the bean.
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 245);
			newBean.merge(new JSONObject().put("short_description", trimmedDesc));
		}
	}

	/**
	 * For each field of the release layout's submission stage that the request did not supply,
	 * copies the template's non-null default into the bean.
	 */
	private void fillDefaultValues(EntityBeanObject newBean, HashMap templateProperties, APIRequest apiRequest)
			throws Exception {
		Entity templatingEntity = Entity.getByName("release");
		Map<String, Field> entityFields = EntityFields.getFieldMap(templatingEntity);
		// UDF field definitions are read from the "udf_fields" entry of the release field map.
		Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(entityFields.get("udf_fields"));
		LinkedHashMap stageWiseFields = (LinkedHashMap) templateProperties.get("LAYOUT_WISE_FIELDS");
		JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
		// Only fields of the submission stage get defaults; fields of other stages are left as
		// sent.
		ArrayList submissionfields = (ArrayList) stageWiseFields.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());
		for (Iterator fieldsIter = submissionfields.iterator(); fieldsIter.hasNext();) {

			String field = (String) fieldsIter.next();
			// A field counts as supplied if it is at the top level or inside the bean's
			// "udf_fields" object.
			if ((!newBean.has(field) && (!(newBean.has("udf_fields")
					&& newBean.optJSONObject("udf_fields").has(field))))) {
				// Standard fields are tried first; the UDF branch is reached only when the name is
				// not a standard release field with a non-null default.
				if (entityFields.containsKey(field) && defaultValueJSON.has(field)
						&& !defaultValueJSON.isNull(field)) {
					JSONObject tempJSON = new JSONObject();
					tempJSON.put(field, defaultValueJSON.opt(field));
					newBean.merge(tempJSON);
				} else if (udfFields.containsKey(field) && defaultValueJSON.has("udf_fields")
						&& defaultValueJSON.optJSONObject("udf_fields").has(field)
						&& !defaultValueJSON.optJSONObject("udf_fields").isNull(field)) {
					JSONObject tempJSON = new JSONObject();
					tempJSON.put(field, defaultValueJSON.optJSONObject("udf_fields").opt(field));
					// Wrapping the value under "udf_fields" makes merge place it in the nested UDF
					// object instead of at the top level.
					newBean.merge(new JSONObject().put("udf_fields", tempJSON));
				}
			}
		}
	}
}
