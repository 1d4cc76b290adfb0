/*
 * Holds one approval action as plain fields with getters and setters, all null or false until set.
 * The only derived value is getApproverId, which prefers a numeric approvedBy and otherwise reads
 * APPROVERID from ApprovalDetails by the numeric approvalId. Lookup failures are logged and give
 * null, so callers must handle a null approver.
 */
package com.calvodex.servicedesk.helpdesk.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action taken on an approval: which approval of which entity, the decision, the comment, the
 * key of the mail it came from and who took it.
 */
public class ApprovalBean
{
    /**
     * Used only by getApproverId, to log a failed approver lookup.
     */
    private static Logger logger = Logger.getLogger(ApprovalBean.class.getName());

    private String approvalId = null;
    /**
     * Unlike the other ids here, the level id is held as a Long rather than as text.
     */
    private Long approvalLevelId = null;
    private String entityId = null;
    private String module = null;
    private String approvalAction = null;
    private String approvalKey = null;
    private String approvedBy = null;
    private String comment = null;
    private boolean isFromZia = false;

    public String getApprovalId()
    {
        return approvalId;
    }

    public void setApprovalId(String approvalId)
    {
        this.approvalId = approvalId;
    }

    public Long getApprovalLevelId()
    {
        return approvalLevelId;
    }

    public void setApprovalLevelId(Long approvalLevelId)
    {
        this.approvalLevelId = approvalLevelId;
    }

    public String getEntityId()
    {
        return entityId;
    }

    public void setEntityId(String entityId)
    {
        this.entityId = entityId;
    }

    public String getModule()
    {
        return module;
    }

    public void setModule(String module)
    {
        this.module = module;
    }

    public String getApprovalAction()
    {
        return approvalAction;
    }

    public void setApprovalAction(String approvalAction)
    {
        this.approvalAction = approvalAction;
    }

    public String getApprovalKey()
    {
        return approvalKey;
    }

    public void setApprovalKey(String approvalKey)
    {
        this.approvalKey = approvalKey;
    }

    public String getApprovedBy()
    {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy)
    {
        this.approvedBy = approvedBy;
    }

    // The user acting: the one given, or else the approver the approval was sent to.
    public Long getApproverId()
    {
        // Only an all-digit value counts: "42" gives 42L, while a name, an empty string or "-5"
        // falls through to the lookup; digits beyond Long range make Long.valueOf throw here,
        // outside the try.
        if (approvedBy != null && approvedBy.matches("\\d+")) {
            return Long.valueOf(approvedBy);
        }
        // Without a numeric approval id there is nothing to look up, so the result is null.
        if (approvalId == null || !approvalId.matches("\\d+")) {
            return null;
        }
        try {
            // Reads APPROVERID of the ApprovalDetails row whose APPROVALID equals the id; the cast
            // needs that column to come back as a Long.
            return (Long) DBUtilities.getInstance().getResultObject("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), Long.valueOf(approvalId), QueryConstants.EQUAL), "APPROVERID");
        } catch (Exception ex) {
            // Any failure, including an approval id too long for a Long, is logged at INFO and the
            // method goes on to return null rather than throw.
            logger.log(Level.INFO, "Approver of approval " + approvalId + " not read", ex);
        }
        return null;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public boolean isFromZia()
    {
        return isFromZia;
    }

    public void setIsFromZia(boolean isFromZia)
    {
        this.isFromZia = isFromZia;
    }
}
