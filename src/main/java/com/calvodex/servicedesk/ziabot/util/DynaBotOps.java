/*
 * Builds the dynamic replies of a chat bot's flows for a service desk: getDynamicSections picks
 * one branch from the variable name, reads the user's earlier answers from the map that
 * memory.load returns, calls the service desk API layer or ZiaBotUtil helpers, and returns a JSON
 * reply. Most branches nest a responseObject as message_details inside one messageObject and wrap
 * it in a list-typed JSON object. Several branches add or remove keys in the memory map, set a
 * forward target, or reset the bot state. After the branch, the variable (renamed by some
 * branches) goes to ZiaBotUtil.loadActionHitCount, and any exception becomes a BotException.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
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
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only getDynamicSections varies with its input; isMultiselect and getTitle return fixed values
 * for every variable.
 */
public class DynaBotOps implements DynamicBotOptions {

	/**
	 * Branches are tested in order: most match the whole name ignoring case, but some match by
	 * contains, startsWith or endsWith. A name that fits both a pattern test and a later branch
	 * goes to whichever comes first. A variable that matches no branch returns an empty JSON
	 * object and is still passed to the hit counter.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getDynamicSections(String userBotId, BotMemory memory, BotState state, String variable) throws BotException 
	{    
		// Only the branches that call the API set status_code; it stays null elsewhere and is
		// never read outside a branch.
		Long status_code 		= null;
		JSONObject json 		= new JSONObject();
		JSONArray dataArray 	= new JSONArray();
		// responseObject becomes message_details and messageObject the single entry of the reply's
		// list in most branches, so each branch fills these two shared objects rather than making
		// its own.
		JSONObject responseObject = new JSONObject(); 			
		JSONObject messageObject =new JSONObject();
		try 
		{		
			Long userid = ServiceDeskUtil.getInstance().getUserId();
			// The bundle is built for the current user and supplies every localized text and
			// column label in the replies.
			SDResourceBundle bnd=new SDResourceBundle(userid);
			// Values are read with (String) casts in many branches, so a key that holds another
			// type throws ClassCastException, which the catch turns into a BotException.
			Map memMap = memory.load(userBotId);
			// Either sends a requester to the issue catalog first or shows the request form.
			if(variable.equalsIgnoreCase("solutionsuggest_createrequest"))
			{	 
				// A requester whose self-service default request template is disabled in global
				// config, and who has not yet picked from the incident catalog, gets no form and
				// is forwarded to catalog selection instead.
				if(!memMap.containsKey("select_incidentcatalog") && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userid)) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP")))
				{
					// The inner bundle string fills the placeholder of the outer "select" message.
					json.put("forward","mainbot:::78")
					.put("type","text")
					.put("text", bnd.getString("sdp.searchitem.select",new String[] {bnd.getString("common.tech.issuecatalog")}));
				}
				else
				{
					responseObject.put("action_status", "param_prompt");
					// The add-more-details flag is read once and removed, so the next prompt does
					// not reopen the form in that mode. The mandatory warning is only looked at
					// when that flag is present, and is removed too.
					if(memMap.containsKey("is_request_add_more_details"))
					{
						responseObject.put("is_add_more_details", true);
						memMap.remove("is_request_add_more_details");
						if(memMap.containsKey("is_mandatory_warning"))
						{
							responseObject.put("is_mandatory_warning", true);
							memMap.remove("is_mandatory_warning");
						}
					}
					// Starts from the default template and swaps in the chosen incident template
					// only after a catalog pick. The template id is stored as text, so "301"
					// becomes 301L. The catalog key is removed, which makes a later call fall back
					// to the default template.
					Long templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
					if(memMap.containsKey("select_incidentcatalog"))
					{
						templateID = Long.valueOf((String) memMap.get("select_incidenttemplate"));
						memMap.remove("select_incidentcatalog");
					}
					// The form prompt carries the template id and the mandatory field details that
					// ZiaBotUtil returns for that template.
					responseObject.put("incident_template_id", templateID)
					.put("mandatory_details", ZiaBotUtil.getMandatoryFieldDetails(templateID));
					messageObject.put("message_details", responseObject).put("message_type", "add_request_form");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}
			}	
			else if(variable.equalsIgnoreCase("order_resource"))
			{
				// The service template id must already be in memory; when it is missing,
				// Long.valueOf(null) throws NumberFormatException and the call ends in a
				// BotException.
				Long template_id =  Long.valueOf((String) memMap.get("select_servicetemplate"));
				responseObject.put("action_status", "param_prompt")
				.put("service_template_id", template_id)
				.put("mandatory_details", ZiaBotUtil.getMandatoryFieldDetails(template_id));
				messageObject.put("message_details", responseObject).put("message_type", "add_request_form");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("create_request_in_solution_suggest"))
			{
				// Uses the same requester and self-service config test as the first branch, but
				// without checking for a catalog pick: a requester in that mode always uses the
				// stored incident template.
				Long templateID;
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userid)) && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP")))
				{
					templateID = Long.valueOf((String) memMap.get("select_incidenttemplate"));
				}
				else
				{
					templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
				}
				// Reopens the form when the flag left by an earlier call is set, consuming the
				// flag and its optional mandatory warning just as the first branch does.
				if(memMap.containsKey("is_request_add_more_details"))
				{	 				
					memMap.remove("is_request_add_more_details");
					responseObject.put("incident_template_id",templateID)
					.put("mandatory_details", ZiaBotUtil.getMandatoryFieldDetails(templateID))
					.put("action_status", "param_prompt")
					.put("is_add_more_details", true);
					if(memMap.containsKey("is_mandatory_warning"))
					{
						responseObject.put("is_mandatory_warning", true);
						memMap.remove("is_mandatory_warning");
					}
					messageObject.put("message_details", responseObject).put("message_type", "add_request_form");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}
				else
				{
					// The first input comes from solutionsuggest_createrequest when present,
					// otherwise from request_input. Both are parsed from their toString text, so a
					// JSONObject stored there (as further down) round-trips as JSON.
					String userinput = memMap.containsKey("solutionsuggest_createrequest")
							? memMap.get("solutionsuggest_createrequest").toString()
									: memMap.get("request_input").toString();
					JSONObject request_object = new JSONObject(userinput);
					// getString throws when subject or description is missing, which ends the call
					// in a BotException.
					String subject = request_object.getString("subject");
					String description = request_object.getString("description");
					// These three flags decide at the end of the branch whether a new request is
					// created; any one of them being set stops creation.
					boolean showSolution = false;
					boolean isAddMoreDetails = false;
					boolean isAlreadyRequestCreated = false;
					// The edited form is only handled when the first input asked for more details
					// and memory holds the edited form under this variable's own name.
					if(request_object.has("is_add_more_details") && memMap.containsKey("create_request_in_solution_suggest")) 
					{
						JSONObject new_request_object = new JSONObject(memMap.get("create_request_in_solution_suggest").toString());
						// A form already marked as created only gets a link to its stored id and a
						// forward; no second request is made.
						if(new_request_object.has("is_request_created"))
						{
							isAlreadyRequestCreated = true;
							responseObject.put("text", bnd.getString("common.request.created")).put("link_required", true).put("link_details",new JSONObject().put("id",new_request_object.getLong("id")).put("module", "request"));
							responseObject.put("action_status", "action_completion");
							messageObject.put("message_details", responseObject).put("message_type", "text");
							json.put("type", "list").put("list", new JSONArray().put(messageObject)).put("forward", "mainbot:::100");
						}
						else
						{
							// Only the edited values are trimmed. The subject is compared as is,
							// so an old subject " VPN" and a new "VPN" count as a change.
							// Descriptions are compared as plain text with HTML stripped, so
							// markup-only edits do not count.
							String new_subject = new_request_object.getString("subject").trim();
							String new_description = new_request_object.getString("description").trim();
							String htmlStrippedDesc = !description.isEmpty()?HtmlParser.getInstance().getPlainTextFromHtml(description):"";
							String htmlStrippedNewDesc = !new_description.isEmpty()?HtmlParser.getInstance().getPlainTextFromHtml(new_description):"";
							if(!new_subject.equals(subject) || !htmlStrippedNewDesc.equals(htmlStrippedDesc))
							{
								JSONObject resultObject = null;
								// The solution search runs only when the edited form has some
								// text. A subject "VPN down" with an empty description searches
								// "VPN down"; with both filled, the search string is a two-element
								// array of subject and description.
								if(!new_subject.isEmpty() || !htmlStrippedNewDesc.isEmpty()) 
								{
									JSONObject inputObj = new JSONObject().put("user_id", userid).put("bnd", bnd).put("action", variable);
									if(htmlStrippedNewDesc.isEmpty()) 
									{
										inputObj.put("search_str", new_subject);
									}
									else if(new_subject.isEmpty()) 
									{
										inputObj.put("search_str", htmlStrippedNewDesc);
									}	
									else 
									{
										inputObj.put("search_str", new JSONArray().put(new_subject).put(htmlStrippedNewDesc));
									}
									resultObject = ZiaBotUtil.getSolutionResponse(inputObj);
								}
								// Solutions replace the whole reply only when the first list
								// entry's message_details.data is non-empty; otherwise the reply
								// keeps being built below.
								if(resultObject != null && !resultObject.getJSONArray("list").getJSONObject(0).getJSONObject("message_details").getJSONArray("data").isEmpty()) 
								{
									json = resultObject;
									json.put("forward", "mainbot:::3");
									showSolution = true;
								}
							}
							// The edited values become current whether or not solutions were
							// found, so a later creation uses them.
							subject = new_subject;
							description = new_description;
							// Without solutions, the form is shown again now. With solutions, the
							// add-more-details and mandatory-warning flags are put in memory
							// instead, for the is_request_add_more_details checks above to read
							// and remove on a later call.
							if(new_request_object.has("is_add_more_details"))
							{
								isAddMoreDetails = true;
								if(!showSolution)
								{
									responseObject.put("action_status", "param_prompt").put("is_add_more_details", true);
									responseObject.put("incident_template_id",templateID);
									responseObject.put("mandatory_details", ZiaBotUtil.getMandatoryFieldDetails(templateID));
									messageObject.put("message_details", responseObject).put("message_type", "add_request_form");
									json.put("type", "list").put("list", new JSONArray().put(messageObject));
								}
								else 
								{
									memMap.put("is_request_add_more_details", true);
								}
								if(new_request_object.has("is_mandatory_warning"))
								{
									if(!showSolution) {
										responseObject.put("is_mandatory_warning", true);
									}else 
									{
										memMap.put("is_mandatory_warning", true);
									}
								}	
							}
							// Storing the edited form as request_input and removing both keys
							// means a later call reads its input from request_input and skips this
							// edited-form block.
							memMap.put("request_input",new_request_object);
							memMap.remove("solutionsuggest_createrequest");
							memMap.remove("create_request_in_solution_suggest");
						}
					}	
					// A request is created only when no solution was shown, no more details were
					// asked for, and none was created before.
					if(!showSolution && !isAddMoreDetails && !isAlreadyRequestCreated)
					{
						JSONObject messObj=new JSONObject();
						// checkDefaultTemplateSite writes into messObj. When it sets
						// defaultTemplateSite, the site question below is skipped.
						ZiaBotUtil.checkDefaultTemplateSite(messObj,templateID);
						WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
						woBean.setSubject(subject);		
						// An empty description is left unset on the bean.
						if(!description.isEmpty()) {
							woBean.setDescription(description);
						}
						woBean.setRequesterID(ServiceDeskUtil.getInstance().getUserId());
						woBean.setTemplateID(templateID);		
						// When a site is still needed, the reply is a prompt to pick one and
						// nothing is created in this call.
						if(!messObj.has("defaultTemplateSite") && ZiaBotUtil.isSiteOptionRequired(woBean, userid, memMap))
						{
							json = ZiaBotUtil.getSiteForwardResponse(bnd.getString("common.select.a.value", new String[] {bnd.getString("common.site")}));
						}
						else
						{
							// Adds the request through the API layer as the current user.
							APIRequest apiRequest=SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD,woBean, null,null, null, false,false, false, userid, true,null,false);					
							// The status is read from apiRequest.result, while the new request's
							// id is read from apiRequest.er. Only the code 2000 leads to the
							// success text with a link to the request.
							status_code=apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getLong("status_code");				
							if(status_code==2000)
							{
								JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("request");
								if(reqObj!=null) 
								{						
									Long requestId=reqObj.getLong("id");								
									responseObject.put("text", bnd.getString("common.request.created")).put("link_required", true).put("link_details", new JSONObject().put("id", requestId).put("module", "request"));
								}
							}
							else 
							{
								// Any other status shows the text of the first message in
								// response_status.
								responseObject.put("text", apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));					
							}
							// Each creation outcome, success or failure, completes the action and
							// forwards the flow to the same target.
							responseObject.put("action_status", "action_completion");
							messageObject.put("message_details", responseObject).put("message_type", "text");
							json.put("type", "list").put("list", new JSONArray().put(messageObject)).put("forward", "mainbot:::100");
						}
					}
				}
			}
			else if(variable.equalsIgnoreCase("view_all_solutions"))
			{				
				// Lists solutions of the chosen topic: three rows from start_index 1, with the
				// total count requested.
				String topic_id= (String) memMap.get("select_solutiontopic");
				JSONArray fieldsReq= new JSONArray();
				fieldsReq.put("id");
				fieldsReq.put("title");
				JSONObject listInfo = new JSONObject();
				listInfo.put("row_count",3);
				listInfo.put("get_total_count", true);
				listInfo.put("start_index",1);
				JSONObject searchFields = new JSONObject();
				searchFields.put("topic.id", topic_id);
				listInfo.put("search_fields",searchFields);	
				
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info",listInfo), null, null, null, userid, false,false, null, null,  null, false);
				// response_status can come back as an array or a single object, and both shapes
				// are read here.
				Object statusObj =apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
				if(statusObj instanceof JSONArray)
				{
					status_code =((JSONArray)statusObj).getJSONObject(0).getLong("status_code");
				}
				else
				{
					status_code =((JSONObject)statusObj).getLong("status_code");
				}
				if(status_code==2000)
				{			
					// Without status 2000, dataArray stays the empty array made at the start, and
					// the reply still carries its localized empty message.
					dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());;
				}
				// list_info echoes the paging and search settings sent with the list call.
				responseObject.put("response_format","json")
				.put("module","solution")
				.put("show_entityid",false)
				.put("data",dataArray)
				.put("empty_message",bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"))
				.put("display_columns",fieldsReq)
				.put("list_info",listInfo)
				.put("action_status", "action_completion");
				messageObject.put("message_details", responseObject).put("message_type", "list");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("view_all_announcements"))
			{		
				String announcement_type = (String) memMap.get("select_announcementtype");
				JSONArray fieldsReq= new JSONArray();
				fieldsReq.put("id");
				fieldsReq.put("title");
				JSONObject listInfo = new JSONObject();
				listInfo.put("row_count",3);
				listInfo.put("get_total_count", true);
				listInfo.put("start_index",1);
				// The stored text "null" becomes JSONObject.NULL, so the search matches
				// announcements with no type; any other value is used as the id. A missing key
				// gives a null announcement_type and an exception here.
				JSONObject search_fieilds = new JSONObject().put("announcement_type.id", (announcement_type.equals("null"))?JSONObject.NULL:announcement_type);
				listInfo.put("search_fields", search_fieilds);
				listInfo.put("fields_required",fieldsReq);
				
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("announcement", new JSONObject().put("list_info",listInfo), null, null, null, userid, false,false, null, null,  null, false);
				// Unlike the solution branch, this one expects response_status as an array and
				// takes its first entry.
				JSONObject statusObj=apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
				status_code = statusObj.getLong("status_code"); 
				if(status_code==2000)
				{			
					dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());;
				}
				responseObject.put("response_format","json")
				.put("module","announcement")
				.put("show_entityid",false)
				.put("data",dataArray)
				.put("empty_message", bnd.getString("zia.bot.announcements.empty"))
				.put("display_columns",fieldsReq)
				.put("list_info",listInfo)
				.put("action_status", "action_completion");
				messageObject.put("message_details", responseObject).put("message_type", "list");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.contains("pendingapproval_list")) 
			{
				// The stored approval option "a" means requests; any other value is treated as
				// changes.
				String moduleOpt = (String) memMap.get("my_approval");
				String variable_empty = moduleOpt.equals("a") ? "request_pendingapproval" : "change_pendingapproval";
				String module = moduleOpt.equals("a") ? "request" : "change";
				dataArray = ZiaBotUtil.searchPendingApproval(new JSONObject().put("memory_map", memMap));
				// An empty search gives the localized empty reply built for the module-specific
				// action name, forwarding to the given target.
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable_empty)
					.put("forward", "mainbot:::1")
					.put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else 
				{
					responseObject.put("data", dataArray)
					.put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject).put("message_type", "radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}
				// The variable is renamed after building the reply, so the hit count is recorded
				// per module rather than under the incoming name.
				variable = module.equals("request") ? "my_pending_approvals_request" : "my_pending_approvals_change";
			}
			else if(variable.equalsIgnoreCase("listusers_assign")) 
			{
				String requestId=(String) memMap.get("requestid_for_techupdate");
				// Sends an empty data array together with the technician module and the request's
				// id; no technician search runs here.
				responseObject.put("response_format","json")
				.put("module","technician")
				.put("entity_name","request")
				.put("entity_id",requestId)
				.put("data", new JSONArray())
				.put("empty_message",bnd.getString("zia.bot.users.empty"))
				.put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("assigntech_request")) 
			{
				String request_id = (String) memMap.get("requestid_for_techupdate");
				String tech = (String) memMap.get("listusers_assign");			
				// The transient object asks the update to skip the template's mandatory field
				// check, and goes in the transient map under WORKORDER_TRANSIENT_OBJECT.
				WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
				woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
				HashMap transientMap = new HashMap();
				transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);		
				JSONObject ownerJSON = new JSONObject();
				ownerJSON.put("technician", new JSONObject().put("id", tech));
				// new Long(request_id) throws NumberFormatException when the stored id is missing
				// or not numeric.
				APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request", new Long(request_id), EntityOperation.UPDATE, ownerJSON, null, null, null, false,false,false, userid, false, transientMap,false);
				JSONObject message_details =  new JSONObject().put("action_status", "action_completion");
				JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				// The status 2000 gives the localized success text; any other status shows the
				// first message from response_status.
				if(responseStatus.getLong("status_code") == 2000)
				{
					message_details.put("text",bnd.getString("sdp.admin.technician.update.success"));			
				}
				else 
				{
					JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
					message_details.put("text",failureMsg.getString("message"));			
				}
				messageObject.put("message_details",message_details).put("message_type", "text");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("addcomments_task")) 
			{
				// The second argument names the memory key that holds the request whose tasks are
				// searched; the task branches differ only in that key and their forward target.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "requestid_add_taskcomments");
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable)
					.put("forward", "mainbot:::39")
					.put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else 
				{
					responseObject.put("data", dataArray)
					.put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject).put("message_type", "radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}
			}
			else if(variable.equalsIgnoreCase("updatecomments_task")) 
			{
				// Same pattern as the add-comment task list, keyed by the request chosen for
				// updating task comments.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "requestid_update_taskcomments");
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable)
					.put("forward", "mainbot:::42")
					.put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else 
				{
					responseObject.put("data", dataArray)
					.put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject).put("message_type", "radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}
			}
			else if(variable.equalsIgnoreCase("updatecomments_comment")) 
			{
				// Lists the comments of the selected task, taking the selections from the memory
				// map.
				dataArray = ZiaBotUtil.searchTaskComment(new JSONObject().put("memory_map", memMap).put("user_id", userid));
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable)
					.put("forward", "mainbot:::43")
					.put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else 
				{
					responseObject.put("data", dataArray)
					.put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject).put("message_type", "radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}
			}
			else if(variable.equalsIgnoreCase("pickuptask_taskid")) 
			{
				// Lists tasks of the request stored under pickuptask_requestid, the request the
				// user picked for a pickup.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "pickuptask_requestid");
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable)
					.put("forward", "mainbot:::46")
					.put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else 
				{
					responseObject.put("data", dataArray)
					.put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject).put("message_type", "radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}					
			}
			else if(variable.equalsIgnoreCase("pickup_request_task"))
			{
				// The task update goes through the request's task path; request 42 gives
				// "/requests/42/tasks". The task's owner is set to the current user.
				String request_id = (String)memMap.get("pickuptask_requestid");
				String task_id = (String)memMap.get("pickuptask_taskid");
				String urlPath="/requests/"+request_id+"/tasks";
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);						
				JSONObject inputJSON = new JSONObject();
				JSONObject ownerJSON = new JSONObject();
				ownerJSON.put("id", userid);
				inputJSON.put("owner", ownerJSON);
				APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_task", new Long(task_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false, false, true, userid,false, null,false);
				JSONObject responseStatus = apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				JSONObject message_details =  new JSONObject().put("action_status", "action_completion");
				if(responseStatus.getLong("status_code")==2000)
				{
					message_details.put("text",bnd.getString("zia.bot.task.pickup.success"));			
				}
				else 
				{
					JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
					message_details.put("text",failureMsg.getString("message"));			
				}
				messageObject.put("message_details",message_details).put("message_type", "text");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("assigntask_listtask")) 
			{
				// Lists tasks of the request stored under assigntask_requestid, for assigning one
				// of them.
				dataArray = ZiaBotUtil.searchRequestTask(new JSONObject().put("memory_map", memMap).put("user_id", userid), "assigntask_requestid");
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable)
					.put("forward", "mainbot:::49")
					.put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else 
				{
					responseObject.put("data", dataArray)
					.put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject).put("message_type", "radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}					
			}	
			else if(variable.equalsIgnoreCase("assigntask_listusers")) 
			{
				// As with listusers_assign, sends an empty data array with the technician module
				// and request id instead of searching.
				String requestId=(String) memMap.get("assigntask_requestid");
				responseObject.put("response_format","json")
				.put("module","technician")
				.put("entity_name","request")
				.put("entity_id",requestId)
				.put("data", new JSONArray())
				.put("empty_message",bnd.getString("zia.bot.users.empty"))
				.put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("assigntech_request_task"))
			{
				// Same update as the pickup, but the owner is the technician id the user chose
				// rather than the current user.
				String request_id = (String)memMap.get("assigntask_requestid");
				String task_id = (String)memMap.get("assigntask_listtask");
				String tech_id = (String)memMap.get("assigntask_listusers");
				String urlPath="/requests/"+request_id+"/tasks";
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);						
				JSONObject inputJSON = new JSONObject();
				JSONObject ownerJSON = new JSONObject();
				ownerJSON.put("id", tech_id);
				inputJSON.put("owner", ownerJSON);
				APIRequest apiResponse = SDPAPIUtil.invokeAPICall("request_task", new Long(task_id), EntityOperation.UPDATE, inputJSON, navInfo, null, null, false, false, true, userid,false, null,false);
				JSONObject responseStatus =apiResponse.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				JSONObject message_details =  new JSONObject().put("action_status", "action_completion");
				if(responseStatus.getLong("status_code")==2000)
				{
					message_details.put("text",bnd.getString("zia.bot.task.assign.success"));			
				}
				else 
				{
					JSONObject failureMsg = responseStatus.getJSONArray("messages").getJSONObject(0);
					message_details.put("text",failureMsg.getString("message"));			
				}
				messageObject.put("message_details",message_details);
				messageObject.put("message_type", "text");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("updatenotes_noteslist")) 
			{
				// Lists notes of the stored request; an empty result forwards to its own target.
				dataArray = ZiaBotUtil.searchRequestNotes(new JSONObject().put("memory_map", memMap).put("user_id", userid));
				if(dataArray.isEmpty())
				{
					JSONObject inputObj = new JSONObject();
					inputObj.put("action", variable)
					.put("forward", "mainbot:::56")
					.put("bnd", bnd);
					json = ZiaBotUtil.getEmptyResponse(inputObj);
				}
				else 
				{
					responseObject.put("data", dataArray)
					.put("action_status", "param_prompt");
					messageObject.put("message_details", responseObject).put("message_type", "radio");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
				}					
			}	
			else if(variable.equalsIgnoreCase("select_servicecatalog"))
			{
				// The boolean selects service catalogs (true) or incident catalogs (false); the
				// template searches below take the same flag.
				dataArray = ZiaBotUtil.searchCatalog(new JSONObject().put("user_id", userid),true);
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("select_servicetemplate"))
			{
				// Templates are searched within the catalog choice held in the memory map passed
				// in.
				dataArray = ZiaBotUtil.searchTemplate(new JSONObject().put("memory_map", memMap).put("user_id", userid),true);
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("select_incidentcatalog"))
			{
				dataArray = ZiaBotUtil.searchCatalog(new JSONObject().put("user_id", userid),false);
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("select_incidenttemplate"))
			{
				dataArray = ZiaBotUtil.searchTemplate(new JSONObject().put("memory_map", memMap).put("user_id", userid),false);
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("select_announcementtype"))
        	{
        		// Options come straight from the helper; no empty-result check is made here.
        		dataArray = ZiaBotUtil.searchAnnouncementType(new JSONObject().put("user_id", userid));        		
          	    responseObject.put("data", dataArray).put("action_status", "param_prompt");
          	    messageObject.put("message_details", responseObject).put("message_type", "radio");
          	    json.put("type", "list").put("list", new JSONArray().put(messageObject));
        	}
			else if(variable.equalsIgnoreCase("select_solutiontopic"))
        	{
        		dataArray = ZiaBotUtil.searchSolutionTopic(new JSONObject().put("user_id", userid));        		
        	    responseObject.put("data", dataArray).put("action_status", "param_prompt");
        	    messageObject.put("message_details", responseObject).put("message_type", "radio");
        	    json.put("type", "list").put("list", new JSONArray().put(messageObject));
        	}
			else if(variable.equalsIgnoreCase("pendingapproval_summary")) 
			{
				// Builds a five-row summary of the selected approval item, either a request or a
				// change.
				String id = (String) memMap.get("pendingapproval_list");
				String moduleOpt = (String) memMap.get("my_approval");
				String module = moduleOpt.equals("a") ? "request" : "change";
				JSONArray data = new JSONArray();
				JSONArray display_columns = new JSONArray();
				if("request".equalsIgnoreCase(module)) 
				{		
					display_columns.put("id").put("subject").put("priority").put("technician").put("duebytime");
					// Fetches the request as the current user first. When that fails and
					// validateRequestApproval returns an empty list for the approval, it fetches
					// again as the system user.
					APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request",new Long(id), EntityOperation.GET,null, null, null, null, false, false,false,userid, false,null,false);
					status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");
					JSONObject approvalObj=ZiaBotUtil.getApproval(userid,module,Long.valueOf(id)); 
					Long approvalID = approvalObj.getLong("id");
					if(status_code!=2000 && (ApprovalUtil.getInstance().validateRequestApproval(approvalID,Long.valueOf(id), userid, null).size()==0)) 
					{								
						apiRequest = SDPAPIUtil.invokeAPICall("request",new Long(id), EntityOperation.GET,null, null, null, null, false, false,false,ServiceDeskUtil.getInstance().getSystemUser(), false,null,false);								
						status_code =apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getLong("status_code");
					}
					if(status_code==2000)
					{		
						// Missing or JSON-null fields fall back to the localized "not assigned"
						// for the technician and "-" for due time and priority.
						JSONObject reqObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(module);
						String technician = bnd.getString("sdp.request.common.notassigned");
						String duebytime = "-";
						String priority = "-";
						if(reqObj.has("technician") && reqObj.get("technician") != JSONObject.NULL) 
						{
							technician = reqObj.getJSONObject("technician").getString("name");
						}
						if(reqObj.has("due_by_time") && reqObj.get("due_by_time") != JSONObject.NULL) 
						{
							duebytime = reqObj.getJSONObject("due_by_time").getString("display_value");
						}
						if(reqObj.has("priority") && reqObj.get("priority") != JSONObject.NULL)
						{
							priority = reqObj.getJSONObject("priority").getString("name");
						}
						// Each row is a one-key object whose key is a localized label. The last
						// row is a markdown link to the approval page carrying the approval id and
						// the request id.
						data.put(new JSONObject().put(bnd.getString("common.title"), reqObj.getString("subject"))).put(new JSONObject().put(bnd.getString("common.priority"), priority)).put(new JSONObject().put(bnd.getString("common.technician"), technician)).put(new JSONObject().put(bnd.getString("sdp.requests.common.duebytime"), duebytime)).put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](/approval/Approve.jsp?MODULE=Request&approval_id="+approvalID+"&woID="+ id + "&FROM=zia_bot)"));																			
					}
				}
				else 
				{
					// Changes are fetched only as the current user, with no system-user retry; a
					// failed fetch leaves data empty.
					display_columns.put("id").put("title").put("priority").put("category").put("changeowner");
					APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change",new Long(id), EntityOperation.GET,null, null, null, null, false, false,false,userid, false,null,false);
					status_code = apiRequest.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getLong("status_code");
					if(status_code == 2000)
					{			 
						JSONObject chObj = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(module);
						String changeowner = bnd.getString("sdp.request.common.notassigned");
						String category = "-";
						String priority = "-";
						if(chObj.has("change_owner") && chObj.get("change_owner") != JSONObject.NULL) 
						{
							changeowner = chObj.getJSONObject("change_owner").getString("name");
						}
						if(chObj.has("category") && chObj.get("category") != JSONObject.NULL) 
						{
							category = chObj.getJSONObject("category").getString("name");
						}
						if(chObj.has("priority") && chObj.get("priority") != JSONObject.NULL) 
						{
							priority = chObj.getJSONObject("priority").getString("name");
						}
						data.put(new JSONObject().put(bnd.getString("common.title"), chObj.getString("title"))).put(new JSONObject().put(bnd.getString("common.priority"), priority)).put(new JSONObject().put(bnd.getString("sdp.common.category"), category)).put(new JSONObject().put(bnd.getString("sdp.change.rfc.changeowner"), changeowner)).put(new JSONObject().put(bnd.getString("zia.bot.request.summary.link"), "[" + bnd.getString("common.viewdetails") + "](/ChangeDetails.do?CHANGEID=" + chObj.get("id")+ ")"));												 						
					}
				}
				// The summary reply keeps the action open (param_prompt) and carries the entity
				// and its id alongside the rows.
				messageObject.put("message_details", new JSONObject()
						.put("data", data).put("entity", module)
						.put("entity_id", id)
						.put("summary_type", "approval")
						.put("action_status", "param_prompt"))
				.put("message_type", "summary");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
			}
			else if(variable.equalsIgnoreCase("feedback_followup"))
			{			
				// After thanking for feedback, the bot state is set back to mainbot:::1.
				messageObject.put("message_details", new JSONObject().put("text", bnd.getString("zia.bot.feedback.reply")).put("action_status", "action_completion")).put("message_type", "feedback_followup");	
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
				state.setState(userBotId, "mainbot:::1");
			}	
			else if(variable.equalsIgnoreCase("exit_bot_action"))
			{					
				messageObject.put("message_details", new JSONObject().put("text", bnd.getString("zia.bot.exits")).put("action_status", "action_completion")).put("message_type", "exit_bot");								
				json.put("type", "list").put("list", new JSONArray().put(messageObject));
				// Exiting also resets the bot state to mainbot:::1.
				state.setState(userBotId, "mainbot:::1");
			}				
			else if(variable.startsWith("request") && variable.endsWith("list"))
			{
				// Cuts the "request_" prefix (8 characters) and the "_list" suffix (5 characters):
				// "request_status_list" gives "status". A name shorter than 13 characters makes
				// substring throw.
				String entity_name=variable.substring(8, variable.length()-5);
				JSONArray optionJsonArray = ZiaBotUtil.searchRequestFields(new JSONObject().put("user_id", userid), entity_name);
				responseObject.put("data", optionJsonArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list",new JSONArray().put(messageObject));  
			}
			else if(variable.contains("_based_request_"))
			{
				// The field is the text before "_based_request_", and its value is read from the
				// matching list choice: "priority_based_request_list" reads memory key
				// "request_priority_list".
				String searchField=variable.substring(0,variable.indexOf("_based_request_"));			
				String searchFieldValue = (String) memMap.get("request_"+searchField+"_list");
				JSONArray fieldsReq= new JSONArray();
				fieldsReq.put("id");
				fieldsReq.put("subject");
				fieldsReq.put("is_service_request");
				JSONObject listInfo = new JSONObject();
				listInfo.put("row_count",3);
				listInfo.put("get_total_count", true);
				listInfo.put("start_index",1);
				listInfo.put("sort_field","subject");
				listInfo.put("sort_order","asc");
				JSONObject searchFields = new JSONObject();
				searchFields.put(searchField+".id", searchFieldValue);
				listInfo.put("search_fields",searchFields);	
				JSONObject filterBy = new JSONObject();
				// Technicians search with the All_User filter and everyone else with
				// All_Requester.
				String filterName = ServiceDeskUtil.getInstance().isTechnician() ? "All_User" : "All_Requester";
				filterBy.put("name",filterName);
				listInfo.put("filter_by",filterBy);
				
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", new JSONObject().put("list_info",listInfo), null, null, null, userid, false,false, null, null,  null, false);
				JSONObject statusObj=apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
				status_code = statusObj.getLong("status_code"); 
				if(status_code==2000)
				{			
					dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());;
				}
				// A name ending in "count" shows the total instead of rows. It reads total_count
				// from the same listInfo object that was passed to the list call.
				if(variable.endsWith("count"))	
				{
					responseObject.put("text",bnd.getString("zia.bot.total.request.count")+": "+listInfo.get("total_count"))
					.put("action_status", "action_completion")
					.put("list_info",listInfo);
					messageObject.put("message_details", responseObject).put("message_type", "show_count");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
					variable="my_request_count";
				}
				else
				{
					responseObject.put("response_format","json")
					.put("module","request")
					.put("show_entityid",true)
					.put("data",dataArray)
					.put("empty_message", bnd.getString("zia.bot.requests.empty"))
					.put("display_columns",fieldsReq)
					.put("list_info",listInfo)
					.put("action_status", "action_completion");
					messageObject.put("message_details", responseObject).put("message_type", "list");
					json.put("type", "list").put("list", new JSONArray().put(messageObject));
					variable="my_request_details";
				}
			}	
			else if(variable.equalsIgnoreCase("site_list"))
			{
				// Site options come from a map kept in memory, with ids turned into strings, in
				// the map's key order.
				Map<Long, String> sites = (Map<Long, String>) memMap.get("site_map");
				for(Long key : sites.keySet())
				{
					dataArray.put(new JSONObject().put("id", String.valueOf(key)).put("label", sites.get(key)));
				}
				responseObject.put("data", dataArray).put("action_status", "param_prompt");
				messageObject.put("message_details", responseObject).put("message_type", "radio");
				json.put("type", "list").put("list", new JSONArray().put(messageObject));  
			} 
			// Records the hit under the final variable name, which some branches renamed.
			ZiaBotUtil.loadActionHitCount(variable);
			return json;		
		} 
		catch (Exception e) 
		{			    
			// Every failure, including parse, cast and API errors, becomes the same BotException
			// message; the original exception is only printed, not attached.
			e.printStackTrace();
			throw new BotException("Exception occured in Zia bot operations");    
		}		    
	}                            
	/**
	 * No dynamic option is ever multi-select.
	 */
	@Override
	public boolean isMultiselect(String userId, BotMemory memory, BotState state, String variable) {
		return false;
	}
	/**
	 * Every dynamic section gets an empty title.
	 */
	@Override
	public String getTitle(String userId, BotMemory memory, BotState state, String variable) {
		return "";
	}		
}
