/*
 * Reads change stage definitions from the Change_StageDefinition table, turns each row into a
 * small JSON object for API responses, and looks up the status ids that end a change in its Close
 * stage. One private query method builds every stage list: it takes an optional criteria and
 * always sorts ascending by stage index. The two public stage methods differ only in the criteria
 * they pass. The class is a lazily created singleton, and its getInstance is synchronized so that
 * concurrent first calls share one object.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Change settings as the v3 API shows them: the stages and the statuses that close a change.
 */
public class ChangeAdminODAPIUtil
{
    private static Logger logger = Logger.getLogger(ChangeAdminODAPIUtil.class.getName());
    private static ChangeAdminODAPIUtil instance = null;

    private ChangeAdminODAPIUtil()
    {
    }

    public static synchronized ChangeAdminODAPIUtil getInstance()
    {
        if (instance == null) {
            instance = new ChangeAdminODAPIUtil();
        }
        return instance;
    }

    private JSONArray getStages(Criteria criteria) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
        sq.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("Change_StageDefinition", "STAGEINDEX"), true));
        JSONArray stages = new JSONArray();
        Iterator rows = DataAccessUtil.getInstance().get(sq).getRows("Change_StageDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            org.json.JSONObject stage = new org.json.JSONObject();
            stage.put("id", row.get("WFSTAGEID"));
            stage.put("internal_name", row.get("NAME"));
            stage.put("name", row.get("DISPLAYNAME"));
            // A stage with no index is written as JSON null so that the key is still present,
            // because org.json drops the key when put is given a plain null.
            stage.put("index", row.get("STAGEINDEX") == null ? org.json.JSONObject.NULL : row.get("STAGEINDEX"));
            stages.put(stage);
        }
        return stages;
    }

    // Every stage in order: {"id","internal_name","name","index"}.
    public JSONArray getAllStages() throws Exception
    {
        return getStages(null);
    }

    // The stages with the given internal names (comma separated), in stage order.
    public JSONArray getChangeStagesFromInternalNames(String internalNames) throws Exception
    {
        // The split also trims spaces around each comma, so "Submission , Close" gives the two
        // names Submission and Close; a null argument throws a NullPointerException before any
        // query runs.
        List<String> names = Arrays.asList(internalNames.split("\\s*,\\s*"));
        return getStages(new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), names.toArray(), QueryConstants.IN));
    }

    // Ids of the Close stage's statuses that close a change (Completed and Canceled).
    public JSONArray getCloseProminentStatusIDS() throws Exception
    {
        ChangeAdminUtil adminUtil = ChangeAdminUtil.getInstance();
        Long closeStageId = adminUtil.getStageId("Close");
        JSONArray statusIds = new JSONArray();
        // A status missing from the Close stage is skipped, so the array holds zero, one or two
        // ids, in Completed then Canceled order.
        for (String status : new String[]{"Completed", "Canceled"}) {
            Long statusId = adminUtil.getStatusId(closeStageId, status);
            if (statusId != null) {
                statusIds.put(statusId);
            }
        }
        return statusIds;
    }
}
