/*
 * Covers request list filters: RequestFilterImpl's permission checks for a signed-in user, a
 * requester's REST edit of a system view, how a date value and an empty due time match requests in
 * a search, and which system filters a user is offered. The in-process checks sign in on the test
 * thread and clear the credentials and MDHThreadLocal in finally; the search tests go over the
 * REST API with list_info search criteria.
 */
package com.calvodex.servicedesk.customfilter.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestFilterImplTest {

    /**
     * The parts of a filter the permission checks read: a fixed id, the creator's id and whether
     * it is public.
     */
    private static JSONObject filter(long createdBy, boolean isPublic) {
        return new JSONObject().put("id", "96401").put("created_by", new JSONObject().put("id", createdBy)).put("is_public", isPublic);
    }

    @Test
    void filterPermissionsFollowTheLicenceAndTheOwner() throws Exception {
        // signIn returns the signed-in user's id, used as the acting user in each check.
        Long adminId = TestLogin.signIn("administrator");
        try {
            RequestFilterImpl impl = new RequestFilterImpl(Entity.getByName("request"));
            // no licence lists the Requests module here, so every filter operation is refused
            assertFalse(impl.isUserPermitted(adminId, FilterOperation.UPDATE_FILTER, filter(1L, true)));
            assertFalse(impl.isUserPermitted(adminId, FilterOperation.UPDATE_FILTER, filter(adminId, false)));
            assertFalse(impl.isUserPermitted(adminId, FilterOperation.CREATE_PUBLIC_FILTER, null));
            // behind that check: public filters are for SDAdmin only, own filters for their owner
            assertTrue(impl.canCreatePublicFilter(adminId));
            assertTrue(impl.isOwnFilter(adminId, filter(adminId, false)));
            assertFalse(impl.isOwnFilter(adminId, filter(1L, false)));
            // The guest is signed in within the same try, so the finally clears this sign-in as
            // well.
            Long guestId = TestLogin.signIn("guest");
            assertFalse(impl.canCreatePublicFilter(guestId));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void aRequesterCannotEditASystemFilter() throws Exception {
        // 21 is the seeded all_changes view of the system user (created_by 1)
        Response edited = TestServer.api("guest", "PUT", "list_view_filters/21", new JSONObject().put("list_view_filter", new JSONObject().put("name", "Renamed")));
        assertEquals(4002, edited.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), edited.body);
    }

    @Test
    void aDateCriterionCoversTheWholeDay() throws Exception {
        // The nanoTime suffix makes the subject unique, so the subject criterion matches only this
        // request however many runs or tests came before.
        String subject = "Badge reader offline " + System.nanoTime();
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        long created = added.json().getJSONObject("request").getJSONObject("created_time").getLong("value");
        // Both conditions take created + 1000 ms: 'is' matches the whole day holding that time, so
        // the request made a second earlier is found, while 'lt' finds nothing because the request
        // does not fall before that day.
        for (String condition : new String[] {"is", "lt"}) {
            JSONArray criteria = new JSONArray()
                    .put(new JSONObject().put("field", "created_time").put("condition", condition).put("value", String.valueOf(created + 1000)))
                    .put(new JSONObject().put("field", "subject").put("condition", "is").put("value", subject).put("logical_operator", "AND"));
            // row_count 10 leaves room above the single row expected.
            JSONObject input = new JSONObject().put("list_info", new JSONObject().put("row_count", 10).put("search_criteria", criteria)).put("for", "list_view_filter");
            Response list = TestServer.api("administrator", "GET", "requests", input);
            assertEquals(200, list.status, list.body);
            assertEquals("is".equals(condition) ? 1 : 0, list.json().getJSONArray("requests").length(), condition + ": " + list.body);
        }
    }

    // a request with no due time (kept as -1) is found by "due by time is empty"
    @Test
    void anEmptyDueTimeFindsARequestWithoutOne() throws Exception {
        String subject = "Lamp flickers " + System.nanoTime();
        // under an SLA without a resolution time, as the other tests' SLAs may give one
        JSONObject sla = TestServer.api("administrator", "POST", "slas", new JSONObject().put("sla", new JSONObject().put("name", subject))).json().getJSONObject("sla");
        assertEquals(201, TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("sla", sla))).status);
        // An empty value with 'is' is the "is empty" condition on due_by_time.
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "due_by_time").put("condition", "is").put("value", ""))
                .put(new JSONObject().put("field", "subject").put("condition", "is").put("value", subject).put("logical_operator", "AND"));
        // This search runs for advanced_search_filter, where the date test above used
        // list_view_filter.
        Response list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("row_count", 10).put("search_criteria", criteria)).put("for", "advanced_search_filter"));
        assertEquals(1, list.json().getJSONArray("requests").length(), list.body);
    }

    @Test
    void systemFiltersOutsideTheDefaultViewsAreNotOffered() throws Exception {
        Long adminId = TestLogin.signIn("administrator");
        try {
            DataObject dobj = DataAccess.constructDataObject();
            // A system filter, created by user 1, that the test adds directly to
            // CustomFilterDetails outside the default views.
            Row system = new Row("CustomFilterDetails");
            system.set("FILTERID", 96402L);
            system.set("CREATEDBY", 1L);
            system.set("FILTERMODULE", "request");
            system.set("FILTERNAME", "Old system view");
            system.set("INTERNALNAME", "Old_System_View_96402");
            system.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            dobj.addRow(system);
            DataAccess.add(dobj);
            // LinkedHashMap keeps the input order and the result's keys are compared in order:
            // only 96403, for which the test adds no row, is kept.
            LinkedHashMap<String, String> filters = new LinkedHashMap<>();
            filters.put("96402", "Old system view");
            filters.put("96403", "My open requests");
            LinkedHashMap<String, String> offered = new RequestFilterImpl(Entity.getByName("request")).finaliseFiltersListForUser(filters, adminId);
            assertEquals(new ArrayList<>(List.of("96403")), new ArrayList<>(offered.keySet()));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
