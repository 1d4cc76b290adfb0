/*
 * Drives timers on a module's records through two paths. evaluateTimers compares each enabled
 * timer's start criteria with whether the record already has schedules for it, and fires a
 * TimerExecutionDetail marked STARTED or CLEARED. A due schedule's detail is built from its row
 * with setScheduleDetails and setExecuteStageAsType. fireAction then adds the first stage's
 * schedule, deletes the record's schedules for the timer, or runs the scheduled stage and moves
 * its schedule on. Stage rules run as separate workflows given the bindings, history and operation
 * info of the timer's workflow, where the TimerStageEvent is set.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.RuleListWorkFlowFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Timers of a module's records. A timer (TimerAction) starts on a record when its start
 * criteria hold and is cleared when they stop holding; once started it runs its stages
 * (TimerStages) in order, each after its delay: a stage runs its during rules, then its after
 * rules, and the next stage is scheduled. Schedules are TimerSchedule rows (mapped to records by
 * the module's mapping table) that TimerActionJobExecutor picks when due.
 */
public class TimerActionDispatcher extends ActionDispatcher {

    private static Logger logger = Logger.getLogger(TimerActionDispatcher.class.getName());

    /**
     * Running states stored by id in TimerSchedule.RUNNING_STATUS; this class writes only
     * IN_QUEUE.
     */
    public enum ScheduleRunningStatus {
        IN_QUEUE(1),
        FETCHED(2),
        RUNNING(3),
        FAILED(4),
        TIMED_OUT(5);

        private int runningStatusId;

        ScheduleRunningStatus(int runningStatusId) {
            this.runningStatusId = runningStatusId;
        }

        public int getRunningStatusId() {
            return runningStatusId;
        }

        /**
         * Linear lookup by stored id; an id with no constant, e.g. 0 or 6, gives null.
         */
        public static ScheduleRunningStatus getValueForId(int id) {
            for (ScheduleRunningStatus status : values()) {
                if (status.runningStatusId == id) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Outcome of a timer action, kept in the action result under "ACTION RESULT"; each outcome has
     * its own history key.
     */
    public enum TimerActionResult {
        STARTED("timer.started"),
        CLEARED("timer.cleared"),
        EXECUTED_STAGE("timer.stage.executed"),
        REPEATED("timer.stage.repeated"),
        NOT_APPLICABLE("timer.not.applicable");

        private String historyKey;

        TimerActionResult(String historyKey) {
            this.historyKey = historyKey;
        }

        public String getHistoryKey() {
            return historyKey;
        }
    }

    /**
     * One stage as loaded; order is its 1-based position after sorting, not the stored
     * STAGE_ORDER.
     */
    public static class TimerStageData {
        private Long stageID;
        private String stageName;
        private Long delay;
        private int order;

        public TimerStageData(Long stageID, String stageName, Long delay, int order) {
            this.stageID = stageID;
            this.stageName = stageName;
            this.delay = delay;
            this.order = order;
        }

        public Long getStageID() {
            return stageID;
        }

        public String getStageName() {
            return stageName;
        }

        /** Milliseconds after the previous stage (or the start) this stage runs. */
        public Long getDelay() {
            return delay;
        }

        public int getOrder() {
            return order;
        }
    }

    public static class TimerActionData {
        private Long timerID;
        private String name;
        private String initCriteria;
        /**
         * Kept in ascending stage order by fromRow; getStageCardinalNumber and getNextStage depend
         * on that order.
         */
        private List<TimerStageData> stages = new ArrayList<>();

        public TimerActionData(Long timerID, String name, String initCriteria) {
            this.timerID = timerID;
            this.name = name;
            this.initCriteria = initCriteria;
        }

        public Long getTimerID() {
            return timerID;
        }

        public String getName() {
            return name;
        }

        public String getInitCriteria() {
            return initCriteria;
        }

        public List<TimerStageData> getStages() {
            return stages;
        }

        /**
         * Empty when the id is not a stage of this timer; a null argument matches no stage.
         */
        public Optional<TimerStageData> getTimerStage(Long stageID) {
            return stages.stream().filter(stage -> stage.getStageID().equals(stageID)).findFirst();
        }

        /**
         * The stage's position, counting from 1; 0 for a stage the timer does not have.
         */
        public Integer getStageCardinalNumber(Long stageID) {
            for (int i = 0; i < stages.size(); i++) {
                if (stages.get(i).getStageID().equals(stageID)) {
                    return i + 1;
                }
            }
            return 0;
        }

        /**
         * The 1-based position is also the list index of the following stage. With three stages,
         * the second (position 2) gives stages.get(2), the third; the last (position 3) and an
         * unknown id (0) give empty.
         */
        public Optional<TimerStageData> getNextStage(Long stageID) {
            int index = getStageCardinalNumber(stageID);
            return index > 0 && index < stages.size() ? Optional.of(stages.get(index)) : Optional.empty();
        }

        /**
         * The timer with its stages in order, read from TimerAction and TimerStages.
         */
        public static TimerActionData load(Long timerID) throws Exception {
            // Null when no TimerAction row has this TIMERID; otherwise the timer with its stages
            // from fromRow.
            DataObject timerDO = DataAccessUtil.getInstance().get("TimerAction", new Criteria(Column.getColumn("TimerAction", "TIMERID"), timerID, 0));
            if (timerDO == null || !timerDO.containsTable("TimerAction")) {
                return null;
            }
            return fromRow(timerDO.getFirstRow("TimerAction"));
        }

        static TimerActionData fromRow(Row timerRow) throws Exception {
            // Stages come from a separate query on TimerStages for this timer, ordered by
            // STAGE_ORDER.
            TimerActionData data = new TimerActionData(timerRow.getLong("TIMERID"), (String) timerRow.get("NAME"), (String) timerRow.get("INIT_CRITERIA"));
            SelectQuery stageQuery = new SelectQueryImpl(Table.getTable("TimerStages"));
            stageQuery.addSelectColumn(Column.getColumn("TimerStages", "*"));
            stageQuery.setCriteria(new Criteria(Column.getColumn("TimerStages", "TIMERID"), data.timerID, 0));
            stageQuery.addSortColumn(new SortColumn(Column.getColumn("TimerStages", "STAGE_ORDER"), true));
            DataObject stageDO = DataAccessUtil.getInstance().get(stageQuery);
            if (stageDO != null && stageDO.containsTable("TimerStages")) {
                List<Row> rows = new ArrayList<>();
                Iterator iterator = stageDO.getRows("TimerStages");
                while (iterator.hasNext()) {
                    rows.add((Row) iterator.next());
                }
                // Sorted in memory by STAGE_ORDER parsed as a number, with a missing value
                // counting as 0 so that stage comes first. Stored orders 5, 10 and 20 then become
                // order 1, 2 and 3.
                rows.sort((a, b) -> Long.compare(a.get("STAGE_ORDER") == null ? 0 : Long.parseLong(a.get("STAGE_ORDER").toString()), b.get("STAGE_ORDER") == null ? 0 : Long.parseLong(b.get("STAGE_ORDER").toString())));
                int order = 1;
                for (Row row : rows) {
                    data.stages.add(new TimerStageData(row.getLong("ID"), (String) row.get("STAGE_NAME"), getDelay((String) row.get("INITIAL_DELAY_CONFIG")), order++));
                }
            }
            return data;
        }

        /**
         * The delay config is {"days": d, "hours": h, "minutes": m} or {"value": millis}.
         */
        private static Long getDelay(String delayConfig) {
            // A blank config means the stage runs with no delay.
            if (delayConfig == null || delayConfig.trim().isEmpty()) {
                return 0L;
            }
            JSONObject config = new JSONObject(delayConfig);
            // value is taken as milliseconds as it stands. Otherwise missing fields count as 0, so
            // {"days": 1, "hours": 2, "minutes": 30} gives ((1*24+2)*60+30)*60000 = 95,400,000 ms.
            if (config.has("value")) {
                return config.getLong("value");
            }
            return ((config.optLong("days") * 24 + config.optLong("hours")) * 60 + config.optLong("minutes")) * 60000L;
        }
    }

    /**
     * The event a stage's rules run for; history leaves out starts and clears caused by the same
     * timer's own stage.
     */
    public static class TimerStageEvent implements EntityInternalEvent {
        public static final String EVENT_PREFIX = "TIMER_STAGE_";

        private Long timerID;
        private Long stageID;

        public TimerStageEvent(Long timerID, Long stageID) {
            this.timerID = timerID;
            this.stageID = stageID;
        }

        public Long getTimerID() {
            return timerID;
        }

        public Long getStageID() {
            return stageID;
        }

        public static TimerStageEvent fromString(String event) {
            // Parses what getEntityInternalEventAsString writes: TIMER_STAGE_7_12 gives timer 7
            // and stage 12, and TIMER_STAGE_7 gives timer 7 with no stage. The text after the
            // prefix must be numbers joined by underscores.
            String[] parts = event.substring(EVENT_PREFIX.length()).split("_");
            return new TimerStageEvent(Long.valueOf(parts[0]), parts.length > 1 ? Long.valueOf(parts[1]) : null);
        }

        @Override
        public String getI18NKeyForOperationDescription() {
            return "timer.stage.execution";
        }

        @Override
        public String getParamsForOperationDescription() {
            return null;
        }

        @Override
        public String getEntityInternalEventAsString() {
            // Timer 7 and stage 12 give TIMER_STAGE_7_12; the stage part is left out when there is
            // no stage.
            return EVENT_PREFIX + timerID + (stageID != null ? "_" + stageID : "");
        }
    }

    /**
     * One timer action on a record: the execution of a due schedule, or a start or clear.
     */
    public static class TimerExecutionDetail extends ActionDetail {
        /**
         * The schedule fields are set from a due schedule's row and stay null for starts and
         * clears, which fire without a schedule.
         */
        private Long timerScheduleID;
        private Long timerID;
        private Long currentStageID;
        private TimerActionData timerActionData;
        /**
         * Chooses the branch fireAction takes.
         */
        private TimerActionResult evaluatedResult;

        public TimerExecutionDetail(String baseEntityName) {
            super(baseEntityName, WorkFlowConfig.ActionType.TIMER, TimerActionDispatcher.class);
        }

        /**
         * Takes the schedule, timer and stage ids from a TimerSchedule row; the timer's data is
         * loaded later, on demand.
         */
        public TimerExecutionDetail setScheduleDetails(Row timerScheduleRow) {
            this.timerScheduleID = timerScheduleRow.getLong("SCHEDULE_ID");
            this.timerID = timerScheduleRow.getLong("TIMER_ID");
            this.currentStageID = timerScheduleRow.getLong("STAGE_ID");
            return this;
        }

        /**
         * The action runs the scheduled stage.
         */
        public TimerExecutionDetail setExecuteStageAsType() {
            this.evaluatedResult = TimerActionResult.EXECUTED_STAGE;
            return this;
        }

        /**
         * Used by evaluateTimers with an already loaded timer, so fireAction needs no read to find
         * it.
         */
        TimerExecutionDetail setTimer(TimerActionData timerActionData, TimerActionResult result) {
            this.timerActionData = timerActionData;
            this.timerID = timerActionData.getTimerID();
            this.evaluatedResult = result;
            setActionInfo(timerActionData.getTimerID(), timerActionData.getName(), "TimerAction");
            return this;
        }

        public Long getTimerScheduleID() {
            return timerScheduleID;
        }

        public Long getCurrentStageID() {
            return currentStageID;
        }

        /**
         * The timer's data, once loaded.
         */
        public TimerActionData getTimerActionData() {
            return timerActionData;
        }

        /**
         * Loads the timer by its id on first use and keeps it. Stays null when there is no id or
         * no TimerAction row, which fireAction reports as "Timer not found".
         */
        public TimerActionData getTimerActionData(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
            if (timerActionData == null && timerID != null) {
                timerActionData = TimerActionData.load(timerID);
                if (timerActionData != null) {
                    setActionInfo(timerID, timerActionData.getName(), "TimerAction");
                }
            }
            return timerActionData;
        }

        TimerActionResult getEvaluatedResult() {
            return evaluatedResult;
        }
    }

    public TimerActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    /**
     * Starts the module's timers whose start criteria now hold on the record and clears those
     * whose criteria no longer hold.
     */
    public static void evaluateTimers(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // Does nothing for a module without a TIMER action config; getSchedules and addSchedule
        // rely on that config.
        String module = workFlowExecutionIO.baseEntityName;
        if (!WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()) {
            return;
        }
        // Reads the module's timers whose IS_ENABLED is true or unset.
        DataObject timerDO = DataAccessUtil.getInstance().get("TimerAction", new Criteria(Column.getColumn("TimerAction", "MODULEID"), WorkFlowRuleUtil.getModuleId(module), 0)
                .and(new Criteria(Column.getColumn("TimerAction", "IS_ENABLED"), Boolean.TRUE, 0).or(new Criteria(Column.getColumn("TimerAction", "IS_ENABLED"), null, 0))));
        if (timerDO == null || !timerDO.containsTable("TimerAction")) {
            return;
        }
        Iterator rows = timerDO.getRows("TimerAction");
        while (rows.hasNext()) {
            TimerActionData timer = TimerActionData.fromRow((Row) rows.next());
            // The template check comes first; a missing or blank start criteria holds on any
            // record the timer applies to.
            boolean holds = appliesToTemplate(module, timer.getTimerID(), workFlowExecutionIO.bindings)
                    && (timer.getInitCriteria() == null || timer.getInitCriteria().trim().isEmpty() || RuleParser.getRule(timer.getInitCriteria(), null).evaluate(workFlowExecutionIO.bindings));
            // A timer counts as running on the record when it has at least one schedule there.
            boolean running = !getSchedules(module, workFlowExecutionIO.entityID, timer.getTimerID()).isEmpty();
            TimerActionResult result = null;
            // Only two changes fire. Criteria that hold on a timer with stages and no schedule
            // start it, and criteria that fail while a schedule exists clear it. Holding while
            // running, or failing while not running, leaves the timer as it is, so a running timer
            // is not restarted by later edits.
            if (holds && !running && !timer.getStages().isEmpty()) {
                result = TimerActionResult.STARTED;
            } else if (!holds && running) {
                result = TimerActionResult.CLEARED;
            }
            if (result != null) {
                // Each change fires its own TimerExecutionDetail through the same workflow IO.
                new TimerExecutionDetail(module).setTimer(timer, result).fire(workFlowExecutionIO);
            }
        }
    }

    /**
     * Request timers may be limited to some templates: a RequestTimerAction row with
     * FOR_ALL_TEMPLATES false limits the timer to the templates in RequestTimerTemplateMap. Timers
     * without such a row, and timers of other modules, apply to every record.
     */
    private static boolean appliesToTemplate(String module, Long timerID, EntityDOHolder bindings) throws Exception {
        if (!"request".equals(module)) {
            return true;
        }
        DataObject requestTimerDO = DataAccessUtil.getInstance().get("RequestTimerAction", new Criteria(Column.getColumn("RequestTimerAction", "TIMERID"), timerID, 0));
        if (requestTimerDO == null || !requestTimerDO.containsTable("RequestTimerAction")) {
            return true;
        }
        Object forAll = requestTimerDO.getFirstRow("RequestTimerAction").get("FOR_ALL_TEMPLATES");
        if (forAll == null || Boolean.parseBoolean(forAll.toString())) {
            return true;
        }
        // The template id is read from the record in the bindings as {"template": {"id": ...}}. A
        // record that is not a JSONObject, or has no template id, is outside a timer limited to
        // templates.
        Long templateID = null;
        Object record = bindings.getNewEntityObject();
        if (record instanceof JSONObject) {
            JSONObject template = ((JSONObject) record).optJSONObject("template");
            if (template != null && template.has("id") && !template.isNull("id")) {
                templateID = template.optLong("id");
            }
        }
        if (templateID == null) {
            return false;
        }
        DataObject mapDO = DataAccessUtil.getInstance().get("RequestTimerTemplateMap", new Criteria(Column.getColumn("RequestTimerTemplateMap", "TIMERID"), timerID, 0)
                .and(new Criteria(Column.getColumn("RequestTimerTemplateMap", "TEMPLATEID"), templateID, 0)));
        // In scope only when a map row pairs this timer with this template.
        return mapDO != null && mapDO.containsTable("RequestTimerTemplateMap");
    }

    private static List<Long> getSchedules(String module, Long entityID, Long timerID) throws Exception {
        // The module must have a TIMER action config; Optional.get() throws NoSuchElementException
        // otherwise.
        TimerActionConfig config = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
        SelectQuery query = WorkFlowRuleUtil.getInstance(module).get().getTimerScheduleBaseQuery();
        Criteria criteria = new Criteria(Column.getColumn(config.getTimerScheduleMappingTable(), "ENTITY_ID"), entityID, 0);
        if (timerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), timerID, 0));
        }
        // The module's base schedule query is narrowed to the record through the mapping table's
        // ENTITY_ID, and to one timer when timerID is given. Criteria already on the base query
        // are kept and joined with and.
        query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
        DataObject scheduleDO = DataAccessUtil.getInstance().get(query);
        List<Long> ids = new ArrayList<>();
        if (scheduleDO != null && scheduleDO.containsTable("TimerSchedule")) {
            Iterator iterator = scheduleDO.getRows("TimerSchedule");
            while (iterator.hasNext()) {
                ids.add(((Row) iterator.next()).getLong("SCHEDULE_ID"));
            }
        }
        return ids;
    }

    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        TimerExecutionDetail detail = (TimerExecutionDetail) actionDetail;
        // The timer comes from the detail, or is loaded by id when the detail was built from a
        // schedule row.
        TimerActionData timer = detail.getTimerActionData(workFlowExecutionIO.orElse(null));
        if (timer == null) {
            actionResult.isActionFailed = true;
            actionResult.actionResultMessage = "Timer not found";
            return;
        }
        TimerActionResult result = detail.getEvaluatedResult();
        switch (result) {
            case STARTED:
                // STARTED comes only from evaluateTimers with a non-empty stage list, so stage 0
                // exists. Its schedule time is now plus its delay, e.g. now + 3,600,000 ms for a
                // one-hour delay.
                TimerStageData first = timer.getStages().get(0);
                addSchedule(timer.getTimerID(), first, System.currentTimeMillis() + first.getDelay());
                break;
            case CLEARED:
                // Removes every schedule of this timer on this record.
                deleteSchedules(getSchedules(baseEntityName, entityID, timer.getTimerID()));
                break;
            // Schedule executions, and any other value, run the stage. executeStage stores its own
            // result, which is read back here so the put below writes that result.
            case EXECUTED_STAGE:
            default:
                executeStage(detail, timer, bindings);
                result = (TimerActionResult) actionResult.additionalInfo.get("ACTION RESULT");
                break;
        }
        actionResult.additionalInfo.put("ACTION RESULT", result);
    }

    /**
     * Runs a due stage: its during rules, then its after rules; the schedule then moves to the
     * next stage, or is removed when this was the last.
     */
    private void executeStage(TimerExecutionDetail detail, TimerActionData timer, EntityDOHolder bindings) throws Exception {
        Optional<TimerStageData> stage = timer.getTimerStage(detail.getCurrentStageID());
        List<TimerStageData> executedStages = new ArrayList<>();
        // The list is stored before it is filled, so it is present even on the early return.
        actionResult.additionalInfo.put("executed_stages", executedStages);
        actionResult.additionalInfo.put("ACTION RESULT", TimerActionResult.EXECUTED_STAGE);
        // A scheduled stage id that is not among the timer's stages ends the timer on this record:
        // its schedule is deleted and is_timer_cleared is set.
        if (!stage.isPresent()) {
            deleteSchedules(java.util.Collections.singletonList(detail.getTimerScheduleID()));
            actionResult.additionalInfo.put("is_timer_cleared", true);
            return;
        }
        executedStages.add(stage.get());
        WorkFlowExecutionIO io = workFlowExecutionIO.get();
        WorkFlowOperationInfo operationInfo = io.getOrCreateWorkFlowOperationInfo();
        // The event is set on the operation info before the rules run, and runStageRules hands
        // that same info to the stage workflows.
        operationInfo.setEntityInternalEvent(new TimerStageEvent(timer.getTimerID(), stage.get().getStageID()));
        // During rules run before after rules, and each kind runs whether or not the other exists.
        boolean duringRules = runStageRules(io, "TimerStageDuringRuleMap", WorkFlowConfig.WorkFlowType.TIMER_STAGE_PRE_RULES, stage.get().getStageID());
        boolean afterRules = runStageRules(io, "TimerStageAfterRuleMap", WorkFlowConfig.WorkFlowType.TIMER_STAGE_POST_RULES, stage.get().getStageID());
        if (!duringRules && !afterRules) {
            actionResult.additionalInfo.put("no_rule_in_stage", true);
        }
        // The same schedule row moves to the next stage. It comes due that stage's delay after
        // now, the time this stage's rules finished, not after the old schedule time.
        Optional<TimerStageData> next = timer.getNextStage(stage.get().getStageID());
        if (next.isPresent()) {
            updateSchedule(detail.getTimerScheduleID(), next.get(), System.currentTimeMillis() + next.get().getDelay());
        } else {
            // After the last stage the schedule is deleted and is_timer_completed is set.
            deleteSchedules(java.util.Collections.singletonList(detail.getTimerScheduleID()));
            actionResult.additionalInfo.put("is_timer_completed", true);
        }
    }

    /**
     * Runs the stage's rules of one kind as a workflow of the given type; false when the stage
     * has none.
     */
    private boolean runStageRules(WorkFlowExecutionIO timerIO, String mapTable, WorkFlowConfig.WorkFlowType workFlowType, Long stageID) throws Exception {
        // The stage's rule ids come from its rows in the given map table.
        DataObject mapDO = DataAccessUtil.getInstance().get(mapTable, new Criteria(Column.getColumn(mapTable, "STAGEID"), stageID, 0));
        if (mapDO == null || !mapDO.containsTable(mapTable)) {
            return false;
        }
        List<Long> ruleIds = new ArrayList<>();
        Iterator iterator = mapDO.getRows(mapTable);
        while (iterator.hasNext()) {
            ruleIds.add(((Row) iterator.next()).getLong("RULEID"));
        }
        Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(baseEntityName, workFlowType);
        // When the stage has rules but no workflow config of this type exists, the rules are not
        // run, yet true is returned, so the stage still counts as having rules.
        if (ruleIds.isEmpty() || !config.isPresent()) {
            return !ruleIds.isEmpty();
        }
        // A POST_DB workflow of the stage type runs over the timer workflow's bindings, record and
        // operation, with the timer's invoker as the login user.
        WorkFlowExecutionIO io = new WorkFlowExecutionIO(baseEntityName, WorkFlowConfig.WorkFlowInvocationType.POST_DB, timerIO.bindings, workFlowType, config.get());
        io.entityID = timerIO.entityID;
        io.entityOperation = timerIO.entityOperation;
        io.loginUserID = timerIO.workFlowInvokerUserID;
        io.workFlowInvokerUserID = timerIO.workFlowInvokerUserID;
        io.persistHistory = timerIO.persistHistory;
        io.executeAllJobsInSameThread = timerIO.executeAllJobsInSameThread;
        // The stage workflow gets the timer workflow's history, when there is one, and its
        // operation info, where the TimerStageEvent is set.
        timerIO.getWorkFlowHistory().ifPresent(io::setWorkFlowHistory);
        io.setWorkFlowOperationInfo(timerIO.getOrCreateWorkFlowOperationInfo());
        new RuleListWorkFlowFactory(io, ruleIds).execute();
        return true;
    }

    private void addSchedule(Long timerID, TimerStageData stage, long scheduleTime) throws Exception {
        // The schedule row and its mapping row go into one DataObject and are added in one call.
        TimerActionConfig config = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(baseEntityName, WorkFlowConfig.ActionType.TIMER).get();
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row schedule = new Row("TimerSchedule");
        schedule.set("TIMER_ID", timerID);
        schedule.set("STAGE_ID", stage.getStageID());
        schedule.set("SCHEDULE_TIME", scheduleTime);
        schedule.set("START_TIME", System.currentTimeMillis());
        // A new schedule starts IN_QUEUE and not trashed, tagged with the module and the current
        // helpdesk.
        schedule.set("RUNNING_STATUS", ScheduleRunningStatus.IN_QUEUE.getRunningStatusId());
        schedule.set("WORKFLOW_TYPE", WorkFlowConfig.WorkFlowType.TIMER.getId());
        schedule.set("IS_ENTITY_TRASHED", Boolean.FALSE);
        schedule.set("MODULE_ID", WorkFlowRuleUtil.getModuleId(baseEntityName));
        schedule.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        dataObject.addRow(schedule);
        Row mapping = new Row(config.getTimerScheduleMappingTable());
        // The mapping row takes the schedule row's SCHEDULE_ID and the record id; getSchedules
        // finds a record's schedules through this link.
        mapping.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        mapping.set("ENTITY_ID", entityID);
        dataObject.addRow(mapping);
        DataAccessUtil.getInstance().add(dataObject);
    }

    private void updateSchedule(Long scheduleID, TimerStageData stage, long scheduleTime) throws Exception {
        DataObject scheduleDO = DataAccessUtil.getInstance().get("TimerSchedule", new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleID, 0));
        // A schedule that is not found is left alone.
        if (scheduleDO == null || !scheduleDO.containsTable("TimerSchedule")) {
            return;
        }
        Row row = scheduleDO.getFirstRow("TimerSchedule");
        row.set("STAGE_ID", stage.getStageID());
        row.set("SCHEDULE_TIME", scheduleTime);
        // The status goes back to IN_QUEUE, the status addSchedule gives a new schedule.
        row.set("RUNNING_STATUS", ScheduleRunningStatus.IN_QUEUE.getRunningStatusId());
        scheduleDO.updateRow(row);
        DataAccessUtil.getInstance().update(scheduleDO);
    }

    private static void deleteSchedules(List<Long> scheduleIDs) throws Exception {
        // An empty list returns before any delete call.
        if (scheduleIDs.isEmpty()) {
            return;
        }
        // All ids are passed as one array in a single delete on TimerSchedule.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleIDs.toArray(), 8));
    }
}
