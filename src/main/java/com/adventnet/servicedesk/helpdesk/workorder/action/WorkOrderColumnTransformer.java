/*
 * Turns request (work order) rows into the HTML for a list view's headers and cells: icons,
 * tooltips, links and due-time text. checkIfColumnRendererable decides whether a column is shown.
 * Before deciding, it reloads the approval-status and UDF alias maps and caches the user type.
 * renderHeader collects the WOIDs of every listed row, once per HTTP request under the "ACC_IDS"
 * attribute, and bulk-loads per-column data into instance maps. renderCell later looks up the
 * row's WOID in those maps. The header for TASKS, DEPENDENCY, TITLE, HASLINKEDREQUEST or status
 * must therefore be rendered before its cells. The SLA and status cells build their due and
 * overdue text through getDueByTime, constructTimeDiff, isNearByDueByTime and getOverDueMessage.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Each instance carries per-list state: the maps filled while headers render are read back while
 * cells render, so one instance serves one listing.
 */
public class WorkOrderColumnTransformer extends SDDefaultTransformer {

	
    private static Logger logger = Logger.getLogger(WorkOrderColumnTransformer.class.getName());
    /**
     * Maps a UDF column alias to its display name. init fills it, the header uses it as the column
     * title, and checkIfColumnRendererable hides UDF columns whose alias is absent.
     */
    private HashMap udfAliases; 
    /**
     * Maps an approval status id to its status name. init fills it and the APPR_STATUSID cell
     * reads it to choose the tooltip text.
     */
    private HashMap apprStMap;
    /**
     * Set by initCellRendering and compared case-insensitively with "technician" and "Requester"
     * to gate icons and columns.
     */
    private String userType = null;
    /**
     * Collects the WOID of each Title cell whose row has IS_CATALOG_TEMPLATE true. It only grows
     * here, and every Title cell republishes it as the "serviceReqIds" request attribute.
     */
    private ArrayList<Long> serviceReqIds = new ArrayList<Long>();
    /**
     * WOIDs of the listed rows in table order, either rebuilt from the table model or reused from
     * the "ACC_IDS" request attribute.
     */
    private ArrayList requestIds = new ArrayList(); 
    /**
     * WOID to a Long[] of task counts, indexed by the TASKS cell as 0 pending, 1 closed, 2 pending
     * for owner and 3 closed for owner.
     */
    private HashMap requestIdHash = new HashMap(); 
    /**
     * WOID to a Boolean that is true when the request still has pending dependencies. Only WOIDs
     * present as keys get a dependency icon.
     */
    private HashMap depRequestHash = new HashMap(); 
    /**
     * WOID to its description text, placed in the Title cell tooltip. A missing entry shows as an
     * empty description.
     */
    private HashMap<Long,String> requestDescHash = new HashMap<Long,String>();
    /**
     * WOID to a map whose "link_comments" entry is appended to the linked-to tooltip in the
     * HASLINKEDREQUEST cell.
     */
    private HashMap<Long,HashMap> linkCommentsHash = new HashMap<Long,HashMap>();
    /**
     * WOID to the on-hold schedule JSON. The status cell needs its SCHEDULEDTIMEINFORMAT,
     * CHANGESTATUSID and USERID keys all non-null to show the schedule icon.
     */
    private HashMap<Long,JSONObject> onHoldSchedulerHash = new HashMap<Long,JSONObject>();
    private static XSSEncoder xssEncoder = XSSEncoder.getInstance();
    
    
    
    /**
     * Ignores the context and always sets the inherited theme directory to "/themes/sd".
     */
    public void setThemeDir(TransformerContext tableContext) throws Exception {
	themeDir = "/" + "themes" + "/" + "sd";
    }    

    
	/**
	 * Reloads both lookup maps on every call. If either load throws, the exception is logged at
	 * INFO and any field not yet assigned keeps its previous value, which is null before the first
	 * successful load.
	 */
	private synchronized void init(){
		try {
			apprStMap = ApprovalUtil.getApprStatusMap();
			udfAliases = WorkOrderUtil.getInstance().getUDFAliasesMap(false);
		} catch (Exception udfexp) {
			logger.log(Level.INFO,
					"Exception occured while getting an instance of workorderutil"+udfexp);
		}
	}
    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
	super.initCellRendering(context);
	// Caches the user type once per rendering pass; renderCell and checkIfColumnRendererable both
	// read it.
	userType = HdServiceDeskUtil.getInstance().getUserType();
    }
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        	// set the display name from property or associatedproperty.
	try {
	    String propName = tableContext.getPropertyName();
	    HttpServletRequest request = tableContext.getViewContext().getRequest();
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    
	    // Some columns have no property name, so the COLUMNALIAS from the column configuration is
	    // used as the key for all the checks below.
	    if (propName == null) {
		propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
	    }
	    String dispName = tableContext.getDisplayName();
	    // For UDF columns the title comes from the alias map and is HTML-encoded. An unknown alias
	    // leaves the existing display name in place.
	    if (propName.indexOf("UDF") >= 0) {
		dispName = (String) udfAliases.get((propName));
		if (dispName != null) {
		    ((DefaultTransformerContext) tableContext).setDisplayName(xssEncoder.encodeHTML(dispName));
		}
	    } else {
	    	// For other columns the display name is treated as a resource key. A missing key is
	    	// logged at FINE and the raw name stays as the title.
	    	try {
	    		((DefaultTransformerContext) tableContext).setDisplayName(bnd.getString(dispName));
	    	}catch(Exception ex) {
	    		logger.log(Level.FINE, "Error !!!. Table header value not found for key - "+dispName);
	    	}
	    }
	    // The title is copied into VALUE first, so the column-specific branches below can
	    // overwrite it with an icon.
	    tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
	    
	    // Icon-only columns get a 16-pixel spacer image in place of a text header.
	    if("SHOWNOTESTOTECH".equals(propName) || "NOTIFICATIONSTATUS".equals(propName) || "EditWorkOrder".equals(propName) || "APPR_STATUSID".equals(propName)){
	    	tableContext.getRenderedAttributes().put("VALUE","<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\" alt=\"spacer\">");
	    }
	    // These columns need data for every listed row at once, so the row ids are gathered here.
	    if("TASKS".equals(propName) || "TITLE".equalsIgnoreCase(propName) || "HASLINKEDREQUEST".equalsIgnoreCase(propName)|| "Status".equalsIgnoreCase(propName) || "STATUSNAME".equalsIgnoreCase(propName)||"DEPENDENCY".equals(propName)){
	    	
	    	if("TASKS".equals(propName)) {
	    		tableContext.getRenderedAttributes().put("VALUE","<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\" alt=\"spacer\">");
	    	}
	    	// The view model is cast to the table model implementation. A failed cast lands in the
	    	// outer catch, which only logs.
	    	CVTableModelImpl tableImpl = (CVTableModelImpl)((TableViewModel) tableContext.getViewContext().getViewModel()).getTableModel();
	    
	    	logger.log(Level.FINE, "View model : {0}", tableImpl);
	    	int rowCount = tableImpl.getRowCount();
	    	int colCount = tableImpl.getColumnCount();
	    	// Collect the request ids of the listed rows once per request
	    	if(request.getAttribute("ACC_IDS")==null) {
	    	requestIds = new ArrayList();
	    	// Column index 4 is used when no column is named WOID; otherwise the loop below
	    	// overrides it with the first match.
	    	int woidPosition = 4;
	    	Object obj1 = null;
	    	for(int i=0; i<colCount; i++){
	    		String colName = tableImpl.getColumnName(i);
	    		if("WOID".equals(colName)){
	    			woidPosition = i;
	    			break;
	    		}
	    	}
	    	logger.log(Level.FINE, "Row count is : {0}", rowCount);
	    	
	    	if(rowCount > 0) {
	    		for(int i=0;i<rowCount;i++){
	    			tableImpl.getRow(i);
	    			obj1 = (Object)tableImpl.getValueAt(i,woidPosition);
	    			logger.log(Level.FINE, " workorder at row  {0} is {1}", new Object[]{i, obj1});
	    			requestIds.add(obj1);
	    		}
	    	}
	    	// Stored even when empty, so later headers in the same request take the else branch
	    	// and reuse this list.
	    	request.setAttribute("ACC_IDS", requestIds);
	    	}else {
	    		requestIds = (ArrayList)request.getAttribute("ACC_IDS");
	    	}
	    	// With zero rows nothing is fetched, and the maps keep whatever they held before.
	    	if(rowCount >0 ){
	    		if("TASKS".equals(propName)){
	    			// Each column loads only its own map: TASKS loads task counts, DEPENDENCY
	    			// loads dependency flags, TITLE loads descriptions, HASLINKEDREQUEST loads
	    			// link comments, and Status or STATUSNAME loads on-hold schedules.
	    			requestIdHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIds);
	    		}
	    		else if("DEPENDENCY".equals(propName)){
	    			depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIds);
	    		} 
	    		else if("TITLE".equalsIgnoreCase(propName)){
	    			requestDescHash = getDescriptionForRequestIDs(requestIds);
	    			
	    		}
				else if("HASLINKEDREQUEST".equalsIgnoreCase(propName)){
					linkCommentsHash = WorkOrderUtil
						.getInstance().getLinkCommentsForListView(requestIds);

				}else if(propName.equalsIgnoreCase("Status") || propName.equalsIgnoreCase("STATUSNAME")){
					onHoldSchedulerHash = WorkOrderUtil.getInstance().getOnHoldSchedule(requestIds);
	    		}
	    	}
	    }
	    
	    // Runs after the bulk load, replacing the header text with a spacer image that carries the
	    // associatedlink-search class.
	    if("HASLINKEDREQUEST".equalsIgnoreCase(propName)){
			tableContext.getRenderedAttributes()
					.put("VALUE",
							"<img src=\"/images/spacer.gif\" class=\"associatedlink-search\" width=\"16\" height=\"1\">");

		}
	    // Appends the HTML-encoded default currency to the header text; a header "Cost" with
	    // currency EUR becomes "Cost (EUR)".
	    if("TOTAL_COST".equalsIgnoreCase(propName)){
	    	String displayStr=tableContext.getRenderedAttributes().get("VALUE")+" ("+XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getDefaultCurrency())+")";
			tableContext.getRenderedAttributes().put("VALUE", displayStr);
	    }
	} catch (Exception ex) {
	    logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
	}

    }

    
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {

	HttpServletRequest request = (HttpServletRequest) tableContext.getViewContext().getRequest();
	HashMap columnProperties = tableContext.getRenderedAttributes();
	String propName = tableContext.getPropertyName();
	SDResourceBundle bnd = new SDResourceBundle(request);
	String apprTitle = "";
	// Holds the viewName state parameter, or "notrash" when it is absent. Any branch that compares
	// it with "TRASH" treats the row as read-only and drops links and edit controls.
	String trashCheck="notrash";
	if(tableContext.getViewContext().getStateParameter("viewName")!=null){
		trashCheck = (String) tableContext.getViewContext().getStateParameter("viewName").toString();
	}
	boolean isUnknownRequestView = false;
	// The UNAPPROVED view is rendered read-only like trash, but is flagged separately so the Title
	// cell skips the delete-history lookup.
	if("UNAPPROVED".equals(trashCheck)){
		isUnknownRequestView = true;
		trashCheck = "TRASH";
	}
	if (propName == null) {
	    propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
	}
	
	logger.log(Level.FINE,"renderCell >>> propName is "+propName);
		
	if("APPR_STATUSID".equals(propName)) {
		Long apprStatusId = (Long) tableContext.getAssociatedPropertyValue("APPR_STATUSID");//APPROVALSTATUSID
		// A null or non-positive status id renders a non-breaking space and no icon.
		if(apprStatusId!=null && apprStatusId > 0L) {
			String appmsg = (String)apprStMap.get(apprStatusId);
			// Known status names are swapped for localized help text. Pending clarification is
			// matched by its id constant rather than by name, and any other name is used as it is.
			if("Pending Approval".equalsIgnoreCase(appmsg)) {
				appmsg = bnd.getString("sdp.request.listview.help.pending");
			} else if(MultiLevelApprovalUtil.pending_clarification.equals(apprStatusId)){
				appmsg = bnd.getString("sdp.request.listview.help.pendingclarification");
			}else if("Approved".equalsIgnoreCase(appmsg)) {
				appmsg = bnd.getString("sdp.request.listview.help.approved");
			} else if("Denied".equalsIgnoreCase(appmsg)) {
				appmsg = bnd.getString("sdp.request.listview.help.rejected");
			}
			// A status id missing from the map gives no title attribute, only the bare icon.
			if(appmsg!=null) {
				apprTitle = "title='"+appmsg+"'";
			}
			// The base rendering runs first so its attributes are set, and then VALUE is replaced
			// with the status-class icon.
			super.renderCell(tableContext);
			columnProperties.put("VALUE", "<img class='APPR_"+apprStatusId+"' src='/images/spacer.gif' rel='uitooltip' "+apprTitle+">");
	
		} else {
			columnProperties.put("VALUE", "&nbsp;");
		}
	} 
	else if ("NOTIFICATIONSTATUS".equals(propName)){
		String hasReply = (String) tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
		// Only the value "TECH_REPLY" gets the conversation icon; null or any other value gets the
		// no-conversation icon.
		if (hasReply != null && hasReply.equals("TECH_REPLY")) {
			super.renderCell(tableContext);
			String convTitle = bnd.getString("sdp.requests.listview.notifications.viewconv.title");
			// Quotes in the localized text are escaped because the text goes into a single-quoted
			// title attribute. Double quotes become &quot; and single quotes become &rsquo;.
			convTitle = convTitle.replaceAll("\"", "&quot;");
			convTitle = convTitle.replaceAll("'", "&rsquo;");
			columnProperties.put("LINK_ATTR", "title='"+convTitle+"' rel='uitooltip' class='tc-out-conv'");
			columnProperties.put("VALUE", "");
		}else{
			String noReplyIconTitle = bnd.getString("sdp.requests.listview.notifications.noconv.title");
			noReplyIconTitle = noReplyIconTitle.replaceAll("\"", "&quot;");
			noReplyIconTitle = noReplyIconTitle.replaceAll("'", "&rsquo;");
			columnProperties.put("LINK_ATTR", "title='"+noReplyIconTitle+"' rel='uitooltip' class='tc-out-noconv'");
			columnProperties.put("VALUE", "");
		}	
	}
	else if ("TASKS".equalsIgnoreCase(propName)) {
	    Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
	    // The task counts come from the map loaded while the header rendered. A WOID without an
	    // entry falls to the no-task branch.
	    Long[] tasks = (Long[])requestIdHash.get(woId);
	    if(tasks != null){
	    	String title = "";
	    	Long pending,closed,pendingOwner,closedOwner,total;
	    	pending = tasks[0];
	    	closed = tasks[1];
	    	// Builds the tooltip one line per non-zero count. Counts of 2 pending and 3 closed
	    	// give lines for total 5, pending 2 and completed 3, with no owner lines.
	    	total = pending+closed;
	    	
	    	
	    	
	    	if(total >0){
	    		title = title + bnd.getString("sdp.request.listview.tasks.total", new Object[]{total})+"<br>";
	    	}
	    	
	    	if(pending >0){
	    		title = title + bnd.getString("sdp.request.listview.tasks.pending", new Object[]{pending})+"<br>";
	    	}
	    	if(closed >0)
	    	{
	    		title = title + bnd.getString("sdp.request.listview.tasks.completed", new Object[]{closed})+"<br>";
	    	}
	    	pendingOwner = tasks[2];
	    	if(pendingOwner >0){
	    		title = title + bnd.getString("sdp.request.listview.tasks.pendingowner", new Object[]{pendingOwner})+"<br>";
	    	}
	    	closedOwner = tasks[3];
	    	if(closedOwner >0){
	    		title = title + bnd.getString("sdp.request.listview.tasks.completedowner", new Object[]{closedOwner});
	    	}	
	    	logger.log(Level.FINE,"Pending : {0}, Completed : {1}, Pending owner : {2}, Completed Owner : {3}", new Object[]{pending, closed, pendingOwner, closedOwner});
	    	logger.log(Level.FINE,"Tool tip is : {0}", title);
	    	// Icon priority is pending-for-owner, then pending, then completed. Counts {0,4,0,0}
	    	// give tc-task-c, and {2,1,1,0} give tc-task-p-t.
	    	String iconClass = "tc-task";
	    	if(pendingOwner >0 ){
	    		iconClass = "tc-task-p-t";
	    	} else if(pending >0){
	    		iconClass = "tc-task-p";
	    	}else{
	    		iconClass = "tc-task-c";
	    	}
	    	// Trash and unapproved rows keep the base-rendered value with no task link.
	    	if(!trashCheck.equals("TRASH")){
	    		int height = 450;
	    		// The task dialog is 450 pixels tall, or 350 when the request has exactly one
	    		// task.
	    		if (total == 1L) {
	    			height = 350;
	    		}
	    		columnProperties.put("VALUE", "");
		    	columnProperties.put("LINK", "javascript:void(0)");
		    	columnProperties.put("LINK_ATTR", "title ='"+title+"' rel='uitooltip' class='"+iconClass+"' onclick='javascript:showURLInDialog(\"/TasksForRequest.do?requestId="+tableContext.getAssociatedPropertyValue("WOID").toString()+"\",\"title="+bnd.getString("sdp.request.listview.tasklist")+",closeButton=yes,position=absmiddle,width=750,height="+height+"\")'");
	    	}
	    }else{
	    	
	    	String title = bnd.getString("sdp.request.listview.tasks.notask");
	    	// Without tasks, normal views show an empty task icon with the no-task tooltip, while
	    	// trash shows an empty span.
	    	if(!trashCheck.equals("TRASH")){
	    		columnProperties.put("VALUE", "<span title ='"+title+"' rel='uitooltip' class='tc-task'></span>");
	    		
	    	}
	    	else{
		    	columnProperties.put("VALUE", "<span ></span>");

	    		
	    	}
	    }	    		            	            	    	
	}
	else if ("DEPENDENCY".equalsIgnoreCase(propName)) {
		Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
		String title = "";
		// A row gets the dependency icon and map link only when its WOID is in the dependency map
		// and the view is not trash. Otherwise it shows the "no dependents" placeholder, or an
		// empty span in trash.
		if(depRequestHash.containsKey(woId) && !trashCheck.equals("TRASH")){
			String iconClass = "dependency-completed";
			title = bnd.getString("sdp.requests.listview.dependency.completed");
			// A true flag means some dependent requests are still pending, so the pending icon and
			// tooltip replace the completed ones.
			Boolean hasPendingDepRequests = ((Boolean)depRequestHash.get(woId)).booleanValue();
			if(hasPendingDepRequests){
				iconClass = "dependency-pending";
				title = bnd.getString("sdp.requests.listview.dependency.pending");
			}
			columnProperties.put("VALUE", "<span rel='uitooltip' title ='"+title+"' class='"+iconClass+"'></span>");
			columnProperties.put("LINK", "javascript:NewWindow('/RequestDependencies.do?SubmitAction=getMap&Module=request&EntityId="+tableContext.getAssociatedPropertyValue("WOID").toString()+"','RequestDependencies', '1300', '600','yes','center')");
		}
		else{
			title = bnd.getString("sdp.requests.listview.dependency.nodependents");
			if(!trashCheck.equals("TRASH")){
				columnProperties.put("VALUE", "<span rel='uitooltip' title ='"+title+"' class='reqdependency opac5'></span>");
	    	}
	    	else{
		    	columnProperties.put("VALUE", "<span></span>");
	    	}
		}
	}
	else if ("SHOWNOTESTOTECH".equals(propName)) {
		
		Boolean hasNotes = (Boolean) tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");
		String addNotesTitle = bnd.getString("sdp.requests.note.viewaddnote");
		// Trash rows and archived views get a fixed "View Notes " title instead of the localized
		// view-or-add title.
		if(trashCheck.equals("TRASH") || "true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))) {
			addNotesTitle = "View Notes ";
		}
		addNotesTitle = addNotesTitle.replaceAll("\"", "&quot;");
		addNotesTitle = addNotesTitle.replaceAll("'", "&rsquo;");
		String isNotesEditable = "yes";
		if(trashCheck.equals("TRASH")){
			isNotesEditable = "no";
		}
		// Both branches open the same notes dialog. They differ only in the icon class, which
		// marks whether the request has notes.
		if (hasNotes) {			
			super.renderCell(tableContext);
			columnProperties.put("VALUE", "");            
			columnProperties.put("LINK", "javascript:showConversationInDialog('/common/ViewConversationsFromList.jsp?mode=view&module=requests&id="+tableContext.getAssociatedPropertyValue("WOID").toString()+"&view=notes','width=350px')");
			columnProperties.put("LINK_ATTR", "title ='"+addNotesTitle+"'  rel='uitooltip' class='tc-notes'");
		} else {
			super.renderCell(tableContext);
			columnProperties.put("VALUE", "");
			columnProperties.put("LINK", "javascript:showConversationInDialog('/common/ViewConversationsFromList.jsp?mode=view&module=requests&id="+tableContext.getAssociatedPropertyValue("WOID").toString()+"&view=notes','width=350px')");
			columnProperties.put("LINK_ATTR", "title ='"+addNotesTitle+"'  rel='uitooltip' class='tc-nonotes'");
									
		}

	}	
	else if(propName.indexOf("UDF_DOUBLE") >= 0){
		// Decimal UDF values are formatted by the global number settings. A null value skips the
		// base rendering, so this branch sets no VALUE.
		Double value = (Double)tableContext.getAssociatedPropertyValue(propName);
		if(value != null){
			super.renderCell(tableContext);						
			String data = CommonUtil.getDoubleAsStringBasedOnGlobalConfig(value);
			columnProperties.put("VALUE", data);
		}
	}
	else if("PROJECTID".equals(propName))
	{
	Long projectId = (Long)tableContext.getAssociatedPropertyValue("PROJECTID");
	if(projectId!=null)
		{
		// The project link needs both the ViewRequests permission and view permission on the
		// project, and is not shown in trash. Without permission VALUE is left unset here.
		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(), "ViewRequests") && ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId,null,null)){
	    	if(projectId!=null && !trashCheck.equals("TRASH")){
	    		columnProperties.put("VALUE", constructProjectTitle(tableContext,projectId));
	    	}
		}
		}
	else
		{
		// Rows without a project show a dash.
		columnProperties.put("VALUE", "-");
		}	
	}
	else {	    
	    // Every other column first gets base rendering. The checks below then adjust VALUE or
	    // attributes for specific column names, and several can apply to the same cell.
	    super.renderCell(tableContext);

	   /**
	    * Highlighting for unread requests: an unassigned request is shown bold to everyone, an assigned one only to its owner when the owner is the logged in user.
	    */
		Boolean isRead = (Boolean) tableContext.getAssociatedPropertyValue("ISREAD");
		if(isRead != null && !isRead)
		{
			Long ownerId = (Long) tableContext.getAssociatedPropertyValue("OWNERID");
			Long currentUserId = HdServiceDeskUtil.getInstance().getUserId();
			// Highlighting applies when the request is unassigned or owned by the current user;
			// rows owned by someone else stay normal.
			if((currentUserId != null && currentUserId.equals(ownerId)) || ownerId == null)
			{
				String cssClass = (String) columnProperties.get("CSSCLASS");
				if(cssClass != null && !cssClass.trim().equals("")) {
					// Appends the "sb" class to any existing classes instead of replacing them.
					cssClass = cssClass + "  sb";
				} else {
					cssClass = "sb";
				}
				columnProperties.put("CSSCLASS", cssClass);
			}
		}
		
		if (propName.equals("EditWorkOrder")) {
			String editWOTitle = bnd.getString("sdp.requests.newrequest.editrequest");
			editWOTitle = editWOTitle.replaceAll("\"", "&quot;");
			editWOTitle = editWOTitle.replaceAll("'", "&rsquo;");
			// In trash the edit link attributes are cleared so no edit icon or tooltip appears.
			if(!trashCheck.equals("TRASH")){
		    	columnProperties.put("LINK_ATTR", "title='"+editWOTitle+"' noheader='false'  rel='uitooltip' class='tc-edit'");
				
		    }
		    else{
		    	columnProperties.put("LINK_ATTR", "");
		    }

		}else if (propName.equals("TemplateType")) {
		    Boolean isCatalogTemplate = (Boolean) tableContext.getAssociatedPropertyValue("TemplateType");
		    String templateTypeTitle;
		    String templateTypeClass;
		    // A true TemplateType marks a service catalog request and gets the service icon; false
		    // gets the incident icon.
		    if(isCatalogTemplate){
		    	templateTypeTitle = bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
		    	templateTypeClass = "req-sprite service-req-icon";
		    }else{
		    	templateTypeTitle = bnd.getString("sdp.requests.view.incidentrequest");
		    	templateTypeClass = "req-sprite incident-req-icon";
		    }
		    columnProperties.put("VALUE", "<span title='"+templateTypeTitle+"' rel='uitooltip' class='"+templateTypeClass+"'></span>");
		}else if ("HASLINKEDREQUEST".equalsIgnoreCase(propName)) {
			Long workordid = (Long) tableContext
					.getAssociatedPropertyValue("WOID");
			
			// The link comment comes from the map loaded while the header rendered, keyed by this
			// row's WOID.
			HashMap ticketInfo = (HashMap)linkCommentsHash.get(workordid);
			String linkComment = (String)ticketInfo.get("link_comments");
			String linkTitle = bnd.getString("sdp.request.listview.linkrequest.haslink.tooltip");
		    
		    Boolean hasLinkedRequest = (Boolean) tableContext.getAssociatedPropertyValue("HASLINKEDREQUEST");
			// A request that has linked requests shows "yes", which opens the linked-request
			// dialog outside trash and is plain bold text in trash.
			if (hasLinkedRequest) {
				String popupTitle = bnd.getString("sdp.requests.view.linkedfrom.linked");
				String yesString = bnd.getString("sdp.request.listview.linkrequest.linkedfrom.yes");
				Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
				if(!trashCheck.equals("TRASH")){
					columnProperties.put("VALUE", "<a href='javascript:void(0)' onclick=\"showURLInDialog('/RemoveRequestLink.do?removeLink=getLinkedRequests&parentId="+woId+"&fromParent=true&actionFrom=ListView',' position=absmiddle, modal=yes, width=1000, title="+popupTitle+"');\" title='"+linkTitle+"' rel='uitooltip'>"+yesString+"</a>");
				}else{
					columnProperties.put("VALUE", "<strong title='"+linkTitle+"' rel='uitooltip'>"+yesString+"</strong>");
				}	
			} else {
				Long linkedId = (Long) tableContext.getAssociatedPropertyValue("LINKEDWORKORDERID");
				
				// Otherwise the request may itself point to another one. That link shows only
				// outside trash, when LINKEDWORKORDERID is set and checkLinkInfo accepts it.
				if (!trashCheck.equalsIgnoreCase("TRASH") && linkedId!=null && WorkOrderUtil.getInstance().checkLinkInfo(linkedId)) {
					// The HTML-encoded link comment goes on a new line after the linked id, and
					// the whole tooltip is attribute-encoded when it is placed in the anchor.
					linkTitle = bnd.getString("sdp.request.listview.linkrequest.linkedto.tooltip", new Object[]{linkedId+""+(linkComment != null ? ("\n"+xssEncoder.encodeHTML(linkComment)) : "")});
					columnProperties.put(
							"VALUE",
							"<a href='/WorkOrder.do?woMode=viewWO&woID="
									+ linkedId
									+ "' title='"
									+ xssEncoder.encodeHTMLAttribute(linkTitle)
									+ "' rel='uitooltip'>"+ linkedId +"</a>");
				} else {
					// With no link either way, a one-cell table shows the localized "no" text
					// using the cell's CSS class.
					StringBuilder sb = new StringBuilder();
					linkTitle = bnd.getString("sdp.request.listview.linkrequest.nolinkedfrom.tooltip");
					String noString = bnd.getString("sdp.request.listview.linkrequest.linkedwith.no");
					sb.append("<table border='0' cellspacing='0' cellpadding='0'><tr><td rel='uitooltip' title=\"")
							.append(linkTitle)
							.append("\" class=\"")
							.append(columnProperties.get("CSSCLASS"))
							.append("\">"+noString+"</td></tr></table>");
					columnProperties.put("VALUE", sb.toString());
				}
			}
		}
		
		
	    if (propName.equalsIgnoreCase("Title")) {
	    	// The Title cell combines status icons with the encoded title in VALUE, and puts a
	    	// tooltip of id, category, title, description and any deletion details in LINK_ATTR.
	    	String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
	    	String desc = requestDescHash.get(Long.valueOf(woid));
	    	Boolean hasAttachment = (Boolean) tableContext.getAssociatedPropertyValue("HASATTACHMENT");
	    	if(desc == null){
	    		desc = "";
	    		}
	    	String cat = getCategoryValue(tableContext);
	    	if(cat == null){
	    		cat = "-";
	    	}
	    	
	    	String origTitle =  (String)tableContext.getAssociatedPropertyValue(propName);
	    	String encodedTitle = origTitle != null ? xssEncoder.encodeHTML(origTitle) : origTitle;
	    	String title = encodedTitle;
	    	// Counts as a cancel request only when both IS_CANCEL_REQUESTED and ISPENDING are
	    	// present and true.
	    	boolean isCancelRequested = tableContext.getAssociatedPropertyValue("IS_CANCEL_REQUESTED") != null && tableContext.getAssociatedPropertyValue("ISPENDING")!= null && (Boolean)tableContext.getAssociatedPropertyValue("IS_CANCEL_REQUESTED") && (Boolean)tableContext.getAssociatedPropertyValue("ISPENDING");
	    	// With an attachment and a cancel request, VALUE becomes the paperclip span, its
	    	// hidden popup div, the cancel icon, and then the title. Without an attachment the
	    	// title is preceded by either the cancel icon or an empty attachment placeholder.
	    	if(hasAttachment != null && hasAttachment ){
	    		if(isCancelRequested){
	    			title = "<span class='cspr cancel-req-lv icon-sm'></span>"+title;
	    		}
	    		title = "<span class='vsub icon-sm opac7 cspr paperclip' data-entity='request' data-entity_id='"+woid+"' custom-class='attachPopup' align='absmiddle'  data-target-id='#attach_popup_"+woid+"'></span>"
	    				+ "<div id='attach_popup_"+woid+"' class='hide'></div>"+title;
	    	}
	    	else{
	    		if(isCancelRequested){
	    			title = "<span class='cspr cancel-req-lv icon-sm'></span>"+title;
	    		}
	    		else{
	    			title = "<span class='tc-noattach'></span>"+title;
	    		}
	    	}
	    	columnProperties.put("VALUE", title);
	            
	    	Long templateId = (Long) tableContext.getAssociatedPropertyValue("TemplateId");
	    	if(templateId == null) {
	    		templateId = (Long) tableContext.getAssociatedPropertyValue("TEMPLATEID");
	    	}
	    	
	    	// The flag is read through its string form, so only a value whose text is "true" (in
	    	// any case) marks a catalog request.
	    	boolean isCatalogTemplate = Boolean.valueOf((tableContext.getAssociatedPropertyValue("IS_CATALOG_TEMPLATE")).toString());
			    if(isCatalogTemplate){
			    	serviceReqIds.add((Long)tableContext.getAssociatedPropertyValue("WOID"));
			    }
			    request.setAttribute("serviceReqIds",serviceReqIds);
			    String dispTitle="<strong>"+bnd.getString("sdp.requests.common.requestid")+" : </strong>";
			    dispTitle=dispTitle+tableContext.getAssociatedPropertyValue("WOID").toString()+"<br>";
			    dispTitle=dispTitle+"<strong>"+bnd.getString("sdp.requests.common.category")+" :</strong> "+cat+" <br>";
			    
                dispTitle=dispTitle+"<strong>"+bnd.getString("sdp.requests.common.title")+" :</strong> ";
                dispTitle=dispTitle+encodedTitle;
                dispTitle=dispTitle+" <br>";

                dispTitle=dispTitle+"<strong>"+bnd.getString("sdp.requests.common.desc")+" :</strong> ";
                dispTitle=dispTitle+desc;
                dispTitle=dispTitle+" <br>";
                
			    // Trash rows (but not unapproved ones) query the delete history for this request
			    // and add the deletion time and the HTML-encoded name of the deleter to the
			    // tooltip.
			    if(trashCheck.equals("TRASH") && !isUnknownRequestView){
					logger.log(Level.INFO, "TRASHED REQUEST . TITLE EXTENDED FOR "+woid);
					Criteria crit = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"),Long.valueOf(Long.parseLong(woid)) ,QueryConstants.EQUAL);
					DataObject dobj=DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY",crit);
					if(dobj!=null){
						Row drow=dobj.getRow("WORKORDERDELETEHISTORY");
						if(drow!=null){
							dispTitle=dispTitle+"<strong>";
							dispTitle=dispTitle+bnd.getString("sdp.requests.common.deletedon");
							dispTitle=dispTitle+": </strong>";
							dispTitle=dispTitle+SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long)drow.get("DELETEDDATE"),"N/A");	
							dispTitle=dispTitle+" <br><strong>";
							dispTitle=dispTitle+bnd.getString("sdp.requests.common.deletedby");	
							dispTitle=dispTitle+": </strong>";
							dispTitle=dispTitle+xssEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(drow.get("DELETEDBY").toString()))));
							logger.log(Level.INFO, "TITLE EXTENTION DONE FOR TRASHED REQUEST "+woid);
							}
					}
		    	}
		    	String spa_params = "";
		    	// The single-page-app attributes are added only in views whose context string
		    	// starts with the portal name of RequestsView.
		    	if(tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequestsView"))) {
		    		spa_params = "data-spa-module='requests' data-spa-page='request-details' data-spa='true'";
		    	}
			    // The whole tooltip HTML is attribute-encoded once here, after every piece has
			    // been appended.
			    columnProperties.put("LINK_ATTR", spa_params + " rel='uitooltip-track' title='"+XSSEncoder.getInstance().encodeHTMLAttribute(dispTitle)+"'");
	    }
		
		if ("SLA".equals(propName)) {
           
				String woId = tableContext.getAssociatedPropertyValue("WOID").toString();
                String dueByString = "";
                String cssClass = ""; 
                String dueByTimeTrimmed = "-";
                
                Long woStatusId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
                // Due text is computed when the status is unknown, does not stop the clock, or is
                // not pending. A pending status that stops the clock keeps the dash.
                if(woStatusId == null || !HdServiceDeskUtil.getInstance().getStatusStopClock(woStatusId) || !HdServiceDeskUtil.getInstance().getIsPending(woStatusId))
                {
	                Long dueByTime = (Long) tableContext.getAssociatedPropertyValue("DueBy");
	                
	                // Due times of null, 0 or -1 mean no due date and leave the dash.
	                if(dueByTime != null && dueByTime != 0 && dueByTime != -1){
	                	HashMap SLATimeInfo = getDueByTime(dueByTime, woId, tableContext, bnd);
	                	dueByString = (String) SLATimeInfo.get("dueByTime");
	                	dueByTimeTrimmed = (String) SLATimeInfo.get("dueByTimeTrimmed");
	                	boolean isNearBy = ((Boolean)SLATimeInfo.get("isNearBy")).booleanValue();
	                	boolean isCompleted = ((Boolean)SLATimeInfo.get("isCompleted")).booleanValue();
	                	boolean isOverDue = tableContext.getAssociatedPropertyValue("ISOVERDUE") != null && (Boolean) tableContext.getAssociatedPropertyValue("ISOVERDUE");
	                	// A request already overdue, or one whose difference rounds to under a
	                	// minute (an empty string), is shown in the danger color.
	                	if(isOverDue || dueByString.isEmpty() || dueByString.equals("")){
	                		cssClass = "text-danger";
	                	}
	                	dueByString = getOverDueMessage(dueByString, isCompleted, isNearBy, isOverDue, bnd);
	                	dueByTimeTrimmed = getOverDueMessage(dueByTimeTrimmed, isCompleted, isNearBy, isOverDue, bnd);
	                	// If either formatted message comes back empty, the cell falls back to a
	                	// bare dash with no tooltip.
	                	if(dueByString.isEmpty() || dueByTimeTrimmed.isEmpty()){
	                		dueByString = "";
	                		dueByTimeTrimmed = "-";
	                	}
	                }
                }
                // The trimmed text is the visible cell value, and the full text becomes the
                // tooltip when present.
                if(dueByString.isEmpty()){
                	dueByString = "<span rel='uitooltip' class='"+cssClass+"'>"+dueByTimeTrimmed+"</span>";
                }else{
                	dueByString = "<span rel='uitooltip' title='"+dueByString+"' class='"+cssClass+"'>"+dueByTimeTrimmed+"</span>";
                }
                
                columnProperties.put("VALUE", dueByString);
                		
		   }
	    if ("OnBehalfOf".equals(propName))
	    {
		    String oboUser = (String) (tableContext.getAssociatedPropertyValue("OnBehalfOf"));
		    // An empty or null on-behalf-of user renders as a dash.
		    if (oboUser == null || oboUser.equals("")) {
			columnProperties.put("VALUE", "-");
		    }
	    }
	    if ("OWNER_NAME".equals(propName)) {
		    String owner_name = (String) (tableContext.getAssociatedPropertyValue("OWNER_NAME"));
		    if (owner_name == null || owner_name.equals("")) {
		    	columnProperties.put("VALUE", bnd.getString("sdp.requests.common.unAssign"));
		    }
	    }
	    if ("Owner".equals(propName)) {
		String owner = (String) (tableContext.getAssociatedPropertyValue("Owner"));
		String ownerActualValue = "";
		String reqId=tableContext.getAssociatedPropertyValue("WOID").toString();
	    	// An empty owner is shown with the localized unassigned text.
	    	if (owner == null || owner.equals("")) {
	    		owner = bnd.getString("sdp.requests.common.unAssign");
	    	}
	    	// With assign permission, outside trash and in the RequestsView portal, the owner
	    	// becomes an inline assign combobox. ACTUAL_VALUE is preferred and removed, so it is
	    	// not copied into TRIMMED_VALUE at the end.
	    	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician") && !trashCheck.equals("TRASH") && tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequestsView"))){
				if(columnProperties.get("ACTUAL_VALUE") != null){
					owner = (String) columnProperties.remove("ACTUAL_VALUE");
				}
				owner = "<div class='inline-assign no-bord-back text-combobox' title='"+xssEncoder.encodeHTMLAttribute(owner)+"'><em></em>"+owner+"</div>";
				columnProperties.put("VALUE", owner);
			}
			else {
				// Without the combobox, VALUE is replaced only for unassigned rows; named owners
				// keep the base-rendered value.
				if(owner.equals(bnd.getString("sdp.requests.common.unAssign"))){
					columnProperties.put("VALUE", owner);
				}
			}
	    }
	    if ("TemplateName".equals(propName)) {
		Long templateId = (Long) (tableContext.getAssociatedPropertyValue("TemplateId"));
		String templateName = WOTemplateUtil.getInstance().getTemplateName(templateId);
		logger.log(Level.FINE,"templateId : "+templateId+" :: templateName :"+templateName);
		// Missing template names show the localized unassigned text; others are HTML-encoded.
		if (templateName == null || "".equals(templateName)) {
		    columnProperties.put("VALUE", bnd.getString("sdp.requests.common.unAssign"));
		}
		else{
			columnProperties.put("VALUE", xssEncoder.encodeHTML(templateName));
		}
	    }
	    if (propName.equals("Technician timer")) {
	    	String woid =tableContext.getAssociatedPropertyValue("WOID").toString();
	    	// Always emits the start-timer placeholder keyed by the request id. The timer state
	    	// itself is not set here.
	    	columnProperties.put("VALUE", "<div id='timericon-request"+woid+"' requestid='"+woid+"' class='wlt-div' groupid='req-timerIcon' ><img src='images/spacer.gif' width='16' height='19' title='Start Timer' class='wlt-icon wlt-start'> <span class='wlt-tech-count'></span></div>");
	    }

	    if (propName.equals("Priority") || propName.equals("PRIORITYNAME")) {
		String priName = (String) (columnProperties.get("VALUE"));
		
		// The untrimmed ACTUAL_VALUE, when present, replaces the possibly trimmed VALUE and is
		// removed, so it is not copied into TRIMMED_VALUE.
		if(columnProperties.get("ACTUAL_VALUE") != null){
			priName = (String) columnProperties.remove("ACTUAL_VALUE");
			columnProperties.remove("ACTUAL_VALUE");
		}
		String priColor = (String) (tableContext.getAssociatedPropertyValue("PriorityColor"));
		String pri_col = "<span class='arrowBG' style='background:"+priColor+"'></span>";
		// A missing priority shows as a dash. A missing name or a missing color drops the border
		// of the colored arrow.
		if (priName == null || priName.equals("-")) {
			priName = "-";
			pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
		}
		if (priColor == null || priColor.equals("")) {
			pri_col = "<span class='arrowBG' style='background:"+priColor+";border:none;'></span>";
		}
            // A small fixed table places the colored arrow in a 12-pixel cell beside the priority
            // name, which uses the cell's CSS class.
            StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td nowrap width='12'>");    
            tableFix.append(pri_col);
            tableFix.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(priName).append("</td></tr></table>");
            columnProperties.put("VALUE", tableFix);
    		
	    }
	    if (propName.equals("Requester") || propName.equals("REQUESTER_NAME") || ("OnBehalfOf").equals(propName) || "OBOUSER_NAME".equals(propName)) {
	    	String viewName = null;
	    	if(tableContext.getViewContext().getStateParameter("viewName")!=null){
	    		viewName = (String) tableContext.getViewContext().getStateParameter("viewName").toString();
	    	}
	    	// In the unapproved view only the Requester column is decorated, by
	    	// setUnapprovedUserIconWithName. In other views all four requester-style columns get
	    	// the VIP marker.
	    	if("UNAPPROVED".equals(viewName)) {
	    		setUnapprovedUserIconWithName(tableContext,propName);
	    	} else {
	    	 	UserAdminUtil.getInstance().setVIPIconWithName(tableContext,propName);
	    	}
	    }
	    // The status cell combines the response and resolution tooltips, the overdue icons, an
	    // optional incomplete-edit marker, the FCR and on-hold icons, and either an inline status
	    // editor or plain text.
	    if (propName.equals("Status") || propName.equals("STATUSNAME")) {
		String statusName = (String) (columnProperties.get("VALUE"));
		if (columnProperties.get("ACTUAL_VALUE") != null) {
			statusName = (String) columnProperties.remove("ACTUAL_VALUE");
			columnProperties.remove("ACTUAL_VALUE");
		}	
		boolean isFCR = Boolean.FALSE;
		if(tableContext.getAssociatedPropertyValue("ISFCR") != null){
			isFCR = (Boolean) tableContext.getAssociatedPropertyValue("ISFCR");
		}
			
		// EDITING_STATUS "1" marks an unfinished edit, which adds a red asterisk after the status
		// and editor details to the tooltip.
		boolean incompleteEditing = tableContext.getAssociatedPropertyValue("EDITING_STATUS")!=null && tableContext.getAssociatedPropertyValue("EDITING_STATUS").toString().equals("1");
		String appendOverDueIcon = "";
		String incomplete="<span class='mandatory'>&nbsp; *</span>";
		String SLADueByToolTip = "-";
		String FRDueByToolTip = "-";
		String statusToolTip = "";
		Long dueByTime = (Long) tableContext.getAssociatedPropertyValue("DueBy");
		Long frDueTime = (Long) tableContext.getAssociatedPropertyValue("FR_DUETIME");
		String workOrderID = tableContext.getAssociatedPropertyValue("WOID").toString();
		boolean isOverDue = tableContext.getAssociatedPropertyValue("ISOVERDUE") != null && (Boolean) tableContext.getAssociatedPropertyValue("ISOVERDUE");
		boolean isFrOverDue = tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE") != null && (Boolean) tableContext.getAssociatedPropertyValue("IS_FR_OVERDUE");
		boolean isNearBy = false;	
		
		Long woStatusId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
		// When the clock is stopped and the status is pending, both tooltips stay as dashes and
		// the near-by flag stays false.
		if(woStatusId == null || !HdServiceDeskUtil.getInstance().getStatusStopClock(woStatusId) || !HdServiceDeskUtil.getInstance().getIsPending(woStatusId))
	    {
			HashMap timeInfo = getDueByTime(dueByTime, workOrderID, tableContext, bnd);	
			boolean isCompleted = (Boolean)timeInfo.get("isCompleted");
			boolean isResponded = (Boolean)timeInfo.get("isResponded");
			isNearBy = (Boolean)timeInfo.get("isNearBy");
			String dueByString = "", frDueString = "";
			if(dueByTime != null && dueByTime != 0 && dueByTime != -1){
				dueByString = (String) timeInfo.get("dueByTime");
				SLADueByToolTip = getOverDueMessage(dueByString, isCompleted, isNearBy, isOverDue, bnd);
			}
			if(frDueTime != null && frDueTime != 0 && frDueTime != -1){
				frDueString = (String) timeInfo.get("frDueTime");
				// First-response text cases: closed without a response, due within the minute,
				// overdue (delayed when responded or completed, still delaying otherwise), or due
				// in the remaining time. For example, with no response, no completion, no overdue
				// and "2 hours" left, the tooltip is the due-in text followed by "2 hours".
				if(isCompleted && !isResponded){
					FRDueByToolTip = bnd.getString("sdp.admin.response.not.done");
				}else if(frDueString.equals("") && !isCompleted && !isResponded){
					FRDueByToolTip = bnd.getString("sdp.requests.view.ondue");
				}else if (!frDueString.equals("")) {
					if(isFrOverDue){
						if(!isCompleted && !isResponded){
							FRDueByToolTip = bnd.getString("sdp.requests.view.delayby")+" "+frDueString;
						}
						else{
							FRDueByToolTip = bnd.getString("sdp.requests.view.delayedby")+" "+frDueString;
						}
					}else if(!isResponded && !isCompleted){
						FRDueByToolTip = bnd.getString("sdp.requests.view.duein")+" "+frDueString;
					}
				}
			}
	    } 
		// Dashes and empty strings are left out. The response line comes first, then the
		// resolution line, separated by a line break.
		if(!FRDueByToolTip.equals("-") && !FRDueByToolTip.isEmpty()){
			statusToolTip = bnd.getString("sdp.request.listview.tooltip.responsestatus")+" : "+FRDueByToolTip;
		}
		
		if(!SLADueByToolTip.equals("-") && !SLADueByToolTip.isEmpty()){
			if(!statusToolTip.equals("")){
				statusToolTip = statusToolTip+"<br>";
			}
			statusToolTip = statusToolTip+bnd.getString("sdp.request.listview.tooltip.resolutionstatus")+" : "+SLADueByToolTip;
		}
		
		// The first icon slot shows the first-response overdue mark. The second shows the
		// resolution flag: tc-flag-w when overdue, tc-flag-i when near the due time, or a blank
		// icon.
		if (isOverDue && isFrOverDue){				
			appendOverDueIcon="<span class='tc-fr-due'></span><span class='tc-flag-w'></span>";
		} else if (isOverDue) {
			appendOverDueIcon="<span class='icon-sm'></span><span class='tc-flag-w'></span>";
		} else if(isFrOverDue && isNearBy){
			appendOverDueIcon="<span class='tc-fr-due'></span><span class='tc-flag-i'></span>";
		} else if (isNearBy){
			appendOverDueIcon="<span class='icon-sm'></span><span class='tc-flag-i'></span>";
		} else if(isFrOverDue){
			appendOverDueIcon="<span class='tc-fr-due'></span><span class='icon-sm'></span>";
		} else{
			appendOverDueIcon="<span class='icon-sm'></span><span class='icon-sm'></span>";
		}
		
		StringBuilder tableFix=null;
		tableFix = new StringBuilder("<div class='inline-disp'>");
		if(incompleteEditing) {
			Long edId = (Long) tableContext.getAssociatedPropertyValue("EDITORID");
			String editorName = ServiceDeskUtil.getInstance().getUserName(edId);
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			String showInfo = null;
			// A non-technician who is the editor gets the "needs update" text. Everyone else sees
			// the editor's name, HTML-encoded in the message and then attribute-encoded.
			if(!userType.equalsIgnoreCase("technician") && edId.equals(loggedInUserId)) {
				showInfo = bnd.getString("sdp.requests.viewrequest.needsupdate");
			}else {
				showInfo = MessageFormat.format(bnd.getString("sdp.requests.viewrequest.technician"),xssEncoder.encodeHTML(editorName));
				showInfo=xssEncoder.encodeHTMLAttribute(showInfo);
			}
			tableFix.append("<span class='icons-cell fl' rel='uitooltip' title='"+showInfo+"<br>"+statusToolTip+"'>");
		}else{
			tableFix.append("<span class='icons-cell fl' rel='uitooltip' title='"+statusToolTip+"'>");
		}
		tableFix.append(appendOverDueIcon);
		tableFix.append("</span>");
		
		String statusHTML=statusName;
		if(incompleteEditing) statusHTML+= incomplete;
		
		// The first-call-resolution icon is shown only to technicians.
		boolean dispFCRIcon = isFCR && userType.equalsIgnoreCase("technician");
		if(dispFCRIcon){
	    	tableFix.append("<span class='tc-fcr fr' rel='uitooltip' title='" + bnd.getString("sdp.requests.viewrequest.fcrmarked") + "'></span>");
		}
		
		
		Long woId = (Long)tableContext.getAssociatedPropertyValue("WOID");
		JSONObject onHoldScheduleJSON = onHoldSchedulerHash.get(woId);
		boolean isActiveRequest = tableContext.getAssociatedPropertyValue("ISPARENT") != null && (Boolean) tableContext.getAssociatedPropertyValue("ISPARENT");
		// The on-hold schedule icon needs the ISPARENT flag, all three schedule fields, and a
		// technician user. Its tooltip is attribute-encoded.
		if(isActiveRequest && onHoldScheduleJSON != null && !onHoldScheduleJSON.isNull("SCHEDULEDTIMEINFORMAT") && !onHoldScheduleJSON.isNull("CHANGESTATUSID") && !onHoldScheduleJSON.isNull("USERID") && userType.equalsIgnoreCase("technician")){
			String onHoldSchedule = bnd.getString("sdp.workorder.onholdschedule.operation",new Object[]{onHoldScheduleJSON.get("CHANGESTATUSID").toString(),onHoldScheduleJSON.get("SCHEDULEDTIMEINFORMAT").toString(),onHoldScheduleJSON.get("USERID").toString()});
    		tableFix.append("<span rel='uitooltip' onclick='$req.prop.loadOnHoldBox(event,"+woId+"); return false;' class='tc-schd-i ml5 top3 fr' title='"+ XSSEncoder.getInstance().encodeHTMLAttribute(onHoldSchedule)+"'></span>");
		}
		// The status becomes an inline editable combobox only with ModifyRequests permission,
		// outside trash, and in the RequestsView portal.
		if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && !trashCheck.equals("TRASH") && tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequestsView"))){
	    	tableFix.append("<div class='text-combobox no-bord-back mr20 inline-status'><em></em>"+statusHTML+"</div>");
	    } else {
	    	tableFix.append("<div class='no-bord-back mr20'><em></em>"+statusHTML+"</div>");
	    }
		tableFix.append("<div class='inline-edit inplace-edit boxsetpanel mt-4 hide' style='width:150px;'></div>");
		tableFix.append("</div>");
		
	    columnProperties.put("VALUE", tableFix.toString());
	 	}
	    if ("Group".equals(propName)) {
		// The group cell always gets VALUE set. With assign permission in the RequestsView portal
		// outside trash, it is wrapped as an inline assign combobox using the untrimmed
		// ACTUAL_VALUE when present.
		String group = (String) (columnProperties.get("VALUE"));
		String groupActualValue = ""; 
		String reqId=tableContext.getAssociatedPropertyValue("WOID").toString();
	    	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician") && !trashCheck.equals("TRASH") && tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequestsView"))){
				if(columnProperties.get("ACTUAL_VALUE") != null){
					group = (String) columnProperties.remove("ACTUAL_VALUE");
				}
				group = "<div class='inline-assign no-bord-back text-combobox' title='"+xssEncoder.encodeHTMLAttribute(group)+"' ><em></em>"+group+"</div>";
			}
			columnProperties.put("VALUE", group);
			}
	       else if("TOTAL_COST".equals(propName)){
	             Double cost = (Double) (tableContext.getAssociatedPropertyValue("TOTAL_COST"));
	             // The total cost is reformatted by the global number settings, replacing the
	             // base-rendered value.
	             columnProperties.put("VALUE", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost));
	      }
	}
	
	// Any ACTUAL_VALUE still present, because no branch above removed it, becomes the
	// TRIMMED_VALUE.
	if(columnProperties.containsKey("ACTUAL_VALUE")){
		columnProperties.put("TRIMMED_VALUE", (String) columnProperties.get("ACTUAL_VALUE"));
	}	
	
	// In the requester request view, and in the associated-project view for requesters, each
	// column is checked against the request template. A column the template does not render shows
	// "Not-Auth".
	if ((tableContext.getViewContext() !=null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("RequesterReqView"))) || (tableContext.getViewContext() != null && tableContext.getViewContext().toString().startsWith(MDHSettings.getInstance().getPortalViewName("AssociatedProjectRequests")) && "Requester".equalsIgnoreCase(userType))) {
	    String templateID = tableContext.getAssociatedPropertyValue("TemplateId").toString();
	    // Owner and "Sub Category" are renamed to the template's column names Technician and
	    // SubCategory before the check.
	    if(propName.equals("Owner")){
	    	propName = "Technician";
	    }
	    if(propName.equals("Sub Category")){
	    	propName = "SubCategory";
	    }
	    if(!WOTemplateUtil.getInstance().templateColRenderable(templateID, propName)){
		//checking whether the template attribute is rendered or not
		columnProperties.put("VALUE","Not-Auth");
		// Both value copies are removed so the hidden data does not reach the page through a
		// trimmed or full-value attribute.
		columnProperties.remove("TRIMMED_VALUE");
	    columnProperties.remove("ACTUAL_VALUE");
	    }

    }
  
    }
         /**
          * Descriptions are read from the WorkOrder table; getDescriptionForRequests does the
          * query.
          */
         public HashMap<Long, String> getDescriptionForRequestIDs(ArrayList requestIds) throws Exception{
        	return getDescriptionForRequests(requestIds,"WorkOrder");
        }
        
        /**
         * The category text is read straight from the row's associated properties, with no lookup.
         */
        public String getCategoryValue(TransformerContext tableContext){
        	return (String) tableContext.getAssociatedPropertyValue("Category");
        } 
    
 
        @Override
        protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
    		init();
    	initCellRendering(tableContext);
    	
    		String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
    		String currentView = null;
    		// The view name is read only for the four icon columns whose visibility depends on the
    		// unapproved view.
    		if ("EditWorkOrder".equalsIgnoreCase(propName) || "NOTIFICATIONSTATUS".equalsIgnoreCase(propName) || "SHOWNOTESTOTECH".equalsIgnoreCase(propName) || "TASKS".equalsIgnoreCase(propName)) {
    	    	currentView =  (String) tableContext.getViewContext().getStateParameter("viewName");
    	    }
    	    
    	    if (currentView != null) {
    	    	currentView = currentView.trim(); 
    	    }
    		
    		try {
    		// With the service catalog module off, TemplateType and TOTAL_COST are hidden. If the
    		// module check throws, it is logged and the later rules decide.
    		if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && (("TemplateType".equalsIgnoreCase(propName)) || "TOTAL_COST".equalsIgnoreCase(propName))){
    			return false;
    		}
    		} catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception while checking if PROBLEM module is enabled .",e);
    		}
    		// For technicians, EditWorkOrder needs ModifyRequests and a view other than
    		// unapproved. A permission lookup failure shows the column. For other user types the
    		// column falls through the checks below and is shown.
    		if ("EditWorkOrder".equalsIgnoreCase(propName) && userType.equalsIgnoreCase("technician")) {
    			try {
    				if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyRequests") || "UNAPPROVED".equals(currentView)) {
    					return false;
    				}
    				else return true;
    			} catch (Exception e) {
    				logger.log(Level.SEVERE, "Exception while fetching permission for the user.",e);
    				return true;
    			}
    		}
    		else{
    			// Any column whose name contains "UDF" is shown only if its alias is in the
    			// current alias map.
    			if (propName.indexOf("UDF") >= 0) {
    				if (udfAliases.containsKey((propName))) {
    					return true;
    				}
    				return false;
    			} else {
    			    if ("NOTIFICATIONSTATUS".equalsIgnoreCase(propName) || "SHOWNOTESTOTECH".equalsIgnoreCase(propName)) {
    			    	if("UNAPPROVED".equals(currentView) || "Requester".equalsIgnoreCase(userType)) {
    			    		return false;
    			    	}
    			    } else if("TASKS".equalsIgnoreCase(propName)) {
    		    		if("UNAPPROVED".equals(currentView) || "Requester".equalsIgnoreCase(userType)) {
    		    			return false;
    		    		}
    		    		if(!WorkOrderUtil.getInstance().canShowTaskCount()) {
    		    			return false;
    		    		}
    		    	} else if("DEPENDENCY".equalsIgnoreCase(propName)) {
    					if("Requester".equalsIgnoreCase(userType)) {
    						return false;
    					}
    				} else if("LINKEDWORKORDERID".equalsIgnoreCase(propName)) {
    					// The raw linked id column is always hidden; the linked-request column
    					// renders that value instead.
    					return false;
    				} else if ((!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()||(!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")))&&"PROJECTID".equalsIgnoreCase(propName)) {
    		                        return false;
    		                        }
    			    
    			}
    		}

    		return true;
    	    }                
    
    
    
    /**
     * Builds the project link. The href uses the given project id, while the visible text is the
     * cell's own property value.
     */
    private String constructProjectTitle(TransformerContext tableContext,Long projectId) throws Exception
	{
    	HttpServletRequest request = tableContext.getViewContext().getRequest();
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    String link="/ProjectAction.do?submitaction=ViewProject&projectid="+projectId;
	    Long value=(Long)tableContext.getPropertyValue();
	    String returnStr="<a href='"+link+"' rel='uitooltip' title='"+bnd.getString("sdp.requests.projectdialog.associatedproject")+"'>"+value+"</a>";
	    return returnStr;
	}
    /*
     * @params Arguments of type long and SDResourceBundle 
     * Method will be compute the Time (converts date)
     * @return String
     */
    public String constructTimeDiff(Long dueByTime,Long endTime,SDResourceBundle bnd,Boolean isTrimmed) throws Exception{
    	String diffString = "";
    	Long timeDiff = (dueByTime - endTime )/ (1000 * 60);
		Long days= timeDiff/1440;
		Long hours=(timeDiff/60)%24;
		Long minutes = timeDiff % 60;
	
		if(timeDiff != 0){
			if(days != 0){
				
				if(isTrimmed){
					diffString = diffString + Math.abs(days)+bnd.getString("sdp.requests.view.short.day");
				}else{
					if (Math.abs(days) > 1)
		   		 		diffString = diffString + Math.abs(days)+" "+bnd.getString("sdp.requests.view.days");
					else
					diffString = diffString + Math.abs(days)+" "+bnd.getString("sdp.requests.view.day");
				}
				
				if(hours != 0){
					if(isTrimmed){
						diffString = diffString +" "+Math.abs(hours)+bnd.getString("sdp.requests.view.short.hour");
					}else{
						if (Math.abs(hours) > 1)
							diffString = diffString + " "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hours");
						else
							diffString = diffString + " "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hour");
					}
				}
			}
			else{
				if(hours != 0){
					if(isTrimmed){
						diffString = diffString +" "+Math.abs(hours)+bnd.getString("sdp.requests.view.short.hour");
					}else{
						if(Math.abs(hours) > 1)
							diffString = diffString + " "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hours");
						else
							diffString = diffString + " "+Math.abs(hours)+" "+bnd.getString("sdp.requests.view.hour");
					}
				}
				if(minutes != 0){
					if(isTrimmed){
						diffString = diffString +" "+Math.abs(minutes)+bnd.getString("sdp.requests.view.short.minute");
					}else{
						if(Math.abs(minutes) > 1)
							diffString = diffString + " "+Math.abs(minutes)+" "+bnd.getString("sdp.requests.view.minutes");
						else
							diffString = diffString + " "+Math.abs(minutes)+" "+bnd.getString("sdp.requests.view.minute");
					}
				}
			}			
		}
	return diffString;
    }
    
    /*
     * @params Arguments of type long, String, TransformerContext and SDResourceBundle 
     * Method will compute the resolution and response due times of a request
     * @return HashMap
     */
    public HashMap getDueByTime(Long dueByTime,String workOrderId,TransformerContext tableContext,SDResourceBundle bnd) throws Exception{
    	// Returns resolution and first-response due texts (full and trimmed) plus isCompleted,
    	// isResponded and isNearBy flags. Unset due times, and future due times on closed
    	// requests, leave the texts as "-".
    	HashMap timeInfo = new HashMap();
    	timeInfo.put("WOID", workOrderId);
    	String dueByString = "-";
    	String frDueString = "-";
    	String dueByStringTrimmed = "-";
    	String frDueStringTrimmed = "-";

    	Long frDueTime = (Long) tableContext.getAssociatedPropertyValue("FR_DUETIME");
										Long completedTime = (Long) tableContext.getAssociatedPropertyValue("CompletedTime");
    	Long respondedTime = (Long) tableContext.getAssociatedPropertyValue("RespondedTime");
    	Long resolvedTime = (Long) tableContext.getAssociatedPropertyValue("ResolvedTime");
		long currentSystemTime;	
    	boolean isCompleted = false;
    	boolean  isResponded = false;
		boolean isNearBy = false;	
					
		// The reference time for resolution is the resolved time, else the completed time, else
		// now. Any closing time marks the request completed. Values 0 and -1 count as unset.
		if(resolvedTime != null && resolvedTime != 0 && resolvedTime != -1 ){
			currentSystemTime = resolvedTime;
		    isCompleted = true;
		} 
		else if(completedTime != null && completedTime != 0 && completedTime != -1){
			currentSystemTime = completedTime;
			isCompleted = true;
					}else{
			currentSystemTime = System.currentTimeMillis(); 
			isCompleted = false;
					}
		if(dueByTime != null && dueByTime != 0 && dueByTime != -1){	
			// A future due time on an open request shows the remaining time and is tested against
			// the 70% near-by threshold. A due time at or before the reference time shows how late
			// the request is.
			if(dueByTime > currentSystemTime && !isCompleted){

				Long createdTime = (Long) tableContext.getAssociatedPropertyValue("CreatedDate");
				dueByString = constructTimeDiff(dueByTime, currentSystemTime, bnd,false);
				dueByStringTrimmed = constructTimeDiff(dueByTime, currentSystemTime, bnd,true);
					
				if(isNearByDueByTime(dueByTime, createdTime, currentSystemTime)){
					isNearBy = true;
				}	
			}
			else if(dueByTime <= currentSystemTime){
				dueByString = constructTimeDiff(dueByTime, currentSystemTime, bnd,false);
				dueByStringTrimmed = constructTimeDiff(dueByTime, currentSystemTime, bnd,true);
		}
	}

		// First response uses its own reference time: the responded time if set, else now.
		if(respondedTime != null && respondedTime != 0 && respondedTime != -1 ){
			currentSystemTime = respondedTime;
			isResponded = true;
					}else{
			currentSystemTime = System.currentTimeMillis(); 
			isResponded = false;
				}
		if(frDueTime != null && frDueTime != 0 && frDueTime != -1){	
			// The first-response text follows the same rule: time left while unanswered, or delay
			// once the due time is at or before the reference time.
			if(frDueTime > currentSystemTime && !isResponded){
				frDueString = constructTimeDiff(frDueTime, currentSystemTime, bnd,false);
				frDueStringTrimmed = constructTimeDiff(frDueTime, currentSystemTime, bnd,true);
				
			}
			else if(frDueTime <= currentSystemTime){
				frDueString = constructTimeDiff(frDueTime, currentSystemTime, bnd,false);
				frDueStringTrimmed = constructTimeDiff(frDueTime, currentSystemTime, bnd,true);
			}
    	}
    	
    	timeInfo.put("isCompleted", isCompleted);
    	timeInfo.put("isResponded", isResponded);
    	timeInfo.put("isNearBy", isNearBy);
    	timeInfo.put("dueByTime", dueByString);
    	timeInfo.put("frDueTime", frDueString);
    	timeInfo.put("dueByTimeTrimmed", dueByStringTrimmed);
    	timeInfo.put("frDueTimeTrimmed", frDueStringTrimmed);
    	
    	return timeInfo;
    }
    
    /*
     * @params Arguments of type long
     * Method will be compute the Time (converts date) and tells if it is near by due by time. 
     * @return boolean
     */
    
    public boolean isNearByDueByTime(Long dueByTime,Long createdTime,Long currentTime){
    	// Near by means more than 70% of the span from creation to due time has passed. With
    	// created 0 and due 1,000,000 the threshold is 700,000, so a current time of 800,000 is
    	// near by. The span is divided by 100 before multiplying, so 1,000,050 also gives a
    	// threshold of 700,000.
    	boolean isNearByTime = false;
    	Long nearByTime = ((dueByTime - createdTime)/100)*70+createdTime;
    	if(currentTime>nearByTime) {
    		isNearByTime = true;
    	}
    	return isNearByTime;
    }                
    
    public String getOverDueMessage(String dueByString, Boolean isCompleted, Boolean isNearBy, Boolean isOverDue, SDResourceBundle bnd) throws Exception{
    	// Empty text on an open request means due within the minute. Otherwise the checks run in
    	// order: near by and open gives "due in"; overdue gives "delayed by" when completed or
    	// "delay by" when open; any other open request gives "due in". A completed request that is
    	// not overdue gives an empty string.
    	String retString = "";
		if(dueByString.equals("") && !isCompleted){
			retString =	bnd.getString("sdp.requests.view.ondue");
			}
			else
			{
		    	if(!dueByString.equals(""))
				{
					if(isNearBy && !isCompleted)
				    	{
						retString = bnd.getString("sdp.requests.view.duein")+" "+dueByString;
				    	}
				    	else if(isOverDue)
					{
						if(isCompleted)
						{
							retString = bnd.getString("sdp.requests.view.delayedby")+" "+dueByString;
				    }
					 else {
						 retString = bnd.getString("sdp.requests.view.delayby")+" "+dueByString;
					 }
				}
					 else if(!isCompleted)
				    {
						retString = bnd.getString("sdp.requests.view.duein")+" "+dueByString;
				    }
				}
			}
    	return retString;
    }
    
    public HashMap<Long,String> getDescriptionForRequests(ArrayList requestIds,String workorderTable) throws Exception{
    	// Loads every requested id in a single IN query against the given table. Ids with no row
    	// are absent from the returned map, and a null result gives an empty map.
    	SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable(workorderTable));
    	sql.addSelectColumn(Column.getColumn(workorderTable, "WORKORDERID"));
    	sql.addSelectColumn(Column.getColumn(workorderTable, "DESCRIPTION"));
    	Criteria woCriteria = new Criteria(Column.getColumn(workorderTable, "WORKORDERID"),requestIds.toArray(),QueryConstants.IN);
    	sql.setCriteria(woCriteria);
    	HashMap<Long,String> requestDescHash = new HashMap<Long,String>();
    	DataObject woDO = DataAccessUtil.getInstance().get(sql);
    	if(woDO != null){
    		Iterator itr = woDO.getRows(workorderTable);
    		while(itr.hasNext()){
    			Row woRow = (Row)itr.next();
    			requestDescHash.put((Long)woRow.get("WORKORDERID"),(String)woRow.get("DESCRIPTION"));
    		}
    	}
    	return requestDescHash;
    }
    
    public void setUnapprovedUserIconWithName(TransformerContext tableContext,String propName) throws Exception {
		// Only the Requester column is changed. Its current VALUE is wrapped in a clickable div
		// that carries the requester and work order ids as data attributes, with a help icon and
		// the unapproved-requester tooltip.
		if(propName != null && "Requester".equals(propName)){
			HttpServletRequest request = (HttpServletRequest) tableContext.getViewContext().getRequest();
			SDResourceBundle bnd = new SDResourceBundle(request);
			String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
			Long woId = (Long) tableContext.getAssociatedPropertyValue("WOID");
			Long requesterID = (Long) tableContext.getAssociatedPropertyValue("RequesterID");
			String title = bnd.getString("sdp.unappoved.requesters");
			String requesterName="<div class=\"cur-ptr\" data_requester_id='"+requesterID+"' data_wo_id=\""+woId+"\" title=\""+title+"\" rel=\"uitooltip\"><span>"+ reqName +"</span><span class=\"ml5 cspr icon-sm help6\"></span></div>";
			tableContext.getRenderedAttributes().put("VALUE", requesterName);
		}
		}
}
