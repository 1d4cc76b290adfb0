/*
 * Renders the cells and column headers of a task list view, filling each column's
 * rendered-attribute map with a VALUE and sometimes a LINK. renderHeader stores per-request data
 * in request attributes: the milestone title map, the child-to-parents dependency JSON and the
 * list of non-editable task ids. renderCell and its helpers read those attributes back, so headers
 * must be rendered before cells in the same request. renderCell picks a branch by property name.
 * Editable columns are wrapped in paired display and edit divs plus hidden inputs for inline
 * editing, except for tasks on the non-editable list. checkIfColumnRendererable hides columns
 * based on the "from" request parameter and the user type.
 */
package com.adventnet.servicedesk.tasks.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Renders the cells and headers of the task list view, building the inline edit markup for each column.
 */
public class ShowTaskDetailsListTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(ShowTaskDetailsListTransformer.class.getName());
    /**
     * One encoder instance serves every render path: decoding stored text, HTML-encoding display
     * text and encoding attribute values.
     */
    XSSEncoder xssEncoder = XSSEncoder.getInstance();

    /**
     * Method to render the Cell.
     *
     * @param tableContext the table Context
     * @throws Exception when any failure
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // This is the mutable map the list renderer reads back, so putting VALUE sets the cell
        // markup and putting LINK makes the cell a hyperlink.
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        // Filled by renderHeader; task ids in this list get plain values without the inline edit
        // wrappers. It is dereferenced unconditionally in the field helpers, so it must already be
        // set when cells render.
        ArrayList nonEditableList = (ArrayList) request.getAttribute("NonEditableTaskList");
        // The column alias comes from the column configuration rather than the property name, and
        // only the milestone branch below uses it.
        String columnalias = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        if ("TITLE".equals(propName)) {
            String taskId = ((Long) tableContext.getAssociatedPropertyValue("Taskid")).toString();
            // The stored text is decoded once, then encoded separately for each context: fully for
            // the title attribute, and after trimming for the visible text. Trimming therefore
            // counts decoded characters; "A&amp;B" is three characters ("A&B") when trimmed.
            String txt = xssEncoder.decodeHTML((String) tableContext.getPropertyValue());
            String title = xssEncoder.encodeHTMLAttribute(txt);
            // The cell starts with the dependency icon span, and the title span is appended after
            // it in every module branch.
            String titleValue = getDependencyIconHTML(tableContext);
            txt = StringUtil.getInstance().getTrimmedString(txt, getTrimLengthForScreenWidth(tableContext));
            txt = xssEncoder.encodeHTML(txt);
            String mod = xssEncoder.decodeHTML((String) tableContext.getAssociatedPropertyValue("MODULE"));
            // Both request parameters go into single-quoted JavaScript arguments, so they pass
            // through encodeJSStringLiteral. A missing parameter becomes the text "null".
            String url = "showTaskDetails('" + taskId + "','" + encodeJSStringLiteral(request.getParameter("targetframe")) + "','" + encodeJSStringLiteral(request.getParameter("from")) + "')";
            String urlText = "javascript:" + url;
            // Module names are compared as "Project" and, case-insensitively, "Request" here,
            // while the MODULE branch compares lowercase values. Project tasks link to the
            // milestone task form when MILESTONEID is set and to the project task form otherwise.
            if ("Project".equals(mod)) {
                Long mileId = (Long) tableContext.getAssociatedPropertyValue("MILESTONEID");
                if (mileId != null) {//milestone
                    titleValue += "<span title='" + title + "'>" + txt + "</span>";
                    columnProperties.put("LINK", "javascript:loadEditMileStoneTaskForm('" + taskId + "')");
                }
                else {
                    titleValue += "<span title='" + title + "'>" + txt + "</span>";
                    columnProperties.put("LINK", "javascript:loadEditProjectTaskForm('" + taskId + "')");
                }
            } 
            else if ("Request".equalsIgnoreCase(mod)) {
                titleValue += "<span title='" + title + "'>" + txt + "</span>";
                Long taskWorkorderID = (Long) tableContext.getAssociatedPropertyValue("WORKORDERID");
                if (taskWorkorderID != null) {
                    // The work order personality is cached in the request under a single key, so
                    // only the first row with a work order loads it and later rows reuse the
                    // stored object.
                    DataObject woDO = (DataObject) request.getAttribute("workorderPersonality");
                    if(woDO == null){
                        woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(taskWorkorderID);
                        request.setAttribute("workorderPersonality", woDO);
                    }
                    // The details link is set only when the task has a work order id.
                    columnProperties.put("LINK", urlText);
                }
                // Requester users never get a link on request tasks, even if one was just set
                // above.
                if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                    columnProperties.remove("LINK");
                }
            }
            else {
                titleValue += "<span title='" + title + "'>" + txt + "</span>";
                columnProperties.put("LINK", urlText);
            }
            columnProperties.put("VALUE", titleValue);
            // Each rendered task id is added to a session list whose key includes the current
            // helpdesk value.
            CommonUtil.getInstance().addEntityIDsToSession(request, "TASKID_LIST_" + MDHThreadLocal.getHelpdesk(), new Long(taskId));
        }
        else if ("PER_OF_COMPLETION".equals(propName)) {
            Integer percentage = (Integer) tableContext.getPropertyValue();
            // A null percentage renders as 0. The same number sets both the fill width and the
            // label, so 40 gives "width:40%" and "40%".
            if (percentage == null) {
                percentage = 0;
            }
            columnProperties.put("VALUE", "<span class='ui-progressbar1'><span style='width:" + percentage + "%;' class='ui-progressbar1-fill'></span></span><span class='ui-progressbar1-after'>" + percentage + "%</span>");
        }
        else if ("MODULE".equals(propName)) { 
            // Maps known lowercase module values to localized labels. Any other value leaves VALUE
            // as it was.
            String module = xssEncoder.decodeHTML((String) tableContext.getPropertyValue());
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            if ("request".equals(module)) {
                columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.request"));
            } 
            else if ("problem".equals(module)) {
                columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.problem"));
            } 
            else if ("change".equals(module)) {
                columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.change"));
            } 
             else if ("release".equals(module)) {
                columnProperties.put("VALUE", bnd.getString("common.release"));
            } 
            else if ("general".equals(module)) {
                columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.general"));
            } 
            else if ("project".equals(module)) {
                columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.project"));
            } 
            else if ("milestone".equals(module)) {
                columnProperties.put("VALUE", bnd.getString("sdp.project.taskattribute.module.milestone"));
            }
        }
        else if ("GROUPID".equals(propName)) {
            String module = xssEncoder.decodeHTML((String) tableContext.getAssociatedPropertyValue("MODULE"));
            Boolean isEditEnabled = true;
            // Group cells of project, milestone and general tasks are not editable, but still go
            // through the group/technician path so the marked-group display applies.
            if ("project".equals(module) || "milestone".equals(module) || "general".equals(module)) {
                isEditEnabled = false;
            }
            columnProperties.put("VALUE", constructTaskListFieldHTML(tableContext, "TaskGroup", isEditEnabled, true, nonEditableList));
        } 
        else if ("OWNERID".equals(propName)) {
            // Owner cells are editable for every module, unless the task is on the non-editable
            // list.
            columnProperties.put("VALUE", constructTaskListFieldHTML(tableContext, "TaskOwner", true, true, nonEditableList));
        }
        else if("CREATEDBY".equals(propName)){
            // A null creator shows "-"; otherwise the name is HTML-encoded.
            columnProperties.put("VALUE", (tableContext.getPropertyValue() != null)?xssEncoder.encodeHTML(tableContext.getPropertyValue().toString()):"-");
        }
        else if("CREATEDDATE".equals(propName)){
            Long datetime = (Long) tableContext.getPropertyValue();
            columnProperties.put("VALUE", CommonUtil.getInstance().getDispTimeFromLong(datetime));
        }
        else if ("SCHEDULEDENDTIME".equals(propName)) {
            // Each date column is paired with its counterpart (start with end, end with start).
            // The counterpart's value is stored as compareFieldValue on the edit div.
            columnProperties.put("VALUE", constructDateElementHTML(tableContext, "ScheduleEndTime", "SCHEDULEDSTARTTIME", nonEditableList));
        }
        else if ("SCHEDULEDSTARTTIME".equals(propName)) {
            columnProperties.put("VALUE", constructDateElementHTML(tableContext, "ScheduleStartTime", "SCHEDULEDENDTIME", nonEditableList));
        }
        else if ("ACTUALSTARTTIME".equals(propName)) {
            columnProperties.put("VALUE", constructDateElementHTML(tableContext, "ActualStartTime", "ACTUALENDTIME", nonEditableList));
        }
        else if ("ACTUALENDTIME".equals(propName)) {
            columnProperties.put("VALUE", constructDateElementHTML(tableContext, "ActualEndTime", "ACTUALSTARTTIME", nonEditableList));
        }
        else if ("MILESTONEID".equals(columnalias) && "project".equals(request.getParameter("from"))) {
            if (tableContext.getAssociatedPropertyValue("MILESTONEID") instanceof Long) {
                Long mileId = (Long) tableContext.getAssociatedPropertyValue("MILESTONEID");
                HashMap milestoneID_TitleMap = (HashMap) request.getAttribute("MilestoneID_TitleMap");
                if (milestoneID_TitleMap.containsKey(mileId)) {
                    columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().trimStrLength(milestoneID_TitleMap.get(mileId).toString(), 50)));
                }
                else {
                    columnProperties.put("VALUE", "-");
                }
            }
            else {
                // A non-Long milestone value is passed through as the cell text.
                columnProperties.put("VALUE", (String) tableContext.getAssociatedPropertyValue("MILESTONEID"));
            }
        }
        else if ("STATUSID".equals(propName) || "STATUSNAME".equals(propName)) {
            // Status, priority and type are editable without the group/technician handling, so
            // they get the plain display/edit div pair.
            columnProperties.put("VALUE", constructTaskListFieldHTML(tableContext, "TaskStatus", true, false, nonEditableList));
        }
        else if ("PRIORITYID".equals(propName)) {
            columnProperties.put("VALUE", constructTaskListFieldHTML(tableContext, "TaskPriority", true, false, nonEditableList));
        }
        else if ("TASKTYPEID".equals(propName)) {
            columnProperties.put("VALUE", constructTaskListFieldHTML(tableContext, "TaskType", true, false, nonEditableList));
        }
        else if ("ESTIMATEDEFFORT".equals(propName)) {
            // The three effort parts are combined into one display string; an empty result shows
            // "-".
            Long estimationDays = (Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTDAYS");
            Long estimationHours = (Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTHOURS");
            Long estimationMinutes = (Long) tableContext.getAssociatedPropertyValue("ESTIMATEDEFFORTMINUTES");
            String displayEstimation = TaskUtils.getInstance().getEstimatedEffortDisplayString(estimationDays, estimationHours, estimationMinutes, null);
            if ("".equals(displayEstimation)) {
                displayEstimation = "-";
            }
            columnProperties.put("VALUE", displayEstimation);
        }
        else if ("ADDTIONAL_COST".equals(propName)) {
            // The cost is shown as its string form; the header for this column carries the cost
            // unit.
            Double actualCost = (Double) tableContext.getPropertyValue();
            String actualCostString = com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(actualCost);
            columnProperties.put("VALUE", actualCostString);
        }
        else if ("DESCRIPTION".equals(propName)) {
            // A null description becomes empty, HTML is stripped to plain text, and text longer
            // than 250 characters is cut. A 300-character text keeps its first 250 characters
            // followed by " ...". The result is then encoded, and empty output shows "-".
            String descValue = (String) tableContext.getPropertyValue() != null ?  (String) tableContext.getPropertyValue() : "";
            String desc = HtmlParser.getInstance().getPlainTextFromHtml(descValue);
            if(desc.length()>250){
               desc = desc.substring(0, 250)+" ...";
            }
            String value = XSSEncoder.getInstance().encodeHTML(desc);
            if (value != null && !value.equals("")) {
                columnProperties.put("VALUE", value);
            } 
            else {
                columnProperties.put("VALUE", "-");
            }
        }
        else if (propName != null && !"DUMMY".equals(propName)) {
            columnProperties.put("VALUE", tableContext.getPropertyValue());
        }
        else {
            String mod = xssEncoder.decodeHTML((String) tableContext.getAssociatedPropertyValue("MODULE"));
            String url = null;
            String permission=null;
            if ("request".equals(mod)) {
                permission="ViewRequests";
                Long reqId = (Long) tableContext.getAssociatedPropertyValue("WORKORDERID");
                url=new String("/WorkOrder.do?woMode=viewWO&woID="+reqId);
                columnProperties.put("VALUE", "Request Id : " + reqId);
            }
            else if ("problem".equals(mod)) {
               permission="ViewProblems";
                Long probId = (Long) tableContext.getAssociatedPropertyValue("PROBLEMID");
                url=new String("/ProblemDetails.cc?PROBLEMID="+probId);
                columnProperties.put("VALUE", "Problem Id : " + probId);
            }
            else if ("change".equals(mod)&& ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                permission="ViewChanges";
                Long chnId = (Long) tableContext.getAssociatedPropertyValue("CHANGEID");
                url=new String("/ChangeDetails.do?CHANGEID="+chnId);
                columnProperties.put("VALUE", "Change Id : " + chnId);
            }
            else if ("release".equals(mod)&& ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
                permission="ViewReleases";
                Long releaseId = (Long) tableContext.getAssociatedPropertyValue("RELEASEID");
                url = "/ui/releases?entity_id=" + releaseId + "&mode=detail";
                columnProperties.put("VALUE", "Release Id : " + releaseId);
            }
            else if ("project".equals(mod)||"milestone".equals(mod)) {
                // Project and milestone tasks put LINK before the permission check below, so the
                // link stays even if the check with this empty permission name returns false.
                permission="";
                Long projID = (Long) tableContext.getAssociatedPropertyValue("PROJECTID");
                url=new String("/ProjectAction.do?submitaction=ViewProject&projectid="+projID);
                columnProperties.put("VALUE", "Project Id : " + projID);
                columnProperties.put("LINK", url);
            }
            else {
                columnProperties.put("VALUE", "");
            }
            // The URL is non-null only in the recognized module branches, and the link is added
            // when the user holds the chosen view permission.
            if(url!= null && permission!=null)
            {
                Boolean ispermitted = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getRequest(), permission);
                if(ispermitted){
                    columnProperties.put("LINK", url);
                }
            }
        }
    }

    @Override
    public void renderHeader(TransformerContext transCtx) {
        // The default header is rendered first. Any failure while caching request data is logged
        // and swallowed, so the header still renders but the cells may later find the attributes
        // unset.
        super.renderHeader(transCtx);
        try {
            HttpServletRequest req = transCtx.getViewContext().getRequest();
            String propName = transCtx.getPropertyName();
            if (propName != null) {
                // The cost header becomes the display name followed by the cost unit in
                // parentheses.
                if ("ADDTIONAL_COST".equals(propName)) {
                    String cost_unit = CommonUtil.getInstance().getCostUnit();
                    transCtx.getRenderedAttributes().put("VALUE", transCtx.getDisplayName() + " (" + cost_unit + ")");
                }
            }
            // The milestone title map is loaded once per request, on the first header rendered
            // when opened from a project, using the PROJECTID associated value.
            if ("project".equals(req.getParameter("from")) && req.getAttribute("MilestoneID_TitleMap") == null) {
                Long projID = (Long) transCtx.getAssociatedPropertyValue("PROJECTID");
                LinkedHashMap milestoneID_TitleMap = MileStoneUtil.getInstance().getMilestoneID_TitleMap(new Object[]{projID});
                req.setAttribute("MilestoneID_TitleMap", milestoneID_TitleMap);
            }
            // Dependencies are computed once, while rendering the TITLE header, for every task id
            // in the data model. getDependencyIconHTML then checks each row against the result.
            if ("TITLE".equals(propName)) {
                ArrayList taskIDs = getTaskIDsOfList(transCtx);
                req.setAttribute("child_ParentsJSON", new JSONObject(TaskDependencyUtils.getInstance().getChild_ParentsMap(taskIDs)));
            }
            // The non-editable list is computed once per request. Views whose unique id lacks
            // "ShowTaskDetails" get an empty list, so all their tasks stay editable.
            if (req.getAttribute("NonEditableTaskList") == null) {
                ArrayList nonEditableTaskList = new ArrayList();
                if (transCtx.getViewContext().getUniqueId().contains("ShowTaskDetails")) {
                    nonEditableTaskList = TaskScopeUtils.getInstance().getNonEditableTaskList(transCtx);
                }
                req.setAttribute("NonEditableTaskList", nonEditableTaskList);
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "\u00a0Exception\u00a0occurs\u00a0while\u00a0rendering\u00a0headers\u00a0of\u00a0listview\u00a0:\u00a0{0}", ex.getMessage());
        }
    }

    private static String encodeJSStringLiteral(String value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
            else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Collects the TASKID value of each row in the table model, finding the column index by name.
     * It relies on the model having a TASKID column.
     */
    private ArrayList getTaskIDsOfList(TransformerContext transCtx) throws Exception {
        CVTableModelImpl cvmodel = (CVTableModelImpl) (CVTableModelImpl) transCtx.getDataModel();
        ArrayList taskIDs = new ArrayList();
        int rowCount = cvmodel.getRowCount();
        List columns = Arrays.asList(CVTableModelImpl.getColumnNames(cvmodel.getColumns()));
        int taskid_index = columns.indexOf("TASKID");
        for (int i = 0; i < rowCount; i++) {
            taskIDs.add((Long) cvmodel.getValueAt(i, taskid_index));
        }
        return taskIDs;
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String from = tableContext.getRequest().getParameter("from");
        String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        boolean isHomeAllTasks = "HomeAllTasks".equals(from) || (ServiceDeskUtil.isMSPLicense() && "account_tab".equals(from));
        if (!isHomeAllTasks) {
            Boolean allTasks = true;
            if ("DUMMY".equals(propName) || "MODULE".equals(propName)) {
                return false;
            }
        }
        // The "from" value here is read from the table context's request, not from the view
        // context's request fetched above.
        if ("request".equals(from) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && ("MODULE".equals(propName) || "CREATEDBY".equals(propName) || "TASKTYPEID".equals(propName) || "ADDTIONAL_COST".equals(propName) || "CREATEDDATE".equals(propName))) {
            return false;
        }
        if ("MILESTONEID".equals(propName) && !"project".equals(from)) {
            return false;
        }
        if ((isHomeAllTasks || "project".equals(from)) && "TASKINDEX".equals(propName)) {
            return false;
        }
        if (("project".equals(from) || "milestone".equals(from)) && ("GROUPID".equals(propName) || "MARKEDGROUP".equals(propName))) {
            return false;
        }
        if ("ISOVERDUE".equals(propName)) {
            return false;
        }
        return true;
    }

    /**
     * The wrapper span is emitted for every row so the click handler exists. The icon is added
     * only when the task id string is a key of the dependency JSON stored by renderHeader.
     */
    private String getDependencyIconHTML(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String taskId = ((Long) tableContext.getAssociatedPropertyValue("Taskid")).toString();
        String dependencyImgTxt = "<span id='dependencyImgSpan' onclick='parent.jQuery(\"#hoveringTooltip\").remove();'>";
        if (request.getAttribute("child_ParentsJSON") != null) {
            JSONObject child_ParentsJSON = (JSONObject) request.getAttribute("child_ParentsJSON");
            if (child_ParentsJSON.has(taskId)) {
                dependencyImgTxt += "<img src='images/spacer.gif' class='dependencyimg' taskid='" + taskId + "'>";
            }
        }
        dependencyImgTxt += "</span>";
        return dependencyImgTxt;
    }

    /**
     * An overdue task gets the overdue icon; otherwise four non-breaking spaces take its place,
     * keeping status text aligned across rows.
     */
    private String constructTaskStatusOverDueHTML(TransformerContext tableContext) throws Exception {
        String value = "&nbsp;&nbsp;&nbsp;&nbsp;";
        Boolean isOverDue = (Boolean) tableContext.getAssociatedPropertyValue("ISOVERDUE");
        if (isOverDue) {
            value = "<img hspace='2' align='absmiddle' class='task-overdue-icon' src='/images/spacer.gif'>";
        }
        return value;
    }

    /**
     * Builds the display value, prefixing status with the overdue marker, and shows null, empty or
     * "null" values as "-". Tasks on the non-editable list return the plain value. Otherwise the
     * value is wrapped for inline editing only when isEditEnabled is true.
     */
    private String constructTaskListFieldHTML(TransformerContext tableContext, String field, Boolean isEditEnabled, Boolean isGroupTech, ArrayList nonEditableList) throws Exception {
        String value = "";
        value = getTaskListFieldDispValue(tableContext, field);
        if ("TaskStatus".equals(field)) {
            value = constructTaskStatusOverDueHTML(tableContext) + value;
        }
        if (value == null || "null".equals(value) || "".equals(value)) {
            value = "-";
        }
        Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
        if (nonEditableList.contains(taskID)) {
            return value;
        }
        if (isEditEnabled) {
            value = constructTaskListEditDiv(tableContext, value, field, isGroupTech);
        }
        return value;
    }

    /**
     * Group and owner fields use the group/technician display div. Other fields get a display div
     * and a hidden edit div, with ids built as prefix_attr_taskId, for example Disp_TaskStatus_42
     * and Edit_TaskStatus_42. Hidden inputs are appended afterwards and only add content for group
     * and owner.
     */
    private String constructTaskListEditDiv(TransformerContext tableContext, String value, String attr, Boolean isGroupTech) throws Exception {
        Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
        if (isGroupTech) {
            value = constructGroupTechDispDiv(tableContext, value, attr);
        }
        else {
            // The edit div carries the value from getAttributeIDValue as attrValue; the display
            // div click calls editTaskList with the attribute name and task id.
            value = "<div id='Disp_" + attr + "_" + taskID + "' name='TaskListInlineDisplayDiv'" + " module='" + tableContext.getAssociatedPropertyValue("MODULE") + "'" + " onclick=\"editTaskList('" + attr + "', " + taskID + ")\" ><span class='cb-arrow'>" + value + "</span></div>" + "<div class='hide' id='Edit_" + attr + "_" + taskID + "' attrValue='" + getAttributeIDValue(tableContext, null) + "'></div>";
        }
        value = constructTaskListHiddenFields(tableContext, value, attr);
        return value;
    }

    /**
     * If the row has a marked group or technician, the display text and attrValue switch to the
     * marked entry and marked is true. Otherwise unAssigned is true only when both GROUPID and
     * OWNERID are null. An empty box_ div is placed before the display div.
     */
    private String constructGroupTechDispDiv(TransformerContext tableContext, String value, String attr) throws Exception {
        Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
        Object attrValue = (Object) getAttributeIDValue(tableContext, null);
        Boolean marked = false;
        Boolean unAssigned = false;
        if (isMarkedGroupTech(tableContext)) {
            value = getMarkedGroupTechHTML(tableContext, value);
            attrValue = getMarkedGroupTechValue(tableContext);
            marked = true;
        }
        else if (tableContext.getAssociatedPropertyValue("GROUPID") == null && tableContext.getAssociatedPropertyValue("OWNERID") == null) {
            unAssigned = true;
        }
        value = "<div id='box_" + attr + "_" + taskID + "'></div>" + "<div id='Disp_" + attr + "_" + taskID + "' name='TaskListInlineDisplayDiv' onclick=\"editTaskList('" + attr + "', " + taskID + ")\" marked='" + marked + "' unAssigned='" + unAssigned + "' attrValue='" + attrValue + "' module='" + tableContext.getAssociatedPropertyValue("MODULE") + "'" + " onclick=\"editTaskList('" + attr + "', " + taskID + ")\" ><span class='cb-arrow'>" + value + "</span></div>";
        return value;
    }

    /**
     * A Long property is looked up as a display name for the given field and HTML-encoded, and an
     * unmatched field yields "". Any other value is cast to String and returned unencoded; a null
     * value returns null, which the caller shows as "-".
     */
    private String getTaskListFieldDispValue(TransformerContext tableContext, String field) throws Exception {
        String value = "";
        if ((tableContext.getPropertyValue() instanceof Long)) {
            if ("TaskPriority".equals(field)) {
                value += xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPriorityName((Long) tableContext.getPropertyValue()));
            }
            else if ("TaskType".equals(field)) {
                value += xssEncoder.encodeHTML(CommonUtil.getInstance().getDispTasktypeName((Long) tableContext.getPropertyValue()));
            }
            else if ("TaskGroup".equals(field)) {
                value += xssEncoder.encodeHTML(CommonUtil.getInstance().getDispGroupName((Long) tableContext.getPropertyValue()));
            }
            else if ("TaskOwner".equals(field)) {
                value += xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long) tableContext.getPropertyValue()));
            }
            else if ("TaskStatus".equals(field)) {
                value += xssEncoder.encodeHTML(CommonUtil.getInstance().getDispStatusName((Long) tableContext.getPropertyValue()));
            }
        }
        else {
            value = (String) tableContext.getPropertyValue();
        }
        return value;
    }

    /**
     * Returns the marked group for the group column and the marked technician for the owner
     * column, or null for any other property.
     */
    private Long getMarkedGroupTechValue(TransformerContext tableContext) throws Exception {
        if ("GROUPID".equals(tableContext.getPropertyName())) {
            return (Long) tableContext.getAssociatedPropertyValue("MARKEDGROUP");
        }
        else if ("OWNERID".equals(tableContext.getPropertyName())) {
            return (Long) tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
        }
        return null;
    }

    /**
     * Replaces the value only when the marked entry for this column exists. An owner cell whose
     * row has only a marked group keeps its original value.
     */
    private String getMarkedGroupTechHTML(TransformerContext tableContext, String value) throws Exception {
        Long markedGroup = (Long) tableContext.getAssociatedPropertyValue("MARKEDGROUP");
        Long markedTech = (Long) tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
        String markedIconHTML = "  <img style='position:relative;top:2px;' class='mark-icon' src='images/spacer.gif'>";
        if ("GROUPID".equals(tableContext.getPropertyName()) && markedGroup != null) {
            value = markedIconHTML + xssEncoder.encodeHTML(CommonUtil.getInstance().getDispGroupName(markedGroup));
        }
        else if ("OWNERID".equals(tableContext.getPropertyName()) && markedTech != null) {
            value = markedIconHTML + xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName(markedTech));
        }
        return value;
    }

    /**
     * True when either the marked group or the marked technician is set.
     */
    private Boolean isMarkedGroupTech(TransformerContext tableContext) throws Exception {
        Long markedGroup = (Long) tableContext.getAssociatedPropertyValue("MARKEDGROUP");
        Long markedTech = (Long) tableContext.getAssociatedPropertyValue("MARKEDTECHNICIAN");
        if (markedGroup == null && markedTech == null) {
            return false;
        }
        return true;
    }

    /**
     * Only group and owner attributes get hidden inputs: the site id plus the counterpart
     * assignment, so the owner cell carries a group id and the group cell carries an owner id.
     * Each value is read from a fixed associated index, and a different index is used when the row
     * is marked.
     */
    private String constructTaskListHiddenFields(TransformerContext tableContext, String value, String attr) throws Exception {
        Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
        String groupColName = "GROUPID";
        String techColName = "OWNERID";
        if (isMarkedGroupTech(tableContext)) {
            groupColName = "MARKEDGROUP";
            techColName = "MARKEDTECHNICIAN";
        }
        if ("TaskGroup".equals(attr)||"TaskOwner".equals(attr)) {
            value += "<div id='Hidden_" + attr + "_" + taskID + "'>" + "<input type='hidden' id='Task_SiteID' value='" + tableContext.getAssociatedPropertyValue("SITEID") + "'>";
            if ("TaskOwner".equals(attr)) {
                if ("MARKEDGROUP".equals(groupColName)) {
                    value += "<input type='hidden' id='Task_GroupID' value='" + tableContext.getAssociatedIndexedValue(28) + "'>";
                }
                else {
                    value += "<input type='hidden' id='Task_GroupID' value='" + tableContext.getAssociatedIndexedValue(5) + "'>";
                }
            }
            else {
                if ("MARKEDTECHNICIAN".equals(techColName)) {
                    value += "<input type='hidden' id='Task_OwnerID' value='" + tableContext.getAssociatedIndexedValue(29) + "'>";
                }
                else {
                    value += "<input type='hidden' id='Task_OwnerID' value='" + tableContext.getAssociatedIndexedValue(6) + "'>";
                }
            }
        }
        return value;
    }

    private String constructTaskListEditDivForDateElement(TransformerContext tableContext, String value, String attr, Long compDateElementValue) throws Exception {
        Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
        // The true third argument to editTaskList marks a date field. The edit div stores the raw
        // long value and the counterpart date as compareFieldValue.
        value = "<div id='Disp_" + attr + "_" + taskID + "' name='TaskListInlineDisplayDiv'" + " module='" + tableContext.getAssociatedPropertyValue("MODULE") + "'" + " onclick=\"editTaskList('" + attr + "', " + taskID + ",true)\"><span class='calstm'>" + value + "</span></div>" + "<div class='hide' id='Edit_" + attr + "_" + taskID + "' attrValue='" + (Long) tableContext.getPropertyValue() + "' compareFieldValue='" + compDateElementValue + "'></div>";
        return value;
    }

    /**
     * Formats the date for display. For the scheduled end time, it appends the schedule difference
     * computed against the actual end time. Tasks on the non-editable list get the plain text
     * without edit divs.
     */
    private String constructDateElementHTML(TransformerContext tableContext, String attribute, String compareDateElement, ArrayList nonEditableList) throws Exception {
        Long datetime = (Long) tableContext.getPropertyValue();
        Long compareDatetime = (Long) tableContext.getAssociatedPropertyValue(compareDateElement);
        Long taskID = (Long) tableContext.getAssociatedPropertyValue("Taskid");
        String dateString = CommonUtil.getInstance().getDispTimeFromLong(datetime);
        if ("ScheduleEndTime".equals(attribute) && dateString != "-") {
            HashMap map = TaskUtils.getInstance().getTaskDiffDays(datetime, (Long) tableContext.getAssociatedPropertyValue("ACTUALENDTIME"), tableContext.getViewContext().getRequest());
            String[] diff = (String[]) (String[]) map.get("scheduleDiff");
            // The first two entries of the scheduleDiff array are joined inside parentheses after
            // the date.
            dateString += " ( " + diff[0] + diff[1] + ")";
        }
        if (!nonEditableList.contains(taskID)) {
            dateString = constructTaskListEditDivForDateElement(tableContext, dateString, attribute, compareDatetime);
        }
        return dateString;
    }
}
