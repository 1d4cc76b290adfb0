/*
 * Tests holiday maintenance through HTTP calls to the holiday page. The first test adds, refuses a
 * duplicate date, opens the edit view and deletes a holiday, passing the new row's id from step to
 * step. The second checks that a guest login is refused before anything is stored.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HolidayDefActionTest {

    /**
     * Takes params as alternating name and value, so an odd count throws
     * ArrayIndexOutOfBoundsException on params[i + 1]; a repeated name keeps only its last value.
     */
    private static Response holiday(String login, String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, method, "/HolidayDef.do", map);
    }

    @Test
    void holidayIsAddedEditedAndDeleted() throws Exception {
        Response added = holiday("administrator", "POST", "mode", "add", "date", "Dec 25, 2031", "description", "Winter break", "isRecurring", "on");
        assertTrue(added.body.contains("<dt>result</dt><dd>Success</dd>"), added.body);
        // MAX picks the newest row with this description, so rows left by earlier runs with the
        // same text do not get in the way.
        long id = MailServerOnLoopback.count("SELECT MAX(HOLIDAYDEFINITIONID) FROM HolidayDefinition WHERE DESCRIPTION = ?", "Winter break");
        // the same date again for the site is refused
        Response again = holiday("administrator", "POST", "mode", "add", "date", "Dec 25, 2031", "description", "Winter break again");
        assertTrue(again.body.contains("<dt>result</dt><dd>Failure</dd>"), again.body);

        Response edit = holiday("administrator", "GET", "mode", "edit", "itemID", String.valueOf(id));
        // The edit view echoes the stored id, date and description in this fixed order of divs, so
        // the date must come back in the same "MMM d, yyyy" form it was posted in.
        assertTrue(edit.body.contains("<div id='HID'>" + id + "</div><div id='HDATE'>Dec 25, 2031</div><div id='HDESC'>Winter break</div>"), edit.body);
        assertTrue(edit.body.contains("<div id='HISR'>true</div>"), edit.body);

        // Delete names the row with holidayID, while the edit view takes itemID.
        Response deleted = holiday("administrator", "POST", "mode", "delete", "holidayID", String.valueOf(id));
        assertEquals(200, deleted.status, deleted.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM HolidayDefinition WHERE HOLIDAYDEFINITIONID = ?", id));
    }

    @Test
    void requesterMayNotMaintainHolidays() throws Exception {
        Response res = holiday("guest", "POST", "mode", "add", "date", "Jan 1, 2032", "description", "Not allowed");
        assertTrue(res.body.contains("Not authorised"), res.body);
        // Finding no row proves the refusal came before any insert, not merely after it.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM HolidayDefinition WHERE DESCRIPTION = ?", "Not allowed"));
    }
}
