/*
 * Struts form bean for a solution: title, description, topic, linked problem, approval status and
 * public flag, each with a getter and a setter. The approval status id is kept as a String while
 * the other ids are Long, and the public flag defaults to false.
 */
package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;
import java.util.logging.Logger;

public class SolutionForm extends ActionForm {

    private static Logger logger = Logger.getLogger(SolutionForm.class.getName());

    private String approvalStatusID = null;
    private Long problemID = null;
    private String title = null;

    public String getApprovalStatusID() {
        return approvalStatusID;
    }

    public void setProblemID(Long problemID) {
        this.problemID = problemID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private Long solutionID = null;
    private String description = null;
    private Long topicID = null;
    /**
     * Exposed as getIsPublic/setIsPublic, so the bean property name is isPublic.
     */
    private boolean isPublic = false;

    public Long getProblemID() {
        return problemID;
    }

    public String getTitle() {
        return title;
    }

    public void setApprovalStatusID(String approvalStatusID) {
        this.approvalStatusID = approvalStatusID;
    }

    public Long getSolutionID() {
        return solutionID;
    }

    public void setSolutionID(Long solutionID) {
        this.solutionID = solutionID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getTopicID() {
        return topicID;
    }

    public void setTopicID(Long topicID) {
        this.topicID = topicID;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
}
