/*
 * Checks that getMatchingSLA picks the first matching active change SLA in order, and that
 * calculateScheduledEndTime adds the SLA's due hours. sla stores a SelectQuery on the change title
 * and links it to a new Change_SLA row. change builds an unsaved ChangeDetails object to match
 * against.
 */
package com.adventnet.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;

import org.junit.jupiter.api.Test;

class ChangeManagementUtilSLATest {

    // An active change SLA, in the given order, for changes of the given title.
    private static long sla(String name, long order, String title) throws Exception {
        SelectQuery condition = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        // The stored condition is on TITLE against the given title, so only changes with that
        // title match.
        condition.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "TITLE"), title, 0));
        DataObject queryDO = DataAccess.constructDataObject();
        QueryUtil.addSelectQueryIntoDO(condition, queryDO);
        // DataAccess.add returns the stored object, whose SelectQuery row carries the newly
        // assigned QUERYID.
        long queryId = (Long) DataAccess.add(queryDO).getFirstValue("SelectQuery", "QUERYID");
        return TestRows.add("Change_SLA", "SLAID", "NAME", name, "ISACTIVE", true, "ORDERID", order, "QUERYID", queryId, "DUEHOURS", 2L, "OVERRIDEOH", true);
    }

    private static DataObject change(String title) throws Exception {
        DataObject changeDO = DataAccess.constructDataObject();
        Row row = new Row("ChangeDetails");
        row.set("TITLE", title);
        changeDO.addRow(row);
        return changeDO;
    }

    @Test
    void firstMatchingSLAInOrderWins() throws Exception {
        TestServer.port();
        TestLogin.signIn("administrator");
        // The nanoTime suffix makes the title unique, so SLAs left by earlier runs cannot match.
        String title = "Rack move " + System.nanoTime();
        long second = sla("Rack SLA late", -1L, title);
        // Both SLAs match the title. The one with order -2 is expected to win over the -1 one,
        // even though it was added second.
        long first = sla("Rack SLA early", -2L, title);

        ChangeManagementUtil util = ChangeManagementUtil.getInstance();
        assertEquals(first, util.getMatchingSLA(change(title)));
        assertNull(util.getMatchingSLA(change("Nothing matches " + System.nanoTime())));
        // Due hours of 2 give 2 × 3,600,000 = 7,200,000 ms, so the end from 1,000,000,000,000 is
        // 1,000,007,200,000.
        assertEquals(1000000000000L + 2 * 3600000L, util.calculateScheduledEndTime(1000000000000L, first, 1L));
    }
}
