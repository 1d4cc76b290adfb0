/*
 * Exercises the rules on project and project template members through the API: a caller may not
 * take the role or the active flag away from their own membership, a template member's role can
 * change only while it is active, and a template member's role is checked without reference to a
 * project row that shares the template's id. The first test signs in and calls
 * SDPAPIUtil.invokeAPICall with navigation info, while the template tests send HTTP-style requests
 * as administrator through TestServer.api. Each test creates its own project or template, so every
 * id comes from a response.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectMemberValidatorTest {

    /**
     * Clears the thread's user credential and user id after each test, so a sign-in from one test
     * does not carry into the next one run on the same thread.
     */
    @AfterEach
    void signOut() {
        AuthUtil.setUserCredential(null);
        MDHThreadLocal.setUserId(null);
    }

    // projects are behind the licence (no licence here): the calls start behind the authorisation
    private static JSONObject call(EntityOperation op, Long id, JSONObject input, NavigationInfo nav) throws Exception {
        // A null nav means the call targets the project itself; with nav it targets the members
        // collection under that project, so the entity name switches to project_member.
        String entity = nav == null ? "project" : "project_member";
        // Reads the result for the same op that was invoked; callers then pick either the entity
        // key or response_status out of it.
        return SDPAPIUtil.invokeAPICall(entity, id, op, input, nav, true, null).er.getResultJSON(op);
    }

    @Test
    void callerCannotTakeAwayTheirOwnEditRightsOrMembership() throws Exception {
        // The sign-in makes every call below run as administrator, including the project add that
        // creates the membership taken on the next lines.
        TestLogin.signIn("administrator");
        long projectId = call(EntityOperation.ADD, null, new JSONObject().put("title", "Rewire the office"), null).getJSONObject("project").getLong("id");
        Entity project = Entity.getByName("project");
        // Navigation from the new project into its members field; every member call below goes
        // through it, so the ids it takes are member ids under this project.
        NavigationInfo nav = new NavigationInfo(project, projectId, project.getFieldByName("members"), null);
        // The first entry of the new project's member list is taken as the caller's own
        // membership, and both refused updates below target this id.
        long ownMembership = call(EntityOperation.GET, null, null, nav).getJSONArray("members").getJSONObject(0).getLong("id");
        // a member added without is_active is active, as a template member is
        assertEquals(true, call(EntityOperation.ADD, null, new JSONObject().put("user", new JSONObject().put("id", 3)), nav).getJSONObject("project_member").getBoolean("is_active"));

        // Input that would switch the membership to role 2; sent against the caller's own
        // membership, it is expected to be refused.
        JSONObject teamMember = new JSONObject().put("role", new JSONObject().put("id", 2));
        JSONObject message = call(EntityOperation.UPDATE, ownMembership, teamMember, nav).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        // The whole message is the assertion text, so a failure shows what came back instead of
        // the refusal.
        assertEquals(4001, message.getInt("status_code"), message.toString());
        // The refusal names the field it concerns, role here and is_active in the second update.
        assertEquals("role", message.getString("field"));

        // Deactivating one's own membership is refused the same way, with the same status code and
        // is_active as the field.
        message = call(EntityOperation.UPDATE, ownMembership, new JSONObject().put("is_active", false), nav).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4001, message.getInt("status_code"), message.toString());
        assertEquals("is_active", message.getString("field"));
    }

    // A template member is active until deactivated; only its is_active may change while it is inactive.
    @Test
    void templateMemberTakesARoleAndIsFrozenWhileInactive() throws Exception {
        // Creates the template over the API and keeps its id from the response.
        long template = TestServer.api("administrator", "POST", "project_templates", new JSONObject().put("project_template", new JSONObject().put("title", "Office move 89710")))
                .json().getJSONObject("project_template").getLong("id");
        // Path of the template's members collection, reused for the add and for each later PUT on
        // the member.
        String members = "project_templates/" + template + "/members";
        // Adds user 3 as a template member, giving neither a role nor is_active.
        long member = TestServer.api("administrator", "POST", members, new JSONObject().put("project_template_member", new JSONObject().put("user", new JSONObject().put("id", 3))))
                .json().getJSONObject("project_template_member").getLong("id");

        // While the member is active, a change to role 1 is accepted with HTTP 200 and returned in
        // the response.
        Response manager = TestServer.api("administrator", "PUT", members + "/" + member, new JSONObject().put("project_template_member", new JSONObject().put("role", new JSONObject().put("id", 1))));
        assertEquals(200, manager.status, manager.body);
        assertEquals(1, manager.json().getJSONObject("project_template_member").getJSONObject("role").getLong("id"));

        // The deactivation's response is not checked; the next step relies on it having made the
        // member inactive.
        TestServer.api("administrator", "PUT", members + "/" + member, new JSONObject().put("project_template_member", new JSONObject().put("is_active", false)));
        // With the member inactive, a change to role 2 is expected to be refused with status code
        // 4001 in the first message.
        Response frozen = TestServer.api("administrator", "PUT", members + "/" + member, new JSONObject().put("project_template_member", new JSONObject().put("role", new JSONObject().put("id", 2))));
        assertEquals(4001, frozen.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), frozen.body);
    }

    // A template member's role is not judged by the project that has the template's id and its owner.
    @Test
    void templateMemberRoleIsNotJudgedByTheProjectOfTheSameId() throws Exception {
        // Creates a fresh template and keeps its id for the look-alike project row below.
        long template = TestServer.api("administrator", "POST", "project_templates", new JSONObject().put("project_template", new JSONObject().put("title", "Office move 89711")))
                .json().getJSONObject("project_template").getLong("id");
        // Writes a ProjectDetails row straight into the database whose PROJECTID equals the
        // template id and whose owner is user 3; MERGE with KEY (PROJECTID) inserts the row or
        // overwrites one already there with that id.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("MERGE INTO ProjectDetails (PROJECTID, OWNERID, TITLE) KEY (PROJECTID) VALUES (?, 3, 'Owned by guest')")) {
            ps.setLong(1, template);
            ps.executeUpdate();
        }
        // Adds a new ProjectRoles row named Observer and keeps the id TestRows.add returns as the
        // role to assign.
        long observer = TestRows.add("ProjectRoles", "ROLEID", "NAME", "Observer");
        String members = "project_templates/" + template + "/members";
        // User 3 is both the owner written into the look-alike project row and the new template
        // member.
        long member = TestServer.api("administrator", "POST", members, new JSONObject().put("project_template_member", new JSONObject().put("user", new JSONObject().put("id", 3))))
                .json().getJSONObject("project_template_member").getLong("id");

        // The edit is expected to pass with status code 2000 and to return the Observer role, so
        // the ProjectDetails row written above played no part in the check.
        Response edited = TestServer.api("administrator", "PUT", members + "/" + member, new JSONObject().put("project_template_member", new JSONObject().put("role", new JSONObject().put("id", observer))));
        assertEquals(2000, edited.json().getJSONObject("response_status").getInt("status_code"), edited.body);
        assertEquals(observer, edited.json().getJSONObject("project_template_member").getJSONObject("role").getLong("id"));
    }
}
