/*
 * Answers whether a change has ever entered any of a set of workflow stages by searching its
 * history. For each stage id, it joins ChangeHistory to ChangeHistoryDiff on HISTORYID and looks
 * for a diff whose column is WFSTAGEID and whose new value is that id. It stops at the first
 * match. getInstance hands out one shared instance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Checks on the approvals of a change.
 */
public class ChangeApprovalValidator
{
    private static Logger logger = Logger.getLogger(ChangeApprovalValidator.class.getName());
    private static ChangeApprovalValidator instance = null;

    private ChangeApprovalValidator()
    {
    }

    public static synchronized ChangeApprovalValidator getInstance()
    {
        if (instance == null) {
            instance = new ChangeApprovalValidator();
        }
        return instance;
    }

    // Whether the change has been in any of the stages: its history records moving into them.
    public boolean isStageVisited(Long changeId, JSONArray stageIds) throws Exception
    {
        for (int i = 0; i < stageIds.length(); i++) {
            Object stageId = stageIds.get(i);
            // Java nulls and JSON nulls in the array are skipped rather than queried.
            if (stageId == null || stageId == org.json.JSONObject.NULL) {
                continue;
            }
            Criteria criteria = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), changeId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "WFSTAGEID", QueryConstants.EQUAL));
            // CURRENT_VALUE is compared as text, so the stage id is turned into a string, for
            // example 7 becomes "7".
            criteria = criteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "CURRENT_VALUE"), stageId.toString(), QueryConstants.EQUAL));
            com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ChangeHistory"));
            sq.addSelectColumn(Column.getColumn("ChangeHistory", "*"));
            sq.addJoin(new com.adventnet.ds.query.Join("ChangeHistory", "ChangeHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            sq.setCriteria(criteria);
            DataObject historyDO = DataAccessUtil.getInstance().get(sq);
            // Each id costs one query until a match is found. An empty array, or one with only
            // nulls, returns false.
            if (!historyDO.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
