/*
 * Reads and edits change workflow definitions, the statuses of their stages, and the roles allowed
 * to set each status. getWorkflows turns ChangeWorkflowDefinition rows into an ordered id-to-name
 * map, which the public readers wrap in a ReadOnlyMap. Status writes share two helpers:
 * setStatusColumns copies caller keys onto a Change_StatusDefinition row, and saveStatusRoles
 * replaces that status's Change_StatusToRoles rows. addStatus must store the status row first,
 * because the role rows need its generated WFSTATUSID, and deleteStatus removes role rows before
 * the status row. Callers reach the methods only through the lazily created instance.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

/**
 * Change workflows (ChangeWorkflowDefinition: name, default and emergency flags, active) and the
 * statuses of the stages with the roles allowed to set them (Change_StatusToRoles).
 */
public class ChangeWFConfigUtil
{
    private static Logger logger = Logger.getLogger(ChangeWFConfigUtil.class.getName());
    private static ChangeWFConfigUtil instance = null;

    private ChangeWFConfigUtil()
    {
    }

    public static synchronized ChangeWFConfigUtil getInstance()
    {
        if (instance == null) {
            instance = new ChangeWFConfigUtil();
        }
        return instance;
    }

    /**
     * Builds a column-equals-value criterion, used for most lookups here.
     */
    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * A null criteria, as getAllWorkflows passes, reads every workflow. Insertion order follows
     * the rows the store returns.
     */
    private LinkedHashMap<Long, String> getWorkflows(Criteria criteria) throws Exception
    {
        LinkedHashMap<Long, String> workflows = new LinkedHashMap<Long, String>();
        Iterator rows = DataAccessUtil.getInstance().get("ChangeWorkflowDefinition", criteria).getRows("ChangeWorkflowDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            workflows.put((Long) row.get("WFID"), (String) row.get("NAME"));
        }
        return workflows;
    }

    public ReadOnlyMap<Long, String> getAllWorkflows() throws Exception
    {
        return new ReadOnlyMap<Long, String>(getWorkflows(null));
    }

    // Active workflows, plus the given one.
    public ReadOnlyMap<Long, String> getActiveWorkflows(Long wfId) throws Exception
    {
        Criteria criteria = eq("ChangeWorkflowDefinition", "ISACTIVE", Boolean.TRUE);
        if (wfId != null) {
            // The OR keeps a workflow with the given id in the result even if it is inactive.
            criteria = criteria.or(eq("ChangeWorkflowDefinition", "WFID", wfId));
        }
        return new ReadOnlyMap<Long, String>(getWorkflows(criteria));
    }

    // Workflow id to all its columns.
    public HashMap<Long, HashMap> getWorkflowsFullInfo() throws Exception
    {
        // The declared type is HashMap, but a LinkedHashMap is built so the workflows keep the row
        // order.
        HashMap<Long, HashMap> info = new LinkedHashMap<Long, HashMap>();
        Iterator rows = DataAccessUtil.getInstance().get("ChangeWorkflowDefinition", (Criteria) null).getRows("ChangeWorkflowDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap columns = new HashMap();
            // Every column of the row is copied under its column name, and values keep their
            // stored types.
            for (Object column : row.getColumns()) {
                columns.put(column, row.get((String) column));
            }
            info.put((Long) row.get("WFID"), columns);
        }
        return info;
    }

    public String getWorkflowName(String wfId) throws Exception
    {
        // The text "null" is treated like a missing id. Any other non-numeric text makes
        // Long.valueOf below throw NumberFormatException.
        if (wfId == null || "".equals(wfId) || "null".equals(wfId)) {
            return null;
        }
        return (String) DBUtilities.getInstance().getResultObject("ChangeWorkflowDefinition", eq("ChangeWorkflowDefinition", "WFID", Long.valueOf(wfId)), "NAME");
    }

    public Long getDefaultWFID() throws Exception
    {
        return (Long) DBUtilities.getInstance().getResultObject("ChangeWorkflowDefinition", eq("ChangeWorkflowDefinition", "ISDEFAULT", Boolean.TRUE), "WFID");
    }

    public String getDefaultWFName() throws Exception
    {
        return (String) DBUtilities.getInstance().getResultObject("ChangeWorkflowDefinition", eq("ChangeWorkflowDefinition", "ISDEFAULT", Boolean.TRUE), "NAME");
    }

    // The workflow with that name, or the default one.
    public Long getDefaultWorkFlowID(String wfName) throws Exception
    {
        // A null name, or one that matches no workflow, falls back to the default workflow. For
        // example, the name "Minor" with no matching row returns getDefaultWFID().
        Object wfId = wfName == null ? null : DBUtilities.getInstance().getResultObject("ChangeWorkflowDefinition", new Criteria(Column.getColumn("ChangeWorkflowDefinition", "NAME"), wfName, QueryConstants.EQUAL, false), "WFID");
        return wfId == null ? getDefaultWFID() : (Long) wfId;
    }

    public Boolean isEmergencyWorkflow(Long wfId) throws Exception
    {
        // This is false when no workflow matches the id or when ISEMERGENCY is null or false.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("ChangeWorkflowDefinition", eq("ChangeWorkflowDefinition", "WFID", wfId), "ISEMERGENCY"));
    }

    // Roles allowed to set the status in the workflow ("ALL" for every workflow).
    public DataObject getRolesAssociatedWithStatus(long wfId, String statusId) throws Exception
    {
        // statusId must be numeric text, or Long.valueOf throws NumberFormatException. The result
        // is the raw DataObject of matching role rows, which may be empty.
        Criteria criteria = eq("Change_StatusToRoles", "WFSTATUSID", Long.valueOf(statusId));
        criteria = criteria.and(eq("Change_StatusToRoles", "WFID", wfId));
        return DataAccessUtil.getInstance().get("Change_StatusToRoles", criteria);
    }

    // The status's columns; with includeRoles, "ROLES" holds the role ids allowed to set it.
    public HashMap getStatusDetailsAsMap(String statusId, boolean includeRoles) throws Exception
    {
        HashMap details = new HashMap();
        DataObject statusDO = DataAccessUtil.getInstance().get("Change_StatusDefinition", eq("Change_StatusDefinition", "WFSTATUSID", Long.valueOf(statusId)));
        // An unknown status gives an empty map rather than null, and no role lookup is made.
        if (statusDO.isEmpty()) {
            return details;
        }
        Row row = statusDO.getFirstRow("Change_StatusDefinition");
        for (Object column : row.getColumns()) {
            details.put(column, row.get((String) column));
        }
        if (includeRoles) {
            ArrayList roles = new ArrayList();
            // Only WFSTATUSID filters this query, so role rows carrying any WFID are collected.
            Iterator roleRows = DataAccessUtil.getInstance().get("Change_StatusToRoles", eq("Change_StatusToRoles", "WFSTATUSID", Long.valueOf(statusId))).getRows("Change_StatusToRoles");
            while (roleRows.hasNext()) {
                roles.add(((Row) roleRows.next()).get("ROLEID"));
            }
            details.put("ROLES", roles);
        }
        return details;
    }

    /**
     * Map keys are upper-cased and copied only when they name a column of the row, so keys like
     * "ROLES" are ignored. WFSTATUSID is never overwritten, which keeps the generated or existing
     * id. WFSTAGEID is parsed from text, so "5" becomes 5L.
     */
    private void setStatusColumns(Row row, HashMap statusMap)
    {
        for (Object key : statusMap.keySet()) {
            String column = String.valueOf(key).toUpperCase();
            if (row.getColumns().contains(column) && !"WFSTATUSID".equals(column)) {
                Object value = statusMap.get(key);
                row.set(column, "WFSTAGEID".equals(column) && value != null ? Long.valueOf(value.toString()) : value);
            }
        }
    }

    /**
     * With no ROLES key the existing role rows stay untouched, but a present, empty ROLES removes
     * them all. ROLES may be a String[] or comma-separated text: for example, "3, 7," gives roles
     * 3 and 7, and blank pieces are skipped.
     */
    private void saveStatusRoles(Long statusId, HashMap statusMap) throws Exception
    {
        Object roles = statusMap.get("ROLES");
        if (roles == null) {
            return;
        }
        // Deleting before inserting makes the saved roles replace the old set instead of adding to
        // it.
        DataAccessUtil.getInstance().delete(eq("Change_StatusToRoles", "WFSTATUSID", statusId));
        String[] roleIds = roles instanceof String[] ? (String[]) roles : roles.toString().split(",");
        DataObject rolesDO = DataAccessUtil.getInstance().constructDataObject();
        for (String roleId : roleIds) {
            if (!"".equals(roleId.trim())) {
                Row row = new Row("Change_StatusToRoles");
                row.set("WFSTATUSID", statusId);
                row.set("ROLEID", Long.valueOf(roleId.trim()));
                // WFID is taken from the status map and parsed from its text, and stays null when
                // the map has none.
                row.set("WFID", statusMap.get("WFID") == null ? null : Long.valueOf(statusMap.get("WFID").toString()));
                rolesDO.addRow(row);
            }
        }
        // When every piece was blank, nothing is added, so the status ends with no role rows.
        if (!rolesDO.isEmpty()) {
            DataAccessUtil.getInstance().add(rolesDO);
        }
    }

    // Adds a status to a stage (NAME, STATUSDISPLAYNAME, WFSTAGEID, ...; ROLES); its details.
    public HashMap addStatus(HashMap statusMap) throws Exception
    {
        Row row = new Row("Change_StatusDefinition");
        setStatusColumns(row, statusMap);
        // A new status always starts as not deleted, whatever the map says.
        row.set("ISDELETED", Boolean.FALSE);
        DataObject statusDO = DataAccessUtil.getInstance().constructDataObject();
        statusDO.addRow(row);
        // The DataObject returned by add carries the generated WFSTATUSID, which is read next and
        // needed by the role rows.
        statusDO = DataAccessUtil.getInstance().add(statusDO);
        Long statusId = (Long) statusDO.getFirstValue("Change_StatusDefinition", "WFSTATUSID");
        saveStatusRoles(statusId, statusMap);
        // Reading the status again returns its stored columns plus the saved ROLES, not the
        // caller's input.
        return getStatusDetailsAsMap(String.valueOf(statusId), true);
    }

    // Saves a status edited in the status admin (statusid, statusname, actionname, description,
    // isdeleted); the result tells updateStatus, isprominent (an approve/reject status), isdeleted.
    public HashMap updateStatus(HashMap statusMap) throws Exception
    {
        HashMap result = new HashMap();
        // A missing "statusid" becomes the text "null", so Long.valueOf throws
        // NumberFormatException.
        Long statusId = Long.valueOf(String.valueOf(statusMap.get("statusid")));
        DataObject statusDO = DataAccessUtil.getInstance().get("Change_StatusDefinition", eq("Change_StatusDefinition", "WFSTATUSID", statusId));
        if (statusDO.isEmpty()) {
            result.put("updateStatus", Boolean.FALSE);
            return result;
        }
        Row row = statusDO.getFirstRow("Change_StatusDefinition");
        row.set("STATUSDISPLAYNAME", statusMap.get("statusname"));
        row.set("ACTIONNAME", statusMap.get("actionname"));
        row.set("DESCRIPTION", statusMap.get("description"));
        // Only a Boolean TRUE marks the status deleted. The string "true", or a missing key,
        // stores false.
        row.set("ISDELETED", Boolean.TRUE.equals(statusMap.get("isdeleted")));
        statusDO.updateRow(row);
        DataAccessUtil.getInstance().update(statusDO);
        result.put("updateStatus", Boolean.TRUE);
        // isprominent reports whether the stored row has an ACTIONSTATUS value.
        result.put("isprominent", row.get("ACTIONSTATUS") != null);
        result.put("isdeleted", row.get("ISDELETED"));
        return result;
    }

    // A status in use by a change is only marked deleted; "deleted" or "marked_deleted".
    public String deleteStatus(long statusId) throws Exception
    {
        // If any change references the status, it cannot be removed and is only flagged ISDELETED
        // below.
        DataObject changesDO = DataAccessUtil.getInstance().get("ChangeDetails", eq("ChangeDetails", "WFSTATUSID", statusId));
        if (changesDO.isEmpty()) {
            // Role rows are removed before the status row they point to.
            DataAccessUtil.getInstance().delete(eq("Change_StatusToRoles", "WFSTATUSID", statusId));
            DataAccessUtil.getInstance().delete(eq("Change_StatusDefinition", "WFSTATUSID", statusId));
            return "deleted";
        }
        DataObject statusDO = DataAccessUtil.getInstance().get("Change_StatusDefinition", eq("Change_StatusDefinition", "WFSTATUSID", statusId));
        Row row = statusDO.getFirstRow("Change_StatusDefinition");
        row.set("ISDELETED", Boolean.TRUE);
        statusDO.updateRow(row);
        DataAccessUtil.getInstance().update(statusDO);
        return "marked_deleted";
    }
}
