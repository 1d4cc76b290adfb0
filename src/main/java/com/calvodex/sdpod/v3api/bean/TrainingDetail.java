/*
 * Writes a training run's status, module, job, record range, record count and operation, and reads
 * back its status.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * One training run of a Zia training job.
 */
public class TrainingDetail extends EntityBeanObject {

    public String getStatus() {
        // A missing or JSON-null status gives null.
        return isNull("status") ? null : optString("status");
    }

    public void setStatus(String status) {
        put("status", status == null ? org.json.JSONObject.NULL : status);
    }

    /**
     * Maps a Java null to JSON null so the key stays present. Values are stored as given, with no
     * type check, through the tracked put.
     */
    private void setValue(String key, Object value) {
        put(key, value == null ? org.json.JSONObject.NULL : value);
    }

    public void setModuleId(Object moduleId) {
        setValue("module_id", moduleId);
    }

    public void setJob(Object jobId) {
        setValue("job", jobId);
    }

    public void setFirstRecord(Object firstRecord) {
        setValue("first_record", firstRecord);
    }

    public void setLastRecord(Object lastRecord) {
        setValue("last_record", lastRecord);
    }

    public void setRecordCount(Object recordCount) {
        setValue("record_count", recordCount);
    }

    public void setOperation(Object operation) {
        setValue("operation", operation);
    }
}
