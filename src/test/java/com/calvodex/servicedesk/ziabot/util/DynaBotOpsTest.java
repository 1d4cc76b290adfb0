/*
 * Runs DynaBotOps.getDynamicSections for two bot sections as a signed-in administrator and checks
 * the JSON it returns. Each test seeds an InMemoryStorage under its own key ("2_1", "2_2") with
 * the values the section reads, then inspects the first entry of the reply's "list" array. The
 * first test calls the same section twice on the same memory to show that the first reply consumes
 * the add-more-details flags. The second creates requests through the server API before counting
 * them. Both clear the thread's credential and MDH state in finally, so the sign-in does not carry
 * over to other tests on the thread.
 */
package com.calvodex.servicedesk.ziabot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.zlabs.ziabb.BotMemory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DynaBotOpsTest {

    // The bot asks for a new request with the default template's form; the add-more-details flags
    // go into that one form only.
    @Test
    void requestFormCarriesTheAddMoreDetailsFlagsOnce() throws Exception {
        TestLogin.signIn("administrator");
        try {
            BotMemory memory = new InMemoryStorage();
            memory.save("2_1", "is_request_add_more_details", "true");
            memory.save("2_1", "is_mandatory_warning", "true");
            DynaBotOps ops = new DynaBotOps();

            JSONObject form = ops.getDynamicSections("2_1", memory, new InMemoryState(), "solutionsuggest_createrequest")
                    .getJSONArray("list").getJSONObject(0);
            assertEquals("add_request_form", form.getString("message_type"), form.toString());
            JSONObject details = form.getJSONObject("message_details");
            assertEquals(WOTemplateUtil.getInstance().getDefaultTemplateID().longValue(), details.getLong("incident_template_id"), form.toString());
            assertTrue(details.has("mandatory_details") && details.getBoolean("is_add_more_details") && details.getBoolean("is_mandatory_warning"), form.toString());
            // The first reply removed this flag from memory; the second call below depends on
            // that.
            assertFalse(memory.load("2_1").containsKey("is_request_add_more_details"));

            // Same memory, fresh state: with the flags consumed, this form must carry neither of
            // them.
            JSONObject again = ops.getDynamicSections("2_1", memory, new InMemoryState(), "solutionsuggest_createrequest")
                    .getJSONArray("list").getJSONObject(0).getJSONObject("message_details");
            assertFalse(again.has("is_add_more_details") || again.has("is_mandatory_warning"), again.toString());
        } finally {
            // Clears what the sign-in left on this thread so that later tests do not run as
            // administrator.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // The bot counts the requests of the priority the user picked: the total of the list call (a technician's: the
    // All_User view, the requests he is the technician of).
    @Test
    void requestsOfThePickedPriorityAreCounted() throws Exception {
        TestServer.port();
        // The nanoTime suffix gives each run its own priority row, so requests left by earlier
        // runs are not counted and the two requests created below make the expected total exactly
        // 2.
        long priority = TestRows.add("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", "Bot count " + System.nanoTime());
        for (String subject : new String[] {"Fan noise 89101", "Dead pixel 89101"}) {
            TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("priority", new JSONObject().put("id", priority)).put("technician", new JSONObject().put("id", 2))));
        }
        TestLogin.signIn("administrator");
        try {
            BotMemory memory = new InMemoryStorage();
            // The priority id is stored as its decimal string, and the key "2_2" keeps this memory
            // apart from the first test's.
            memory.save("2_2", "request_priority_list", String.valueOf(priority));
            JSONArray list = new DynaBotOps().getDynamicSections("2_2", memory, new InMemoryState(), "priority_based_request_count").getJSONArray("list");
            JSONObject details = list.getJSONObject(0).getJSONObject("message_details");
            assertEquals("Request count: 2", details.getString("text"), list.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
