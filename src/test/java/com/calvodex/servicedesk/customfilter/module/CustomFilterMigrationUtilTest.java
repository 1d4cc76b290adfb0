/*
 * Runs the migration that turns a custom filter stored as a SelectQuery into criteria JSON. The
 * test stores such a query, links it to a public filter of helpdesk 1 through CustomFilter_SQL,
 * resets the portal's conversion flag to false and runs queryIdCriteriaToJSONConversion. It then
 * checks that the flag is marked completed, that RequestWorkflowMigrationUtil sees the portal as
 * converted, and what criteria the filter's view received.
 */
package com.calvodex.servicedesk.customfilter.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.workorder.workflow.util.RequestWorkflowMigrationUtil;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class CustomFilterMigrationUtilTest {

    @Test
    void convertedPortalIsMarkedAndSkippedNextTime() throws Exception {
        TestServer.port();
        // An old filter: subject like *printer*, not like *jam, and status 2, as a stored query.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "TITLE"), "*printer*", QueryConstants.LIKE)
                .and(new Criteria(Column.getColumn("WorkOrder", "TITLE"), "*jam", QueryConstants.NOT_LIKE))
                .and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), 2L, QueryConstants.EQUAL)));
        DataObject queryDO = DataAccess.constructDataObject();
        // The query is written as rows of its own, and add returns the QUERYID that the link row
        // below points to.
        QueryUtil.addSelectQueryIntoDO(query, queryDO);
        long queryId = (Long) DataAccess.add(queryDO).getFirstValue("SelectQuery", "QUERYID");
        long filterId = TestRows.add("CustomFilter_Details", "FILTERID", "FILTER_NAME", "Printers", "HELPDESKID", 1L, "OWNERID", 2L, "IS_PUBLIC", true);
        TestRows.addRow("CustomFilter_SQL", "FILTERID", filterId, "QUERYID", queryId);
        // Resetting the flag to false lets the conversion run even if an earlier run marked this
        // portal done.
        MailServerOnLoopback.update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'FilterQueryIdToCriteriaJsonConversion' AND HELPDESKID = 1");
        CustomFilterMigrationUtil.getInstance().queryIdCriteriaToJSONConversion();
        // Exactly one IS_COMPLETED row for the portal, now holding true.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = 'FilterQueryIdToCriteriaJsonConversion' AND PARAMETER = 'IS_COMPLETED' AND HELPDESKID = 1 AND PARAMVALUE = ?", "true"));
        // What the next run checks before it converts the portal again.
        assertTrue(RequestWorkflowMigrationUtil.getInstance().isCriteriaConversionSuccessfulInGivenPortal(1L, true));
        // The old filter's view, with the subject's value and the condition its stars meant.
        String criteria = (String) DataAccess.get("CustomFilterDetails", new Criteria(Column.getColumn("CustomFilterDetails", "INTERNALNAME"), filterId + "_MyView", QueryConstants.EQUAL)).getFirstValue("CustomFilterDetails", "CRITERIAJSON");
        // similar ignores key order; the first condition has no logical_operator, each later one
        // joins with and, and the status value stays the number 2.
        assertTrue(new JSONArray("[{\"condition\":\"contains\",\"field\":\"subject\",\"values\":[\"printer\"]},{\"condition\":\"not contains\",\"field\":\"subject\",\"logical_operator\":\"and\",\"values\":[\"jam\"]},{\"condition\":\"is\",\"field\":\"status\",\"logical_operator\":\"and\",\"values\":[2]}]").similar(new JSONArray(criteria)), criteria);
    }
}
