package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DCIntegrationTest {

    private static long workstation(String name, String os) throws Exception {
        Row system = new Row("SystemInfo");
        system.set("WORKSTATIONNAME", name);
        Row osInfo = new Row("OsInfo");
        osInfo.set("WORKSTATIONID", system.get("WORKSTATIONID"));
        osInfo.set("OSNAME", os);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(system);
        dobj.addRow(osInfo);
        return (Long) DataAccess.add(dobj).getFirstValue("SystemInfo", "WORKSTATIONID");
    }

    // Workstations are looked up in the local inventory by name prefix and operating system.
    @Test
    void workstationsAreListedByNameAndOs() throws Exception {
        TestServer.port();
        long windowsPc = workstation("QPC-ALPHA", "Windows 11 Pro");
        workstation("QPC-BETA", "Mac OS 14");
        workstation("QLAPTOP-QPC", "Windows 10");

        JSONObject html = new JSONObject().put("action", "getWorkstationlist").put("searchString", "QPC").put("ostype", "1").put("requestId", "1");
        JSONObject result = new DCIntegration().execute(new ExecutorData(new HashMap(), new JSONObject(), null, html));
        JSONObject list = result.getJSONObject("workstationlist");
        assertEquals(1, list.length(), result.toString());
        assertEquals("QPC-ALPHA", list.getJSONObject(String.valueOf(windowsPc)).getString("WorkstationName"), result.toString());
    }
}
