/*
 * Drives IncidentAdditionalFieldHandler through adding, renaming and deleting request fields, then
 * checks the results in the log, the database and the requests API. A java.util.logging handler on
 * WorkOrderUtil's logger collects the first parameter of each "Reporting column" record, which
 * shows which field names were offered to reporting. The handler calls run signed in as
 * administrator, and each signed-in stretch ends in a finally block that flushes credentials and
 * clears MDHThreadLocal before the API calls that follow. The plain field's column alias id ties
 * the handler's result to the API key and to the SQL column.
 */
package com.calvodex.servicedesk.additionalfields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// No admin page in the tree hosts these handlers: the test calls them as that page would, one handler per field.
class IncidentAdditionalFieldHandlerTest {

    /**
     * Builds a single-line CHAR field with the given alias name; the fields the test adds differ
     * only in name and the encrypted flag.
     */
    private static AdditionalFieldDetails field(String name, boolean encrypted) {
        AdditionalFieldDetails details = new AdditionalFieldDetails();
        details.setAliasname(name);
        details.setFieldtype("Single Line");
        details.setDatatype("CHAR");
        details.setIsEncrypted(encrypted);
        return details;
    }

    @Test
    void encryptedFieldsStayOutOfReporting() throws Exception {
        List<String> reported = new ArrayList<>();
        // Keeps only messages that start with "Reporting column" and carry parameters, and takes
        // the first parameter as the column name; a record with no parameters is skipped instead
        // of failing on index 0.
        Handler capture = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("Reporting column") && record.getParameters() != null) {
                    reported.add(String.valueOf(record.getParameters()[0]));
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Logger.getLogger returns the shared logger for this name, so the handler sees what is
        // logged under WorkOrderUtil's class name; it is removed in the finally block so later
        // logging does not feed this list.
        Logger reporting = Logger.getLogger(WorkOrderUtil.class.getName());
        reporting.addHandler(capture);
        TestLogin.signIn("administrator");
        AdditionalFieldDetails plain = field("Asset tag 96601", false);
        AdditionalFieldDetails secret = field("Door code 96602", true);
        try {
            // The field's response object is the failure message, so a refused add shows its
            // reason.
            assertTrue(new IncidentAdditionalFieldHandler(plain, "request").addUDF(), String.valueOf(plain.getResponseObj()));
            assertTrue(new IncidentAdditionalFieldHandler(secret, "request").addUDF(), String.valueOf(secret.getResponseObj()));
            assertTrue(reported.contains("Asset tag 96601"), reported.toString());
            // The encrypted field is added like the plain one but must not appear among the
            // reported columns.
            assertFalse(reported.contains("Door code 96602"), reported.toString());
            // Each added field gets its own storage column.
            assertNotEquals(plain.getColumnname(), secret.getColumnname());
            // a second field of the same name is refused
            AdditionalFieldDetails again = field("Asset tag 96601", false);
            assertFalse(new IncidentAdditionalFieldHandler(again, "request").addUDF());
        } finally {
            reporting.removeHandler(capture);
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }

        // the new field is one of the request's fields
        String key = WOTemplateUtil.getInstance().getDynamicFieldName("Single Line", plain.getColumnAliasesId());
        // The udf_fields key comes from the field type and the alias id, so it names the column
        // addUDF created; status 201 is expected for the new request.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Laptop swap").put("udf_fields", new JSONObject().put(key, "AT-4471"))));
        assertEquals(201, added.status, added.body);
        // Reads the value straight from the field's column in WorkOrder_Fields by the new
        // request's id, so the API must have stored it in the column that addUDF returned.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT " + plain.getColumnname() + " FROM WorkOrder_Fields WHERE WORKORDERID = ?")) {
            ps.setLong(1, added.json().getJSONObject("request").getLong("id"));
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("AT-4471", rs.getString(1));
            }
        }
        // and is read back with the request, alone and in the list
        long id = added.json().getJSONObject("request").getLong("id");
        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        assertEquals("AT-4471", read.json().getJSONObject("request").getJSONObject("udf_fields").getString(key), read.body);
        // The list is filtered by subject, and its first row is taken to be the new request.
        Response list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("search_fields", new JSONObject().put("subject", "Laptop swap"))));
        assertEquals("AT-4471", list.json().getJSONArray("requests").getJSONObject(0).getJSONObject("udf_fields").getString(key), list.body);
        // and in a list that asks for it by fields_required, beside a field and a lookup's sub-field
        JSONObject info = new JSONObject().put("search_fields", new JSONObject().put("subject", "Laptop swap")).put("fields_required", new JSONArray().put("udf_fields." + key).put("subject").put("status.name"));
        Response required = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", info));
        JSONObject row = required.json().getJSONArray("requests").getJSONObject(0);
        assertEquals("AT-4471", row.getJSONObject("udf_fields").getString(key), required.body);
        assertEquals("Laptop swap", row.getString("subject"), required.body);
        // "Open" is the status name the new request is listed with, reached through the
        // status.name sub-field.
        assertEquals("Open", row.getJSONObject("status").getString("name"), required.body);

        // The earlier finally block flushed the credentials, so the delete and update calls need a
        // fresh sign-in.
        TestLogin.signIn("administrator");
        try {
            // Delete and update need only the column alias id; the encrypted field is deleted
            // first, and a second delete of the same id returns false.
            AdditionalFieldDetails gone = new AdditionalFieldDetails();
            gone.setColumnAliasesId(secret.getColumnAliasesId());
            assertTrue(new IncidentAdditionalFieldHandler(gone, "request").deleteUDF(), String.valueOf(gone.getResponseObj()));
            assertFalse(new IncidentAdditionalFieldHandler(gone, "request").deleteUDF());
            AdditionalFieldDetails renamed = new AdditionalFieldDetails();
            renamed.setColumnAliasesId(plain.getColumnAliasesId());
            renamed.setAliasname("Asset label 96601");
            // The rename sets only the alias name; the query below reads ALIASNAME back from
            // ColumnAliases by the same id.
            assertTrue(new IncidentAdditionalFieldHandler(renamed, "request").updateUDF(), String.valueOf(renamed.getResponseObj()));
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = conn.prepareStatement("SELECT ALIASNAME FROM ColumnAliases WHERE COLUMNALIASESID = ?")) {
                ps.setLong(1, plain.getColumnAliasesId());
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("Asset label 96601", rs.getString(1));
                }
            }
            // Deletes the renamed plain field as well, so neither added field remains.
            AdditionalFieldDetails tag = new AdditionalFieldDetails();
            tag.setColumnAliasesId(plain.getColumnAliasesId());
            assertTrue(new IncidentAdditionalFieldHandler(tag, "request").deleteUDF());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
