// Stand-in for the outside job scheduler's executor base: a job's work, its time limit and its failure and time-out handlers.
package com.calvodex.jobscheduler;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JobExecutorImpl {

    private static Logger logger = Logger.getLogger(JobExecutorImpl.class.getName());

    protected JobInfoObject jobInfoObject;

    // No limit when zero or less.
    private long timeOutInMilliSeconds = 0;

    public JobExecutorImpl(JobInfoObject jobInfoObject) {
        this.jobInfoObject = jobInfoObject;
    }

    public abstract void execute() throws Exception;

    public void onJobExecutionFailure(Exception e) throws Exception {
        logger.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " failed", e);
    }

    public void onJobExecutionTimeOut(TimeoutException e) throws Exception {
        logger.log(Level.SEVERE, "Job {0} timed out after {1} ms", new Object[]{jobInfoObject.getJobId(), timeOutInMilliSeconds});
    }

    public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds) {
        this.timeOutInMilliSeconds = timeOutInMilliSeconds;
    }

    public long getTimeOutInMilliSeconds() {
        return timeOutInMilliSeconds;
    }
}
