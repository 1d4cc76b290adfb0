package com.calvodex.servicedesk.change.form;

/**
 * A change as stored, stage by stage, as copying a change reads it.
 */
public class ChangeForm
{
    private SubmissionForm submissionForm = new SubmissionForm();
    private PlanningForm planningForm = new PlanningForm();
    private ImplementationForm implementationForm = new ImplementationForm();

    public SubmissionForm getSubmissionForm()
    {
        return submissionForm;
    }

    public PlanningForm getPlanningForm()
    {
        return planningForm;
    }

    public ImplementationForm getImplementationFormObject()
    {
        return implementationForm;
    }
}
