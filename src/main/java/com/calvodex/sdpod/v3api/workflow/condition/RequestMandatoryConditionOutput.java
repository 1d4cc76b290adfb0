package com.calvodex.sdpod.v3api.workflow.condition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the mandatory-field checks of one request transition found: open tasks and checklists,
 * unfinished dependencies, and the template's fields.
 */
public class RequestMandatoryConditionOutput {

    public JSONObject templateFieldsJSON = null;

    public ArrayList openTasksList = new ArrayList();

    public boolean isAssociatedTasksClosed = true;

    public ArrayList openChecklistsList = new ArrayList();

    public boolean isAssociatedChecklistsClosed = true;

    public boolean isDependencyReqClosedFailure = false;

    public JSONArray depends_on_requests = null;
}
