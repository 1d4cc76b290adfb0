/*
 * Serves task-template actions behind the web UI: it writes one task template's fields as an XML
 * fragment for a form, sets the two trigger-task flags on a request template, and creates tasks in
 * bulk from selected templates. selectTaskTemplate loads the template, picks which owner and group
 * values to emit from the "from" module, then passes the same writer to
 * getCommonTaskTemplateValues for the fields every module shares. The request-based trigger update
 * parses parameters and delegates to the overload that builds the database update. getInstance
 * hands out one shared instance, and its constructor sets the static messageUtil used for
 * permission errors.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateTaskUiUtils {

	private static Logger logger = Logger.getLogger(TemplateTaskUiUtils.class.getName());

	/**
	 * Cached shared instance, set on the first successful getInstance call, either from the class
	 * ServiceDeskUtil supplies for "TemplateTaskUi_UTIL" or a plain instance.
	 */
	private static TemplateTaskUiUtils templateTaskUiUtils = null;
	/**
	 * Static but assigned in the constructor, so each new instance, including a subclass instance,
	 * replaces it for every caller.
	 */
	private static MessageUtil messageUtil = null;

	/**
	 * Synchronized so concurrent first calls build only one instance; if the lookup throws before
	 * the field is set, the exception is logged at INFO and null is returned.
	 */
	public static synchronized TemplateTaskUiUtils getInstance () {
        try {
            if (templateTaskUiUtils == null) {
                templateTaskUiUtils = (TemplateTaskUiUtils) ServiceDeskUtil.getUtilClassInstance("TemplateTaskUi_UTIL",null);
                if (templateTaskUiUtils == null) {
                    // Fallback when ServiceDeskUtil supplies no class for the key.
                    templateTaskUiUtils = new TemplateTaskUiUtils();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return templateTaskUiUtils;
	}

	/**
	 * Protected so a subclass supplied through the lookup can still run this initialisation.
	 */
	protected TemplateTaskUiUtils(){
		messageUtil = MessageUtil.getInstance();
	}

    /**
     * Update the form with Task Template details during Quick Actions
     * @param request
     * @param response
     * @throws Exception
     */
    public void selectTaskTemplate(SDRequestWrapper request, HttpServletResponse response) throws Exception {
        String message = null;
        String status = null;
        String error = null;
		HashMap hM = new HashMap();
        TaskTemplateForm form1 = null;
        Long siteId = null;
        String from = request.getParameter("from");
        String templateId = request.getParameter("templateId");
        XSSEncoder xssEncoder = XSSEncoder.getInstance();
        // The literal text "null" counts as absent, leaving siteId null; any other value must
        // parse as a Long, and a parse failure here throws before any XML is written.
        if (request.getParameter("siteId")!=null && !"null".equals(request.getParameter("siteId"))) {
            siteId = new Long(request.getParameter("siteId"));
        }
        // Content type and encoding are set before getWriter, because the servlet writer takes its
        // charset at the moment it is obtained.
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        PrintWriter pout = response.getWriter();
        pout.print("<result>");
        try {
            // Calls marked as coming from "QuickLink" are refused for non-technicians; the thrown
            // exception is caught below and reported as status 400 like any other failure.
            if("QuickLink".equals(request.getParameter("from")) && !HdServiceDeskUtil.getInstance().isTechnician()){
        		throw messageUtil.constructSDException("sdp.common.operation.autherror");
        	}
            form1 = TemplateTaskUtils.getInstance().getTaskTemplateDetails(new Long(templateId));
            status = "200";
            message = "success";
        } catch (Exception e) {
            status = "400";
            message = "Error while fetching Task Template details"+e;
            error = "Error while fetching Task Template details"+e;
            logger.log(Level.SEVERE,(" Exception while trying to get the Task Template details : "), e);
        }
        // STATUS and MESSAGE are written on both paths; when an error was caught, only ERROR
        // follows and every template field is skipped.
        pout.print("<STATUS>"+status+"</STATUS>");
        pout.print("<MESSAGE>"+xssEncoder.encodeXML(message)+"</MESSAGE>");
        if (error != null) {
            pout.print("<ERROR>"+xssEncoder.encodeXML(error)+"</ERROR>");
        } else {
            pout.print("<FROM>"+xssEncoder.encodeXML(from)+"</FROM>");
            // Project and milestone tasks: owner and marked technician are sent only when their
            // ids appear in the user list for that module and site, so a template user no longer
            // eligible here is dropped.
            if("project".equals(from) || "milestone".equals(from)){
		if(form1.getOwnerid() != null && CommonUtil.getInstance().getTaskUserList(from, siteId).containsKey(form1.getOwnerid())){
                    pout.print("<OWNERID>"+form1.getOwnerid()+"</OWNERID>");
		    }
		    if(form1.getMarkedTechnicianID() != null && CommonUtil.getInstance().getTaskUserList(from, siteId).containsKey(form1.getMarkedTechnicianID()  )){
                    pout.print("<MARKEDTECHNICIAN>"+form1.getMarkedTechnicianID()+"</MARKEDTECHNICIAN>");
			}
            } else if(from.equals("request") || from.equals("problem") || from.equals("change")){
			    hM = TaskScopeUtils.getInstance().getGroupTechForTask(from, siteId, form1.getGroupid() ,form1.getOwnerid());
                if (hM.get("GROUPID")!=null) {
                    pout.print("<GROUPID>"+(Long)hM.get("GROUPID")+"</GROUPID>");
                }
                if (hM.get("OWNERID")!=null) {
                    pout.print("<OWNERID>"+(Long)hM.get("OWNERID")+"</OWNERID>");
                }
			    hM = TaskScopeUtils.getInstance().getGroupTechForTask(from, siteId, form1.getMarkedGroupID(),form1.getMarkedTechnicianID());
                if (hM.get("GROUPID")!=null) {
                    pout.print("<MARKEDGROUPID>"+(Long)hM.get("GROUPID")+"</MARKEDGROUPID>");
                }
                if (hM.get("OWNERID")!=null) {
                    pout.print("<MARKEDTECHNICIAN>"+(Long)hM.get("OWNERID")+"</MARKEDTECHNICIAN>");
                }
            } else{
                 // Any other module sends at most one of the two: with owner 5 and marked
                 // technician 7 only OWNERID 5 is written, and MARKEDTECHNICIAN appears only when
                 // the owner is null.
                 if(form1.getOwnerid() != null) {
                     pout.print("<OWNERID>"+(Long)form1.getOwnerid()+"</OWNERID>");
                 } else if(form1.getMarkedTechnicianID() != null) {
                     pout.print("<MARKEDTECHNICIAN>"+form1.getMarkedTechnicianID()+"</MARKEDTECHNICIAN>");
                 }
            }
            // Shared fields follow the module-specific ones inside the same result element.
            pout = getCommonTaskTemplateValues(pout, form1);
        }
        // The root element is closed and the writer closed on both success and error paths.
        pout.print("</result>");
        pout.close();
	}

    /**
     * Text fields pass through encodeXML, while ids, flags and effort values are concatenated as
     * they are, so a null getter prints the text "null". The element names, spelled as written,
     * form the response format, and the same writer is returned so the caller can keep printing.
     */
    public PrintWriter getCommonTaskTemplateValues(PrintWriter pout, TaskTemplateForm form1) throws Exception {
		XSSEncoder xssEncoder = XSSEncoder.getInstance();
	    pout.print("<ISGROUPTECHMARKED>"+form1.getIsGroupTechMarked()+"</ISGROUPTECHMARKED>");
	    pout.print("<DESCRIPTION>"+xssEncoder.encodeXML(form1.getDescription())+"</DESCRIPTION>");
	    pout.print("<COMMENTS>"+xssEncoder.encodeXML(form1.getComments())+"</COMMENTS>");
	    pout.print("<TITLE>"+xssEncoder.encodeXML(form1.getTitle())+"</TITLE>");
	    pout.print("<STATUSID>"+form1.getStatusid()+"</STATUSID>");
	    pout.print("<PRIORITYID>"+form1.getPriorityid()+"</PRIORITYID>");
	    pout.print("<TASKTYPE>"+form1.getTasktypeid()+"</TASKTYPE>");
	    pout.print("<ADDTIONALCOST>"+form1.getAddtional_cost()+"</ADDTIONALCOST>");
        pout.print("<ESTIMATIODDAYS>"+form1.getEstimatedEffortDays()+"</ESTIMATIODDAYS>");
	    pout.print("<ESTIMATIODHOURS>"+form1.getEstimatedEffortHours()+"</ESTIMATIODHOURS>");
	    pout.print("<ESTIMATIODMINUTES>"+form1.getEstimatedEffortMinutes()+"</ESTIMATIODMINUTES>");
	    return pout;
	}

    /**
     * Update the trigger task configured option in the Request template
     * @param request
     * @throws Exception
     */
    public void updateRequestTemplateTriggerTasks(SDRequestWrapper request) throws Exception {
        // Any failure, such as a missing or non-numeric reqTempID, is logged and swallowed, so
        // callers never see an exception from this method.
        try {
            Long reqTempID = new Long(request.getParameter("reqTempID"));
            // parseBoolean yields false for anything other than a case-insensitive "true",
            // including a missing parameter, so an absent flag switches that trigger off.
            boolean triggerWhenCreate = Boolean.parseBoolean(request.getParameter("triggerWhenCreate"));
            boolean triggerWhenApprove = Boolean.parseBoolean(request.getParameter("triggerWhenApprove"));
            updateRequestTemplateTriggerTasks(reqTempID, triggerWhenCreate, triggerWhenApprove);//update the trigger task option in the Request template
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error while updating trigger tasks of Request template - "+request.getParameter("reqTempID"));
            e.printStackTrace();
        }
    }

    /**
     * Update the trigger task configured option in the Request template
     * @param reqTemplateID
     * @param triggerWhenCreate
     * @param triggerWhenApprove
     * @throws Exception
     */
    public void updateRequestTemplateTriggerTasks(Long reqTemplateID, boolean triggerWhenCreate, boolean triggerWhenApprove) throws Exception {
        // Both flags are written on every call, overwriting the stored values even when only one
        // of them changed.
        UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_List");
        updateQuery.setUpdateColumn("TRIGGERTASKONCREATE", triggerWhenCreate);
        updateQuery.setUpdateColumn("TRIGGERTASKONAPPROVE", triggerWhenApprove);
        updateQuery.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemplateID, 0));
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Adds task from the list of Task Templates
     * @param request
     * @throws Exception
     */
    public void addTasksFromTaskTemplates(HttpServletRequest request) throws Exception {
        Boolean ispermitted = true;
        String idList = request.getParameter("idList");
        // Ids are kept as Strings in an Object array, the form in which createTaskFromTemplateDO
        // receives them.
        Object[] templateids = idList.split(",");
        String assocentity = request.getParameter("associatedEntityId");
        String module = request.getParameter("entity");
        String projectid = request.getParameter("projectid");
        if(templateids != null && templateids.length >=1){

            // The associated entity id must parse as a Long, and permission for that module and
            // entity is checked before any task is created.
            Long tempEntityid = new Long(assocentity);
            ispermitted = TaskScopeUtils.getInstance().isAllowedToAddTask(module, tempEntityid);
            if(ispermitted){
                Map failedMap = TemplateTaskReqUtils.getInstance().createTaskFromTemplateDO(templateids, assocentity, module, projectid, null);

                // generalFailure takes precedence over failedToComplete; the success message is
                // added only when the returned map holds neither key.
                if (failedMap.get("generalFailure")!=null) {
                    HdServiceDeskUtil.addFailureMessage(request,
                        ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tasktemplate.addbulktasks.failure")+
                        "--"+((List)failedMap.get("generalFailure")).toString(), true);
                } else if(failedMap.get("failedToComplete") != null){
                    // Tasks that were created but could not be completed are handed on so
                    // closing-rule status messages are attached to the wrapped request.
                    TemplateTaskReqUtils.getInstance().appendClosingRulesStatusMessage((List)failedMap.get("failedToComplete"), new SDRequestWrapper(request));
                } else {
                    HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tasktemplate.addbulktasks.success"));
                }
            } else{
                // Without permission no task is created and the auth error propagates to the
                // caller.
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
        } else {
            logger.log(Level.WARNING,"Task Id list is null. No tasks Add, hence Returning.");
            return;
        }
    }
}
