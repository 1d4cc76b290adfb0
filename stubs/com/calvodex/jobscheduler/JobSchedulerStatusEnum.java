// Stand-in for the outside job scheduler's job states.
package com.calvodex.jobscheduler;

public enum JobSchedulerStatusEnum {
    TO_QUEUE, QUEUED, RUNNING, COMPLETED, FAILED
}
