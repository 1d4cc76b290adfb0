package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobExecutorImpl;
import com.calvodex.jobscheduler.JobInfoObject;

/**
 * Base of the application's job executors: the scheduler builds each one with the job it is to
 * run and calls execute().
 */
public abstract class SDPJobExecutorImpl extends JobExecutorImpl
{
    public SDPJobExecutorImpl(JobInfoObject jobInfoObject)
    {
        super(jobInfoObject);
    }
}
