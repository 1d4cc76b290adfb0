/*
 * Turns chat-bot actions into service desk operations and JSON replies, reading the conversation's
 * earlier answers from per-user bot memory. slashCommand records whether the user is working with
 * request or change approvals. reply branches on the action name to do one of several things:
 * search solutions or announcements, create requests, show a request summary, add tasks, comments
 * or notes, pick up a request, act on approvals, or check that a request id is valid.
 * nodeValidator decides whether the bot may enter a node. All three share the memory map keyed by
 * the user's bot id. Values such as my_approval, site_list or request ids must be saved there by
 * earlier steps before the branch that reads them runs.
 */
package com.calvodex.servicedesk.ziabot.subroutines;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.BotSubRoutine;
import com.zlabs.ziabb.utils.BotException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields. Every call gets its conversation state from the BotMemory passed in, under the
 * user's bot id.
 */
public class SDPSubRoutines implements BotSubRoutine
{
    /**
     * Stores "a" for request approvals or "b" for change approvals under my_approval, matching the
     * action case-insensitively. pendingapproval_summary, take_action and nodeValidator later read
     * that code. Any other action leaves my_approval as it was. The caller's forward target is
     * always echoed back unchanged.
     */
    public JSONObject slashCommand(BotMemory memory, BotState botstate, String userBotId, String userinput, String action, String forward) throws BotException
    {
        if("request pending approvals".equalsIgnoreCase(action)){        
            memory.save(userBotId, "my_approval", "a");
        } else if("change pending approvals".equalsIgnoreCase(action)){
            memory.save(userBotId, "my_approval", "b");
        }    
        // Clears the memory flags on every slash command, whatever the action. It runs after the
        // save, so the my_approval value just written is part of the map it works on.
        ZiaBotUtil.clearFlagsInMemory(memory.load(userBotId));
        return new JSONObject().put("forward",forward);
    }

    /**
     * Compares the action name case-insensitively against a chain of branches. At most one branch
     * runs. Each branch either fills the json built here, replaces it with a helper's reply, or
     * returns early. An action that matches no branch returns an empty object. Any exception is
     * printed and rethrown as one generic BotException, including BotExceptions raised inside a
     * branch. Early returns skip the action hit count at the end.
     */
    public JSONObject reply(BotMemory memory, BotState botstate, String userBotId, String userinput, String action) throws BotException
    {
        JSONObject json = new JSONObject(), messageObject = new JSONObject(), responseObject = new JSONObject();
        // Shared by the announcement and summary branches. The == 2000 tests unbox the Long, so
        // they compare numbers, not references.
        Long status_code = null;
        try
        {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // Holds answers that earlier nodes saved for this user. Reads from it are cast to
            // String. A missing key gives null, and most branches then fail with an exception that
            // the outer catch turns into the generic BotException.
            Map memMap = memory.load(userBotId);
            // Both actions take userinput as a JSON object with subject and description. They
            // differ only in which template a new request uses.
            if(action.equalsIgnoreCase("solution_recommendation") || action.equalsIgnoreCase("create_incident_template_request")) {
                JSONObject request_object = new JSONObject(userinput);
                // When the input already carries is_request_created, nothing is created here. The
                // reply confirms the given id with a request link and forwards to mainbot:::100.
                if(request_object.has("is_request_created")) {
                    responseObject.put("text", bnd.getString("common.request.created"));
                    responseObject.put("link_required",true);
                    responseObject.put("link_details", new JSONObject().put("id",request_object.getLong("id")).put("module", "request"));
                    responseObject.put("action_status", "action_completion");
                    messageObject.put("message_details", responseObject).put("message_type", "text");
                    json = new JSONObject()
                                .put("list", new JSONArray().put(messageObject))
                                .put("forward", "mainbot:::100");
                } else {  
                    boolean isAddMoreDetails = false;                  
                    // getString throws when subject or description is absent. Both are trimmed, so
                    // whitespace-only text counts as empty in the checks below.
                    String subject = request_object.getString("subject").trim();
                    String description = request_object.getString("description").trim();
                    // is_add_more_details marks in memory that the user wants to add details.
                    // is_mandatory_warning is recorded only together with it. The local flag makes
                    // an empty solution search forward to mainbot:::2 instead of creating a
                    // request.
                    if (request_object.has("is_add_more_details")) {
                        if(request_object.has("is_mandatory_warning")) {
                            memMap.put("is_mandatory_warning", true);
                        }
                        memMap.put("is_request_add_more_details", true);
                        isAddMoreDetails = true;
                    } 
                    JSONObject resultObject = null;
                    // HTML is stripped only for searching. The request created below still gets
                    // the original, unstripped description.
                    String  htmlStrippedDesc = !description.isEmpty() ? HtmlParser.getInstance().getPlainTextFromHtml(description) : "";
                    // Solutions are searched only when some text is present. For example, subject
                    // "VPN down" with a description whose plain text is empty gives search_str
                    // "VPN down". Both texts present give a two-element array.
                    if(!subject.isEmpty() || !htmlStrippedDesc.isEmpty()) {
                        JSONObject inputObj = new JSONObject()
                                        .put("user_id", userId)
                                        .put("user_id", userId)
                                        .put("bnd", bnd)
                                        .put("action", action);
                        if(htmlStrippedDesc.isEmpty()) {
                            inputObj.put("search_str", subject);
                        } else if(subject.isEmpty()) {
                            inputObj.put("search_str", htmlStrippedDesc);
                        }
                        else{
                            inputObj.put("search_str", new JSONArray().put(subject).put(htmlStrippedDesc));
                        }
                        resultObject = ZiaBotUtil.getSolutionResponse(inputObj);
                    }
                    // Non-empty data at list[0].message_details.data means solutions were found,
                    // so they are returned instead of creating a request. If the result lacks that
                    // path, the getters throw and the outer catch takes over.
                    if (resultObject != null && !resultObject.getJSONArray("list").getJSONObject(0).getJSONObject("message_details").getJSONArray("data").isEmpty()) {
                        json = resultObject;
                    } else if(isAddMoreDetails) {
                        json.put("forward", "mainbot:::2");
                    } else {
                        // The incident template id comes from memory under
                        // select_incidenttemplate. Otherwise the default template is used.
                        // Long.valueOf throws when the stored id is missing or not numeric.
                        String template_id;
                        JSONObject messObj = new JSONObject();
                        if (action.equalsIgnoreCase("create_incident_template_request")) {
                            template_id = (String) memMap.get("select_incidenttemplate");
                        } else {
                            template_id = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
                        }
                        ZiaBotUtil.checkDefaultTemplateSite(messObj, Long.valueOf(template_id));
                        WorkOrder woBean =  (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                        woBean.setSubject(subject);
                        if (!description.isEmpty()){
                            woBean.setDescription(description);
                        }
                        woBean.setRequesterID(userId);
                        woBean.setTemplateID(Long.valueOf(template_id));
                        // When the template has no default site and a site choice is needed, no
                        // request is created yet. The reply asks the user to pick a site, and the
                        // create_request_with_site branch later finishes the job using site_list
                        // and request_properties from memory.
                        if (!messObj.has("defaultTemplateSite") && ZiaBotUtil.isSiteOptionRequired(woBean, userId, memMap)) {
                            json = ZiaBotUtil.getSiteForwardResponse(bnd.getString("common.select.a.value", new String[]{bnd.getString("common.site")}));
                        } else {
                            // Adds the request through the API layer as the current user. The
                            // result goes into getOutputResponse together with messObj.
                            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request",null, EntityOperation.ADD, woBean, null, null, null, false,false,false, userId, true, null, false);
                            messObj.put("entity","request");
                            messObj.put("success_message", bnd.getString("common.request.created"));
                            messObj.put("link_required",true);
                            // solutions_empty is the forward key for a request created after a
                            // search found nothing. The other create branches use success.
                            messObj.put("forward_key","solutions_empty");
                            messObj.put("message_type","text");
                            messObj.put("action_status", "action_completion");
                            // Builds the user-facing reply from the API outcome and the success
                            // text, link flag and forward key in messObj.
                            json = ZiaBotUtil.getOutputResponse(apiRequest, messObj);
                        } 
                    }
                } 
            } else if(action.equalsIgnoreCase("solution_satisfaction")){
                String input=(String) memMap.get("solution_satisfaction");
                String forward=input.equals("a")?"satisfied":"not_satisfied";
                String nodeid=input.equals("a")?"4":"5";
                json.put("key",forward);
                ZiaBotUtil.loadNodeHitCount(Long.valueOf(nodeid));
            }
            else if(action.equalsIgnoreCase("order_resource")) {
                JSONObject request_object = new JSONObject(userinput);
                if(request_object.has("is_request_created")) {
                    JSONObject responseObj = new JSONObject();
                    responseObj.put("text", bnd.getString("common.request.created"));
                    responseObj.put("link_required",true);
                    responseObj.put("link_details", new JSONObject().put("id",request_object.getLong("id")).put("module", "request"));
                    responseObj.put("action_status", "action_completion");
                    messageObject.put("message_details", responseObj).put("message_type", "text");
                    json = new JSONObject().put("key", "success")
                                .put("list", new JSONArray().put(messageObject));
                } else {
                    String template_id = (String) memMap.get("select_servicetemplate");
                    JSONObject messObj = new JSONObject();
                    ZiaBotUtil.checkDefaultTemplateSite(messObj, Long.valueOf(template_id));
                    WorkOrder woBean =  (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setSubject(request_object.getString("subject"));
                    String description = request_object.getString("description").trim();
                    if (!description.isEmpty()){
                        woBean.setDescription(description);
                    }
                    woBean.setRequesterID(userId);
                    woBean.setTemplateID(new Long(template_id));
                    if (!messObj.has("defaultTemplateSite") && ZiaBotUtil.isSiteOptionRequired(woBean, userId, memMap)) {
                        json = ZiaBotUtil.getSiteForwardResponse(bnd.getString("common.select.a.value", new String[]{bnd.getString("common.site")}));
                    } else {
                        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request",null, EntityOperation.ADD, woBean, null, null, null,false,false,false, userId,true, null, false);
                        messObj.put("entity","request");
                        messObj.put("success_message", bnd.getString("common.request.created"));
                        messObj.put("link_required",true);
                        messObj.put("forward_key","success");
                        messObj.put("message_type","text");
                        messObj.put("action_status", "action_completion");
                        json = ZiaBotUtil.getOutputResponse(apiRequest, messObj);
                    } 
                }
            } else if ("search_solutions".equalsIgnoreCase(action)) {
                // The raw userinput is the search string, with no HTML stripping or trimming.
                json = ZiaBotUtil.getSolutionResponse(new JSONObject().put("user_id", userId).put("search_str", userinput).put("bnd", bnd).put("action", action));
            } else if ("search_announcements".equalsIgnoreCase(action)) {
                // Lists at most 3 announcements whose title matches the input, starting at index
                // 1. Only id and title are returned, and the total count is requested. The same
                // field list doubles as the display columns.
                JSONArray fieldsReq = new JSONArray();
                fieldsReq.put("id");
                fieldsReq.put("title");
                JSONObject listInfo = new JSONObject();
                listInfo.put("row_count", 3);
                listInfo.put("get_total_count", true);
                listInfo.put("start_index", 1);
                // Backslashes in the user's text are escaped before it goes into the search
                // criteria.
                listInfo.put("search_fields", new JSONObject().put("title", ZiaBotUtil.escapeBackslash(userinput)));
                JSONArray announcementArray = new JSONArray();
                listInfo.put("fields_required", fieldsReq);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("announcement", new JSONObject().put("list_info", listInfo), null, null, null, userId, false, false, null, null, null, false);
                // Reads the status from the first response_status entry. Only 2000 builds a reply.
                // Any other code throws "Internal error", which the outer catch replaces with its
                // own message.
                JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
                status_code = statusObj.getLong("status_code");
                if (status_code == 2000) {
                    // The announcements sit under the entity's plural name in the result JSON.
                    announcementArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
                    responseObject.put("response_format", "json")
                                        .put("empty_message", bnd.getString("zia.bot.announcements.empty"))
                                        .put("module", "announcement")
                                        .put("show_entityid", false)
                                        .put("data", announcementArray)
                                        .put("display_columns", fieldsReq)
                                        .put("list_info", listInfo)
                                        .put("action_status", "action_completion");
                    messageObject.put("message_details", responseObject).put("message_type", "list");
                    json.put("key", "success").put("list", new JSONArray().put(messageObject));
                } else {
                    throw new BotException("Internal error");
                }
            }
            else if (action.equalsIgnoreCase("view_request_summary")) {
                // Validates the id saved under view_summary before any API call. Whether the user
                // is retrying goes to the validator and to the invalid-input reply.
                String id = (String) memMap.get("view_summary");
                boolean isretried = ZiaBotUtil.bot.getHistory().checkRetryAttempts(userBotId);
                JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid", id).put("is_retried", isretried);
                boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                if(!isValidInput) {
                    // Returns early with the invalid-input reply, so no action hit is counted for
                    // this attempt.
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd", bnd));
                } else {
                    JSONArray data = new JSONArray();
                    JSONArray display_columns = new JSONArray();
                    // These display columns sit in a local array that does not reach the reply.
                    // The summary rows below carry their own labels.
                    display_columns.put("id").put("subject").put("priority").put("technician").put("duebytime");
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(id), EntityOperation.GET, null, null, null, null, false, false, false, userId,false, null, false);
                    // A status of 2000 builds the summary and 4000 shows the first API error
                    // message with param_prompt so the user can re-enter the id. Any other code
                    // leaves json empty.
                    status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");
                    if(status_code == 2000) {
                        JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("request");
                        // These are the fallback values. A field is used only when it is present
                        // and not JSON null, so an unassigned request shows the "not assigned"
                        // text and "-" for due time and priority.
                        String technician = bnd.getString("sdp.request.common.notassigned");
                        String duebytime = "-";
                        String priority = "-";
                        if(reqObj.has("technician") && reqObj.get("technician")!=JSONObject.NULL){
                            technician = reqObj.getJSONObject("technician").getString("name");
                        }
                        if(reqObj.has("due_by_time") && reqObj.get("due_by_time")!=JSONObject.NULL){
                            duebytime = reqObj.getJSONObject("due_by_time").getString("display_value");
                        }
                        if(reqObj.has("priority") && reqObj.get("priority")!=JSONObject.NULL){
                            priority = reqObj.getJSONObject("priority").getString("name");
                        }
                        data.put(new JSONObject().put(bnd.getString("common.title"), reqObj.getString("subject")));
                        data.put(new JSONObject().put(bnd.getString("common.priority"), priority));
                        data.put(new JSONObject().put(bnd.getString("common.technician"), technician));
                        data.put(new JSONObject().put(bnd.getString("sdp.requests.common.duebytime"), duebytime));
                        // Adds a markdown-style link. For id 42 the target is
                        // /WorkOrder.do?woMode=viewWO&woID=42, and the label is the "view details"
                        // text.
                        data.put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](/WorkOrder.do?woMode=viewWO&woID=" + reqObj.get("id") + ")"));
                        messageObject.put("message_details", new JSONObject().put("data", data)
                                                                            .put("action_status", "action_completion"))
                                .put("message_type", "summary");
                        json.put("key", "success").put("list", new JSONArray().put(messageObject));
                    } else if(status_code == 4000) {
                        JSONObject failureMsg = (JSONObject) apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getJSONArray("messages").get(0);
                        messageObject.put("message_details", new JSONObject().put("text", failureMsg.getString("message"))
                                .put("action_status", "param_prompt"))
                                .put("message_type", "text");
                        json.put("key", "error").put("list", new JSONArray().put(messageObject));
                    }
                }
            }
            else if (action.equalsIgnoreCase("add_task_request_validation")) {
                // Only checks that the id saved under requestid_addtask is valid. On success it
                // returns key success without calling the API.
                String id = (String) memMap.get("requestid_addtask");
                boolean isretried = ZiaBotUtil.bot.getHistory().checkRetryAttempts(userBotId);
                JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid", id).put("is_retried", isretried);
                boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                if(isValidInput) {
                    return new JSONObject().put("key", "success");
                } else {
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd", bnd));
                }
            }
            else if (action.equalsIgnoreCase("add_task_request")){
                String id = (String) memMap.get("requestid_addtask");
                // Builds the task URL from the saved request id. For id "15" the path is
                // /requests/15/tasks. The task title is the text saved under addtask_details.
                String urlPath = "/requests"+"/"+id+"/tasks";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                JSONObject taskJSON = new JSONObject();
                taskJSON.put("title",memMap.get("addtask_details"));
                APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_task",null, EntityOperation.ADD, taskJSON, navInfo, null, null, false,false,true, userId, false, null, false);
                JSONObject messObj = new JSONObject();
                messObj.put("entity","task");
                messObj.put("success_message", bnd.getString("api.added.success", new String[]{bnd.getString("common.task")}));
                messObj.put("link_required",true);
                messObj.put("forward_key","success");
                messObj.put("message_type","text");
                messObj.put("action_status", "action_completion");
                json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
            }
            else if(action.equalsIgnoreCase("add_taskcomments_request") || action.equalsIgnoreCase("update_taskcomments_request")){
                if (action.equalsIgnoreCase("add_taskcomments_request")) {
                    String request_id = (String) memMap.get("requestid_add_taskcomments");
                    String task_id = (String) memMap.get("addcomments_task");
                    String comment = (String) memMap.get("addtask_comment_details");
                    String cleaned_comment = StringUtil.getInstance().getCleanHTML(comment);
                    // When cleaning removes everything from a non-empty comment, it is treated as
                    // disallowed markup. The error text is returned and no API call is made. An
                    // empty comment passes through as empty content.
                    if (cleaned_comment.isEmpty() && comment.length() > 0) {
                        json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
                    } else {
                        // For request 15 and task 3 the path is /requests/15/tasks/3/comments.
                        // Only the cleaned comment is sent.
                        String urlPath = "/requests" + "/" + request_id + "/tasks" + "/" + task_id + "/comments";
                        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                        JSONObject inputJSON = new JSONObject();
                        inputJSON.put("content", cleaned_comment);
                        APIRequest apiResponse = SDPAPIUtil.invokeAPICall("comment", null, EntityOperation.ADD, inputJSON, navInfo, null, null, false,false,false, userId, false, null, false);
                        JSONObject messObj = new JSONObject();
                        messObj.put("entity", "task");
                        messObj.put("success_message", bnd.getString("sdp.request.history.addcomments"));
                        messObj.put("forward_key", "success");
                        messObj.put("message_type", "text");
                        messObj.put("action_status", "action_completion");
                        json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                    }
                } else {
                    String request_id = (String) memMap.get("requestid_update_taskcomments");
                    String task_id = (String) memMap.get("updatecomments_task");
                    String comment_id = (String) memMap.get("updatecomments_comment");
                    String comment = (String) memMap.get("updatetask_comment_details");
                    String cleaned_comment = StringUtil.getInstance().getCleanHTML(comment);
                    if (cleaned_comment.isEmpty() && comment.length() > 0) {
                        json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
                    } else {
                        // Adds the comment id to the path, for example
                        // /requests/15/tasks/3/comments/9. The same id is also passed as the
                        // entity id, and new Long throws if it is not numeric.
                        String urlPath = "/requests" + "/" + request_id + "/tasks" + "/" + task_id + "/comments" + "/" + comment_id;
                        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                        JSONObject inputJSON = new JSONObject();
                        inputJSON.put("content", cleaned_comment);
                        APIRequest apiResponse = SDPAPIUtil.invokeAPICall("comment", new Long(comment_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false,false,false, userId, false, null, false);
                        JSONObject messObj = new JSONObject();
                        messObj.put("entity", "task");
                        messObj.put("success_message", bnd.getString("sdp.request.history.updatecomments"));
                        messObj.put("forward_key", "success");
                        messObj.put("message_type", "text");
                        messObj.put("action_status", "action_completion");
                        json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                    }
                }
            }
            else if(action.equalsIgnoreCase("add_notes_request")){
                // The note goes to /requests/{id}/notes. The same rule as for comments applies: a
                // non-empty note that cleans to empty is rejected.
                String id = (String) memMap.get("addnote_requestid");
                String urlPath = "/requests"+"/"+id+ "/" + "notes";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                JSONObject inputJSON = new JSONObject();
                String noteDescription = (String) memMap.get("addnote_notedetail");
                String cleanedNoteDescription = StringUtil.getInstance().getCleanHTML(noteDescription);
                if (cleanedNoteDescription.isEmpty() && noteDescription.length() > 0) {
                    json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
                } else {
                    inputJSON.put("description", cleanedNoteDescription);
                    APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputJSON, navInfo, null, null, false,false,false, userId, false, null, false);
                    JSONObject messObj = new JSONObject();
                    messObj.put("success_message", bnd.getString("api.added.success",new String[]{bnd.getString("common.notes")}));
                    messObj.put("forward_key", "success");
                    messObj.put("message_type", "text");
                    messObj.put("action_status", "action_completion");
                    json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                }
            }
            else if(action.equalsIgnoreCase("update_notes_requset")){
                String request_id = (String) memMap.get("updatenotes_requestid");
                String note_id = (String) memMap.get("updatenotes_noteslist");
                String note_text = (String) memMap.get("updatenotes_details");
                String cleaned_note_text = StringUtil.getInstance().getCleanHTML(note_text);
                if (cleaned_note_text.isEmpty() && note_text.length() > 0) {
                    json = ZiaBotUtil.getOutputResponse(bnd.getString("common.xss.action.error"), "text", "action_completion");
                } else {
                    // Updates one note. The note id is used in the path and again as the entity
                    // id.
                    String urlPath = "/requests"+"/"+request_id+"/notes"+"/"+note_id;
                    NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                    JSONObject inputJSON=new JSONObject();
                    inputJSON.put("description", cleaned_note_text);
                    APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_note",new Long(note_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false,false,false, userId, false, null, false);
                    JSONObject messObj = new JSONObject();
                    messObj.put("success_message", bnd.getString("common.notesupdate"));
                    messObj.put("forward_key", "success");
                    messObj.put("message_type", "text");
                    messObj.put("action_status", "action_completion");
                    json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                }  
            }
            else if(action.equalsIgnoreCase("pickup_request")){
                // Validates the request id before the pickup, using the same retry-aware check as
                // the summary branch.
                String requestId=(String) memMap.get("requestid_for_pickup");
                boolean isretried = ZiaBotUtil.bot.getHistory().checkRetryAttempts(userBotId);
                JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid", requestId).put("is_retried", isretried);
                boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                if(!isValidInput) {
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd", bnd));
                } else {
                    WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                    // Asks the update to skip the template's mandatory-field check. It is passed
                    // in the transient map under WORKORDER_TRANSIENT_OBJECT, with "pickup" as the
                    // operation name.
                    woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                    HashMap transientMap = new HashMap();
                    transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                    APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request", new Long(requestId), EntityOperation.UPDATE, null,null, "pickup", null, 
                                                                                false,false,false, userId,false, transientMap, false);
                    JSONObject messObj = new JSONObject();
                    messObj.put("success_message", bnd.getString("zia.bot.request.pickup.success"));
                    messObj.put("forward_key", "success");
                    messObj.put("message_type", "text");
                    messObj.put("action_status", "action_completion");
                    json = ZiaBotUtil.getOutputResponse(apiResponse, messObj);
                }
            }
            else if(action.equalsIgnoreCase("pendingapproval_summary")){
                // Relies on my_approval saved by slashCommand. "a" selects requests and any other
                // value selects changes. A missing value throws on equals.
                String moduleOpt = (String) memMap.get("my_approval"); 
                String module = (moduleOpt.equals("a"))? "request" : "change";
                messageObject.put("message_details",new JSONObject().put("module",module).put("action_status", "param_prompt"))
                            .put("message_type","take_action");
                JSONObject message_details = messageObject.getJSONObject("message_details");
                // For requests, whether comments are mandatory and the action name that needs them
                // come from global settings. For changes, comments are always mandatory.
                if("request".equals(module)){
                    message_details.put("comment_mandatory", ServiceDeskUtil.getInstance().isMandateApprovalComments());
                    message_details.put("mandate_comments_for_approval_action", ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString());
                } else {
                    message_details.put("comment_mandatory", true);
                }
                json.put("key", "success")
                .put("list", new JSONArray().put(messageObject));
            }
            else if(action.equalsIgnoreCase("user_feedback_action")){
                // Only "happy" or "sad", matched case-insensitively, count as valid feedback.
                // Anything else gets the invalid-input reply for entity feedback, which has no
                // entity id.
                String feedback = (String) memory.load(userBotId).get("user_feedback");
                if(feedback.equalsIgnoreCase("happy") || feedback.equalsIgnoreCase("sad")) {
                    json.put("key", "success");
                } else {
                    boolean isretried = ZiaBotUtil.bot.getHistory().checkRetryAttempts(userBotId);
                    JSONObject inputObj = new JSONObject().put("entity", "feedback").put("is_retried", isretried);
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd", bnd));
                }
            }
            else if(action.equalsIgnoreCase("take_action")){
                // Takes the entity id chosen from the pending approval list and the approve or
                // reject choice. Only the exact value "approve" approves, and every other value
                // rejects. The approval's id and level are then looked up for the current user.
                String entityId= (String) memMap.get("pendingapproval_list");
                String moduleOpt = (String) memMap.get("my_approval");
                String module = (moduleOpt.equals("a"))? "request":"change";
                String approval_action=(String) memMap.get("approve_action");
                boolean isApproved=approval_action.equals("approve");
                String approval_comments=(String) memMap.get("approve_comment");
                JSONObject responseObj = new JSONObject();
                JSONObject appObj = ZiaBotUtil.getApproval(userId,module,Long.valueOf(entityId));
                Long approvalid= appObj.getLong("id");
                Long approvalLevel = appObj.getJSONObject("approval_level").getLong("level");
                if("request".equalsIgnoreCase(module)) {
                    // Request approvals go through the approval utility. Only a status string of
                    // "200" produces a reply, and any other status leaves json empty.
                    responseObj=  ApprovalUtil.getInstance().requestApprovalAction(isApproved,approval_comments,new Long(entityId),approvalLevel,approvalid,userId);
                    if("200".equals(responseObj.getString("status"))) {
                        String message = responseObj.getString("display_message");
                        responseObject.put("text", message)
                        .put("action_status", "action_completion");

                        messageObject.put("message_details", responseObject).put("message_type", "text");
                        json.put("key", "success")
                    .put("list", new JSONArray().put(messageObject));
                    }
                } else {
                    // Builds the change approval path. For change 7 at level 2 it is
                    // /changes/7/approval_levels/2/approvals/. The approval id is passed
                    // separately as the entity id.
                    String url = new StringBuilder().append("/changes/").append(entityId).append("/").append("approval_levels").append("/").append(approvalLevel).append("/").append("approvals").append("/").toString();
                    NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
                    String app_action = "reject";
                    if(isApproved){
                        app_action = "approve";
                    }
                    JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", approval_comments));
                    APIRequest approvalActionApiRequest = SDPAPIUtil.invokeAPICall("approval", approvalid, EntityOperation.UPDATE, inputData, navInfo, app_action, null, false,false,false, userId, false, null, false);
                    responseObj = approvalActionApiRequest.result.getResultJSON(EntityOperation.UPDATE);
                    // A reply is built only when response_status.status is "success". Otherwise
                    // json stays empty. The message names the change as approved or rejected.
                    if(responseObj.has("response_status") && "success".equals(responseObj.getJSONObject("response_status").getString("status"))){
                        String message = isApproved ? bnd.getString("common.approved", new String[]{bnd.getString("common.change")}) : bnd.getString("common.rejected", new String[]{bnd.getString("common.change")});
                        responseObject.put("text", message)
                            .put("action_status", "action_completion");

                        messageObject.put("message_details", responseObject).put("message_type", "text");
                        json.put("key", "success")
                            .put("list", new JSONArray().put(messageObject));
                    }
                }
            }
            else if(action.equalsIgnoreCase("tech_update_requestid_validation") || action.equalsIgnoreCase("add_taskcomments_requestid_validation") || action.equalsIgnoreCase("update_taskcomments_requestid_validation") 
                    || action.equalsIgnoreCase("pickuptask_requestid_validation") || action.equalsIgnoreCase("assigntask_requestid_validation") || action.equalsIgnoreCase("addnote_requestid_validation") 
                        || action.equalsIgnoreCase("updatenotes_requestid_validation") || action.equalsIgnoreCase("assign_tech_requestid_validation")){
                // Chooses which memory key holds the request id for each validation action. The
                // final else serves assign_tech_requestid_validation and reads
                // requestid_for_techupdate, the same key as tech_update_requestid_validation.
                String id;
                if(action.equalsIgnoreCase("tech_update_requestid_validation")) {
                    id = (String) memMap.get("requestid_for_techupdate");
                } else if(action.equalsIgnoreCase("add_taskcomments_requestid_validation")) {
                    id = (String) memMap.get("requestid_add_taskcomments");
                } 
                else if(action.equalsIgnoreCase("update_taskcomments_requestid_validation"))
                {
                    id = (String) memMap.get("requestid_update_taskcomments");
                }
                else if(action.equalsIgnoreCase("pickuptask_requestid_validation")) {
                    id = (String) memMap.get("pickuptask_requestid");
                } else if (action.equalsIgnoreCase("addnote_requestid_validation")){
                    id = (String) memMap.get("addnote_requestid");
                } else if (action.equalsIgnoreCase("updatenotes_requestid_validation")){
                    id = (String) memMap.get("updatenotes_requestid");
                } else if (action.equalsIgnoreCase("assigntask_requestid_validation")){
                    id = (String) memMap.get("assigntask_requestid");
                } else {
                    id = (String) memMap.get("requestid_for_techupdate");
                }
                boolean isretried = ZiaBotUtil.bot.getHistory().checkRetryAttempts(userBotId);
                JSONObject inputObj = new JSONObject().put("entity", "request").put("entityid", id).put("is_retried", isretried);
                boolean isValidInput = ZiaBotUtil.isValidInput(inputObj);
                // On success only the key is returned, without a message. The action hit count is
                // skipped on both paths because both return early.
                if(isValidInput) {
                    return new JSONObject().put("key", "success");
                } else {
                    return ZiaBotUtil.getInvalidResponse(inputObj.put("bnd", bnd));
                }
            }
            else if(action.equalsIgnoreCase("create_request_with_site")) {
                // Completes a creation that paused for a site prompt. It takes the chosen site id
                // from site_list and the prepared request bean from
                // request_properties.workorder_bean, then sets the site and adds the request.
                Long siteID = Long.valueOf((String) memMap.get("site_list"));
                JSONObject request_properties = (JSONObject) memMap.get("request_properties");
                WorkOrder woBean = (WorkOrder) request_properties.get("workorder_bean");
                woBean.setSiteID(siteID);
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request",null, EntityOperation.ADD, woBean, null, null, null,false,false,false, userId,true, null, false);
                JSONObject messObj = new JSONObject();
                messObj.put("success_message", bnd.getString("common.request.created"));
                messObj.put("message_type","text");
                messObj.put("link_required",true);
                messObj.put("entity", "request");
                messObj.put("action_status", "action_completion");
                messObj.put("forward_key","success");
                json = ZiaBotUtil.getOutputResponse(apiRequest, messObj);
            }
            // Counts a hit only when the branch did not return early and nothing threw. Actions
            // that match no branch are counted too.
            ZiaBotUtil.loadActionHitCount(action);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BotException("Exception occured in Zia bot operations");
        }
        return json;
    }
    
    /**
     * Returns allow true when the node may run. Otherwise it returns a forward to
     * conditionFallback. A node runs only if its ISENABLED row is true and its scope check passes.
     * Node 24 skips the scope check when my_approval is "a". Any exception, including a missing
     * node row or scope entry, counts as disabled.
     */
    public JSONObject nodeValidator(BotMemory botMemory, BotState botState, String userid, String nodeName, String nodeId, String nodefallback, String conditionFallback, String nextNode) throws BotException 
    {
        JSONObject resultObj = new JSONObject();
        Boolean is_enabled = true;
        try{
            // Keeps the part after the first ":::", so "mainbot:::24" becomes "24". An id without
            // ":::" throws, and the node is then treated as disabled.
            nodeId = nodeId.split(":::")[1];
            is_enabled = (Boolean) ZiaBotUtil.getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails","ISENABLED",new Criteria(Column.getColumn("ZiaBot_NodeDetails","NODE_ID"),nodeId,0));
            // A null ISENABLED value throws on unboxing and so ends up disabled. The scope check
            // runs only for enabled nodes outside the node 24 request-approval case.
            if(is_enabled && !(nodeId.equals("24") && "a".equals(botMemory.load(userid, "my_approval"))) ){
                is_enabled = ZiaBotUtil.isOptionAllowed(ZiaBotUtil.nodeScopes.getJSONObject(nodeId));
            }
        } catch(Exception e){
            e.printStackTrace();
            is_enabled = false;
        } 
        // Boolean.TRUE.equals also treats null as not allowed.
        if(Boolean.TRUE.equals(is_enabled)){
            resultObj.put("allow", true);
        } else {
            resultObj.put("forward", conditionFallback);
        }
        return resultObj;
    }
    
    public JSONObject replyWithJS(BotMemory memory, BotState botstate, String userid, String userinput) 
    {
        return null;
    }
}
