/*
 * Reads, displays, creates, edits, closes and deletes problem records, and manages their links to
 * incidents, services, assets, solutions and resolution text. Reads start from getProblemDO, which
 * joins the problem to its related tables in one query and drops asset links outside the current
 * technician's site scope; the map builders turn that DataObject into display or form values.
 * Write methods mostly load a DataObject, change its rows, add a ProblemHistory row with one diff
 * row per changed column, and persist everything through ResourcesUtil in one call. Several of
 * them then refresh CMDB counters, send notifications and run the custom post-DB workflow with the
 * bean read before the change and the bean read after it. One lazily created instance and its
 * ProblemAndChangeUtil helper are shared by every caller.
 */
package com.adventnet.servicedesk.problem;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only instance field is the helper reference; everything else a method needs is held in local
 * variables, so one shared instance serves every request.
 */
public class ProblemManagementUtil {

    /**
     * Holds the shared instance; getInstance creates it on the first call and returns the same
     * object afterward.
     */
    private static ProblemManagementUtil pmUtil = null;
    private static Logger logger = Logger.getLogger(ProblemManagementUtil.class.getName());
    /**
     * Helper used by nearly every method for history and diff rows, site-restriction criteria,
     * user joins, attachments, CMDB updates and sending notifications; it is set once in the
     * constructor.
     */
    private ProblemAndChangeUtil pcUtil = null;

    private ProblemManagementUtil() throws Exception{
        this.pcUtil = ProblemAndChangeUtil.getInstance();
    }

    /**
     * Creation may throw because the constructor fetches the ProblemAndChangeUtil instance; a
     * failed call leaves pmUtil null, so the next call tries again.
     */
    public static ProblemManagementUtil getInstance() throws Exception{
        if(pmUtil == null){
            pmUtil = new ProblemManagementUtil();
        }
        return pmUtil;
    }

    /**
     * Builds one select rooted at Problem that joins every table the detail, edit and delete paths
     * read, keyed on PROBLEMID, so a single fetch yields the problem, its description, resolution
     * texts, queue, site, services, assets, incident links, solution links and user-defined
     * fields. The id arrives as a string and is parsed with new Long, so a non-numeric id fails
     * with NumberFormatException before the fetch runs. After the fetch, asset links the current
     * technician may not see are dropped from the returned DataObject.
     */
    public DataObject getProblemDO(String problemId) throws Exception{
        long time = System.currentTimeMillis();
        // sol names the SOLUTIONID column that both solution link tables share with Solution; the
        // two solution joins further down use it on both sides.
        String entityPKField = "PROBLEMID",sol = "SOLUTIONID";
        String[] pks = {entityPKField};
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
        sql.addSelectColumn(Column.getColumn("Problem", "*"));
        sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping","*"));
        sql.addSelectColumn(Column.getColumn("Problem_Fields","*"));
        sql.addSelectColumn(Column.getColumn("ProblemResolution","*"));
        sql.addSelectColumn(Column.getColumn("RootCause","*"));
        sql.addSelectColumn(Column.getColumn("ImpactDetail","*"));
        sql.addSelectColumn(Column.getColumn("Symptom","*"));
        sql.addSelectColumn(Column.getColumn("ProblemToAsset","*"));
        sql.addSelectColumn(Column.getColumn("ProblemToService","*"));

        sql.addSelectColumn(Column.getColumn("SolutionToWorkAround","*"));
        sql.addSelectColumn(Column.getColumn("SolutionToResolution","*"));

        sql.addSelectColumn(Column.getColumn("Solution","*"));
        sql.addSelectColumn(Column.getColumn("WorkAround","*"));

        sql.addSelectColumn(Column.getColumn("ProblemToDescription","*"));
        sql.addSelectColumn(Column.getColumn("ProblemToQueue","*"));

        sql.addSelectColumn(Column.getColumn("SiteDefinition","*"));
        
        // The problem row references two users, so the user table is joined twice, under the alias
        // ProblemOwner for OWNERID and AaaUser for ORIGINATORID; getProblemDetails later reads
        // FIRST_NAME from each alias to fill TECHNICIAN and ORIGINATORNAME.
        pcUtil.addAaaUserToSQL(sql,"OWNERID","Problem","ProblemOwner");
        pcUtil.addAaaUserToSQL(sql,"ORIGINATORID","Problem","AaaUser");
        // SDUser is joined off the originator alias, which is where the ISVIPUSER flag read by
        // getProblemDetails comes from.
        pcUtil.addSdUserToSQL(sql,"USER_ID","AaaUser","SDUser");
        sql.addJoin(new Join("Problem","ProblemToQueue",pks,pks,1));
        sql.addSelectColumn(Column.getColumn("QueueDefinition","*"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME","QueueDefinition_QUEUENAME"));
        sql.addJoin(new Join("ProblemToQueue","QueueDefinition",new String[]{"QUEUEID"},new String[]{"QUEUEID"},"ProblemToQueue", "QueueDefinition", 1));
        
        sql.addJoin(new Join("Problem","ProblemResolution",pks,pks,1));
        sql.addJoin(new Join("Problem","RootCause",pks,pks,1));
        sql.addJoin(new Join("Problem","ImpactDetail",pks,pks,1));
        sql.addJoin(new Join("Problem","Symptom",pks,pks,1));
        HashMap map = new HashMap<String,String>(){
            {
                put("Problem",entityPKField);
                put("RootCause","ROOTCAUSEID");
                put("Symptom","SYMPTOMID");
                put("ImpactDetail","IMPACTID");
            }
        };
        sql.addJoin(new Join("Problem", "ProblemToIncidentMapping", pks, pks, 1));
        sql.addJoin(new Join("Problem", "Problem_Fields", pks, pks, 1));
        sql.addJoin(new Join("Problem", "ProblemToAsset", pks, pks, 1));
        sql.addJoin(new Join("Problem", "ProblemToService", pks, pks, 1));
        sql.addJoin(new Join("Problem", "ProblemToDescription", pks, pks, 1));
        sql.addJoin(new Join("Problem", "SolutionToResolution", pks, pks, 1));
        sql.addJoin(new Join("Problem", "SolutionToWorkAround", pks, pks, 1));

        // Solution is joined twice through the two link tables: via SolutionToResolution under its
        // own name and via SolutionToWorkAround under the alias WorkAround, so the resolution and
        // the workaround land in separately named tables of the DataObject; addProblemSolution
        // reads them back by those names.
        sql.addJoin(new Join("SolutionToResolution", "Solution", new String[]{sol}, new String[]{sol}, "SolutionToResolution", "Solution", 1));
        sql.addJoin(new Join("SolutionToWorkAround", "Solution", new String[]{sol}, new String[]{sol}, "SolutionToWorkAround", "WorkAround", 1));

        sql.addJoin(new Join("Problem", "SiteDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, "Problem", "SiteDefinition", 1));
        // The account mapping is fetched only under an MSP license; the block below reads
        // ACCOUNTID from it under the same licence condition.
        if(HdServiceDeskUtil.isMSPLicense())
        {
            sql.addSelectColumn(Column.getColumn("ProblemAccountMapping", "*"));
            sql.addJoin(new Join("Problem", "ProblemAccountMapping", pks, pks, 1));
        }
        // The criteria on PROBLEMID with the parsed id limits the fetch to this problem and its
        // joined rows.
        sql.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(problemId), 0));
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);
        // Asset ids the logged-in technician can see for this problem under the site restriction;
        // assets with no name are already left out by getSiteAssetsForTech.
        Vector userAssets = getSiteAssetsForTech(new Long(problemId), "IN");
        // Under MSP, assets shared with the problem's account also count as visible, so they are
        // appended before the filter below and survive it.
        if(HdServiceDeskUtil.getInstance().isMSPLicense()){ 
            Long accountId= (Long)dataObject.getFirstValue("ProblemAccountMapping","ACCOUNTID");
            // The ASSETID values of every linked asset are collected so getSharedAssets is asked
            // about exactly these resources.
            Iterator<Long> iter=dataObject.get("ProblemToAsset","ASSETID");
            List<Long> resourceIds = new ArrayList<>();
            iter.forEachRemaining(resourceIds::add);
            Vector sharedCiIds=MSPFactory.getMSPDeskUtil().getSharedAssets(accountId,null,resourceIds.toArray());
            userAssets.addAll(sharedCiIds);
        }
        // Rows to drop are collected first and deleted after the loop, so the row iterator is
        // never walked while rows are being removed. Example: links to assets 11, 12 and 13 with
        // visible ids {11, 13} delete only the row for 12. The deletion is recorded in this
        // DataObject only; updateAssetDetails puts back the links the technician cannot see before
        // an edit is persisted.
        Iterator temp = dataObject.getRows("ProblemToAsset");
        List<Row> deleteRowList = new ArrayList<>();
        while(temp.hasNext()){
            Row row = (Row)temp.next();
            Long assetId = (Long)row.get("ASSETID");
            if(!userAssets.contains(assetId))
            {
                deleteRowList.add(row);
            }
        }
        for(Row deleteRow : deleteRowList)
        {
            dataObject.deleteRow(deleteRow);
        }
        time = System.currentTimeMillis() - time;
        return dataObject;
    }

    /**
     * Convenience overload that loads the problem with getProblemDO, so the asset filtering there
     * also applies to the map returned here.
     */
    public HashMap getProblemDetails(String problemId,HttpServletRequest request)throws Exception{
    	return getProblemDetails(getProblemDO(problemId), request);
    }

    /**
     * Turns a problem DataObject into a map of display values: raw ids stay under their column
     * names and resolved, localized names go under keys such as CATEGORY, PRIORITY, STATUS and
     * GROUP, with the bundle's not-assigned text as the fallback. The Problem, ProblemResolution
     * and ProblemToDescription rows are dereferenced without null checks, so the DataObject must
     * contain them.
     */
    public HashMap getProblemDetails(DataObject dataObject,HttpServletRequest request)throws Exception{

        SDResourceBundle bnd = new SDResourceBundle(request);
        Row problemRow = dataObject.getRow("Problem");
        Row resolutionRow = dataObject.getRow("ProblemResolution");
        Row descRow = dataObject.getRow("ProblemToDescription");
        String notAssigned = bnd.getString("sdp.common.notassigned");
        String notAnalysed = bnd.getString("sdp.itil.common.notanalysed");
        String none = bnd.getString("sdp.admin.requesterDef.none");
        // noSite is the fallback shown as SITE when the problem has no site and sites are enabled.
        String noSite = bnd.getString("sdp.admin.org.technician.organizationdefault");

        Long problemId = (Long)problemRow.get("PROBLEMID");

        HashMap details = new HashMap();

        details.put("PROBLEMID",problemId);
        details.put("TITLE",problemRow.get("TITLE"));
        details.put("DESCRIPTION",problemRow.get("DESCRIPTION"));
        details.put("FULL_DESCRIPTION", descRow.get("FULL_DESCRIPTION"));

        details.put("DUEBYTIME",(Long)problemRow.get("DUEBYTIME"));
        details.put("REPORTEDTIME",(Long)problemRow.get("REPORTEDTIME"));
        details.put("UPDATEDTIME",(Long)problemRow.get("UPDATEDTIME"));
        details.put("CLOSEDTIME",(Long)problemRow.get("CLOSEDTIME"));
        // SITEID is reported only when sites are enabled; a null or empty value is stored as an
        // explicit null under the key, and the raw value is also put on the request as the SITEID
        // attribute.
        if(ServiceDeskUtil.getInstance().isSiteEnabled())
        {
        	if (problemRow.get("SITEID")!=null && !problemRow.get("SITEID").equals(""))
        	{
        		details.put("SITEID",problemRow.get("SITEID"));
        	}
        	else{
                details.put("SITEID",null);
        	}
            request.setAttribute("SITEID",problemRow.get("SITEID"));
        }

        // unassigned and notanalyzed repeat the two bundle lookups above under other names and
        // serve as fallbacks for the name lookups below.
        String unassigned = bnd.getString("sdp.common.notassigned");
        String notanalyzed = bnd.getString("sdp.itil.common.notanalysed");

        // checkAndAddDetail is given the aliased user tables from getProblemDO to fill
        // ORIGINATORNAME and TECHNICIAN from FIRST_NAME, with notAssigned passed as the fallback.
        pcUtil.checkAndAddDetail(dataObject,details,"AaaUser","ORIGINATORID",problemRow.get("ORIGINATORID"),"FIRST_NAME","ORIGINATORNAME" ,notAssigned);
        pcUtil.checkAndAddDetail(dataObject,details,"ProblemOwner","OWNERID",problemRow.get("OWNERID"),"FIRST_NAME","TECHNICIAN" ,notAssigned);

        // The VIP flag is read only when the allowed API keys include is_vipuser; otherwise
        // ISVIPUSER is forced to false, so the key is present either way.
        if(UserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_vipuser")) {
            pcUtil.checkAndAddBooleanDetail(dataObject, details, "SDUser", "ORIGINATORID", problemRow.get("ORIGINATORID"), "ISVIPUSER", "ISVIPUSER", Boolean.FALSE);    
        }
        else {
        	details.put("ISVIPUSER", false);
        }
        
        details.put("CATEGORYID", problemRow.get("CATEGORYID"));
        // Each id is paired with a readable name: the SDUtil lookup receives the id plus the
        // not-assigned text to return when no name is found.
        details.put("CATEGORY", SDUtil.getCategoryName(((Long) problemRow.get("CATEGORYID")), unassigned));

        details.put("SUBCATEGORYID", problemRow.get("SUBCATEGORYID"));
        details.put("SUBCATEGORY", SDUtil.getSubCategoryName(((Long) problemRow.get("SUBCATEGORYID")), unassigned));

        details.put("ITEMID", problemRow.get("ITEMID"));
        details.put("ITEM", SDUtil.getItemName(((Long) problemRow.get("ITEMID")), unassigned));

        details.put("PRIORITYID", problemRow.get("PRIORITYID"));
        details.put("PRIORITY", SDUtil.getPriorityName(((Long) problemRow.get("PRIORITYID")), unassigned));

        details.put("STATUSID", problemRow.get("STATUSID"));
        details.put("STATUS",SDUtil.getStatusName((Long)problemRow.get("STATUSID"),unassigned));
        
        details.put("IMPACTID", resolutionRow.get("IMPACTID"));
        // IMPACTID and IMPACT are taken from the resolution row here and are written again below
        // from the same source when the ProblemResolution table is present, where the fallback
        // becomes the literal Not Analysed.
        details.put("IMPACT",SDUtil.getImpactName((Long)resolutionRow.get("IMPACTID"),notanalyzed));
        
        if(ServiceDeskUtil.getInstance().isSiteEnabled()){
            details.put("SITE", SDUtil.getSiteName(((Long) problemRow.get("SITEID")), noSite));
        }

        // URGENCY defaults to the not-assigned text; when URGENCYID is set, its name is taken from
        // the urgency table built for that id, and URGENCYID is added to the map only in that
        // case.
        String urgency = unassigned;
        if (problemRow.get("URGENCYID") != null) {
            Hashtable urgencies = SDUtil.urgencyDefinition((Long)problemRow.get("URGENCYID"));
            urgency = (String)urgencies.get(problemRow.get("URGENCYID"));
            details.put("URGENCYID", problemRow.get("URGENCYID"));
        }

        details.put("URGENCY", urgency);
        // SERVICEID and ASSETID map ids to names rather than holding a single id, since a problem
        // may link several services and assets.
        HashMap serID = new HashMap();
        HashMap assID = new HashMap();
        if(dataObject.containsTable("ProblemToService")){
        	Iterator itr = dataObject.getRows("ProblemToService");
        	// The full service table is loaded once and each linked SERVICEID is looked up in it,
        	// so a service missing from the table maps to null.
        	Hashtable serMap = SDUtil.serviceDefinition(null,true);
        	while(itr.hasNext()){
        		Row servRow = (Row)itr.next();
        		serID.put(servRow.get("SERVICEID"),serMap.get(servRow.get("SERVICEID")));
        	}
        }

        HashMap qID = new HashMap();
        Long queueid = null;
        // When several queue rows exist, queueid ends up as the QUEUEID of the last row visited,
        // and that one value drives QUEUEID and GROUP below.
        if(dataObject.containsTable("ProblemToQueue")){
        	Iterator itr = dataObject.getRows("ProblemToQueue");
        	HashMap queueTable = HdServiceDeskUtil.getInstance().getAllGroupsToSelect(null,null,null,null,null,false,null);
        	while(itr.hasNext())
        	{
        		Row queueRow = (Row)itr.next();
        		queueid = (Long)queueRow.get("QUEUEID");
        		String queueName = QueueUtil.getInstance().getQueueName((Long)queueRow.get("QUEUEID"));
        		if(queueRow.get("QUEUEID") != null){
        			qID.put(queueRow.get("QUEUEID"), queueName);
        		}
        		else
        		{
        			qID.put(queueRow.get("QUEUEID"), null);
        		}
        	}
        }

        // GROUP shows the queue name, or the not-assigned text when the problem has no queue.
        details.put("QUEUEID", queueid);
        if(queueid!=null){
        	details.put("GROUP", QueueUtil.getInstance().getQueueName(queueid));
        }
        else
        {
        	details.put("GROUP", notAssigned);
        }
        details.put("SERVICEID",serID);

        // Each linked asset is shown by name; an asset for which getAssetName returns null is left
        // out of the ASSETID map.
        if(dataObject.containsTable("ProblemToAsset")){
        	Iterator itr = dataObject.getRows("ProblemToAsset");
        	while(itr.hasNext()){
        		Row assRow = (Row)itr.next();
        		String assetName = AssetUtil.getInstance().getAssetName(new Long(assRow.get("ASSETID").toString()));
        		if (assetName != null)
        			assID.put(assRow.get("ASSETID") ,assetName );
        	}
        }
        details.put("ASSETID",assID);

        // Exactly one of these branches runs: when ProblemResolution is present the resolution,
        // workaround, impact and known-error keys are filled and ROOTCAUSE and IMPACTDESC are not;
        // RootCause and ImpactDetail are consulted only when no ProblemResolution table exists,
        // and the final branch supplies the none text.
        if (dataObject.containsTable("ProblemResolution")) {
            details.put("RESOLUTION", dataObject.getFirstValue("ProblemResolution", "RESOLUTION"));
            details.put("WORKAROUND", dataObject.getFirstValue("ProblemResolution", "WORKAROUND"));
            details.put("IMPACTID", dataObject.getFirstValue("ProblemResolution", "IMPACTID"));
            if (dataObject.getFirstValue("ProblemResolution", "IMPACTID") != null)
                details.put("IMPACT", SDUtil.getImpactName(new Long(dataObject.getFirstValue("ProblemResolution", "IMPACTID").toString()), "Not Analysed"));
            // KNOWNERROR is unboxed directly, so the resolution row is expected to carry a
            // non-null value.
            boolean isError = ((Boolean) dataObject.getFirstValue("ProblemResolution", "KNOWNERROR")).booleanValue();
            // A print preview, signalled by the request attribute From set to PrintPreView, gets
            // Yes or No; any other caller gets checked or an empty string. The attribute is
            // removed afterwards so only this one call sees it.
            Object from= request.getAttribute("From");
        	if(from!=null && "PrintPreView".equals(from.toString())){
        		if(isError){
                    details.put("KNOWNERROR", "Yes");
        		}
        		else{
                    details.put("KNOWNERROR", "No");
        		}
        		request.removeAttribute("From");
        	}
        	else{
        		if(isError)
        			details.put("KNOWNERROR", "checked");
        		else
        			details.put("KNOWNERROR","");
        	}
            details.put("KNOWNERROR_COMMENTS", dataObject.getFirstValue("ProblemResolution", "KNOWNERROR_COMMENTS"));
            details.put("KNOWNERROR_BY", dataObject.getFirstValue("ProblemResolution", "KNOWNERROR_BY"));
            details.put("KNOWNERROR_ON", dataObject.getFirstValue("ProblemResolution", "KNOWNERROR_ON"));
        } else if (dataObject.containsTable("RootCause")) {
                details.put("ROOTCAUSE", dataObject.getFirstValue("RootCause", "ROOTCAUSE"));
        } else if (dataObject.containsTable("ImpactDetail")) {
                details.put("IMPACTDESC", dataObject.getFirstValue("ImpactDetail", "IMPACT"));
            }
        else {
            // Without any resolution-side table the text fields show the localized none text and
            // the known-error flag is left empty.
            details.put("RESOLUTION", none);
            details.put("ROOTCAUSE", none);
            details.put("WORKAROUND", none);
            details.put("KNOWNERROR", "");
        }


        return details;
    }

    /**
     * Returns a count, not details: the number of incidents linked to the problem, computed
     * through the All_Requests view query so that query's own conditions still apply. Example: if
     * the view already carries a filter, the problem condition is ANDed onto it and only linked
     * incidents passing both are counted.
     */
    public Long getAssociatedIncidentDetails(Long problemId) throws Exception{
        SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests",new HashMap());
        // WorkOrder_Fields is resolved through MDHSettings to its dynamic table name, and that
        // name is used both for the selected columns and for the join.
        mappingSql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),"*"));
        mappingSql.addJoin(new Join("WorkOrder",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, "wo",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),1));
        mappingSql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"));
        mappingSql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping","WORKORDERID"));
        mappingSql.addJoin(new Join("WorkOrder","ProblemToIncidentMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},"wo","ProblemToIncidentMapping",1));
        Criteria existing = mappingSql.getCriteria();
        if(existing == null){
            mappingSql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, 0));
        }else{
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, 0)));
        }
        // The query is passed through getModifiedQuery before the table model is built, and the
        // model's getTotalRecordsCount is the result.
        SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        String sql = RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }

    /**
     * Same count for the archive mapping table Arc_ProbToIncidentMapping, queried directly without
     * any view conditions.
     */
    public Long getAssociatedArcIncidentCount(Long problemId) throws Exception{
        String tableName = "Arc_ProbToIncidentMapping";
        SelectQueryImpl mappingSql = new SelectQueryImpl(Table.getTable(tableName));
        mappingSql.addSelectColumn(Column.getColumn(tableName,"PROBLEMID"));
        mappingSql.addSelectColumn(Column.getColumn(tableName,"WORKORDERID"));
        mappingSql.setCriteria(new Criteria(Column.getColumn(tableName, "PROBLEMID"), problemId, 0));

        SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        String sql = RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }

    /**
     * Builds the map that prefills the edit form: unlike getProblemDetails it keeps ids rather
     * than names. ASSETID maps each asset id to itself and keeps every linked asset, without the
     * name check used for display.
     */
    public HashMap getProblemDetailsForEdit(DataObject dataObject)throws Exception{

        Row problemRow = dataObject.getRow("Problem");

        Long problemId = (Long)problemRow.get("PROBLEMID");

        HashMap details = new HashMap();

        details.put("PROBLEMID",problemId);
        details.put("TITLE",problemRow.get("TITLE"));

        // A missing description row yields an empty FULL_DESCRIPTION instead of no key.
        pcUtil.checkAndAddDetail(dataObject,details,"ProblemToDescription", "PROBLEMID", problemId, "FULL_DESCRIPTION", "FULL_DESCRIPTION", "");
        details.put("DUEBYTIME",(Long)problemRow.get("DUEBYTIME"));
        details.put("REPORTEDTIME",(Long)problemRow.get("REPORTEDTIME"));
        details.put("UPDATEDTIME",(Long)problemRow.get("UPDATEDTIME"));
        details.put("CLOSEDTIME",(Long)problemRow.get("CLOSEDTIME"));

        // Fallbacks here are the literal strings Not Assigned and None rather than localized text.
        pcUtil.checkAndAddDetail(dataObject,details,"AaaUser","ORIGINATORID",problemRow.get("ORIGINATORID"),"FIRST_NAME","ORIGINATORNAME" ,"Not Assigned");
        pcUtil.checkAndAddDetail(dataObject,details,"ProblemOwner","OWNERID",problemRow.get("OWNERID"),"FIRST_NAME","TECHNICIAN" ,"None");

        details.put("CATEGORYID", problemRow.get("CATEGORYID"));

        details.put("SUBCATEGORYID", problemRow.get("SUBCATEGORYID"));

        details.put("ITEMID", problemRow.get("ITEMID"));

        details.put("PRIORITYID", problemRow.get("PRIORITYID"));

        details.put("STATUSID", problemRow.get("STATUSID"));
        details.put("URGENCYID",problemRow.get("URGENCYID"));

        if(ServiceDeskUtil.getInstance().isSiteEnabled())
        	details.put("SITEID", problemRow.get("SITEID"));
        HashMap serID = new HashMap();
        HashMap assID = new HashMap();
        if(dataObject.containsTable("ProblemToService")){
        	Iterator itr = dataObject.getRows("ProblemToService");
        	Hashtable serMap = SDUtil.serviceDefinition(null,true);
        	while(itr.hasNext()){
        		Row servRow = (Row)itr.next();
        		serID.put(servRow.get("SERVICEID"),serMap.get(servRow.get("SERVICEID")));
        	}
        }
        details.put("SERVICEID",serID);
        if(dataObject.containsTable("ProblemToAsset")){
        	Iterator itr = dataObject.getRows("ProblemToAsset");
        	while(itr.hasNext()){
        		Row assRow = (Row)itr.next();
        		assID.put(assRow.get("ASSETID"), assRow.get("ASSETID"));
        	}
        }
        details.put("ASSETID",assID);

        // IMPACTID and IMPACTDESC are added only when their tables are present, so users of this
        // map must tolerate missing keys.
        if(dataObject.containsTable("ProblemResolution"))
            details.put("IMPACTID", dataObject.getFirstValue("ProblemResolution", "IMPACTID"));
        if(dataObject.containsTable("ImpactDetail"))
            details.put("IMPACTDESC",dataObject.getFirstValue("ImpactDetail","IMPACT"));
        return details;
    }

    /**
     * Applies an edit form to a problem already loaded with getProblemDO. Every column in the
     * columns list is read from the request and compared with the stored value; changes go into
     * the rows and each change becomes a diff row under one edit history row. Then the requester,
     * attachments, closed time, user-defined fields, services and assets are reconciled,
     * everything is persisted in one update, and owner notification, site task changes, CMDB
     * counters and the post-DB workflow follow. Returns the DataObject as persisted.
     */
    public DataObject updateProblemDetails(DataObject dataObject,HttpServletRequest request)throws Exception{
    	// STRING_ZERO is the site value that, like -1, means no site.
    	String STRING_ZERO="0";
    	logger.log(Level.FINE, " in updateProblemDetails");
        // uid is the acting user, recorded on the history row and as IMP_UPDATED_BY.
        Long uid = HdServiceDeskUtil.getInstance().getUserId();
        long time = System.currentTimeMillis();
        Row problemRow = dataObject.getRow("Problem");
        Row resolutionRow = dataObject.getRow("ProblemResolution");
        Row impactRow =dataObject.getRow("ImpactDetail");
        Row descRow = dataObject.getRow("ProblemToDescription");
        Row groupRow = dataObject.getRow("ProblemToQueue");
        Long problemId = (Long)problemRow.get("PROBLEMID");
        // The bean is read before any change so the workflow at the end can compare old and new
        // values.
        Problem oldProblemBean = (Problem) SDPAPIUtil.getEntityBeanObject("problem", problemId);
        Long oldStatusId=(Long)problemRow.get("STATUSID");
        // newStatusid stays 0 when the STATUSID parameter is absent or not a number; the parse
        // failure is only logged, and the value 0 later keeps a submitted CLOSEDTIME from being
        // written.
        Long newStatusid=0L;
    	if(request.getParameter("STATUSID")!=null){
    		try{
    			newStatusid=Long.parseLong(request.getParameter("STATUSID"));
    		}catch(Exception e){
    			logger.log(Level.INFO, "Exception in parsing statusid");
    		}
    	}
        // oldClosedTime is parsed from the stored CLOSEDTIME, which is therefore expected to be
        // non-null; it feeds the closed-time history entries below.
        Long oldClosedTime=Long.parseLong(problemRow.get("CLOSEDTIME").toString());
        Boolean isOldStatusPending = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
        // A copy of the unchanged DataObject is kept so addUpdatedTime can diff against it and the
        // owner check at the end can read the previous OWNERID.
        DataObject oldDO = (DataObject)dataObject.clone();
        Boolean isSiteChanged = false;
        // Service and asset ids before the edit are recorded so the CMDB counters can be adjusted
        // by the difference later.
        List<Long> servicesBeforeEdit = getFieldValuesAsList("services",dataObject);
        List<Long> assetsBeforeEdit = getFieldValuesAsList("assets",dataObject);
        List<Long> servicesAfterEdit = new ArrayList<Long>();
        List<Long> assetsAfterEdit = new ArrayList<Long>();

        // columns and types are parallel arrays of 19 entries each, and types[i] decides how
        // columns[i] is read: String is copied as text, Long is parsed with -1 meaning clear, Time
        // is parsed as a date, and Multiple hands the multi-valued parameter to the update*Details
        // methods. Adding a column means adding its type at the same index.
        String columns [] = {"TITLE","FULL_DESCRIPTION","STATUSID","IMPACTID","PRIORITYID","CATEGORYID","SUBCATEGORYID","ITEMID",
                             "OWNERID","REPORTEDTIME","CLOSEDTIME","DUEBYTIME","URGENCYID","IMPACTID","IMPACT", "SERVICEID", "ASSETID","SITEID","QUEUEID"};
        String types [] = {"String","String","Long","Long","Long","Long","Long","Long","Long","Time","Time","Time","Long","Long","String","Multiple","Multiple","Long","Long"};

        // The edit history row is added before the loop because every diff row carries its
        // HISTORYID; updateServiceDetails and updateAssetDetails look up a ProblemHistory row in
        // this DataObject and create their own only if none is found.
        Row historyRow = pcUtil.createHistoryRow(problemId,uid,"edit","Problem");
        Object hisId = historyRow.get("HISTORYID");
        dataObject.addRow(historyRow);
        // setgroupRow turns false only when no queue is submitted and the problem has no queue
        // row, which keeps the later updateRow from receiving a null row.
        boolean setgroupRow=true;
        for (int cnt = 0;cnt<columns.length;cnt++) {
            String colName = columns[cnt];
            // A null value means the field was not submitted. For String columns that leaves the
            // stored value alone, but for Long columns it clears the column: an edit request
            // without PRIORITYID sets PRIORITYID to null.
            String value = request.getParameter(columns[cnt]);
            String type = types[cnt];
            Object prevValue = null;
            if (type.equals("String")) {
                if (value != null) {
                	// IMPACT text lives in the ImpactDetail row, which also records when and by
                	// whom it changed.
                	if(columns[cnt].equals("IMPACT")){
                		prevValue = impactRow.get("IMPACT");
                		impactRow.set("IMPACT",value);
                		impactRow.set("IMP_UPDATED_ON",new Long(System.currentTimeMillis()));
                		impactRow.set("IMP_UPDATED_BY", uid);
                		dataObject.updateRow(impactRow);
                	}
                	else if(columns[cnt].equals("FULL_DESCRIPTION"))
                	{
                		// The description is normalized and stored in full, and a plain-text copy
                		// cut to 245 characters is written to the problem's DESCRIPTION; then
                		// inline image URLs are rewritten for this problem id and stored again.
                		// value is replaced with the final text so the history diff compares what
                		// was actually saved.
                		value = pcUtil.getModifiedDescription(value);
                		prevValue = descRow.get("FULL_DESCRIPTION");
                		descRow.set("FULL_DESCRIPTION", value);
                		dataObject.updateRow(descRow);
                		String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(value,245);
                		problemRow.set("DESCRIPTION", trimmedDesc);
                		String fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData((String)descRow.get("FULL_DESCRIPTION"), problemRow.get("PROBLEMID"), request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), null, request.getRealPath("/"));
                		descRow.set("FULL_DESCRIPTION", fullDesc);
                		dataObject.updateRow(descRow);
                		value = fullDesc;
                	}
                	else{
                		prevValue=problemRow.get(columns[cnt]);
                		problemRow.set(columns[cnt], value);
                	}
                }
            }
            else if (type.equals("Long")) {
                if (value != null && !value.equals("-1")) {
                	if(columns[cnt].equals("IMPACTID")){
                		prevValue = resolutionRow.get("IMPACTID");
                		resolutionRow.set("IMPACTID", new Long(value));
                	}
                	else if(columns[cnt].equals("STATUSID"))
                	{
                		// Submitting the Closed status through this form is not applied: the
                		// previous status is kept and value is set to it, so no diff row is
                		// produced. Example: old status 2 and a submitted Closed id leave STATUSID
                		// at 2, and the diff check sees 2 against 2.
                		Long statusId=HdServiceDeskUtil.getInstance().getStatusID("Closed");
                		if(statusId.toString().equals(value)){
                			prevValue=problemRow.get(columns[cnt]);
                			value=prevValue.toString();
                			problemRow.set(columns[cnt], new Long(prevValue.toString()));
                		}
                		else{
                			prevValue=problemRow.get(columns[cnt]);
                			problemRow.set(columns[cnt], new Long(value));
                		}
                	}
                	else if(columns[cnt].equals("OWNERID"))
                	{
                		prevValue = problemRow.get(columns[cnt]);
                		Long val = new Long(value);
                		problemRow.set(columns[cnt], val);
                	}
                	else if(columns[cnt].equals("QUEUEID"))
                	{
                		// An existing queue row is updated in place, with an empty string as the
                		// previous value when it had no queue; otherwise a new ProblemToQueue row
                		// is created with ASSIGNEDTIME set to now and no previous value, so the
                		// diff shows an addition.
                		if(groupRow!=null)
                		{
                			if(groupRow.get(columns[cnt])!=null)
                				prevValue=groupRow.get(columns[cnt]);
                			else
                				prevValue="";
                			Long val=new Long(value);
                			groupRow.set(columns[cnt], val);
                		}
                		else
                		{
                			groupRow=new Row("ProblemToQueue");
                			groupRow.set("PROBLEMID", problemRow.get("PROBLEMID"));
                			Long val=new Long(value);
                			groupRow.set(columns[cnt], val);
                			groupRow.set("ASSIGNEDTIME", System.currentTimeMillis());
                			dataObject.addRow(groupRow);
                		}
                	}
                	else if(columns[cnt].equals("SITEID")){
                		prevValue = problemRow.get(columns[cnt]);
                		Long val = null;
                		if(value!=null && !value.equals(STRING_ZERO) && !value.equals("-1")){
                    		val = new Long(value);
                		}
                		if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                        	problemRow.set(columns[cnt], val);
                		}
                		if (val != null || prevValue != null || (val != null && val.equals(prevValue)))
                    		isSiteChanged = true;
                	}
                	else
                	{
                		prevValue = problemRow.get(columns[cnt]);
                		problemRow.set(columns[cnt], new Long(value));
                	}
                }
                else {
                	// A missing or -1 value clears the column: IMPACTID on the resolution row, the
                	// queue by deleting its row, anything else on the problem row. value is then
                	// set to null so the history check records a removal with the old value.
                	if(columns[cnt].equals("IMPACTID")){
                		prevValue = resolutionRow.get(columns[cnt]);
                		resolutionRow.set(columns[cnt], null);
                	}
                	else if(columns[cnt].equals("QUEUEID"))
                	{
                		if(groupRow!=null)
                		{
                			prevValue=groupRow.get(columns[cnt]);
                			dataObject.deleteRow(groupRow);
                		}
                		else
                			setgroupRow=false;
                	}
                    else{
                    	prevValue = problemRow.get(columns[cnt]);
                    	problemRow.set(columns[cnt], null);
                    }
                	value=null;
                }
            }
            else if (type.equals("Time")) {
            	prevValue = problemRow.get(columns[cnt]);
                if (value != null && !value.equals("")) {
                    // The submitted date text is converted to milliseconds by DateTime.dateInLong,
                    // and the millisecond value is what the history records.
                    long crTime = DateTime.dateInLong(value);
                    // REPORTEDTIME and DUEBYTIME are written whenever a date is given; CLOSEDTIME
                    // only when a status was submitted and it is not Closed. Example: a request
                    // without STATUSID leaves newStatusid at 0, so a submitted CLOSEDTIME does not
                    // change the column.
                    if(!columns[cnt].equalsIgnoreCase("CLOSEDTIME") || (newStatusid != 0L && !newStatusid.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))){
                    		
                    		problemRow.set(columns[cnt], new Long(crTime));
                    		value = new Long(crTime).toString();
                    }
                }
                else value = "0";
            }
            else if (type.equals("Multiple")) {
                // The service and asset parameters are passed to the reconcile methods, which
                // write their own diff rows, and the submitted ids are kept for the CMDB
                // difference.
                if (columns[cnt].equals("SERVICEID")) {
                    updateServiceDetails(dataObject, request.getParameterValues(columns[cnt]),(Long)problemRow.get("PROBLEMID"),request);
                    String[] services = request.getParameterValues(columns[cnt]);
                    if(services!=null) {
                        for (int i = 0;i<services.length;i++) {
                            servicesAfterEdit.add(new Long(services[i]));
                        }
                     }
                }
                if (columns[cnt].equals("ASSETID")) {

                    updateAssetDetails(dataObject, request.getParameterValues(columns[cnt]),(Long)problemRow.get("PROBLEMID"),request);
                    String[] assets = request.getParameterValues(columns[cnt]);
                    if(assets!=null) {
                        for (int i = 0;i<assets.length;i++) {
                            assetsAfterEdit.add(new Long(assets[i]));
                        }
                    }
                }
            }
            // Multiple columns are skipped here because their diffs were already written. For the
            // others a diff row is added when exactly one side is null, or when both are present
            // and their string forms differ. Example: stored PRIORITYID 3 and submitted 5 give a
            // diff from 3 to 5; stored 3 and submitted 3 give none.
            if (!type.equals("Multiple")) {
                if ((prevValue != null) || (value != null)) {
                    if ((prevValue == null) && (value != null)) {
                        dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,columns[cnt],"",value.toString(),"Problem"));
                    }
                    else if ((prevValue != null) && (value == null)) {
                        dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, columns[cnt], prevValue.toString(), "", "Problem"));
                    }
                    else if (!prevValue.toString().equals(value.toString())) {
                        dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,columns[cnt],prevValue.toString(),value.toString(),"Problem"));
                    }
                }
            }

        }

        // The requester comes from REQID and reqName, and a missing reqName counts as empty. Only
        // when both are blank is the originator left untouched.
        String reqId = request.getParameter("REQID");
        String reqName = request.getParameter("reqName");
        if(reqName == null)
        {
            reqName = "";
        }
        boolean userEmpty = false;
        // Example: REQID empty with reqName empty is treated as no requester; REQID 42 with
        // reqName Ann goes to checkForUser, which may map the name to another user or create one.
        if((reqId == null && reqName.equals("")) || (reqId != null && reqId.equals("") && reqName.equals("")))
        {
            userEmpty = true;
        }
        if (!userEmpty) {
        	Long rId = null;
        	if(reqId != null && !reqId.equals(""))
        	{
        		rId = new Long(reqId);
        	}
            // checkForUser returns null on any failure, and then ORIGINATORID keeps its old value.
            reqId = checkForUser(rId, reqName, request.getParameter("SITEID"));
            if (reqId != null) {
                problemRow.set("ORIGINATORID", new Long(reqId));
            }
        }
        // Pending attachments are attached to the problem unless the request carries the editpart
        // attribute.
        if(request.getAttribute("editpart") ==null){
            pcUtil.associateAttachmentToProblemId(request, problemId);
        }
        // On a status change, a pending or Resolved new status resets CLOSEDTIME to 0 and records
        // the removal of the old closed time when one was set. Other new statuses except Closed
        // stamp the current time when the form left CLOSEDTIME unchanged, with a diff from the old
        // value to that time.
        if(newStatusid!=null && !oldStatusId.equals(newStatusid)){
            Long newClosedTime=(Long)problemRow.get("CLOSEDTIME");
            boolean isNewStatusPending = HdServiceDeskUtil.getInstance().getIsPending(newStatusid);
            String resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString();
            if (isNewStatusPending || resolvedID.equalsIgnoreCase(newStatusid.toString())) {
                problemRow.set("CLOSEDTIME", 0);
                if (oldClosedTime != 0 && oldClosedTime != 0)
                	dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "CLOSEDTIME", oldClosedTime.toString(), "" , "Problem"));
            }
            else if(newClosedTime.equals(oldClosedTime) && !newStatusid.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
                problemRow.set("CLOSEDTIME", System.currentTimeMillis());
                Long currentClosedTime= System.currentTimeMillis();
                dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"CLOSEDTIME",oldClosedTime.toString(),currentClosedTime.toString(),"Problem"));
            }
        }
        // The changed rows are only marked for update here; nothing reaches the database until
        // ResourcesUtil.update below.
        dataObject.updateRow(problemRow);
        dataObject.updateRow(resolutionRow);
        if(setgroupRow) {
            dataObject.updateRow(groupRow);
        }

        // ColumnAliases rows for Problem_Fields list the user-defined field columns; each is read
        // from the request under its COLUMNNAME.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Problem_Fields", 0));
        DataObject obj = DataAccessUtil.getInstance().get(sql);

        if (obj.containsTable("ColumnAliases")) {
            Row udfRow = null;
            boolean isPresent = false;

            // The problem may have no user-defined field row yet; then a new one is created and
            // added instead of updated at the end.
            if (dataObject.containsTable("Problem_Fields")) {
                udfRow = dataObject.getRow("Problem_Fields");
                isPresent = true;
            }
            else {
                udfRow = new Row("Problem_Fields");
                udfRow.set("PROBLEMID", problemId);
            }

            Iterator udffields = obj.getRows("ColumnAliases");

            while (udffields.hasNext()) {
                Row field = (Row)udffields.next();
                String fieldName = (String)field.get("COLUMNNAME");
                Object fieldValue = request.getParameter(fieldName);
                Object prevValue = udfRow.get(fieldName);
                String fieldType = (((String)field.get("FIELD_TYPE")));
                // Field kinds are told apart by column name for dates and numbers and by
                // FIELD_TYPE for pick lists: UDF_DATE columns take a parsed date, UDF_LONG columns
                // a Long, and a Pick List value of -1 clears the field. For dates, numbers and
                // plain fields an empty or missing value clears the field.
                if (fieldName.indexOf("UDF_DATE") >= 0) {
                    if ((fieldValue != null) && (!fieldValue.equals(""))) {
                        long crTime = DateTime.dateInLong((String)fieldValue);
                        fieldValue = new Long(crTime);
                        udfRow.set(fieldName, fieldValue);
                    }
                    else {
                        udfRow.set(fieldName, null);
                    }
                }
                else if (fieldName.indexOf("UDF_LONG") >= 0) {
                    if ((fieldValue != null) && (!fieldValue.equals(""))) {
                        udfRow.set(fieldName, new Long(fieldValue.toString()));
                    }
                    else {
                        udfRow.set(fieldName, null);
                    }
                }
                else if ("Pick List".equals(fieldType)) {
                    if (!"-1".equals(fieldValue)) {
                        udfRow.set(fieldName, fieldValue);
                    }
                    else {
                        udfRow.set(fieldName, null);
                    }
                }
                else {
                    if ((fieldValue != null) && (!fieldValue.toString().equals(""))) {
                        udfRow.set(fieldName, fieldValue);
                    }
                    else {
                        udfRow.set(fieldName, null);
                    }
                }

                // Each user-defined field whose string form changed gets a diff row and bumps
                // UPDATEDTIME. Example: UDF_CHAR1 stored as null and submitted as abc gives a diff
                // from an empty string to abc; a date field compares its parsed millisecond value.
                if (prevValue == null) {
                    prevValue = "";
                }
                String currentValue = (fieldValue == null) ? "" : fieldValue.toString();
                if (!prevValue.toString().equals(currentValue)) {
                    dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,fieldName,prevValue.toString(),currentValue,"Problem"));
                    problemRow.set("UPDATEDTIME", System.currentTimeMillis());
                }
            }

            if (isPresent)
                dataObject.updateRow(udfRow);
        else
            dataObject.addRow(udfRow);
        }

        // One update persists every row changed or added above, history rows included, and the
        // returned DataObject replaces the working one.
        dataObject = ResourcesUtil.getInstance().update(dataObject);
        // UPDATEDTIME is touched only if the persisted data differs from the copy taken before the
        // edit.
        addUpdatedTime(dataObject, oldDO, problemId);
        // Owner notification is sent only when the owner is set and differs from before; it reads
        // OWNERID from the request, which holds a value whenever a new owner was written from it.
        Long prevValue = (Long)oldDO.getRow("Problem").get("OWNERID");
        Long val = (Long)dataObject.getRow("Problem").get("OWNERID");
        if(val!=null && (prevValue == null || !val.equals(prevValue))){
        	pcUtil.assignOwnerNotification(problemId, new Long(request.getParameter("OWNERID")), "Problem", dataObject);
        }
        // A site change hands the new site id to TaskScopeUtils so task groups and technicians can
        // be adjusted for the problem.
        if(isSiteChanged) {
            TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange((Long) problemRow.get("SITEID"), problemId, "problem");
        }
        // With CMDB enabled, service and asset counters change according to whether the status was
        // pending before and after the edit and which links were added, removed or kept.
        if(HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
            Long newStatusID = (Long)dataObject.getRow("Problem").get("STATUSID");
            Boolean isNewStatusPending = HdServiceDeskUtil.getInstance().getIsPending(newStatusID);
            HashMap serviceDiffMap = pcUtil.getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
            HashMap assetDiffMap = pcUtil.getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);
            changesInCounter(isOldStatusPending,isNewStatusPending,serviceDiffMap,assetDiffMap);
        }
        //Invoking Problem "Custom Trigger - Post DB".
        invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, problemId, oldProblemBean, EntityOperation.UPDATE, null);
        return dataObject;
    }

    /**
     * Creates a problem from an add form. Rows for the problem, resolution, description, optional
     * account, queue, services, assets and user-defined fields are built and added together;
     * inline images are rewritten once the problem is saved. Then history is written, attachments
     * and incidents are linked, creation notifications go out, a Closed problem that fails
     * mandatory checks is reopened, CMDB and owner notifications follow, and the post-DB workflow
     * runs as an ADD. Returns the persisted DataObject.
     */
    public DataObject addProblem(HttpServletRequest request) throws Exception{
    	logger.log(Level.FINE, "in addProblem");
        Long userId = HdServiceDeskUtil.getInstance().getUserId();

        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        DataObject problemDO = rUtil.constructDataObject();
        Row problemRow = new Row("Problem");
        problemRow.set("TITLE", request.getParameter("TITLE"));
        pcUtil.setValueToRow(problemRow,request,"STATUSID","-1","Long");
        pcUtil.setValueToRow(problemRow,request,"PRIORITYID","-1","Long");
        pcUtil.setValueToRow(problemRow,request,"CATEGORYID","-1","Long");
        pcUtil.setValueToRow(problemRow,request,"SUBCATEGORYID","-1","Long");
        pcUtil.setValueToRow(problemRow,request,"ITEMID","-1","Long");
        pcUtil.setValueToRow(problemRow,request,"OWNERID","-1","Long");
        pcUtil.setValueToRow(problemRow,request,"URGENCYID","-1","Long");
        pcUtil.setValueToRow(problemRow,request,"SITEID","-1","Long");

        // The account mapping takes the account of the problem's site, so under MSP the SITEID
        // must already be set on the row.
        if(ServiceDeskUtil.isMSPLicense())
        {
            Long problemSiteID = (Long) problemRow.get("SITEID");
            Long problemAccountID = MSPFactory.getAccountUtil().getAccountForSite(problemSiteID);
            Row problemAccountRow = new Row("ProblemAccountMapping");
            // Child rows copy PROBLEMID from the not yet saved problemRow so they refer to the
            // same problem when the DataObject is added.
            problemAccountRow.set("PROBLEMID",problemRow.get("PROBLEMID"));
            problemAccountRow.set("ACCOUNTID",problemAccountID);
            problemDO.addRow(problemAccountRow);
        }
        
        // A queue row is created only for a real queue id; a missing value or -1 means no queue.
        if(!(request.getParameter("QUEUEID") == null || "-1".equals(request.getParameter("QUEUEID"))))
        {
            Row problemQueueRow = new Row("ProblemToQueue");
            problemQueueRow.set("PROBLEMID",problemRow.get("PROBLEMID"));
            pcUtil.setValueToRow(problemQueueRow,request,"QUEUEID","-1","Long");
            problemQueueRow.set("ASSIGNEDTIME",System.currentTimeMillis());
            problemDO.addRow(problemQueueRow);
        }
        

        String reqId = request.getParameter("REQID");
        String reqName = request.getParameter("reqName");
        boolean userEmpty = false;
        // As in the edit path, a requester is looked up only when REQID or reqName carries text;
        // here a null reqName is handled inline.
        if((reqId == null && (reqName == null || reqName.equals(""))) || (reqId != null && reqId.equals("") && (reqName == null || reqName.equals(""))))
        {
            userEmpty = true;
        }
        if(!userEmpty) {
        	Long rId = null;
        	if(reqId != null && !reqId.equals(""))
        	{
        		rId = new Long(reqId);
        	}
        	reqId = checkForUser(rId, reqName, request.getParameter("SITEID"));

        	if(reqId != null){
        		problemRow.set("ORIGINATORID",new Long(reqId));
        	}
        }

        // The resolution row is always created, with IMPACTID only when a real impact was chosen,
        // so later resolution edits find an existing row.
        Row resRow = new Row("ProblemResolution");
        resRow.set("PROBLEMID",problemRow.get("PROBLEMID"));
        if (request.getParameter("IMPACTID") != null && (!request.getParameter("IMPACTID").equals("-1")))
            resRow.set("IMPACTID", new Long(request.getParameter("IMPACTID")));
        problemDO.addRow(resRow);

        String services [] = request.getParameterValues("SERVICEID");
        String assets[] = request.getParameterValues("ASSETID");

        // The null check on the single value guards the loops, because getParameterValues returns
        // null when the parameter is absent.
        if(request.getParameter("SERVICEID") != null){
            for (int cnt = 0;cnt<services.length;cnt++) {
                Row serRow = new Row("ProblemToService");
                serRow.set("PROBLEMID",problemRow.get("PROBLEMID"));
                serRow.set("SERVICEID",new Long(services[cnt]));
                problemDO.addRow(serRow);
            }
        }
        logger.log(Level.FINE,"ASSETID :: "+request.getParameter("ASSETID"));
        if(request.getParameter("ASSETID") != null) {
        	logger.log(Level.FINE,"Assets are : "+assets);
        	for (int cnt = 0;cnt<assets.length;cnt++) {
        		Row pTOaRow = new Row("ProblemToAsset");
        		pTOaRow.set("PROBLEMID",problemRow.get("PROBLEMID"));
        		pTOaRow.set("ASSETID",new Long(assets[cnt]));
        		problemDO.addRow(pTOaRow);
        	}
        	
        }
        // User-defined fields from the request are copied into a Problem_Fields row for this
        // problem.
        pcUtil.addUDFFields("Problem_Fields", "PROBLEMID", problemRow.get("PROBLEMID"), request, problemDO);
        // REPORTEDTIME is the server time of creation; the form cannot set it.
        problemRow.set("REPORTEDTIME",System.currentTimeMillis());


        // Due and closed times are set only when the form supplied text for them.
        String dueByTime = request.getParameter("DUEBYTIME");
        String closedTime = request.getParameter("CLOSEDTIME");
        if (dueByTime != null && (!dueByTime.equals(""))){
            long crTime = DateTime.dateInLong(dueByTime);
            problemRow.set("DUEBYTIME", new Long(crTime));
        }
       if (closedTime != null && (!closedTime.equals(""))){
           long crTime = DateTime.dateInLong(closedTime);
           problemRow.set("CLOSEDTIME", new Long(crTime));
       }

        // Same description handling as in the edit path: normalize, then store a 245-character
        // plain-text copy on the problem.
        String fullDesc = request.getParameter("FULL_DESCRIPTION");
        fullDesc = pcUtil.getModifiedDescription(fullDesc);
        String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc,245);
        problemRow.set("DESCRIPTION", trimmedDesc);

        problemDO.addRow(problemRow);

        Row descRow = new Row("ProblemToDescription");
        descRow.set("PROBLEMID", problemRow.get("PROBLEMID"));
        descRow.set("FULL_DESCRIPTION", fullDesc);
        problemDO.addRow(descRow);

        // First persist. Image URL rewriting needs the saved problem id, so the description row is
        // updated afterwards and saved together with the history in the second update.
        problemDO = rUtil.add(problemDO);

        fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData((String)descRow.get("FULL_DESCRIPTION"), problemRow.get("PROBLEMID"), request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), null, request.getRealPath("/"));
        descRow.set("FULL_DESCRIPTION", fullDesc);
        problemDO.updateRow(descRow);
        Long problemID = (Long)problemDO.getFirstValue("Problem", "PROBLEMID");
        // Creation history is one add row with a single ProblemDetails diff holding empty values.
        Row historyRow = pcUtil.createHistoryRow(problemID,userId,"add","Problem");
        problemDO.addRow(historyRow);
        problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"ProblemDetails","","","Problem"));

        problemDO = rUtil.update(problemDO);

        pcUtil.associateAttachmentToProblemId(request, problemID);

        // Incidents passed as WORKORDERID values are linked through associateIncidentsToProblem,
        // which throws after saving the allowed links if any incident was restricted, and that
        // exception ends this method before the notifications.
        if(request.getParameter("WORKORDERID") != null) {
            associateIncidentsToProblem(problemID.toString(), request.getParameterValues("WORKORDERID"), userId);
        }

        NotificationUtil nUtil = NotificationUtil.getInstance();

    	// The e-mail and SMS creation notifications are handled in the same loop; each is sent
    	// only when enabled and when its escalation list yields at least one address.
    	ArrayList notTypes = new ArrayList();
    	notTypes.add("ProblemCreated");
    	notTypes.add("ProblemCreated_SMS");    	
    	for(int count = 0;count<notTypes.size();count++)
    	{
    		String notType = (String)notTypes.get(count);
    		if(nUtil.isNotificationEnabled(notType))
        	{
          	    DataObject notDO = nUtil.getNotificationDetails(notType);
        		
        		Row notRow = notDO.getRow("NotificationContent");
        		Object escid = notRow.get("ESCALATETOID");
        		if(escid!=null)
        		{
        			SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
          	        sqlimpl.addSelectColumn(Column.getColumn("EscalateToN","*"));
          	        Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escid,0);
          	        sqlimpl.setCriteria(escCrit);
          	        DataObject escDo =  DataAccessUtil.getInstance().get(sqlimpl);
          	        Iterator iter = escDo.getRows("EscalateToN");
          	        String emailIds = "";                  	      
          	        // type is reset for each notification type and switched to SMS when the type
          	        // name carries the _SMS suffix, which also selects SMS addresses for each
          	        // user.
          	        String type = "E-Mail";//No I18N
          	        while (iter.hasNext())
          	        {
          	        	Row escRow = (Row)iter.next();
          	        	String mailId = null;
          	        	Long ownerId = (Long)escRow.get("USERID");
          	        	// indexOf greater than 0 detects the suffix: ProblemCreated_SMS matches,
          	        	// ProblemCreated does not.
          	        	if(notType.indexOf("_SMS")>0)//No I18N
          	        	{
          	        		mailId=NotificationFactory.getInstance().getNotifyToAddress(ownerId,"SMS");//No I18N
          	        		type="SMS";//no i18N
          	        	}
          	        	else
          	        	{
          	        		mailId=NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail");//No I18N
          	        	}
          	        	if(mailId!=null && !mailId.equals(""))
          	        	{
          	        		// Addresses are joined with commas without a trailing separator.
          	        		// Example: users resolving to a and b give a,b.
          	        		if(emailIds!=null && !emailIds.equals(""))
          	        		{
          	        			emailIds = emailIds + ",";
          	        		}
          	        		emailIds = emailIds + mailId ;          	        	 
          	        	}
    				}
          	        if(emailIds !=null && !emailIds.equals(""))
          	        {
		        		String title = (String)notRow.get("SUBJECT");
		        		String subject = (String)notRow.get("CONTENT");
		
		        		// Placeholders in subject and content are filled from the new problem and
		        		// its link is inserted before sending.
		        		title = nUtil.getReplacedString(title,problemDO,nUtil.getReplaceListForProblem());
		        		title = pcUtil.replaceLink(title,problemID,"Problem");
		
		        		subject = nUtil.getReplacedString(subject,problemDO,nUtil.getReplaceListForProblem());
		        		subject = pcUtil.replaceLink(subject,problemID,"Problem");
		        		pcUtil.sendNotification(problemID,emailIds,title,subject,new Long(1L),null,"PR_NOT_TECH","Problem",type);//No I18N
          	        }
        		}
        	}
    	}
        Long statusID=(Long)problemDO.getFirstValue("Problem","STATUSID");
        Long closeStatID=HdServiceDeskUtil.getInstance().getStatusID("Closed");
        // Status ids are compared as strings. A problem created as Closed is checked for mandatory
        // fields on a fresh load; if any are missing, an error message is left on the request and
        // session, the status becomes Open, and the problem is saved and pushed to the CMDB. A
        // Closed problem that passes the check is not pushed to the CMDB here; a pending one is.
        if(statusID!=null && statusID.toString().equals(closeStatID.toString())){
        	ArrayList manFields=pcUtil.checkManFields("Problem", getProblemDO(problemID.toString()), request);
        	if(manFields.size()>0){
        		StringBuilder builder=new StringBuilder();
        		SDResourceBundle bnd =new SDResourceBundle(request);
        		// The message joins the missing items with commas: Tasks becomes a sentence about
        		// closing tasks, WORKLOG a localized message, and any other entry is shown as its
        		// name. Example: Tasks and Title yield the task sentence followed by a comma and
        		// Title.
        		for(int cnt=0;cnt<manFields.size();cnt++){
        			if(cnt>0)
        				builder.append(", ");
        			if("Tasks".equals((String)manFields.get(cnt)))
        				builder.append("<br><br>. All the Tasks should be closed before closing the problem");
        			else if("WORKLOG".equals((String)manFields.get(cnt))){
        				builder.append(bnd.getString("sdp.admin.common.close.rule.worklognotadded"));
        			}
        			else
        				builder.append(manFields.get(cnt));
        		}
                request.setAttribute("PROBLEM_ERROR",builder.toString());
                // The session copy is stored under PROBLEM_ERROR_ followed by the current helpdesk
                // id.
                request.getSession().setAttribute("PROBLEM_ERROR_" + MDHThreadLocal.getHelpdesk(), builder.toString());
                Row prRow=problemDO.getRow("Problem");
                prRow.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
                problemDO.updateRow(prRow);
               problemDO = rUtil.update(problemDO);
                pcUtil.updateCMDB("problem","CreateProblem",problemDO);
        		
        		
        	}
        	
        }else if (HdServiceDeskUtil.getInstance().getIsPending(statusID)){
            pcUtil.updateCMDB("problem","CreateProblem",problemDO);
        }
        // The owner notification uses the submitted OWNERID; -1 or absent means no owner, so
        // nothing is sent.
        if(request.getParameter("OWNERID") != null && !request.getParameter("OWNERID").equals("-1")) {
            pcUtil.assignOwnerNotification(problemID, new Long(request.getParameter("OWNERID")), "Problem",problemDO);

        }
        
        // problemId is read again from the DataObject after the last update; the workflow gets a
        // null old bean because the problem did not exist before.
        Long problemId = (Long)problemDO.getFirstValue("Problem", "PROBLEMID");
        
        //Invoking Problem "Custom Trigger - Post DB".
        invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, problemId, null, EntityOperation.ADD, null);
        return problemDO;
    }
    
     
	/**
	 * Reads the problem's current bean after the change and passes it with the bean captured
	 * before the change to the workflow rules; addProblem passes null as the old bean.
	 */
	public void invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, Long problemId, Problem oldProblemBean, EntityOperation entityOperation, EntityInternalEvent entityInternalEvent) throws Exception {
		Problem newProblemBean = (Problem) SDPAPIUtil.getEntityBeanObject("problem", problemId);
		ProblemWorkFlowRuleUtil workflowRuleUtil = ProblemWorkFlowRuleUtil.getInstance();
		workflowRuleUtil.invokeWorkFlow(workFlowType, flowType, newProblemBean, oldProblemBean, entityOperation, entityInternalEvent);
	} 
    
    /**
     * Batch form used by deleteProblems: the beans were read before the rows were deleted, so no
     * reload is done and no old bean is passed.
     */
    public void invokeProblemWorkFlow( WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, List<Problem> problemBeanList, EntityOperation entityOperation, EntityInternalEvent entityInternalEvent) throws Exception {
		ProblemWorkFlowRuleUtil workflowRuleUtil = ProblemWorkFlowRuleUtil.getInstance();
		for(Problem problemBean : problemBeanList) {
			workflowRuleUtil.invokeWorkFlow(workFlowType, flowType, problemBean, null, entityOperation, entityInternalEvent);
		}
    } 

    /**
     * Deletes the given problems the current user may access. Restricted ids are skipped silently;
     * if none remain, nothing is deleted, no workflow runs and nothing is logged. For the allowed
     * ids it captures workflow beans, pushes each problem to the CMDB, gathers incident links,
     * deletes all problems with one OR criteria, removes their attachment files, clears HASPROBLEM
     * on linked incidents, runs the delete workflow and writes one system log entry.
     */
    public void deleteProblems(String[] probIds) throws Exception{
    	Criteria crit = null;
        StringBuffer delBuf = new StringBuffer();
        String[] tempIds = new String[probIds.length];
        delBuf.append("User " + HdServiceDeskUtil.getInstance().getLoginName() + " trying to delete Problem(s): \n");
        Iterator woIdList = null;
        List incidentRows = new ArrayList();
        int j=0;
        for(int i=0;i<probIds.length;i++){
          String probId = probIds[i] ;
          logger.log(Level.INFO,"loop of probid is  " +probId);
          // tempIds fills from index 0 with allowed ids and j counts them. Example: ids 5, 6 and 7
          // with 6 restricted leave tempIds holding 5, 7 and null, with j equal to 2.
          if(ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", new Long(probId)))
          {
           tempIds[j]=probId;
           logger.log(Level.INFO,"temp id is  " +tempIds[j]);
           j++;
            }
        }  
           if (j>0){
          logger.log(Level.INFO,"J VALUE IS " +j);
           String[] probIds1 = new String[j];
           
           // Copying to an array of exactly j entries drops the unused tail of tempIds.
           for(int k=0;k<j;k++){
           probIds1[k] = tempIds[k] ;}      
           logger.log(Level.INFO,"THE FINAL PROBIDS IS "+probIds1.length+" tempid s "+tempIds.length);
            List problemIDsList = new ArrayList();
            ArrayList<Problem> problemBeanList = new ArrayList<>();
           for(int i=0;i<probIds1.length;i++){
               String probId=probIds1[i];
               // Beans are read while the problems still exist, and the association placeholder
               // values are attached to each bean so the delete workflow has them after the
               // associations are gone.
               Problem currentProblemBean = (Problem) SDPAPIUtil.getEntityBeanObject("problem", Long.parseLong(probId));
               currentProblemBean.setValue("ASSOCIATED_PLACEHOLDER_VALUES", ProblemAPIUtil.getInstance().fetchWFPlacholderValuesMapForProblemAssociations(currentProblemBean.getProbelmID()));
               problemBeanList.add(currentProblemBean);
               problemIDsList.add(new Long(probId));
               // Each problem is loaded in full for the CMDB update and for its incident links.
               DataObject dataObject = getProblemDO(probId);

               if(dataObject.containsTable("Problem")){
                pcUtil.updateCMDB("problem","DeleteProblem",dataObject);
               }

            delBuf.append(probId + ",");

            if(dataObject.containsTable("ProblemToIncidentMapping")) {
            // every deleted problem's incidents are detached, not only the last one's
            for (Iterator rows = dataObject.getRows("ProblemToIncidentMapping"); rows.hasNext();) {
            incidentRows.add(rows.next());
            }
            }

            // The delete criteria grows by OR for each id. Example: ids 5 and 7 give the criteria
            // on 5 ORed with the criteria on 7, removed in one delete call.
            Criteria curr = new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(probId), 0);
            if(crit == null){
            crit = curr;
            }
            else {
            crit = crit.or(curr);
            }
            }
           
           // Drops the comma after the last id; at least one id was appended because j is greater
           // than 0.
           delBuf.deleteCharAt(delBuf.length() - 1);

           // Attachment paths are read before the delete and the files are removed only after the
           // delete call returns.
           List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("problem", problemIDsList,null);
           ResourcesUtil.getInstance().delete(crit);
           AttachmentUtil.getInstance().deleteAttachments(attachmentPath);

           // Incident links collected across all deleted problems are detached in one call; with
           // none collected the call is skipped.
           woIdList = incidentRows.isEmpty() ? null : incidentRows.iterator();
           if(woIdList != null){
               WorkOrderUtil.getInstance().detachMappedIncidents(woIdList,"HASPROBLEM");
           }
           
           invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, problemBeanList, EntityOperation.DELETE, null);
          
           ServiceDeskUtil.getInstance().populateSystemLog("Problem", "", delBuf.toString(), "", 2, 3);
          }
           }

    /**
     * Deletes one problem without a site check and without running the workflow. Returns false
     * when the problem is not found; otherwise pushes it to the CMDB, deletes it, removes its
     * attachment files, clears HASPROBLEM on its linked incidents, logs the delete and returns
     * true.
     */
    public boolean deleteProblem(Long problemId)throws Exception {

        DataObject dataObject = getProblemDO(problemId.toString());
        StringBuffer delBuf = new StringBuffer();
        delBuf.append("User " + HdServiceDeskUtil.getInstance().getLoginName() + " trying to delete Problem : " + problemId);
        Iterator woIdList = null;

        if(dataObject.containsTable("ProblemToIncidentMapping")) {
        // The incident rows come from the DataObject fetched before the delete, so they are still
        // available to detach afterwards.
        woIdList = dataObject.getRows("ProblemToIncidentMapping");
        }

        if(dataObject.containsTable("Problem")){
        	pcUtil.updateCMDB("problem","DeleteProblem",dataObject);
            List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("problem", problemId,null);
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(problemId.longValue()), 0));
            AttachmentUtil.getInstance().deleteAttachments(attachmentPath);

            if(woIdList != null){
            WorkOrderUtil.getInstance().detachMappedIncidents(woIdList,"HASPROBLEM");
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Problem", "", delBuf.toString(), "", 2, 3);
            return true;
        }
        else
            return false;
    }

    /**
     * Links incidents to a problem. Each incident must pass the site check and, under MSP, the
     * account check; passing ones get a mapping row, HASPROBLEM set, a diff row and a queue
     * notification, while failing ones are skipped but remembered. All allowed links and history
     * are saved in one add, the owner is notified, and only then is an exception thrown if
     * anything was skipped, so a partial link stays saved. A null or empty list returns without
     * writing; userId is recorded as the operation owner.
     */
    public void associateIncidentsToProblem(String problemId,String [] incidents,Object userId)throws Exception {
    	Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale=ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd =new SDResourceBundle(locale);
        DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
        if(incidents == null || incidents.length==0){
            return;
        }

        // The history row is built by hand here with operation attach_incident, and each diff row
        // reads its HISTORYID before the DataObject is saved.
        Row historyRow = new Row("ProblemHistory");
        historyRow.set("PROBLEMID",new Long(problemId));
        historyRow.set("OPERATIONOWNERID",userId);
        historyRow.set("OPERATIONTIME",System.currentTimeMillis());
        historyRow.set("OPERATION","attach_incident");
        mappingDO.addRow(historyRow);
        String idString = "";
        Boolean containsRestrictedIncidents=false;
        for(int count = 0;count<incidents.length;count++)
        {
        	if(ProblemAndChangeUtil.getInstance().checkSiteRestriction("WorkOrder", new Long(incidents[count])))
        	{
                ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
				if (!ServiceDeskUtil.isMSPLicense()
					|| MSPFactory.getMSPDeskUtil().checkproblemincidentaccountrestriction(new Long(problemId), new Long(incidents[count])))
                {
                	Row mappingRow = new Row("ProblemToIncidentMapping");
                    mappingRow.set("PROBLEMID",new Long(problemId));
                    mappingRow.set("WORKORDERID",new Long(incidents[count]));
                    long valueid=new Long(incidents[count]);
                    
                    mappingDO.addRow(mappingRow);
                    
                	// HASPROBLEM is set on the work order right away, before the mapping rows are
                	// saved by the add below.
                	WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", true ,new Long(incidents[count]).longValue());
                	
                	// idString collects the linked ids separated by commas for the $Incidents
                	// placeholder. Example: linking 11 then 12 gives 11,12.
                	if("".equals(idString))
                	{
                		idString=incidents[count];
                	}
                	else
                	{
                		idString=idString+","+incidents[count];
                	}
                	
                	
                	Row historyDiffRow = new Row("ProblemHistoryDiff");
                	historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                	historyDiffRow.set("COLUMNNAME", "WORKORDERID");
                	historyDiffRow.set("PREV_VALUE","");
                	historyDiffRow.set("CURRENT_VALUE",incidents[count]);
                	mappingDO.addRow(historyDiffRow);
                	
                    // The localized operation text is built with the incident id and the problem
                    // id and sent through the queue edit notification for the incident.
                    String operationDetail = bnd.getString("sdp.notification.request.associateProblem", new Object[]{valueid, problemId});
                    QueueUtil.getInstance().checkAndSendQEditNotification(valueid, operationDetail);
                }
                else
                {
                	containsRestrictedIncidents=true;
                }
        	}
        	else
        	{
        		containsRestrictedIncidents=true;
        	}
        }
        // One add persists the history row, every mapping row and every diff row together.
        ResourcesUtil.getInstance().add(mappingDO);
        if(NotificationUtil.getInstance().isNotificationEnabled("IncidentAssociated"))
        {
      	    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("IncidentAssociated");
        	Row notRow = notDO.getRow("NotificationContent");

        	DataObject problemDO =  getProblemDO(problemId);

        	// The notification goes to the problem owner's e-mail, read from a fresh load of the
        	// problem; when the owner has no address nothing is sent.
        	String emailId =   HdServiceDeskUtil.getInstance().getUserEMailID((Long) problemDO.getFirstValue("Problem","OWNERID"));
        	
        	if(emailId!=null && !emailId.equals("")) {
        		String title = (String) notRow.get("SUBJECT");
        		String subject = (String) notRow.get("CONTENT");

        		// $IncidentsCount must be replaced before $Incidents, since $Incidents is a prefix
        		// of it. Example: with ids 11,12 and a count of 2, the reverse order would turn
        		// $IncidentsCount into 11,12Count.
        		title=title.replaceAll("\\$IncidentsCount",incidents.length+"");
        		title=title.replaceAll("\\$Incidents",idString);
        		title=NotificationUtil.getInstance().getReplacedString(title,problemDO, NotificationUtil.getInstance().getReplaceListForProblem());
        		title=pcUtil.replaceLink(title,new Long(problemId),"Problem");

        		subject=subject.replaceAll("\\$IncidentsCount",incidents.length+"");
        		subject=subject.replaceAll("\\$Incidents",idString);

        		subject=NotificationUtil.getInstance().getReplacedString(subject,problemDO, NotificationUtil.getInstance().getReplaceListForProblem());
        		subject=pcUtil.replaceLink(subject,new Long(problemId),"Problem");
        		pcUtil.sendNotification(new Long(problemId),emailId,title,subject,new Long(1L),null,"PR_NOT_TECH","Problem");
        	}
        }
        // The exception is thrown after saving and notifying, so callers see a failure even though
        // the allowed incidents are linked.
        if(containsRestrictedIncidents){
        	throw new Exception ("Unauthenticated Incidents");
        }
    }

    /**
     * Removes the listed incidents from a problem: the mapping rows are loaded, the listed ones
     * deleted, HASPROBLEM cleared on each work order, a diff row and a queue notification written
     * per incident, everything saved in one update, and the owner notified. No site check is made
     * here. A null or empty list returns without writing.
     */
    public void dissociateIncidentsFromProblem(String problemId,String [] incidents, Object userId)throws Exception{
    	Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale=ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd =new SDResourceBundle(locale);
    	if(incidents ==null || incidents.length ==0){
            return;
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
        sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"));
        sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping","WORKORDERID"));
        sql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"),new Long(problemId),0));
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);

        Row historyRow = pcUtil.createHistoryRow(new Long(problemId),(Long)userId,"detach_incident","Problem");
        dataObject.addRow(historyRow);
        String idString = "";
        for(int count = 0;count<incidents.length;count++)
        {
        	Row mappingRow = new Row("ProblemToIncidentMapping");
        	mappingRow.set("PROBLEMID",new Long(problemId));
        	mappingRow.set("WORKORDERID",new Long(incidents[count]));
        	long valueid=new Long(incidents[count]);
        	// The lookup uses a template row with both PROBLEMID and WORKORDERID set, picking the
        	// matching mapping row among those loaded for this problem.
        	Row reqRow = dataObject.getRow("ProblemToIncidentMapping",mappingRow);
        	dataObject.deleteRow(reqRow);
        	// The diff row puts the incident id in the current value with an empty previous value;
        	// the operation detach_incident on the history row is what marks it as a removal.
        	dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID") , "WORKORDERID", "", incidents[count], "Problem"));
        	
        	WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", false ,new Long(incidents[count]).longValue() );
        	
        	if("".equals(idString))
        	{
        		idString=incidents[count];
        	}
        	else
        	{
        		idString=idString+","+incidents[count];
        	}
            String operationDetail = bnd.getString("sdp.notification.request.dissociateProblem", new Object[]{problemId, valueid});
            QueueUtil.getInstance().checkAndSendQEditNotification(valueid, operationDetail);
        }
        // One update saves the deleted mappings and the history together.
        ResourcesUtil.getInstance().update(dataObject);
        if(NotificationUtil.getInstance().isNotificationEnabled("IncidentDetached"))
        {
      	    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("IncidentDetached");
    	    Row notRow = notDO.getRow("NotificationContent");

        	DataObject problemDO =  getProblemDO(problemId);

        	String emailId =   HdServiceDeskUtil.getInstance().getUserEMailID((Long) problemDO.getFirstValue("Problem","OWNERID"));
        	if(emailId!=null && !emailId.equals(""))
        	{
        		String title = (String) notRow.get("SUBJECT");
        		String subject = (String) notRow.get("CONTENT");

        		// Same replacement order as when attaching: the count placeholder first so
        		// $Incidents does not consume its prefix.
        		title=title.replaceAll("\\$IncidentsCount",incidents.length+"");
        		title=title.replaceAll("\\$Incidents",idString);

        		title=NotificationUtil.getInstance().getReplacedString(title,problemDO, NotificationUtil.getInstance().getReplaceListForProblem());
        		title=pcUtil.replaceLink(title,new Long(problemId),"Problem");

        		subject=subject.replaceAll("\\$IncidentsCount",incidents.length+"");
        		subject=subject.replaceAll("\\$Incidents",idString);

        		subject=NotificationUtil.getInstance().getReplacedString(subject,problemDO, NotificationUtil.getInstance().getReplaceListForProblem());
        		subject=pcUtil.replaceLink(subject,new Long(problemId),"Problem");
        		pcUtil.sendNotification(new Long(problemId),emailId,title,subject,new Long(1L),null,"PR_NOT_TECH","Problem");
        	}
        }
    }

    /**
     * Returns just the Problem row for the id, with all its columns.
     */
    public DataObject getImpactDetails(Long problemId)throws Exception{
        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Problem"));
        sql.addSelectColumn(Column.getColumn("Problem", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Problem","PROBLEMID"),problemId, 0));
        DataObject dataobj = LookUpUtil.getPersistence().get(sql);
        return dataobj;
    }


    /**
     * Writes the impact description on the Problem row and, when a real impact id is given,
     * IMPACTID, recording both as additions under one ADD history row, and saves.
     */
    public DataObject addImpactDetails(Long problemId, HttpServletRequest request)throws Exception{
        String probId = request.getParameter("PROBLEMID");
        String description = request.getParameter("DESCRIPTION");
        String impactId = request.getParameter("IMPACTID");
        DataObject problemDO = getProblemDO(problemId.toString());
        Row problemRow = problemDO.getRow("Problem");
        problemRow.set("IMPACTDETAILS",request.getParameter("DESCRIPTION"));
        Row historyRow = pcUtil.createHistoryRow(new Long(problemId.longValue()),HdServiceDeskUtil.getInstance().getUserId(),"ADD","Problem");
        problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Impact","",description,"Problem"));
        problemDO.addRow(historyRow);
        if (!impactId.equals("-1")) {
            problemRow.set("IMPACTID", new Long(impactId));
            problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"IMPACTID","",impactId,"Problem"));
        }
        problemDO.updateRow(problemRow);
        return ResourcesUtil.getInstance().update(problemDO);
    }

    /**
     * Updates impact id and description on the Problem row, writing at most one UPDATE history
     * row: it carries the description diff when the text changed and the IMPACTID diff when the id
     * changed. Example: id 3 changed to 4 with the same text gives only an IMPACTID diff from 3 to
     * 4; a submitted -1 clears the id.
     */
    public DataObject updateImpactDetails(Long problemId, HttpServletRequest request)throws Exception{
        String probId = request.getParameter("PROBLEMID");
        String description = request.getParameter("DESCRIPTION");
        String impactId = request.getParameter("IMPACTID");
        Long uid = HdServiceDeskUtil.getInstance().getUserId();
        DataObject problemDO = getProblemDO(problemId.toString());
        Row problemRow = problemDO.getRow("Problem");
        String prevImpactId = "";
        // A null stored impact id is compared as the empty string.
        if (problemRow.get("IMPACTID") != null) prevImpactId = problemRow.get("IMPACTID").toString();
        boolean modified = false;
        if (!prevImpactId.equals(impactId)) {
            if (!impactId.equals("-1")) problemRow.set("IMPACTID", impactId);
            else problemRow.set("IMPACTID", null);
            modified = true;
        }
        String prevValue = (String)problemRow.get("IMPACTDETAILS");
        if (!prevValue.equals(description)) {
            problemRow.set("IMPACTDETAILS", description);
            Row historyRow = pcUtil.createHistoryRow(new Long(problemId.longValue()), uid, "UPDATE", "Problem");
            problemDO.addRow(historyRow);
            problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Impact Description", prevValue, description, "Problem"));
            if (modified) problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "IMPACTID", prevImpactId, impactId, "Problem"));
        }
        else if (modified) {
            Row historyRow = pcUtil.createHistoryRow(new Long(problemId.longValue()), uid, "UPDATE", "Problem");
            problemDO.addRow(historyRow);
            problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "IMPACTID", prevImpactId, impactId, "Problem"));
        }
        problemDO.updateRow(problemRow);
        return ResourcesUtil.getInstance().update(problemDO);
    }

    /**
     * Loads the resolution row with the root cause, impact detail and symptom rows joined on
     * PROBLEMID; the resolution-editing methods below modify this DataObject and save it.
     */
    public DataObject getResolutionDetails(Long problemId)throws Exception{
        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ProblemResolution"));
        sql.addSelectColumn(Column.getColumn("ProblemResolution","*"));
        sql.addSelectColumn(Column.getColumn("RootCause","*"));
        sql.addSelectColumn(Column.getColumn("ImpactDetail","*"));
        sql.addSelectColumn(Column.getColumn("Symptom","*"));
        sql.addJoin(new Join("ProblemResolution","RootCause",new String []{"PROBLEMID"},new String []{"PROBLEMID"} ,1));
        sql.addJoin(new Join("ProblemResolution","ImpactDetail",new String []{"PROBLEMID"},new String []{"PROBLEMID"} ,1));
        sql.addJoin(new Join("ProblemResolution","Symptom",new String []{"PROBLEMID"},new String []{"PROBLEMID"} ,1));
        sql.setCriteria(new Criteria(Column.getColumn("ProblemResolution","PROBLEMID"),problemId, 0));

        DataObject dataobj = LookUpUtil.getPersistence().get(sql);
        return dataobj;

    }

    /**
     * Saves the workaround text and known-error flag, updating the resolution row or creating one.
     * KNOWNERROR is true whenever the parameter is present at all, whatever its value.
     */
    public DataObject addWorkAround(Long problemId, HttpServletRequest request)throws Exception{
        String probId = request.getParameter("PROBLEMID");
        String workAround = request.getParameter("WORKAROUND");
        String isError = request.getParameter("KNOWNERROR");
        DataObject workAroundDO = getResolutionDetails(problemId);
        Row rootRow = null;
        String prevRes = "None";
        String action = "ADD";
        if (workAroundDO.containsTable("ProblemResolution")) {
            rootRow  = workAroundDO.getRow("ProblemResolution");
            prevRes = (String)rootRow.get("WORKAROUND");
            if (prevRes == null) prevRes = "None";
            action = "UPDATE";
            rootRow.set("WORKAROUND",workAround);
            if(isError != null)
            	rootRow.set("KNOWNERROR", new Boolean(true));
            else
            	rootRow.set("KNOWNERROR", new Boolean(false));
            workAroundDO.updateRow(rootRow);
        }
        else{
            rootRow  = new Row("ProblemResolution");
            rootRow.set("PROBLEMID", problemId);
            rootRow.set("WORKAROUND", workAround);
            if(isError != null)
            	rootRow.set("KNOWNERROR", new Boolean(true));
            else
            	rootRow.set("KNOWNERROR", new Boolean(false));
            workAroundDO.addRow(rootRow);
        }
        // History and the save happen only when the workaround text differs from the previous
        // text, where a missing previous value counts as None. Example: previous null and
        // submitted Restart record a change from None to Restart.
        if (!prevRes.equals(workAround)) {
            Row historyRow = pcUtil.createHistoryRow(new Long(problemId.longValue()), HdServiceDeskUtil.getInstance().getUserId(), action, "Problem");
            workAroundDO.addRow(historyRow);
            workAroundDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"WorkAround",prevRes,workAround,"Problem"));
            ResourcesUtil.getInstance().update(workAroundDO);
        }
        return workAroundDO;
    }
    /**
     * Returns the problem linked to an incident, or null when checkTrash returns false or no
     * mapping exists; with several mappings the first value found is returned.
     */
    public Long getProblemIdForIncident(Long incidentId) throws Exception {
        if(!WorkOrderUtil.getInstance().checkTrash(incidentId)) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("ProblemToIncidentMapping","WORKORDERID"),incidentId,0);
        DataObject object = DataAccessUtil.getInstance().get("ProblemToIncidentMapping",crit);
        if(!object.containsTable("ProblemToIncidentMapping"))
            return null;
        return (Long)object.getFirstValue("ProblemToIncidentMapping","PROBLEMID");
    }

    /**
     * Closes a problem: sets the Closed status, UPDATEDTIME and CLOSEDTIME, records both diffs
     * under one edit history row, saves, updates the CMDB, notifies the ProblemClosed escalation
     * list and runs the post-DB workflow with the bean read before the change.
     */
    public void closeProblem(Long problemId, HttpServletRequest request)throws Exception{
        DataObject dataObject = getProblemDO(problemId.toString());
        Problem oldProblemBean = (Problem) SDPAPIUtil.getEntityBeanObject("problem", problemId);
        String status = "None";
        Long oldClosedTime=(Long)dataObject.getFirstValue("Problem","CLOSEDTIME");
        if(dataObject.getFirstValue("Problem","STATUSID") != null)
            status = dataObject.getFirstValue("Problem","STATUSID").toString();
        Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        dataObject.set("Problem","STATUSID",new Long(statusId.longValue()));
        dataObject.set("Problem","UPDATEDTIME",System.currentTimeMillis());
        Row historyRow = pcUtil.createHistoryRow(problemId,HdServiceDeskUtil.getInstance().getUserId(),"edit","Problem");
        dataObject.addRow(historyRow);
        // If CLOSEDTIME is null, set currentTime in row.
        Long currentClosedTime= System.currentTimeMillis();
        // A CLOSEDTIME parameter is used only when it parses as a number and differs from the
        // stored value. Example: a value equal to the stored closed time, or text that does not
        // parse, falls back to the current time.
        if(request.getParameter("CLOSEDTIME")!=null) {
        	try {
        		currentClosedTime=Long.parseLong(request.getParameter("CLOSEDTIME"));
        		if(currentClosedTime.equals(oldClosedTime))
        			currentClosedTime=System.currentTimeMillis();
        	} catch(Exception e){
        		logger.log(Level.INFO,"Invalid closed time , so taking closing time as current time");
        	}
        }
        // CLOSEDTIME is set from the string form of the chosen time.
        dataObject.set("Problem","CLOSEDTIME",currentClosedTime.toString());
        dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"STATUSID",status,statusId.toString(),"Problem"));
        dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "CLOSEDTIME", oldClosedTime.toString(), currentClosedTime.toString(), "Problem"));
        // The CMDB is updated with the same DataObject after it has been saved.
        ResourcesUtil.getInstance().update(dataObject);
        pcUtil.updateCMDB("problem","CloseProblem",dataObject);

        NotificationUtil nUtil = NotificationUtil.getInstance();
    	if(nUtil.isNotificationEnabled("ProblemClosed"))
        {
      	    DataObject notDO = nUtil.getNotificationDetails("ProblemClosed");
      	
        	Row notRow = notDO.getRow("NotificationContent");
        	Object escid = notRow.get("ESCALATETOID");
        	if(escid!=null)
        	{
        		SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
        	    sqlimpl.addSelectColumn(Column.getColumn("EscalateToN","*"));
        	    Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escid,0);
        	    sqlimpl.setCriteria(escCrit);
        	    DataObject escDo =  DataAccessUtil.getInstance().get(sqlimpl);
        	    Iterator iter = escDo.getRows("EscalateToN");
        	    String emailIds = "";
        	    // Each escalation user's e-mail address is appended followed by a comma, and the
        	    // joined string is the recipient list.
        	    while (iter.hasNext())
        	    {
        	    	Row escRow = (Row)iter.next();
        	    	Long ownerId = (Long)escRow.get("USERID");

        	    	String mailId=NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail");
        	    	if(mailId!=null&&!mailId.equals("")){
        	    		emailIds=emailIds+mailId+",";
        	    	}
    			}
        	    if(emailIds!=null && !emailIds.equals("")) {
        	    	String title = (String)notRow.get("SUBJECT");
        	    	String subject = (String)notRow.get("CONTENT");

        	    	title = nUtil.getReplacedString(title,dataObject,nUtil.getReplaceListForProblem());
        	    	title = pcUtil.replaceLink(title,problemId,"Problem");

        	    	subject = nUtil.getReplacedString(subject,dataObject,nUtil.getReplaceListForProblem());
        	    	subject = pcUtil.replaceLink(subject,problemId,"Problem");

        	    	pcUtil.sendNotification(problemId,emailIds,title,subject,new Long(1L),null,"PR_NOT_TECH","Problem","E-Mail");
        	    }
        	}
        }
        //Invoking Problem "Custom Trigger - Post DB".
        invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, problemId, oldProblemBean, EntityOperation.UPDATE, null);
    }

    /**
     * Prefills the add form, copying title, description, category, subcategory, item, priority,
     * urgency, impact, site, service and assets from the given work order when there is one. Any
     * id not found is -1 and text fields are empty; queue and owner are -1 in every case, status
     * is Open and the time fields are empty.
     */
    public HashMap getDetailsForNewProblem(Long workOrderId)throws Exception{
        HashMap details = new HashMap();
        if (workOrderId != null) {
            DataObject requestDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderId);
            details.put("CATEGORYID", new Long("-1"));
            if (requestDO.getFirstValue("WorkOrderStates", "CATEGORYID") != null) details.put("CATEGORYID", (Long)requestDO.getFirstValue("WorkOrderStates", "CATEGORYID"));
            details.put("SUBCATEGORYID", new Long("-1"));
            if (requestDO.getFirstValue("WorkOrderStates","SUBCATEGORYID") != null) details.put("SUBCATEGORYID", (Long)requestDO.getFirstValue("WorkOrderStates","SUBCATEGORYID"));
            details.put("ITEMID", new Long("-1"));
            if (requestDO.getFirstValue("WorkOrderStates","ITEMID") != null) details.put("ITEMID", (Long)requestDO.getFirstValue("WorkOrderStates", "ITEMID"));
            details.put("TITLE", "");
            if (requestDO.getFirstValue("WorkOrder", "TITLE") != null) details.put("TITLE", requestDO.getFirstValue("WorkOrder", "TITLE").toString());
            details.put("FULL_DESCRIPTION", "");
            if (requestDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION") != null) details.put("FULL_DESCRIPTION", requestDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION").toString());
            details.put("PRIORITYID", new Long("-1"));
            if (requestDO.getFirstValue("WorkOrderStates","PRIORITYID") != null) details.put("PRIORITYID", (Long)requestDO.getFirstValue("WorkOrderStates","PRIORITYID"));
            details.put("URGENCYID", new Long("-1"));
            if (requestDO.getFirstValue("WorkOrderStates", "URGENCYID") != null) details.put("URGENCYID", (Long)requestDO.getFirstValue("WorkOrderStates", "URGENCYID"));
            details.put("IMPACTID", new Long("-1"));
            if (requestDO.getFirstValue("WorkOrderStates", "IMPACTID") != null) details.put("IMPACTID", (Long)requestDO.getFirstValue("WorkOrderStates", "IMPACTID"));
            details.put("SITEID", new Long("-1"));
            if (requestDO.getFirstValue("WorkOrder", "SITEID") != null) details.put("SITEID", (Long)requestDO.getFirstValue("WorkOrder", "SITEID"));

            details.put("SERVICEID", new HashMap());
            // The service map holds the work order's single service id with its name from the
            // service table.
            if (requestDO.getFirstValue("WorkOrder","SERVICEID") != null) {
                HashMap serviceId = new HashMap();
                Hashtable serMap = SDUtil.serviceDefinition(null,true);
                serviceId.put((Long)requestDO.getFirstValue("WorkOrder", "SERVICEID"), serMap.get((Long)requestDO.getFirstValue("WorkOrder","SERVICEID")));
                details.put("SERVICEID", serviceId);
            }
            details.put("ASSETID", new HashMap());
            // When the work order has an asset, all its associated assets are fetched for the
            // problem context.
            if (requestDO.getFirstValue("WorkOrder", "ASSETID") != null) {
            	
            	HashMap<Long,String> assetList = WorkOrderToAssetUtil.getInstance().getWOAssociatedAssets(workOrderId,"problem");
                details.put("ASSETID", assetList);
            }

        }
        else {
            details.put("CATEGORYID", new Long("-1"));
            details.put("SUBCATEGORYID", new Long("-1"));
            details.put("ITEMID", new Long("-1"));
            details.put("TITLE", "");
            details.put("FULL_DESCRIPTION", "");
            details.put("PRIORITYID", new Long("-1"));
            details.put("IMPACTID", new Long("-1"));
            details.put("URGENCYID", new Long("-1"));
            details.put("SITEID", new Long("-1"));

            details.put("SERVICEID", new HashMap());
            details.put("ASSETID", new HashMap());
        }
        details.put("QUEUEID", new Long("-1"));
        details.put("OWNERID", new Long("-1"));
        Long statusId=HdServiceDeskUtil.getInstance().getStatusID("Open");
        details.put("STATUSID", statusId);
        details.put("REPORTEDTIME", "");
        details.put("DUEBYTIME", "");
        details.put("CLOSEDTIME", "");
        details.put("KNOWNERROR", "");

        return details;
    }

    /**
     * Sets one ProblemResolution column named by columnName from the request parameter of that
     * name, updating the existing row or creating one, and records a history row, ADD for a new
     * row or UPDATE otherwise, even when the value did not change.
     */
    public DataObject add(Long problemId,String columnName,HttpServletRequest request)throws Exception{
        String columnValue = request.getParameter(columnName);
        DataObject resolutionDO = getResolutionDetails(problemId);
        Row resRow = resolutionDO.getRow("ProblemResolution");
        String prevRes = "None";
        String action = "ADD";
        if (resRow != null) {
            resRow = resolutionDO.getRow("ProblemResolution");
            prevRes = (String)resRow.get(columnName);
            action = "UPDATE";
            resRow.set(columnName, columnValue);
            resolutionDO.updateRow(resRow);
        }
        else {
            resRow = new Row("ProblemResolution");
            resRow.set("PROBLEMID", problemId);
            resRow.set(columnName, columnValue);
            resolutionDO.addRow(resRow);
        }
        Row historyRow = pcUtil.createHistoryRow(new Long(problemId.longValue()), HdServiceDeskUtil.getInstance().getUserId(), action, "Problem");
        resolutionDO.addRow(historyRow);
        resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, prevRes, columnValue, "Problem"));
        return ResourcesUtil.getInstance().update(resolutionDO);
    }
    
    /**
     * Resolves the requester to a user id string. Under MSP the lookup is delegated with the site;
     * otherwise a given id is kept when its user's name equals userName, else the name is looked
     * up and a new user is created when none exists. Example: id 7 with name Ann while user 7 is
     * Bob resolves Ann by name. Any exception, including a missing SITEID under MSP, is logged and
     * null is returned.
     */
    private String checkForUser(Long userID, String userName, String siteIdStr) {
        String userIDStr = null;
        try {
        	if(ServiceDeskUtil.getInstance().isMSPLicense()){
        	    userIDStr = WorkOrderUtil.getInstance().checkForUser(userID, userName, new Long(siteIdStr));
        	    return userIDStr;
        	}
            String name = HdServiceDeskUtil.getInstance().getUserName(userID);
            if(name != null && name.equals(userName)){
                userIDStr = userID.toString();
            }
            else{
                Long id = HdServiceDeskUtil.getInstance().getUserID(userName);
                if(id == null){
                    userIDStr = HdServiceDeskUtil.getInstance().addNewUser(userName,"problem").toString();
                }
                else{
                    userIDStr = id.toString();
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while checkForUser ",e);
        }
        return userIDStr;
    }

    /**
     * Saves one resolution-side text field and its audit columns. IMPACTDESC goes to the IMPACT
     * column of ImpactDetail with IMP_UPDATED_ON and IMP_UPDATED_BY, ROOTCAUSE to RootCause with
     * the RC_UPDATED columns, SYMPTOMS to the SYMPTOM column of Symptom with the SYM_UPDATED
     * columns; those three create their row if missing. Any other type is a ProblemResolution
     * column whose audit columns are the type name with _ON and _BY appended. History, an
     * UPDATEDTIME touch, the save and the post-DB workflow follow.
     */
    public DataObject addValueFor(Long problemId,HttpServletRequest request, String type)throws Exception{
        String probID = request.getParameter("PROBLEMID");
        String value = request.getParameter(type);
        DataObject resolutionDO = getResolutionDetails(problemId);
        Problem oldProblemBean = (Problem) SDPAPIUtil.getEntityBeanObject("problem", problemId);
        String action=null;              
        String histcol=null;
        Row resRow;
        String updatedColStr;
         if(type.equalsIgnoreCase("IMPACTDESC")){
        	  resRow = resolutionDO.getRow("ImpactDetail");
               updatedColStr = "IMP_UPDATED";
               action = "impact_details_add";
               histcol = "impact_details";
               if(resRow==null)
               {
               	resRow = new Row("ImpactDetail");
               	resRow.set("PROBLEMID",problemId);
               	resolutionDO.addRow(resRow);
               }
               type="IMPACT";
         } else if(type.equalsIgnoreCase("ROOTCAUSE")){
        	  resRow = resolutionDO.getRow("RootCause");
        	   updatedColStr = "RC_UPDATED";
               action = "root_cause_add";
               histcol = "root_cause";
               if(resRow==null)
               {
               	resRow = new Row("RootCause");
               	resRow.set("PROBLEMID",problemId);
               	resolutionDO.addRow(resRow);
               }
        }
        else if(type.equalsIgnoreCase("SYMPTOMS")){
        	resRow = resolutionDO.getRow("Symptom");
        	updatedColStr = "SYM_UPDATED";
            action = "symptoms_add";
            histcol = "symptoms";
            if(resRow==null)
            {
            	resRow = new Row("Symptom");
            	resRow.set("PROBLEMID",problemId);
            	resolutionDO.addRow(resRow);
            }
            type="SYMPTOM";       	
        }
        else {
        	resRow = resolutionDO.getRow("ProblemResolution");
        	updatedColStr = histcol = type;
        }
        
       
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Row probRow = new Row("Problem");

        String prevRes = "None";

        // An existing value turns the add action into edit, for example root_cause_add into
        // root_cause_edit, and becomes the previous value in the diff; otherwise the diff starts
        // from None.
        if(resRow.get(type) != null){
            prevRes = (String)resRow.get(type);
            action = action.replaceAll("add","edit");
        }

        // Inline image URLs are rewritten for this problem before the text is normalized and
        // stored.
        value = ServiceDeskUtil.getInstance().updateImageURLInData(value, problemId, request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), type, request.getRealPath("/"));
        value = pcUtil.getModifiedDescription(value);
        resRow.set(type, value);
        resRow.set(updatedColStr+"_ON",new Long(System.currentTimeMillis()));
        resRow.set(updatedColStr+"_BY",userId);

        resolutionDO.updateRow(resRow);

        Row historyRow = pcUtil.createHistoryRow(new Long(problemId.longValue()), userId,action,"Problem");
        resolutionDO.addRow(historyRow);
        resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID") , histcol, prevRes,value, "Problem"));

        // UPDATEDTIME is set by a separate update query keyed on the PROBLEMID request parameter,
        // outside the resolution DataObject.
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("Problem");
        updateQuery.setUpdateColumn("UPDATEDTIME",System.currentTimeMillis());
        updateQuery.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"),probID,0));
        DataAccessUtil.getInstance().update(updateQuery);

        resolutionDO= ResourcesUtil.getInstance().update(resolutionDO);
        //Invoking Problem "Custom Trigger - Post DB".
        invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, problemId, oldProblemBean, EntityOperation.UPDATE, null);
        return resolutionDO;
        
    }

    /**
     * Reconciles the problem's service links with the submitted ids inside the given DataObject
     * without saving it. Existing links are indexed by id string; each submitted id found in the
     * index is kept and removed from it, each one not found becomes a new link with an addition
     * diff, and whatever stays indexed is deleted with a removal diff. Example: existing 1 and 2
     * with submitted 2 and 3 add 3 and remove 1. A null array removes every link.
     */
    public void updateServiceDetails(DataObject dataObject,String [] values,Long problemId, HttpServletRequest request)throws Exception{

        // Diffs attach to a history row already in the DataObject, so an edit's services and
        // columns share one history entry; an UPDATE history row is created only when none is
        // present.
        Row historyRow = dataObject.getRow("ProblemHistory");
        if(historyRow == null){
            historyRow = pcUtil.createHistoryRow(problemId,HdServiceDeskUtil.getInstance().getUserId(),"UPDATE","Problem");
            dataObject.addRow(historyRow);
        }
        Object hisId = historyRow.get("HISTORYID");
        Iterator serIter = dataObject.getRows("ProblemToService");
        HashMap list = new HashMap();

        while(serIter.hasNext()){
            Row serRow = (Row)serIter.next();
            list.put(serRow.get("SERVICEID").toString(), serRow);
        }

        if(values!=null){
            for(int si=0;si<values.length;si++){
                if(list.containsKey(values[si])){
                    list.remove(values[si]);
                }
                else{
                    Row serRow = new Row("ProblemToService");
                    serRow.set("PROBLEMID",problemId);
                    serRow.set("SERVICEID",new Long(values[si]));
                    dataObject.addRow(serRow);
                    dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,"SERVICEID","",values[si],"Problem"));
                }
            }
        }
        Iterator toBeRemoved = list.keySet().iterator();
        while(toBeRemoved.hasNext()){
            String key = (String)toBeRemoved.next();
            dataObject.deleteRow((Row)list.get(key));
            dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,"SERVICEID",key,"","Problem"));
        }
    }

    /**
     * Does the same reconciliation for asset links, then adds back links to the problem's assets
     * outside the technician's site, which getProblemDO had hidden, so saving the edit keeps them;
     * under MSP, assets shared with the account are not added back this way.
     */
    public void updateAssetDetails(DataObject dataObject,String [] values,Long problemId, HttpServletRequest request)throws Exception{
    	logger.log(Level.FINE, "in updateAssetDetails");
        Row historyRow = dataObject.getRow("ProblemHistory");
        if(historyRow == null){
            historyRow = pcUtil.createHistoryRow(problemId,HdServiceDeskUtil.getInstance().getUserId(),"UPDATE","Problem");
            dataObject.addRow(historyRow);
        }
        Object hisId = historyRow.get("HISTORYID");
        Iterator serIter = dataObject.getRows("ProblemToAsset");
        HashMap list = new HashMap();

        while(serIter.hasNext()){
            Row serRow = (Row)serIter.next();
            list.put(serRow.get("ASSETID").toString(), serRow);
        }

        if(values!= null){
            for(int si=0;si<values.length;si++){
                if(list.containsKey(values[si])){
                    list.remove(values[si]);
                }
                else{
                    Row assetRow = new Row("ProblemToAsset");
                    assetRow.set("PROBLEMID",problemId);
                    assetRow.set("ASSETID",new Long(values[si]));
                    dataObject.addRow(assetRow);
                    dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,"ASSETID","",values[si],"Problem"));
                }
            }
        }
        Iterator <Long>ciIdsIter=dataObject.get("ProblemToAsset", "ASSETID");
        Iterator toBeRemoved = list.keySet().iterator();
        while(toBeRemoved.hasNext()){
            String key = (String)toBeRemoved.next();
            dataObject.deleteRow((Row)list.get(key));
            dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,"ASSETID",key,"","Problem"));
        }
        //Add assets not in site
        Vector otherSiteAssets = getSiteAssetsForTech(new Long(problemId.longValue()), "NOT_IN");
        if(HdServiceDeskUtil.getInstance().isMSPLicense()){
            Long accountId=(Long)dataObject.getFirstValue("ProblemAccountMapping","ACCOUNTID");
            List<Long> resourcesIds = new ArrayList<>();
            ciIdsIter.forEachRemaining(resourcesIds::add);
            Vector sharedCiIds=MSPFactory.getMSPDeskUtil().getSharedAssets(accountId,null,resourcesIds.toArray());
            otherSiteAssets.removeAll(sharedCiIds);
        }
        // Re-added rows get no diff rows, so the history shows only the changes made through the
        // form.
        if(otherSiteAssets != null && otherSiteAssets.size() > 0){
                for(int i=0;i<otherSiteAssets.size();i++){
                    Row assetRow = new Row("ProblemToAsset");
                    assetRow.set("PROBLEMID",problemId);
                    assetRow.set("ASSETID",otherSiteAssets.get(i));
                    dataObject.addRow(assetRow);
                  }
        }

    }
    
    /**
     * Returns the resolution solution, or the workaround solution when type is WorkAround, of a
     * problem: its id, description, creator and updater names, creation time and attachments.
     * Without a linked solution the map holds only an empty DESCRIPTION.
     */
    public HashMap getSolDetails(String type,Long problemID) throws Exception{
        String tabName="SolutionToResolution";
        String solID= null,solDesc="",solTime="",solBy="",solUpBy="";
        HashMap solDetails=new HashMap();
        if(type!=null && "WorkAround".equals(type)){
                tabName="SolutionToWorkAround";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tabName));
        sql.addJoin(new Join(tabName, "Solution", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 1));
        sql.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 1));
        sql.addSelectColumn(Column.getColumn("Solution", "*"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        Criteria problemIDCriteria = new Criteria(Column.getColumn(tabName, "PROBLEMID"), problemID, 0);
        sql.setCriteria(problemIDCriteria);

        DataObject solObj = DataAccessUtil.getInstance().get(sql);
        // Only the first solution row is used.
        if ((solObj.containsTable("Solution"))&&solObj.getFirstValue("Solution", "SOLUTIONID")!=null) {
                solDesc=solObj.getFirstValue("Solution", "DESCRIPTION").toString();
                solID=solObj.getFirstValue("Solution", "SOLUTIONID").toString();
                solTime=solObj.getFirstValue("SolutionInfo", "CREATEDTIME").toString();
                solBy=solObj.getFirstValue("SolutionInfo", "CREATEDBY").toString();
                if(solObj.containsTable("SolutionInfo")){
            		solUpBy = solObj.getFirstValue("SolutionInfo", "LASTUPDATEDBY").toString();
            		// Creator and updater ids are turned into names with Not Defined as the
            		// fallback.
            		solDetails.put("UpdatedBy",SDUtil.getUserName(new Long(solUpBy),"Not Defined"));
            	}
                solDetails.put("SOLUTIONID",solID);
                solDetails.put("DESCRIPTION",solDesc);
                solDetails.put("CreatedBy",SDUtil.getUserName(new Long(solBy),"Not Defined"));
                solDetails.put("CreatedTime",solTime);
				// The log copy keeps the raw user ids in place of the resolved names.
				HashMap solDetailsForLog = new HashMap(solDetails);
				solDetailsForLog.put("UpdatedBy", solUpBy);
				solDetailsForLog.put("CreatedBy", solBy);
                logger.log(Level.FINE,"iam inside."+solDetailsForLog);
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Solutions",new Long(solID));
                solDetails.put("ATTACH",attDetails);
                return solDetails;
        }
        solDetails.put("DESCRIPTION","");
        return solDetails;
}

    /**
     * Counts problems owned by the user whose STATUSID is 1, returning the single count cell of
     * the result.
     */
    public Integer getMyOpenProblemsCount(Long userId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
        Column col = Column.getColumn("Problem", "PROBLEMID");
        sql.addSelectColumn(col.count());
        Criteria stCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), new Long(1), 0);
        Criteria userCrit = new Criteria(Column.getColumn("Problem", "OWNERID"), userId, 0);
        sql.setCriteria(stCrit.and(userCrit));

        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
        return (Integer)impl.getValueAt(0,0);
    }

    /**
     * Loads the incidents linked to a problem where ISPARENT is true, with each incident's owner
     * e-mail and first name and its requester's e-mail and first name. The contact tables are
     * joined twice: the owner path keeps the table names, the requester path uses the aliases
     * REQAUC, REQACI and AU, so both sets of rows can be read apart.
     */
    public DataObject getProblemIncidentDO(String probID) throws Exception{

        SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
        sql1.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"));
        sql1.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
        sql1.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql1.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        sql1.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sql1.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sql1.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql1.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sql1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sql1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sql1.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql1.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sql1.addSelectColumn(Column.getColumn("REQAUC", "USER_ID"));
        sql1.addSelectColumn(Column.getColumn("REQAUC", "CONTACTINFO_ID"));
        sql1.addSelectColumn(Column.getColumn("REQACI", "CONTACTINFO_ID"));
        sql1.addSelectColumn(Column.getColumn("REQACI", "EMAILID"));
        sql1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql1.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql1.addSelectColumn(Column.getColumn("AU", "USER_ID"));
        sql1.addSelectColumn(Column.getColumn("AU", "FIRST_NAME"));

        Join woJoin = new Join("ProblemToIncidentMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        Join wosJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        Join ownerAUCIJoin = new Join("WorkOrderStates", "AaaUserContactInfo", new String[]{"OWNERID"}, new String[]{"USER_ID"}, 1);
        Join ownerACIJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        Join reqAUCIJoin = new Join("WorkOrder", "AaaUserContactInfo", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, "WorkOrder", "REQAUC", 1);
        Join reqACIJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, "REQAUC", "REQACI", 1);
        Join userJoin = new Join("AaaUserContactInfo", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
        Join userJoin1 = new Join("AaaUserContactInfo", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, "REQAUC", "AU", 1);

        sql1.addJoin(woJoin);
        sql1.addJoin(wosJoin);
        sql1.addJoin(ownerAUCIJoin);
        sql1.addJoin(ownerACIJoin);
        sql1.addJoin(reqAUCIJoin);
        sql1.addJoin(reqACIJoin);
        sql1.addJoin(userJoin);
        sql1.addJoin(userJoin1);

        sql1.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), new Long(probID), 0).and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0)));
        DataObject dataObject = LookUpUtil.getPersistence().get(sql1);
        return dataObject;
    }

    /**
     * Returns the recipients, subject and content of a problem notification for the people on the
     * linked incidents. Technician types collect owner addresses and requester types collect
     * requester addresses; addresses are de-duplicated and joined by commas with the trailing
     * comma removed. Example: x, y and x again give x,y. A type outside the known ones gets an
     * empty TO, SUBJECT and CONTENT.
     */
    public HashMap getProbNotification(String notifyType, String probID) throws Exception{
        String sendTo = "";
        HashMap probNotifyHM=new HashMap();
        DataObject dataObject = getProblemIncidentDO(probID);
        ArrayList list = new ArrayList();
        Iterator iter = dataObject.getRows("AaaUserContactInfo");
        if ("PR_NOT_TECH".equals(notifyType) || "PR_NOT_GNRL_TECH".equals(notifyType))
        {
            StringBuffer techIds = new StringBuffer();
            while (iter.hasNext())
            {
                Row row = (Row)iter.next();
                Long userId = (Long)row.get("USER_ID");

                Row contact = new Row("AaaContactInfo");
                contact.set("CONTACTINFO_ID",row.get("CONTACTINFO_ID"));
                // The contact row is found by a template row carrying only CONTACTINFO_ID.
                Row reqRow = dataObject.getRow("AaaContactInfo",contact);
                String email = (String)reqRow.get("EMAILID");

                if(email != null && !list.contains(email) )
                {
                    techIds.append(email+",");
                    list.add(email);
                }
            }
            sendTo = techIds.toString();
            if(sendTo.endsWith(","))
            {
                int n = sendTo.length();
                sendTo = sendTo.substring(0,n-1);
            }
        }

        if ("PR_NOT_REQ".equals(notifyType) || "PR_NOT_GNRL_REQ".equals(notifyType))
        {
            StringBuffer reqIds = new StringBuffer();
            iter = dataObject.getRows("REQAUC");
            while (iter.hasNext())
            {
                Row row = (Row)iter.next();
                Long userId = (Long)row.get("USER_ID");

                // For requesters the template row names the REQACI alias so the lookup hits the
                // requester contact rows.
                Row contact = new Row("AaaContactInfo","REQACI");
                contact.set("CONTACTINFO_ID",row.get("CONTACTINFO_ID"));
                Row reqRow = dataObject.getRow("REQACI",contact);
                String email = (String)reqRow.get("EMAILID");

                if(email != null && !list.contains(email) )
                {
                    reqIds.append(email+",");
                    list.add(email);
                }
            }
            sendTo = reqIds.toString();
            if(sendTo.endsWith(","))
            {
                int n = sendTo.length();
                sendTo = sendTo.substring(0,n-1);
            }
        }
        
        probNotifyHM.put("TO", sendTo);
        
        DataObject problemDO = getProblemDO(probID);

        // since both tech and requester have same body in PR_NOT_GNRL, if any of them are passed it should take the body from PR_NOT_GNRL
        if("PR_NOT_GNRL_REQ".equals(notifyType) || "PR_NOT_GNRL_TECH".equals(notifyType))
        {
            notifyType = "PR_NOT_GNRL";
        }
        
        // Placeholders and the problem link are filled from a full problem load.
        if("PR_NOT_REQ".equals(notifyType) || "PR_NOT_TECH".equals(notifyType) || "PR_NOT_GNRL".equals(notifyType))
        {
            NotificationUtil nUtil = NotificationUtil.getInstance();
            DataObject notDO = nUtil.getNotificationDetails(notifyType);
            Row notRow = notDO.getRow("NotificationContent");
    
            String title = (String)notRow.get("SUBJECT");
            String subject = (String)notRow.get("CONTENT");
    
            title = nUtil.getReplacedString(title,problemDO,nUtil.getReplaceListForProblem());
            title = ProblemAndChangeUtil.getInstance().replaceLink(title,new Long(probID),"Problem");
            subject = nUtil.getReplacedString(subject,problemDO,nUtil.getReplaceListForProblem());
            subject = ProblemAndChangeUtil.getInstance().replaceLink(subject,new Long(probID),"Problem");
            
            probNotifyHM.put("SUBJECT", title);
            probNotifyHM.put("CONTENT", subject);

        }
        else
        {
            probNotifyHM.put("SUBJECT", "");
            probNotifyHM.put("CONTENT", "");
        }
        return probNotifyHM;
    }
    
    /**
     * Sends the notification built by getProbNotification unless the recipient list is empty or
     * the string null.
     */
    public void notifyProbAssociates(String notifyType, String probID) throws Exception{
        HashMap notifyAssociates = getProbNotification(notifyType, probID);
        String sendTo = (String)notifyAssociates.get("TO");
        String subject = (String)notifyAssociates.get("SUBJECT");
        String content = (String)notifyAssociates.get("CONTENT");
        String ccAddress = null;
        if("".equals(sendTo) || "null".equals(sendTo))
        {
            System.out.println("There is no MailId's");
        }
        else{
        pcUtil.sendNotification(new Long(probID),sendTo,subject,content,new Long(1L),null,notifyType,"Problem","E-Mail");
        }
    }
    				
				/*
					Appends the problem's solution and workaround to the resolution of each associated incident.
				*/			
    public void addProblemSolution(String probID, HttpServletRequest request) throws Exception{
    	DataObject problemDO =  getProblemDO(probID);
    	SDRequestWrapper sdreq=new SDRequestWrapper(request);
    	request.setAttribute("From","Problem");
    	SDResourceBundle bnd =new SDResourceBundle(request);
    	String solution="",workAround="";
    	Row solutionRow=null,workaroundRow=null;
		Long workaroundID=null,solutionID=null;
			
    	// The resolution and workaround texts come from the two aliased Solution tables, each
    	// filtered by SOLUTIONTYPE; either stays empty when absent.
    	if(problemDO.containsTable("Solution"))
    	{
	    	solutionRow =	problemDO.getRow("Solution",new Criteria(Column.getColumn("Solution", "SOLUTIONTYPE"), "Solution", 0));
			if(solutionRow!=null){			
				solution=(String)solutionRow.get("DESCRIPTION");
			}
			workaroundRow =	problemDO.getRow("WorkAround",new Criteria(Column.getColumn("WorkAround", "SOLUTIONTYPE"), "WorkAround", 0));
			if(workaroundRow!=null){
				workAround=(String)workaroundRow.get("DESCRIPTION");
			}
    	}
		// The workaround id and then the solution id go into the resolution as associated
		// solutions, and their attachments are fetched once for all incidents.
		JSONArray solutionIds= new JSONArray();
		if (workaroundRow != null){
			workaroundID=(Long)workaroundRow.get("SOLUTIONID");
			solutionIds.put(new JSONObject().put("id", workaroundID));
		}
		if (solutionRow != null){
			solutionID=(Long)solutionRow.get("SOLUTIONID");
			solutionIds.put(new JSONObject().put("id", solutionID));
		}
		JSONArray attachArray = WorkOrderAPIUtil.getInstance().getAssocSolutionAttachements(solutionIds);
    	DataObject probInciDO = getProblemIncidentDO(probID);
        // Incidents are touched only when there is a solution or workaround text to append.
        if(probInciDO.containsTable("ProblemToIncidentMapping") && (!"".equals(solution)||!"".equals(workAround))) {
        Iterator itr = probInciDO.getRows("ProblemToIncidentMapping");
        	while(itr.hasNext()){
        		Row servRow = (Row)itr.next();
        		Long woID=(Long)servRow.get("WORKORDERID");
        		JSONObject resolutionJSON=new JSONObject();
        		String woResolution="";
        		// The current resolution of each incident is read through the request API so its
        		// existing text and attachments are kept; a failed read starts from empty text.
        		APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation("request", woID, null, EntityOperation.GET, null, null, WOConvenienceOperations.RESOLUTIONS.getURLString(), null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE).result;
				if(apiResult.er.getFinalStatus() == MessageType.SUCCESS) {
					JSONObject result=apiResult.er.getResultJSON(EntityOperation.GET).getJSONObject("resolution");
					if(result.get("content")!=null){
						woResolution=result.optString("content");
        			}
					// The problem's solution attachments are appended to the incident's existing
					// attachment list; an incident without that key gets no attachment entry.
					if (result.has("resolution_attachments") && result.get("resolution_attachments") != null) {
						JSONArray resultAttach = result.optJSONArray("resolution_attachments");
						for (int index = 0; index < attachArray.length(); index++) {
							resultAttach.put(attachArray.getJSONObject(index));
						}
						resolutionJSON.putOpt("resolution_attachments", resultAttach);
					}
        		}
        		// Workaround and then solution are appended after two line breaks with localized
        		// labels. Example: existing text Rebooted with workaround Clear cache becomes
        		// Rebooted, two break tags, the problem and workaround labels, and :Clear cache.
        		if(!"".equals(workAround)){
        			woResolution=woResolution+"<br><br>"+bnd.getString("sdp.problem.problem")+" "+bnd.getString("sdp.problem.workaround")+" :"+workAround;
        		}
        		if(!"".equals(solution)){
        			woResolution=woResolution+"<br><br>"+bnd.getString("sdp.problem.problem")+" "+bnd.getString("sdp.problem.solution")+" :  "+solution;
        		}
        		resolutionJSON.putOpt("content",woResolution);
				resolutionJSON.putOpt("associated_solution_ids", solutionIds);
        		WorkOrderAPIUtil.getInstance().saveResolution(resolutionJSON, woID);
        	}
        }
    }
    
				/*
					Closes the incidents associated with the problem; returns, per incident that could not be closed, the fields blocking it.
				*/
				
    public HashMap probIncidentClose(String probID, HttpServletRequest request) throws Exception{
    	// woCloseManHM maps each incident that could not be closed to its list of blocking field
    	// names; closed incidents do not appear.
    	HashMap woCloseManHM=new HashMap();
    	SDResourceBundle bnd =new SDResourceBundle(request);
    	DataObject probInciDO = getProblemIncidentDO(probID);
    	if(probInciDO.containsTable("ProblemToIncidentMapping")) {
            Iterator itr = probInciDO.getRows("ProblemToIncidentMapping");
            while (itr.hasNext()) {
                Row servRow = (Row) itr.next();
                Long woID = (Long) servRow.get("WORKORDERID");

                // Each linked incident is closed as the system user with
                // INTERNAL_OPERATIONS.PROBLEM_INCIDENT_CLOSE.
                JSONObject closeAPICall = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, ServiceDeskUtil.getInstance().getSystemUser(), HdServiceDeskUtil.getInstance().getStatusID("Closed"), null, true, null, WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_CLOSE, true);
                // An operation_status of FAILED, compared case-insensitively, is recorded with the
                // fields array; a failure without fields records an empty list.
                if (closeAPICall.has("operation_status") && closeAPICall.getString("operation_status").equalsIgnoreCase(MessageType.FAILED.name())) {
                    JSONArray fields_arr = closeAPICall.optJSONArray("fields");
                    ArrayList<String> fields_list = new ArrayList<String>();
                    if (fields_arr!=null) {
                        for (int i = 0; i < fields_arr.length(); i++) {
                            fields_list.add(fields_arr.getString(i));
                        }
                    }
                    woCloseManHM.put(woID, fields_list);
                }
            }
        }
		return woCloseManHM;
    }
    
    /**
     * Returns the SERVICEID values for services or the ASSETID values for assets from the
     * DataObject; any other name or a missing table yields an empty list.
     */
    public ArrayList<Long> getFieldValuesAsList(String fieldName,DataObject dataObject) throws Exception{
        ArrayList<Long> fieldList = new ArrayList<Long>();
        if(fieldName.equals("services")) {
            if(dataObject.containsTable("ProblemToService")) {
                Iterator itr = dataObject.getRows("ProblemToService");
                while(itr.hasNext()){
                    Row servRow = (Row)itr.next();
                    fieldList.add((Long)servRow.get("SERVICEID"));
                }
            }
        }
        else if (fieldName.equals("assets")) {
            if(dataObject.containsTable("ProblemToAsset")) {
                Iterator itr = dataObject.getRows("ProblemToAsset");
                while(itr.hasNext()){
                    Row assetRow = (Row)itr.next();
                    fieldList.add((Long)assetRow.get("ASSETID"));
                }
            }
        }
        return fieldList;
    }
    
    /**
     * Adjusts CMDB counters from the pending state before and after an edit and the Added, Removed
     * and Nochange lists. Pending to not pending decrements removed and unchanged links; pending
     * to pending increments added and decrements removed; not pending to pending increments added
     * and unchanged; not pending on both sides changes nothing. Example: pending to not pending
     * with service 1 kept and service 2 removed decrements both 1 and 2.
     */
    public void changesInCounter(Boolean isOldStatusPending,Boolean isNewStatusPending,HashMap servicesMap,HashMap assetsMap) throws Exception{
        List<Long> servicesNochange =  (ArrayList)servicesMap.get("Nochange");
        List<Long> servicesRemoved =  (ArrayList)servicesMap.get("Removed");
        List<Long> servicesAdded =  (ArrayList)servicesMap.get("Added");
        List<Long> assetsNochange =  (ArrayList)assetsMap.get("Nochange");
        List<Long> assetsRemoved =  (ArrayList)assetsMap.get("Removed");
        List<Long> assetsAdded =  (ArrayList)assetsMap.get("Added");
        if(isOldStatusPending && !isNewStatusPending) {
            if(servicesRemoved!=null && !servicesRemoved.isEmpty()) {
                for(Long service : servicesRemoved) {
                    HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");
                }
            }
            if(assetsRemoved!=null && !assetsRemoved.isEmpty()) {
                for(Long asset : assetsRemoved) {
                    HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");
                }
            }
            if(servicesNochange!=null && !servicesNochange.isEmpty()) {
                for(Long service : servicesNochange) {
                    HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");
                }
            }
            if(assetsNochange!=null && !assetsNochange.isEmpty()) {
                for(Long asset : assetsNochange) {
                    HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");
                }
            }
        }
        else if(isOldStatusPending && isNewStatusPending) {
            if(servicesAdded!=null && !servicesAdded.isEmpty()) {
                for(Long service : servicesAdded) {
                    HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");
                }
            }
            if(assetsAdded!=null && !assetsAdded.isEmpty()) {
                for(Long asset : assetsAdded) {
                    HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");
                }
            }
            if(servicesRemoved!=null && !servicesRemoved.isEmpty()) {
                for(Long service : servicesRemoved) {
                    HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");
                }
            }
            if(assetsRemoved!=null && !assetsRemoved.isEmpty()) {
                for(Long asset : assetsRemoved) {
                    HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");
                }
            }

        }
        else if(!isOldStatusPending && isNewStatusPending) {
            if(servicesAdded!=null && !servicesAdded.isEmpty()) {
                for(Long service : servicesAdded) {
                    HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");
                }
            }
            if(assetsAdded!=null && !assetsAdded.isEmpty()) {
                for(Long asset : assetsAdded) {
                    HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");
                }
            }
            if(servicesNochange!=null && !servicesNochange.isEmpty()) {
                for(Long service : servicesNochange) {
                    HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");
                }
            }
            if(assetsNochange!=null && !assetsNochange.isEmpty()) {
                for(Long asset : assetsNochange) {
                    HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");
                }
            }
        }

    }
    
    /**
     * Checks view or edit rights of a user on a problem. Any null argument gives false. With no
     * current credential or a failed site check a RuntimeException is thrown, printed and
     * rethrown. view needs the ViewProblems role and edit the ModifyProblems role; any other
     * operation gives false.
     */
    public Boolean isUserHasSpecificPermission(String problemId,String userid,String operation) throws Exception {
        if (problemId != null && userid != null && operation != null) {
            try {
            	if (AuthUtil.getUserCredential() == null) {
                    throw new RuntimeException("You don't have permission in this problem");
                }
            	Boolean siteRestriction = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", Long.valueOf(Long.parseLong(problemId)), new Long(userid), null);
            	if (!siteRestriction) {
            		 throw new RuntimeException("You do not have permission to this site's problem");
            	}
            	if ((operation.equalsIgnoreCase("view") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems", new Long(userid)))|| (operation.equalsIgnoreCase("edit") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyProblems", new Long(userid)))) {
            		return true;
            	}
                return false;
            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return false;
        
    }
    
    /**
     * Touches the problem's UPDATEDTIME when the edit changed anything. A non-empty diff counts as
     * a change; when the diff is empty, an operation on ProblemToService or ProblemToAsset,
     * matched case-insensitively, still counts. Failures are logged and swallowed, so they never
     * fail the caller's edit.
     */
    public void addUpdatedTime(DataObject newDO, DataObject oldDO, long problemID)
    {
        boolean modified = false;
       try {
        DataObject diffDO = newDO.diff(oldDO);
        List operations = diffDO.getOperations();
        int length = operations.size();
        if(diffDO.isEmpty()){
            for(int i=0; i<length; i++){
                ActionInfo ai = (ActionInfo) operations.get(i);
                logger.log(Level.FINE, "Operation : {0}", ai.getOperation());
                Row row = ai.getValue();
                String modifiedTable = row.getTableName();
                if("problemtoservice".equalsIgnoreCase(modifiedTable) || "problemtoasset".equalsIgnoreCase(modifiedTable)){
                    modified = true;
                    break;
                }
            }
        }
        else
            modified = true;
        
        if(modified){
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("Problem");
            updateQuery.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemID, 0));
            updateQuery.setUpdateColumn("UPDATEDTIME",System.currentTimeMillis());
            DataAccessUtil.getInstance().update(updateQuery);
        }
       }
       catch(Exception e){
           logger.log(Level.SEVERE, "Exception while updating field UPdatedTime in problem ");
           e.printStackTrace();
       }
    }
   
    /**
     * Returns ids of the problem's linked assets that satisfy the user's site restriction with
     * oper, IN for assets in scope and NOT_IN for the rest. When no site criteria applies, NOT_IN
     * gives an empty vector while IN keeps only the problem filter. Assets whose name lookup
     * returns null are left out.
     */
    public Vector getSiteAssetsForTech(Long id,String oper) throws Exception{
        Vector assetVec = new Vector();

        String baseTable = "Problem";
        String assetTable = "ProblemToAsset";
        String baseColumn = "PROBLEMID";
        String queueTable = "ProblemToQueue";
        
        SelectQueryImpl sql =new SelectQueryImpl(Table.getTable(baseTable));
        
        // Join to Asset
        Join assetJoin = new Join(baseTable, assetTable, new String[]{baseColumn}, new String[]{baseColumn}, 1);
        sql.addJoin(assetJoin);
       
        // Join To ResourceLocation
        Join resLocation = new Join(assetTable, "ResourceLocation", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(resLocation);
        
        // Join to Group
        Join groupTable = new Join(baseTable, queueTable, new String[]{baseColumn}, new String[]{baseColumn}, 1);
        sql.addJoin(groupTable);
        
        // Columns to include
        sql.addSelectColumn(Column.getColumn(assetTable, "*"));
        sql.addSelectColumn(Column.getColumn(baseTable, "*"));
        sql.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        sql.addSelectColumn(Column.getColumn(queueTable, "*"));
            
        Criteria crit = new Criteria(Column.getColumn(baseTable, baseColumn), id, 0);
        Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
        Criteria siteCrit = pcUtil.getSiteRestrictionCritWithOper(loggedUser, "ResourceLocation", oper);
        if(siteCrit == null && "NOT_IN".equals(oper)){
            return assetVec;
        }
        else if(crit != null && siteCrit != null){
            crit = crit.and(siteCrit);
        }
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        
        if(dataObject.containsTable(assetTable)){
        	Iterator iter = dataObject.getRows(assetTable);
        	while(iter.hasNext()){
        		Row assetRow = (Row)iter.next();
        		String assetName = AssetUtil.getInstance().getAssetName(new Long(assetRow.get("ASSETID").toString()));
        		if(assetName != null){
        			assetVec.add((Long)assetRow.get("ASSETID"));
        		}
        	}
        }
        return assetVec;
    }

    /**
     * True only for a Technician holding both the ViewInventoryWS and ModifyProblems roles.
     */
    public boolean isAssetConfigurableForUser() throws Exception
    {
    	boolean isUser = false;
    	String userType = ServiceDeskUtil.getInstance().getUserType();
        if("Technician".equalsIgnoreCase(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyProblems")){
        	isUser = true;
        }
    	return isUser;
    }

    /**
     * Finds the problem that owns a root cause, impact detail or symptom row by that row's id; the
     * sub-entity name is matched case-insensitively and any other name is treated as RootCause.
     */
    public Long getProblemIdForSubEntityId(String subentity, Long subentityId) throws Exception {
    	String tableName = "RootCause";
    	Criteria crit = new Criteria(Column.getColumn("RootCause", "ROOTCAUSEID"), subentityId, 0);
    	if ("ImpactDetail".equalsIgnoreCase(subentity)) {
    		tableName = "ImpactDetail";
    		crit = new Criteria(Column.getColumn("ImpactDetail", "IMPACTID"), subentityId, 0);
    	}
    	else if ("Symptom".equalsIgnoreCase(subentity)) {
    		tableName = "Symptom";
    		crit = new Criteria(Column.getColumn("Symptom", "SYMPTOMID"), subentityId, 0);
    	}
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
	    DataObject dobj = DataAccessUtil.getInstance().get(sql);
	    Long problemId = (Long) dobj.getFirstValue(tableName, "PROBLEMID");
	    logger.log(Level.INFO, " Subentity: "+subentity+"  SubentityID:"+subentityId +" \nProblemId: "+problemId);
	    return problemId;
    }
}
