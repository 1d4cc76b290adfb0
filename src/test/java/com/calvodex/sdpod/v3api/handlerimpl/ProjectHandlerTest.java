package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectHandlerTest {

    @AfterEach
    void signOut() {
        AuthUtil.setUserCredential(null);
        MDHThreadLocal.setUserId(null);
    }

    // projects are behind the licence (no licence here): the calls start behind the authorisation
    private static JSONObject call(String entity, EntityOperation op, Long id, JSONObject input, NavigationInfo nav) throws Exception {
        APIRequest request = SDPAPIUtil.invokeAPICall(entity, id, op, input, nav, true, null);
        return request.er.getResultJSON(op);
    }

    @Test
    void addedProjectHasItsCreatorAsMemberAndNewMembersTheDefaultRole() throws Exception {
        TestLogin.signIn("administrator");
        JSONObject added = call("project", EntityOperation.ADD, null, new JSONObject().put("title", "Move the servers"), null);
        long id = added.getJSONObject("project").getLong("id");
        Entity project = Entity.getByName("project");
        NavigationInfo nav = new NavigationInfo(project, id, project.getFieldByName("members"), null);
        JSONObject list = call("project_member", EntityOperation.GET, null, null, nav);
        JSONArray members = list.getJSONArray("members");
        assertEquals(1, members.length(), members.toString());
        assertEquals("Project Manager", members.getJSONObject(0).getJSONObject("role").getString("name"));

        JSONObject guest = new JSONObject().put("user", new JSONObject().put("id", 3));
        JSONObject member = call("project_member", EntityOperation.ADD, null, guest, nav).getJSONObject("project_member");
        assertEquals("Team Member", member.getJSONObject("role").getString("name"), member.toString());
    }
}
