/*
 * Reads project records and related data for the project screens. One ProjectDetails row backs the
 * form and the title, site and owner getters, and each returns null for a null or unknown id. The
 * class also builds a task query and tallies its results per entity, counts milestones per project
 * by closed state, lists a change's linked projects as JSON, and gives the users who may be picked
 * on a project. getUsersToSelect defines who belongs to a project: getRejectedUsersList, and
 * MileStoneUtil through it, check mentions against that list.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectUtil {

    private static Logger logger = Logger.getLogger(ProjectUtil.class.getName());

    private static ProjectUtil instance = null;

    public static synchronized ProjectUtil getInstance() {
        if (instance == null) {
            instance = new ProjectUtil();
        }
        return instance;
    }

    /**
     * A null id returns early without running a query.
     */
    private Row getProjectRow(Long projectId) throws Exception {
        if (projectId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("ProjectDetails", new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj.getFirstRow("ProjectDetails");
    }

    public ProjectForm getProjectDetails(Long projectId) throws Exception {
        Row row = getProjectRow(projectId);
        if (row == null) {
            return null;
        }
        ProjectForm form = new ProjectForm();
        form.setProjectid(projectId);
        form.setTitle((String) row.get("TITLE"));
        form.setOwnerid((Long) row.get("OWNERID"));
        form.setSiteid((Long) row.get("SITEID"));
        form.setStatusid((Long) row.get("STATUSID"));
        return form;
    }

    public String getProjectTitle(Long projectId) throws Exception {
        Row row = getProjectRow(projectId);
        return row == null ? null : (String) row.get("TITLE");
    }

    public Long getProjectSiteID(Long projectId) throws Exception {
        Row row = getProjectRow(projectId);
        return row == null ? null : (Long) row.get("SITEID");
    }

    public Long getProjectOwner(Long projectId) throws Exception {
        Row row = getProjectRow(projectId);
        return row == null ? null : (Long) row.get("OWNERID");
    }

    /** The colour of a project status or priority ("status" / "priority") by its id. */
    public String getProjectColorCodes(String type, Long id) throws Exception {
        if (id == null) {
            return null;
        }
        // Only "priority" reads PriorityDefinition. Any other type, null included, reads
        // ProjectStatus.
        if ("priority".equals(type)) {
            DataObject dobj = DataAccess.get("PriorityDefinition", new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYID"), id, QueryConstants.EQUAL));
            return dobj.isEmpty() ? null : (String) dobj.getFirstValue("PriorityDefinition", "PRIORITYCOLOR");
        }
        DataObject dobj = DataAccess.get("ProjectStatus", new Criteria(Column.getColumn("ProjectStatus", "STATUSID"), id, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("ProjectStatus", "COLOR");
    }

    /** The projects a change has, each as {"id", "title"}. */
    public JSONArray getChangeAssociatedProjects(long changeId) throws Exception {
        JSONArray projects = new JSONArray();
        Iterator it = DataAccess.get("ChangeToProjects", new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeId, QueryConstants.EQUAL)).getRows("ChangeToProjects");
        while (it.hasNext()) {
            Long projectId = (Long) ((Row) it.next()).get("PROJECTID");
            // Each title needs its own lookup. org.json drops a key that is put with a null value,
            // so a project with no row gives an object without "title".
            projects.put(new JSONObject().put("id", projectId).put("title", getProjectTitle(projectId)));
        }
        return projects;
    }

    /** The tasks of the entities (mapping table, its entity column): entity id and task id. */
    public SelectQueryImpl getBaseTaskCountSQL(String entityColumn, String mappingTable, ArrayList entityList) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        // The inner join keeps only tasks that have a row in the mapping table. The selected
        // columns are both task ids and the entity column.
        query.addJoin(new Join("TaskDetails", mappingTable, new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        query.addSelectColumn(Column.getColumn(mappingTable, "TASKID"));
        query.addSelectColumn(Column.getColumn(mappingTable, entityColumn));
        return query;
    }

    /** Entity id to the number of its tasks the query finds. */
    public HashMap getProjectEntityCountMap(SelectQueryImpl taskQuery) throws Exception {
        HashMap counts = new HashMap();
        DataObject dobj = DataAccess.get(taskQuery);
        for (Object table : dobj.getTableNames()) {
            // Counting uses only the mapping table's rows; TaskDetails rows carry no entity id.
            if ("TaskDetails".equals(table)) {
                continue;
            }
            Iterator it = dobj.getRows((String) table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                for (String column : row.getColumns()) {
                    // Every non-null column other than TASKID counts as an entity id. Example:
                    // mapping rows (task 1, project 7), (task 2, project 7), (task 3, project 8)
                    // give {7=2, 8=1}, as Integer counts.
                    if (!"TASKID".equals(column) && row.get(column) != null) {
                        Object entityId = row.get(column);
                        counts.put(entityId, ((Integer) counts.getOrDefault(entityId, 0)) + 1);
                    }
                }
            }
        }
        return counts;
    }

    /** Project id to the number of its milestones closed (or not closed). */
    public HashMap<Long, Long> getProjectMileCount(ArrayList<Long> projectIds, boolean closed) throws Exception {
        HashMap<Long, Long> counts = new HashMap<Long, Long>();
        // A null or empty list returns an empty map without running a query.
        if (projectIds == null || projectIds.isEmpty()) {
            return counts;
        }
        Long closedStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
        Iterator it = DataAccess.get("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectIds.toArray(), QueryConstants.IN)).getRows("MileStoneDetails");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // A milestone's STATUSID is compared with the project status named "Closed". When that
            // status is missing, every milestone counts as not closed.
            boolean isClosed = closedStatus != null && closedStatus.equals(row.get("STATUSID"));
            if (isClosed == closed) {
                Long projectId = (Long) row.get("PROJECTID");
                // Projects with no milestone in the requested state are left out of the map, not
                // given 0.
                counts.put(projectId, counts.getOrDefault(projectId, 0L) + 1);
            }
        }
        return counts;
    }

    /** The project's owner and active members whose names match the search, as {"id", "name"} (ids as text). */
    public List<Map> getUsersToSelect(String searchTerm, Object excluded, Long projectId) throws Exception {
        List<Long> userIds = new ArrayList<Long>();
        // The owner is listed first. A null project id gives no owner, and the member query then
        // runs with a null id.
        Long owner = getProjectOwner(projectId);
        if (owner != null) {
            userIds.add(owner);
        }
        Iterator it = DataAccess.get("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL)).getRows("ProjectMembers");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long userId = (Long) row.get("USERID");
            // A null ISACTIVE counts as active. The contains check keeps an owner who is also a
            // member from being listed twice.
            if (!Boolean.FALSE.equals(row.get("ISACTIVE")) && userId != null && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return toUserMaps(userIds, searchTerm);
    }

    static List<Map> toUserMaps(List<Long> userIds, String searchTerm) throws Exception {
        List<Map> users = new ArrayList<Map>();
        for (Long userId : userIds) {
            String name = ServiceDeskUtil.getInstance().getUserName(userId);
            // The search is a case-insensitive substring match, so "ann" matches "Joanne". A null
            // or empty term keeps everyone; with a term given, users with no name are dropped.
            if (searchTerm == null || searchTerm.isEmpty() || (name != null && name.toLowerCase().contains(searchTerm.toLowerCase()))) {
                Map user = new HashMap();
                // The id is stored as text, which is why getRejectedUsersList compares
                // String.valueOf(mention).
                user.put("id", String.valueOf(userId));
                user.put("name", name);
                users.add(user);
            }
        }
        return users;
    }

    /** A placeholder in the comment (the project owner's) mentions the owner; the comment is kept as written. */
    public String parsePlaceholders(String comment, Long projectId, List<Long> mentions, List placeholders) throws Exception {
        if (comment == null || placeholders == null || placeholders.isEmpty()) {
            return comment;
        }
        // Only the owner can be mentioned here. Any placeholder found in the comment adds the
        // owner once; when there is no owner, nothing is added.
        Long owner = getProjectOwner(projectId);
        for (Object placeholder : placeholders) {
            if (placeholder != null && comment.contains(placeholder.toString()) && owner != null && !mentions.contains(owner)) {
                mentions.add(owner);
            }
        }
        return comment;
    }

    /** The names of the mentioned users who are neither the project's owner nor its members. */
    public List<String> getRejectedUsersList(Long projectId, List<Long> mentions) throws Exception {
        List<String> rejected = new ArrayList<String>();
        if (mentions == null) {
            return rejected;
        }
        // A null search term returns every allowed user.
        List<Map> allowed = getUsersToSelect(null, null, projectId);
        for (Long mention : mentions) {
            boolean found = false;
            for (Map user : allowed) {
                // Example: mentions [4, 12] against allowed ids "4" and "9" reject only 12, added
                // by name (which may be null).
                found = found || String.valueOf(mention).equals(user.get("id"));
            }
            if (!found) {
                rejected.add(ServiceDeskUtil.getInstance().getUserName(mention));
            }
        }
        return rejected;
    }
}
