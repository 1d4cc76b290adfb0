/*
 * Checks that isUserPermitted, given a wrapped parameter map for module request_template and
 * entity id 1, refuses a guest and allows the administrator. Both users are signed in on the
 * current thread, and finally clears the credential and the thread-local state even if an
 * assertion fails, so later tests do not run signed in.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskDependencyUtilTest {

    @Test
    void templateTaskGraphNeedsTaskConfig() throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("entityid", new String[] {"1"});
        params.put("module", new String[] {"request_template"});
        try {
            TestLogin.signIn("guest");
            assertFalse(TaskDependencyUtil.getInstance().isUserPermitted(new SDRequestWrapper(params)));
            TestLogin.signIn("administrator");
            assertTrue(TaskDependencyUtil.getInstance().isUserPermitted(new SDRequestWrapper(params)));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
