/*
 * Turns stored change records for projects, milestones and tasks into display-ready history,
 * either as HTML fragments for the web view or as JSON for the API. Each history getter builds a
 * query on ProjectHistory or TaskDetailsHistory and hands it to getEntityHistoryMap. That method
 * pages the query, reads the matching rows of the base table's Diff table, and branches on the
 * request attribute getAsJson. The HTML branch loads titles and user names in bulk, renders one
 * line per changed column and picks a localized heading by the depth of the parent title chain.
 * Messages go through the static messageUtil, which only getInstance creates.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton; apart from the logger, its static state is the instance and the shared
 * MessageUtil used to post success and not-found messages onto the request.
 */
public class ProjectHistoryUtils{

    private static Logger logger = Logger.getLogger(ProjectHistoryUtils.class.getName());

    // create a static private object
    private static ProjectHistoryUtils projectUtil = null;
    /**
     * Assigned only inside getInstance, so code that constructs this class directly without ever
     * calling getInstance finds it null when getEntityHistoryMap or getRecentUpdtesMap posts a
     * message.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so that concurrent first calls create a single instance and a single
     * MessageUtil; both are assigned in the same guarded block.
     */
    public static synchronized ProjectHistoryUtils getInstance() {
	if (projectUtil == null) {
	    projectUtil = new ProjectHistoryUtils();
	    messageUtil = new MessageUtil();
	}
	return projectUtil;
    }
    
    /**
     * Serves the recent-updates view: reads the optional range parameter as a row offset, checks
     * access, loads history across every project the current user may see, stores the map under
     * EntityHistoryMap together with a view-more URL, and returns the view name RecentUpdates.
     */
    public String getRecentUpdtesMap(SDRequestWrapper req) throws Exception{
	
	// The offset is 0 when the parameter is absent; a non-numeric value makes Integer.parseInt
	// throw NumberFormatException before the permission check runs.
	int range = 0;
	if(req.getParameter("range") != null) {
		range = Integer.parseInt(req.getParameter("range"));
	}
	
	// Access is refused only when the user may neither view the projects tab nor has any project
	// association; either permission alone lets the request continue.
	if(!(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab())&&!(ProjectPermissionUtil.getInstance().isUserHaveProjectAssociation(ServiceDeskUtil.getInstance().getUserId()))){
	    throw messageUtil.constructSDException("sdp.common.operation.autherror");
	}
	Long userid = ServiceDeskUtil.getInstance().getUserId();
	SelectQueryImpl sql = getRecentUpdatesSQL(userid);
	HashMap updatesMap = getEntityHistoryMap(sql, req, "recentupdates", range);
	req.setAttribute("EntityHistoryMap", updatesMap);
	req.setAttribute("viewMoreURL", "/ProjectAction.do?submitaction=RecentUpdates&SUBREQUEST=true");
        
	// A null map means getEntityHistoryMap found no rows and has already posted its not-found
	// message, so the success message is added only when rows came back.
	if(updatesMap != null) {
		messageUtil.appendMessageForm(req, messageUtil.constructMSGForm("success", "sdp.api.recentupdates.viewall.successmessage"));
	}
	return "RecentUpdates";
    }

    /**
     * The project-scope criteria alone restrict the rows to projects visible to userid; the two
     * true flags are passed through to ProjectPermissionUtil unchanged.
     */
    private SelectQueryImpl getRecentUpdatesSQL(Long userid) throws Exception{
	SelectQueryImpl sql = getBaseProjectHistorySQL();
	sql.setCriteria(ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(userid, "ProjectHistory", true, true));
	return sql;
    }

    /**
     * Shared starting point for ProjectHistory queries: every column, newest OPERATIONTIME first.
     * That descending order is the order iterateHistoryRows later records in historyorder.
     */
    private SelectQueryImpl getBaseProjectHistorySQL() throws Exception{
	SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectHistory"));
	sql.addSelectColumn(Column.getColumn("ProjectHistory", "*"));
	sql.addSortColumn(new SortColumn(Column.getColumn("ProjectHistory", "OPERATIONTIME"), false));
	return sql;
    }

    /**
     * Selects the history rows whose PROJECTID equals projectid, including rows that also carry a
     * milestone or task id.
     */
    private SelectQueryImpl getProjectHistorySQL(Long projectid) throws Exception{
	SelectQueryImpl sql = getBaseProjectHistorySQL();
	Criteria crit = new Criteria(Column.getColumn("ProjectHistory", "PROJECTID"), projectid, 0);
	Boolean includeMileStone = true;
	Boolean includeTasks = true;
	if(!includeMileStone)
	    crit = crit.and(new Criteria(Column.getColumn("ProjectHistory", "MILESTONEID"), null, 0));
	if(!includeTasks)
	    crit = crit.and(new Criteria(Column.getColumn("ProjectHistory", "TASKID"), null, 0));
	sql.setCriteria(crit);
        return sql;
    }
    
    /**
     * Matches milestoneid against MILESTONEID, so the result holds the milestone's own changes and
     * those recorded on its tasks.
     */
    private SelectQueryImpl getMileStoneHistorySQL(Long milestoneid) throws Exception{
	SelectQueryImpl sql = getBaseProjectHistorySQL();
	Criteria crit = new Criteria(Column.getColumn("ProjectHistory", "MILESTONEID"), milestoneid, 0);
	Boolean includeTasks = true;
	if(!includeTasks)
	    crit = crit.and(new Criteria(Column.getColumn("ProjectHistory", "TASKID"), null, 0));
	sql.setCriteria(crit);
	return sql;
    }
    
    
    /**
     * Task changes kept in ProjectHistory, matched on TASKID and sorted newest first through the
     * shared base query.
     */
    private SelectQueryImpl getProjectTaskHistorySQL(Long taskid) throws Exception{
	SelectQueryImpl sql = getBaseProjectHistorySQL();
	Criteria crit = new Criteria(Column.getColumn("ProjectHistory", "TASKID"), taskid, 0);
	sql.setCriteria(crit);
	return sql;
    }
    
    /**
     * Non-project tasks keep their history in TaskDetailsHistory. The query mirrors the base
     * ProjectHistory one, with all columns and newest first, so the same row handling can consume
     * it once getEntityHistoryMap switches the base table for the generaltask entity.
     */
    private SelectQueryImpl getTaskHistorySQL(Long taskid) throws Exception{
	SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetailsHistory"));
	sql.addSelectColumn(Column.getColumn("TaskDetailsHistory", "*"));
	sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetailsHistory", "OPERATIONTIME"), false));
	Criteria crit = new Criteria(Column.getColumn("TaskDetailsHistory", "TASKID"), taskid, 0);
	sql.setCriteria(crit);
	return sql;
    }

    /**
     * The only entity getter here that ANDs the user's project-scope criteria onto the query. The
     * entity string project stops the title chain at the project level, so headings carry
     * milestone and task titles but not the project's own.
     */
    public HashMap getProjectHistoryMap(Long projectid, SDRequestWrapper req, int range) throws Exception{
	Long userid = ServiceDeskUtil.getInstance().getUserId();
	SelectQueryImpl sql = getProjectHistorySQL(projectid);
	Criteria crit = sql.getCriteria().and(ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(userid, "ProjectHistory", true, true));
	sql.setCriteria(crit);
	return getEntityHistoryMap(sql, req, "project", range);
    }
    
    /**
     * The id is matched against MILESTONEID, whatever the parameter name suggests. No scope
     * criteria are added here, and the entity milestone stops the title chain at the milestone
     * level.
     */
    public HashMap getMileStoneHistoryMap(Long projectid, SDRequestWrapper req, int range) throws Exception{
	SelectQueryImpl sql = getMileStoneHistorySQL(projectid);
	return getEntityHistoryMap(sql, req, "milestone", range);
    }
    
    /**
     * The entity projecttask is treated as task when building title chains. Task operations
     * therefore start and stop at the task level, get no parent titles and use their level-0
     * heading keys.
     */
    public HashMap getProjectTaskHistoryMap(Long taskid, SDRequestWrapper req, int range) throws Exception{
	SelectQueryImpl sql = getProjectTaskHistorySQL(taskid);
	return getEntityHistoryMap(sql, req, "projecttask", range);
    }
    
    /**
     * Reads TaskDetailsHistory through the generaltask entity, for which getProjectHistoryTitle
     * returns an empty chain, so every heading uses its level-0 key.
     */
    public HashMap getTaskHistoryMap(Long taskid, SDRequestWrapper req, int range) throws Exception{
	SelectQueryImpl sql = getTaskHistorySQL(taskid);
	return getEntityHistoryMap(sql, req, "generaltask", range);
    }
    
    /**
     * Loads the per-column change rows for a whole page of history in one query. The HISTORYIDs of
     * all fetched rows are gathered and matched in the Diff table whose name is derived from the
     * base table, so ProjectHistory becomes ProjectHistoryDiff. Callers then filter this object
     * per history row in memory instead of querying once per row.
     */
    private DataObject getHistoryDiffDO(DataObject historyDO, String baseTableName) throws Exception{
	ArrayList historyids = new ArrayList();
	Iterator itr = historyDO.get(baseTableName, "HISTORYID");
	while(itr.hasNext()){
	    historyids.add(itr.next());
	}
	SelectQueryImpl historyDiffSQL = new SelectQueryImpl(new Table(baseTableName+"Diff"));
	historyDiffSQL.addSelectColumn(Column.getColumn(baseTableName+"Diff", "*"));
	historyDiffSQL.setCriteria(new Criteria(Column.getColumn(baseTableName+"Diff", "HISTORYID"), historyids.toArray(), 8));
	return DataAccessUtil.getInstance().get(historyDiffSQL);
    }
    
    /**
     * Central pager and dispatcher. The bundle comes from the wrapped servlet request when there
     * is one, otherwise from the current user id. It returns null after posting a not-found
     * message when nothing matched, the empty map from the JSON branch, or the time-keyed map from
     * the HTML branch.
     */
    public HashMap getEntityHistoryMap(SelectQueryImpl sql, SDRequestWrapper req, String entity, int range) throws Exception{
	Object reqObj = req.getBaseObj();
	SDResourceBundle bnd = null;
	if(reqObj instanceof HttpServletRequest){
		bnd = new SDResourceBundle((HttpServletRequest)reqObj);
	}else
		bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	
	    // Only generaltask switches to TaskDetailsHistory; every other entity name, recentupdates
	    // included, reads ProjectHistory, and the Diff table name follows from this choice.
	    String baseTableName = "ProjectHistory";
		if("generaltask".equals(entity)){
	    	baseTableName = "TaskDetailsHistory";
		}
	    // JSON mode requires the request attribute list_info with start_index and row_count. One
	    // row beyond row_count is requested so the JSON branch can tell whether more rows exist.
	    if ("true".equals((String) req.getAttribute("getAsJson"))) {
			JSONObject listInfoJson = (JSONObject) req.getAttribute("list_info");
			int startIndex = listInfoJson.getInt("start_index");
			int rowCount = listInfoJson.getInt("row_count");
			sql.setRange(new Range(startIndex, rowCount + 1));
		}
		else {
			// HTML pages begin just after the caller's offset and fetch 26 rows: range 0 reads
			// rows 1 to 26, range 25 reads rows 26 to 51.
			sql.setRange(new Range(range+1, 26));
		}
	    DataObject dob = DataAccessUtil.getInstance().get(sql);
	    // A DataObject without the base table means the page is empty, for example when the offset
	    // lies past the last row.
	    if(!dob.containsTable(baseTableName)){
	    	messageUtil.appendMessageForm(req, messageUtil.constructMSGForm("success", "sdp.api.history.notfoundmessage"));
	    	return null;
	    }
	    if ("true".equals((String) req.getAttribute("getAsJson"))) {
			return iterateHistoryRowsForJson(sql, dob, req, baseTableName, bnd);
	    }
	    else {
			return iterateHistoryRows(dob, req, entity, baseTableName, bnd);
	    }
    }
    
    /**
     * Builds the HTML history map. Each history row becomes a list whose element 0 is the
     * localized heading, element 1 the operation owner's name and the rest one HTML line per
     * visible changed column. Entries are keyed by operation time, and the key historyorder holds
     * those keys in query order so the view can walk them newest first.
     */
    private HashMap iterateHistoryRows(DataObject dob, SDRequestWrapper request, String entity, String baseTableName, SDResourceBundle bnd) throws Exception{
	    HashMap historyMap = new HashMap();
	    ArrayList order = new ArrayList();
	    ArrayList events = null;
	    String levelKey = "";
	    // Bulk lookup of entity titles keyed as entity_id, plus the UsersList map of owner ids to
	    // names, done once before the loop so each row needs no further title queries.
	    HashMap titleMap = getAssocEntityRef(dob, entity, baseTableName);
	    HashMap userID_NameMap = (HashMap) titleMap.get("UsersList");
	    DataObject historyDiffDO = getHistoryDiffDO(dob, baseTableName);
	    Iterator itr = dob.getRows(baseTableName);
	    while(itr.hasNext()){
	    	events = new ArrayList();
	    	Row row = (Row) itr.next();
	    	String operation = (String) row.get("OPERATION");
	    	String title = " ";
	    	// Both iterators select the same diff rows: iterateHistoryDiffRows reads itr1 for the
	    	// lines it renders and drains itr2 separately when it needs the sibling columns that
	    	// form a link target.
	    	Criteria crit = new Criteria(Column.getColumn(baseTableName+"Diff", "HISTORYID"), row.get("HISTORYID"), 0);
	    	Iterator itr1 = historyDiffDO.getRows(baseTableName+"Diff", crit);
	    	Iterator itr2 = historyDiffDO.getRows(baseTableName+"Diff", crit);
	    	events.addAll(iterateHistoryDiffRows(itr1, itr2, row, bnd));
	    	// A history row whose diff rows were all hidden, for example charges the user may not
	    	// view, adds neither an entry nor a historyorder key.
	    	if(events.size() == 0)
	    		continue;
	    	// The parent title chain both fills the heading's placeholders and, by its size, picks
	    	// the key variant. A milestone update seen from recent updates has milestone and
	    	// project titles, so index 2 of its array is used; seen on the project page it has
	    	// only the milestone title, index 1.
	    	ArrayList parentTitleHierarchy = getProjectHistoryTitle(row, entity, titleMap);
	    	levelKey = getHistoryLevelKey(entity, operation, parentTitleHierarchy);
	    	title = bnd.getString(levelKey, parentTitleHierarchy.toArray());
	    	// Heading and owner name are inserted at positions 0 and 1, ahead of the diff lines
	    	// already in the list.
	    	events.add(0, title);
	    	events.add(1, (String) userID_NameMap.get(row.get("OPERATIONOWNERID")));
	    	//keep the map keys unique when operation times collide
	    	Long operationTime = new Long(row.get("OPERATIONTIME").toString());
	    	if(order.contains(operationTime)){
				while(order.contains(operationTime))
					operationTime = operationTime + 1;
	    	}
		    historyMap.put(operationTime, events);
		    order.add(operationTime);
	    }
	    // historyorder shares the map with the Long time keys, so readers of the entries take this
	    // String key apart from them.
	    historyMap.put("historyorder", order);
	    return historyMap;
    }
    
    /**
     * API variant: turns each fetched history row and its diff rows into a JSON object, collects
     * them under the request attribute HistoryDetails and refreshes list_info paging. The returned
     * map stays empty; results travel only through request attributes.
     */
    private HashMap iterateHistoryRowsForJson(SelectQueryImpl historyQuery, DataObject dob, SDRequestWrapper request, String baseTableName, SDResourceBundle bnd) throws Exception{
	    HashMap historyMap = new HashMap();
	    JSONArray historyArray = new JSONArray();

		DataObject historyDiffDO = getHistoryDiffDO(dob, baseTableName);
		Iterator itr = dob.getRows(baseTableName);
		JSONObject listinfo = (JSONObject) request.getAttribute("list_info");
		SDPBaseForm form = new SDPBaseForm();
		if (listinfo != null) {
			form.setListInfoJson(listinfo);
		}
		int startIndex = historyQuery.getRange().getStartIndex();
		// The range set in getEntityHistoryMap is row_count+1, so row_count here is one more than
		// the page size, and the check below stops after the real page size.
		int row_count = historyQuery.getRange().getNumberOfObjects();	
		int fetchedRowCount = 0;
		boolean hasMore = false;
		while (itr.hasNext()) {
			fetchedRowCount +=1;
	    	Row row = (Row) itr.next();
	    	Criteria crit = new Criteria(Column.getColumn(baseTableName + "Diff", "HISTORYID"), row.get("HISTORYID"),
					0);
	    	Iterator itr1 = historyDiffDO.getRows(baseTableName+"Diff", crit);
	    	JSONArray diffArray = getHistoryDiff(itr1, row, bnd);
	    	JSONObject historyObject = createHistoryObject(row, diffArray);
	    	historyArray.put(SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyObject));
			//The extra row fetched only tells whether more rows exist
			if (fetchedRowCount == (row_count - 1) && itr.hasNext()) {
				hasMore = true;
				break;
			}
	    }
		// list_info is rewritten with the first index, the last index start+fetched-1, the fetched
		// count and hasMore; for example start 11 with 7 rows gives end 17 and count 7.
		if (form.getListInfoJson() != null) {
			form.updateListInfo(new Long(startIndex), new Long(startIndex + fetchedRowCount - 1), new Long(fetchedRowCount), null, hasMore, null, null, null);
			request.setAttribute("list_info", form.getListInfoJson());
		}
	    request.setAttribute("HistoryDetails", SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyArray));
	    return historyMap;
    }

    /**
     * Field names follow the API shape: the history id, the project, milestone and task ids under
     * plural keys, the owner id under by, the raw operation, the diff array, and the time as a
     * Long parsed from the row value's text.
     */
    private JSONObject createHistoryObject(Row row, JSONArray diffArray) throws Exception{
    	JSONObject historyObject = new JSONObject();
    	historyObject.put("id",row.get("HISTORYID"));
    	// When putting an id raises IllegalArgumentException, the key is given
    	// validateJsonAttributeValue(null) instead; the same pattern repeats for milestones and
    	// tasks.
    	try {
    		historyObject.put("projects", (Long) row.get("PROJECTID"));
    	} catch(IllegalArgumentException ex) {
    		historyObject.put("projects", (Object) SDPAPIV2Util.getInstance().validateJsonAttributeValue(null));
    	}
    	try {
    		historyObject.put("milestones", (Long) row.get("MILESTONEID"));
    	} catch(IllegalArgumentException ex) {
    		historyObject.put("milestones", (Object) SDPAPIV2Util.getInstance().validateJsonAttributeValue(null));
    	}
    	try {
    		historyObject.put("tasks", (Long) row.get("TASKID"));
    	} catch(IllegalArgumentException ex) {
    		historyObject.put("tasks", (Object) SDPAPIV2Util.getInstance().validateJsonAttributeValue(null));
    	}
		historyObject.put("by",row.get("OPERATIONOWNERID"));
		historyObject.put("operation", (String) row.get("OPERATION"));
		historyObject.put("diff", diffArray);
		historyObject.put("time", new Long(row.get("OPERATIONTIME").toString()));
		
		return historyObject;
	}

	/**
	 * Fixed set of project and charge columns formatted as decimals regardless of custom-field
	 * metadata; the list is rebuilt on each call and matching is exact and case-sensitive.
	 */
	public Boolean checkDecimalColumns(String columnName) {
    	List<String> projDecimalFields = new ArrayList<>();
    	projDecimalFields.add("Basecost_perhour");
    	projDecimalFields.add("Estimatedcost");
    	projDecimalFields.add("Tot_taskhours_cost");
    	projDecimalFields.add("AdditionalCost");
    	projDecimalFields.add("Tech_charge");
    	projDecimalFields.add("Other_charge");
    	projDecimalFields.add("Total_charge");
		return projDecimalFields.contains(columnName);
	}

	/**
	 * Converts each diff row into a field, current value and previous value object through
	 * createDiffObject, in iterator order.
	 */
	private JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd) throws Exception {
		JSONArray diffArray = new JSONArray();
    	while(itr1.hasNext()){
	    	Row row1 = (Row) itr1.next();
	    	diffArray.put(createDiffObject(row1));
	    }
		
		return diffArray;
	}
	
	/**
	 * Renders one HTML line per visible diff row of a history row. For each column it resolves
	 * custom-field types, substitutes a placeholder for missing values, maps user ids to names,
	 * formats decimals, dates and flags, encodes for HTML, and either links the new value to its
	 * entity or appends it plainly.
	 */
	private ArrayList iterateHistoryDiffRows(Iterator itr1, Iterator itr2, Row historyRow, SDResourceBundle bnd) throws Exception{
    	String history = "";
    	ArrayList events = new ArrayList();
		// Custom-field metadata, read once per history row, as parallel vectors: element 1 lists
		// column names and element 0 the data types at the same positions.
		Vector udfDetails = ServiceDeskUtil.getInstance().getUserDefinedFields("Project_Fields");
		Vector worklogUDF = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));

    	String operation = (String) historyRow.get("OPERATION");
		Boolean isTaskHistory = historyRow.get("TASKID")!=null;
    	while(itr1.hasNext()){
	    	Row row1 = (Row) itr1.next();
	    	String dataType = null;
	    	String worklogDataType = null;
	    	String columnName = (String) row1.get("COLUMNNAME");
			if (!udfDetails.isEmpty()) {
				Vector columnNameVector = (Vector) udfDetails.get(1);
				Vector dataTypevector = (Vector) udfDetails.get(0);
				// indexOf on the name vector gives the position to read in the type vector; -1
				// leaves the type null, so the column then counts as decimal only through the
				// other type or checkDecimalColumns.
				int index = columnNameVector.indexOf(columnName);
				if (index >= 0) {
					dataType = dataTypevector.get(index).toString();
				}
			}
			if (!worklogUDF.isEmpty()) {
				Vector columnNameVector = (Vector) worklogUDF.get(1);
				Vector dataTypevector = (Vector) worklogUDF.get(0);
				int index = columnNameVector.indexOf(columnName);
				if (index >= 0) {
					worklogDataType = dataTypevector.get(index).toString();
				}
			}
	    	// A missing value becomes "-", and later steps read "-" as no value: it suppresses the
	    	// changed-from part and skips decimal and date conversion.
	    	String prev_value = (row1.get("PREV_VALUE") != null) ? row1.get("PREV_VALUE").toString() : "-";
	    	String currentValue = (row1.get("CURRENT_VALUE") != null) ? row1.get("CURRENT_VALUE").toString() : "-";
	    	//Show "no site" for an empty project site value
	    	if(operation.contains("project") && columnName.equals("SiteID")){
				if(prev_value.equals("-")){
					prev_value = SDPAPIUtil.getI18NString("common.site.nosite");
				}
				if(currentValue.equals("-")){
					currentValue = SDPAPIUtil.getI18NString("common.site.nosite");
				}
			}

	    	// Values of user columns that parse as numbers are treated as user ids and replaced by
	    	// display names; non-numeric text, "-" included, stays as stored.
	    	if (isUserField(columnName)) {
				if (NumberUtils.isNumber(currentValue)) {
					currentValue = CommonUtil.getInstance().getDispUserName(Long.valueOf(currentValue));
				}
				if (NumberUtils.isNumber(prev_value)) {
					prev_value = CommonUtil.getInstance().getDispUserName(Long.valueOf(prev_value));
				}
			}

			// Decimal columns go through Double.parseDouble, so a stored value that is not a
			// number throws NumberFormatException, which propagates out of the whole history
			// request.
			if (!prev_value.equals("-") && ((dataType != null && dataType.contains("Decimal")) || (worklogDataType != null && worklogDataType.contains("Decimal")) || checkDecimalColumns(columnName))){
	    		prev_value = com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(Double.parseDouble(prev_value));
			}

			if (!currentValue.equals("-") && ((dataType != null && dataType.contains("Decimal")) || (worklogDataType != null && worklogDataType.contains("Decimal")) || checkDecimalColumns(columnName))){
				currentValue = com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(Double.parseDouble(currentValue));
			}
	    	// Hidden attributes are dropped only after their values were formatted, so their line
	    	// never reaches events.
	    	if(!isAttributeViewable(operation,row1)){
				continue;
			}
	    	// Line skeleton: the attribute label inside an update span, then either changed from
	    	// with the old value in bold and to, or just the closing span; the new value, possibly
	    	// as a link, follows.
	    	history = "<span class='update'>" + XSSEncoder.getInstance().encodeHTML(getHistoryAttributeI18N(operation, columnName, null, bnd));
	    	if (!"-".equals(prev_value)) {
				prev_value = attributeSpecialHandlings(operation, columnName, prev_value, bnd);
				// Description and Comments are inserted without HTML encoding, so markup stored in
				// them reaches the page as markup; every other value is encoded. Task descriptions
				// then have newlines turned into <br> and carriage returns removed.
				prev_value = !("Description".equals(columnName) || "Comments".equals(columnName)) ? XSSEncoder.getInstance().encodeHTML(prev_value) : prev_value;
				if(isTaskHistory && "Description".equals(columnName)){
					prev_value = prev_value.replace("\n", "<br>").replace("\r", "");
				}
				history += "\t  "+bnd.getString("sdp.project.history.changedfrom")+"   </span>\t<b>" + prev_value + "</b>\t<span class='update'>   "+bnd.getString("sdp.project.history.to")+"  </span>";
	    	} else {
	    		history += "</span>\t";
	    	}
	    // The new value goes through the same handling as the old one, but also when it is "-", so
	    // the project-member status flag still gets a label when the value is missing.
	    currentValue = attributeSpecialHandlings(operation, columnName, currentValue, bnd);
			currentValue = !("Description".equals(columnName) || "Comments".equals(columnName)) ? XSSEncoder.getInstance().encodeHTML(currentValue) : currentValue;
			if(isTaskHistory && "Description".equals(columnName)){
				currentValue = currentValue.replace("\n", "<br>").replace("\r", "");
			}


	    	// For linkable columns the value becomes a link only when its entity still exists. The
	    	// target id comes from sibling columns: DependencyId for dependency operations, TaskID
	    	// for other task operations, Milestoneid for ADD_milestone; other linkable operations
	    	// skip the existence check.
	    	if(isLinkColumn(operation,columnName)){
	    		Hashtable<String, String> titleMap = new Hashtable<>();
	    		// Collects every diff column of this history row as name to text; the
	    		// concatenation with an empty string turns a null into the text null.
	    		while(itr2.hasNext()){
			    	Row row = (Row) itr2.next();
			    	titleMap.put(row.get("COLUMNNAME")+"", row.get("CURRENT_VALUE")+"");
	    		}
			    boolean isEntityAvailable = true;
	    		if(operation.contains("TaskDependency") && !TaskUtils.getInstance().isTaskExists(Long.parseLong(titleMap.get("DependencyId").toString()))){
			    	isEntityAvailable = false;
	    		} else if(operation.contains("task") && !TaskUtils.getInstance().isTaskExists(Long.parseLong(titleMap.get("TaskID").toString()))){
			    	isEntityAvailable = false;
	    		} else if("ADD_milestone".equals(operation) && !MileStoneUtil.getInstance().isMilestoneExists(Long.parseLong(titleMap.get("Milestoneid").toString()))){
			    	isEntityAvailable = false;
			    }
			    // An entity that no longer exists falls through to the plain append below, showing
			    // its title without a link.
			    if (isEntityAvailable) {
			    	history = history + getEntityHistoryHrefLink(historyRow, titleMap, operation) + currentValue + "</a>";
			    	events.add(history);
			    	continue;
			    }
	    	}
	    	history += currentValue;
			events.add(history);
	    }
    	return events;
	}
	
	/**
	 * The singular entity fields task, milestone and project are renamed to their plural API
	 * names; a missing column name or value is written as the text null rather than JSON null.
	 */
	private JSONObject createDiffObject(Row row) throws Exception{
    	
		JSONObject diffObject = new JSONObject();

    	String fieldName = row.get("COLUMNNAME") != null ? row.get("COLUMNNAME").toString() : "null";
    	if ("task".equals(fieldName)){
    		fieldName = "tasks";
    	} else if ("milestone".equals(fieldName)){
    		fieldName = "milestones";
    	} else if ("project".equals(fieldName)) {
    		fieldName = "projects";
    	}
		diffObject.put("field", fieldName);
		diffObject.put("current_value", row.get("CURRENT_VALUE") !=null ? row.get("CURRENT_VALUE").toString() : "null");
		diffObject.put("previous_value", row.get("PREV_VALUE") !=null ? row.get("PREV_VALUE").toString() : "null");
		
		return diffObject;
	}
	
	/**
	 * Only the worklog Total_charge and Tech_charge columns are gated, on the cost-per-hour
	 * permission; every other column is viewable.
	 */
	private Boolean isAttributeViewable(String operation, Row historyDiffRow) throws Exception{
		String entity = getEntityFromOperation(operation); 
		String attribute = historyDiffRow.get("COLUMNNAME").toString();
		if("worklog".equals(entity) && ("Total_charge".equals(attribute)||"Tech_charge".equals(attribute))){
			return  CommonUtil.getInstance().isAllowedToViewCostPerHour();
		}
		return true;
	}
	
	
	
    
    /**
     * Date and time conversion is skipped for the "-" placeholder because it parses the value as a
     * Long; flag translation runs on every value.
     */
    private String attributeSpecialHandlings(String operation, String attribute, String value,SDResourceBundle bnd) throws Exception{
    	String returnTo  = value;
    	if(!value.equalsIgnoreCase("-"))
    		returnTo = getDateTimeAttribuesDisplayValue(operation, attribute, value);
    	returnTo = getBooleanAttributeDisplayValue(operation, attribute, returnTo,bnd);
    	return returnTo ;
    }
    
    /**
     * Only the Isactive column of project-member operations is translated: the text true gets the
     * active label, and any other text, "-" included, gets the second label.
     */
    private String getBooleanAttributeDisplayValue(String operation, String attribute, String value, SDResourceBundle bnd) throws Exception{
	    if(operation.contains("projectMember") && attribute.equals("Isactive")){
	    	return value.equals("true") ? bnd.getString("sdp.contract.listViewI.active") : bnd.getString("sdp.project.projectstatusattribute.isdeleted") ;
	    }
	    return value;
    }
    
    /**
     * Picks the form class for the operation's entity and asks it reflectively for its date and
     * date-time attribute lists, defaulting to empty lists. A listed attribute's value is parsed
     * as a Long and formatted, so a non-numeric value there throws NumberFormatException;
     * operations without a matching entity return the value unchanged.
     */
    private String getDateTimeAttribuesDisplayValue(String operation, String attribute, String value) throws Exception{
    	String entity = getEntityFromOperation(operation);
    	SDPBaseForm formObj = null;
    	if("project".equals(entity)){
    		formObj = new ProjectForm();
    	}else if("milestone".equals(entity)){
    		formObj = new MileStoneForm();
    	}else if("task".equals(entity)){
    		formObj = new TaskDetailsForm();
    	}else if("worklog".equals(entity)){
    		formObj = new WorkLogForm();
    	}
    	if(formObj != null){
    		List<String> dateAttributes = (List<String>) SDFormUtil.getInstance().getMethodReturnValue("getDateAttributes", formObj, new ArrayList());
    		List<String> timeAttributes = (List<String>) SDFormUtil.getInstance().getMethodReturnValue("getDateTimeAttributes", formObj, new ArrayList());
    		if(dateAttributes.contains(attribute)){
    			return CommonUtil.getInstance().getDispDateFromLong(new Long(value));
    		}else if(timeAttributes.contains(attribute)){
    			return CommonUtil.getInstance().getDispTimeFromLong(new Long(value));
    		}
    	}
    	return value;
    }
    
    /**
     * Order matters: worklog is tested first so ADD_projecttaskworklog counts as worklog rather
     * than task, and task precedes milestone so UPDATE_milestonetask counts as task. Unmatched
     * operations give the empty string, which each caller handles in its own default branch.
     */
    private String getEntityFromOperation(String operation) throws Exception{
    	if(operation.contains("worklog")){
    		return "worklog";
    	}else if(operation.contains("task")||operation.contains("Task")){
    		return "task";
    	}else if(operation.contains("milestone")||operation.contains("MileStone")){
    		return "milestone";
    	}else if(operation.contains("project")||operation.contains("Project")||operation.contains("parentChangeAssociation")||operation.contains("parentProjectAssociation")||operation.contains("requestAssociation")){
			return "project";
		}
    	return "";
    }
    
    /**
     * Decides whether a column's new value is wrapped in a link: Title or DependencyTitle for
     * dependency operations and for ADD operations on projects, milestones or tasks,
     * AssocChangeTitle for the four change and project association operations, and ReleaseTitle
     * for the two release association operations.
     */
    private Boolean isLinkColumn(String operation, String colName) throws Exception{
		List<String> projectChangeAssociation =  Arrays.asList("ADD_parentChangeAssociation","DELETE_parentChangeAssociation","ADD_parentProjectAssociation","DELETE_parentProjectAssociation");
	    if (operation.contains("Dependency") || (operation.indexOf("ADD") >= 0 && (operation.contains("project")||operation.contains("milestone")||operation.contains("task")))){
		Boolean.valueOf(true);
		if("Title".equals(colName) || "DependencyTitle".equals(colName)){
			return true;
		}
	    }else if(projectChangeAssociation.contains(operation) && "AssocChangeTitle".equals(colName)){
			return true;
		} else if ((operation.equalsIgnoreCase("release_project_association_add") || operation.equalsIgnoreCase("release_project_association_delete")) && colName.equalsIgnoreCase("ReleaseTitle")){
			return true;
			}
	    return false;
	}
    
    /**
     * Maps a column name to a localized label. The operation's entity picks the key table, and
     * dynamicValues, when given, fill placeholders in the resolved string.
     */
    public String getHistoryAttributeI18N(String operation, Object attribute, Object[] dynamicValues, SDResourceBundle bnd) throws Exception{
    	String key = null;
    	String entity = getEntityFromOperation(operation);
    	if("task".equals(entity)){
    		key = getTaskAttributeToKey(attribute);
    	}else if("milestone".equals(entity)){
    		key = getMileStoneAttributeToKey(attribute);
    	}else if("worklog".equals(entity)){
		key = getWorklogAttributeToKey(attribute);
	    }else{
    		key = getProjectAttributeToKey(attribute);
    	}
    	// A column absent from the chosen table, such as a custom field, is looked up under its
    	// own name.
    	if(key == null){
    		key = (String)attribute;
        	}
        	// Any exception here, including one from a null bundle, is swallowed, so callers
        	// receive the resource key or the raw column name instead of a failure.
        	try{
        		if(dynamicValues != null){
        	    	key = bnd.getString(key,dynamicValues); 
        	}else{
        		key = bnd.getString(key);
        	}
        	}catch(Exception e){
        	
        	}
    	return key;
    }







    /**
     * Loads in bulk everything the headings need. tableMap gives, per entity, the table, its id
     * column and a title column. The loop gathers distinct owner ids and, for ProjectHistory only,
     * distinct project, milestone and task ids; the loaders then store titles in one map under
     * keys such as task_42, and UsersList maps owner ids to names.
     */
    private HashMap getAssocEntityRef(DataObject dob, String entity, String baseTableName) throws Exception{
    	HashMap tableMap = new HashMap();
    	tableMap.put("project", new String[]{"ProjectDetails", "PROJECTID", "TITLE"});
    	tableMap.put("ProjectAttachment", new String[]{"ProjectAttachments", "PROJECTID"});
    	tableMap.put("MileStoneAttachment", new String[]{"MileStoneAttachments", "MILESTONEID"});
    	tableMap.put("TaskAttachment", new String[]{"TaskAttachments", "TASKID"});
    	tableMap.put("projectMember", new String[]{"ProjectMembers", "PROJECTID", "USERID"});
    	tableMap.put("milestone", new String[]{"MileStoneDetails", "MILESTONEID", "TITLE"});
    	tableMap.put("task", new String[]{"TaskDetails", "TASKID", "TITLE"});
    	tableMap.put("taskworklog", new String[]{"ChargesTable", "TIMESPENT", "CREATEDBY"});
    	tableMap.put("projectComment", new String[]{"ProjectToComment", "PROJECTID", "COMMENT"});
    	tableMap.put("milestoneComment", new String[]{"MilestoneToComment", "MILESTONEID", "COMMENT"});
        tableMap.put("milestonetaskComment", new String[]{"TaskToComment", "TASKID", "COMMENT"});
    	tableMap.put("projecttaskComment", new String[]{"TaskToComment", "TASKID", "COMMENT"});
    	tableMap.put("projectCommentReply", new String[]{"ProjectToComment", "PROJECTID", "COMMENT"});
    	tableMap.put("milestoneCommentReply", new String[]{"MilestoneToComment", "MILESTONEID", "COMMENT"});
    	tableMap.put("milestonetaskCommentReply", new String[]{"TaskToComment", "TASKID", "COMMENT"});
    	tableMap.put("projecttaskCommentReply", new String[]{"TaskToComment", "TASKID", "COMMENT"});
    	HashMap map = new HashMap();
    	ArrayList projList = new ArrayList();
    	ArrayList mileList = new ArrayList();
    	ArrayList taskList = new ArrayList();
    	ArrayList usersList = new ArrayList();
    	Iterator itr = dob.getRows(baseTableName);
    	// For TaskDetailsHistory only owner ids are collected, so the entity id lists stay empty.
    	while(itr.hasNext()){
    	    Row row = (Row) itr.next();
    	    if(!usersList.contains(row.get("OPERATIONOWNERID"))){
    		usersList.add(row.get("OPERATIONOWNERID"));
    	    }
    		if("ProjectHistory".equals(baseTableName)){
        	    if(row.get("PROJECTID") != null && !projList.contains(row.get("PROJECTID"))){
        		projList.add(row.get("PROJECTID"));
        	    }
        	    if(row.get("MILESTONEID") != null && !mileList.contains(row.get("MILESTONEID"))){
        		mileList.add(row.get("MILESTONEID"));
        	    }
        	    if(row.get("TASKID") != null && !taskList.contains(row.get("TASKID"))){
        		taskList.add(row.get("TASKID"));
        	    }
    		}
    	}
    	// All loaders write into the same map, and the entity prefix of each key keeps titles of
    	// different kinds apart even when their ids are equal.
    	loadEntityIDTitleMap("task", (String[]) (String[]) tableMap.get("task"), taskList, map);
    	loadEntityIDTitleMap("milestone", (String[]) (String[]) tableMap.get("milestone"), mileList, map);
    	loadEntityIDTitleMap("project", (String[]) (String[]) tableMap.get("project"), projList, map);
    	loadEntityIDTitleMap("projectMember", (String[]) (String[]) tableMap.get("projectMember"), projList, map);
    	loadEntityIDTitleMap("taskworklog", (String[]) (String[]) tableMap.get("taskworklog"), taskList, map);
    	loadEntityIDAttachTitleMap("ProjectAttachment", (String[]) (String[]) tableMap.get("ProjectAttachment"), projList, map);
    	loadEntityIDAttachTitleMap("MileStoneAttachment", (String[]) (String[]) tableMap.get("MileStoneAttachment"), mileList, map);
    	loadEntityIDAttachTitleMap("TaskAttachment", (String[]) (String[]) tableMap.get("TaskAttachment"), mileList, map);
    	loadEntityIDCommentTitleMap("projectComment", (String[]) (String[]) tableMap.get("projectComment"), projList, map);
    	loadEntityIDCommentTitleMap("milestoneComment", (String[]) (String[]) tableMap.get("milestoneComment"), mileList, map);
    	loadEntityIDCommentTitleMap("milestonetaskComment", (String[]) (String[]) tableMap.get("milestonetaskComment"), mileList, map);
    	loadEntityIDCommentTitleMap("projecttaskComment", (String[]) (String[]) tableMap.get("projecttaskComment"), projList, map);
    	loadEntityIDCommentTitleMap("projectCommentReply", (String[]) (String[]) tableMap.get("projectCommentReply"), projList, map);
    	loadEntityIDCommentTitleMap("milestoneCommentReply", (String[]) (String[]) tableMap.get("milestoneCommentReply"), mileList, map);
    	loadEntityIDCommentTitleMap("milestonetaskCommentReply", (String[]) (String[]) tableMap.get("milestonetaskCommentReply"), mileList, map);
    	loadEntityIDCommentTitleMap("projecttaskCommentReply", (String[]) (String[]) tableMap.get("projecttaskCommentReply"), projList, map);
    	map.put("UsersList", getUsersMap(usersList));
    	return map;
    }
    
    
    /**
     * Joins Comments to the association table on COMMENTID and stores each comment text under
     * entity_id. Rows of the two tables are paired by position, so the n-th association row is
     * taken to belong to the n-th comment row; when an id has several comments, the last one read
     * wins.
     */
    private void loadEntityIDCommentTitleMap(String entity, String[] tableDetails, ArrayList entityList, HashMap map) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("Comments"));
    	sql.addJoin(new Join("Comments", tableDetails[0], new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, 2));
    	sql.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
    	sql.addSelectColumn(Column.getColumn("Comments", "*"));
    	sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityList.toArray(), 8));
    	DataObject dob = DataAccessUtil.getInstance().get(sql);
    	Iterator entityRowIterator = dob.getRows(tableDetails[0]);
    	Iterator commentRowIterator = dob.getRows("Comments");
    	while(commentRowIterator.hasNext()){
    	    Row commentRow = (Row) commentRowIterator.next();
	    	Row entityRow = (Row) entityRowIterator.next();
		    map.put(entity+"_"+entityRow.get(tableDetails[1]), commentRow.get(tableDetails[2]));
    	}
    }
    
    
    /**
     * Stores each row's title under entity_id, for example milestone_7. It returns false without
     * querying only for a null list; an empty list still runs the query.
     */
    private Boolean loadEntityIDTitleMap(String entity, String[] tableDetails, ArrayList entityList, HashMap map) throws Exception{
    	if(entityList == null)
    	    return false;
    	SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDetails[0]));
    	sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
    	sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
    	sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityList.toArray(), 8));
    	DataObject dob = DataAccessUtil.getInstance().get(sql);
    	Iterator itr = dob.getRows(tableDetails[0]);
    	while(itr.hasNext()){
    	    Row row = (Row) itr.next();
    	    map.put(entity+"_"+row.get(tableDetails[1]), row.get(tableDetails[2]));
    	}
    	return true;
    }
    
    
    /**
     * Like loadEntityIDTitleMap, but the stored text is the linked attachment's DESCRIPTION,
     * paired by position with the association rows just as comments are.
     */
    private Boolean loadEntityIDAttachTitleMap(String entity, String[] tableDetails, ArrayList entityList, HashMap map) throws Exception{
    	if(entityList == null)
    	    return false;
    	SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDetails[0]));
    	sql.addJoin(new Join(tableDetails[0], "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2));
    	sql.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
    	sql.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
    	sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityList.toArray(), 8));
    	DataObject dob = DataAccessUtil.getInstance().get(sql);
    	Iterator entityRowIterator = dob.getRows(tableDetails[0]);
    	Iterator attachRowIterator = dob.getRows("SDeskAttachment");
    	while(attachRowIterator.hasNext()){
    		Row attachRow = (Row) attachRowIterator.next();
	    	Row entityRow = (Row) entityRowIterator.next();
	    	map.put(entity+"_"+entityRow.get(tableDetails[1]), attachRow.get("DESCRIPTION"));
    	}
    	return true;
    }
    
    
    
    /**
     * Walks from the operation's entity up through map toward the entity of the page being viewed,
     * adding one linked, HTML-encoded title per level whose id column is set. Levels with a null
     * id add nothing, and the walk ends on reaching the viewed entity or a name missing from map,
     * such as recentupdates.
     */
    private ArrayList getProjectHistoryTitle(Row historyRow, String historyEntity, HashMap titleMap) throws Exception{
    	String operation = (String) historyRow.get("OPERATION");
    	ArrayList title = new ArrayList();
    	if("projecttask".equals(historyEntity)){
    		historyEntity = "task";
    	}else if("generaltask".equals(historyEntity)){
    		return title;
    	}
    	String entity = "project";
    	// The operation text picks the starting level: task markers start at task, milestone
    	// markers at milestone, anything else at project. ADD_milestonetask therefore starts at
    	// task, because the task test comes first.
    	if(operation.indexOf("taskComment") >= 0 || operation.indexOf("projecttask") >= 0 || operation.indexOf("milestonetask") >= 0 || operation.indexOf("TaskAttachment") >= 0 || operation.indexOf("TaskDependency") > 0 || operation.indexOf("taskcustomaction") >= 0 || operation.indexOf("assigntask") >= 0 || operation.indexOf("pickuptask") >= 0 || operation.indexOf("marktask") >= 0 || operation.indexOf("markowntask") >= 0 || operation.indexOf("triggertask") >= 0 || operation.indexOf("closetask")>=0){
    	    entity = "task";
    	}else if((operation.indexOf("milestone") >= 0) || (operation.indexOf("milestoneComment") >= 0) || (operation.indexOf("MileStoneAttachment") >= 0)){
    	    entity = "milestone";
    	}
    	HashMap map = new HashMap();
    	map.put("project", new String[]{"recentupdates", "PROJECTID"});
    	map.put("milestone", new String[]{"project", "MILESTONEID"});
    	map.put("task", new String[]{"milestone", "TASKID"});
    	map.put("projectComment", new String[]{"project", "PROJECTID"});
    	map.put("milestoneComment", new String[]{"milestone", "MILESTONEID"});
    	map.put("ProjectAttachment", new String[]{"project", "PROJECTID"});
    	map.put("MileStoneAttachment", new String[]{"milestone", "MILESTONEID"});
    	map.put("projectMember", new String[]{"project", "PROJECTID"});
    	map.put("parentChangeAssociation", new String[]{"project", "PROJECTID"});
    	map.put("parentProjectAssociation", new String[]{"project", "PROJECTID"});
    	map.put("requestAssociation", new String[]{"project", "PROJECTID"});
    	map.put("milestonetaskComment", new String[]{"task", "TASKID"});
    	map.put("projecttaskComment", new String[]{"task", "TASKID"});
    	map.put("taskworklog", new String[]{"task", "TASKID"});
    	// Example: UPDATE_milestonetask seen on a milestone page adds the task title, moves to
    	// milestone and stops, giving a chain of one.
    	while(map.get(entity) != null && !(historyEntity.equals(entity))){
    	    String[] tab = (String[]) map.get(entity);
    	    if(tab[1].equals("") || historyRow.get(tab[1]) == null){
    		entity = tab[0];
    		continue;
    	    }
    	    // Each chain element is a complete anchor whose href comes from
    	    // getHistoryTitleHrefLink and whose text is the title loaded by getAssocEntityRef,
    	    // encoded before insertion.
    	    title.add(getHistoryTitleHrefLink(entity, historyRow, operation) + XSSEncoder.getInstance().encodeHTML((String) titleMap.get(entity+"_"+historyRow.get(tab[1]))) + "</a>");
    	    entity = tab[0];
    	}
    	return title;
    }

    /**
     * Opens an anchor to the entity's page; milestone links also carry the row's project id, and
     * any other entity gets an empty href.
     */
    private String getHistoryTitleHrefLink(String entity, Row historyRow, String operation) throws Exception{
    	String returnTo = "<a href='";
    	if("project".equals(entity)){
    		returnTo += getLinkURL(entity, historyRow.get("PROJECTID")+"");
    	}else if("milestone".equals(entity)){
        	returnTo += getLinkURL(entity, historyRow.get("MILESTONEID")+"")+"&projectid="+historyRow.get("PROJECTID");
    	}else if("task".equals(entity)){
        	returnTo += getLinkURL(entity, historyRow.get("TASKID")+"");
    	}
    	return returnTo + "' >";
    }
    
    /**
     * Opens the anchor around a linked new value, taking the target id from the sibling diff
     * columns. Operations on request, problem, change or release tasks get an empty string
     * instead. ADD_milestone links to the milestone, names containing lowercase task to the task,
     * association operations to the change or release, and dependency operations to a javascript
     * handler.
     */
    private String getEntityHistoryHrefLink(Row historyRow, Hashtable map, String operation) throws Exception{
    	if (operation.indexOf("problemtask") < 0 && operation.indexOf("requesttask") < 0 && operation.indexOf("changetask") < 0 && !operation.contains("releasetask")) {
		    String returnTo = "<a href='";
		    List<String> projectChangeAssociation =  Arrays.asList("ADD_parentChangeAssociation","DELETE_parentChangeAssociation","ADD_parentProjectAssociation","DELETE_parentProjectAssociation");
		    if ("ADD_milestone".equals(operation)) {
				returnTo += getLinkURL("milestone", map.get("Milestoneid") + "") + "&projectid=" + historyRow.get("PROJECTID");
		    } else if (operation.indexOf("task") >= 0) {
				returnTo += getLinkURL("task", map.get("TaskID") + "");
			} else if (projectChangeAssociation.contains(operation)) {
				returnTo += getLinkURL("projectToChange", map.get("Changeid") + "");
		    } else if (operation.contains("TaskDependency")) {
				returnTo += getLinkURL(operation, map.get("DependencyId") + "");
		    } else if (operation.equalsIgnoreCase("release_project_association_add") || operation.equalsIgnoreCase("release_project_association_delete")){
				returnTo += getLinkURL("projectToRelease", map.get("Releaseid") + "");
		    }
		    return returnTo + "' >";
		}
		
		return "";
    }
    
    /**
     * Builds the target URL from a fixed entity name. Release dependencies, recognized by the
     * suffix releaseTaskDependency, call the javascript handler with an extra release argument,
     * and an unknown entity yields an empty URL.
     */
    private String getLinkURL(String entity, String entityid) throws Exception{
		if("project".equals(entity)){
		    return "/ProjectAction.do?submitaction=ViewProject&projectid="+entityid;
		}else if("milestone".equals(entity)){
		    return "/MileStoneAction.do?submitaction=ViewMileStone&milestoneid="+entityid;
		}else if("task".equals(entity)){
		    return "/TaskDefAction.do?submitaction=viewTask&from=project&TASKID="+entityid;
		}else if ("projectToChange".equals(entity)){
			return "/ChangeDetails.do?CHANGEID="+entityid;
	    } else if (entity.contains("TaskDependency")){
			if (entity.endsWith("releaseTaskDependency")){
				return "javascript:handleTaskHistoryLink("+entityid+",\"release\")";
		}else{
				return "javascript:handleTaskHistoryLink("+entityid+")";
			}
	    } else if ("projectToRelease".equalsIgnoreCase(entity)){
			return "/ui/releases?entity_id="+entityid+"&mode=detail";
	        } else {
			return "";
		}
    }
    
    
    /**
     * Maps task column names to resource keys; lookup is exact, so Title and title are separate
     * entries. Names containing taskComment or task are first rewritten to the ADD, UPDATE or
     * DELETE project-task form matching the prefix they carry.
     */
    private String getTaskAttributeToKey(Object attribute) throws Exception{
		String attribute1 = attribute + "";
		HashMap map = new HashMap();
		map.put("Projectid", "sdp.project.milestoneattribute.projectid");
		map.put("PerOfCompletion", "sdp.project.taskattribute.perofcompletion");
		map.put("Duration", "sdp.project.taskattribute.duration");
		map.put("ActualEndTime", "sdp.project.taskattribute.actualendtime");
		map.put("SchedEndTime", "sdp.project.taskattribute.scheduledendtime");
		map.put("AdditionalCost", "sdp.project.taskattribute.addtional_cost");
		map.put("SchedStartTime", "sdp.project.taskattribute.scheduledstarttime");
		map.put("Title", "sdp.project.taskattribute.title");
		map.put("ActualStartTime", "sdp.project.taskattribute.actualstarttime");
		map.put("StatusID", "sdp.project.taskattribute.statusid");
		map.put("Priority", "sdp.project.taskattribute.priorityid");
		map.put("OwnerID", "sdp.project.taskattribute.ownerid");
		map.put("TaskType", "sdp.project.taskattribute.tasktypeid");
		map.put("TaskIndex", "sdp.project.taskattribute.taskindex");
		map.put("Description", "sdp.tasks.Description");
		map.put("Module", "sdp.project.taskattribute.module");
		map.put("Assocentity", "sdp.project.taskattribute.assocentity");
		map.put("Comments", "sdp.project.projectattribute.comment");
		map.put("TaskID", "sdp.task.taskid");
		map.put("GroupID", "sdp.common.queue");
		map.put("IsOverDue", "sdp.reportcols.mod1.overduestatus");
		map.put("EstimatedEffort", "sdp.project.taskattribute.estimatedeffort");
		map.put("MarkedTechnicianID", "sdp.project.taskattribute.markedtechnician");
		map.put("MarkedGroupID", "sdp.project.taskattribute.markedgroup");
		map.put("FileName", "sdp.project.historyattribute.attachmentname");
		map.put("CommentNotifiedDetails", "sdp.task.comment.notify.history.notifiedto");
		map.put("DependencyTitle", "sdp.project.taskattribute.title");
		map.put("DependencyId", "sdp.task.taskid");
		map.put("Action", "common.action");
		map.put("Result", "common.result");
		map.put("Return operations result", "sdp.task.history.trigger.returnoperation.status");
		map.put("title", "sdp.project.taskattribute.title");
		map.put("id","sdp.task.taskid");
		map.put("stage","sdp.admin.change.stage");
		map.put("group","sdp.common.queue");
		map.put("owner","sdp.project.taskattribute.ownerid");
		
	
		// taskComment is tested before plain task because every comment name also contains task.
		if (attribute1.contains("taskComment")) {
		    if(attribute1.contains("ADD")){
			attribute = "ADD_projecttaskComment";
		    }else if(attribute1.contains("UPDATE")){
			attribute = "UPDATE_projecttaskComment";
		    }else if(attribute1.contains("DELETE")){
			attribute = "DELETE_projecttaskComment";
		    }
		}else if(attribute1.contains("task")){
		    if(attribute1.contains("ADD")){
			attribute = "ADD_projecttask";
		    }else if(attribute1.contains("UPDATE")){
			attribute = "UPDATE_projecttask";
		    }else if(attribute1.contains("DELETE")){
			attribute = "DELETE_projecttask";
		    }
		}
		return (String) map.get(attribute);
    }
    
    /**
     * The heading key comes from a per-entity table of key arrays indexed by the number of parent
     * titles: 0 on the entity's own page, one more for each enclosing entity shown. Operations
     * with no recognized entity return the empty key.
     */
    private String getHistoryLevelKey(String levelEntity, String operation, ArrayList resourceKeyArguments) throws Exception{
    	String operationEntity = getEntityFromOperation(operation);
    	int level = resourceKeyArguments.size();
    	if("worklog".equals(operationEntity)){
    		return getWorkLogLevelKey(level, operation);
    	}else if("task".equals(operationEntity)){
    		return getTaskLevelKey(level, operation);
    	}else if("milestone".equals(operationEntity)){
    		return getMileStoneLevelKey(level, operation);
    	}else if("project".equals(operationEntity)){
    		return getProjectLevelKey(level, operation);
    	}
    	return "";
    }
    
    /**
     * Worklog headings. Worklogs on request, problem, change, release or general tasks are reduced
     * to the generic ADD, UPDATE or DELETE_taskworklog entry with level forced to 0, so
     * UPDATE_requesttaskworklog gives taskworklogupdated0. An operation missing from the table, or
     * a level beyond its array, throws.
     */
    private String getWorkLogLevelKey(int level, String operation) throws Exception{
    	HashMap map = new HashMap();
    	map.put("ADD_taskworklog", new String[]{"sdp.project.history.taskworklogadded0"});
    	map.put("UPDATE_taskworklog", new String[]{"sdp.project.history.taskworklogupdated0"});
    	map.put("DELETE_taskworklog", new String[]{"sdp.project.history.taskworklogdelete0"});
    	map.put("ADD_projecttaskworklog", new String[]{"sdp.project.history.taskworklogadded0", "sdp.project.history.taskworklogadded1", "sdp.project.history.taskworklogadded2"});
    	map.put("DELETE_projecttaskworklog", new String[]{"sdp.project.history.taskworklogdelete0", "sdp.project.history.taskworklogdelete1", "sdp.project.history.taskworklogdelete2"});
    	map.put("UPDATE_projecttaskworklog", new String[]{"sdp.project.history.taskworklogupdated0", "sdp.project.history.taskworklogupdated1", "sdp.project.history.taskworklogupdated2"});
    	map.put("ADD_milestonetaskworklog", new String[]{"sdp.project.history.taskworklogadded0", "sdp.project.history.taskworklogadded1", "sdp.project.history.miletaskworklogadded2", "sdp.project.history.taskworklogadded3"});
    	map.put("DELETE_milestonetaskworklog", new String[]{"sdp.project.history.taskworklogdelete0", "sdp.project.history.taskworklogdelete1", "sdp.project.history.miletaskworklogdelete2", "sdp.project.history.taskworklogdelete3"});
    	map.put("UPDATE_milestonetaskworklog", new String[]{"sdp.project.history.taskworklogupdated0", "sdp.project.history.taskworklogupdated1", "sdp.project.history.miletaskworklogupdated2", "sdp.project.history.taskworklogupdated3"});
    	if(operation.contains("requesttask")||operation.contains("problemtask")||operation.contains("changetask")|| operation.contains("generaltask") || operation.contains("releasetask")){
    		if(operation.contains("ADD")){
    			operation = "ADD_taskworklog";
    		}else if(operation.contains("UPDATE")){
    			operation = "UPDATE_taskworklog";
    		}else if(operation.contains("DELETE")){
    			operation = "DELETE_taskworklog";
    		}
    		level = 0;
    	}

    	String[] levelKeysArray = (String[]) (String[]) map.get(operation);
    	return levelKeysArray[level];
    }
    
    /**
     * Task headings, with up to four levels for milestone tasks. Comments on non-project tasks map
     * to the project-task comment or reply entries, and their updates to UPDATE_projecttask, all
     * at level 0. Dependency operations keep their exact name only for the milestone variant; any
     * other name containing ADD_Parent, ADD_Child, DELETE_Parent or DELETE_Child uses the generic
     * entry.
     */
    private String getTaskLevelKey(int level, String operation) throws Exception{
    	HashMap map = new HashMap();
    	map.put("ADD_milestonetaskComment", new String[]{"sdp.project.history.miletaskcommentadded0", "sdp.project.history.miletaskcommentadded1", "sdp.project.history.miletaskcommentadded2", "sdp.project.history.miletaskcommentadded3"});
    	map.put("UPDATE_milestonetaskComment", new String[]{"sdp.project.history.miletaskcommentupdated0", "sdp.project.history.miletaskcommentupdated1", "sdp.project.history.miletaskcommentupdated2", "sdp.project.history.miletaskcommentupdated3"});
    	map.put("DELETE_milestonetaskComment", new String[]{"sdp.project.history.miletaskcommentdelete0", "sdp.project.history.miletaskcommentdelete1", "sdp.project.history.miletaskcommentdelete2", "sdp.project.history.miletaskcommentdelete3"});
    	map.put("ADD_milestonetaskCommentReply", new String[]{"sdp.project.history.miletaskcommentreplyadded0", "sdp.project.history.miletaskcommentreplyadded1", "sdp.project.history.miletaskcommentreplyadded2", "sdp.project.history.miletaskcommentreplyadded3"});
    	map.put("UPDATE_milestonetaskCommentReply", new String[]{"sdp.project.history.miletaskcommentreplyupdated0", "sdp.project.history.miletaskcommentreplyupdated1", "sdp.project.history.miletaskcommentreplyupdated2", "sdp.project.history.miletaskcommentreplyupdated3"});
    	map.put("DELETE_milestonetaskCommentReply", new String[]{"sdp.project.history.miletaskcommentreplydelete0", "sdp.project.history.miletaskcommentreplydelete1", "sdp.project.history.miletaskcommentreplydelete2", "sdp.project.history.miletaskcommentreplydelete3"});
    	map.put("ADD_projecttask", new String[]{"sdp.project.history.taskadded0", "sdp.project.history.taskadded1"});
    	map.put("UPDATE_projecttask", new String[]{"sdp.project.history.taskupdated0", "sdp.project.history.taskupdated1", "sdp.project.history.taskupdated2"});
    	map.put("DELETE_projecttask", new String[]{"sdp.project.history.taskdelete0", "sdp.project.history.taskdelete1"});
    	map.put("ADD_projecttaskCommentReply", new String[]{"sdp.project.history.taskcommentreplyadded0", "sdp.project.history.taskcommentreplyadded1", "sdp.project.history.taskcommentreplyadded2"});
    	map.put("UPDATE_projecttaskCommentReply", new String[]{"sdp.project.history.taskcommentreplyupdated0", "sdp.project.history.taskcommentreplyupdated1", "sdp.project.history.taskcommentreplyupdated2"});
    	map.put("DELETE_projecttaskCommentReply", new String[]{"sdp.project.history.taskcommentreplydelete0", "sdp.project.history.taskcommentreplydelete1", "sdp.project.history.taskcommentreplydelete2"});
    	map.put("ADD_projecttaskComment", new String[]{"sdp.project.history.taskcommentadded0", "sdp.project.history.taskcommentadded1", "sdp.project.history.taskcommentadded2"});
    	map.put("UPDATE_projecttaskComment", new String[]{"sdp.project.history.taskcommentupdated0", "sdp.project.history.taskcommentupdated1", "sdp.project.history.taskcommentupdated2"});
    	map.put("DELETE_projecttaskComment", new String[]{"sdp.project.history.taskcommentdelete0", "sdp.project.history.taskcommentdelete1", "sdp.project.history.taskcommentdelete2"});
    	map.put("ADD_milestonetask", new String[]{"sdp.project.history.miletaskadded0", "sdp.project.history.miletaskadded1", "sdp.project.history.miletaskadded2"});
    	map.put("UPDATE_milestonetask", new String[]{"sdp.project.history.miletaskupdated0", "sdp.project.history.miletaskupdated1", "sdp.project.history.miletaskupdated2","sdp.project.history.miletaskupdated3"});
    	map.put("DELETE_milestonetask", new String[]{"sdp.project.history.miletaskdelete0", "sdp.project.history.miletaskdelete1", "sdp.project.history.miletaskdelete2"});
    	map.put("ADD_TaskAttachment", new String[]{"sdp.task.history.taskattachmentadded0", "sdp.task.history.taskattachmentadded1", "sdp.task.history.taskattachmentadded2","sdp.task.history.taskattachmentadded3"});
    	map.put("DELETE_TaskAttachment", new String[]{"sdp.task.history.taskattachmentdeleted0", "sdp.task.history.taskattachmentdeleted1", "sdp.task.history.taskattachmentdeleted2","sdp.task.history.taskattachmentdeleted3"});    	
    	map.put("ADD_Parent", new String[]{"sdp.project.history.taskmadeparent0", "sdp.project.history.taskmadeparent1", "sdp.project.history.taskmadeparent2","sdp.project.history.taskmadeparent3"});
    	map.put("ADD_Child", new String[]{"sdp.project.history.taskmadechild0", "sdp.project.history.taskmadechild1", "sdp.project.history.taskmadechild2","sdp.project.history.taskmadechild3"});
    	map.put("DELETE_Parent", new String[]{"sdp.project.history.taskdeleteparent0", "sdp.project.history.taskdeleteparent1", "sdp.project.history.taskdeleteparent2","sdp.project.history.taskdeleteparent3"});
    	map.put("DELETE_Child", new String[]{"sdp.project.history.taskdeletechild0", "sdp.project.history.taskdeletechild1", "sdp.project.history.taskdeletechild2","sdp.project.history.taskdeletechild3"});
    	map.put("ADD_Parent_milestoneTaskDependency", new String[]{"sdp.project.history.taskmadeparent0", "sdp.project.history.taskmadeparent1", "sdp.project.history.miletaskmadeparent2","sdp.project.history.miletaskmadeparent3"});
    	map.put("ADD_Child_milestoneTaskDependency", new String[]{"sdp.project.history.taskmadechild0", "sdp.project.history.taskmadechild1", "sdp.project.history.miletaskmadechild2","sdp.project.history.miletaskmadechild3"});
    	map.put("DELETE_Parent_milestoneTaskDependency", new String[]{"sdp.project.history.taskdeleteparent0", "sdp.project.history.taskdeleteparent1", "sdp.project.history.miletaskdeleteparent2","sdp.project.history.miletaskdeleteparent3"});
    	map.put("DELETE_Child_milestoneTaskDependency", new String[]{"sdp.project.history.taskdeletechild0", "sdp.project.history.taskdeletechild1", "sdp.project.history.miletaskdeletechild2","sdp.project.history.miletaskdeletechild3"});
		map.put("TRIGGER_taskcustomaction", new String[]{"sdp.task.history.customtrigger0", "sdp.task.history.customtrigger1","sdp.task.history.customtrigger4"});
		map.put("RESULT_taskcustomaction", new String[]{"sdp.task.history.customtrigger.result0", "sdp.task.history.customtrigger.result1","sdp.task.history.customtrigger.result4"});
		map.put("TRIGGER_milestonetaskcustomaction", new String[]{"sdp.task.history.customtrigger0", "sdp.task.history.customtrigger1","sdp.task.history.customtrigger2","sdp.task.history.customtrigger3"});
		map.put("RESULT_milestonetaskcustomaction", new String[]{"sdp.task.history.customtrigger.result0", "sdp.task.history.customtrigger.result1","sdp.task.history.customtrigger.result2","sdp.task.history.customtrigger.result3"});
	    map.put("TRIGGER_deleteprojecttaskcustomaction", new String[]{"sdp.task.history.customtrigger0","sdp.task.history.customtrigger5"});
		map.put("RESULT_deleteprojecttaskcustomaction", new String[]{"sdp.task.history.customtrigger.result0","sdp.task.history.customtrigger.result5"});
	    map.put("TRIGGER_deletemilestonetaskcustomaction", new String[]{"sdp.task.history.customtrigger0","sdp.task.history.customtrigger6","sdp.task.history.customtrigger7"});
		map.put("RESULT_deletemilestonetaskcustomaction", new String[]{"sdp.task.history.customtrigger.result0","sdp.task.history.customtrigger.result6","sdp.task.history.customtrigger.result7"});
		map.put("UPDATE_assigntask", new String[]{"sdp.project.history.assigntask0", "sdp.project.history.assigntask1","sdp.project.history.assigntask2"});
		map.put("UPDATE_pickuptask", new String[]{"sdp.project.history.pickuptask0", "sdp.project.history.pickuptask1","sdp.project.history.pickuptask2"});
		map.put("UPDATE_marktask", new String[]{"sdp.project.history.marktask0", "sdp.project.history.marktask1","sdp.project.history.marktask2"});
		map.put("UPDATE_markowntask", new String[]{"sdp.project.history.markowntask0", "sdp.project.history.markowntask1","sdp.project.history.markowntask2"});
		map.put("UPDATE_triggertask", new String[]{"sdp.project.history.triggertask0", "sdp.project.history.triggertask1","sdp.project.history.triggertask2"});
		map.put("UPDATE_closetask", new String[]{"sdp.project.history.closetask0", "sdp.project.history.closetask1","sdp.project.history.closetask2"});
		map.put("UPDATE_unassigntask", new String[]{"sdp.project.history.unassigntask0", "sdp.project.history.unassigntask1","sdp.project.history.unassigntask2"});
		map.put("UPDATE_unmarktask", new String[]{"sdp.project.history.unmarktask0", "sdp.project.history.unmarktask1","sdp.project.history.unmarktask2"});
		map.put("UPDATE_assignmilestonetask", new String[]{"sdp.project.history.assigntask0", "sdp.project.history.assigntask1","sdp.project.history.assignmilestonetask2","sdp.project.history.assignmilestonetask3"});
		map.put("UPDATE_pickupmilestonetask", new String[]{"sdp.project.history.pickuptask0", "sdp.project.history.pickuptask1","sdp.project.history.pickupmilestonetask2","sdp.project.history.pickupmilestonetask3"});
		map.put("UPDATE_markmilestonetask", new String[]{"sdp.project.history.marktask0", "sdp.project.history.marktask1","sdp.project.history.markmilestonetask2","sdp.project.history.markmilestonetask3"});
		map.put("UPDATE_markownmilestonetask", new String[]{"sdp.project.history.markowntask0", "sdp.project.history.markowntask1","sdp.project.history.markownmilestonetask2","sdp.project.history.markownmilestonetask3"});
		map.put("UPDATE_triggermilestonetask", new String[]{"sdp.project.history.triggertask0", "sdp.project.history.triggertask1","sdp.project.history.triggermilestonetask2","sdp.project.history.triggermilestonetask3"});
		map.put("UPDATE_closemilestonetask", new String[]{"sdp.project.history.closetask0", "sdp.project.history.closetask1","sdp.project.history.closemilestonetask2","sdp.project.history.closemilestonetask3"});
		map.put("UPDATE_unassignmilestonetask", new String[]{"sdp.project.history.unassigntask0", "sdp.project.history.unassigntask1","sdp.project.history.unassignmilestonetask2","sdp.project.history.unassignmilestonetask3"});
		map.put("UPDATE_unmarkmilestonetask", new String[]{"sdp.project.history.unmarktask0", "sdp.project.history.unmarktask1","sdp.project.history.unmarkmilestonetask2","sdp.project.history.unmarkmilestonetask3"});
		
    	
    	if(operation.contains("requesttaskComment")||operation.contains("problemtaskComment")||operation.contains("changetaskComment")|| operation.contains("generaltaskComment") || operation.contains("releasetaskComment")){
    		// Reply is tested before the plain comment forms because reply operations also carry
    		// the comment marker.
    		if(operation.contains("Reply")){
    			if(operation.contains("ADD")){
    				operation = "ADD_projecttaskCommentReply";
    			}else if(operation.contains("UPDATE")){
    				operation = "UPDATE_projecttaskCommentReply";
    			}else if(operation.contains("DELETE")){
    				operation = "DELETE_projecttaskCommentReply";
    			}    			
    		}else{
        		if(operation.contains("ADD")){
        			operation = "ADD_projecttaskComment";
        		}else if(operation.contains("UPDATE")){
        			operation = "UPDATE_projecttaskComment";
        		}else if(operation.contains("DELETE")){
        			operation = "DELETE_projecttaskComment";
        		}
    		}
    		level = 0;
    	}else if(operation.contains("requesttask")||operation.contains("problemtask")||operation.contains("changetask")|| operation.contains("generaltask") || operation.contains("releasetask")){
    		
    		// Only UPDATE is renamed here; an ADD or DELETE on these tasks keeps its own name and
    		// must have its own entry in the table.
    		if(operation.contains("UPDATE")){
    			operation = "UPDATE_projecttask";
    		}
    		level = 0;
    	}else if(operation.contains("ADD_Parent")){
    		operation = "ADD_Parent_milestoneTaskDependency".equals(operation) ? operation : "ADD_Parent";
    		String[] levelArray = (String[]) (String[]) map.get(operation);
    		return levelArray[level];	
    	}else if(operation.contains("ADD_Child")){
    		operation = "ADD_Child_milestoneTaskDependency".equals(operation) ? operation : "ADD_Child";
    		String[] levelArray = (String[]) (String[]) map.get(operation);
    		return levelArray[level];
    	}else if(operation.contains("DELETE_Parent")){
    		operation = "DELETE_Parent_milestoneTaskDependency".equals(operation) ? operation : "DELETE_Parent";
    		String[] levelArray = (String[]) (String[]) map.get(operation);
    		return levelArray[level];
    	}else if(operation.contains("DELETE_Child")){
    		operation = "DELETE_Child_milestoneTaskDependency".equals(operation) ? operation : "DELETE_Child";
    		String[] levelArray = (String[]) (String[]) map.get(operation);
    		return levelArray[level];
    	}
    
    	
    	String[] levelKeysArray = (String[]) (String[]) map.get(operation);
    	return levelKeysArray[level];
    }
    
    /**
     * Milestone headings, indexed like the other level tables; an operation absent here, or a
     * chain longer than its array, throws.
     */
    private String getMileStoneLevelKey(int level, String operation) throws Exception{
    	HashMap map = new HashMap();
    	map.put("ADD_milestoneComment", new String[]{"sdp.project.history.milestonecommentadded0", "sdp.project.history.milestonecommentadded1", "sdp.project.history.milestonecommentadded2"});
    	map.put("UPDATE_milestoneComment", new String[]{"sdp.project.history.milestonecommentupdated0", "sdp.project.history.milestonecommentupdated1", "sdp.project.history.milestonecommentupdated2"});
    	map.put("DELETE_milestoneComment", new String[]{"sdp.project.history.milestonecommentdelete0", "sdp.project.history.milestonecommentdelete1", "sdp.project.history.milestonecommentdelete2"});
    	map.put("ADD_milestoneCommentReply", new String[]{"sdp.project.history.milestonecommentreplyadded0", "sdp.project.history.milestonecommentreplyadded1", "sdp.project.history.milestonecommentreplyadded2"});
    	map.put("UPDATE_milestoneCommentReply", new String[]{"sdp.project.history.milestonecommentreplyupdated0", "sdp.project.history.milestonecommentreplyupdated1", "sdp.project.history.milestonecommentreplyupdated2"});
    	map.put("DELETE_milestoneCommentReply", new String[]{"sdp.project.history.milestonecommentreplydelete0", "sdp.project.history.milestonecommentreplydelete1", "sdp.project.history.milestonecommentreplydelete2"});
    	map.put("ADD_milestone", new String[]{"sdp.project.history.milestoneadded0", "sdp.project.history.milestoneadded1"});
    	map.put("UPDATE_milestone", new String[]{"sdp.project.history.milestoneupdated0", "sdp.project.history.milestoneupdated1", "sdp.project.history.milestoneupdated2"});
    	map.put("DELETE_milestone", new String[]{"sdp.project.history.milestonedelete0", "sdp.project.history.milestonedelete1"});
    	map.put("ADD_MileStoneAttachment", new String[]{"sdp.project.history.milestoneattachmentadded0", "sdp.project.history.milestoneattachmentadded1", "sdp.project.history.milestoneattachmentadded2"});
    	map.put("DELETE_MileStoneAttachment", new String[]{"sdp.project.history.milestoneattachmentdeleted0", "sdp.project.history.milestoneattachmentdeleted1", "sdp.project.history.milestoneattachmentdeleted2"});
    	map.put("UPDATE_assignmilestone", new String[]{"sdp.project.history.assignmilestone0", "sdp.project.history.assignmilestone1","sdp.project.history.assignmilestone2"});
		map.put("UPDATE_pickupmilestone", new String[]{"sdp.project.history.pickupmilestone0", "sdp.project.history.pickupmilestone1","sdp.project.history.pickupmilestone2"});
		map.put("UPDATE_unassignmilestone", new String[]{"sdp.project.history.unassignmilestone0", "sdp.project.history.unassignmilestone1","sdp.project.history.unassignmilestone2"});

    	String[] levelKeysArray = (String[]) (String[]) map.get(operation);
    	return levelKeysArray[level];
    }
    
    /**
     * Project headings: most operations have two keys, index 0 on the project page and index 1
     * from recent updates, where the project title joins the chain; ADD_project and DELETE_project
     * have a single key.
     */
    private String getProjectLevelKey(int level, String operation) throws Exception{
    	HashMap map = new HashMap();
    	map.put("ADD_projectComment", new String[]{"sdp.project.history.projectcommentadded0", "sdp.project.history.projectcommentadded1"});
    	map.put("UPDATE_projectComment", new String[]{"sdp.project.history.projectcommentupdated0", "sdp.project.history.projectcommentupdated1"});
    	map.put("DELETE_projectComment", new String[]{"sdp.project.history.projectcommentdelete0", "sdp.project.history.projectcommentdelete1"});
    	map.put("ADD_projectCommentReply", new String[]{"sdp.project.history.projectcommentreplyadded0", "sdp.project.history.projectcommentreplyadded1"});
    	map.put("UPDATE_projectCommentReply", new String[]{"sdp.project.history.projectcommentreplyupdated0", "sdp.project.history.projectcommentreplyupdated1"});
    	map.put("DELETE_projectCommentReply", new String[]{"sdp.project.history.projectcommentreplydelete0", "sdp.project.history.projectcommentreplydelete1"});
    	map.put("ADD_project", new String[]{"sdp.project.history.projectadded0"});
    	map.put("UPDATE_project", new String[]{"sdp.project.history.projectupdated0", "sdp.project.history.projectupdated1"});
    	map.put("DELETE_project", new String[]{"sdp.project.history.projectdelete0"});
    	map.put("ADD_ProjectAttachment", new String[]{"sdp.project.history.projectattachmentadded0", "sdp.project.history.projectattachmentadded1"});
    	map.put("DELETE_ProjectAttachment", new String[]{"sdp.project.history.projectattachmentdeleted0", "sdp.project.history.projectattachmentdeleted1"});
    	map.put("ADD_projectMember", new String[]{"sdp.project.history.projectmemberadded0", "sdp.project.history.projectmemberadded1"});
    	map.put("UPDATE_projectMember", new String[]{"sdp.project.history.projectmemberupdated0", "sdp.project.history.projectmemberupdated1"});
    	map.put("DELETE_projectMember", new String[]{"sdp.project.history.projectmemberdeleted0", "sdp.project.history.projectmemberdeleted1"});
    	map.put("ADD_parentChangeAssociation", new String[]{"sdp.project.history.parentchangeassociated0", "sdp.project.history.parentchangeassociated1"});
    	map.put("DELETE_parentChangeAssociation", new String[]{"sdp.project.history.parentchangedissociated0", "sdp.project.history.parentchangedissociated1"});
    	map.put("ADD_parentProjectAssociation", new String[]{"sdp.project.history.childchangeassociated0", "sdp.project.history.childchangeassociated1"});
    	map.put("DELETE_parentProjectAssociation", new String[]{"sdp.project.history.childchangedissociated0", "sdp.project.history.childchangedissociated1"});
    	map.put("ADD_requestAssociation", new String[]{"sdp.project.history.requestassociated0", "sdp.project.history.requestassociated1"});
    	map.put("DELETE_requestAssociation", new String[]{"sdp.project.history.requestdisassociated0", "sdp.project.history.requestdisassociated1"});
    	map.put("TRIGGER_projectcustomaction", new String[]{"sdp.project.history.customtrigger0", "sdp.project.history.customtrigger1"});
    	map.put("RESULT_projectcustomaction", new String[]{"sdp.project.history.customtrigger.result0", "sdp.project.history.customtrigger.result1"});
		map.put("release_project_association_add", new String[] { "sdp.project.history.releaseassociated", "sdp.project.history.releaseassociated.detailed" });
		map.put("release_project_association_delete", new String[] { "sdp.project.history.releasedisassociated", "sdp.project.history.releasedisassociated.detailed" });
    	String[] levelKeysArray = (String[]) (String[]) map.get(operation);
    	return levelKeysArray[level];
    }
    
    /**
     * Worklog column labels. The cost-split, contract and additional-cost entries exist only when
     * ServiceDeskUtil.isMSPLicense returns true, so elsewhere those columns fall back to their raw
     * names in getHistoryAttributeI18N.
     */
    private String getWorklogAttributeToKey(Object attribute) throws Exception {
		String attribute1 = attribute + "";
		HashMap map = new HashMap();
		map.put("Chargeid", "sdp.common.worklogattribute.chargeid");
		map.put("Createdtime", "sdp.common.worklogattribute.createdtime");
		map.put("Technicianid", "sdp.project.taskattribute.ownerid");
		map.put("Timespent", "sdp.project.projectworklogattribute.timespent");
		map.put("Tech_charge", "sdp.common.worklogattribute.tech_charge");
		map.put("Description", "sdp.common.worklogattribute.description");
		map.put("Other_charge", "sdp.common.worklogattribute.other_charge");
		map.put("Total_charge", "sdp.common.worklogattribute.total_charge");
		map.put("Ts_endtime", "sdp.admin.operatinghours.workingtime.endtime");
		map.put("Ts_starttime", "sdp.admin.operatinghours.workingtime.starttime");
		map.put("Inc_nonOperationalHours", "sdp.request.details.worklog.includenonoperatinalhours");
		map.put("Inc_nonoper_hours", "sdp.request.details.worklog.includenonoperatinalhours");
		map.put("Worklogtypeid", "sdp.requests.common.worklogtype");

		
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPLicense())
		{
			map.put("NonBillable", "sdp.common.worklogattribute.nonbillable");
			map.put("OperationalHours","sdp.common.worklogattribute.operationalhours");
			map.put("NonOperationalHours","sdp.common.worklogattribute.nonoperationalhours");
			map.put("WeekendHours","sdp.common.worklogattribute.weekendhours");
			map.put("HolidayHours","sdp.common.worklogattribute.holidayhours");
			// contract
			map.put("ContractId", "msp.contract.name");
			
			map.put("OperationalMinutes", "sdp.common.worklogattribute.operationalminutes");
			map.put("NonOperationalMinutes","sdp.common.worklogattribute.nonoperationalminutes");
			map.put("WeekendMinutes","sdp.common.worklogattribute.weekendminutes");
			map.put("HolidayMinutes","sdp.common.worklogattribute.holidayminutes");

			map.put("Additional Cost Descritpion", "sdp.msp.request.worklog.additionalcostdesc");
			map.put("Additional Cost Quantity", "sdp.msp.request.worklog.additionalcostquan");
			map.put("Additional Cost Price", "sdp.msp.request.worklog.additionalcostpri");
			

			map.put("Operationalhours","sdp.common.worklogattribute.operationalhours");
			map.put("NonOperationalhours","sdp.common.worklogattribute.nonoperationalhours");
			map.put("Weekendhours","sdp.common.worklogattribute.weekendhours");
			map.put("Holidayhours","sdp.common.worklogattribute.holidayhours");
			
			//contract
			map.put("Contractid","msp.contract.name");
			map.put("Operationalenable", "sdp.msp.worklog.enable.operationalhrs");
			map.put("Nonoperationalenable", "sdp.msp.worklog.enable.nonoperationalhrs");
			map.put("Weekendenable", "sdp.msp.worklog.enable.weekendhrs");
			map.put("Holidayenable", "sdp.msp.worklog.enable.holidayhrs");
			map.put("Quantity","sdp.purchase.addNew.itemLI.quantity");
			map.put("Price","msp.admin.topup.price");
		}
		
		return (String) map.get(attribute);
	}
    
    
    /**
     * Milestone column labels, keyed by the column names stored in the diff rows; an unmatched
     * name returns null.
     */
    private String getMileStoneAttributeToKey(Object attribute) throws Exception{
    	HashMap map = new HashMap();
    	map.put("Milestoneid", "sdp.project.milestoneattribute.milestoneid");
    	map.put("Estimatedhours", "sdp.project.milestoneattribute.estimatedhours");
    	map.put("Actualtaskhours", "sdp.project.milestoneattribute.actualtaskhours");
    	map.put("Duration", "sdp.project.milestoneattribute.duration");
    	map.put("Milestoneindex", "sdp.project.milestoneattribute.milestoneindex");
    	map.put("Ownerid", "sdp.project.milestoneattribute.ownerid");
    	map.put("Priorityid", "sdp.project.milestoneattribute.priorityid");
    	map.put("Projectedend", "sdp.project.projectattribute.projectedend");
    	map.put("Statusid", "sdp.project.milestoneattribute.statusid");
    	map.put("Actualstarttime", "sdp.project.milestoneattribute.actualstarttime");
    	map.put("Title", "sdp.project.milestoneattribute.title");
    	map.put("Scheduledstarttime", "sdp.project.milestoneattribute.scheduledstarttime");
    	map.put("Scheduledendtime", "sdp.project.milestoneattribute.scheduledendtime");
    	map.put("Actualendtime", "sdp.project.milestoneattribute.actualendtime");
    	map.put("Per_of_completion", "sdp.project.milestoneattribute.per_of_completion");
    	map.put("Description", "sdp.project.milestoneattribute.description");
    	map.put("Comments", "sdp.project.projectattribute.comment");
    	map.put("FileName", "sdp.project.historyattribute.attachmentname");
    	return (String) map.get(attribute);
    } 
    
    /**
     * Project column labels, also used for any operation whose entity is not task, milestone or
     * worklog, such as associations and project members.
     */
    private String getProjectAttributeToKey(Object attribute) throws Exception{
    	HashMap map = new HashMap();
    	map.put("Projectid", "sdp.project.milestoneattribute.projectid");
        map.put("TaskID", "sdp.task.taskid");	
    	map.put("Projectcode", "sdp.project.projectattribute.projectcode");
    	map.put("Title", "sdp.project.projectattribute.title");
    	map.put("Description", "sdp.project.projectattribute.description");
    	map.put("Ownerid", "sdp.project.projectattribute.ownerid");
    	map.put("Scheduledstarttime", "sdp.project.projectattribute.scheduledstarttime");
    	map.put("Scheduledendtime", "sdp.project.projectattribute.scheduledendtime");
    	map.put("Actualstarttime", "sdp.project.projectattribute.actualstarttime");
    	map.put("Actualendtime", "sdp.project.projectattribute.actualendtime");
    	map.put("Projectedend", "sdp.project.projectattribute.projectedend");
    	map.put("Statusid", "sdp.project.projectattribute.statusid");
    	map.put("Priorityid", "sdp.project.projectattribute.priorityid");
    	map.put("Projecttypeid", "sdp.project.projectattribute.projecttypeid");
    	map.put("Estimatedhours", "sdp.project.projectattribute.estimatedhours");
    	map.put("Actualtaskhours", "sdp.project.projectattribute.actualtaskhours");
    	map.put("Inc_emp_cost", "sdp.project.projectattribute.inc_emp_cost"); 	
    	map.put("Basecost_perhour", "sdp.project.projectattribute.basecost_perhour");
    	map.put("Estimatedcost", "sdp.project.projectattribute.estimatedcost");
    	map.put("Tot_taskhours_cost", "sdp.project.projectattribute.actualcost");
    	map.put("Comments", "sdp.project.projectattribute.comment");
    	map.put("FileName", "sdp.project.historyattribute.attachmentname");
    	map.put("Userid", "sdp.purchase.printview.name");
    	map.put("Roleid", "sdp.admin.role");
    	map.put("Isactive", "sdp.project.projectmembersattribute.userstatus");
    	map.put("SiteID", "sdp.requests.common.site");
    	map.put("Changeid", "sdp.change.changeId");
    	map.put("Releaseid", "common.release.id");
    	map.put("AssocChangeTitle", "sdp.reports.tasks.changetitle");	
    	map.put("ReleaseTitle", "sdp.common.title");
    	map.put("WORKORDERID", "sdp.requests.common.requestid");
    	map.put("AssocRequestTitle", "sdp.leftpanel.quickcreate.requesttitle");
		map.put("DepartmentId","sdp.project.projectattribute.department");
		map.put("Requestedby", "sdp.project.projectattribute.requestedby");
    	return (String) map.get(attribute);
    }
    

    /**
     * One name lookup per distinct owner id; each id must be a Long or the cast throws
     * ClassCastException.
     */
    private HashMap getUsersMap(ArrayList userList) throws Exception{
    	HashMap userMap = new HashMap();
    	for(int i=0; i<userList.size(); i++){
    		userMap.put(userList.get(i), ServiceDeskUtil.getInstance().getUserName((Long)userList.get(i)));
    	}
    	return userMap;
    }

	/**
	 * Builds a derived operation name: assign becomes pickup when the owner is the current user,
	 * mark becomes markown when the marked technician is, and the entity is appended. Assigning to
	 * oneself on milestonetask gives pickupmilestonetask, the tail of UPDATE_pickupmilestonetask
	 * in getTaskLevelKey; any other operation yields just the entity.
	 */
	public String getConvenienceOperationName(String operation, String owner, String markedTechnician, String entity) {
		String operationName = "";
		String userId = null;
		try {
			// If the user id cannot be read, userId stays null, the comparisons are false and the
			// plain assign or mark form is kept; a null owner or markedTechnician throws instead.
			userId = ServiceDeskUtil.getInstance().getUserId().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ("assign".equals(operation)) {
			operationName = (owner.equals(userId)) ? "pickup" : "assign";
		} else if ("mark".equals(operation)) {
			operationName = (markedTechnician.equals(userId)) ? "markown" : "mark";
		}
		operationName += entity;
		return operationName;
	}

	/**
	 * Replaces the diff's plain field string with an object holding the raw name and a localized
	 * display name; entityName is read as an operation to choose the key table. The null bundle
	 * makes the lookup inside getHistoryAttributeI18N throw and be swallowed, so it returns the
	 * key or field name, which SDPAPIUtil.getI18NString then resolves.
	 */
	public JSONObject convertHistoryDiffFieldNames(JSONObject historyJson, String entityName) throws Exception {

		String fieldValue = historyJson.get("field").toString();
		String i18nKey = getHistoryAttributeI18N(entityName, fieldValue, null, null);
		JSONObject fieldObj = new JSONObject();
		fieldObj.put("name", fieldValue);
		fieldObj.put("display_name", SDPAPIUtil.getI18NString(i18nKey));
		historyJson.put("field", fieldObj);
		return historyJson;
	}

	/**
	 * Columns whose values hold user ids, whose numeric values iterateHistoryDiffRows replaces
	 * with display names. Matching is exact, so OwnerID and Ownerid are both listed.
	 */
	public Boolean isUserField(String columnName) {
		String[] fields = { "Ownerid", "Requestedby", "Marked Technician", "OwnerID", "Technicianid",
				"Userid" };
		return Arrays.asList(fields).contains(columnName);
	}

	/**
	 * Membership test against a fixed list of seventeen entity names; matching is exact and
	 * case-sensitive.
	 */
	public Boolean isProjectEntity(String entity) {
		String[] projectEntities = { "generaltask", "generaltaskworklog", "project", "projecttask",
				"projecttaskworklog", "milestone", "milestonetask", "milestonetaskworklog", "requestworklog",
				"requesttask", "requesttaskworklog", "problemworklog", "problemtask", "problemtaskworklog",
				"changeworklog", "changetask", "changetaskworklog" };
		return Arrays.asList(projectEntities).contains(entity);
	}
}
