/*
 * Reads MileStoneDetails rows and answers questions about one milestone: its form, parent project,
 * title and existence, the users who may be picked on it, and its comment mentions. Every
 * single-milestone lookup goes through one private fetch by MILESTONEID, which returns null for a
 * null id or a missing row, and each public getter passes that null on. User lists, project owners
 * and rejected mentions come from ProjectUtil, keyed by the milestone's parent project. Callers
 * reach the class through a shared instance that is created on first use.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class MileStoneUtil {

    private static Logger logger = Logger.getLogger(MileStoneUtil.class.getName());

    private static MileStoneUtil instance = null;

    /**
     * Synchronized, so two threads calling at the same time on first use still create only one
     * instance.
     */
    public static synchronized MileStoneUtil getInstance() {
        if (instance == null) {
            instance = new MileStoneUtil();
        }
        return instance;
    }

    /**
     * Callers test for null here rather than catching an exception. When several rows match, only
     * the first is used.
     */
    private Row getMilestoneRow(Long milestoneId) throws Exception {
        if (milestoneId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj.getFirstRow("MileStoneDetails");
    }

    public MileStoneForm getMileStoneDetails(Long milestoneId) throws Exception {
        Row row = getMilestoneRow(milestoneId);
        if (row == null) {
            return null;
        }
        MileStoneForm form = new MileStoneForm();
        form.setMilestoneid(milestoneId);
        form.setProjectid((Long) row.get("PROJECTID"));
        form.setOwnerid((Long) row.get("OWNERID"));
        form.setTitle((String) row.get("TITLE"));
        // A second lookup fetches the project owner through ProjectUtil, so getPlaceholders can
        // offer the project-owner placeholder.
        form.setProjectOwnerID(ProjectUtil.getInstance().getProjectOwner((Long) row.get("PROJECTID")));
        return form;
    }

    public Long getParentProjectID(Long milestoneId) throws Exception {
        Row row = getMilestoneRow(milestoneId);
        return row == null ? null : (Long) row.get("PROJECTID");
    }

    public String getMileStoneTitle(Long milestoneId) throws Exception {
        Row row = getMilestoneRow(milestoneId);
        return row == null ? null : (String) row.get("TITLE");
    }

    /**
     * The primitive parameter is boxed on the call, so the null guard in the fetch never applies
     * here.
     */
    public boolean isMilestoneExists(long milestoneId) throws Exception {
        return getMilestoneRow(milestoneId) != null;
    }

    /** Milestone id to title for the milestones of the projects given, in id order. */
    public LinkedHashMap getMilestoneID_TitleMap(Object[] projectIds) throws Exception {
        LinkedHashMap map = new LinkedHashMap();
        // An IN criteria over all the given project ids. LinkedHashMap keeps the rows in the order
        // the data access returns them.
        Iterator it = DataAccess.get("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectIds, QueryConstants.IN)).getRows("MileStoneDetails");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            map.put(row.get("MILESTONEID"), row.get("TITLE"));
        }
        return map;
    }

    /** The users who may be picked on the milestone: those of its project. */
    public List<Map> getUsersToSelect(Long milestoneId, String searchTerm) throws Exception {
        // A missing milestone gives a null project id, which is passed on to ProjectUtil
        // unchanged.
        return ProjectUtil.getInstance().getUsersToSelect(searchTerm, null, getParentProjectID(milestoneId));
    }

    /** The placeholders a milestone comment may use: its owner and its project's owner, when set. */
    public List getPlaceholders(MileStoneForm form) throws Exception {
        List<String> placeholders = new ArrayList<String>();
        if (form == null) {
            return placeholders;
        }
        // Labels come from the current user's resource bundle, so they are in that user's
        // language. parsePlaceholders compares comment text against the same keys.
        SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (form.getOwnerid() != null) {
            placeholders.add(bundle.getString("mentions.milestoneowner"));
        }
        if (form.getProjectOwnerID() != null) {
            placeholders.add(bundle.getString("mentions.projectowner"));
        }
        return placeholders;
    }

    /** A placeholder in the comment mentions the milestone owner (or the project owner); the comment is kept. */
    public String parsePlaceholders(String comment, Long milestoneId, List<Long> mentions, List placeholders) throws Exception {
        // When the milestone is missing, the comment comes back unchanged and no mentions are
        // added.
        MileStoneForm form = getMileStoneDetails(milestoneId);
        if (comment == null || form == null || placeholders == null) {
            return comment;
        }
        for (Object placeholder : placeholders) {
            if (placeholder == null || !comment.contains(placeholder.toString())) {
                continue;
            }
            SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            // Any matching placeholder other than the project-owner label counts as the milestone
            // owner. Example: with milestone owner 5 and project owner 9, a comment containing
            // both labels adds 9 and 5.
            Long user = placeholder.toString().equals(bundle.getString("mentions.projectowner")) ? form.getProjectOwnerID() : form.getOwnerid();
            // The contains check keeps each user to one entry in mentions, even when several
            // placeholders resolve to that user.
            if (user != null && !mentions.contains(user)) {
                mentions.add(user);
            }
        }
        return comment;
    }

    /** The names of the mentioned users who are not of the milestone's project (nor its owner). */
    public List<String> getRejectedUsers(Object projectId, Long ownerId, List<Long> mentions) throws Exception {
        // Works on a copy, so the caller's list is left unchanged, and a null list becomes empty.
        // remove(Object) drops only the first entry equal to ownerId, so [5, 5, 7] with owner 5
        // becomes [5, 7].
        List<Long> withoutOwner = new ArrayList<Long>(mentions == null ? new ArrayList<Long>() : mentions);
        withoutOwner.remove(ownerId);
        // The project id is parsed from its text, so a Long or a numeric String both work; a
        // non-numeric value throws NumberFormatException.
        return ProjectUtil.getInstance().getRejectedUsersList(projectId == null ? null : Long.valueOf(projectId.toString()), withoutOwner);
    }
}
