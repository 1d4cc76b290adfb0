/*
 * Links projects to service-desk requests (work orders) and builds the queries that list or count
 * a project's linked requests, for both live and archived tables. Association and dissociation
 * check technician or requester permissions, then write or delete WOToProjects rows, set the
 * request's HASPROJECT flag, and record request and project history before firing a custom trigger
 * with the request's API JSON. The listing and count queries share getUserRestrictionCriteria,
 * which narrows results for requesters according to their manager role. Archive counts use
 * getTechnicianScopeCriteria for technicians. The static helper fields are filled only when the
 * holder class initialises, so callers go through getInstance first.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Singleton utility whose helper references (messageUtil, projectUtil, permUtil, sdeskUtil) are
 * static and are set only inside ObjectHolder's static block.
 */
public class ProjectRequestAssociationUtil {   
    
 private static Logger logger = Logger.getLogger(ProjectRequestAssociationUtil.class.getName());
 /**
  * Not assigned anywhere in this class; the working instance lives in ObjectHolder.instance.
  */
 private static ProjectRequestAssociationUtil projectreqassocUtil = null;
 private static ServiceDeskUtil sdeskUtil = null;
 private static MessageUtil messageUtil = null;
 private static ProjectUtil projectUtil = null;
 private static PermissionUtil permUtil = null;    
 
 /**
  * Lazy-holder idiom: the JVM runs this static block once, on first access to
  * ObjectHolder.instance, so the helper fields below stay null until getInstance has been called
  * at least once.
  */
 private static class ObjectHolder
{
    public static ProjectRequestAssociationUtil instance;                
    static
    {
        try
        {
	   	sdeskUtil = ServiceDeskUtil.getInstance(); 
			// The instance comes from ServiceDeskUtil's util-class lookup under this key, and a
			// plain instance is used only when that lookup returns null.
			instance = (ProjectRequestAssociationUtil) sdeskUtil.getUtilClassInstance("PROJECT_REQUEST_ASSOCIATION_UTIL",null);					         
			if (instance == null)
			{
			instance = new ProjectRequestAssociationUtil() ;
			}
			
	   // The helper fields are assigned after the instance is chosen; if the lookup at the top
	   // throws, these assignments are skipped and the later methods meet null helpers.
	   sdeskUtil = ServiceDeskUtil.getInstance(); 
           messageUtil = MessageUtil.getInstance();
	   projectUtil = ProjectUtil.getInstance();   
           permUtil = PermissionUtil.getInstance();
            }
	   catch (Exception e) 
	   {
		// The exception is only logged, so getInstance can later return null, or an instance whose
		// static helpers were never set.
		logger.log(Level.SEVERE, "Unable to instantiate class for ProjectRequestAssociationUtil:", e);
	    }			
        }
    }

    /**
     * Returns the holder's instance; the first call triggers the holder's static initialisation.
     */
    public static synchronized ProjectRequestAssociationUtil getInstance() throws Exception
    {
        return ProjectRequestAssociationUtil.ObjectHolder.instance;
    }

  /**
   * Request-level entry point. It reads the project id from the "projectid" parameter and the
   * request id from the WORKORDERID attribute, falling back to the parameter, then delegates to
   * associateProjectToRequestInDB. It returns false after reporting any exception to the request,
   * and true otherwise.
   */
  public Boolean associateProjectToRequest(SDRequestWrapper sdRequest)throws Exception
    {                       
        Boolean returnTo = true;
        try 
            {
	    // A missing or non-numeric projectid makes the Long constructor throw
	    // NumberFormatException, which the catch below turns into an error message and a false
	    // result.
	    Long projectid = new Long(sdRequest.getParameter("projectid"));
            // An attribute set by an earlier step takes precedence over the request parameter of
            // the same name.
            Object requests = sdRequest.getAttribute("WORKORDERID");
            if (requests == null)
            requests =new Long(sdRequest.getParameter("WORKORDERID"));

            // Only a single Long id is handled; any other attribute type, such as an array, falls
            // through with no association and no message, yet still returns true.
            if (requests instanceof Long)
            {                                 
                associateProjectToRequestInDB(projectid,(Long) requests);
                messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
            }    
              }  
            catch(Exception e)
            {
               logger.log(Level.SEVERE,"Error Occurred While Associating Project to Request{0}",e);        
               messageUtil.handleServiceDeskException(sdRequest, e);
               returnTo = false;                                
            }
        return returnTo;         
    }

  /**
   * Persists one project-request link after the permission check. The steps run in order:
   * validation, insert, HASPROJECT flag, request history, project entity history, then the custom
   * trigger. Any failed permission check ends in an "autherror" service-desk exception.
   */
  public void associateProjectToRequestInDB(Long projectid,Long requestid) throws Exception
  {                  
    Boolean isPermitted = false;    
    // A technician needs all three: the ModifyRequests role, access to this particular request,
    // and EditProject permission on the project. The && chain stops at the first false.
    if(HdServiceDeskUtil.getInstance().isTechnician()){ 
    	
        isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") &&  
                         WorkOrderUtil.getInstance().checkUserAccessPersmission(requestid) &&
                      ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject",projectid,null,null);
    } 
    else
    {
        // Requesters get no access at all unless the global setting that shows project association
        // to requesters is on. Then their project role must carry EditProject, and they must be
        // able to access the request.
        if(ServiceDeskUtil.getInstance().showProjAssociationtoRequester())
        {
        Long roleId = permUtil.getUserProjectRole(HdServiceDeskUtil.getInstance().getUserId(),projectid);
        isPermitted = permUtil.checkRoleTOPermisson(roleId, "EditProject")  &&
              WorkOrderUtil.getInstance().checkUserAccessPersmission(requestid);
         }
     }
     if(isPermitted)
     {
   		
	  try{
	    	 // An SDPAPIException from this validation is rethrown as the "onlyone" association
	    	 // message, with the localised project label as its parameter.
	    	 WorkOrderAuthorizationUtil.getInstance().validateAssociateInput("project", "request_project_association", requestid, projectid);
	   	}
	    	catch(SDPAPIException ex){
	    		  // The bundle is built for the current user, so the parameter text appears in
	    		  // that user's language.
	    		  SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	                  List paramsList = new LinkedList();
	                  paramsList.add(bnd.getString("common.project"));
			throw messageUtil.constructSDException("sdp.api.request.association.onlyone", paramsList); 
			    		  
	              }
             
      // The project details are loaded before the insert; they are reused as the payload for the
      // entity history and the trigger.
      ProjectForm pjform = projectUtil.getProjectDetails(projectid);
      DataObject dob = ResourcesUtil.getInstance().constructDataObject(); 
      // One WOToProjects row holds the link; the database assigns the other columns, such as
      // ASSOCIATIONID, on add.
      Row row = new Row("WOToProjects");  
      row.set("WORKORDERID",requestid);
      row.set("PROJECTID",projectid);      
      dob.addRow(row);                              
      dob = ResourcesUtil.getInstance().add(dob); 
      // HASPROJECT on the work order mirrors the link so request views can flag it; dissociation
      // sets it back to false.
      WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", true, requestid);
      // Writes a request-side history entry whose diff column is PROJECTID, through
      // addToWOHistory's ADD branch.
      addToWOHistory("ADD_Project", requestid, projectid);
      // The form carries the request id so that the project's history and trigger payload know
      // which request was linked.
      pjform.setWORKORDERID(new Long(requestid));

      HistoryUtil.getInstance().createEntityHistory(null, pjform, "requestAssociation", "ADD",projectid ); 
      
      // Fetches the request through the v3 GET API helper so that the trigger receives the same
      // JSON shape the API returns.
      JSONObject requestJSON = (JSONObject)SDPAPIUtil.invokeGetAPI("request", requestid, null, null, true, true, false, null).er.getData();
      CustomTriggerUtil.getInstance().invokeCustomTrigger("project", "ProjectRequestAssociated", null, pjform.getTransformedJSON(), "request", requestJSON);
      
      }     
    else
    throw messageUtil.constructSDException("sdp.common.operation.autherror");  
  }
  
  /**
   * Request-level entry point for removing one request from a project. Unlike the associate path,
   * it reads WORKORDERID only from the request attribute, with no fallback to the parameter.
   */
  public Boolean dissociateRequestFromProject(SDRequestWrapper request)throws Exception
    {                       
        Boolean returnTo = true;
        try 
            {  
	     Long projectid = new Long(request.getParameter("projectid"));
             Object requests = request.getAttribute("WORKORDERID");	                                  
             // A missing or non-Long attribute skips the work silently, and the method still
             // returns true.
             if (requests instanceof Long)
                {
                 // The single id is wrapped in an array because the DB method accepts a batch.
                 Long incidents[]={ (Long)requests};
                  disassociateProjectToRequestInDB(projectid,incidents);                                              
                  messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
                }                                           
	    } 
	    catch(Exception e)
            {
	    	// The exception is appended to the message text; the stack trace goes to stderr on the
	    	// next line.
	    	logger.log(Level.SEVERE,"Error Occured While Dissociating Request From Project "+e);
                e.printStackTrace();
	    	messageUtil.handleServiceDeskException(request, e);
	        returnTo = false;                                             
            }          
        return returnTo;
    }                              


  /**
   * Removes request-project links for a batch of requests. Project-level permission is checked
   * once, and request-level permission for each id. The loop stops at the first id that fails its
   * check by throwing "autherror", so ids handled before it stay dissociated.
   */
  public void disassociateProjectToRequestInDB(Long projectId,Long[] incidents)throws Exception
  {       
      // A null or empty batch returns before any permission check and changes nothing.
      if(incidents == null || incidents.length == 0){
          return;
      }
      Boolean isProjectOperationPermitted = false;
      // At the project level a technician needs only EditProject here; the ModifyRequests role is
      // checked per request inside the loop.
      if(HdServiceDeskUtil.getInstance().isTechnician()){          
      isProjectOperationPermitted =  ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null,null);
      }
      else
      {           
       // Requesters are denied outright when project association is hidden from them, since
       // isProjectOperationPermitted stays false.
       if(ServiceDeskUtil.getInstance().showProjAssociationtoRequester()){
	    Long roleId = permUtil.getUserProjectRole(HdServiceDeskUtil.getInstance().getUserId(),projectId);
	    isProjectOperationPermitted = permUtil.checkRoleTOPermisson(roleId, "EditProject");	 		
       }
      }

    if(isProjectOperationPermitted){    
     
    for(int count =0 ; count < incidents.length; count++)
    {
    Boolean isPermitted = false;            
    if(HdServiceDeskUtil.getInstance().isTechnician()){
       isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") &&
                    WorkOrderUtil.getInstance().checkUserAccessPersmission(incidents[count]) ;
        }
        else
        {           
         // For a permitted requester, the per-request check is only whether they can access that
         // request; the EditProject role was verified once above.
         if(ServiceDeskUtil.getInstance().showProjAssociationtoRequester()){
	    isPermitted = WorkOrderUtil.getInstance().checkUserAccessPersmission(incidents[count]);	 		
         }
      }

   if(isPermitted)
    {      
      ProjectForm pjform = projectUtil.getProjectDetails(projectId); 
      logger.log(Level.FINE,"Project UTil inside projecct module check and dissociation is completed");
      // The delete matches on WORKORDERID alone, so it removes every WOToProjects row for that
      // request, whatever project each row names.
      Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), incidents[count],QueryConstants.EQUAL);
      ResourcesUtil.getInstance().delete(crit);
      DataObject dob = ResourcesUtil.getInstance().constructDataObject();       
      // The flag is cleared with no check for other remaining links, which is consistent with the
      // delete above removing all of this request's links.
      WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", false, incidents[count]);
      // The history diff records projectId as the previous value and "-" as the current value.
      addToWOHistory("REMOVE_Project", incidents[count], projectId);        
      dob = ResourcesUtil.getInstance().add(dob); 
      
      // Each iteration sets this request's id on a freshly loaded form before the project history
      // entry is written.
      pjform.setWORKORDERID(incidents[count]);

     HistoryUtil.getInstance().createEntityHistory(null, pjform, "requestAssociation", "DELETE",projectId );   
     
     JSONObject requestJSON = (JSONObject)SDPAPIUtil.invokeGetAPI("request", incidents[count], null, null, true, true, false, null).er.getData();
     // Fires the dissociation trigger for each request in turn, carrying the project JSON and that
     // request's API JSON.
     CustomTriggerUtil.getInstance().invokeCustomTrigger("project", "ProjectRequestDissociated", null, pjform.getTransformedJSON(), "request", requestJSON);
    
        }
    else
    throw messageUtil.constructSDException("sdp.common.operation.autherror");             
    }
   }
    else
    {
       // Reached when the project-level check fails, before any request in the batch is touched.
       throw messageUtil.constructSDException("sdp.common.operation.autherror");    
    }
}

  /**
   * Writes an UPDATE history entry on the request, plus one PROJECTID diff row. The operation is
   * matched by substring, so any text containing "ADD_Project" or "REMOVE_Project" selects a
   * branch, and any other text writes nothing.
   */
  public void addToWOHistory(String operation, Long requestid,Long projectid) throws Exception {
    Long userId = HdServiceDeskUtil.getInstance().getUserId();
    WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
      if(operation.indexOf("ADD_Project")!= -1)
      {
        // addWOHistory creates the WorkOrderHistory row; its generated HISTORYID is read back from
        // the returned DataObject to link the diff.
        DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
        // WorkOrderUtil's three-argument diff is used for adds, with the project id as text, e.g.
        // "12" for project 12.
        DataObject historyDiffWODO = woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory",
              "HISTORYID"),  "PROJECTID", projectid.toString());
      	logger.log(Level.FINE, "addToWOHistory() historyWODO:{0}\n historydiffWODO: {1}", new Object[]{historyWODO, historyDiffWODO});
      }
      else if(operation.indexOf("REMOVE_Project")!= -1)
      {
    	DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
      	// Removals use this class's four-argument addWOHistoryDiff: with project 12, PREV_VALUE is
      	// "12" and CURRENT_VALUE is "-".
      	DataObject historyDiffWODO = addWOHistoryDiff(((Long)historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID")), "PROJECTID", projectid.toString(), "-");
      	logger.log(Level.FINE, "addToWOHistory() historyWODO:{0}\n historydiffWODO: {1}", new Object[]{historyWODO, historyDiffWODO});
      }
  }
  
   /**
    * Counts the live requests linked to a project that the current user may see. It builds a
    * WOToProjects query, lets getModifiedQuery adjust it, ANDs in parent-only, project, site, role
    * and requester criteria, and reads the total from the table model.
    */
   public Long getProjectRequestsCount(Long projectId) throws Exception 
    { 
        
        Long userID = sdeskUtil.getUserId();
        SelectQuery qry = new SelectQueryImpl(Table.getTable("WOToProjects"));
        qry.addSelectColumn(Column.getColumn("WOToProjects", "ASSOCIATIONID"));
        // The inner join keeps only links whose work order still exists in the live WorkOrder
        // table.
        qry.addJoin(new Join("WOToProjects", "WorkOrder",
                    new String[]{"WORKORDERID"},
                    new String[]{"WORKORDERID"},
                    Join.INNER_JOIN));
        // WorkOrderStates and WorkOrder_Queue are joined because the role restriction criteria
        // below are built against exactly these three table names.
        qry.addJoin(new Join("WorkOrder","WorkOrderStates",
                    new String[]{"WORKORDERID"},
                    new String[]{"WORKORDERID"},
                    Join.INNER_JOIN));
            // A left join, so requests with no queue row still count.
            qry.addJoin(new Join("WorkOrder","WorkOrder_Queue",
                    new String[]{"WORKORDERID"},
                    new String[]{"WORKORDERID"},
                    Join.LEFT_JOIN));
        // The hook runs before the criteria are set, so an override sees the joins but not the
        // filters.
        qry = getModifiedQuery(qry);
        // Only rows whose ISPARENT is true are counted.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL));
        // Each of the three optional restrictions is ANDed in only when non-null; a null means no
        // restriction of that kind for this user.
        Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getOnlySiteRestrictionCritWithOper(userID, "WorkOrder", "IN");
        if(siteCriteria != null){
            crit = crit.and(siteCriteria);
        }
		Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null);
        if(roleCriteria != null){
            crit = crit.and(roleCriteria);
        }
        // For technicians this returns null, since getUserRestrictionCriteria restricts requesters
        // only.
        Criteria requesterCriteria = getUserRestrictionCriteria(userID, "WorkOrder", null);
        if(requesterCriteria != null){
            crit = crit.and(requesterCriteria);
        }
        qry.setCriteria(crit);
        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(qry);
        // The result is the table model's total record count, so each matching association row
        // counts once.
        return impl.getTotalRecordsCount();
    }
  
    /**
     * Archive counterpart of getProjectRequestsCount. It runs over Arc_WOToProjects joined to
     * Arc_WorkOrder, with no ISPARENT filter, and uses getTechnicianScopeCriteria instead of the
     * live site and role criteria.
     */
    public Long getArcProjectRequestsCount(Long projectId) throws Exception
    {
        
        Long userID = sdeskUtil.getUserId();
        SelectQuery qry = new SelectQueryImpl(Table.getTable("Arc_WOToProjects"));
        qry.addSelectColumn(Column.getColumn("Arc_WOToProjects", "ASSOCIATIONID"));
        qry.addJoin(new Join("Arc_WOToProjects", "Arc_WorkOrder",
                    new String[]{"WORKORDERID"},
                    new String[]{"WORKORDERID"},
                    Join.INNER_JOIN));
        qry = getModifiedQuery(qry);
        Criteria crit = new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL);
        // Null for non-technicians, for SDAdmin, and for technicians without the "Restrict site
        // access" role, in which case the project filter alone applies.
        Criteria siteCriteria = getTechnicianScopeCriteria(userID);
        if(siteCriteria != null){
            crit = crit.and(siteCriteria);
        }
        Criteria requesterCriteria = getUserRestrictionCriteria(userID, "Arc_WorkOrder", null);
        if(requesterCriteria != null){
            crit = crit.and(requesterCriteria);
        }
        qry.setCriteria(crit);
        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }

    /**
     * Builds the listing query for a project's live requests, starting from the "All_Requests"
     * view query. It adds the dynamic WorkOrder_Fields columns and the WOToProjects link columns,
     * filters on the project, and adds requester scoping only for requesters. userType is read but
     * the view name is fixed.
     */
    public SelectQuery getActiveRequestSQ(String projectId, Long userID) throws Exception
    {
        String viewName = null;
        String userType = sdeskUtil.getUserType();
        viewName = "All_Requests";
        SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery(viewName, new HashMap());
        // The physical name of WorkOrder_Fields comes from MDHSettings, so the select column and
        // the join below must both use the same lookup.
        mappingSql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), "*"));
        // The join treats WorkOrder as aliased "wo" in the view query; the requester criteria
        // later use the same "wo" alias.
        mappingSql.addJoin(new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), new String[] {"WORKORDERID"},new String[] {"WORKORDERID"}, "wo", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),Join.LEFT_JOIN));
        
        mappingSql.addSelectColumn(Column.getColumn("WOToProjects", "PROJECTID"));
        mappingSql.addSelectColumn(Column.getColumn("WOToProjects", "WORKORDERID"));
        // A left join to WOToProjects; the PROJECTID criterion below keeps only linked rows, so in
        // effect it filters like an inner join.
        mappingSql.addJoin(new Join("WorkOrder", "WOToProjects",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, "wo", "WOToProjects",Join.LEFT_JOIN));
        // Any criteria already set by the view are kept and ANDed with the project filter instead
        // of being replaced.
        Criteria existing = mappingSql.getCriteria();
        if(existing == null){
            // projectId arrives as a String here and is compared to PROJECTID as given.
            mappingSql.setCriteria(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"),projectId, QueryConstants.EQUAL));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)));
        }
        if(userType != null && userType.equals("Requester"))
        {
        // Passing the view name allows getUserRestrictionCriteria to skip scoping when the view
        // permits it, returning null.
        Criteria reqCriteria = getUserRestrictionCriteria(userID, "wo", viewName);
            if(reqCriteria != null){
                mappingSql.setCriteria(mappingSql.getCriteria().and(reqCriteria));
            }
        }
        // This is RelationalAPI's query rewrite; unlike the count methods, this class's
        // getModifiedQuery hook is not called on the active query.
        SelectQuery modifiedQry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        return modifiedQry;
    }

    /**
     * Archive counterpart of getActiveRequestSQ. It starts from the archive associated-incidents
     * query, adds on-behalf-of, site, template and service columns, links Arc_WOToProjects, and
     * applies the project filter and requester scoping.
     */
    public SelectQuery getArchiveRequestSQ(String projectId, Long userID) throws Exception
    {
        String userType = sdeskUtil.getUserType();
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        // AaaUser is joined under the alias "oboaaa" on OBOID, so the on-behalf-of user's
        // FIRST_NAME can be selected as "OnBehalfOf".
        Join oboUserName = new Join("Arc_WorkOrder", "AaaUser", new String[] {"OBOID"}, new String[] {"USER_ID"}, "Arc_WorkOrder", "oboaaa",Join.LEFT_JOIN);
        mappingSql.addJoin(oboUserName);
        mappingSql.addSelectColumn(Column.getColumn("Arc_WOToProjects", "PROJECTID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WOToProjects", "WORKORDERID"));
        
        // Archived rows store names such as SITENAME and SERVICENAME directly; these columns are
        // exposed under the display aliases Site and Service.
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "SITENAME", "Site"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TEMPLATEID","TemplateId"));
                
                                
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "SERVICENAME", "Service"));
        mappingSql.addSelectColumn(Column.getColumn("oboaaa", "FIRST_NAME", "OnBehalfOf"));  
        mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WOToProjects",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},Join.LEFT_JOIN));
        // The overridable hook runs here before the filters are attached, and RelationalAPI's
        // rewrite runs at the end.
        mappingSql = getModifiedQuery(mappingSql);
        Criteria existing = mappingSql.getCriteria();
        if(existing == null){
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"),projectId, QueryConstants.EQUAL));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)));
        }
        if(userType != null && userType.equals("Requester"))
        {
            // A null view name means the skip-scoping check is made without a view.
            Criteria reqCriteria = getUserRestrictionCriteria(userID, "Arc_WorkOrder", null);
            if(reqCriteria != null){
                mappingSql.setCriteria(mappingSql.getCriteria().and(reqCriteria));
            }
        }
        SelectQuery modifiedQry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        return modifiedQry;
    }

   	/**
   	 * Returns the visibility filter for requesters, or null for any other user type. A requester
   	 * sees the requests they raised, made on behalf of someone else, or edited, ORed with a wider
   	 * scope taken from their manager role. For example, for requester 7 with a department role in
   	 * department 3 and alias "wo", the result is wo.DEPTID=3 OR wo.REQUESTERID=7 OR wo.OBOID=7 OR
   	 * wos.EDITORID=7.
   	 */
   	public Criteria getUserRestrictionCriteria(Long userID, String tableAlias, String viewName) throws Exception
    {
        String userType = sdeskUtil.getUserType();
        Criteria critUser = null;
        if(userType != null && userType.equals("Requester"))
        {
            // When the view allows it, scoping is dropped entirely and null is returned, so no
            // restriction is applied.
            if(HdSelectQueryUtil.getInstance().isScopingCanBeSkipped(viewName, userType))
            {
                return null;
            }
            Criteria crtUsrMgr = new Criteria(Column.getColumn("UserManager", "USERID"), userID, QueryConstants.EQUAL);
            // The entire UserManager table is cached under "USER_MANAGER"; the table list passed
            // with it ties the cache entry to UserManager and AaaUser.
            DataObject usrmgrDo = (DataObject)CacheUtil.getFromCache("USER_MANAGER");
            if(usrmgrDo == null)
            {
                usrmgrDo = DataAccessUtil.getInstance().get("UserManager",(Criteria) null);
                ArrayList tablesList = new ArrayList();
                tablesList.add("UserManager");
                tablesList.add("AaaUser");
                CacheUtil.addToCache("USER_MANAGER", usrmgrDo, tablesList);
            }
            if(!usrmgrDo.isEmpty())
            {
                // A requester with no UserManager row skips the role branches and gets only the
                // requester, OBO and editor conditions.
                Row rowDept = usrmgrDo.getRow("UserManager", crtUsrMgr);

                if(rowDept != null)
                {
                    Integer mRole =(Integer)rowDept.get("MANAGERROLE");
                    // Department managers see their department's requests. Live tables are matched
                    // on DEPTID; archived rows store the department name, so the id is first
                    // looked up in DepartmentDefinition.
                    if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole))
                    {
                        Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(userID);
                        if(tableAlias.equals("wo") || tableAlias.equals("WorkOrder"))
                        {
                            critUser = new Criteria(Column.getColumn(tableAlias, "DEPTID"), userDeptID, QueryConstants.EQUAL);
                        }
                        else if(tableAlias.equals("Arc_WorkOrder"))
                        {
                            // With no department id on the archive path, critUser stays null and
                            // only the personal conditions below apply.
                            if(userDeptID != null)
                            {
                                Criteria critDept = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptID, QueryConstants.EQUAL);
                                String deptName = (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", critDept, "DEPTNAME");
                                if(deptName != null){
                                    critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
                                }else{
                                    critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), null, QueryConstants.EQUAL);
                                }
                            }
                        }
                    }
                    else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole))
                    {
                        // Site managers are matched on SITEID for live rows. A site id of -1 is
                        // turned into a SITEID-is-null match.
                        Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(userID);
                        if(tableAlias.equals("wo") || tableAlias.equals("WorkOrder"))
                        {
                            if(userSiteID != -1L){
                                critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"), userSiteID, QueryConstants.EQUAL);
                            }else{
                                critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"),null, QueryConstants.EQUAL);
                            }
                        }
                        else if(tableAlias.equals("Arc_WorkOrder"))
                        {
                            // Archived rows are matched by SITENAME, looked up from SDOrganization
                            // by ORG_ID; if no name is found, the match is on a null SITENAME.
                            Criteria critSiteID = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), userSiteID, QueryConstants.EQUAL);
                            String siteName = (String) DBUtilities.getInstance().getResultObject("SDOrganization", critSiteID, "NAME");
                            if(siteName != null){
                                critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteName, QueryConstants.EQUAL, false);
                            }else{
                                critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), null, QueryConstants.EQUAL);
                            }
                        }
                    }
                    else if(UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole))
                    {
                        // Account managers are matched on the account mapping table that fits the
                        // alias, live or archived.
                        String tableName = null;
                        if(tableAlias.equals("wo") || tableAlias.equals("WorkOrder"))
                        {
                            tableName = "WorkOrderAccountMapping";
                        }
                        else if(tableAlias.equals("Arc_WorkOrder"))
                        {
                            tableName = "Arc_WorkOrderAccountMapping";
                        }
                        Long userAccountID = MSPFactory.getAccountUtil().getRequesterAccount(userID);
                        critUser = new Criteria(Column.getColumn(tableName, "ACCOUNTID"), userAccountID, QueryConstants.EQUAL);
                    }
                    else if(ServiceDeskUtil.isSCPLicense() && UserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(mRole)){
                        Criteria requesterIdCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userID, QueryConstants.EQUAL);
                        Row requestAccountMappingRow = DBUtilities.getInstance().getTheFirstRow("RequesterAccountMapping",requesterIdCrit);
                        Long userSubAccountID = (Long) requestAccountMappingRow.get("SUBACCOUNTID");

                        String tableName = null;
                        if (tableAlias.equals("wo") || tableAlias.equals("WorkOrder")) {
                            tableName = "WorkOrderAccountMapping";
                        } else if (tableAlias.equals("Arc_WorkOrder")) {
                            tableName = "Arc_WorkOrderAccountMapping";
                        }
                        // A sub-account takes precedence: its id matches SUBACCOUNTID. Without
                        // one, the match is ACCOUNTID with a null SUBACCOUNTID, so requests tied
                        // to sub-accounts are excluded.
                        if (userSubAccountID != null) {
                            critUser = new Criteria(Column.getColumn(tableName, "SUBACCOUNTID"), userSubAccountID, QueryConstants.EQUAL);;
                        } else {
                            Long userAccountID = (Long) requestAccountMappingRow.get("ACCOUNTID");
                            if (userAccountID != null) {
                                critUser = new Criteria(Column.getColumn(tableName, "ACCOUNTID"), userAccountID, QueryConstants.EQUAL);
                                critUser = critUser.and(new Criteria(Column.getColumn(tableName, "SUBACCOUNTID"), null, QueryConstants.EQUAL));
                            }
                        }
                    }
                    else if (UserAdminUtil.MANAGERROLE_ALL_REQUEST.equals(mRole))
                    {
                        // Managers of all requests return null right away, skipping the personal
                        // conditions, so they are not restricted at all.
                        critUser = null;
                        return critUser;
                    }
                }
            }
            // REQUESTERID is always included for a scoped requester, ORed with any role-based
            // criterion built above.
            Criteria critRequester = new Criteria(Column.getColumn(tableAlias, "REQUESTERID"), userID, QueryConstants.EQUAL);
            if(critUser != null)
            {
                critUser = critUser.or(critRequester);
            }
            else
            {
                critUser = critRequester;
            }
            Criteria critOBOUser = new Criteria(Column.getColumn(tableAlias, "OBOID"), userID, QueryConstants.EQUAL);
            if(critOBOUser != null)
            {
                critUser = critUser.or(critOBOUser);
            }
            // EDITORID lives in the states table, so the alias is switched: "wo" becomes "wos" and
            // "WorkOrder" becomes "WorkOrderStates". "Arc_WorkOrder" stays as it is.
            if(tableAlias.equals("wo"))
            {
                tableAlias = "wos";
            }
            else if(tableAlias.equals("WorkOrder"))
            {
                tableAlias = "WorkOrderStates";
            }
            Criteria critEditorUser = new Criteria(Column.getColumn(tableAlias, "EDITORID"), userID, QueryConstants.EQUAL);
            if(critEditorUser != null)
            {
                if(critUser != null)
                {
                    critUser = critUser.or(critEditorUser);
                }
                else
                {
                    critUser = critEditorUser;
                }
            }
        }
        return critUser;
    }

	/**
	 * Writes one WorkOrderHistoryDiff row for an existing history entry and returns the added
	 * DataObject. The addToWOHistory REMOVE branch uses it to record a previous value and a
	 * current value.
	 */
	public DataObject addWOHistoryDiff(Long historyID,String strColName,String strPrevValue,String strCurrValue)throws Exception    
	{
	    Row histDiffRow = new Row("WorkOrderHistoryDiff");
	    histDiffRow.set("HISTORYID", historyID);
	    histDiffRow.set("COLUMNNAME", strColName);
	    histDiffRow.set("PREV_VALUE", strPrevValue);
	    histDiffRow.set("CURRENT_VALUE", strCurrValue);                
	    DataObject historyDiffDO = ResourcesUtil.getInstance().constructDataObject();
	    historyDiffDO.addRow(histDiffRow);                
	    DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);                
	    return addedHistory;
	}
  
  /**
   * Builds an archive site filter from a technician's sites; other user types get null. Archived
   * rows are matched by SITENAME using the values of the user's site map. An empty or null map
   * also gives null.
   */
  private Criteria getArcSiteCriteria(Long userId, String userType) throws Exception{
		
        Criteria userSiteCriteria = null;	
        if(userType.equals("Technician")){
               Map userSitesMap = HdServiceDeskUtil.getInstance().getUserSites(userId);
               Criteria sCriteria = null;
               if(userSitesMap != null && userSitesMap.size() > 0){
                       Object[] siteNames = userSitesMap.values().toArray();
                       if(siteNames != null && siteNames.length > 0){                               
                   		for(int i=0;i<siteNames.length;i++){
                                    String siteName = siteNames[i].toString();
                                    // If any site value equals this text, rows with a null
                                    // SITENAME are included too, ORed with the IN list over all
                                    // names.
                                    if("Not associated to any site".equals(siteName)){
                                            userSiteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder","SITENAME"), null, QueryConstants.EQUAL);
                                            break;
                                    }
                   				
                   		}                     
                        if (userSiteCriteria == null) {
                         // Without that special value the filter is just SITENAME IN the names.
                         // The list still contains the special text itself in both branches.
                         userSiteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN);
                        }else{
                         userSiteCriteria = userSiteCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
                        }                           								 
                   		}else{
                                       logger.log(Level.FINE, " siteNames is NULL/Empty @ getAssociatedSiteCriteriaForArcWO >> {0}", siteNames);
                       }
               }
        }
        return userSiteCriteria;
}
  
  /**
   * Returns the archive visibility filter for a restricted technician, or null for no restriction.
   * Only a technician who is not SDAdmin and holds "Restrict site access" gets one. Owned or
   * requested rows are always included, widened by the first matching view role: ViewScopedReq
   * adds nothing, ViewQueueReq adds queue and site pairs, and ViewAssociatedSiteData adds the site
   * filter.
   */
  public Criteria  getTechnicianScopeCriteria(Long technicianId) throws Exception {
		
		Criteria technicianScopeCriteria = null;
		// Roles are read from the current login credential, not from the technicianId argument;
		// only the ownership criteria below use technicianId.
		Credential cred = AuthUtil.getUserCredential();
    	List roles = cred.getRoles();
    	Criteria finalCrit = null;
		if(sdeskUtil.getUserType().equals("Technician")){
                        Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), technicianId, QueryConstants.EQUAL);
                        Criteria requesterCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), technicianId, QueryConstants.EQUAL);
                        // The base scope is rows the technician owns or requested.
                        technicianScopeCriteria = ownerCrit.or(requesterCrit);
                        if(!roles.contains("SDAdmin")){
                            if(roles.contains("Restrict site access")){
                                
                                        if(roles.contains("ViewScopedReq")){
                                                    // ViewScopedReq is checked first, so a technician
                                                    // who also holds the queue or site roles gets only
                                                    // the base scope.
                                                    finalCrit = technicianScopeCriteria;
                                        }else if(roles.contains("ViewQueueReq")){

                                                    Criteria queueCriteria = null;
                                                    DataObject techQueueDataObject = QueueUtil.getInstance().getTechnicianQueueDO(technicianId); 
                                                    Map techSiteMap = HdServiceDeskUtil.getInstance().getTechnicianSites(technicianId);    				
                                                    int siteCnt = techSiteMap.size();
                                                    ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
                               		    // The localised default-organisation label is looked up in
                               		    // the current user's locale, to detect it among the site
                               		    // names.
                               		    String siteStr = bundle.getString("sdp.admin.org.technician.organizationdefault");
                                            Object[] siteNames = new String[siteCnt+1];
                                            // When the technician's site map includes the
                                            // default-organisation label, a null value is added
                                            // under an extra key, so the site IN list also carries
                                            // null.
                                            if(techSiteMap.containsValue(siteStr)){
                                                        techSiteMap.put(new Long(1), null);
                                            }
                                            siteNames = techSiteMap.values().toArray();
                                             
                                                    ArrayList techQueue = new ArrayList();
                                                    // Queue names are collected without duplicates, so
                                                    // each queue adds exactly one condition.
                                                    if (!techQueueDataObject.isEmpty()) {
                                                            Iterator queNameItr = techQueueDataObject.get("QueueDefinition", "QUEUENAME");
                                                            while (queNameItr.hasNext()) {
                                                                    String queueName = (String) queNameItr.next();
                                                                    if (!techQueue.contains(queueName)){
                                                                            techQueue.add(queueName);
                                                                    }
                                                            }
                                                    }
                                                    if (techQueue.size() > 0) {
                                                            Iterator queueIter = techQueue.iterator();
                                                            while (queueIter.hasNext()) {
                                                                    String queueName = (String) queueIter.next();
                                                                    if (queueCriteria == null) {
                                                                      // Each queue contributes QUEUENAME = queue AND
                                                                      // SITENAME IN the technician's sites. These pairs
                                                                      // are ORed together, so a row must match one of the
                                                                      // queues within the allowed sites.
                                                                      queueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                                                                      queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
                                                                    } else {
                                                                        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                                                                        c = c.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
                                                                                queueCriteria = queueCriteria.or(c);
                                                                    }
                                                        }
                                                 }
                                            // With no queues, only the base scope remains.
                                            if(queueCriteria != null){
                                                    technicianScopeCriteria = technicianScopeCriteria.or(queueCriteria);
                                            }
                                           finalCrit = technicianScopeCriteria;
                                       }else if(roles.contains("ViewAssociatedSiteData")){
                                            // Reuses the archive site filter; if it is null, only
                                            // the base scope applies.
                                            Criteria siteCriteria = getArcSiteCriteria(technicianId, "Technician");
                                            if(siteCriteria != null){
                                                            technicianScopeCriteria = technicianScopeCriteria.or(siteCriteria);
                                            }
                                            finalCrit = technicianScopeCriteria;
                                          
                                       }   
                              }else{
                                      // A non-admin technician without "Restrict site access" gets
                                      // null, which means no added restriction; a restricted
                                      // technician holding none of the three view roles also ends
                                      // with null.
                                      finalCrit = null;
                             }
                       }
             }	
             return finalCrit;
    }    
    
    /**
     * Hook applied to the count queries and the archive listing query before their criteria are
     * set; here it returns the query unchanged.
     */
    public SelectQuery getModifiedQuery(SelectQuery qry) throws Exception
    {
        /**
         * Overidable Method
         */
        return qry;
    }
}
