/*
 * Drives request-form actions of the AJAX servlet and checks the replies together with the rows
 * they read or write. It covers a request's linked owner, project and survey, announcements
 * offered while a request is written, solution state changes, allowed form values, timesheet start
 * dates and list preferences. Most calls run as administrator; guest and a technician built row by
 * row show how access limits the answers. Linked rows are inserted directly with
 * MailServerOnLoopback, and its returned value is used as the row's ID.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDAjaxServletRequestFormTest {

    /**
     * Pairs name and value arguments into a form map and calls the servlet as the given login; a
     * repeated name keeps its last value.
     */
    private static Response ajax(String login, String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, method, "/servlet/SDAjaxServlet", map);
    }

    /**
     * Fails the calling test unless the request is created with HTTP 201, then returns its ID.
     */
    private static long newRequest(JSONObject request) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    @Test
    void linkedOwnerAndProjectAreFoundOnlyWithAccess() throws Exception {
        // The ID is kept as text because the servlet takes it as a parameter; SQL calls turn it
        // back into a number with Long.valueOf.
        String woId = String.valueOf(newRequest(new JSONObject().put("subject", "Projector flickers 89001").put("technician", new JSONObject().put("id", 2))));
        long projectId = MailServerOnLoopback.update("INSERT INTO ProjectDetails (TITLE) VALUES ('Meeting rooms 89001')");
        MailServerOnLoopback.update("INSERT INTO WOToProjects (PROJECTID, WORKORDERID) VALUES (?, ?)", projectId, Long.valueOf(woId));

        // For the request module the answer is the request's technician, 2, as set when it was
        // created.
        assertEquals("2", ajax("administrator", "GET", "action", "getRequestedID", "module", "request", "search", woId).body.trim());
        assertEquals(String.valueOf(projectId), ajax("administrator", "GET", "action", "getRequestedID", "module", "project", "search", woId).body.trim());
        MailServerOnLoopback.update("INSERT INTO SurveyResponseRequestMapping (RESPONSEID, WORKORDERID) VALUES (89001, ?)", Long.valueOf(woId));
        // For the survey module the answer is the RESPONSEID mapped to the request.
        assertEquals("89001", ajax("administrator", "GET", "action", "getRequestedID", "module", "survey", "search", woId).body.trim());
        // The change module is licensed; no licence here grants it.
        assertTrue(ajax("administrator", "GET", "action", "getRequestedID", "module", "change", "search", woId).body.startsWith("{status :'failure'"));
        // The requester may not see the technician's request.
        assertEquals(302, ajax("guest", "GET", "action", "getRequestedID", "module", "request", "search", woId).status);

        // Projects are a licensed module too: the request stays in its project.
        assertEquals(401, ajax("administrator", "POST", "action", "detach", "module", "project", "search", woId).status);
        // The mapping row is still there after the refused detach.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WOToProjects WHERE WORKORDERID = ?", Long.valueOf(woId)));
    }

    // The technician of a request in no site, himself of the Default Site without ViewRequestsNotInAnySite, finds his own request.
    @Test
    void assignedTechnicianFindsHisOwnRequest() throws Exception {
        // Called before the rows are inserted; its return value is not used.
        TestServer.port();
        // The same number, 97140, is used as every ID of the new user, so user, portal, site,
        // login and account rows all refer to one another; the user is placed in site 1.
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (97140, 'tina97140')");
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (97140, 'tina97140', 'ACTIVE', FALSE)");
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (97140, 97140, 'ACTIVE', 0)");
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (97140, 97140)");
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (97140, 97140, 1)");
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (97140, 97140, 'tina97140', '-')");
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (97140, 97140)");
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (97140, 10), (97140, 11), (97140, 12)");
        String woId = String.valueOf(newRequest(new JSONObject().put("subject", "Badge reader 97140").put("technician", new JSONObject().put("id", 97140))));

        // The REST read must succeed first, showing the technician can open the request before the
        // servlet lookup is checked.
        assertEquals(200, TestServer.api("tina97140", "GET", "requests/" + woId, null).status);
        Response found = ajax("tina97140", "GET", "action", "getRequestedID", "module", "request", "search", woId);
        // Status and body together form the failure message.
        assertEquals("97140", found.body.trim(), found.status + " " + found.body);
    }

    @Test
    void announcementsAreSuggestedAndTheCancelTimeNoted() throws Exception {
        // The announcement is public and valid from one minute before now to one hour after (60000
        // and 3600000 milliseconds), so the current time falls inside it.
        long announcementId = MailServerOnLoopback.update("INSERT INTO Announcement (TITLE, CONTENT, FROMDATE, TODATE, ISPUBLIC) VALUES ('Zq89002 VPN outage', '<p>The <b>VPN</b> is down</p>', ?, ?, TRUE)",
                System.currentTimeMillis() - 60000, System.currentTimeMillis() + 3600000);
        JSONObject suggested = ajax("administrator", "POST", "module", "announcement", "from", "newrequest", "action", "getIds", "searchstr", "Zq89002 vpn").json();
        // other announcements may match "vpn" too: this one is among those suggested
        JSONArray offered = suggested.getJSONArray("announcements");
        // anyMatch scans the announcements array by index and passes if any entry has the new ID.
        assertTrue(IntStream.range(0, offered.length()).anyMatch(i -> offered.getJSONObject(i).getLong("id") == announcementId), suggested.toString());
        // The IDs are sent as JSON array text, here holding a single ID.
        JSONObject details = ajax("administrator", "GET", "module", "announcement", "from", "newrequest", "action", "getDetails", "announceids", "[" + announcementId + "]").json();
        assertEquals("Zq89002 VPN outage", details.getJSONArray("announcements").getJSONObject(0).getString("title"), details.toString());

        String time = String.valueOf(System.currentTimeMillis());
        // The time is sent as text, and reading the config back must return the same string.
        assertEquals("true", ajax("administrator", "GET", "module", "announcement", "from", "newrequest", "action", "noteTime", "currenttime", time).body.trim());
        assertEquals(time, GlobalConfigUtil.getInstance().getGlobalConfigValue("LastSuggestionCancelTime", "announcement"));
    }

    // A solution added over the API has no SolutionInfo row until its state is first set.
    @Test
    void solutionIsExpiredThenMadeActive() throws Exception {
        Response added = TestServer.api("administrator", "POST", "solutions", new JSONObject().put("solution", new JSONObject().put("title", "Clear the cache 89003").put("description", "Delete the folder")));
        long solutionId = added.json().getJSONObject("solution").getLong("id");
        // The IDs are sent as JSON text of the form {"ids":[id]}.
        String ids = new JSONObject().put("ids", new JSONArray().put(solutionId)).toString();

        Response expired = ajax("administrator", "POST", "module", "solution", "from", "admin", "action", "makeSolutionExpired", "solutionId", ids);
        assertEquals("success", expired.json().getString("status"), expired.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SolutionInfo WHERE STATUS = 'EXPIRED' AND SOLUTIONID = ?", solutionId));
        // The reply to this call is not checked, only the SolutionInfo row that follows.
        ajax("administrator", "POST", "module", "solution", "from", "admin", "action", "makeSolutionActive", "solutionId", ids);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SolutionInfo WHERE STATUS = 'ACTIVE' AND SOLUTIONID = ?", solutionId));
    }

    @Test
    void formValuesAndTimesheetStartDatesAreGiven() throws Exception {
        // Template 1 is asked for its allowed values in the INCIDENT module; only the
        // REQUESTERDETAILS key is checked.
        JSONObject fields = ajax("administrator", "GET", "action", "GetAllowedValues", "module", "INCIDENT", "templateId", "1").json();
        assertTrue(fields.has("REQUESTERDETAILS"), fields.toString());

        JSONArray dates = ajax("administrator", "GET", "module", "timesheet", "action", "getStartDates").json()
                .getJSONObject("timesheet").getJSONObject("start_dates").getJSONArray("allowed_values");
        // Steps back one day at a time until Monday, zero to six steps: three on a Thursday, none
        // on a Monday.
        Calendar monday = Calendar.getInstance();
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            monday.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Eight start dates are given, the first being this week's Monday in day/month/year form.
        assertEquals(8, dates.length(), dates.toString());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(monday.getTime()), dates.getString(0));
    }

    @Test
    void listViewAndRefreshTimeAreKeptAsPreferences() throws Exception {
        Response changed = ajax("administrator", "GET", "action", "updateViewName", "REQUEST_VIEWNAME", "All_Requests");
        assertEquals("success", changed.json().getString("status"), changed.body);
        // The preference is looked up under ACCOUNT_ID 1, with the view name bound as its value.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ACUserPreference WHERE ACCOUNT_ID = 1 AND PREFNAME = 'REQUEST_VIEWNAME' AND VALUE = ?", "All_Requests"));

        // The reply is not checked, only the stored preference below, whose value is kept as the
        // text 8.
        ajax("administrator", "POST", "action", "setRefreshFreqFromTaskList", "refreshTime", "8");
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ACUserPreference WHERE ACCOUNT_ID = 1 AND PREFNAME = 'REFRESH-TIME' AND VALUE = ?", "8"));
    }
}
