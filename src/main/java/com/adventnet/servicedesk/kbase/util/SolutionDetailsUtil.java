/*
 * Query and lookup helpers for solution approval. It builds a select query that joins Solution to
 * SolutionInfo, maps the status names used on solution pages to ApprovalStatusDefinition ids, and
 * inserts SolutionApprovers rows. All callers share one lazily created instance.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.logging.Logger;

public class SolutionDetailsUtil {

    private static Logger logger = Logger.getLogger(SolutionDetailsUtil.class.getName());


    private static SolutionDetailsUtil instance = null;

    /**
     * Synchronized so that only one instance is ever created, even under concurrent first calls.
     */
    public static synchronized SolutionDetailsUtil getInstance() {
        if (instance == null) {
            instance = new SolutionDetailsUtil();
        }
        return instance;
    }

    // Solutions with their details.
    public SelectQuery getSolutionsSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
        // The left join keeps solutions that have no SolutionInfo row, with that table's columns
        // left empty.
        query.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Solution", "*"));
        query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        return query;
    }

    // The approval status of the name (ApprovalStatusDefinition); the solution pages' names
    // "Approval Pending" and "Rejected" are its "Pending Approval" and "Denied".
    public Long getSolutionStatusId(String statusName) throws Exception {
        // Matching ignores case, so "approval pending" also becomes "Pending Approval"; any other
        // name, including null, is looked up unchanged.
        if ("Approval Pending".equalsIgnoreCase(statusName)) {
            statusName = "Pending Approval";
        } else if ("Rejected".equalsIgnoreCase(statusName)) {
            statusName = "Denied";
        }
        Row row = DataAccess.get("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL, false)).getFirstRow("ApprovalStatusDefinition");
        // The STATUSID of the first matching definition is returned, or null when no definition
        // has that name.
        return row == null ? null : (Long) row.get("STATUSID");
    }

    // The users (comma separated ids) are to approve the solution.
    public void addApproversToSolution(Long solutionId, String userIds) throws Exception {
        DataObject approverDO = DataAccess.constructDataObject();
        // Each comma-separated piece is trimmed, and only pieces made of digits alone are kept, so
        // "12, 7,abc," adds approvers 12 and 7; a repeated id adds a repeated row.
        for (String userId : userIds.split(",")) {
            if (userId.trim().matches("\\d+")) {
                Row row = new Row("SolutionApprovers");
                row.set("SOLUTIONID", solutionId);
                row.set("APPROVERID", Long.valueOf(userId.trim()));
                approverDO.addRow(row);
            }
        }
        // The database call is skipped when no piece was a valid id.
        if (!approverDO.isEmpty()) {
            DataAccess.add(approverDO);
        }
    }
}
