package com.calvodex.servicedesk.sdpapi.v2.executor.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDPAPITaskExecutorTest {

    // The v2 API's host is not in the tree: the form is filled as it fills it from the call's URL.
    private static SDPAPIForm form(String entity, String operation, String parent, Long parentId) throws Exception {
        SDPAPIForm form = new SDPAPIForm();
        set(form, "entity", entity);
        set(form, "operationName", operation);
        set(form, "parentEntity", parent);
        set(form, "parentEntityID", parentId);
        return form;
    }

    private static void set(SDPAPIForm form, String name, Object value) throws Exception {
        Field field = SDPAPIForm.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(form, value);
    }

    private static String status(SDPAPIForm form) throws Exception {
        Field field = SDPAPIForm.class.getDeclaredField("operationStatus");
        field.setAccessible(true);
        return ((StatusMessageForm) ((Map) field.get(form)).get("0")).getMessageType();
    }

    @Test
    void newFormAndRequestTaskListFollowTheCallersRights() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "v2 tasks").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        try {
            TestLogin.signIn("administrator");
            SDPAPITaskExecutor newForm = new SDPAPITaskExecutor(form("task_newform", "GET_ALL", null, null));
            assertEquals("task_newform", newForm.getSubmitAction());
            SDPAPIForm adminForm = form("task_newform", "GET_ALL", null, null);
            new SDPAPITaskExecutor(adminForm).performOperation();
            assertEquals("success", status(adminForm));
            assertEquals(2, new SDPAPITaskExecutor(form("task", "add", null, null)).getMandatoryInputFields().size());

            TestLogin.signIn("guest");
            SDPAPIForm guestForm = form("task_newform", "GET_ALL", null, null);
            new SDPAPITaskExecutor(guestForm).performOperation();
            assertEquals("error", status(guestForm));
            // the default template does not show its tasks to requesters
            ServiceDeskException denied = assertThrows(ServiceDeskException.class,
                    () -> new SDPAPITaskExecutor(form("task", "GET_ALL", "requests", woId)).getListDispatchMapping());
            assertEquals(4002, denied.getErrorCode());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void addTaskCreatesTheTaskFromTheMappedInput() throws Exception {
        TestServer.port();
        try {
            TestLogin.signIn("administrator");
            SDPAPIForm add = form("task", "add", null, null);
            // the host hands the input on under the server's parameter names (getClientToServerParamMappings)
            add.getAPIInputData().put("task", new JSONObject().put("TITLE", "Renew the v2 certificate").put("STATUSID", "1"));
            new SDPAPITaskExecutor(add).performOperation();
            assertEquals(1, com.calvodex.servicedesk.mailutils.MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskDetails WHERE TITLE = ?", "Renew the v2 certificate"), String.valueOf(add.getEntityForm()));
            assertEquals("tasks", add.getEntityForm().getEntity());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
