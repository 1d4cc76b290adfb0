package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Map;
import java.util.logging.Logger;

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
}
