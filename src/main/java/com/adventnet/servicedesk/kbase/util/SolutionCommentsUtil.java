/*
 * Records changes to knowledge-base solutions. The attachment entry point converts its loosely
 * typed ids to Long and passes them to the main method with status updating off. The main method
 * stamps the SolutionInfo row with the current user and time, can set its approval status id, and
 * mirrors that status into a SolutionStatus row as a display name. Both public methods are reached
 * through one lazily created shared instance, and both return without doing anything when the
 * solution id is null. The comment text is only written to the log.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolutionCommentsUtil {

    private static Logger logger = Logger.getLogger(SolutionCommentsUtil.class.getName());


    private static SolutionCommentsUtil instance = null;

    /**
     * Synchronized so that concurrent first calls cannot each create and hand out a separate
     * instance.
     */
    public static synchronized SolutionCommentsUtil getInstance() {
        if (instance == null) {
            instance = new SolutionCommentsUtil();
        }
        return instance;
    }

    // The solution status (SolutionStatus.STATUS) of an approval status name.
    private static String solutionStatusOf(String approvalStatusName) {
        // A missing status name falls back to "Unapproved", the same as a name that matches no
        // known prefix.
        if (approvalStatusName == null) {
            return "Unapproved";
        }
        // The name is lower-cased and matched by prefix, so "Approved by manager" gives "Approved"
        // and "Denied" gives "Rejected", while "Not approved" gives "Unapproved".
        String name = approvalStatusName.toLowerCase();
        if (name.startsWith("approved")) {
            return "Approved";
        } else if (name.startsWith("pending")) {
            return "Approval Pending";
        } else if (name.startsWith("denied") || name.startsWith("rejected")) {
            return "Rejected";
        }
        return "Unapproved";
    }

    // The solution was changed (operation) with the comments: it is marked updated now by the
    // signed-in user and, when updateStatus, its approval status becomes the one given (also
    // kept as its SolutionStatus). The schema keeps no comment trail for solutions, so the
    // comments go to the log.
    public void updateSolutionCommentsandStatus(Long solutionId, Long approvalStatusId, String comments, String operation, Boolean updateStatus) throws Exception {
        // With no solution id, nothing is stored and nothing is logged.
        if (solutionId == null) {
            return;
        }
        Criteria bySolution = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionId, QueryConstants.EQUAL);
        DataObject infoDO = DataAccess.get("SolutionInfo", bySolution);
        Row info = infoDO.getFirstRow("SolutionInfo");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // If the solution has no SolutionInfo row, this update is skipped, but the status
        // mirroring and the log line below still run.
        if (info != null) {
            info.set("LASTUPDATEDBY", userId);
            info.set("LASTUPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
            // Boolean.TRUE.equals treats a null updateStatus as false, and a null status id also
            // leaves the stored status unchanged.
            if (Boolean.TRUE.equals(updateStatus) && approvalStatusId != null) {
                info.set("APPROVALSTATUSID", approvalStatusId);
            }
            infoDO.updateRow(info);
            DataAccess.update(infoDO);
        }
        if (Boolean.TRUE.equals(updateStatus) && approvalStatusId != null) {
            // The status name is read back from the definition table, so an id with no definition
            // row is stored as "Unapproved".
            Row statusDef = DataAccess.get("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), approvalStatusId, QueryConstants.EQUAL)).getFirstRow("ApprovalStatusDefinition");
            String status = solutionStatusOf(statusDef == null ? null : (String) statusDef.get("STATUSNAME"));
            DataObject statusDO = DataAccess.get("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
            Row statusRow = statusDO.getFirstRow("SolutionStatus");
            // When the solution has no SolutionStatus row yet, one is inserted; otherwise the
            // first row found is overwritten with the new status.
            if (statusRow == null) {
                statusRow = new Row("SolutionStatus");
                statusRow.set("SOLUTIONID", solutionId);
                statusRow.set("STATUS", status);
                statusDO.addRow(statusRow);
                DataAccess.add(statusDO);
            } else {
                statusRow.set("STATUS", status);
                statusDO.updateRow(statusRow);
                DataAccess.update(statusDO);
            }
        }
        // The {n} placeholders are filled in from the array, and a null operation or null comments
        // are logged as "null".
        logger.log(Level.INFO, "Solution {0}: {1} by {2}: {3}", new Object[]{solutionId, operation, userId, comments});
    }

    // An attachment of the solution (file name) was added or removed (operation): recorded as a
    // change of the solution, its approval status kept.
    public void updateSolutionComments(Object solutionId, Object approvalStatusId, Object fileName, String operation) throws Exception {
        if (solutionId == null) {
            return;
        }
        // An id that is not a Long is parsed from its string form, so Integer 42 becomes "42" and
        // then 42L; text that is not numeric throws NumberFormatException.
        Long id = solutionId instanceof Long ? (Long) solutionId : Long.valueOf(String.valueOf(solutionId));
        // Status updating is off, so the converted approval status id is passed on but never
        // applied; the logged text reads like "Add: report.pdf".
        updateSolutionCommentsandStatus(id, approvalStatusId == null ? null : Long.valueOf(String.valueOf(approvalStatusId)),
                operation + ": " + fileName, operation, Boolean.FALSE);
    }
}
