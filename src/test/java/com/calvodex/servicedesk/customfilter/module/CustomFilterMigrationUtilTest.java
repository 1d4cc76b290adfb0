package com.calvodex.servicedesk.customfilter.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.workorder.workflow.util.RequestWorkflowMigrationUtil;

import org.junit.jupiter.api.Test;

class CustomFilterMigrationUtilTest {

    @Test
    void convertedPortalIsMarkedAndSkippedNextTime() throws Exception {
        TestServer.port();
        CustomFilterMigrationUtil.getInstance().queryIdCriteriaToJSONConversion();
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = 'FilterQueryIdToCriteriaJsonConversion' AND PARAMETER = 'IS_COMPLETED' AND HELPDESKID = 1 AND PARAMVALUE = ?", "true"));
        // What the next run checks before it converts the portal again.
        assertTrue(RequestWorkflowMigrationUtil.getInstance().isCriteriaConversionSuccessfulInGivenPortal(1L, true));
    }
}
