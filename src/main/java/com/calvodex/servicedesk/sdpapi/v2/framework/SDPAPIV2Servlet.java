/*
 * Serves the v2 API. service splits the path into names and ids, picks an operation from the HTTP
 * method and reads the input, then builds an SDPAPIForm. A GET on one request goes to
 * WorkOrderAPIUtil. Any other entity needs an executor, which either lists through getListViewData
 * or runs performOperation on the input from getServerInput. putResponseStatus then adds the
 * status to the result. Failures go through writeResponse, which maps error codes to HTTP
 * statuses.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPAPIServlet;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.task.SDPAPITaskExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The older (v2) API at /api/v2/*: METHOD /api/v2/[{parent}/{id}/]{entity}[/{id}] with input_data
 * (a parameter, or the body) becomes an SDPAPIForm run by the entity's module executor. GET with
 * an id is the operation "GET", without one "GET_ALL"; POST "add", PUT "update", DELETE "delete".
 * A record of the input goes under the module's singular name, e.g. {"task": {"title": ...}}. A
 * request's details (GET requests/{id}, with its "includes") are built by WorkOrderAPIUtil.
 */
public class SDPAPIV2Servlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());

    private static final Map<String, Class<? extends SDPAPIV2ModuleExecutor>> EXECUTORS = Map.of("tasks", SDPAPITaskExecutor.class, "task_newform", SDPAPITaskExecutor.class);

    // The tables of the task list view ShowTaskDetails: a task and its associations.
    private static final List<String> TASK_VIEW_TABLES = Arrays.asList("TaskDetails", "WorkOrderToTaskDetails", "ProblemToTaskDetails", "ChangeToTaskDetails", "ReleaseToTasks", "TaskToProjects", "TaskDescription");

    private MessageUtil messageUtil = MessageUtil.getInstance();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        try {
            List<String> names = new ArrayList<String>();
            List<Long> ids = new ArrayList<Long>();
            // Leading and trailing slashes are stripped and runs of slashes collapse, so
            // "/requests/5//tasks/" gives the tokens requests, 5, tasks.
            String[] tokens = path == null ? new String[0] : path.replaceAll("^/+|/+$", "").split("/+");
            // Tokens pair as name then id, so requests, 5, tasks gives names [requests, tasks] and
            // ids [5, null].
            for (int i = 0; i < tokens.length; i += 2) {
                // An id must be 1 to 18 digits, which always fits a long; "tasks/abc" or a
                // 19-digit id is answered 4007.
                if (i + 1 < tokens.length && !tokens[i + 1].matches("\\d{1,18}")) {
                    writeResponse(response, null, 4007);
                    return;
                }
                names.add(tokens[i]);
                ids.add(i + 1 < tokens.length ? Long.valueOf(tokens[i + 1]) : null);
            }
            int last = names.size() - 1;
            // Only the last name's id decides GET against GET_ALL; for example, GET
            // requests/5/tasks is GET_ALL on the tasks of request 5.
            String operation = getOperation(request.getMethod(), last < 0 ? null : ids.get(last));
            // An empty path gives no names and "/" gives one empty name. Both of these, and
            // methods other than GET, POST, PUT and DELETE, get 4007.
            if (last < 0 || names.get(last).isEmpty() || operation == null) {
                writeResponse(response, null, 4007);
                return;
            }
            JSONObject input;
            try {
                input = SDPAPIServlet.getInputData(request);
            } catch (SDPAPIException e) {
                writeResponse(response, "input_data", 4000);
                return;
            }
            // The grandparent is kept by name only, and any earlier name and id pairs in the path
            // are not passed on.
            SDPAPIForm form = new SDPAPIForm(names.get(last), ids.get(last), last > 0 ? names.get(last - 1) : null, last > 0 ? ids.get(last - 1) : null,
                    last > 1 ? names.get(last - 2) : null, operation, input);
            // Only a GET with an id on requests takes this path. It skips the executor map and
            // answers 400 when the details carry a failed status.
            if ("requests".equals(form.getEntity()) && "GET".equals(operation)) {
                JSONObject details = WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(request, form.getEntityID(), WorkOrderUtil.getInstance().getWorkOrderPersonality(form.getEntityID()), form);
                JSONObject status = details.optJSONObject("response_status");
                SDPAPIUtil.writeResponse(response, details.toString(), "application/json", status != null && "failed".equals(status.optString("status")) ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK);
                return;
            }
            Class<? extends SDPAPIV2ModuleExecutor> executorClass = EXECUTORS.get(form.getEntity());
            // Each call gets a fresh executor instance, built through its SDPAPIForm constructor
            // and bound to this form.
            SDPAPIV2ModuleExecutor executor = executorClass == null ? null : executorClass.getConstructor(SDPAPIForm.class).newInstance(form);
            String submitAction = executor == null ? null : executor.getSubmitAction();
            // Three cases get 4007: an entity with no executor, an executor that gives no action,
            // and an id-requiring action with no id in the URL.
            if (submitAction == null || (form.getEntityID() == null && Arrays.asList(executor.getIDRequiredSubmitAction()).contains(submitAction))) {
                writeResponse(response, null, 4007);
                return;
            }
            // The default fields go in before listing or running, so both the list view and
            // getFormAsJson see them.
            form.getFieldsRequired().addAll(Arrays.asList(executor.getDefaultFields()));
            JSONObject result = new JSONObject();
            String listView = executor.getListDispatchMapping();
            if (listView != null) {
                JSONArray records = getListViewData(executor, form, listView);
                result.put(form.getEntity(), records);
                // row_count counts the records left after scope filtering, not every task the
                // query found.
                if (form.getListInfoRequired()) {
                    result.put("list_info", new JSONObject().put("row_count", records.length()));
                }
            } else {
                // The server-side input becomes the form's next input record; a new form holds
                // none, so this one is index 0.
                form.addEntityInputMap(getServerInput(executor, form, request));
                executor.performOperation();
                for (Map.Entry<String, List<Object>> output : form.getOutputs().entrySet()) {
                    JSONArray records = new JSONArray();
                    for (Object record : output.getValue()) {
                        // Every output record must be an SDPBaseForm, and it is written with only
                        // the required fields.
                        records.put(((SDPBaseForm) record).getFormAsJson(form.getFieldsRequired()));
                    }
                    result.put(output.getKey(), records);
                }
            }
            // The status goes on the same object as the records, and any error message turns the
            // answer into a 400.
            boolean failed = putResponseStatus(result, form);
            SDPAPIUtil.writeResponse(response, result.toString(), "application/json", failed ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK);
        } catch (ServiceDeskException e) {
            StatusMessageForm msgForm = e.getStatusMessageForm();
            // The status form's message takes precedence over the exception's own, and the
            // exception's error code picks the HTTP status.
            writeResponse(response, msgForm != null ? msgForm.getMessage() : e.getMessage(), e.getErrorCode());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "API call failed: " + request.getMethod() + " " + path, e);
            // Any other failure, including an unknown list view, is logged with the method and
            // path and answered 4004, which becomes 500.
            writeResponse(response, e.getMessage(), 4004);
        }
    }

    /**
     * Maps an HTTP method and the last id to an operation name, returning null for methods with no
     * v2 operation.
     */
    private String getOperation(String method, Long id) {
        switch (method) {
            case "GET":
                return id == null ? "GET_ALL" : "GET";
            case "POST":
                return "add";
            case "PUT":
                return "update";
            case "DELETE":
                return "delete";
            default:
                return null;
        }
    }

    /**
     * The record of the input under the module's server names: the parent the URL names (e.g.
     * requests/5 gives request=5) and the URL parameters the module maps, then each field of the
     * record, a referred record or date given by its id or value. A mandatory field missing is
     * refused with 4012.
     */
    private Map getServerInput(SDPAPIV2ModuleExecutor executor, SDPAPIForm form, HttpServletRequest request) throws Exception {
        Map fields = new LinkedHashMap();
        Map requestParams = executor.getRequestParamMapping();
        // A parent name loses one trailing s to get its singular form: requests gives request,
        // changes gives change.
        String parent = form.getParentEntity() == null ? null : form.getParentEntity().replaceAll("s$", "");
        if (parent != null && requestParams.containsKey(parent)) {
            // The parent id goes in only when the module maps that singular parent name.
            fields.put(requestParams.get(parent), form.getParentEntityID());
        }
        // URL parameters are put after the parent, so a parameter mapped to the same server name
        // replaces the parent id.
        for (Object param : requestParams.keySet()) {
            if (request.getParameter((String) param) != null) {
                fields.put(requestParams.get(param), request.getParameter((String) param));
            }
        }
        JSONObject record = form.getAPIInputData().optJSONObject(executor.getSingularModuleName());
        for (Object field : executor.getMandatoryInputFields()) {
            // A field that is absent or set to JSON null counts as missing; with no record under
            // the singular name, the first mandatory field is reported.
            if (record == null || record.isNull((String) field)) {
                ServiceDeskException sde = messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", Collections.singletonList(field));
                sde.setErrorCode(4012);
                throw sde;
            }
        }
        if (record != null) {
            Map types = executor.getFieldTypeMap();
            Map serverNames = executor.getClientToServerParamMappings();
            for (String field : record.keySet()) {
                Object value = record.get(field);
                // A field with no type gives the text "null", so its value passes through
                // unchanged.
                String type = String.valueOf(types.get(field));
                // For referred entities only the object's id is kept, so {"id": 9} becomes 9; a
                // DateTime object keeps only its value.
                if (value instanceof JSONObject && (type.startsWith("ReferEntity_") || type.startsWith("Entity_"))) {
                    value = ((JSONObject) value).opt("id");
                } else if (value instanceof JSONObject && "DateTime".equals(type)) {
                    value = ((JSONObject) value).opt("value");
                }
                // Numbers other than Double become Long when they have no fraction and double
                // otherwise: Integer 7 gives 7L, and a BigDecimal 2.50 gives 2.5.
                if (value instanceof Number && !(value instanceof Double)) {
                    value = ((Number) value).doubleValue() % 1 == 0 ? (Object) ((Number) value).longValue() : (Object) ((Number) value).doubleValue();
                }
                // Record fields are put last, replacing any parent or URL value under the same
                // server name; unmapped fields keep the client's name.
                fields.put(serverNames.containsKey(field) ? serverNames.get(field) : field, value);
            }
        }
        return fields;
    }

    /**
     * The records of the list view: for ShowTaskDetails the tasks (of the parent the URL names)
     * that the user may see, each with the fields asked that the view gives.
     */
    private JSONArray getListViewData(SDPAPIV2ModuleExecutor executor, SDPAPIForm form, String listView) throws Exception {
        JSONArray viewData = new JSONArray();
        JSONArray records = new JSONArray();
        ArrayList<Long> idList = new ArrayList<Long>();
        // Only ShowTaskDetails is served; any other view throws, and service answers it with 4004.
        if (!"ShowTaskDetails".equals(listView)) {
            throw new IllegalArgumentException("No list view " + listView);
        }
        SelectQueryImpl query = TaskUtils.getInstance().getTaskSelectQuery();
        if (form.getParentEntity() != null) {
            // The singular parent name picks the association table (element 0) and its column
            // (element 1), which filter tasks by the parent id.
            String[] association = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(form.getParentEntity().replaceAll("s$", ""));
            query.setCriteria(new Criteria(Column.getColumn(association[0], association[1]), form.getParentEntityID(), QueryConstants.EQUAL));
        }
        query.addSortColumn(new SortColumn("TaskDetails", "TASKID", true));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        Map columns = executor.getListClientToServerParamMappings();
        Iterator tasks = dob.getRows("TaskDetails");
        while (tasks.hasNext()) {
            // Each task is cut into its own DataObject holding its rows in the view tables, so the
            // scope check and the column lookup see only that task.
            DataObject taskDO = dob.getDataObject(TASK_VIEW_TABLES, (Row) tasks.next());
            // A task whose DataObject comes back empty from the scope check is left out of both
            // arrays and idList.
            if (TaskScopeUtils.getInstance().applyTaskDetailsScopeCriteria(taskDO).isEmpty()) {
                continue;
            }
            JSONObject view = new JSONObject();
            JSONObject record = new JSONObject();
            for (String field : form.getFieldsRequired()) {
                String column = (String) columns.get(field);
                // A requested field that has no list column is left out of both the view and the
                // record.
                if (column != null) {
                    Object value = getColumnValue(taskDO, column);
                    // An effort part not set is 0 in the view, as the v2 task form holds it (TaskDetailsForm)
                    view.put(field, value == null && column.startsWith("ESTIMATEDEFFORT") ? 0L : value == null ? JSONObject.NULL : value);
                    record.put(field, value == null ? JSONObject.NULL : value);
                }
            }
            viewData.put(view);
            records.put(record);
            // idList, viewData and records stay aligned by index for setManipulatedColumnValue.
            idList.add((Long) taskDO.getFirstValue("TaskDetails", "TASKID"));
        }
        // The records are returned only after the executor has filled the fields the view lacks.
        executor.setManipulatedColumnValue(viewData, records, idList);
        return records;
    }

    private Object getColumnValue(DataObject taskDO, String column) throws Exception {
        // The first table in TASK_VIEW_TABLES order that has the column wins, so TaskDetails is
        // preferred; a null value there is returned without looking further.
        for (String table : TASK_VIEW_TABLES) {
            Row row = taskDO.containsTable(table) ? taskDO.getFirstRow(table) : null;
            if (row != null && row.hasColumn(column)) {
                return row.get(column);
            }
        }
        return null;
    }

    /** The status of the call from the form's operation status; true when a message is an error. */
    private boolean putResponseStatus(JSONObject result, SDPAPIForm form) {
        boolean failed = false;
        JSONArray messages = new JSONArray();
        for (Map.Entry<String, Object> status : form.getOperationStatus().entrySet()) {
            Object value = status.getValue();
            // A status may be one message or a list of them; each must be a StatusMessageForm, and
            // a null status adds nothing.
            List statusList = value instanceof List ? (List) value : value == null ? Collections.emptyList() : Collections.singletonList(value);
            for (Object msg : statusList) {
                StatusMessageForm msgForm = (StatusMessageForm) msg;
                JSONObject message = new JSONObject().put("type", msgForm.getMessageType()).put("message", msgForm.getMessage());
                // Key "0" stands for the whole operation, so its messages carry no id.
                if (!"0".equals(status.getKey())) {
                    message.put("id", status.getKey());
                }
                messages.put(message);
                failed = failed || "error".equals(msgForm.getMessageType());
            }
        }
        result.put("response_status", new JSONObject().put("status", failed ? "failed" : "success").put("messages", messages));
        return failed;
    }

    private void writeResponse(HttpServletResponse response, String message, int errorCode) throws IOException {
        // A null message is written as JSON null, so the messages entry keeps its message key.
        JSONObject status = new JSONObject().put("status", "failed").put("status_code", errorCode)
                .put("messages", new JSONArray().put(new JSONObject().put("type", "error").put("message", message == null ? JSONObject.NULL : message)));
        // Code 4002 gives 403, 4007 gives 404 and 4004 gives 500; every other code, such as 4000
        // or 4012, gives 400.
        int httpStatus = errorCode == 4002 ? HttpServletResponse.SC_FORBIDDEN : errorCode == 4007 ? HttpServletResponse.SC_NOT_FOUND
                : errorCode == 4004 ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST;
        SDPAPIUtil.writeResponse(response, new JSONObject().put("response_status", status).toString(), "application/json", httpStatus);
    }
}
