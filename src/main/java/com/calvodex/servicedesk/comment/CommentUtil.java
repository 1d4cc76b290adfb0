/*
 * Reads the latest comment of a task, project or milestone and sends the notifications for a new
 * comment. getCommentTable picks the table and id column by entity name. The private row look-up
 * sorts that table on CREATEDTIME and keeps one row, and the two public getters turn that row into
 * text or JSON. Notifications are sent for the commented entity as read back through the v3 API,
 * with the comment bean attached to it.
 */
package com.calvodex.servicedesk.comment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Comments of tasks, projects and milestones: each entity's comments sit in its <Entity>ToComment
 * table (entity id, COMMENT, CREATEDBY, CREATEDTIME).
 */
public class CommentUtil
{
    private static Logger logger = Logger.getLogger(CommentUtil.class.getName());
    private static CommentUtil instance = null;

    private CommentUtil()
    {
    }

    public static synchronized CommentUtil getInstance()
    {
        if (instance == null) {
            instance = new CommentUtil();
        }
        return instance;
    }

    private String[] getCommentTable(String entity)
    {
        // Names are matched ignoring case, so "Project" works. Any other name, including null,
        // falls back to the task table.
        if ("project".equalsIgnoreCase(entity)) {
            return new String[]{"ProjectToComment", "PROJECTID"};
        } else if ("milestone".equalsIgnoreCase(entity)) {
            return new String[]{"MilestoneToComment", "MILESTONEID"};
        }
        return new String[]{"TaskToComment", "TASKID"};
    }

    // The entity's latest comment row, or null when it has none.
    private Row getRecentCommentRow(String entity, Long entityId) throws Exception
    {
        String[] commentTable = getCommentTable(entity);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(commentTable[0]));
        sq.addSelectColumn(Column.getColumn(commentTable[0], "*"));
        sq.setCriteria(new Criteria(Column.getColumn(commentTable[0], commentTable[1]), entityId, QueryConstants.EQUAL));
        // Sorting on CREATEDTIME with a one-row range returns a single row. Comments with the same
        // time come back in no set order.
        sq.addSortColumn(new SortColumn(Column.getColumn(commentTable[0], "CREATEDTIME"), false));
        sq.setRange(new Range(1, 1));
        DataObject commentDO = DataAccessUtil.getInstance().get(sq);
        // No rows gives null, which both public getters check for.
        return commentDO.isEmpty() ? null : commentDO.getFirstRow(commentTable[0]);
    }

    public String getRecentComment(String entity, Long entityId) throws Exception
    {
        Row commentRow = getRecentCommentRow(entity, entityId);
        // Null when the entity has no comments.
        return commentRow == null ? null : (String) commentRow.get("COMMENT");
    }

    // {"content", "created_by":{"id","name"}, "created_time":{"value","display_value"}}; empty when none.
    public JSONObject getRecentCommentAsJson(String entity, Long entityId) throws Exception
    {
        JSONObject commentJson = new JSONObject();
        Row commentRow = getRecentCommentRow(entity, entityId);
        if (commentRow == null) {
            return commentJson;
        }
        commentJson.put("content", commentRow.get("COMMENT"));
        Long createdBy = (Long) commentRow.get("CREATEDBY");
        // A null CREATEDBY leaves "created_by" out rather than setting it to null.
        if (createdBy != null) {
            commentJson.put("created_by", new JSONObject().put("id", createdBy).put("name", ServiceDeskUtil.getInstance().getUserName(createdBy)));
        }
        Long createdTime = (Long) commentRow.get("CREATEDTIME");
        if (createdTime != null) {
            // "value" is the stored number as text. "display_value" is formatted for the current
            // user, with "-" passed as the third argument.
            commentJson.put("created_time", new JSONObject().put("value", createdTime.toString()).put("display_value", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), createdTime, "-")));
        }
        return commentJson;
    }

    /**
     * Sends the notifications of a new comment. They are about the entity commented on, so they
     * are sent for that entity, with the comment in the transient "comment" value.
     */
    public void sendNotifications(CommentBean commentBean, NavigationInfo navigationInfo, ArrayList<String> notTypes) throws Exception
    {
        // Null or empty notification types return before any API call.
        if (notTypes == null || notTypes.isEmpty()) {
            return;
        }
        String parentEntity = navigationInfo.getParentEntity().getName();
        // Read through the API (as the system does, without authorisation), under the entity's own parent.
        APIRequest request = SDPAPIUtil.invokeAPICall(parentEntity, navigationInfo.getParentId(), EntityOperation.GET, null, navigationInfo.getGrandParentInfo(), true, null);
        // A failed call leaves no bean, so nothing is sent and only an INFO line is logged.
        EntityBeanObject parentBean = SDPAPIUtil.isAPICallSuccessfull(request) ? (EntityBeanObject) request.er.getData() : null;
        if (parentBean == null) {
            logger.log(Level.INFO, "No {0} {1} to notify about the comment", new Object[]{parentEntity, navigationInfo.getParentId()});
            return;
        }
        // The comment is attached before sending, so the notification code can read it from the
        // bean.
        parentBean.setTransientValue("comment", commentBean);
        NotificationUtil.getInstance().sendNotification(parentBean, null, notTypes);
    }
}
