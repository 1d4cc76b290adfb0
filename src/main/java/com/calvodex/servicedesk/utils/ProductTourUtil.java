/*
 * Decides which guided product tours a user should see, records each user's progress through a
 * tour, and maintains tour slides and their image files. Tour definitions and all users' progress
 * rows are cached under the keys TOUR_DETAILS and TOUR_PROGRESS, and the read paths filter those
 * cached DataObjects per user. Saving progress puts null into the TOUR_PROGRESS entry, so the next
 * read reloads it from the database. The admin operations (publish, mark default, restore default,
 * restore published, copy to draft) chain v3 API list, add and update calls with direct row
 * deletes. Slide images live under custom/ProductTour/<slide id>/ below the root directory.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTourUtil {
	
	/**
	 * Shared instance that getInstance creates on its first call and returns on every later call.
	 */
	private static ProductTourUtil productTourUtil = null ;
	
	/**
	 * Private so that callers obtain the object through getInstance.
	 */
	private ProductTourUtil() {
		
	}
	
	public static ProductTourUtil getInstance() {
		if(productTourUtil == null) {
			productTourUtil = new ProductTourUtil();
		}
		
		return productTourUtil ;
	}
	
	
	/**
	 * Returns the language code used to pick a requester's tour. It is en_US when localization is
	 * off. Otherwise it is the user's stored locale, then the thread's or the user's locale
	 * converted to SDP form, and a system language overrides it when IS_OVERWRITE is "true".
	 */
	public String getRequesterDefaultTourLanguage(Long userId) throws Exception {
		
			String lang = "";
		if (ResourcesUtil.getInstance().isLocalizationSupported()) {
			// Null here means the user has no stored locale, so the code falls back to a Locale
			// object below.
			lang = ResourcesUtil.getInstance().getUserLocale(userId);
			if (lang == null) {
				// The thread-local locale set for the current request comes first, and the
				// user-based lookup is used only when it is absent.
				Locale locale  = MDHThreadLocal.getLocale();
				if(locale == null) {
					locale = ResourcesUtil.getInstance().getLocale(userId);
				}
				// Language tags use hyphens, and the codes compared against tour languages use
				// underscores, so a tag such as de-DE becomes de_DE.
				lang = ResourcesUtil.getInstance().convertLocaleForSDP(locale).toLanguageTag().replace("-", "_");
			}
			// a system-wide language setting overrides the user's language
			String is_language_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE",
					"LANGUAGE");
			if ("true".equals(is_language_overwrite)) {
				lang = GlobalConfigUtil.getInstance().getGlobalConfigValue("LANGUAGE", "SYSTEM");
			}
		} else {
			// Without localization there is one fixed language, and the tours' language checks
			// compare against it.
			lang = "en_US";
		}
		
		return lang;
	}
	
	
	
	/**
	 * Builds the list of module names whose tour the client should open for this user. Each added
	 * tour is checked against the user's TOUR_PROGRESS row. SSP tours are reduced to one
	 * language-or-default decision at the end, and tours of other modules are added by their
	 * module name directly.
	 */
	public JSONArray getUserToursToLoad(Long userId) throws Exception{
		JSONArray tourArray = new JSONArray() ;
		String lang = "";
		// Technicians keep an empty lang, so the SSP language comparisons below match only a tour
		// whose language string is empty.
		if(!ServiceDeskUtil.getInstance().isTechnician()) {
			lang = getRequesterDefaultTourLanguage(userId);
		}
		
		try{
			// With help videos turned off the user gets an empty array, but the requester language
			// lookup above has already run and can still throw.
			if(!ServiceDeskUtil.IS_HELP_VIDEOS_ENABLED ) {
				return tourArray;
			}
			// Only tours of the modules returned by getUserModules are in this array, so a
			// requester sees SSP tours and an SDAdmin technician sees the technician modules.
			JSONArray addedToursArray = getAddedToursJSON() ;
			int added_tours_len = addedToursArray.length();
			if(added_tours_len > 0){
				DataObject tourProgressObj = getTourProgressObject();
				Criteria userCrit = new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId, 0);	
				// Narrows the cached progress of all users to this user's rows once, so the loop
				// only filters by tour id.
				DataObject userTourObj = tourProgressObj.getDataObject("TOUR_PROGRESS", userCrit) ;
				// Available means an eligible SSP tour exists in that category. Viewable means one
				// of them is due to be shown. The two flags are split between the tour in the
				// user's language and the default tour.
				boolean isLangTourAvailable = false ;
				boolean isDefaultTourAvailable = false ;
				boolean isLangTourViewable = false ;
				boolean isDefaultTourViewable = false ;
				for(int i=0;i<added_tours_len;i++){
					JSONObject tourObj = addedToursArray.getJSONObject(i);
					Long tourId = tourObj.getLong("id");
					String tourModule = tourObj.getString("module");
					Criteria tourCrit= new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), tourId, 0);
					Row tourProgressRow = userTourObj.getRow("TOUR_PROGRESS",tourCrit) ;
					if(tourProgressRow != null) {
						String tour_state = (String) tourProgressRow.get("TOUR_STATE");
						Long last_viewed_time = (Long) tourProgressRow.get("VIEWED_TIME");
						Long current_time = new Long(System.currentTimeMillis());
						if(tourModule.equals("SSP")) {
							// An SSP tour is eligible only when it is both published and enabled
							// and is either in the user's language or marked default. A default
							// tour in the user's language counts as a language tour.
							if((tourObj.getBoolean("is_published") && tourObj.getBoolean("status")) &&  (lang.equals(tourObj.getString("lang")) || tourObj.getBoolean("is_default"))) {
								if(!("Finished".equalsIgnoreCase(tour_state))) {
									// unfinished tours are shown again after the waiting time (default one week, -1 disables)
									String waitingTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour", "waiting_time");
									if(waitingTime == null){
										waitingTime = "604800000";
									}
									Long waitTime = Long.parseLong(waitingTime);
									// Both sides are compared in whole seconds. With the default
									// wait of 604800000 ms (604800 s), a tour last viewed 8 days
									// ago gives 691200 s > 604800 s, so it becomes viewable. A
									// wait of -1 never passes the second condition.
									if(((current_time-last_viewed_time)/1000) > (waitTime/1000) && (waitTime != -1)) {
										if (lang.equals(tourObj.getString("lang"))) {
											isLangTourViewable = true;
										} else {
											isDefaultTourViewable = true;
										}
									}
									
								}
								// An eligible tour counts as available whether or not it is
								// finished. A finished language tour therefore still blocks the
								// fallback to the default tour below.
								if(lang.equals(tourObj.getString("lang"))) {
									isLangTourAvailable = true;
								}else {
									isDefaultTourAvailable = true;
								}
								
								
							}
						}
						else{
							// other module tours are shown again after 30 days
							if(((current_time-last_viewed_time)/1000) > (30*24*60*60)) {
								// The module name is added once per due tour, so two due tours of
								// the same module put that name in twice.
								tourArray.put(tourModule);
							}
						} 			
						
					}else{
						// No progress row means the user has never opened this tour, so an
						// eligible SSP tour is both available and immediately viewable. Other
						// modules' tours are added without any time check.
						if(tourModule.equals("SSP")) {
							if((tourObj.getBoolean("is_published")& tourObj.getBoolean("status")) && (lang.equals(tourObj.getString("lang")) ||tourObj.getBoolean("is_default")) ) {
								if(lang.equals(tourObj.getString("lang"))) {
									isLangTourViewable = true;
									isLangTourAvailable = true;
								}else {
									isDefaultTourViewable = true;
									isDefaultTourAvailable = true;
								}
								
							}
						}
						else {
							tourArray.put(tourModule);
						}
						
					}	
				}
				// a tour in the user's language takes precedence over the default tour
				if(isLangTourAvailable) {
					if(isLangTourViewable) {
						// SSP is added at most once, whichever SSP tours matched.
						tourArray.put("SSP");
					}
				}
				else if(isDefaultTourAvailable) {
					// The default tour is offered only when a language tour is absent and
					// localization is supported.
					if(isDefaultTourViewable && ResourcesUtil.getInstance().isLocalizationSupported()) {
						tourArray.put("SSP");
					}
				}
			}
		}catch(Exception e){
			// Any failure is printed and the tours collected so far are returned, possibly an
			// empty array.
			e.printStackTrace();
		}
		return tourArray ;
		
	} 
	
	/**
	 * Loads every TOUR_PROGRESS row that joins to a TOUR_DETAILS row and stores the DataObject in
	 * the cache under TOUR_PROGRESS. Failures are printed and leave the cache untouched.
	 */
	private void addTourProgressDataObjToCache() throws Exception{
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
			// The left join starts from TOUR_DETAILS, so only progress rows whose tour exists come
			// back. Only TOUR_PROGRESS columns are selected.
			sql.addJoin(new Join("TOUR_DETAILS","TOUR_PROGRESS",new String[] {"TOURID"}, new String[] {"TOURID"},Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "*"));
			DataObject tourProgressObj = ResourcesUtil.getInstance().get(sql);	
			
			ArrayList list = new ArrayList(1);
	    	list.add("TOUR_PROGRESS");
	    	CacheUtil.addToCache("TOUR_PROGRESS", tourProgressObj, list);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the cached progress DataObject, loading it first on a miss. It reads the cache a
	 * second time after loading, so a failed load gives back null and the caller's own catch
	 * handles the resulting exception.
	 */
	private DataObject getTourProgressObject() throws Exception{
		DataObject tourProgressObj = (DataObject) CacheUtil.getFromCache("TOUR_PROGRESS");
		if(tourProgressObj == null){
			addTourProgressDataObjToCache();
		}
		tourProgressObj = (DataObject) CacheUtil.getFromCache("TOUR_PROGRESS");
		return tourProgressObj ;
	}
	
	/**
	 * Picks the tour modules for the logged-in user. An SDAdmin technician gets the technician
	 * modules, plus space on a facility helpdesk with the Space module enabled. A requester gets
	 * SSP, and anyone else gets an empty list.
	 */
	private ArrayList<String> getUserModules(){
		ArrayList<String> modules = new ArrayList();
		try {
			if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				modules.add("request");
				modules.add("change");
				modules.add("project");
				modules.add("cmdb");
				modules.add("release");
				if ("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Space")){
						modules.add("space");
					}
				}
			}else if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
				modules.add("SSP");
			}
		} catch (Exception e) {	e.printStackTrace(); }
		return modules ;
	}
	
	/**
	 * Converts the cached tour definitions for the user's modules into JSON objects with id and
	 * module. SSP tours also carry is_published, status (from ISENABLED), lang and is_default,
	 * which getUserToursToLoad reads only for SSP tours.
	 */
	private JSONArray getAddedToursJSON() throws Exception{
		JSONArray tourArray = new JSONArray();
		DataObject tourDataObject = getTourDetailsObject();
		List<String> modules = ProductTourUtil.getInstance().getUserModules();
		// Filters the cached TOUR_DETAILS rows by MODULE against the array of the user's modules.
		// The result replaces the local reference, and the cached object is left as it was.
		tourDataObject = tourDataObject.getDataObject("TOUR_DETAILS", new Criteria(Column.getColumn("TOUR_DETAILS", "MODULE"),modules.toArray(),8));
		if(tourDataObject != null && tourDataObject.containsTable("TOUR_DETAILS")){
			Iterator tourItr = tourDataObject.getRows("TOUR_DETAILS");
			while(tourItr.hasNext()){
				JSONObject tourObj = new JSONObject();
				Row tourRow = (Row) tourItr.next();
				Long tourId = (Long) tourRow.get("TOURID");
				String tourModule = (String) tourRow.get("MODULE");
				tourObj.put("id", tourId);
				tourObj.put("module", tourModule);
				if(tourModule.equals("SSP")) {
					tourObj.put("is_published", tourRow.getBoolean("ISPUBLISHED"));
					tourObj.put("status", tourRow.getBoolean("ISENABLED"));
					tourObj.put("lang", tourRow.getString("LANGUAGE"));
					tourObj.put("is_default", tourRow.getBoolean("ISDEFAULT"));
						
				}
				tourArray.put(tourObj);
			}
		}
		return tourArray ;
	} 
	
	/**
	 * Returns the cached TOUR_DETAILS DataObject, querying and caching only the six columns the
	 * tour checks need on a miss. A failed query is printed and null is returned.
	 */
	private DataObject getTourDetailsObject() throws Exception{
		DataObject tourDetailsObj = (DataObject) CacheUtil.getFromCache("TOUR_DETAILS");
		if(tourDetailsObj == null){
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "TOURID"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "MODULE"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "LANGUAGE"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISPUBLISHED"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISENABLED"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISDEFAULT"));
				tourDetailsObj = ResourcesUtil.getInstance().get(sql);
				ArrayList list = new ArrayList(1);
				list.add("TOUR_DETAILS");
				CacheUtil.addToCache("TOUR_DETAILS", tourDetailsObj, list);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return tourDetailsObj ;
	}
	
	/**
	 * Returns a tour's slides ordered by slide order. Tours with a helpdesk id are read through
	 * the slide_details list API, capped at 100 rows. Other tours are read with a direct query and
	 * mapped to the same JSON field names by hand.
	 */
	public JSONArray getTourSlideDetails(Long tourId) throws Exception{
		JSONArray slideArray = new JSONArray();
		// An unknown tour id yields an object without helpdeskId, so it takes the direct-query
		// path and ends up with no slides.
		JSONObject tourObj = validateTourIdAndGetHelpdeskId(tourId);
		boolean isInstanceTour = tourObj.has("helpdeskId");
		try {
			
			if(isInstanceTour) {
				JSONObject listInfo = new JSONObject();
				listInfo.put("sort_field", "order");
				listInfo.put("sort_order", "A");
				listInfo.put("start_count", 0);
				listInfo.put("row_count", 100);
				// The list call targets the sub-resource path tour_details/<id>/slide_details,
				// sorted ascending by order starting at row 0.
				APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "tour_details/"+tourId+"/slide_details", null, false,false).result;
				JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
				return resultJSON;
			
			}else {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
				sql.addJoin(new Join("TOUR_DETAILS","SLIDE_DETAILS",new String[] {"TOURID"}, new String[] {"TOURID"},Join.LEFT_JOIN));
				sql.addSelectColumn(Column.getColumn("SLIDE_DETAILS", "*"));
				// The criteria on SLIDE_DETAILS.TOURID drops the null-filled rows the left join
				// would add for a tour without slides.
				sql.setCriteria(new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId, 0));
				sql.addSortColumn(new SortColumn(Column.getColumn("SLIDE_DETAILS", "ORDERID"), true) );
				DataObject slideObj =  DataAccessUtil.getInstance().get(sql);
				if(slideObj.containsTable("SLIDE_DETAILS")){
					Iterator itr = slideObj.getRows("SLIDE_DETAILS");
					while(itr.hasNext()){
						Row slideRow = (Row) itr.next();
						JSONObject slideJSON = new JSONObject();
						// A failing field still leaves the partly filled slide object in the
						// array.
						try {
							slideJSON.put("order", slideRow.get("ORDERID"));
							slideJSON.put("tour", new JSONObject().put("id", slideRow.get("TOURID")));
							slideJSON.put("roles", slideRow.get("ROLES"));
							slideJSON.put("id", slideRow.get("SLIDEID"));
							slideJSON.put("name", slideRow.get("NAME"));
							slideJSON.put("title", slideRow.get("TITLE"));
							slideJSON.put("description", slideRow.get("DESCRIPTION"));
							slideJSON.put("link", slideRow.get("LINK"));
							slideJSON.put("is_draft", slideRow.get("ISDRAFT"));
							slideJSON.put("type", slideRow.get("TYPE"));
							slideJSON.put("alignment", slideRow.get("ALIGNMENT"));
						}catch(Exception e) {e.printStackTrace();}
						slideArray.put(slideJSON);				
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return slideArray ;
	}
	/**
	 * Returns this user's progress on one tour in API shape, or null when no row exists or a
	 * lookup fails. Both viewed_time and current_time are included, so the client can work out how
	 * long ago the tour was viewed with the server clock.
	 */
	public JSONObject getUserTourProgessObj(Long tourId,Long userId) throws Exception{
		JSONObject progressObj = null ;
		try{
			DataObject tourProgressObj = getTourProgressObject();
			Criteria crit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), tourId, 0);
			crit = crit.and(new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId, 0));
			DataObject userProgressObj = tourProgressObj.getDataObject("TOUR_PROGRESS", crit) ;
			if(userProgressObj.containsTable("TOUR_PROGRESS")){
				progressObj = new JSONObject() ;
				Row progressRow = userProgressObj.getRow("TOUR_PROGRESS");
				progressObj.put("id", progressRow.get("PROGRESSID"));
				progressObj.put("duration", progressRow.get("DURATION"));
				progressObj.put("tour_state", progressRow.get("TOUR_STATE"));
				progressObj.put("last_slide", new JSONObject().put("id", progressRow.get("LAST_SLIDEID")));
				progressObj.put("tour", new JSONObject().put("id", progressRow.get("TOURID")));
				progressObj.put("viewed_time", SDPAPIUtil.getDateTimeObject(progressRow.get("VIEWED_TIME")));
				progressObj.put("current_time", SDPAPIUtil.getDateTimeObject(Long.valueOf(System.currentTimeMillis())));
				progressObj.put("user", new JSONObject().put("id", UserAdminUtil.getInstance().getTrimmedUserForAPI((Long) progressRow.get("USERID"), Boolean.TRUE)));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return progressObj ;
		
	}
	/**
	 * Increments a tour's view counter with a GET followed by an UPDATE. A stored count of 4 is
	 * written back as 5, and a null count is written as 1. Errors are printed and swallowed.
	 */
	public void updateTourViews(Long tourId){
		try{
			JSONObject inputData = new JSONObject();
			Long views ;
			inputData.put("id", tourId);
			APIRequest responce = SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.GET, inputData, (NavigationInfo)null, false, null);
			JSONObject tour_detail = responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail");
			if(tour_detail.get("views") == null){
				views = 1L ;
			}else{
				views = (tour_detail.getLong("views") + 1L);
			}
			inputData = new JSONObject();
			inputData.put("views", views);
			inputData.put("id", tourId);
			HashMap operations = new HashMap();	
			// The convenience operation name is passed with the update so it is handled as the
			// tour-views edit rather than a plain tour edit.
			operations.put("convenienceOperationName", "tour_views_edit");
			APIResult apiResult = SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.UPDATE, inputData, null, false, operations).result;
			EntityOrRelationshipResponse er = apiResult.er;
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Publishes a tour's drafts in four steps. It deletes the current published slides, promotes
	 * the enabled drafts with fresh order numbers, marks the tour published, and deletes the
	 * drafts still left. It returns the tour update's response with a success or failure message,
	 * or null when any step throws.
	 */
	public APIResult publishTour(Long tourId){
		APIResult response = null;
		try{
			// remove the currently published slides
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "is_draft");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values", false);
			JSONArray child_cri = new JSONArray();
			// The child condition restricts the is_draft=false search to slides of this tour.
			child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", new JSONObject().put("id", tourId)).put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			// The slides are listed before the row delete so their ids and links are still at hand
			// for deleting their image files.
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, null, null, false,false).result;
			JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"),tourId, 0);
			cri = cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), false, 0));
			ResourcesUtil.getInstance().delete(cri);
			deleteSlideImages(resultJSON);
			
			// turn the enabled draft slides into published slides, renumbering their order
			listInfo = new JSONObject();
			searchCriteria = new JSONObject();
			searchCriteria.put("field", "is_draft");
			searchCriteria.put("condition", "=");
			searchCriteria.put("values", true);
			child_cri = new JSONArray();
			JSONObject tour  = new JSONObject();
			tour.put("id", tourId);
			child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", tour).put("logical_operator", "AND"));
			child_cri.put(new JSONObject().put("field", "is_enabled").put("condition", "=").put("value", true).put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("sort_field", "order");
			listInfo.put("sort_order", "A");
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo ; 
			// Enabled drafts come back sorted ascending by order, which the renumbering below
			// relies on.
			apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, null, null, false,false).result;
			resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			int jsonlen = resultJSON.length();
			for(int i=0 ; i<jsonlen ; i++) {
				JSONObject inputData = new JSONObject();
				inputData.put("is_draft", false);
				// Renumbering closes gaps: drafts ordered 2, 5 and 7 become published slides 1, 2
				// and 3.
				inputData.put("order", (i+1));
				SDPAPIUtil.invokeUpdateAPI("slide_detail", resultJSON.getJSONObject(i).getLong("id"), APIContext.getAPIRequest().reqPath, inputData, null, false, false, false, false, null, false,false);
			}
			JSONObject inputData = new JSONObject();
			inputData.put("is_published", true);
			inputData.put("has_draft", false);
			// Publishing resets views to 0 and records the current user as the publisher.
			inputData.put("published_time", TimeZoneUtil.getInstance().getCurrentTimeInISTMillis());
			inputData.put("published_by", new JSONObject("{'id':"+ServiceDeskUtil.getInstance().getUserId()+"}"));
			inputData.put("views", 0);
			inputData.put("id", tourId);
			HashMap operations = new HashMap();	
			operations.put("convenienceOperationName", "tour_published_edit");
			APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath, inputData, null, false, false, false, false, operations, false,false);
			
			// remove the remaining draft slides
			EntityMessages em = new EntityMessages();
			listInfo = new JSONObject();
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			child_cri = new JSONArray();
			child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", tour).put("logical_operator", "AND"));
			// The is_draft=true search object from the promotion step is reused with only the tour
			// condition as its child. It now finds the drafts that were not enabled and so were
			// not promoted.
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, null, null, false,false).result;
			resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"),tourId, 0);
			cri = cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), true, 0));
			ResourcesUtil.getInstance().delete(cri);
			deleteSlideImages(resultJSON);
			
			// The message reflects only the tour update call, not the slide deletes or promotions
			// before it.
			if (SDPAPIUtil.isAPICallSuccessfull(request)) {
				em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.home.ssp.customization.msg.publishsuccess");
			} else {
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
			}
			request.er.addMessages(em);
			response = new APIResult(request.er);
		}catch(Exception e){
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Copies one slide image from a source slide's folder into a target slide's folder, keeping
	 * only the file name. For example, x/y/a.png becomes a.png and is copied from
	 * custom/ProductTour/<source>/a.png to custom/ProductTour/<target>/a.png. commons-io creates
	 * the target folder when needed.
	 */
	public void copyImage(Long sourceSlideId, Long targetSlideId, String imageName) {
		try {
			// The forward slash is checked first, and the platform separator is used only when the
			// name has no forward slash.
			if(imageName.contains("/")) {
				imageName = imageName.substring(imageName.lastIndexOf("/")+1);
			}else if(imageName.contains(File.separator)) {
				imageName = imageName.substring(imageName.lastIndexOf(File.separator)+1);
			}
			String Location = SDDataManager.getInstance().getRootDir() +"custom"+File.separator + "ProductTour" + File.separator;
			File source = new File(Location+String.valueOf(sourceSlideId)+File.separator+imageName);
			// fall back to the bundled default images
			if(!source.exists()) {
				source = new File(SDDataManager.getInstance().getRootDir() +"webapps"+File.separator+"ROOT"+ File.separator+ "images"+File.separator+imageName);
				
			}
			File target = new File(Location+String.valueOf(targetSlideId)+File.separator+imageName);
			FileUtils.copyFile(source, target);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes an enabled tour the default of its module by clearing the current default's flag and
	 * then setting it on this tour. The response comes from a fresh GET of the tour with a success
	 * or failure message.
	 */
	public APIResult makeTourAsDefault(Long tourId){
		APIResult result = null;
		EntityMessages em = new EntityMessages();	
		try{
			JSONObject inputData = new JSONObject();
			inputData.put("id", tourId);
			NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo ;
			APIRequest responce = SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.GET, inputData, null, false, null);
			String module = responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail").getString("module");
			if(!responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail").getBoolean("is_enabled") ){
				// A disabled tour is rejected. The exception lands in this method's own catch,
				// which returns a failed message instead of throwing.
				throw new SDPAPIException("api.invalid.input", 4001, "is_enabled");
			}
			
			// unset the current default tour of the module
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "module");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values", module);
			JSONArray child_cri = new JSONArray();
			child_cri.put(new JSONObject().put("field", "is_default").put("condition", "=").put("value", true).put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			APIResult apiresult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, false,false).result;
			JSONArray tours = apiresult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
			// Only the first default tour the list returns for the module is cleared.
			if(tours.length()>0) {
				inputData = new JSONObject();
				inputData.put("is_default", false);
				Long defalutTourId = tours.getJSONObject(0).getLong("id");
				SDPAPIUtil.invokeAPICall("tour_detail", defalutTourId, EntityOperation.UPDATE, inputData,navinfo, false, null);
			}
			inputData = new JSONObject();
			inputData.put("is_default", true);
			HashMap operations = new HashMap();	
			operations.put("convenienceOperationName", "tour_mark_as_default_edit");
			SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.UPDATE, inputData,navinfo, false, operations);
			
			inputData = new JSONObject();
			// The tour is read again so the response carries its state after both updates.
			APIRequest request = SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.GET, inputData,navinfo, false,null);
			if (SDPAPIUtil.isAPICallSuccessfull(request)) {
				em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.updatedsuccessfully");
			}
			else {
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
			}
			request.er.addMessages(em);
			result = new APIResult(request.er);	
		}catch(Exception e){
			// On any failure the message is attached to the entity response of the current API
			// request from APIContext.
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
			APIRequest apirequest = APIContext.getAPIRequest();
			apirequest.er.addMessages(em);	
			result = new APIResult(apirequest.er);	
			e.printStackTrace();
		}
		return result ;
	}
	
	public void deleteSlideImages(JSONArray resultJSON) {
		try {
			for(int i=(resultJSON.length()-1) ; i>-1 ; i--) {
				if("image".equals(resultJSON.getJSONObject(i).getString("type"))){
					String imagePath = resultJSON.getJSONObject(i).getString("link");
					if(imagePath.contains("ProductTour")) {
						if(imagePath.contains("/")) {
							imagePath = imagePath.substring(imagePath.lastIndexOf("/")+1);
						}else if(imagePath.contains(File.separator)) {
							imagePath = imagePath.substring(imagePath.lastIndexOf(File.separator)+1);
						}
						// The extracted name goes through SecurityUtil before it is joined onto
						// the slide folder path.
						imagePath = SecurityUtil.getInstance().removeDirectoryTraversalChars(imagePath);
						String Location = "custom" + File.separator + "ProductTour"+File.separator+ String.valueOf(resultJSON.getJSONObject(i).get("id"))+File.separator;
						CommonUtil.getInstance().deleteFile(SDDataManager.getInstance().getRootDir() + Location + imagePath);
					}
				}
			}
		}catch(Exception e) { e.printStackTrace();}
		
	}
	
/**
 * Moves a newly uploaded slide image into the slide's folder. It runs when the stored slide's link
 * differs from the link in slidedata. The file is copied from the current user's
 * inline/slide_image folder, the temporary file is removed, and the slide is saved again with just
 * the file name as its link.
 */
public void handleSlideImage(JSONObject slidedata,Long slideId) {
		
		try {
			APIResult apiResult = SDPAPIUtil.invokeGetAPI("slide_detail", slideId, null, null, false, false, false,null).result;
			JSONObject slide_data = apiResult.getResultJSON(EntityOperation.GET).getJSONObject("slide_detail");
			// A JSON null type prints as the string "null", so slides without a type are skipped
			// here.
			if(!(slide_data.get("type").toString().equals("null"))) {
				if("image".equals(slide_data.getString("type"))) {
					if(!(slide_data.getString("link").equals(slidedata.getString("link")))) {
						slideId = slide_data.getLong("id");
						String newImage = slide_data.getString("link");
						if(newImage != null) {
							String fileName = newImage;
							if(newImage.contains("/")) {
								fileName = newImage.substring(newImage.lastIndexOf("/")+1, newImage.length());
							}else if(newImage.contains(File.separator)) {
								fileName = newImage.substring(newImage.lastIndexOf(File.separator) + 1, newImage.length());
							}
							fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
							// move the uploaded image from the user's inline folder into the slide's folder
							Long userId = ServiceDeskUtil.getInstance().getUserId();
							String slideLocation = ServiceDeskUtil.webContenPath +"inline"+ File.separator +"slide_image"+File.separator+ userId.toString()+ File.separator;
							String finalLocation = "custom" + File.separator + "ProductTour"+File.separator+ String.valueOf(slideId)+File.separator;
							File source = new File(slideLocation +fileName);
							File target = new File(SDDataManager.getInstance().getRootDir()+ finalLocation +fileName);
							// When the file is not in the user's inline folder, nothing is copied
							// and the slide keeps its stored link.
							if (source.exists()) {
								FileUtils.copyFile(source, target);
								slide_data.put("link", fileName);
								source.delete();
								NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo ; 
								SDPAPIUtil.invokeAPICall("slide_detail", slideId, EntityOperation.UPDATE, slide_data, null, false, null);
							}
						}
						
					}
				}
			}
		}catch(Exception e) {	e.printStackTrace(); }
	}
	
	
	/**
	 * Resets a tour to the bundled default slides. It deletes every slide row of the tour and
	 * those slides' uploaded images, bulk-adds the slides from conf/Helpdesk/default_slides.json
	 * linked to this tour, and marks the tour published with no draft. It returns null when any
	 * step throws.
	 */
	public APIResult restorDefault(Long tourId){
		try {
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "tour.id");
			searchCriteria.put("condition", "=");
			searchCriteria.put("values", tourId);
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("start_index", 1);
			listInfo.put("row_count", 100);
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, null, null, false,false).result;
			JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			// This criteria has no draft condition, so published and draft slides are both
			// removed.
			Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"),tourId, 0);
			ResourcesUtil.getInstance().delete(cri);
			deleteSlideImages(resultJSON);
			// re-create the slides from the bundled defaults
			JSONArray slides = CommonUtil.getInstance().readJSONArrayFile(SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+"Helpdesk"+File.separator+"default_slides.json");
			int slide_len = slides.length();
			JSONObject tour = new JSONObject().put("id", tourId);
			for(int index =0 ; index<slide_len ; index++ ) {
				// Each default slide gets the tour reference before the bulk add, so the new
				// slides attach to this tour.
				slides.getJSONObject(index).put("tour", tour);
			}
			NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo ;
			apiResult = SDPAPIUtil.invokeBulkAddAPI("slide_detail", null, slides, null, false, false, false, false,null, false,false).result;
			JSONObject inputData = new JSONObject();
			inputData.put("has_draft", false);
			inputData.put("is_published", true);
			HashMap operations = new HashMap();	
			operations.put("convenienceOperationName", "tour_restore_default_edit");
			APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath, inputData, null, false, false, false, false, operations, false,false);
			EntityMessages em = new EntityMessages();
			if (SDPAPIUtil.isAPICallSuccessfull(request)) {
				em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.updatedsuccessfully");
			} else {
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
			}
			request.er.addMessages(em);
			return new APIResult(request.er);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Throws away a tour's draft edits by deleting its draft slide rows and their images, then
	 * sets has_draft to false. The published slides are left as they are, and null is returned
	 * when any step throws.
	 */
	public APIResult restorePublished(Long tourId){
		try {
			// discard the draft slides
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "tour");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values", new JSONObject().put("id", tourId));
			JSONArray child_cri = new JSONArray();
			child_cri.put(new JSONObject().put("field", "is_draft").put("condition", "=").put("value", true).put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, null, null, false,false).result;
			JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"),tourId, 0);
			cri = cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), true, 0));
			ResourcesUtil.getInstance().delete(cri);
			deleteSlideImages(resultJSON);
			
			JSONObject inputData = new JSONObject();
			inputData.put("has_draft", false);
			HashMap operations = new HashMap();	
			operations.put("convenienceOperationName", "tour_restore_published_edit");
			APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath, inputData, null, false, false, false, false, operations, false,false);
			EntityMessages em = new EntityMessages();
			if (SDPAPIUtil.isAPICallSuccessfull(request)) {
				em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.updatedsuccessfully");
			} else {
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
			}
			request.er.addMessages(em);
			return new APIResult(request.er);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies a tour's published slides back in as drafts, with their images, so they can be
	 * edited. When slideId is given, that slide is left out. When orderId is given, every later
	 * slide moves up one place: with orderId 3, published slides ordered 4 and 5 become drafts
	 * ordered 3 and 4.
	 */
	public void copyPublishedSlidesDraft(Long tourId,Long slideId,Long orderId,String action) {
		try {
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "is_draft");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values", false);
			JSONArray child_cri = new JSONArray();
			JSONObject tour  = new JSONObject();
			tour.put("id", tourId);
			child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", tour).put("logical_operator", "AND"));
			if(slideId != null ) {
				child_cri.put(new JSONObject().put("field", "id").put("condition", "!=").put("value", slideId).put("logical_operator", "AND"));
			}
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("sort_field", "order");
			listInfo.put("sort_order", "A");
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			// At most 50 published slides are listed, in ascending order.
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, null, null, false,false).result;
			JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			
			// add each published slide again as a draft, closing the gap left by the excluded slide
			int json_len = resultJSON.length();
			for(int index=0 ; index<json_len ; index++ ) {
				resultJSON.getJSONObject(index).put("is_draft", true);
				Long publishedSlideOrderId = resultJSON.getJSONObject(index).getLong("order");
				if(orderId != null && (publishedSlideOrderId > orderId)  ) {
					resultJSON.getJSONObject(index).put("order", (publishedSlideOrderId-1L));
				}
				APIResult result = SDPAPIUtil.invokeAddAPI("slide_detail", null, resultJSON.getJSONObject(index), null, false, false, false, false, null, false,false).result;
				JSONObject slide = null;
				// The add result may hold the new slide under either slide_details or
				// slide_detail, so both keys are checked.
				if(result.getResultJSON(EntityOperation.ADD).has("slide_details")){
					slide = result.getResultJSON(EntityOperation.ADD).getJSONObject("slide_details");
				}else{
					slide = result.getResultJSON(EntityOperation.ADD).getJSONObject("slide_detail");
				}
				if(!(slide.get("type").toString().equals("null"))) {
					if("image".equals(slide.getString("type"))) {
						// The image is copied from the published slide's folder, found by its id
						// in the listed JSON, into the new draft's folder, found by its returned
						// id.
						copyImage(resultJSON.getJSONObject(index).getLong("id"), slide.getLong("id"), slide.getString("link"));
					}
				}
			}
			
		}catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Looks a tour up directly in the database, without the cache. It returns an empty object when
	 * the tour is not found, {tourId} for a tour without a helpdesk id, and {tourId, helpdeskId}
	 * otherwise. Callers use the presence of helpdeskId to choose the API path or the direct-table
	 * path.
	 */
	private JSONObject validateTourIdAndGetHelpdeskId(Long tourId) throws Exception{
		JSONObject tourObj = new JSONObject();
		try{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
			sq.addSelectColumn(Column.getColumn("TOUR_DETAILS", "TOURID"));
			sq.addSelectColumn(Column.getColumn("TOUR_DETAILS", "HELPDESKID"));
			Criteria ct1 = new Criteria(Column.getColumn("TOUR_DETAILS", "TOURID"), tourId, 0);
			sq.setCriteria(ct1);
			DataObject dObject = DataAccess.get(sq);
			if(dObject.containsTable("TOUR_DETAILS")){
				Row tourRow = dObject.getRow("TOUR_DETAILS");
				Long dbTourId = (Long) tourRow.get("TOURID");
				Long helpdeskId = (Long) tourRow.get("HELPDESKID");
				tourObj.put("tourId", dbTourId);
				if(helpdeskId != null) {
					tourObj.put("helpdeskId", helpdeskId);
				}
			}						
		}catch(Exception e){
			e.printStackTrace();
		}
		return tourObj ;
	}
	
	/**
	 * Saves the logged-in user's progress from the tourId, last_slide, duration and tour_state
	 * request parameters. It updates the user's existing row for the tour or adds a new one, and
	 * returns the progress id. Only existing tours without a helpdesk id are recorded. A missing
	 * or non-numeric parameter throws inside the try, so an empty object is returned.
	 */
	public JSONObject updateUserTourProgress(HttpServletRequest request) throws Exception{
		JSONObject progressObj = new JSONObject();
		try{
			String tourId = request.getParameter("tourId");
			JSONObject tourObj = validateTourIdAndGetHelpdeskId(new Long(tourId));
			if(tourObj.has("tourId") && !tourObj.has("helpdeskId")) {
				String lastSlideId = request.getParameter("last_slide");
				String duration = request.getParameter("duration");
				String tour_state = request.getParameter("tour_state");
				Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				Long currentTime = new Long(System.currentTimeMillis()); 

				DataObject tourProgressObj = getTourProgressObject();
				Criteria crit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), new Long(tourId), 0);
				crit = crit.and(new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId, 0));
				// The existing row is found in the cached progress. If the cache is stale, a row
				// saved since the last reload may be missed here.
				DataObject userProgressObj = tourProgressObj.getDataObject("TOUR_PROGRESS", crit);
				if(userProgressObj.containsTable("TOUR_PROGRESS")) {
					Row progressRow = userProgressObj.getRow("TOUR_PROGRESS");
					progressRow.set("LAST_SLIDEID", new Long(lastSlideId));
					progressRow.set("VIEWED_TIME", currentTime);
					progressRow.set("DURATION",new Long(duration));
					progressRow.set("TOUR_STATE",tour_state);
					userProgressObj.updateRow(progressRow);
					DataAccess.update(userProgressObj);
					Long tourProgressId = (Long) progressRow.get("PROGRESSID");
					progressObj.put("progressId", tourProgressId);
				} else {
					DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
					Row row = new Row("TOUR_PROGRESS");
					row.set("USERID", userId);
					row.set("TOURID", new Long(tourId));
					row.set("LAST_SLIDEID", new Long(lastSlideId));
					row.set("VIEWED_TIME", currentTime);
					row.set("DURATION",new Long(duration));
					row.set("TOUR_STATE",tour_state);
					dobj.addRow(row);
					dobj = DataAccess.add(dobj);
					// The progress id is read from the row that was just passed to DataAccess.add.
					Long tourProgressId = (Long) row.get("PROGRESSID");
					progressObj.put("progressId", tourProgressId);
				}
				// invalidate the cached progress so it is reloaded on next access
				ArrayList list = new ArrayList(1);
				list.add("TOUR_PROGRESS");
				// Putting null under the key makes getTourProgressObject see a miss and reload
				// from the database on its next call.
				CacheUtil.addToCache("TOUR_PROGRESS", null, list);
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return progressObj ;
	}

}
