/*
 * Keeps the ChangeToProjects rows that link changes with projects, and acts on the raised side
 * when the other side is removed. Creating a link first checks for the pair, then adds one row and
 * mails the owners of every project linked to the change. The deletion helpers take ids of the
 * raised side, such as the list getParentChildProjects returns, and set them all to a cancelled
 * status in one update. Mail goes only to owners who have a contact email.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Links between changes and projects (ChangeToProjects). INITIATED_BY tells which side the other
 * was raised from: "change" for a project raised from a change, "project" for a change raised from
 * a project; the raised side is cancelled when the other is deleted.
 */
public class ProjectChangeAssociationUtil {

    private static Logger logger = Logger.getLogger(ProjectChangeAssociationUtil.class.getName());

    private static ProjectChangeAssociationUtil instance = null;

    public static synchronized ProjectChangeAssociationUtil getInstance() {
        if (instance == null) {
            instance = new ProjectChangeAssociationUtil();
        }
        return instance;
    }

    /** The projects raised from the change. */
    public ArrayList<Long> getParentChildProjects(Long changeId) throws Exception {
        // Only rows with INITIATED_BY "change" count. Projects that merely link to the change, or
        // that raised it, are left out, and the list is empty when there are none.
        ArrayList<Long> projects = new ArrayList<Long>();
        Iterator it = DataAccess.get("ChangeToProjects", new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), "change", QueryConstants.EQUAL))).getRows("ChangeToProjects");
        while (it.hasNext()) {
            projects.add((Long) ((Row) it.next()).get("PROJECTID"));
        }
        return projects;
    }

    /** Links the project and the change, noting the side the new one was raised from. */
    public void associateOnProjectOrChangeCreation(Long projectId, Long changeId, String initiatedBy, Object comments) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL));
        // A pair that is already linked is left as it is, keeping its INITIATED_BY, and no mail is
        // sent.
        if (!DataAccess.get("ChangeToProjects", criteria).isEmpty()) {
            return;
        }
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("ChangeToProjects");
        row.set("CHANGEID", changeId);
        row.set("PROJECTID", projectId);
        row.set("INITIATED_BY", initiatedBy);
        dobj.addRow(row);
        DataAccess.add(dobj);
        // Mails the owners of all projects linked to the change, not only the one just linked.
        notifyProjectOwner(changeId, "ProjectAssociated");
    }

    /** The projects raised from a deleted change are cancelled. */
    public void cancelChildProjectOnChangeDelete(ArrayList<Long> projectIds) throws Exception {
        // The status is looked up before the checks. Without a Cancelled status, nothing changes.
        Long cancelled = ProjectConfigUtil.getInstance().getProjectStatusID("Cancelled");
        if (projectIds == null || projectIds.isEmpty() || cancelled == null) {
            return;
        }
        DataObject dobj = DataAccess.get("ProjectDetails", new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectIds.toArray(), QueryConstants.IN));
        if (!dobj.isEmpty()) {
            // The null criteria sets STATUSID on every fetched row, so ids [7, 9] both become
            // Cancelled in one update. Ids with no row are ignored.
            dobj.set("ProjectDetails", "STATUSID", cancelled, (Criteria) null);
            DataAccess.update(dobj);
        }
    }

    /** The changes raised from a deleted project are moved to the close stage, Canceled. */
    public void cancelChildChangeOnProjectDelete(ArrayList<Long> changeIds, Long projectId) throws Exception {
        if (changeIds == null || changeIds.isEmpty()) {
            return;
        }
        ChangeAdminUtil adminUtil = ChangeAdminUtil.getInstance();
        Long closeStage = adminUtil.getStageId("Close");
        // Canceled is looked up among the Close stage's statuses, matching the stage written
        // below.
        Long canceled = adminUtil.getStatusId(closeStage, "Canceled");
        DataObject dobj = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIds.toArray(), QueryConstants.IN));
        if (!dobj.isEmpty()) {
            dobj.set("ChangeDetails", "WFSTAGEID", closeStage, (Criteria) null);
            // Stage and status are written into every fetched ChangeDetails row in a single
            // update.
            dobj.set("ChangeDetails", "WFSTATUSID", canceled, (Criteria) null);
            DataAccess.update(dobj);
        }
        // This is logged whenever the list is non-empty, even if no rows were found.
        logger.log(Level.INFO, "Changes {0} cancelled as project {1} was deleted", new Object[]{changeIds, projectId});
    }

    /** Tells the owners of the change's projects what happened to the change, by mail. */
    public void notifyProjectOwner(Long changeId, String notificationType) throws Exception {
        Iterator it = DataAccess.get("ChangeToProjects", new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeId, QueryConstants.EQUAL)).getRows("ChangeToProjects");
        while (it.hasNext()) {
            Long projectId = (Long) ((Row) it.next()).get("PROJECTID");
            Long owner = ProjectUtil.getInstance().getProjectOwner(projectId);
            // Projects without an owner or an owner email are skipped, and the rest are still
            // mailed.
            String email = owner == null ? null : getEmail(owner);
            if (email == null) {
                continue;
            }
            String title = ProjectUtil.getInstance().getProjectTitle(projectId);
            // Underscores in the type become spaces, so "Project_Associated" for change 12 gives
            // "Change 12 - Project Associated", while "ProjectAssociated" stays as it is.
            String subject = "Change " + changeId + " - " + notificationType.replace('_', ' ');
            String content = "Project: " + title + "<br/>Change: " + changeId + "<br/>" + notificationType.replace('_', ' ');
            NotificationFactory.getInstance().sendMailNotification(email, subject, content, null);
        }
    }

    private String getEmail(Long userId) throws Exception {
        DataObject dobj = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
        // The user's first EMAILID is used. With no contact row the result is null, and the mail
        // is skipped.
        return dobj.isEmpty() ? null : (String) dobj.getFirstValue("AaaContactInfo", "EMAILID");
    }
}
