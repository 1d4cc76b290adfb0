package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Backup approvers: who approves for a technician on leave (TechUnavailability), and the mail
 * telling the technician what the backup decided.
 */
public class SDBackupApproverUtil
{
    private static Logger logger = Logger.getLogger(SDBackupApproverUtil.class.getName());
    private static SDBackupApproverUtil instance = null;

    private SDBackupApproverUtil()
    {
    }

    public static synchronized SDBackupApproverUtil getInstance()
    {
        if (instance == null) {
            instance = new SDBackupApproverUtil();
        }
        return instance;
    }

    // The backup of the approver if the approver is on leave today (a DateUnAvailability day of
    // the leave), else null.
    public Long getBackupApproverID(Long approverId) throws Exception
    {
        Row leave = WorkOrderUtil.getInstance().isTechnicianOnLeave(approverId, System.currentTimeMillis());
        return leave == null ? null : (Long) leave.get("BACKUPTECHNICIANID");
    }

    // Mails the approver (OBO_APPROVERID of the approval) that the backup (its APPROVERID) approved or rejected in their place.
    public void notifyOriginalApprover(Long approverId, Long backupApproverId, String module, Long entityId, boolean isActionTaken, boolean isApproved) throws Exception
    {
        String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
        if (!isActionTaken || toAddress == null || "".equals(toAddress)) {
            return;
        }
        String backupName = ServiceDeskUtil.getInstance().getUserName(backupApproverId);
        String decision = String.valueOf(SDResourceBundle.getI18nMsg(isApproved ? "sdp.approval.approved" : "sdp.approval.rejected"));
        String title = module + " " + entityId + " : " + decision;
        String description = backupName + " : " + decision + " (" + module + " " + entityId + ")";
        // While the job scheduler runs, the mail is queued as a backup-approving notification job.
        if (JobScheduler.isJobSchedulerRunning()) {
            JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
            jobInputObjectStore.addObject("email", toAddress);
            jobInputObjectStore.addObject("subject", title);
            jobInputObjectStore.addObject("description", description);
            JSONObject jobInputJson = new JSONObject().put("ENTITY_NAME", "BackUp_Approving").put("ENTITY_ID", entityId).put("NOTIFY_FROM", "SDBackupApproverUtil");
            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
            return;
        }
        NotificationFactory.getInstance().sendMail(new OutgoingMailBuilder().setToAddress(toAddress).setTitle(title).setDescription(description).setSystemNotification(true).build());
    }
}
