package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.util.logging.Logger;

/**
 * Fills in what a stage of a change sets when the change is saved through the API.
 */
public class CMBaseListener
{
    private static Logger logger = Logger.getLogger(CMBaseListener.class.getName());

    protected String stageName = null;

    public CMBaseListener(String stageName)
    {
        this.stageName = stageName;
    }

    // A new change records when and by whom it was created, and the stage it starts in.
    public void addDetailsInDO(DataObject changeDO, APIRequest apiRequest) throws Exception
    {
        Row changeRow = changeDO.getFirstRow("ChangeDetails");
        if (changeRow == null) {
            return;
        }
        if (changeRow.get("CREATEDTIME") == null) {
            changeRow.set("CREATEDTIME", System.currentTimeMillis());
        }
        if (changeRow.get("INITIATORID") == null) {
            changeRow.set("INITIATORID", apiRequest.userId == null ? ServiceDeskUtil.getInstance().getUserId() : apiRequest.userId);
        }
        if (apiRequest.operation == EntityOperation.ADD && changeRow.get("WFSTAGEID") == null) {
            // a new change starts requested, in the submission stage
            Long stageId = ChangeAdminUtil.getInstance().getStageId("Submission");
            changeRow.set("WFSTAGEID", stageId);
            if (changeRow.get("WFSTATUSID") == null) {
                changeRow.set("WFSTATUSID", ChangeAdminUtil.getInstance().getStatusId(stageId, "Requested"));
            }
        }
        changeDO.updateRow(changeRow);
    }

    // Each save stamps the change's last update; closing it stamps its completion.
    public void addStatusSpecificDetailsinDO(DataObject changeDO, APIRequest apiRequest) throws Exception
    {
        Row changeRow = changeDO.getFirstRow("ChangeDetails");
        if (changeRow == null) {
            return;
        }
        long now = System.currentTimeMillis();
        changeRow.set("LASTUPDATEDTIME", now);
        if ("Close".equals(stageName) && changeRow.get("COMPLETEDTIME") == null) {
            changeRow.set("COMPLETEDTIME", now);
        }
        changeDO.updateRow(changeRow);
    }
}
