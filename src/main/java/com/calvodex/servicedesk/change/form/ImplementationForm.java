package com.calvodex.servicedesk.change.form;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation stage of a change as stored: its tasks (task forms).
 */
public class ImplementationForm
{
    private List taskForms = new ArrayList();

    public List getTaskForms()
    {
        return taskForms;
    }

    public void setTaskForms(List taskForms)
    {
        this.taskForms = taskForms;
    }
}
