/*
 * Drives project, milestone, project task and member operations in-process through
 * SDPAPIUtil.invokeAPICall rather than over HTTP, after TestLogin.signIn sets the acting user.
 * Results are checked in the returned JSON and by counting rows with MailServerOnLoopback. Child
 * entities are reached through a NavigationInfo built from the parent entity, its id and the field
 * holding the children. Nested navigation passes the parent's NavigationInfo as the last argument.
 * Template tests seed template, user and task rows with SQL before adding a project from the
 * template, and signOut clears both user holders after each test so a sign-in does not carry into
 * the next test.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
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
        // Passes the entity name, the id (null for adds and lists), the operation, the input and
        // the navigation, with true and null as they stand. The result JSON is read from the
        // request's er for the same operation.
        APIRequest request = SDPAPIUtil.invokeAPICall(entity, id, op, input, nav, true, null);
        return request.er.getResultJSON(op);
    }

    @Test
    void addedProjectHasItsCreatorAsMemberAndNewMembersTheDefaultRole() throws Exception {
        TestLogin.signIn("administrator");
        // Input here is the bare field object, not wrapped under a "project" key as in the HTTP
        // tests.
        JSONObject added = call("project", EntityOperation.ADD, null, new JSONObject().put("title", "Move the servers"), null);
        long id = added.getJSONObject("project").getLong("id");
        Entity project = Entity.getByName("project");
        // Navigates from this project through its members field, so member calls below act on this
        // project only.
        NavigationInfo nav = new NavigationInfo(project, id, project.getFieldByName("members"), null);
        JSONObject list = call("project_member", EntityOperation.GET, null, null, nav);
        JSONArray members = list.getJSONArray("members");
        // Right after the add the creator must be the only member, holding the Project Manager
        // role.
        assertEquals(1, members.length(), members.toString());
        assertEquals("Project Manager", members.getJSONObject(0).getJSONObject("role").getString("name"));

        JSONObject guest = new JSONObject().put("user", new JSONObject().put("id", 3));
        // Adds user id 3 without naming a role, so the returned role must be the default.
        JSONObject member = call("project_member", EntityOperation.ADD, null, guest, nav).getJSONObject("project_member");
        assertEquals("Team Member", member.getJSONObject("role").getString("name"), member.toString());
    }

    // a project closed without an actual end time ends at the end of the day; a given end time is kept
    @Test
    void closedProjectGetsItsActualEndTime() throws Exception {
        TestLogin.signIn("administrator");
        long id = call("project", EntityOperation.ADD, null, new JSONObject().put("title", "Office move to Building C"), null).getJSONObject("project").getLong("id");
        JSONObject closed = new JSONObject().put("status", new JSONObject().put("name", "Closed"));
        JSONObject project = call("project", EntityOperation.UPDATE, id, closed, null).getJSONObject("project");
        // Compared with CommonUtil.getEndOfCurrentDay computed at assertion time, so equality
        // requires both values to fall on the same day.
        assertEquals(com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getEndOfCurrentDay(), project.getJSONObject("actual_end_time").getLong("value"), project.toString());
        // a project without a status is edited as any other
        JSONObject cleared = call("project", EntityOperation.UPDATE, id, new JSONObject().put("status", JSONObject.NULL), null);
        assertEquals("success", cleared.getJSONObject("response_status").getString("status"), cleared.toString());
        // An ordinary title edit on the project left without a status must go through and return
        // the new title.
        project = call("project", EntityOperation.UPDATE, id, new JSONObject().put("title", "Office move to Building D"), null).getJSONObject("project");
        assertEquals("Office move to Building D", project.getString("title"), project.toString());
    }

    @Test
    void projectFromATemplateGetsItsMilestonesTasksMembersAndDependencies() throws Exception {
        TestLogin.signIn("administrator");
        // Creates user 92051 as an active technician across the user, portal user and technician
        // tables, so the template member below refers to a complete user.
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", 92051L, "taskproj92");
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", 92051L, "taskproj92");
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", 92051L, 92051L);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", 92051L, 92051L);
        MailServerOnLoopback.update("INSERT INTO ProjectTemplate (PROJECTTEMPLATEID, TITLE) VALUES (?, 'Office move')", 92050L);
        // The template member refers to user 92051 and to project role id 2 as a fixed value.
        MailServerOnLoopback.update("INSERT INTO ProjectTemplateMembers (MEMBERID, PROJECTTEMPLATEID, USERID, PROJECTROLEID) VALUES (?, 92050, 92051, 2)", 92050L);
        MailServerOnLoopback.update("INSERT INTO MilestoneTemplate (MILESTONETEMPLATEID, PROJECTTEMPLATEID, TITLE, PRIORITYID, STATUSID) VALUES (?, 92050, 'Packing', 2, 1)", 92050L);
        String[] titles = {"Book the van", "Label the crates", "Pack the desks"};
        // Creates three task templates with ids 92050 + i, names suffixed " 92", and mapping ids
        // 92060 + i. Only i == 2, "Pack the desks", is tied to the milestone template, and the
        // other two get a null milestone.
        for (int i = 0; i < titles.length; i++) {
            MailServerOnLoopback.update("INSERT INTO TaskTemplateDetails (TEMPLATEID, TEMPLATENAME, TITLE, STATUSID) VALUES (?, ?, ?, 1)", 92050L + i, titles[i] + " 92", titles[i]);
            MailServerOnLoopback.update("INSERT INTO ProjectTaskTemplate (MAPPINGID, PROJECTTEMPLATEID, TEMPLATEID, MILESTONETEMPLATEID) VALUES (?, 92050, ?, ?)", 92060L + i, 92050L + i, i == 2 ? 92050L : null);
        }
        // the van is booked before the crates are labelled
        MailServerOnLoopback.update("INSERT INTO Temp_TaskDependencies (TASKID, CHILD_TASKID) VALUES (?, 92061)", 92060L);

        // The template is referenced by id 92050, the id seeded above.
        JSONObject input = new JSONObject().put("title", "Move to the second floor").put("template", new JSONObject().put("id", 92050));
        JSONObject result = call("project", EntityOperation.ADD, null, input, null);
        long id = result.getJSONObject("project").getLong("id");

        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM MileStoneDetails WHERE TITLE = 'Packing' AND PROJECTID = ?", id));
        // Two copied tasks are expected to sit directly under the project, without a milestone.
        assertEquals(2, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskToProjects WHERE MILESTONEID IS NULL AND PROJECTID = ?", id));
        // The one template task tied to the milestone template must land under a milestone of the
        // new project.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskToProjects INNER JOIN TaskDetails ON TaskDetails.TASKID = TaskToProjects.TASKID WHERE TaskDetails.TITLE = 'Pack the desks' AND TaskToProjects.MILESTONEID IS NOT NULL AND TaskToProjects.PROJECTID = ?", id));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProjectMembers WHERE USERID = 92051 AND PROJECTID = ?", id));
        // The copied tasks get new ids, so the dependency is matched by the titles of its parent
        // and child tasks within the new project.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Task_Dependencies INNER JOIN TaskDetails p ON p.TASKID = Task_Dependencies.TASKID INNER JOIN TaskDetails c ON c.TASKID = Task_Dependencies.CHILD_TASKID"
                + " INNER JOIN TaskToProjects ON TaskToProjects.TASKID = p.TASKID WHERE p.TITLE = 'Book the van' AND c.TITLE = 'Label the crates' AND TaskToProjects.PROJECTID = ?", id));
    }

    @Test
    void deletedMilestoneAndProjectAreGone() throws Exception {
        TestLogin.signIn("administrator");
        long id = call("project", EntityOperation.ADD, null, new JSONObject().put("title", "Retire the fax 92"), null).getJSONObject("project").getLong("id");
        Entity project = Entity.getByName("project");
        NavigationInfo nav = new NavigationInfo(project, id, project.getFieldByName("milestones"), null);
        // The milestone is added through the project's milestones navigation, and the same
        // navigation is reused for its delete.
        long milestone = call("milestone", EntityOperation.ADD, null, new JSONObject().put("title", "Unplug 92"), nav).getJSONObject("milestone").getLong("id");
        assertEquals("success", call("milestone", EntityOperation.DELETE, milestone, null, nav).getJSONObject("response_status").getString("status"));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM MileStoneDetails WHERE MILESTONEID = ?", milestone));
        assertEquals("success", call("project", EntityOperation.DELETE, id, null, null).getJSONObject("response_status").getString("status"));
        // After the project delete no ProjectDetails row remains for its id.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProjectDetails WHERE PROJECTID = ?", id));
    }

    // A deleted project takes its milestones and its tasks, those of its milestones with them.
    @Test
    void deletedProjectTakesItsMilestonesAndTasks() throws Exception {
        TestLogin.signIn("administrator");
        long id = call("project", EntityOperation.ADD, null, new JSONObject().put("title", "Retire the fax 93"), null).getJSONObject("project").getLong("id");
        Entity project = Entity.getByName("project");
        NavigationInfo milestones = new NavigationInfo(project, id, project.getFieldByName("milestones"), null);
        long milestone = call("milestone", EntityOperation.ADD, null, new JSONObject().put("title", "Unplug 93"), milestones).getJSONObject("milestone").getLong("id");
        Entity milestoneEntity = Entity.getByName("milestone");
        // A milestone's tasks are reached with a NavigationInfo whose parent is the project's
        // milestones navigation.
        NavigationInfo milestoneTasks = new NavigationInfo(milestoneEntity, milestone, milestoneEntity.getFieldByName("tasks"), milestones);
        // The response keys the new task as "task", not as the entity name project_task.
        long inMilestone = call("project_task", EntityOperation.ADD, null, new JSONObject().put("title", "Pull the cable 93"), milestoneTasks).getJSONObject("task").getLong("id");
        long inProject = call("project_task", EntityOperation.ADD, null, new JSONObject().put("title", "Cancel the line 93"), new NavigationInfo(project, id, project.getFieldByName("tasks"), null)).getJSONObject("task").getLong("id");
        // The task added under the milestone is counted for the project too, so both appear in
        // TaskToProjects.
        assertEquals(2, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskToProjects WHERE PROJECTID = ?", id));

        assertEquals("success", call("project", EntityOperation.DELETE, id, null, null).getJSONObject("response_status").getString("status"));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM MileStoneDetails WHERE PROJECTID = ?", id));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskToProjects WHERE PROJECTID = ?", id));
        // The first id binds to the placeholder while the second is concatenated into the SQL
        // text; both task rows must be gone.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskDetails WHERE TASKID IN (?, " + inProject + ")", inMilestone));
    }

    // A change raised from a deleted project is cancelled in the Close stage, its status and stage both.
    @Test
    void deletedProjectMovesItsChildChangeToTheCloseStage() throws Exception {
        // Created over HTTP before signIn, because TestServer.api takes its user name as an
        // argument.
        long change = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Swap the routers 31")))
                .json().getJSONObject("change").getLong("id");
        TestLogin.signIn("administrator");
        long id = call("project", EntityOperation.ADD, null, new JSONObject().put("title", "Network refresh 31"), null).getJSONObject("project").getLong("id");
        // Links the change to the project as raised by the project, through a direct insert.
        MailServerOnLoopback.update("INSERT INTO ChangeToProjects (CHANGEID, PROJECTID, INITIATED_BY) VALUES (?, ?, 'project')", change, id);
        assertEquals("success", call("project", EntityOperation.DELETE, id, null, null).getJSONObject("response_status").getString("status"));
        JSONObject read = TestServer.api("administrator", "GET", "changes/" + change, null).json().getJSONObject("change");
        // The status name is expected in the spelling "Canceled".
        assertEquals("Canceled", read.getJSONObject("status").getString("name"), read.toString());
        assertEquals("Close", read.getJSONObject("stage").getString("name"), read.toString());
    }

    // A milestone's or task's history row in the project's history carries its MILESTONEID or TASKID, as the readers select and name it by.
    @Test
    void childHistoryRowsCarryTheMilestoneAndTaskIds() throws Exception {
        TestLogin.signIn("administrator");
        long id = call("project", EntityOperation.ADD, null, new JSONObject().put("title", "Label the racks 15"), null).getJSONObject("project").getLong("id");
        Entity project = Entity.getByName("project");
        NavigationInfo milestones = new NavigationInfo(project, id, project.getFieldByName("milestones"), null);
        long milestone = call("milestone", EntityOperation.ADD, null, new JSONObject().put("title", "Print 15"), milestones).getJSONObject("milestone").getLong("id");
        // Update input is wrapped under a "milestone" key, unlike the bare object used for the
        // add.
        call("milestone", EntityOperation.UPDATE, milestone, new JSONObject().put("milestone", new JSONObject().put("title", "Print 15b")), milestones);
        NavigationInfo tasks = new NavigationInfo(project, id, project.getFieldByName("tasks"), null);
        long task = call("project_task", EntityOperation.ADD, null, new JSONObject().put("title", "Buy labels 15"), tasks).getJSONObject("task").getLong("id");
        call("project_task", EntityOperation.UPDATE, task, new JSONObject().put("task", new JSONObject().put("title", "Buy labels 15b")), tasks);
        // The milestone update must leave one history row with operation UPDATE_milestone and the
        // milestone's id.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProjectHistory WHERE OPERATION = 'UPDATE_milestone' AND MILESTONEID = " + milestone + " AND PROJECTID = ?", id));
        // For the task, any history row carrying its TASKID counts, whatever its operation.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProjectHistory WHERE TASKID = " + task + " AND PROJECTID = ?", id));
    }

    @Test
    void templateTaskWithADeletedStatusIsCreatedWithoutIt() throws Exception {
        TestLogin.signIn("administrator");
        // through the persistence layer, so the cached statuses learn of it
        com.adventnet.persistence.DataObject statusDO = com.adventnet.persistence.DataAccess.constructDataObject();
        // Builds a status row marked both pending and deleted.
        com.adventnet.persistence.Row status = new com.adventnet.persistence.Row("StatusDefinition");
        status.set("STATUSID", 92080L);
        status.set("STATUSNAME", "Retired 92");
        status.set("ISPENDING", true);
        status.set("ISDELETED", true);
        statusDO.addRow(status);
        com.adventnet.persistence.DataAccess.add(statusDO);
        // Seeds a template with one task template whose status is the deleted status 92080.
        MailServerOnLoopback.update("INSERT INTO ProjectTemplate (PROJECTTEMPLATEID, TITLE) VALUES (?, 'Printer roll-out')", 92080L);
        MailServerOnLoopback.update("INSERT INTO TaskTemplateDetails (TEMPLATEID, TEMPLATENAME, TITLE, STATUSID) VALUES (?, 'Unbox printers 92', 'Unbox the printers', 92080)", 92080L);
        MailServerOnLoopback.update("INSERT INTO ProjectTaskTemplate (MAPPINGID, PROJECTTEMPLATEID, TEMPLATEID) VALUES (?, 92080, 92080)", 92080L);

        JSONObject input = new JSONObject().put("title", "Roll out printers").put("template", new JSONObject().put("id", 92080));
        long id = call("project", EntityOperation.ADD, null, input, null).getJSONObject("project").getLong("id");
        // The task is still created from the template.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskToProjects WHERE PROJECTID = ?", id));
        // The created task does not keep the deleted status 92080.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskToProjects INNER JOIN TaskDetails ON TaskDetails.TASKID = TaskToProjects.TASKID WHERE TaskDetails.STATUSID = 92080 AND TaskToProjects.PROJECTID = ?", id));
    }
}
