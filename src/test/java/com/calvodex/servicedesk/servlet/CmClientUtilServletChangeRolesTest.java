package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import org.junit.jupiter.api.Test;

// getInfoForCommonList sits behind the servlet's ChangeModule licence check (it refuses here): the
// test reads the change role's row as the servlet's ChangeRoles branch does.
class CmClientUtilServletChangeRolesTest {

    @Test
    void changeRoleIsReadFromTheChangeRolesList() throws Exception {
        TestLogin.signIn("administrator");
        try {
            Row role = AccessTheChange.getInstance().getInfoForCommonList("3", "ChangeRoles");
            assertEquals("Change Manager", role.get("DISPLAYNAME"));
            assertEquals("ChangeManager", role.get("NAME"));
            assertEquals("Technician", role.get("USERTYPE"));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
