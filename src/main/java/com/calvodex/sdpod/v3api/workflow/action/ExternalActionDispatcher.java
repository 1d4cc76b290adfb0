/*
 * Runs one external workflow action and turns its answer into an action result plus any follow-up
 * operations on the record. ExternalActionDetail.fire builds executor data through
 * WorkFlowRuleUtil and reflectively creates the configured dispatcher class, which reads the
 * detail back from the executor data. fireAction picks the class, script, webhook or custom
 * function path by action type, sets the message and failure flag on actionResult, then passes the
 * answer to handleReturnOperations. Each return operation is resolved first by the module hook,
 * then by the name-to-class map held on the detail, and unregistered names are refused.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the workflow actions that run code outside the rule: a Java class (ActionInterface),
 * a script (a command run with the record's JSON in a file), a custom function (run by
 * CustomFunctionUtil) or a webhook. The result JSON ({"result": "success"|"failure", "message":
 * ..., "operation": [...]}) may ask for return operations on the record, e.g.
 * {"OPERATION_NAME": "UPDATE", "INPUT_DATA": {...}} (or OPERATIONNAME, INPUT_DATA as a one-item list); each is run by the dispatcher registered for
 * its name.
 */
public class ExternalActionDispatcher extends ActionDispatcher {

    private static Logger logger = Logger.getLogger(ExternalActionDispatcher.class.getName());

    /**
     * Upper bound on how long runScript waits for the process; past it the process is killed and a
     * failure result is returned.
     */
    private static final long SCRIPT_TIMEOUT_SECONDS = 120;

    /**
     * What an external action runs and which return operations it may use.
     */
    public static class ExternalActionDetail extends ActionDetail {
        /**
         * One field serves three paths: it holds the script command, the Java class name or the
         * webhook URL or JSON, whichever setter ran last; the custom function path reads
         * customFunctionID instead.
         */
        private String executor;
        private Long customFunctionID;
        /**
         * Keys are stored upper-cased here and looked up upper-cased in handleReturnOperations, so
         * "update" and "UPDATE" match the same entry.
         */
        private Map<String, String> returnOperationDetails = new LinkedHashMap<>();

        public ExternalActionDetail(String baseEntityName, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
            super(baseEntityName, actionType, actionDispatcherClass);
        }

        public ExternalActionDetail setScriptActionDetail(Long actionID, String actionName, String actionSource, String script) {
            setActionInfo(actionID, actionName, actionSource);
            this.executor = script;
            return this;
        }

        public ExternalActionDetail setJavaClassActionDetail(Long actionID, String actionName, String actionSource, String className) {
            setActionInfo(actionID, actionName, actionSource);
            this.executor = className;
            return this;
        }

        /**
         * Does not clear executor, so a detail reused across setters keeps the last executor
         * value.
         */
        public ExternalActionDetail setCustomFunctionActionDetail(Long actionID, String actionName, String actionSource, Long customFunctionID) {
            setActionInfo(actionID, actionName, actionSource);
            this.customFunctionID = customFunctionID;
            return this;
        }

        public ExternalActionDetail setWebhookActionDetail(Long actionID, String actionName, String actionSource, String webhook) {
            setActionInfo(actionID, actionName, actionSource);
            this.executor = webhook;
            return this;
        }

        public String getExecutor() {
            return executor;
        }

        public Long getCustomFunctionID() {
            return customFunctionID;
        }

        /**
         * Registering the same name twice, in any letter case, replaces the earlier dispatcher
         * class.
         */
        public ExternalActionDetail addReturnOperationDetail(String operationName, String dispatcherClassName) {
            returnOperationDetails.put(operationName.toUpperCase(), dispatcherClassName);
            return this;
        }

        public Map<String, String> getReturnOperationDetails() {
            return returnOperationDetails;
        }

        /**
         * The dispatcher class must have a public constructor taking (WorkFlowExecutionIO,
         * ExternalActionExecutorData); the matching constructor below reads the detail from the
         * "ACTION_DETAIL" additional prop, so the executor data must carry it there.
         */
        @Override
        public void fire(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
            WorkFlowRuleUtil ruleUtil = WorkFlowRuleUtil.getInstance(getBaseEntityName()).get();
            ExternalActionExecutorData executorData = ruleUtil.getExecutorData(Optional.of(workFlowExecutionIO), workFlowExecutionIO.bindings, this, new HashMap());
            ActionDispatcher dispatcher = (ActionDispatcher) getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ExternalActionExecutorData.class).newInstance(workFlowExecutionIO, executorData);
            dispatcher.fire(workFlowExecutionIO.bindings);
        }
    }

    /**
     * The same object as the inherited actionDetail, cast once so the external getters can be used
     * without casting.
     */
    protected ExternalActionDetail externalActionDetail;

    /**
     * Null when built through the ActionDetail constructor; fireAction then creates it on first
     * use.
     */
    protected ExternalActionExecutorData executorData;

    public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData) {
        // Throws ClassCastException when the stored detail is not an ExternalActionDetail.
        super(workFlowExecutionIO, (ActionDetail) executorData.getAdditionalProps().get("ACTION_DETAIL"));
        this.externalActionDetail = (ExternalActionDetail) actionDetail;
        this.executorData = executorData;
    }

    public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        this.externalActionDetail = (ExternalActionDetail) actionDetail;
    }

    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        // An unset entity ID is taken from the new record; for a deleted record the holder's new
        // object is the old one, so an ID is still found.
        if (entityID == null && bindings.getNewEntityObject() != null) {
            entityID = bindings.getNewEntityObject().getId();
        }
        WorkFlowRuleUtil ruleUtil = WorkFlowRuleUtil.getInstance(baseEntityName).get();
        if (executorData == null) {
            executorData = ruleUtil.getExecutorData(workFlowExecutionIO, bindings, externalActionDetail, new HashMap());
        }
        JSONObject returnJSON;
        // Any action type not listed here falls through to the custom function path.
        switch (externalActionDetail.getActionType()) {
            case EXECUTE_CLASS:
                returnJSON = ActionExecutionUtil.getInstance().getActionInterface(externalActionDetail.getExecutor()).execute(executorData);
                break;
            case SCRIPT:
                // Here workFlowExecutionIO is unwrapped with orElse, so the script input may be
                // built with a null IO.
                returnJSON = runScript(ruleUtil.getScriptInputJSON(workFlowExecutionIO.orElse(null), executorData, baseEntityName));
                break;
            case WEBHOOK:
                returnJSON = callWebhook(ruleUtil.getScriptInputJSON(workFlowExecutionIO.orElse(null), executorData, baseEntityName));
                break;
            case CUSTOM_FUNCTION:
            default: {
                JSONObject functionResult = CustomFunctionUtil.executeScript(externalActionDetail.getCustomFunctionID(), ruleUtil.getScriptInputJSON(workFlowExecutionIO.orElse(null), executorData, baseEntityName));
                // When the function result has an "output" object, that inner object is the
                // answer; for example {"output":{"result":"failure"}} yields {"result":"failure"}.
                returnJSON = functionResult == null ? null : (functionResult.optJSONObject("output") != null ? functionResult.getJSONObject("output") : functionResult);
                break;
            }
        }
        // With an empty object, a null answer counts as no failure, no message and no return
        // operations.
        if (returnJSON == null) {
            returnJSON = new JSONObject();
        }
        actionResult.actionResultJSON = returnJSON;
        // A JSON null message leaves the previous message untouched.
        if (returnJSON.has("message") && !returnJSON.isNull("message")) {
            actionResult.actionResultMessage = returnJSON.get("message").toString();
        }
        // Only an explicit "failure", in any case, sets the flag; a missing or other result never
        // clears a flag set earlier.
        if ("failure".equalsIgnoreCase(returnJSON.optString("result"))) {
            actionResult.isActionFailed = true;
        }
        handleReturnOperations(bindings, returnJSON);
    }

    /**
     * Runs the return operations the result asks for, in order; their results are kept under
     * RETURN_OPERATION_RESULTS. A refusal (WorkFlowException) stops the rest and the operation.
     */
    private void handleReturnOperations(EntityDOHolder bindings, JSONObject returnJSON) throws Exception {
        // "operation" may be an array or a single object; a single object is wrapped so one loop
        // handles both.
        JSONArray operations = returnJSON.optJSONArray("operation");
        if (operations == null) {
            JSONObject single = returnJSON.optJSONObject("operation");
            if (single != null) {
                operations = new JSONArray().put(single);
            }
        }
        if (operations == null) {
            return;
        }
        List<Pair<String, ActionResult>> results = new ArrayList<>();
        // The list is attached before the loop, so results gathered so far stay visible even when
        // a WorkFlowException ends the loop midway.
        actionResult.additionalInfo.put("RETURN_OPERATION_RESULTS", results);
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.optJSONObject(i);
            // Entries that are not objects are skipped and leave no result entry.
            if (operation == null) {
                continue;
            }
            // as the plugins write it (Site24x7Integration.getOperationJsonArray: OPERATIONNAME, INPUT_DATA as a list)
            String operationName = operation.optString("OPERATION_NAME", operation.optString("operation_name", operation.optString("OPERATIONNAME", null)));
            // INPUT_DATA given as a list uses its first element; if that element is not an object
            // the input stays null and the lower-case key is tried.
            JSONObject input = operation.optJSONArray("INPUT_DATA") != null ? operation.getJSONArray("INPUT_DATA").optJSONObject(0) : operation.optJSONObject("INPUT_DATA");
            if (input == null) {
                input = operation.optJSONObject("input_data");
            }
            // An operation with no name under any of the three keys is skipped without a result
            // entry.
            if (operationName == null) {
                continue;
            }
            ActionResult operationResult;
            try {
                // A missing input is replaced by an empty object, so hooks and dispatchers never
                // receive null.
                Optional<ActionResult> moduleResult = handleModuleSpecificReturnOperation(operationName, input == null ? new JSONObject() : input);
                if (moduleResult.isPresent()) {
                    operationResult = moduleResult.get();
                } else {
                    String dispatcherClassName = externalActionDetail.getReturnOperationDetails().get(operationName.toUpperCase());
                    if (dispatcherClassName == null) {
                        // An unregistered name records a failed result and the loop goes on to the
                        // next operation.
                        operationResult = new ActionResult(true, "Return operation not allowed : " + operationName);
                    } else {
                        // Return operation dispatchers need a public constructor taking
                        // (WorkFlowExecutionIO, String, JSONObject); the IO passed may be null.
                        ActionDispatcher dispatcher = (ActionDispatcher) Class.forName(dispatcherClassName).getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class)
                                .newInstance(workFlowExecutionIO.orElse(null), baseEntityName, input == null ? new JSONObject() : input);
                        dispatcher.fire(bindings);
                        operationResult = dispatcher.getActionResult();
                    }
                }
            } catch (WorkFlowException e) {
                throw e;
            } catch (Exception e) {
                // Reflection wraps constructor exceptions in InvocationTargetException; a
                // WorkFlowException found one level down is rethrown so it still stops the
                // operation. Deeper causes are not checked.
                Throwable cause = e.getCause() instanceof WorkFlowException ? e.getCause() : null;
                if (cause != null) {
                    throw (WorkFlowException) cause;
                }
                logger.log(Level.SEVERE, "Return operation " + operationName + " failed", e);
                // Other failures become a failed result carrying the message, with the exception
                // kept for the caller.
                operationResult = new ActionResult(true, e.getMessage());
                operationResult.additionalInfo.put("RETURN_OPERATION_EXCEPTION", e);
            }
            results.add(Pair.of(operationName, operationResult));
        }
    }

    /**
     * Return operations a module runs itself (e.g. adding a note to a request); empty when the
     * operation is left to the registered dispatchers.
     */
    protected Optional<ActionResult> handleModuleSpecificReturnOperation(String operationName, JSONObject input) throws Exception {
        // The default leaves every operation to the registered dispatchers; subclasses return a
        // result to take an operation over.
        return Optional.empty();
    }

    /**
     * Runs the script command with the input JSON written to a file; "$COMPLETE_JSON_FILE" in the
     * command is replaced by the file's path, else the path is added as the last argument. What
     * the script prints is its result when it is JSON.
     */
    public JSONObject runScript(JSONObject inputJSON) throws Exception {
        String command = externalActionDetail.getExecutor();
        if (command == null || command.trim().isEmpty()) {
            // A blank command fails without creating a file or starting a process.
            return new JSONObject().put("result", "failure").put("message", "No script to run");
        }
        // The finally block deletes this file on every return path, including timeout and start
        // failure.
        File inputFile = File.createTempFile("wf_input_", ".json");
        try {
            Files.write(inputFile.toPath(), inputJSON.toString().getBytes(StandardCharsets.UTF_8));
            List<String> args = new ArrayList<>();
            boolean fileGiven = false;
            // Splitting on whitespace ignores quoting: "python notify.py $COMPLETE_JSON_FILE"
            // gives [python, notify.py, /tmp/wf_input_1.json], while "sh run.sh" gives [sh,
            // run.sh, /tmp/wf_input_1.json].
            for (String token : command.trim().split("\\s+")) {
                if (token.contains("$COMPLETE_JSON_FILE")) {
                    token = token.replace("$COMPLETE_JSON_FILE", inputFile.getAbsolutePath());
                    fileGiven = true;
                }
                args.add(token);
            }
            if (!fileGiven) {
                args.add(inputFile.getAbsolutePath());
            }
            ProcessBuilder processBuilder = new ProcessBuilder(args);
            // The working directory comes from the sdp.scripts.dir property, default relative to
            // the JVM's directory; if it is not an existing directory the process inherits the
            // JVM's.
            File scriptsDir = new File(System.getProperty("sdp.scripts.dir", "integration/custom_scripts"));
            if (scriptsDir.isDirectory()) {
                processBuilder.directory(scriptsDir);
            }
            // Error output is merged into standard output, so error text ends up in the result
            // message.
            processBuilder.redirectErrorStream(true);
            Process process;
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                // a script that can't be started fails as one that ends badly does
                return new JSONObject().put("result", "failure").put("message", e.getMessage());
            }
            // the output is read aside so that a script that never ends is still stopped on time
            StringBuilder outputHolder = new StringBuilder();
            Thread reader = new Thread(() -> {
                try {
                    outputHolder.append(readAll(process.getInputStream()));
                } catch (Exception e) {
                    logger.log(Level.FINE, "Cannot read the script output", e);
                }
            }, "wf-script-output");
            // A daemon thread does not keep the JVM alive if the stream never closes.
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return new JSONObject().put("result", "failure").put("message", "Script timed out");
            }
            // The join is bounded to 5 seconds, so a process whose output stream stays open cannot
            // hold the workflow.
            reader.join(5000);
            String output;
            synchronized (outputHolder) {
                output = outputHolder.toString();
            }
            String trimmed = output.trim();
            // Parsing starts at the first '{' only when the output ends with '}'; for example
            // "Starting\n{\"result\":\"success\"}" parses the object and drops the leading text. A
            // parse failure falls back to the exit code.
            int jsonStart = trimmed.indexOf('{');
            if (jsonStart >= 0 && trimmed.endsWith("}")) {
                try {
                    return new JSONObject(trimmed.substring(jsonStart));
                } catch (Exception e) {
                    logger.log(Level.FINE, "Script output is not JSON", e);
                }
            }
            // Exit code 0 gives success, anything else failure, with the whole trimmed output as
            // the message.
            return new JSONObject().put("result", process.exitValue() == 0 ? "success" : "failure").put("message", trimmed);
        } finally {
            Files.deleteIfExists(inputFile.toPath());
        }
    }

    /**
     * Posts the input JSON to the webhook's URL (the executor is the URL, or a JSON object with
     * "url", "method" and "headers"); a 2xx answer is success.
     */
    private JSONObject callWebhook(JSONObject inputJSON) throws Exception {
        String executor = externalActionDetail.getExecutor();
        if (executor == null) {
            return new JSONObject().put("result", "failure").put("message", "No webhook URL");
        }
        String url = executor.trim();
        String method = "POST";
        JSONObject headers = null;
        // An executor starting with '{' is read as a config object; a missing "url" makes
        // getString throw, and the exception leaves fireAction.
        if (url.startsWith("{")) {
            JSONObject webhook = new JSONObject(url);
            url = webhook.getString("url");
            // The method defaults to POST and is upper-cased, so "get" is treated as GET below.
            method = webhook.optString("method", "POST").toUpperCase();
            headers = webhook.optJSONObject("headers");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect waits up to 30 seconds and reading up to 60 seconds; a timeout throws out of
        // fireAction.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (headers != null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.getString(key));
            }
        }
        // GET requests send no body; every other method sends the input JSON.
        if (!"GET".equals(method)) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(inputJSON.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above read the error stream, which may be null; that case gives an
        // empty body.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = in == null ? "" : readAll(in);
        JSONObject result = new JSONObject();
        String trimmed = body.trim();
        // A body that parses as an object becomes the result itself; otherwise its text is kept as
        // the message.
        if (trimmed.startsWith("{")) {
            try {
                result = new JSONObject(trimmed);
            } catch (Exception e) {
                result.put("message", trimmed);
            }
        } else if (!trimmed.isEmpty()) {
            result.put("message", trimmed);
        }
        // The answer's own "result" wins: a 200 with {"result":"failure"} stays failure, while a
        // 302 or 404 without one becomes failure.
        if (!result.has("result")) {
            result.put("result", status >= 200 && status < 300 ? "success" : "failure");
        }
        // The HTTP status is always added, overwriting any status_code the answer sent.
        result.put("status_code", status);
        return result;
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the stream is not closed here.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
