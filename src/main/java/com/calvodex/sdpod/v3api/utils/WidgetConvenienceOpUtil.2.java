package com.calvodex.sdpod.v3api.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

    /*
     * Builds the requests widget data: reads the site and group filters, runs a grouped
     * count query (open, on hold, overdue) for the chosen parameter, and assembles one
     * series per group value plus a "Total" series.
     */
    public APIResult getRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName,boolean isTechnician) {

        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            String siteId = null;
            JSONArray group = null;
            JSONArray site = null;
            if(apiRequest.inputData.getInputJSON() != null) {
            	JSONObject inputJson = apiRequest.inputData.getInputJSON();
                site = inputJson.optJSONArray("site");
                group = inputJson.optJSONArray("group");
            }
            // Only the first entry of the site array is used, and it must carry a numeric "id".
            if (site != null && !site.isEmpty() && site.length() > 0) {
                JSONObject siteObj = (JSONObject)site.get(0);
                Long site_id  = siteObj.getLong("id");
                siteId = site_id.toString();
            }

            HashMap<Long, String> queueMap = new HashMap<>();
            if (group != null && !group.isEmpty() && group.length() > 0) {
                // Each requested group id is mapped to its queue name. An id not present in the
                // queue table maps to a null name, which still goes into the list passed to the
                // support group criteria.
                Hashtable groupHash=QueueUtil.getInstance().getAllQueues();
                for (int i =0; i< group.length(); i++) {
                    JSONObject jObj = (JSONObject) group.get(i);
                    Long id = jObj.getLong("id");
                    String queuename=(String)groupHash.get(id);
                    queueMap.put(id, queuename);
                }
            }

            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

            // A missing site, the literal "null", an empty value or "-2" all fall back to "-2".
            // Admins, and users when access is not restricted, get "0" instead. Any other id
            // passes through unchanged.
            if (siteId == null || (siteId != null && siteId.equals("null")) || siteId == "" || ((siteId != null && siteId.equals("-2")))) {
                siteId =  "-2";
                if (isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    siteId =  "0";
                }
            }

            // The criteria string is built from the resolved siteId and the selected queues, so it
            // must come after the site default above. It is reused for every drill-down below.
            String siteCriteriaAsString  = getSiteGroupCriteriaAsString(siteId,queueMap,widgetName);

            Criteria siteCriteria = null;
            // Technicians get the report site criteria for the resolved siteId. Requesters are
            // limited to their scoped work orders instead, and the site choice is not applied
            // here.
            if(isTechnician) {
                siteCriteria = HdSelectQueryUtil.getInstance().getSiteCriteriaForReport(siteId, isAdmin);
            }
            else {
                siteCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
            }


            Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false, new ArrayList<String>(queueMap.values()), siteId);
            Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
            // The requester scope is ANDed onto the queue criteria when both exist. It is used on
            // its own when there is no queue criteria, so the query is never left without it when
            // it is non-null.
            if(requesterScopedCrit != null && dashboardQueueCrit != null) {
	            dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
            }
            else if(requesterScopedCrit != null) {
            	dashboardQueueCrit = requesterScopedCrit;
            }

            CaseExpression open_Expr = new CaseExpression("OpenReq");
            Criteria open_Crit = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Open",0);
            open_Expr.addWhen(open_Crit, 1);
            // The CASE has no ELSE, so rows that do not match yield NULL. COUNT skips NULLs, so
            // this counts only rows whose status is Open within each group.
            Column open_Column = Column.createFunction("COUNT", new Object[] {open_Expr });
            open_Column.setColumnName("STATUSID");
            open_Column.setType(1);
            open_Column.setColumnAlias("OpenReq");
            open_Column.setTableAlias("WORKORDERSTATES");


            CaseExpression onhold_Expr = new CaseExpression("OnHold");
            Criteria onhold_Crit = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Onhold",0);
            onhold_Expr.addWhen(onhold_Crit, 1);
            Column onhold_Column = Column.createFunction("COUNT", new Object[] {onhold_Expr });
            onhold_Column.setColumnName("STATUSID");
            onhold_Column.setType(1);
            onhold_Column.setColumnAlias("OnHold");
            onhold_Column.setTableAlias("WORKORDERSTATES");


            CaseExpression overdue_Expr = new CaseExpression("OVERDUE");
            // A request counts as overdue only when it is both flagged overdue and in a pending
            // status. The overdue drill-down criteria below mirror this with is_overdue plus
            // $(is_pending).
            Criteria overdue_Crit = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),true,0);
            overdue_Crit = overdue_Crit.and(new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),true,0));
            overdue_Expr.addWhen(overdue_Crit, 1);
            Column overdue_Column = Column.createFunction("COUNT", new Object[] {overdue_Expr });
            overdue_Column.setColumnName("ISOVERDUE");
            overdue_Column.setType(1);
            overdue_Column.setColumnAlias("OVERDUE");
            overdue_Column.setTableAlias("WORKORDERSTATES");


            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sql.addJoin(new Join("WorkOrderStates","WorkOrder",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},2));
            sql.addJoin(new Join("WorkOrderStates","StatusDefinition",new String[] {"STATUSID"},new String[] {"STATUSID"},2));
            sql.addJoin(new Join("WorkOrder","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1));

            Criteria cri = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0);
            cri = cri.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 1));

            // Each branch selects name, the three counts and the id, in that order, and groups by
            // name and id. The id comes from WorkOrderStates or from WorkOrder depending on where
            // the parameter lives.
            if("technician".equals(paramvalue)) {
                Column firstNameCol = new Column( "AaaUser","FIRST_NAME");
                sql.addSelectColumn(firstNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column ownerIdCol = new Column("WorkOrderStates","OWNERID");
                sql.addSelectColumn(ownerIdCol);
                Join join = new Join("WorkOrderStates","AaaUser",new String[] {"OWNERID"},new String[] {"USER_ID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(firstNameCol);
                sql.addGroupByColumn(ownerIdCol);
            }
            else if("category".equals(paramvalue)){
                Column categoryNameCol = new Column( "CategoryDefinition","CATEGORYNAME");
                sql.addSelectColumn(categoryNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column categoryIdCol = new Column("WorkOrderStates","CATEGORYID");
                sql.addSelectColumn(categoryIdCol);
                Join join = new Join("WorkOrderStates","CategoryDefinition",new String[] {"CATEGORYID"},new String[] {"CATEGORYID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(categoryNameCol);
                sql.addGroupByColumn(categoryIdCol);
            }
            else if("level".equals(paramvalue)){
                Column levelNameCol = new Column( "LevelDefinition","LEVELNAME");
                sql.addSelectColumn(levelNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column levelIdCol = new Column("WorkOrderStates","LEVELID");
                sql.addSelectColumn(levelIdCol);
                Join join = new Join("WorkOrderStates","LevelDefinition",new String[] {"LEVELID"},new String[] {"LEVELID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(levelNameCol);
                sql.addGroupByColumn(levelIdCol);
            }
            else if("priority".equals(paramvalue)){
                Column priorityNameCol = new Column( "PriorityDefinition","PRIORITYNAME");
                sql.addSelectColumn(priorityNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column prorityIdCol = new Column("WorkOrderStates","PRIORITYID");
                sql.addSelectColumn(prorityIdCol);
                Join join = new Join("WorkOrderStates","PriorityDefinition",new String[] {"PRIORITYID"},new String[] {"PRIORITYID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(priorityNameCol);
                sql.addGroupByColumn(prorityIdCol);
            }
            else if("mode".equals(paramvalue)){
                Column modeNameCol = new Column( "ModeDefinition","MODENAME");
                sql.addSelectColumn(modeNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column modeIdCol = new Column("WorkOrder","MODEID");
                sql.addSelectColumn(modeIdCol);
                Join join = new Join("WorkOrder","ModeDefinition",new String[] {"MODEID"},new String[] {"MODEID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(modeNameCol);
                sql.addGroupByColumn(modeIdCol);
            }
            else if("service_category".equals(paramvalue)){
                Column serviceNameCol = new Column( "ServiceDefinition","NAME");
                sql.addSelectColumn(serviceNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column serviceIdCol = new Column("WorkOrder","SERVICEID");
                sql.addSelectColumn(serviceIdCol);
                Join join = new Join("WorkOrder","ServiceDefinition",new String[] {"SERVICEID"},new String[] {"SERVICEID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(serviceNameCol);
                sql.addGroupByColumn(serviceIdCol);
            }

            // The sort is applied on the open-count column, but the final ordering of series is
            // decided by the map iteration below.
            sql.addSortColumn(new SortColumn(open_Column,false));
            if (siteCriteria != null){
                cri = cri.and(siteCriteria);
            }
            if(dashboardQueueCrit != null){
                cri = cri.and(dashboardQueueCrit);
            }

            sql.setCriteria(cri);

            // This runs after setCriteria and before the SQL text is generated, so whatever it
            // adds to the query is part of the executed statement.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String sq= RelationalAPI.getInstance().getSelectSQL(sql);

            HashMap requestCreatedMap = (HashMap) SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                @Override
                public HashMap transform(DataSet ds) throws SQLException {
                    // The "created" list is put into the result but nothing is ever added to it.
                    // Only the totals, the id-to-counts map and the id-to-name map are read by the
                    // caller.
                    HashMap hMap = new HashMap();
                    HashMap<Long, ArrayList> hashMap = new HashMap<>();
                    HashMap<Long, String> idNameMap = new HashMap<>();
                    ArrayList createdList = new ArrayList();
                    Long open_count = 0l;
                    Long onhold_count = 0l;
                    Long overdue_count = 0l;

                    while (ds.next()) {
                        ArrayList count_List = new ArrayList();
                        // Columns 1 to 5 are read by position: 1 is the group name, 2 to 4 are the
                        // open, on hold and overdue counts, and 5 is the group id. Every branch
                        // above must add its select columns in exactly that order, or the counts
                        // and names land in the wrong fields.
                        for (int i=2; i<5; i++) {
                            count_List.add(ds.getValue(i));
                        }
                        // Keyed by group id. A row whose id is null is stored under the null key,
                        // and its name lookup below falls back to "Unassigned".
                        hashMap.put((Long)ds.getValue(5), count_List);
                        // Totals are sums over all returned groups. For example, rows with counts
                        // (3,1,0) and (2,0,4) give Open 5, Onhold 1 and Overdue 4 for the Total
                        // series.
                        open_count = open_count + (Long)ds.getValue(2);
                        onhold_count = onhold_count + (Long)ds.getValue(3);
                        overdue_count = overdue_count + (Long)ds.getValue(4);
                        hMap.put("created", createdList);
                        idNameMap.put((Long)ds.getValue(5), (String)ds.getValue(1));
                    }
                    hMap.put("created", createdList);
                    hMap.put("Open",open_count);
                    hMap.put("Onhold",onhold_count);
                    hMap.put("Overdue",overdue_count);
                    hMap.put("createdhashMap",hashMap);
                    hMap.put("idname",idNameMap);
                    return hMap;
                }
            });

            HashMap<Long, ArrayList> list_map = (HashMap)requestCreatedMap.get("createdhashMap");
            HashMap<Long, String> idNameMap = (HashMap)requestCreatedMap.get("idname");
            Long open_value = (Long)requestCreatedMap.get("Open");
            Long onhold_value = (Long)requestCreatedMap.get("Onhold");
            Long overdue_value = (Long)requestCreatedMap.get("Overdue");
            // Series are emitted in HashMap iteration order, not in the order of the query's sort
            // on the open count. The Total series is always appended after all of them.
            Iterator<Map.Entry<Long, ArrayList>> itr = list_map.entrySet().iterator();
            while(itr.hasNext()) {
                Map.Entry<Long, ArrayList> entry = itr.next();
                JSONObject dataset1 = new JSONObject();
                Long id = entry.getKey();
                ArrayList hs_count = entry.getValue();

                // The name comes from the same row as the id. A null name, as well as an id with
                // no row, is shown as "Unassigned".
                String name = idNameMap.get(id);
                if (name == null) {
                    name = "Unassigned";
                }

                JSONArray dataArr = new JSONArray();

                JSONObject dataObj1 =  new JSONObject();
                JSONObject openFilter = new JSONObject();
                // Technicians always get the fixed system filter names. Requesters get whatever
                // name getRequesterFilterView maps that key to, which is null if the key is
                // absent.
                openFilter.put("name",isTechnician?"Open_System":requesterFilters.get("Open_System"));
                String criteria=null;
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    // Drill-down criteria are JSON text for the requests list. The site/group
                    // criteria string, when present, is spliced in as leading elements. The $(...)
                    // tokens are kept literally, and the group id goes in as a string, e.g.
                    // paramvalue "priority" with id 5 gives field "priority.id" and value "5".
                    criteria ="[" + siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(open_status)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                } else {
                    criteria ="[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(open_status)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                dataObj1.put("criteria",criteria);
                dataObj1.put("filter_by", openFilter);
                dataObj1.put("label", "Open");
                // Indexes 0, 1 and 2 of the count list are open, on hold and overdue, in the order
                // they were read from columns 2 to 4.
                dataObj1.put("value",hs_count.get(0));
                dataArr.put(dataObj1);

                JSONObject dataObj2 =  new JSONObject();
                JSONObject onholdFilter = new JSONObject();
                onholdFilter.put("name",isTechnician?"Onhold_System":requesterFilters.get("Onhold_System"));
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(onhold_status)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                else{
                    criteria="[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(onhold_status)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                dataObj2.put("criteria",criteria);
                dataObj2.put("filter_by",onholdFilter);
                dataObj2.put("label","OnHold");
                dataObj2.put("value",hs_count.get(1));
                dataArr.put(dataObj2);

                JSONObject dataObj3 =  new JSONObject();
                JSONObject overDueFilter = new JSONObject();
                overDueFilter.put("name",isTechnician?"Overdue_System":requesterFilters.get("Overdue_System"));
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    criteria="[" + siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                else{
                    criteria="[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                dataObj3.put("criteria",criteria);
                dataObj3.put("filter_by",overDueFilter);
                dataObj3.put("label","OverDue");
                dataObj3.put("value",hs_count.get(2));
                dataArr.put(dataObj3);

                dataset1.put("series_name",name);
                dataset1.put("data",dataArr);
                dataSet.put(dataset1);
            }


            JSONArray dataArr1 = new JSONArray();
            JSONObject dataObj4 =  new JSONObject();
            JSONObject totalOpenFilter = new JSONObject();
            totalOpenFilter.put("name",isTechnician?"Open_System":requesterFilters.get("Open_System"));
            String criteria=null;
            // The Total criteria are the same as the per-group ones but without the group id
            // condition. They therefore cover every group returned, not just one.
            if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                criteria = "[" + siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(open_status)\"]}]";
            }
            else {
                criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(open_status)\"]}]";
            }

            dataObj4.put("criteria",criteria);
            dataObj4.put("filter_by", totalOpenFilter);
            dataObj4.put("label", "Open");
            dataObj4.put("value",open_value);
            dataArr1.put(dataObj4);

            JSONObject dataObj5 =  new JSONObject();
            JSONObject totalOnholdFilter = new JSONObject();
            totalOnholdFilter.put("name",isTechnician?"Onhold_System":requesterFilters.get("Onhold_System"));
            if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                criteria = "[" + siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(onhold_status)\"]}]";
            }
            else {
                criteria ="[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(onhold_status)\"]}]";
            }
            
            dataObj5.put("criteria",criteria);
            dataObj5.put("filter_by",totalOnholdFilter);
            dataObj5.put("label","OnHold");
            dataObj5.put("value",onhold_value);
            dataArr1.put(dataObj5);

            JSONObject dataObj6 =  new JSONObject();
            JSONObject totalOverDueFilter = new JSONObject();
            totalOverDueFilter.put("name",isTechnician?"Overdue_System":requesterFilters.get("Overdue_System"));
            if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]}]";
            }
            else{
                criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]}]";
            }
            dataObj6.put("criteria",criteria);
            dataObj6.put("filter_by",totalOverDueFilter);
            dataObj6.put("label","OverDue");
            dataObj6.put("value",overdue_value);
            dataArr1.put(dataObj6);

            JSONObject dataset2 = new JSONObject();
            dataset2.put("series_name","Total");
            dataset2.put("data",dataArr1);
            dataSet.put(dataset2);

            widget.put("widget_name",widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series",false);
            widget.put("data_set",dataSet);

            response.setData(widget);

        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // Messages already on the request take precedence: if any of them is not SUCCESS,
            // those are returned and this method's own messages in em are dropped. Otherwise em is
            // returned.
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg : msgs) {
                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                } else {
                    response.addMessages(em);
                }
            } else {
                response.addMessages(em);
            }
        }

        return new APIResult(response);
    }

 }
