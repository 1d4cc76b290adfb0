package com.adventnet.servicedesk.archive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.server.TestServer;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDArchiveConfigUtilTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.port();
    }

    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    @Test
    void tickedRulesAreSavedAsExceptionsOfTheirSchedule() throws Exception {
        Map<String, String> params = Map.of("RULE_CRITERIA_1", "2", "MATCH_CRITERIA_1", "CONTAIN", "SELECT_DATA_1", "ceo@example.com",
                "RULE_CRITERIA_2", "13", "MATCH_CRITERIA_2", "IS", "SELECT_DATA_2", "x",
                "RULE_CRITERIA_3", "3", "MATCH_CRITERIA_3", "IS", "SELECT_DATA_3", "board@example.com");
        Map<String, String[]> values = Map.of("CHECK_BOX", new String[] {"1", "2"}, "CHECK_BOX_DELETION", new String[] {"3"});
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0])
                        : "getParameterValues".equals(method.getName()) ? values.get(args[0]) : null);
        SDArchiveConfigForm form = new SDArchiveConfigForm();
        form.setEnableArchiveSchedule("true");
        form.setEnableDeletionSchedule("true");
        form.setAllowExceptionForArchive("true");
        form.setAllowExceptionForDeletion("true");
        form.setStatusCriteriaDel("CLOSED_ONLY");
        form.setDateCriteriaDel("CLOSED_DATE");
        form.setDurationCriteriaDel("3");

        // The settings page saves the rules and settings, then the exceptions.
        SDArchiveConfigUtil.getInstance().saveArchiveRuleAndSettings(form);
        SDArchiveConfigUtil.getInstance().saveArchiveExceptions(request, form);

        assertEquals(List.of("TO_EMAIL:CONTAIN:ceo@example.com"), rows("SELECT RULE_STRING || ':' || CONDITION_STRING || ':' || \"VALUE\" FROM Archive_Exceptions WHERE EXCEPTION_TYPE = 'REQUESTS_ARCHIVE'"));
        assertEquals(List.of("CC_EMAIL"), rows("SELECT RULE_STRING FROM Archive_Exceptions WHERE EXCEPTION_TYPE = 'REQUESTS_DELETION'"));
        List<String> queryId = rows("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'ARCHIVE_REQUEST_DELETION_SQID'");
        assertEquals(1, queryId.size());
        assertTrue(Long.parseLong(queryId.get(0)) > 0);
    }
}
