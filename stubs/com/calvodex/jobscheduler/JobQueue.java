// Stand-in for the outside job scheduler's queue: one-time jobs, run at once while the scheduler runs, else kept in TO_QUEUE state until it starts.
package com.calvodex.jobscheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobQueue {

    private static Logger logger = Logger.getLogger(JobQueue.class.getName());

    private static AtomicLong jobIds = new AtomicLong(System.currentTimeMillis());

    // Jobs stored with a state and not yet queued, in the order they came (by job id).
    private static Map<Long, JobInfoObject> storedJobs = new ConcurrentSkipListMap<Long, JobInfoObject>();

    public static Long addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum jobExecutor) {
        final JobInfoObject job = newJob(jobInput, jobInputObjectStore, jobExecutor, JobSchedulerStatusEnum.TO_QUEUE);
        // Like a job row written in the caller's transaction, the job is seen once that commits.
        RelationalAPI.getInstance().runAfterCommit(() -> {
            storedJobs.put(job.getJobId(), job);
            logger.log(Level.FINE, "Queueing {0}", job);
            if (JobScheduler.isJobSchedulerRunning()) {
                queuePendingJobs();
            }
        });
        return job.getJobId();
    }

    // Stores the job in the given state; a TO_QUEUE job is queued when the scheduler is running.
    public static Long addOneTimeJobToDB(JobInput jobInput, JobExecutorEnum jobExecutor, JobSchedulerStatusEnum status) {
        JobInfoObject job = newJob(jobInput, null, jobExecutor, status);
        storedJobs.put(job.getJobId(), job);
        logger.log(Level.FINE, "Stored {0}", job);
        if (status == JobSchedulerStatusEnum.TO_QUEUE && JobScheduler.isJobSchedulerRunning()) {
            queuePendingJobs();
        }
        return job.getJobId();
    }

    static synchronized void queuePendingJobs() {
        Iterator<JobInfoObject> jobs = storedJobs.values().iterator();
        while (jobs.hasNext()) {
            JobInfoObject job = jobs.next();
            if (job.getStatus() == JobSchedulerStatusEnum.TO_QUEUE) {
                jobs.remove();
                JobScheduler.schedule(job, 0);
            }
        }
    }

    private static JobInfoObject newJob(JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum jobExecutor, JobSchedulerStatusEnum status) {
        JobInfoObject job = new JobInfoObject(jobIds.incrementAndGet(), jobExecutor, jobInput, jobInputObjectStore, status, MDHThreadLocal.getHelpdesk(), MDHThreadLocal.getUserId());
        job.setCredential(AuthUtil.getUserCredential());
        return job;
    }
}
