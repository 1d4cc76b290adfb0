// Stand-in for the outside job scheduler's registry of job kinds: each names the executor class that runs it.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
    EXTERNAL_ACTION_JOB("com.calvodex.servicedesk.jobexecutors.ExternalActionJobExecutor"),
    TIMER_ACTION_JOB("com.calvodex.servicedesk.jobexecutors.TimerActionJobExecutor"),
    APPROVAL_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.ApprovalNotificationJobExecutor"),
    COMMENT_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.CommentNotificationJobExecutor"),
    MAIL_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.MailNotificationJobExecutor"),
    CHANGE_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.ChangeNotificationJobExecutor"),
    RELEASE_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.ReleaseNotificationJobExecutor"),
    TASK_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.TaskNotificationJobExecutor"),
    PROJECT_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.ProjectNotificationJobExecutor"),
    COMMON_ACTIONS_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.CommonActionsNotificationJobExecutor");

    private String executorClassName;

    JobExecutorEnum(String executorClassName) {
        this.executorClassName = executorClassName;
    }

    public String getExecutorClassName() {
        return executorClassName;
    }
}
