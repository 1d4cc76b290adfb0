/*
 * Reads request life cycles from the database and answers status questions for request forms and
 * workflows. Each template lookup goes through getLifeCycleInstanceDataForTemplate, which finds
 * the enabled life cycle mapped to the template and hands its row to the private builder. The
 * builder loads every transition of that life cycle, with its mandatory and optional field lists,
 * into a LifeCycleInstanceData. Start nodes, next valid nodes, all node ids and the form's
 * mandatory flags are then read from that data. Every call runs its own queries, and nothing is
 * cached between calls.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request life cycles: the enabled life cycle a request template uses (Lifecycle_Template_Map)
 * with its transitions (Transition via Lifecycle_Transition_Map, mandatory fields in
 * Transition_Mandatefields). A template without one has no life cycle, and the lookups return
 * null so callers leave statuses unrestricted.
 */
public class RequestLifeCycleUtil {

    private static Logger logger = Logger.getLogger(RequestLifeCycleUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static RequestLifeCycleUtil requestLifeCycleUtil = null;

    private RequestLifeCycleUtil() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The class keeps no
     * per-request state, so one instance serves every caller.
     */
    public static synchronized RequestLifeCycleUtil getInstance() {
        if (requestLifeCycleUtil == null) {
            requestLifeCycleUtil = new RequestLifeCycleUtil();
        }
        return requestLifeCycleUtil;
    }

    /**
     * Whether any request template uses an enabled life cycle.
     */
    public boolean isRLCConfigured() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle_Template_Map"));
        query.addJoin(new Join("Lifecycle_Template_Map", "Lifecycle", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, 2));
        query.addSelectColumn(Column.getColumn("Lifecycle_Template_Map", "*"));
        // The criterion compares Lifecycle.ISENABLED with true, so mappings to disabled life
        // cycles are not counted; any one remaining mapping row makes the answer true.
        query.setCriteria(new Criteria(Column.getColumn("Lifecycle", "ISENABLED"), Boolean.TRUE, 0));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        // With no matching row, the result has no Lifecycle_Template_Map table, which reads as not
        // configured.
        return dataObject != null && dataObject.containsTable("Lifecycle_Template_Map");
    }

    public LifeCycleInstanceData getLifeCycleInstanceData(WorkOrder woBean) throws Exception {
        // A null work order and a work order with a null template id both give null, the same as a
        // template with no life cycle.
        return woBean == null ? null : getLifeCycleInstanceDataForTemplate(woBean.getTemplateID());
    }

    public LifeCycleInstanceData getLifeCycleInstanceDataForTemplate(Long templateID) throws Exception {
        if (templateID == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle_Template_Map"));
        query.addJoin(new Join("Lifecycle_Template_Map", "Lifecycle", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, 2));
        query.addSelectColumn(Column.getColumn("Lifecycle", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Lifecycle_Template_Map", "TEMPLATEID"), templateID, 0)
                .and(new Criteria(Column.getColumn("Lifecycle", "ISENABLED"), Boolean.TRUE, 0)));
        DataObject lifeCycleDO = DataAccessUtil.getInstance().get(query);
        // When several enabled life cycles map to one template, getFirstRow takes whichever row
        // the result lists first.
        if (lifeCycleDO == null || !lifeCycleDO.containsTable("Lifecycle")) {
            return null;
        }
        return getLifeCycleInstanceData(lifeCycleDO.getFirstRow("Lifecycle"));
    }

    /**
     * The life cycle of the id, enabled or not, with its transitions; null when there is none.
     */
    public LifeCycleInstanceData getLifeCycleInstanceDataForLifeCycle(Long lifeCycleID) throws Exception {
        // Unlike the template lookup, no ISENABLED criterion is applied here, so a disabled life
        // cycle is still returned with its transitions.
        DataObject lifeCycleDO = DataAccessUtil.getInstance().get("Lifecycle", new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleID, 0));
        return lifeCycleDO == null || !lifeCycleDO.containsTable("Lifecycle") ? null : getLifeCycleInstanceData(lifeCycleDO.getFirstRow("Lifecycle"));
    }

    /**
     * Builds the bean from the life cycle row, then queries that life cycle's transitions through
     * Lifecycle_Transition_Map. Transition_Mandatefields is joined into the same query, so the
     * field lists arrive in the same result.
     */
    private LifeCycleInstanceData getLifeCycleInstanceData(Row lifeCycleRow) throws Exception {
        LifeCycleInstanceData data = new LifeCycleInstanceData(new LifeCycleInstanceData.LifeCycleBean(lifeCycleRow.getLong("LIFECYCLEID"), (String) lifeCycleRow.get("NAME")));

        SelectQuery transitionQuery = new SelectQueryImpl(Table.getTable("Lifecycle_Transition_Map"));
        transitionQuery.addJoin(new Join("Lifecycle_Transition_Map", "Transition", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 2));
        transitionQuery.addJoin(new Join("Transition", "Transition_Mandatefields", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1));
        transitionQuery.addSelectColumn(Column.getColumn("Transition", "*"));
        transitionQuery.addSelectColumn(Column.getColumn("Transition_Mandatefields", "*"));
        transitionQuery.setCriteria(new Criteria(Column.getColumn("Lifecycle_Transition_Map", "LIFECYCLEID"), data.getLifeCycleBean().getLifeCycleID(), 0));
        DataObject transitionDO = DataAccessUtil.getInstance().get(transitionQuery);
        if (transitionDO != null && transitionDO.containsTable("Transition")) {
            Iterator rows = transitionDO.getRows("Transition");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long transitionID = row.getLong("TRANSITIONID");
                TransitionBean transition = new TransitionBean();
                transition.put("id", transitionID);
                // A missing name or source status is stored as JSONObject.NULL so that the key is
                // still present. A null SOURCE_STATUSID therefore gives a source node whose
                // entity_id is JSONObject.NULL.
                transition.put("name", row.get("NAME") == null ? JSONObject.NULL : row.get("NAME"));
                transition.put("source_node", new JSONObject().put("entity_id", row.get("SOURCE_STATUSID") == null ? JSONObject.NULL : row.get("SOURCE_STATUSID")));
                transition.put("target_node", new JSONObject().put("entity_id", row.get("TARGET_STATUSID")));
                // Both lists start empty, so a transition without a Transition_Mandatefields row
                // still gets a during object holding two empty arrays.
                JSONObject during = new JSONObject();
                during.put("mandatory_fields", new JSONArray());
                during.put("optional_fields", new JSONArray());
                if (transitionDO.containsTable("Transition_Mandatefields")) {
                    // Picks this transition's field row out of the joined result by TRANSITIONID;
                    // only one such row per transition is read.
                    Row fieldsRow = transitionDO.getRow("Transition_Mandatefields", new Criteria(Column.getColumn("Transition_Mandatefields", "TRANSITIONID"), transitionID, 0));
                    if (fieldsRow != null) {
                        during.put("mandatory_fields", toArray((String) fieldsRow.get("MANDATORY_FIELDS")));
                        during.put("optional_fields", toArray((String) fieldsRow.get("OPTIONAL_FIELDS")));
                    }
                }
                transition.put("during", during);
                data.addTransition(transition);
            }
        }
        return data;
    }

    /**
     * Accepts either JSON array text or a comma-separated list. Text starting with [ is parsed as
     * JSON. Any other text is trimmed and split, so " a, ,b " gives a and b, with the blank entry
     * dropped. Null or blank text gives an empty array.
     */
    private static JSONArray toArray(String fields) {
        JSONArray arr = new JSONArray();
        if (fields == null || fields.trim().isEmpty()) {
            return arr;
        }
        String trimmed = fields.trim();
        if (trimmed.startsWith("[")) {
            return new JSONArray(trimmed);
        }
        for (String field : trimmed.split(",")) {
            if (!field.trim().isEmpty()) {
                arr.put(field.trim());
            }
        }
        return arr;
    }

    /**
     * The statuses a new request of the template may start in; null without a life cycle.
     */
    public ArrayList getStartNodes(Long templateID) throws Exception {
        LifeCycleInstanceData data = getLifeCycleInstanceDataForTemplate(templateID);
        // Null is passed through so callers can tell "no life cycle" apart from an empty list of
        // start nodes.
        return data == null ? null : data.getStartNodes();
    }

    /**
     * The statuses a request may move to from its status (with that status itself when asked);
     * null without a life cycle.
     */
    public ArrayList getNextValidNodes(Long templateID, Long statusID, WorkOrder woBean, boolean includeCurrentNode) throws Exception {
        LifeCycleInstanceData data = getLifeCycleInstanceDataForTemplate(templateID);
        if (data == null) {
            return null;
        }
        // The list is built in order: the current status first when asked for, then the target of
        // each transition leaving that status, with duplicates skipped. Example: status 5 with
        // includeCurrentNode and transitions to 5, 7 and 7 gives [5, 7].
        ArrayList<Long> nodes = new ArrayList<>();
        if (includeCurrentNode && statusID != null) {
            nodes.add(statusID);
        }
        for (TransitionBean transition : data.getOutgoingTransitions(statusID)) {
            if (!nodes.contains(transition.getTargetNodeEntityID())) {
                nodes.add(transition.getTargetNodeEntityID());
            }
        }
        return nodes;
    }

    public ArrayList<Long> getAllNodeEntityIds(Long templateID) throws Exception {
        LifeCycleInstanceData data = getLifeCycleInstanceDataForTemplate(templateID);
        // Null again means the template has no enabled life cycle.
        return data == null ? null : data.getAllNodeEntityIds();
    }

    /**
     * Marks mandatory, on a new request's form, the fields the start transition into the status
     * needs.
     */
    public void setMandatoryInFDForNewRequest(Long templateID, Long statusID, List fieldDetails) throws Exception {
        LifeCycleInstanceData data = getLifeCycleInstanceDataForTemplate(templateID);
        if (data == null || fieldDetails == null) {
            return;
        }
        // The transition is looked up with a null source, which is the shape the builder gives
        // rows that have no SOURCE_STATUSID.
        TransitionBean transition = data.getTransition(null, statusID);
        if (transition == null || transition.getDuringMandatoryFields() == null) {
            return;
        }
        JSONArray mandatoryFields = transition.getDuringMandatoryFields();
        // Flags are only ever set to true, never cleared, so fields that are already mandatory
        // stay mandatory.
        for (Object detail : fieldDetails) {
            FieldDetail fieldDetail = (FieldDetail) detail;
            for (int i = 0; i < mandatoryFields.length(); i++) {
                // A leading udf_fields. prefix is dropped and names are compared ignoring case, so
                // udf_fields.udf_char1 marks the field named UDF_CHAR1.
                String fieldName = mandatoryFields.getString(i).replaceFirst("^udf_fields\\.", "");
                if (fieldName.equalsIgnoreCase(fieldDetail.getName())) {
                    fieldDetail.setMandatory(true);
                }
            }
        }
    }
}
