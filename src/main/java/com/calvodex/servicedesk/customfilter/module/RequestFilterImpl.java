/*
 * Applies request-module rules to saved custom filters: who may view, add, change or delete them,
 * which system filters are hidden from a user's list, and which filter ids are in scope. It also
 * rewrites date conditions before they are queried. Permission checks use ServiceDeskUtil roles,
 * the user type and the filter's created_by id, where creator id 1 marks a default filter. Date
 * rewriting walks the criteria JSON tree recursively. It widens a single date to the whole day in
 * the user's calendar, maps empty dates to per-field sentinel values and copies every other node.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *Implementation class for handling various filter operations for 'request' module.
 *
 */


public class RequestFilterImpl extends DefaultFilterImpl {

	
	private static Long minusOne=new Long(-1);
	 private static final Logger LOGGER = Logger.getLogger(RequestFilterImpl.class.getName());

	/**
	 * Sentinel stored for each date field when it has no value. A criterion on one of these fields
	 * that carries no date is compared with the sentinel: -1 for the due-by fields, 0 for the
	 * rest.
	 */
	private static HashMap<String,Long> dateFieldEmptyValuesMap= new HashMap<String,Long>();
	static {
		
		dateFieldEmptyValuesMap.put("due_by_time", -1l);
		dateFieldEmptyValuesMap.put("first_response_due_by_time", -1l);
		dateFieldEmptyValuesMap.put("completed_time", 0l);
		dateFieldEmptyValuesMap.put("resolved_time", 0l);
		dateFieldEmptyValuesMap.put("responded_time", 0l);
		dateFieldEmptyValuesMap.put("last_updated_time", 0l);
		dateFieldEmptyValuesMap.put("ola_due_by_time", 0l);
		dateFieldEmptyValuesMap.put("cancel_requested_time",0l);
	}
	
	/**
	 * These fields have a date field type but hold durations. modifyDateFieldCriteria copies them
	 * unchanged instead of widening them to a day range.
	 */
	private static ArrayList<String> timeDiffTypeFields= new ArrayList<String>();
	static {
		timeDiffTypeFields.add("time_elapsed");
		timeDiffTypeFields.add("onhold_time");
		timeDiffTypeFields.add("age_after_sla_response_violation");
		timeDiffTypeFields.add("age_after_violation");
		timeDiffTypeFields.add("total_unassigned_time");
	}
	
	
	public RequestFilterImpl(Entity entity){
		super(entity);
	}
	
	protected boolean canCreatePublicFilter(Long userID) {
	
		 boolean isAllowed = false;
		// Any exception from the role lookup leaves the result false, so a failed check denies
		// public-filter creation.
		try{
			// Only Users with role SDAdmin can create the public filters.
			isAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		}catch(Exception ex){
			LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->"+ex);
		}
		return isAllowed;
	}

	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
		
		boolean isAuthorized = false;
		try{
			// Both the ViewRequests role and an enabled Requests module are needed before any
			// operation is considered. Missing either returns false.
			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",userID) && ServiceDeskUtil.getInstance().isModuleEnabled("Requests"))){
				return isAuthorized;
			}
		}catch(Exception ex){
			LOGGER.log(Level.INFO, "Exception occurred when check for Module permission and 'ViewRequests' Role --->"+ex);
		}
		switch(operation){
		case CREATE_PUBLIC_FILTER :
			isAuthorized = canCreatePublicFilter(userID);
			break;
		case ADD_FILTER :
			isAuthorized = isTechnician(userID);
			break;
		case UPDATE_FILTER :
		case DELETE_FILTER :
			// A filter created by id 1 can never be updated or deleted. Otherwise the owner may
			// change it, and so may any SDAdmin when the filter is public. Example: user 42
			// editing a private filter made by user 7 gets false.
			isAuthorized = !isDefaultFilter(filterDetails) && (isOwnFilter(userID, filterDetails) || (filterDetails.optBoolean("is_public") && canCreatePublicFilter(userID)));
			// Check if the filter hasnt been created by the current user and if its private, then return false.
			
			break;
			
		case VIEW_FILTER :
			if(filterDetails != null){
				try{
					String filterID = filterDetails.getString("id");
					// Get the list of the filters for the given module and check if the user is authorized to view the filter.
					Map<String,String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("request");					
					// Viewing is allowed only when the filter id is a key in the request module's
					// filter map from CustomFilterUtil. An error while reading the map leaves the
					// result false.
					if(filterMap.containsKey(filterID)){
						isAuthorized = true;
					}
				}catch(Exception ex){
					LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->"+ex);
				}
				
			}else{
				// if theres no specific filters then, return true. 
				isAuthorized = true;
			}
			
			break;
		}
		// Operations with no case in the switch fall through with false.
		return isAuthorized;
	}

	private boolean isTechnician(Long userId) {
		boolean isTechnician = false;
		try {
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			// The user type is compared without regard to case. A null type throws, which is
			// caught and leaves the result false.
			if(userType.equalsIgnoreCase("Technician")){
				isTechnician = true;
			}
		}catch(Exception ex){
			LOGGER.log(Level.INFO, "Exception occurred when check for authorization--->"+ex);
		}
		return isTechnician;
	}
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID){
		Criteria viewCriteria = null;
		try{
		if(filterDetails != null){
			String internal_name = filterDetails.getString("internal_name");
			// The filter's internal_name selects the pending-view criteria for this user. Null
			// details, or an exception such as a missing internal_name, yield null.
			viewCriteria = WorkOrderAPIUtil.getInstance().getCriteriaForPendingViews(internal_name, userID);
		}
		}catch(Exception ex){
			LOGGER.log(Level.INFO, "Exception occurred on getting criteria for pending views--->"+ex);
		}
		return viewCriteria;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userID) {
		try {
			ArrayList filters_to_remove = new ArrayList();
			
			DataObject filterDO = CustomFilterUtil.getInstance().getFilterDO();
			// Get the default views and check if its the same.
			TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
			// Matches request filters whose internal name is not one of the default views.
			Criteria internalNameCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "INTERNALNAME"), filterMap.keySet().toArray(), QueryConstants.NOT_IN);
			// Add filter module name in specific validation for other modules
			internalNameCriteria.and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), "request", QueryConstants.EQUAL));
			// Creator id 1 marks system-created filters. Such a filter is removed from the user's
			// list when its internal name is not among the default views.
			Criteria systemFiltersCriteria = new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), new Long(1),
					QueryConstants.EQUAL);
			Iterator filtersItr = filterDO.getRows("CustomFilterDetails", internalNameCriteria.and(systemFiltersCriteria));
			while (filtersItr.hasNext()) {
				Row filterRow = (Row) filtersItr.next();
				// The filter map is keyed by filter id strings, so the row's id is converted with
				// toString before it is compared.
				filters_to_remove.add(filterRow.get("FILTERID").toString());
			}
			filters.entrySet().removeIf(e1 -> filters_to_remove.contains(e1.getKey()));
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the whole list is emptied instead of being left partly filtered. The
			// superclass step still runs on the emptied map.
			filters.clear();
		}
		
		return super.finaliseFiltersListForUser(filters, userID);
	}
	
	/**
	 * Method to verify if the given filter is a default one.
	 * @param filterDetails
	 * @return	True if the filter is default.
	 */
	private boolean isDefaultFilter(JSONObject filterDetails){
		Long defaultVal = new Long(1);

		// A missing created_by gives null, and a created_by without an id gives 0 from optLong.
		// Neither equals 1, so the filter is treated as not default.
		Long createdBy = filterDetails.optJSONObject("created_by")!=null ? filterDetails.optJSONObject("created_by").optLong("id") : null;	
		
		boolean isDef = (defaultVal.equals(createdBy));		
		
		return isDef;
	}
	
	/**
	 * Method to verify if the user is the owner of the filter.
	 * @param filterDetails
	 * @return	True if the user is the owner of the filter.
	 */
	protected boolean isOwnFilter(Long userId,JSONObject filterDetails){
		Long createdBy = filterDetails.optJSONObject("created_by")!=null ? filterDetails.optJSONObject("created_by").optLong("id") : null;	
		
		// Long.equals compares by value, so ids of the same number match even when they are
		// different Long objects. A null createdBy never matches.
		boolean isOwn = (userId.equals(createdBy));		
		
		return isOwn;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Criteria getScopingCriteria(Long userId){
		Criteria filterCriteria = null;
		try{
			Map<String,String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("request");					
			// Scopes the query to the filter ids in the request module's filter map using an IN
			// condition. If reading the map fails, null is returned.
			filterCriteria= new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), filterMap.keySet().toArray(), QueryConstants.IN);
			
		}catch(Exception ex){
			LOGGER.log(Level.INFO, "Exception occurred while getting allowed filterslist--->"+ex);
		}
		return filterCriteria;
	}
	
	public static Object getModifiedDateFieldCriteria(Object filterCriteria,Entity entity) {
		try {
			// A single criterion is rewritten directly. An array is rewritten element by element
			// into a new array. Any other value, including null, is returned unchanged, and so is
			// the original input when an exception occurs.
			if(filterCriteria!=null && filterCriteria instanceof JSONObject) {
				return modifyDateFieldCriteria((JSONObject)filterCriteria,entity);
			}else if(filterCriteria!=null && filterCriteria instanceof JSONArray) {
				JSONArray critToRet = new JSONArray();
				for(int i=0;i<((JSONArray)filterCriteria).length();i++) {
					JSONObject fieldCrit = ((JSONArray)filterCriteria).getJSONObject(i);
					critToRet.put(modifyDateFieldCriteria(fieldCrit,entity));
				}
				return critToRet;
			}else {
				return filterCriteria;
			}
		}catch(Exception e) {
			return filterCriteria;
		}
	}
	
	public static JSONObject modifyDateFieldCriteria(JSONObject fieldCrit,Entity entity) {
		JSONObject toRet=null;
		try {
			// Field paths may be dotted, such as holder.child. The part before the dot picks the
			// entity field. For a UDF holder or group holder, the part after the dot then picks
			// the actual field.
			Field field = EntityFields.getFieldByName(entity, fieldCrit.getString("field").split("\\.")[0]);
			String condition = fieldCrit.getString("condition");
			if(field.isUDFFieldHolder()) {
				field = UDFValueHandler.getDynamicField(field, fieldCrit.getString("field").split("\\.")[1]);
			}else if(field.isGroupHolder()) {
				field = EntityFields.getFieldByName(entity, fieldCrit.getString("field").split("\\.")[1]);
			}
		
			if(FieldType.isDate(field.getFieldType()) && !timeDiffTypeFields.contains(field.getName())) {
				Long dateInMillis=null;
				// The date comes from the first element of values when values is an array,
				// otherwise from value. An empty string leaves dateInMillis null, and a
				// non-numeric string throws, so the criterion is returned unchanged.
				if(fieldCrit.opt("values")!=null && fieldCrit.opt("values") instanceof JSONArray) {
					JSONArray values = fieldCrit.optJSONArray("values");
					if(!values.optString(0).equals("")) {
						dateInMillis = Long.valueOf(values.optString(0));
					}
				}else { // to check if the criteria value is not null
					if(fieldCrit.opt("value")!=null && !fieldCrit.optString("value").equals("")) { 
						dateInMillis =Long.valueOf(fieldCrit.optString("value"));
					}
				}
				// BETWEEN and NOT_BETWEEN already carry explicit bounds, so only the other
				// conditions are widened to the user's whole day.
				if(dateInMillis!=null && !Arrays.asList(Operation.Conditions.BETWEEN.getKey(),Operation.Conditions.NOT_BETWEEN.getKey()).contains(condition)) {
					// to create user context when its used from Api context
					Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
					// Example: a value falling at 15:30 on some day gives startTime at
					// 00:00:00.000 and endTime at 23:59:59.999 of that same day in the user's
					// calendar.
					Long startTime = getDayStartTime(dateInMillis,userId);
					Long endTime = getDayEndTime(dateInMillis,userId);
					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field",fieldCrit.getString("field"));
					if(fieldCrit.has("logical_operator")) {
						modifiedCrit.put("logical_operator",fieldCrit.getString("logical_operator"));
					}	
					modifiedCrit.put("condition", condition);
					if(Arrays.asList(Operation.Conditions.IS.getKey(),Operation.Conditions.IS_NOT.getKey()).contains(condition)){
						// IS becomes BETWEEN start and end, so any time on that day matches.
						// IS_NOT becomes NOT_BETWEEN over the same bounds.
						modifiedCrit.put("condition",Operation.Conditions.IS.getKey().equals(condition)? Operation.Conditions.BETWEEN.getKey() : Operation.Conditions.NOT_BETWEEN.getKey());
						modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));
					}else if(Operation.Conditions.GT.getKey().equals(condition)) {
						// GT uses the end of the day, so times later on the same day do not count
						// as after it. GTE uses the start of the day, so the whole day is
						// included.
						modifiedCrit.put("value", endTime);
					}else if(Operation.Conditions.GTE.getKey().equals(condition)) {
						modifiedCrit.put("value", startTime);
					}else if(Operation.Conditions.LTE.getKey().equals(condition)) {
						modifiedCrit.put("condition", Operation.Conditions.BETWEEN.getKey());
						// LTE and LT become BETWEEN with lower bound 1, ending at the day's end or
						// start. This keeps dates at or below 0 out of the match, which is where
						// the empty-value sentinels lie.
						modifiedCrit.put("values", new JSONArray().put("1").put(endTime.toString()));
					}else if(Operation.Conditions.LT.getKey().equals(condition)) {
						modifiedCrit.put("condition", Operation.Conditions.BETWEEN.getKey());
						modifiedCrit.put("values", new JSONArray().put("1").put(startTime.toString()));
					}
					toRet = modifiedCrit;
				}else if(dateInMillis==null && dateFieldEmptyValuesMap.containsKey(field.getName())) {
					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field",fieldCrit.getString("field"));
					if(fieldCrit.has("logical_operator")) {
						modifiedCrit.put("logical_operator",fieldCrit.getString("logical_operator"));
					}
					modifiedCrit.put("condition", condition);
					// With no date given on a sentinel-backed field, the original condition is
					// kept and compared with that field's stored empty value. For example,
					// completed_time is compared with 0.
					modifiedCrit.put("value",dateFieldEmptyValuesMap.get(field.getName()));
					toRet = modifiedCrit;
				}else if(dateInMillis==null && field.isDynamicField() && Arrays.asList(Operation.Conditions.IS.getKey(),Operation.Conditions.IS_NOT.getKey()).contains(condition)) {
					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field",fieldCrit.getString("field"));
					if(fieldCrit.has("logical_operator")) {
						modifiedCrit.put("logical_operator",fieldCrit.getString("logical_operator"));
					}
					modifiedCrit.put("condition",  Operation.Conditions.IS.getKey().equalsIgnoreCase(condition)? Operation.Conditions.IN : Operation.Conditions.NOTIN);
					// For a dynamic date field with no date, IS and IS_NOT become IN and NOTIN
					// over the two empty forms: "0" and JSON null.
					modifiedCrit.put("values", new JSONArray().put("0").put(JSONObject.NULL));
					toRet = modifiedCrit;
				}else {
					// The copy is made by serializing and reparsing, so adding rewritten children
					// below does not change the caller's object.
					toRet = new JSONObject(fieldCrit.toString());
				}
			}else {
				toRet = new JSONObject(fieldCrit.toString());
			}
			if(fieldCrit.has("children") && fieldCrit.optJSONArray("children")!=null) {
				JSONArray childCrit = fieldCrit.getJSONArray("children");
				JSONArray childrenToRet = new JSONArray();
				for(int i=0;i<childCrit.length();i++) {
					// Nested criteria are rewritten recursively, and each child is handled on its
					// own by the same rules.
					childrenToRet.put(modifyDateFieldCriteria(childCrit.getJSONObject(i),entity));
				}
				toRet.put("children", childrenToRet);
			}
		}catch(Exception e) {
			// Any failure returns the caller's criterion itself, children included, without any
			// rewriting.
			return fieldCrit;
		}
		return toRet;
	}
	
	private static Long getDayStartTime(Long dateInMillis,Long userId) {
		// The calendar comes from TimeZoneUtil for this user, so midnight is midnight in that
		// user's calendar and not in the server's.
		Calendar cal= TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		cal.setTimeInMillis(dateInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	private static Long getDayEndTime(Long dateInMillis,Long userId) {
		Calendar cal= TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		cal.setTimeInMillis(dateInMillis);
		// The day ends at 23:59:59.999, the last millisecond before the next day's start.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTimeInMillis();
	}

}
