// Stand-in for the outside job scheduler: runs queued jobs in-process, each by a new instance of its kind's executor class.
package com.calvodex.jobscheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobScheduler {

    private static Logger logger = Logger.getLogger(JobScheduler.class.getName());

    private static volatile ScheduledExecutorService timer = null;
    private static volatile ExecutorService workers = null;

    public static synchronized void start() {
        if (isJobSchedulerRunning()) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(threads("JobScheduler"));
        workers = Executors.newCachedThreadPool(threads("JobExecutor"));
        logger.log(Level.INFO, "Job scheduler started");
        JobQueue.queuePendingJobs();
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            workers.shutdownNow();
            timer = null;
            workers = null;
        }
    }

    public static boolean isJobSchedulerRunning() {
        ScheduledExecutorService current = timer;
        return current != null && !current.isShutdown();
    }

    // Runs the job after delay milliseconds on the worker threads.
    static void schedule(JobInfoObject job, long delay) {
        job.setStatus(JobSchedulerStatusEnum.QUEUED);
        ExecutorService pool = workers;
        ScheduledExecutorService current = timer;
        current.schedule(() -> { pool.submit(() -> run(job)); }, Math.max(delay, 0), TimeUnit.MILLISECONDS);
    }

    // The job runs under the portal and user (signed in with the user's credential) it was queued
    // under. A job over its executor's time limit is reported to the executor and left to finish.
    private static void run(JobInfoObject job) {
        job.setStatus(JobSchedulerStatusEnum.RUNNING);
        JobExecutorImpl executor = null;
        try {
            MDHThreadLocal.setHelpdeskId(job.getHelpdeskId());
            MDHThreadLocal.setUserId(job.getUserId());
            AuthUtil.setUserCredential(job.getCredential());
            executor = (JobExecutorImpl) Class.forName(job.getJobExecutor().getExecutorClassName()).getConstructor(JobInfoObject.class).newInstance(job);
            JobExecutorImpl jobExecutor = executor;
            Future<?> execution = workers.submit(() -> {
                MDHThreadLocal.setHelpdeskId(job.getHelpdeskId());
                MDHThreadLocal.setUserId(job.getUserId());
                AuthUtil.setUserCredential(job.getCredential());
                try {
                    jobExecutor.execute();
                    return null;
                } finally {
                    MDHThreadLocal.remove();
                    AuthUtil.flushCredentials();
                }
            });
            long timeOut = executor.getTimeOutInMilliSeconds();
            if (timeOut > 0) {
                try {
                    execution.get(timeOut, TimeUnit.MILLISECONDS);
                } catch (TimeoutException toe) {
                    executor.onJobExecutionTimeOut(toe);
                    execution.get();
                }
            } else {
                execution.get();
            }
            job.setStatus(JobSchedulerStatusEnum.COMPLETED);
        } catch (Throwable t) {
            job.setStatus(JobSchedulerStatusEnum.FAILED);
            Throwable cause = t instanceof java.util.concurrent.ExecutionException && t.getCause() != null ? t.getCause() : t;
            logger.log(Level.SEVERE, "Job " + job + " failed", cause);
            if (executor != null) {
                try {
                    executor.onJobExecutionFailure(cause instanceof Exception ? (Exception) cause : new Exception(cause));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failure handler of job " + job.getJobId() + " failed", e);
                }
            }
        } finally {
            MDHThreadLocal.remove();
            AuthUtil.flushCredentials();
        }
    }

    private static ThreadFactory threads(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
