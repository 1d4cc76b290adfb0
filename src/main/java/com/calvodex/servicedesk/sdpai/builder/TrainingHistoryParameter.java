/*
 * Mutable holder for one training history entry: each setter assigns one field and returns this,
 * so an entry can be built in a single expression. No value is checked, and because every field is
 * a boxed type, any field left unset reads back as null rather than zero.
 */
package com.calvodex.servicedesk.sdpai.builder;

/**
 * What a training history entry records: the module, the job, the record range and count, the
 * operation and the user it ran as.
 */
public class TrainingHistoryParameter {

    private Long moduleId;
    private Long jobId;
    /**
     * The range and the count are set independently: after setFirstRecord(10) and
     * setLastRecord(19), recordCount still reads null until setRecordCount is called, since
     * nothing derives it from the range.
     */
    private Long firstRecord;
    private Long lastRecord;
    private Long recordCount;
    private String operation;
    private Long userId;

    public Long getModuleId() {
        return moduleId;
    }

    public TrainingHistoryParameter setModuleId(Long moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public Long getJobId() {
        return jobId;
    }

    public TrainingHistoryParameter setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public Long getFirstRecord() {
        return firstRecord;
    }

    public TrainingHistoryParameter setFirstRecord(Long firstRecord) {
        this.firstRecord = firstRecord;
        return this;
    }

    public Long getLastRecord() {
        return lastRecord;
    }

    public TrainingHistoryParameter setLastRecord(Long lastRecord) {
        this.lastRecord = lastRecord;
        return this;
    }

    public Long getRecordCount() {
        return recordCount;
    }

    public TrainingHistoryParameter setRecordCount(Long recordCount) {
        this.recordCount = recordCount;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public TrainingHistoryParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public TrainingHistoryParameter setUserId(Long userId) {
        this.userId = userId;
        return this;
    }
}
