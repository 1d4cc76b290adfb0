package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskDependencyUtilTest {

    @Test
    void templateTaskGraphNeedsTaskConfig() throws Exception {
        TestServer.port();
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("entityid", new String[] {"1"});
        params.put("module", new String[] {"request_template"});
        try {
            MDHThreadLocal.setUserId(3L);
            assertFalse(TaskDependencyUtil.getInstance().isUserPermitted(new SDRequestWrapper(params)));
            MDHThreadLocal.setUserId(2L);
            assertTrue(TaskDependencyUtil.getInstance().isUserPermitted(new SDRequestWrapper(params)));
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }
}
