/*
 * Turns a Zia reply into the reply object the bot widget renders. The reply is a JSON object with
 * a "messages" array and two chat ids. botJSONObject walks the messages in order. Summaries, radio
 * choices and a lone text prompt go into a "card" array, while other texts and option lists go
 * into a message list. Flags and the action status set by earlier messages change how later ones
 * are handled, and the finished reply is saved in bot memory unless the input is marked as an
 * error. The small string helpers pad text or break it at fixed widths.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to convert the Zia reply as ZIA-BOT compatible JSON.
 */

public class MessageFormatter {
	/**
	 * Returns the wrapper {id: user_chat_id, reply: data}, or the bare data object when
	 * isInitialTranscript is true; any JSONException gives null, while other exceptions propagate
	 * to the caller.
	 */
	public static JSONObject botJSONObject(JSONObject replyObj) throws Exception {

		try { 
			

			// These flags carry state across loop iterations: a summary suppresses the message
			// list at the end, feedback changes the type of later plain texts, and invalid-input
			// or no-data stop later text prompts from being appended.
			boolean isSummary = false, isFeedback = false ,isInvalidInput = false,isEmptyData = false;
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			JSONArray msgarray = replyObj.getJSONArray("messages");
			
			Long user_chat_id = replyObj.getLong("user_chat_id");
			Long zia_chat_id = replyObj.getLong("zia_chat_id");
			boolean isInitialTranscript = replyObj.optBoolean("isInitialTranscript");

			JSONArray card = new JSONArray();
			JSONArray cardData = new JSONArray();
			JSONArray messageList = new JSONArray();

			Long time = System.currentTimeMillis();
			String actionStatus = "";

			JSONObject data = new JSONObject();

			data.put("id", zia_chat_id);
			data.put("sender", "zia");
			data.put("mode", "chat");
			data.put("time", time.toString());

			for (int i = 0; i < msgarray.length(); i++) {
				JSONObject obj = msgarray.getJSONObject(i);
				JSONObject messages = new JSONObject();
				switch (obj.getString("type")) {
				// extracting message and displaying in chat window
				case "text":
					if(obj.has("list")){
						JSONArray list = obj.getJSONArray("list");
						// Only the first list entry is read; its action_status, if present, moves
						// into actionStatus and is removed so it is not sent inside the message
						// details.
						JSONObject listObj = list.getJSONObject(0);
						String msg_type = listObj.getString("message_type");

						String module = null;
						if(listObj.getJSONObject("message_details").has("action_status")){
							actionStatus = listObj.getJSONObject("message_details").optString("action_status");
							listObj.getJSONObject("message_details").remove("action_status");
						}
						if(listObj.getJSONObject("message_details").has("module")){
							module = listObj.getJSONObject("message_details").getString("module");
						}

						if (msg_type.equalsIgnoreCase("summary")) {
							JSONObject message_details = listObj.getJSONObject("message_details");
							cardData = message_details.getJSONArray("data");
							String entity = message_details.optString("entity");
							String entity_id = message_details.optString("entity_id");
							String summary_type = message_details.optString("summary_type");
							// Any entity other than "change", including an empty one, is titled as
							// a request.
							String summaryTitleKey = "change".equals(entity) ? "common.change" : "common.request";
							
							card.put(new JSONObject().put("type", "note").put("content", bnd.getString("zia.bot.module.details", new String[]{bnd.getString(summaryTitleKey)})).put("entity", entity).put("entity_id", entity_id).put("summary_type", summary_type));
							card.put(new JSONObject().put("type", "vcard").put("info", new JSONObject().put("fields", cardData)));
							// Approval summaries get a single take-action button; any other
							// summary type gets a confirmation note plus yes and no buttons that
							// share one onclick object.
							if(summary_type.equals("approval")){
								JSONObject onclickObj = new JSONObject();
								onclickObj.put("function", "test").put("execute", "function").put("data", new JSONObject());
								card.put(new JSONObject().put("onclick", onclickObj).put("theme", "positive").put("label", bnd.getString("sdp.approve.approval.takeAction")).put("id", ZiaBotConstants.TAKE_ACTION_BUTTON_ID).put("type", "button"));
							}
							else{
								JSONObject onclickObj = new JSONObject();
								onclickObj.put("function", "test").put("execute", "function").put("data", new JSONObject());
								card.put(new JSONObject().put("type", "note").put("content", bnd.getString("sdp.admin.formcustom.removefield.confirmation.msz5")));
								card.put(new JSONObject().put("onclick", onclickObj).put("theme", "positive").put("label", bnd.getString("common.yes")).put("id", ZiaBotConstants.YES_BUTTON_ID).put("type", "button"));
								card.put(new JSONObject().put("onclick", onclickObj).put("theme", "negative").put("label", bnd.getString("common.no")).put("id", ZiaBotConstants.NO_BUTTON_ID).put("type", "button"));
							}
							isSummary = true;
							// Text gathered before the summary is dropped, so the summary goes out
							// only as card content.
							messageList = new JSONArray();
							break;
						}

						if (msg_type.equalsIgnoreCase("radio") && !"technician".equalsIgnoreCase(module)) {
							String title = "Choose anyone";
							
							// The note title comes from the first collected message when it is
							// plain text; otherwise the fixed default stays.
							if(!messageList.isEmpty()){
							JSONObject msgObj = messageList.getJSONObject(0);
								if (msgObj.get("message_type").equals("text")) {
									title = ZiaBotUtil.translate(msgObj.getJSONObject("message_details").getString("text"), bnd);
								}
							}
							cardData = listObj.getJSONObject("message_details").getJSONArray("data");
							JSONObject paramProps = new JSONObject();
							paramProps.put("name", "tasks").put("data_type", "ARRAY_RADIO").put("input_mode", "VISUAL").put("skippable", false).put("permit_custom_values", false).put("enable_autocomplete", true);
							data.put("param", paramProps);
							data.put("action", new JSONObject().put("namespace", "choosetask"));
							
							card.put(new JSONObject().put("type", "note").put("content", title));
							JSONObject radioObj = new JSONObject();
							radioObj.put("type","ARRAY_RADIO").put("options",cardData).put("title",title);
							card.put(radioObj);
							messageList = new JSONArray();
							break;
						}

						if (msg_type.equalsIgnoreCase("user_feedback")) {
							isFeedback = true;
							break;
						}

						// no-data replaces everything collected so far with this one message,
						// while invalid-input below keeps earlier messages and appends.
						if(msg_type.equalsIgnoreCase("no-data")){
							messageList = new JSONArray();
							JSONObject msgObj = list.getJSONObject(0);
							msgObj.put("message_type","text");
							messageList.put(msgObj);
							isEmptyData = true;
							break;
						}

						if(msg_type.equalsIgnoreCase("invalid-input")){
							JSONObject msgObj = list.getJSONObject(0);
							msgObj.put("message_type","text");
							messageList.put(msgObj);
							isInvalidInput = true;	
							break;
						}

						messageList.put(list.get(0));
						break;
					}
					// A status taken from a list item keeps priority; otherwise the message's own
					// action_status is used, defaulting to action_completion.
					if (actionStatus.isEmpty()) {
						actionStatus = obj.optString("action_status").isEmpty() ? "action_completion" : obj.getString("action_status");
					}
					String requestStatus = obj.optString("action_status");
					// Feedback wins over the status checks; transferred and bot_disabled replies
					// force action_completion even when an earlier step set another status.
					if (isFeedback) {
						messages.put("message_type", "feedback_followup");
					}else if (requestStatus.equalsIgnoreCase("already_transferred")) {
						messages.put("message_type", "transferred_to_tech");
						actionStatus = "action_completion";
					}
					else if(requestStatus.equals("bot_disabled")){
						messages.put("message_type", "exit_bot");
						actionStatus = "action_completion";
					}
					else {
						messages.put("message_type", "text");
					}
					messages.put("message_details", new JSONObject()
							.put("text", ZiaBotUtil.translate(obj.getString("text"),bnd)));
					messageList.put(messages);
					break;

					// input types - plain text prompt or a list of options
				case "input":
					if (obj.getString("inputType").equals("text")) {
						String msgText = ZiaBotUtil.translate(obj.getString("text"),bnd);
						// A text prompt that is the only message becomes a STRING input card;
						// alongside other messages it is sent as plain text instead.
						if (msgarray.length() == 1) {
							messages.put("type", "STRING");
							messages.put("title", msgText);
							card.put(messages);
							break;
						}
						if(!isInvalidInput && !isEmptyData){
							messages.put("message_type", "text");
							messages.put("message_details", new JSONObject()
									.put("text", msgText));
							messageList.put(messages);
						}
						break;
					} else {
						String messageType = "button";
						JSONObject msgDetails = new JSONObject();
						if (obj.has("title")) {
							msgDetails.put("title", ZiaBotUtil.translate(obj.getString("title"),bnd));
						}
						JSONArray optionArr = new JSONArray();
						JSONArray options = obj.getJSONArray("options");
						for (int j = 0; j < options.length(); j++) {
							JSONObject option = options.getJSONObject(j);
							// A failure on one option is printed and the loop moves on to the
							// next, and an option already added to optionArr stays added.
							try {
								// Options without an "other" object are always shown; options with
								// one are shown only when isOptionAllowed accepts it.
								if (!option.has("other") || ZiaBotUtil.isOptionAllowed(option.getJSONObject("other"))) {
							optionArr.put(new JSONObject()
									.put("id", option.getString("id"))
										.put("text", ZiaBotUtil
														.translate(option
																.getString("text"), bnd)));
								}
								// A start-node option ends the current action, and a feedback-node
								// option turns the whole message into a user_feedback one.
								if(option.optJSONObject("other").optString("startnode").equals("true")){
									actionStatus = "action_completion";
									}
								if(option.optJSONObject("other").optString("feedbacknode").equals("true")){
									messageType = "user_feedback";	
								}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						messages.put("message_type", messageType);
						msgDetails.put("options", optionArr);
						messages.put("message_details", msgDetails);
						messageList.put(messages);
						break;
					}

				}

			}
			if (card.length() > 0) {
				data.put("card", card);
				if (isSummary) {
					data.put("message", bnd.getString("sdp.admin.formcustom.removefield.confirmation.msz5"));
				}
			}

			// Collected messages are nested as data.data.messages with display false, but never
			// for a summary reply.
			if (messageList.length() > 0 && !isSummary) {
				JSONObject dataObj = new JSONObject();
				dataObj.put("data",new JSONObject().put("messages",messageList));
				data.put("data",dataObj);
				data.put("display",false);
			}

			// If no step set a status, the reply is marked as still waiting for user input.
			if(actionStatus.isEmpty()){
				actionStatus = "param_prompt";
			}

			data.put("status",actionStatus);

			JSONObject returnObj = new JSONObject();
			returnObj.put("id", user_chat_id);
			returnObj.put("reply", data);
			// The assembled data, not the id wrapper, is what gets saved under last_zia_msg.
			if(!replyObj.has("is_error_response")){
				ZiaBotUtil.loadLastReplyIntoBotMemory(data.toString(), "last_zia_msg");
			}
			if(!isInitialTranscript){
				return returnObj;
			}
			else{
				return data;
			}
		}
		
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Turns spaces into newlines so that lines stay near 100 characters: for a 250-character
	 * string with spaces at 95 and 190, the first pass breaks at 95, the next searches back from
	 * 195 and breaks at 190, then 290 is past the end and the loop stops.
	 */
	private static String wrap(String input){
		StringBuilder sb =new StringBuilder(input);
		int i=0;
		while(i + 100 < sb.length() && (i = sb.lastIndexOf(" ", i + 100)) != -1) {
			sb.replace(i, i + 1, "\n");
		}
		return sb.toString();
	}

	/**
	 * Prefixes exactly 20 spaces, so "ok" becomes twenty spaces followed by "ok".
	 */
	public static String storageMessage(String input){
		return String.format("%20s", "") + input;
	}

	/**
	 * Right-aligns input in a 100-character field by padding spaces on the left; input of 100 or
	 * more characters comes back unchanged.
	 */
	public static String userMessage(String input){
		return String.format("%100s", input);
	}

}
