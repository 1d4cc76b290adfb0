/*
 * Checks two seeded templates against the template utility. It adds a template whose form holds
 * only the status field, asks which fields are lost when switching from template 1 to it, and asks
 * whether template 2 is a catalog template. The calls sit between sign-in and a finally block that
 * flushes credentials and clears the thread-local.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class WOTemplateUtilSeedTest {

    // The seeded templates as the template code reads them: the default form's field names are the
    // ones a template switch clears, and the default service item is no catalog item of a service.
    @Test
    void seededTemplatesReadAsTheCodeReadsThem() throws Exception {
        // The port returned here is not used.
        TestServer.port();
        TestLogin.signIn("administrator");
        try {
            DataObject dobj = DataAccess.constructDataObject();
            Row template = new Row("RequestTemplate_List");
            template.set("TEMPLATEID", 99901L);
            template.set("TEMPLATENAME", "Status only 99901");
            template.set("STATUS", "ACTIVE");
            template.set("ISDELETED", Boolean.FALSE);
            dobj.addRow(template);
            Row field = new Row("Form_Customizer");
            // The form is named "WorkOrder_" followed by the template name, which ties this one
            // field to template 99901.
            field.set("FORM_NAME", "WorkOrder_Status only 99901");
            field.set("FIELD_NAME", "status");
            // Index 0 in both the requester and technician layouts puts status first in each.
            field.set("INDEX_REQ", 0);
            field.set("INDEX_TECH", 0);
            field.set("VIEWABLE", Boolean.TRUE);
            dobj.addRow(field);
            DataAccess.add(dobj);

            // Going from template 1 to 99901 lists the fields of template 1's form that 99901's
            // form lacks. Status is on both forms, so it must not appear, while group and mode
            // must.
            ArrayList removed = WOTemplateUtil.getInstance().getRemovedTemplateFields(1L, 99901L);
            assertTrue(removed.contains("group") && removed.contains("mode") && !removed.contains("status"), removed.toString());
            assertFalse(WOTemplateUtil.getInstance().isCatalogTemplate(2L));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
