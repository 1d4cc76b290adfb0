package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Base of the older (v2) API's module executors: each runs the calls of its module (tasks,
 * ...) on the form of the call, through the module's own server logic.
 */
public abstract class SDPAPIV2ModuleExecutor {

    private static Logger logger = Logger.getLogger(SDPAPIV2ModuleExecutor.class.getName());

    protected SDPAPIForm apiForm;

    protected MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm) {
        this.apiForm = apiForm;
    }

    /** The module's action for the call's operation. */
    public abstract String getSubmitAction() throws Exception;

    /** Field name to its kind (Integer, DateTime, Percentage ...), for checking the input. */
    public abstract Map getFieldTypeMap() throws Exception;

    /** The name a record of the module goes by in the input, e.g. "task". */
    public abstract String getSingularModuleName() throws Exception;

    /** The client's field name to the server's parameter name, for a record of the input. */
    public abstract Map getClientToServerParamMappings() throws Exception;

    /** The client's URL parameter name to the server's parameter name. */
    public abstract Map getRequestParamMapping() throws Exception;

    public abstract List getMandatoryInputFields() throws Exception;

    /** The actions that need the id of a record in the URL. */
    public abstract String[] getIDRequiredSubmitAction() throws Exception;

    /** The list view that lists the module's records, or null when the call is not a listing. */
    public abstract String getListDispatchMapping() throws Exception;

    /** The client's field name to the column of the list view. */
    public abstract Map getListClientToServerParamMappings() throws Exception;

    /** The client's fields in the order a record is given back when the client names none. */
    public abstract String[] getDefaultFields() throws Exception;

    /** Fills the listed records' fields that the list view does not give directly. */
    public abstract void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> idList) throws Exception;

    /** Runs the call: the status and the records it gives back go on the form. */
    public abstract Object performOperation() throws Exception;
}
