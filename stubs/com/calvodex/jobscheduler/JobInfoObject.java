// Stand-in for the outside job scheduler's job record: id, kind, input, object store, state and the portal and user (with the user's credential) it was queued under.
package com.calvodex.jobscheduler;

import com.adventnet.authentication.Credential;

public class JobInfoObject {

    private Long jobId;
    private JobExecutorEnum jobExecutor;
    private JobInput jobInput;
    private JobInputObjectStore jobInputObjectStore;
    private JobSchedulerStatusEnum status;
    private Long helpdeskId;
    private Long userId;
    private Credential credential;

    public JobInfoObject(Long jobId, JobExecutorEnum jobExecutor, JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobSchedulerStatusEnum status, Long helpdeskId, Long userId) {
        this.jobId = jobId;
        this.jobExecutor = jobExecutor;
        this.jobInput = jobInput;
        this.jobInputObjectStore = jobInputObjectStore != null ? jobInputObjectStore : new JobInputObjectStore();
        this.status = status;
        this.helpdeskId = helpdeskId;
        this.userId = userId;
    }

    public Long getJobId() {
        return jobId;
    }

    public JobExecutorEnum getJobExecutor() {
        return jobExecutor;
    }

    public JobInput getJobInput() {
        return jobInput;
    }

    public JobInputObjectStore getJobInputObjectStore() {
        return jobInputObjectStore;
    }

    public JobSchedulerStatusEnum getStatus() {
        return status;
    }

    public void setStatus(JobSchedulerStatusEnum status) {
        this.status = status;
    }

    public Long getHelpdeskId() {
        return helpdeskId;
    }

    public Long getUserId() {
        return userId;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public String toString() {
        return "Job[" + jobId + ", " + jobExecutor + ", " + status + ", " + jobInput + "]";
    }
}
