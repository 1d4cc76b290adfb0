/*
 * Answers permission questions for the Projects module and builds query criteria that limit a
 * table to the projects a user may see. Checks run in a fixed order: module enabled, administrator
 * role, a given owner matching the user, project ownership, then an active membership whose role
 * links to the named permission. Visibility comes from getUserProjects, which merges active
 * memberships with owned projects. The criteria builders turn that list into an IN clause, or into
 * a clause that matches nothing when the list is empty. Role checks go through ServiceDeskUtil for
 * the current session user.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Who may do what on projects. An administrator (SDAdmin, or ProjectAdmin) may do everything; the
 * project owner everything on their project; a member what the permissions of their project role
 * (ProjectMembers.PROJECTROLEID through Proj_RoleTOPermission to ProjectPermission) allow.
 */
public class ProjectPermissionUtil {

    private static Logger logger = Logger.getLogger(ProjectPermissionUtil.class.getName());

    private static ProjectPermissionUtil instance = null;

    public static synchronized ProjectPermissionUtil getInstance() {
        if (instance == null) {
            instance = new ProjectPermissionUtil();
        }
        return instance;
    }

    /**
     * Either role alone is enough.
     */
    private boolean isProjectAdmin() throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole("ProjectAdmin");
    }

    /**
     * Returns null for an unknown project, so hasPermission then treats no user as its owner.
     */
    private Long getProjectOwner(Long projectId) throws Exception {
        DataObject dobj = DataAccess.get("ProjectDetails", new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("ProjectDetails", "OWNERID");
    }

    /** The projects the user owns or is an active member of. */
    List<Long> getUserProjects(Long userId) throws Exception {
        List<Long> projects = new ArrayList<Long>();
        Iterator it = DataAccess.get("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL)).getRows("ProjectMembers");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Only an explicit FALSE excludes a member; a null ISACTIVE counts as active.
            if (!Boolean.FALSE.equals(row.get("ISACTIVE"))) {
                projects.add((Long) row.get("PROJECTID"));
            }
        }
        // Owned projects are appended without duplicates. Example: active member of 7 and 8, owner
        // of 8 and 9, gives [7, 8, 9].
        it = DataAccess.get("ProjectDetails", new Criteria(Column.getColumn("ProjectDetails", "OWNERID"), userId, QueryConstants.EQUAL)).getRows("ProjectDetails");
        while (it.hasNext()) {
            Long projectId = (Long) ((Row) it.next()).get("PROJECTID");
            if (!projects.contains(projectId)) {
                projects.add(projectId);
            }
        }
        return projects;
    }

    /**
     * A missing project or user is always refused.
     */
    private boolean hasPermission(Long userId, Long projectId, String permission) throws Exception {
        if (projectId == null || userId == null) {
            return false;
        }
        // The owner passes without any role or permission lookup.
        if (userId.equals(getProjectOwner(projectId))) {
            return true;
        }
        DataObject members = DataAccess.get("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL)));
        Iterator it = members.getRows("ProjectMembers");
        while (it.hasNext()) {
            Row member = (Row) it.next();
            // Inactive members and members without a project role cannot grant anything through
            // this row.
            if (Boolean.FALSE.equals(member.get("ISACTIVE")) || member.get("PROJECTROLEID") == null) {
                continue;
            }
            // The permission is looked up by name. An unknown name matches nothing, so the result
            // ends up false.
            DataObject permissionDO = DataAccess.get("ProjectPermission", new Criteria(Column.getColumn("ProjectPermission", "PERMISSIONNAME"), permission, QueryConstants.EQUAL));
            if (permissionDO.isEmpty()) {
                continue;
            }
            // Access is granted only when a mapping row links this member's role to this
            // permission's id.
            DataObject roleDO = DataAccess.get("Proj_RoleTOPermission", new Criteria(Column.getColumn("Proj_RoleTOPermission", "ROLEID"), member.get("PROJECTROLEID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Proj_RoleTOPermission", "PERMISSIONID"), permissionDO.getFirstValue("ProjectPermission", "PERMISSIONID"), QueryConstants.EQUAL)));
            if (!roleDO.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the user (the current one when none is given) holds the permission on the project;
     * the owner given (of a milestone, say) always does.
     */
    public Boolean isUserPermittedTo(String permission, Long projectId, Long ownerId, Long userId) throws Exception {
        // A disabled module refuses everyone, administrators included, because this test comes
        // first.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            return false;
        }
        if (isProjectAdmin()) {
            return true;
        }
        // A null userId means the current session user.
        Long user = userId != null ? userId : ServiceDeskUtil.getInstance().getUserId();
        // A matching owner is allowed before any project check, so a milestone's owner may act
        // without a project role.
        if (ownerId != null && ownerId.equals(user)) {
            return true;
        }
        return hasPermission(user, projectId, permission);
    }

    /** As above for a task of the project (id): the owner of the task may always act on it. */
    public boolean isUserPermittedTo(Long taskId, String permission, Long projectId, Object milestoneId, Long ownerId) throws Exception {
        // Passes the request on with the current session user, who also counts as the owner when
        // ownerId matches.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return isUserPermittedTo(permission, projectId, ownerId, userId);
    }

    public boolean isUserAllowedToViewProjectsTab() throws Exception {
        return isUserAllowedToViewProjectsTab(ServiceDeskUtil.getInstance().getUserId());
    }

    /** Projects are for technicians: an administrator, a ViewProjects role, or a project of their own. */
    public boolean isUserAllowedToViewProjectsTab(Long userId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Non-technicians never see the tab, whatever roles they hold.
        if (!sdUtil.isModuleEnabled("Projects") || !sdUtil.isTechnician()) {
            return false;
        }
        // Role checks come first; the project queries run only when neither role applies.
        return isProjectAdmin() || sdUtil.isUserContainsRole("ViewProjects") || !getUserProjects(userId).isEmpty();
    }

    public Boolean isUserHaveProjectAssociation(Long userId) throws Exception {
        return !getUserProjects(userId).isEmpty();
    }

    public Boolean canUserAddOrEditProject(Long projectId) throws Exception {
        if (projectId == null) {
            // A null id means a new project: it needs an administrator or the AddProjects role.
            return isProjectAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("AddProjects");
        }
        // An existing project goes through the full check with the EditProject permission for the
        // current user.
        return isUserPermittedTo("EditProject", projectId, null, null);
    }

    /** Task configuration (task templates) needs the TaskConfig role, or administrator. */
    public void checkTaskConfigPermission() throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Only SDAdmin or TaskConfig pass here; the ProjectAdmin role alone is refused.
        if (!sdUtil.isUserContainsRole("SDAdmin") && !sdUtil.isUserContainsRole("TaskConfig")) {
            throw new ServiceDeskException("sdp.common.operation.autherror");
        }
    }

    private Criteria projectCriteria(String table, List<Long> projects) {
        // PROJECTID = null AND PROJECTID != null can match no row, so a user with no projects sees
        // nothing instead of getting an empty IN list.
        if (projects.isEmpty()) {
            return new Criteria(Column.getColumn(table, "PROJECTID"), null, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table, "PROJECTID"), null, QueryConstants.NOT_EQUAL));
        }
        return new Criteria(Column.getColumn(table, "PROJECTID"), projects.toArray(), QueryConstants.IN);
    }

    /** The rows of the table of one project, when the user may see that project. */
    public Criteria getProjectScopeCriteria(String module, String table, Long projectId, Long userId) throws Exception {
        // The single-project filter is ANDed with the user's project set, so a project outside
        // that set yields no rows.
        Criteria criteria = new Criteria(Column.getColumn(table, "PROJECTID"), projectId, QueryConstants.EQUAL);
        if (isProjectAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects")) {
            return criteria;
        }
        List<Long> projects = getUserProjects(userId != null ? userId : ServiceDeskUtil.getInstance().getUserId());
        return criteria.and(projectCriteria(table, projects));
    }

    /** The rows of the table of every project the user may see. */
    public Criteria getAllProjectScopeCriteria(Long userId, String table, boolean includeOwned, boolean includeMembers) throws Exception {
        if (isProjectAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects")) {
            // Administrators and ViewProjects holders get every row that has a project.
            return new Criteria(Column.getColumn(table, "PROJECTID"), null, QueryConstants.NOT_EQUAL);
        }
        return projectCriteria(table, getUserProjects(userId));
    }

    public Criteria getProjectListCriteria(String table) throws Exception {
        // Scopes the list to the current session user, with both flags set to true.
        return getAllProjectScopeCriteria(ServiceDeskUtil.getInstance().getUserId(), table, true, true);
    }
}
