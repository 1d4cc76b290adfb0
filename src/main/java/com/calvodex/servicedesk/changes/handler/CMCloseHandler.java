/*
 * Moves a change to the Close stage on the "close" convenience operation, and during a save
 * relabels that save's history as CLOSE when the save moved the change into Close. The convenience
 * path reads the current stage and status, writes Close/Completed, records the move in the
 * stage-status history and answers with a fresh copy of the change. Every other operation goes to
 * the base handler. The history path only edits rows of the DataObject it is given.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.logging.Logger;

/**
 * The Close stage of a change: closing it, and marking in the history the save that closed it.
 */
public class CMCloseHandler extends CMBaseHandler
{
    private static Logger logger = Logger.getLogger(CMCloseHandler.class.getName());

    public CMCloseHandler()
    {
        super("Close");
    }

    // "close": the change goes to the Close stage with the Completed status.
    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception
    {
        // Any other operation name is passed to the base handler unchanged, so this class adds
        // only "close" to what the base offers.
        if (!"close".equals(convenienceOperation)) {
            return super.handleconvenienceOperation(apiRequest, convenienceOperation);
        }
        Long changeId = apiRequest.entityId;
        ChangeAdminUtil adminUtil = ChangeAdminUtil.getInstance();
        Long closeStageId = adminUtil.getStageId("Close");
        Long completedId = adminUtil.getStatusId(closeStageId, "Completed");
        DataObject changeDO = CMQueryUtil.getInstance().getChangeDetailsTableDO(changeId);
        Row changeRow = changeDO.getFirstRow("ChangeDetails");
        // Stage and status are read before the update so the history row can record the move from
        // the old values to the new ones, for example from Implementation/In Progress to
        // Close/Completed.
        Long prevStage = (Long) changeRow.get("WFSTAGEID");
        Long prevStatus = (Long) changeRow.get("WFSTATUSID");
        CMQueryUtil.getInstance().updateStageStatusDetails(String.valueOf(changeId), null, String.valueOf(completedId), String.valueOf(closeStageId), apiRequest.userId);
        CMQueryUtil.getInstance().updateChangeStageStatusHistory(changeId, apiRequest.userId, prevStage, closeStageId, prevStatus, completedId, "CLOSE");
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("change");
        // The reply is fetched again after the write, with authorisation skipped and
        // underscore-prefixed fields stripped, so it shows the new stage and status.
        response.setData(ChangeODAPIUtil.getInstance().getChange(changeId, true, true));
        return new APIResult(response);
    }

    // A save that moved the change into the Close stage is recorded as closing it.
    public void modifyFilledHistoryDiffRow(DataObject newDO) throws Exception
    {
        if (newDO == null || !newDO.containsTable("ChangeHistory") || !newDO.containsTable("ChangeDetails")) {
            return;
        }
        Long closeStageId = ChangeAdminUtil.getInstance().getStageId("Close");
        Row changeRow = newDO.getFirstRow("ChangeDetails");
        // A null id means no Close stage was found. A change in any other stage keeps its history
        // operation as it is.
        if (closeStageId == null || !closeStageId.equals(changeRow.get("WFSTAGEID"))) {
            return;
        }
        // The history is relabelled only when this save holds a diff for the stage column, under
        // either name WFSTAGEID or stage. Editing other fields of a change already in Close
        // therefore does not count as closing it.
        Row stageDiff = newDO.containsTable("ChangeHistoryDiff") ? newDO.getRow("ChangeHistoryDiff", new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), new String[]{"WFSTAGEID", "stage"}, QueryConstants.IN)) : null;
        if (stageDiff != null) {
            Row historyRow = newDO.getFirstRow("ChangeHistory");
            historyRow.set("OPERATION", "CLOSE");
            newDO.updateRow(historyRow);
        }
    }
}
