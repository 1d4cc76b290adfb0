/*
 * Reads and writes knowledge-base solutions and the two settings that hide solutions, or their
 * forwarding, from requesters. The settings are stored in global config under the category
 * "SolutionSettings" as "true"/"false" text: setting() reads them, the setters write them, and the
 * JSON methods wrap both directions. A solution is split across a Solution row (title,
 * description, topic) and a SolutionInfo row (creator, times, public flag, status, hits), and add
 * and update write both rows in one DataAccess call. The request-driven methods fill the form or
 * request attributes and return the name of the view to show next.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One shared instance comes from getInstance; the class holds no per-instance state, so every
 * caller sees the same stored settings and rows.
 */
public class SolutionUtil {

    private static Logger logger = Logger.getLogger(SolutionUtil.class.getName());


    private static SolutionUtil instance = null;

    /**
     * Synchronized so that two threads making the first call at the same moment cannot create two
     * instances.
     */
    public static synchronized SolutionUtil getInstance() {
        if (instance == null) {
            instance = new SolutionUtil();
        }
        return instance;
    }

    /**
     * Shorthand for "table.column = value", used by every lookup by id in this class.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * True only when the stored text is "true" in any case; a setting that was never stored (null)
     * or holds any other text counts as false, meaning not hidden.
     */
    private boolean setting(String parameter) throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "SolutionSettings"));
    }

    // Requesters see solutions unless the setting hides them.
    public boolean checkRequesterCanAccessSolution() throws Exception {
        return !setting("HideSolutionToRequester");
    }

    /**
     * Same rule for forwarding: forwarding is allowed unless HideForwardSolutionToRequester is
     * stored as "true".
     */
    public boolean checkRequesterCanAccessForward() throws Exception {
        return !setting("HideForwardSolutionToRequester");
    }

    /**
     * A null argument stores "false", because Boolean.TRUE.equals(null) is false; the stored text
     * is always "true" or "false", which setting() reads back.
     */
    public void setSolutionToRequester(Boolean hide) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HideSolutionToRequester", "SolutionSettings", String.valueOf(Boolean.TRUE.equals(hide)));
    }

    public void setForwardSolutionToRequester(Boolean hide) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HideForwardSolutionToRequester", "SolutionSettings", String.valueOf(Boolean.TRUE.equals(hide)));
    }

    /**
     * The JSON keys give the hide flags directly (true means hidden), the opposite sense of the
     * checkRequesterCan... methods.
     */
    public JSONObject getSolutionSettingsAsJSON() throws Exception {
        return new JSONObject().put("hide_solution_to_requester", setting("HideSolutionToRequester"))
                .put("hide_forward_solution_to_requester", setting("HideForwardSolutionToRequester"));
    }

    public JSONObject saveSolutionSettings(JSONObject settings) throws Exception {
        // optBoolean gives false for a missing or non-boolean key, so a request that leaves a key
        // out makes solutions visible again.
        setSolutionToRequester(Boolean.valueOf(settings.optBoolean("hide_solution_to_requester")));
        setForwardSolutionToRequester(Boolean.valueOf(settings.optBoolean("hide_forward_solution_to_requester")));
        // The answer re-reads the stored values rather than echoing the input, so the caller sees
        // exactly what was saved.
        return getSolutionSettingsAsJSON().put("status", "success");
    }

    // The solution as a form: title, description, topic, public, status.
    public SolutionForm getSolutionDetails(Long solutionId) throws Exception {
        SolutionForm form = new SolutionForm();
        // getFirstRow gives null when no solution has this id; the caller then gets a new form
        // with nothing set, not even the id.
        Row solution = DataAccess.get("Solution", eq("Solution", "SOLUTIONID", solutionId)).getFirstRow("Solution");
        if (solution == null) {
            return form;
        }
        form.setSolutionID(solutionId);
        form.setTitle((String) solution.get("TITLE"));
        form.setDescription((String) solution.get("DESCRIPTION"));
        form.setTopicID((Long) solution.get("TOPICID"));
        Row info = DataAccess.get("SolutionInfo", eq("SolutionInfo", "SOLUTIONID", solutionId)).getFirstRow("SolutionInfo");
        // A solution with no SolutionInfo row, or with ISPUBLIC null, is shown as not public.
        form.setIsPublic(info != null && Boolean.TRUE.equals(info.get("ISPUBLIC")));
        if (info != null && info.hasColumn("APPROVALSTATUSID") && info.get("APPROVALSTATUSID") != null) {
            // The approval status id is carried as text; when the column is absent or null, the
            // form keeps its own default.
            form.setApprovalStatusID(info.get("APPROVALSTATUSID").toString());
        }
        return form;
    }

    private SolutionForm formFromRequest(SDRequestWrapper request) {
        // Starts from a form another step may already have put on the request, otherwise a new
        // one; a parameter that is present then overwrites the matching field.
        SolutionForm form = request.getAttribute("SolutionForm") instanceof SolutionForm ? (SolutionForm) request.getAttribute("SolutionForm") : new SolutionForm();
        if (request.getParameter("title") != null) {
            form.setTitle(request.getParameter("title"));
        }
        if (request.getParameter("description") != null) {
            form.setDescription(request.getParameter("description"));
        }
        // topicID and SOLUTIONID count only when they are all digits, so "12a" or "-3" leaves the
        // form's value as it is; a digit string beyond Long's range makes Long.valueOf throw
        // NumberFormatException.
        if (request.getParameter("topicID") != null && request.getParameter("topicID").matches("\\d+")) {
            form.setTopicID(Long.valueOf(request.getParameter("topicID")));
        }
        // Unlike the other fields, this is always overwritten: "true" or "on" (a checked box), in
        // any case, gives true, and an absent parameter gives false.
        form.setIsPublic("true".equalsIgnoreCase(request.getParameter("isPublic")) || "on".equalsIgnoreCase(request.getParameter("isPublic")));
        if (request.getParameter("SOLUTIONID") != null && request.getParameter("SOLUTIONID").matches("\\d+")) {
            form.setSolutionID(Long.valueOf(request.getParameter("SOLUTIONID")));
        }
        return form;
    }

    // Adds the solution of the form (from the problem's resolution); shows it.
    public String addSolution(SDRequestWrapper request) throws Exception {
        // The role is checked before anything is read or written.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions")) {
            return "AuthError";
        }
        SolutionForm form = formFromRequest(request);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // One timestamp for both the created and last-updated times, so a new solution shows the
        // two as equal.
        long now = System.currentTimeMillis();
        DataObject solutionDO = DataAccess.constructDataObject();
        Row solution = new Row("Solution");
        solution.set("TITLE", form.getTitle());
        solution.set("DESCRIPTION", form.getDescription());
        solution.set("TOPICID", form.getTopicID());
        solutionDO.addRow(solution);
        Row info = new Row("SolutionInfo");
        // SolutionInfo takes the SOLUTIONID the new Solution row holds before the add, so both
        // rows go in through the same DataAccess.add.
        info.set("SOLUTIONID", solution.get("SOLUTIONID"));
        info.set("CREATEDBY", userId);
        info.set("CREATEDTIME", Long.valueOf(now));
        info.set("LASTUPDATEDBY", userId);
        info.set("LASTUPDATEDTIME", Long.valueOf(now));
        info.set("ISPUBLIC", Boolean.valueOf(form.getIsPublic()));
        info.set("NOOFHITS", Long.valueOf(0));
        solutionDO.addRow(info);
        solutionDO = DataAccess.add(solutionDO);
        // The id is read from the DataObject that add returns, i.e. as stored.
        Long solutionId = (Long) solutionDO.getFirstValue("Solution", "SOLUTIONID");
        // The showSolution view finds the new solution through this request attribute.
        request.setAttribute("SOLUTIONID", solutionId);
        ServiceDeskUtil.getInstance().populateSystemLog("Solution", "", "Solution " + solutionId + " added", "", 2, 1);
        return "showSolution";
    }

    // Puts the solution of the request in the form for editing.
    public String editSolution(SDRequestWrapper request) throws Exception {
        String solutionId = request.getParameter("SOLUTIONID");
        // A missing or non-numeric id sends the user to the home page instead of an empty edit
        // form.
        if (solutionId == null || !solutionId.matches("\\d+")) {
            return "showHomePage";
        }
        // formFromRequest picks this form up again from the request attribute when the edit is
        // submitted.
        request.setAttribute("SolutionForm", getSolutionDetails(Long.valueOf(solutionId)));
        return "showAddSolutionForm";
    }

    public String updateSolution(SDRequestWrapper request) throws Exception {
        SolutionForm form = formFromRequest(request);
        // With no id, the update becomes an add, including addSolution's role check.
        if (form.getSolutionID() == null) {
            return addSolution(request);
        }
        DataObject solutionDO = DataAccess.get("Solution", eq("Solution", "SOLUTIONID", form.getSolutionID()));
        // Both tables are merged into one DataObject, so the single DataAccess.update at the end
        // writes both rows.
        solutionDO.merge(DataAccess.get("SolutionInfo", eq("SolutionInfo", "SOLUTIONID", form.getSolutionID())));
        Row solution = solutionDO.getFirstRow("Solution");
        if (solution == null) {
            return "showHomePage";
        }
        // A field the request lacks is written with whatever the form holds, which is null for a
        // new form.
        solution.set("TITLE", form.getTitle());
        solution.set("DESCRIPTION", form.getDescription());
        solution.set("TOPICID", form.getTopicID());
        solutionDO.updateRow(solution);
        Row info = solutionDO.getFirstRow("SolutionInfo");
        // Without a SolutionInfo row, only the Solution row changes, and the public flag and
        // last-updated details are not written.
        if (info != null) {
            info.set("ISPUBLIC", Boolean.valueOf(form.getIsPublic()));
            info.set("LASTUPDATEDBY", ServiceDeskUtil.getInstance().getUserId());
            info.set("LASTUPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
            solutionDO.updateRow(info);
        }
        DataAccess.update(solutionDO);
        return "showSolution";
    }

    // The solutions ("ids") become active or expired (SolutionInfo.STATUS). A solution without
    // its SolutionInfo row (one added over the API) gets the row with the status.
    private JSONObject setStatus(JSONObject input, String status) throws Exception {
        JSONArray ids = input.optJSONArray("ids");
        // A missing "ids" array skips the loop, and the answer is still "success".
        for (int i = 0; ids != null && i < ids.length(); i++) {
            com.adventnet.ds.query.UpdateQueryImpl query = new com.adventnet.ds.query.UpdateQueryImpl("SolutionInfo");
            query.setUpdateColumn("STATUS", status);
            // Each id goes through toString and Long.valueOf, so both numbers and numeric strings
            // work; a non-numeric id throws, and ids before it stay updated.
            query.setCriteria(eq("SolutionInfo", "SOLUTIONID", Long.valueOf(ids.get(i).toString())));
            // update returns the number of rows changed; zero means the solution has no
            // SolutionInfo row yet, so one is added.
            if (DataAccess.update(query) == 0) {
                DataObject infoDO = DataAccess.constructDataObject();
                Row info = new Row("SolutionInfo");
                info.set("SOLUTIONID", Long.valueOf(ids.get(i).toString()));
                info.set("STATUS", status);
                infoDO.addRow(info);
                DataAccess.add(infoDO);
            }
        }
        return new JSONObject().put("status", "success");
    }

    public JSONObject updateSolutionAsActive(JSONObject input) throws Exception {
        return setStatus(input, "ACTIVE");
    }

    public JSONObject updateSolutionAsExpired(JSONObject input) throws Exception {
        return setStatus(input, "EXPIRED");
    }

    // The solution was changed: its last update is now.
    public void updateSolutionStatus(Long solutionId) throws Exception {
        com.adventnet.ds.query.UpdateQueryImpl query = new com.adventnet.ds.query.UpdateQueryImpl("SolutionInfo");
        query.setUpdateColumn("LASTUPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
        // A solution with no SolutionInfo row matches nothing, and nothing changes.
        query.setCriteria(eq("SolutionInfo", "SOLUTIONID", solutionId));
        DataAccess.update(query);
    }
}
