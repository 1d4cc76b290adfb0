/*
 * Serves the chat bot's REST endpoints and drives a shared bot engine for the calling user. GET
 * returns sample sentences, searches options for the user's current flow node, or loads the
 * opening transcript; POST takes a user message, records it, asks the bot for an answer and
 * returns the formatted reply, or returns session details. Both methods key bot state and memory
 * by "userId_portalId", and the state string has the form "botId:::nodeId". GET on the transcript
 * path stores the chat id in the HTTP session, and POST reads it back from there, so that call is
 * expected first.
 */
package com.calvodex.servicedesk.ziabot.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.DynaBotOps;
import com.calvodex.servicedesk.ziabot.util.MessageFormatter;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Servlet implementation class ZiaBotServlet
 */
public class ZiaBotServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(ZiaBotServlet.class.getName());

	/**
	 * Picks a branch by exact match on the request path; a path that matches none of the three
	 * branches gets no body. Any exception, including missing parameters, ends in the catch with
	 * status 400 and no body.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Bot bot = ZiaBotUtil.bot;
		try {
			Long currentUser = ServiceDeskUtil.getInstance().getUserId();
			// When the bot is disabled, a localized failure JSON is returned with status 400
			// before any bot state is touched.
			if (!ZiaBotUtil.isZiaBotEnabled()) {
				SDResourceBundle bnd = new SDResourceBundle(currentUser);
				SDPAPIUtil.writeResponse(response, new JSONObject().put("message", bnd.getString("zia.bot.disabled.error"))
						.put("status", "failure").toString(), "application/json", 400);
				return;
			}
			Long portalId = MDHThreadLocal.getHelpdesk();
			// Per-user, per-portal key for bot state and memory, e.g. user 5 on portal 2 gives
			// "5_2".
			String userBotId = currentUser + "_" + portalId;
			String requestURI = SecurityUtil.getRequestPath(request);
			// The path embeds the current user's id, so a request carrying another id matches no
			// branch.
			if (requestURI.equals("/api/v3/zia_skills/sessions/" + currentUser + "/sample_sentences")) {
				JSONArray messageArray = ZiaBotUtil.getBotSampleSentences();
				JSONObject responseObj = new JSONObject();
				responseObj.put("sample_sentences", messageArray);
				SDPAPIUtil.writeResponse(response, responseObj.toString(), "application/json", 200);
			} else if (requestURI.equals(
					"/api/v3/zia_skills/sessions/" + currentUser + "/transcript/options")) {
				Map memMap = bot.getMemory().load(userBotId);
				// A missing searchText parameter makes trim throw, which yields status 400.
				String searchStr = request.getParameter("searchText").trim();
				searchStr = ZiaBotUtil.escapeBackslash(searchStr);
				JSONObject searchObj = new JSONObject();
				// Element 1 after splitting on ":::" is the node id, e.g. "77:::202" gives "202";
				// with no stored state this throws and the request fails with 400.
				searchObj.put("node_id", bot.getState().getState(userBotId).split(":::")[1]).put("search_str", searchStr)
						.put("memory_map", memMap).put("user_id", currentUser);
				JSONArray dataArray = ZiaBotUtil.getOptionSearch(searchObj);
				JSONObject responseObj = new JSONObject().put("options", dataArray);
				SDPAPIUtil.writeResponse(response, responseObj.toString(), "application/json", 200);
			} else if (requestURI.equals("/api/v3/zia_skills/transcript")) {
				JSONObject chatObj = ZiaBotUtil.getChatId(currentUser);
				long chat_id = chatObj.getLong("chat_id");
				long chat_infoid = chatObj.getLong("chat_infoid");
				// The chat id is kept in the session under a portal-specific key so doPost can
				// attach replies to this chat.
				request.getSession().setAttribute("chat_id_" + portalId, chat_id);
				JSONObject oldTranscript = new JSONObject();
				JSONArray transcriptArr = new JSONArray();
				bot.getMemory().save(userBotId, "ziabot_session_initiated", "true");
				// Only offset "0" fills the transcript; any other offset returns an empty array,
				// and a missing offset parameter throws.
				if(request.getParameter("offset").equals("0"))
				{	
					// A returning user gets the stored active chat; a first-time user gets the
					// bot's start message instead.
					if(!chatObj.optBoolean("first_conversation")){
						transcriptArr = ZiaBotUtil.getUserActiveChat(chat_id);
					}
					else{
						//this is the first time bot has been initialized by current user.
					    JSONObject start = bot.start(userBotId);
					    start.put("isInitialTranscript", true);
					    // No stored user message exists for the start message, so the current time
					    // serves as its user chat id.
					    start.put("user_chat_id", System.currentTimeMillis());
					    start.put("zia_chat_id", chat_infoid);
					    JSONObject responseObj = MessageFormatter.botJSONObject(start);
					    transcriptArr.put(responseObj);
					}
				}
				oldTranscript.put("transcript", transcriptArr);
				SDPAPIUtil.writeResponse(response, oldTranscript.toString(), "application/json", 200);
			}	
		} catch (Exception ex) {
			response.setStatus(400);
			ex.printStackTrace();
		}

	}

	/**
	 * Handles the transcript path, which processes one user turn, and the sessions path, which
	 * returns user details. Failures are caught and answered with status 400 and no body.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			Bot bot = ZiaBotUtil.bot;
			Long userIdL = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userIdL);
			// Unlike doGet, a disabled bot is reported with status 200 and a transcript-shaped
			// message built by getBotErrorMsg.
			if (!ZiaBotUtil.isZiaBotEnabled()) {
				SDPAPIUtil.writeResponse(response, getBotErrorMsg(bnd.getString("zia.bot.disabled.error")).toString(), "application/json", 200);
				return;
			}
			Long portalId = MDHThreadLocal.getHelpdesk();
			String userBotId = userIdL+"_"+portalId;
			String usertype = ServiceDeskUtil.getInstance().getUserType();
			// Loaded once here and passed to clearFlagsInMemory before the turn is answered.
			Map memMap = bot.getMemory().load(userBotId);

			JSONObject responseObj = new JSONObject();
			String requestURI = SecurityUtil.getRequestPath(request);
			if (requestURI.equals("/api/v3/zia_skills/sessions/" +  userIdL + "/transcript")) {
				String nodeid = "1";
				// With no state, or state "0", the user starts at node "1"; otherwise the node id
				// is read back from the "botId:::nodeId" state.
				if (bot.getState().getState(userBotId) == null || "0".equals(bot.getState().getState(userBotId)) ) {
					bot.getState().setState(userBotId, bot.getFlow().getBotId() + ":::" + nodeid);

				} else {
					nodeid = bot.getState().getState(userBotId).split(":::")[1];
				}

				ZiaBotUtil.clearFlagsInMemory(nodeid, memMap);

				// Null unless the GET transcript call stored it earlier in this session.
				Long chat_id = (Long) request.getSession().getAttribute("chat_id_"+portalId);

				String body = request.getReader().lines().collect(Collectors.joining());

				JSONParser jsonParser = new JSONParser();
				// The body is parsed with json-simple and then re-parsed as an org.json object;
				// malformed JSON throws and gives 400.
				Object messObj = jsonParser.parse(body);
				JSONObject transcriptObj = new JSONObject(messObj.toString());
				JSONObject skillsObj = transcriptObj.getJSONObject("transcript");
				String queryString = null;
				String messageStr = null;
				JSONObject fieldsObj = new JSONObject();
				if (skillsObj.has("message")) {

					messageStr = skillsObj.getString("message").trim();
					// Messages are capped at 2000 characters, e.g. a 2500-character message keeps
					// its first 2000.
					messageStr = messageStr.length()>2000? messageStr.substring(0,2000):messageStr;
					queryString = messageStr;

					// A selected option id replaces the typed text as the query; for approve or
					// reject, the typed text is saved as the approval comment.
					if (skillsObj.has("option_id")) {
						queryString = skillsObj.getString("option_id");
						if ((queryString.equalsIgnoreCase("approve") || queryString.equalsIgnoreCase("reject"))) {
							bot.getMemory().save(userBotId, "approve_action", queryString);
							bot.getMemory().save(userBotId, "approve_comment", messageStr);
						}
					}
					else if (queryString.equalsIgnoreCase("approve") || queryString.equalsIgnoreCase("reject")) {
						bot.getMemory().save(userBotId, "approve_action", queryString);
						bot.getMemory().save(userBotId, "approve_comment", "");
					}
					else if(skillsObj.has("button")){
						queryString = skillsObj.getString("button");
						// Buttons "33" and "34" move the state to node 1 or node 202 before
						// answering, while the local nodeid keeps the earlier node for the records
						// written below.
						if(queryString.equals("33")) {
							bot.getState().setState(userBotId, bot.getFlow().getBotId() + ":::" + "1");
						} else if(queryString.equals("34")) {
							bot.getState().setState(userBotId, bot.getFlow().getBotId() + ":::" + "202");
						}
					}

				} else if (skillsObj.has("options")) {
					Object optionsArr = skillsObj.get("options");
					JSONObject optionsObj = new JSONObject();
					if (optionsArr instanceof JSONArray) {
						optionsObj = skillsObj.getJSONArray("options").getJSONObject(0);
					} else {
						JSONArray jarray= new JSONArray(optionsArr.toString());
						optionsObj = jarray.getJSONObject(0);
					}				
					messageStr = optionsObj.getString("label");
					messageStr = messageStr.length()>2000? messageStr.substring(0,2000):messageStr;
					queryString = optionsObj.getString("id");
				}

				JSONObject answer = new JSONObject();
				// If the transcript had neither message nor options, queryString is null and this
				// throws, giving 400. "Stop" records a cancellation, restarts the bot and puts the
				// stop text ahead of the first start message.
				if (queryString.equalsIgnoreCase("Stop")) {
					JSONObject userReply = new JSONObject();
					userReply.put("messageStr", bnd.getString("sdp.common.stop"));
					userReply.put("chatid", chat_id).put("nodeid",nodeid).put("status", "action_cancellation");
					Long chat_infoid_userreply = ZiaBotUtil.addUserReply(userReply);
					answer = bot.start(userBotId);
					JSONObject defMsg = new JSONObject();
					defMsg.put("text", bnd.getString("zia.bot.stop"));
					defMsg.put("action_status", "action_cancellation");
					defMsg.put("type", "text");
					JSONArray msgArray = new JSONArray();
					msgArray.put(defMsg).put(answer.getJSONArray("messages").get(0));
					answer.put("messages", msgArray);
					answer.put("chat_id", chat_id).put("nodeid", nodeid);
					Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);
					answer.put("user_chat_id", chat_infoid_userreply);
					answer.put("zia_chat_id", chat_infoid_ziareply);
					responseObj = MessageFormatter.botJSONObject(answer);
				}
				else if (queryString.equalsIgnoreCase("Need technician assistance") && usertype.equalsIgnoreCase("requester") && ChatUtil.getInstance().isChatEnabled(userIdL, usertype)) {
						JSONObject userReply = new JSONObject();
						userReply.put("messageStr", bnd.getString("zia.bot.tech.transfer"));
						userReply.put("chatid", chat_id).put("nodeid",nodeid).put("status", "action_transferred");
						Long chat_infoid_userreply = ZiaBotUtil.addUserReply(userReply);
						JSONObject defMsg = new JSONObject();
						defMsg.put("text", bnd.getString("zia.bot.tech.transfer.success"));
						defMsg.put("action_status", "already_transferred");
						defMsg.put("type", "text");
						JSONArray msgArray = new JSONArray();
						msgArray.put(defMsg);
						answer.put("messages", msgArray);
						answer.put("chat_id", chat_id).put("nodeid", nodeid);
						Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);
						answer.put("user_chat_id", chat_infoid_userreply);
						answer.put("zia_chat_id", chat_infoid_ziareply);
						responseObj = MessageFormatter.botJSONObject(answer);
						bot.getState().setState(userBotId, bot.getFlow().getBotId() + ":::" + "100");
				} else {
					fieldsObj.put("messageStr", messageStr);
					fieldsObj.put("chatid", chat_id).put("nodeid",nodeid).put("status", "action_active");
					Long chat_infoid_userreply = ZiaBotUtil.addUserReply(fieldsObj);
					// Dynamic options are set on the shared bot right before each answer.
					DynamicBotOptions dynaOptions = new DynaBotOps(); 
					bot.setDynaOptions(dynaOptions);
					answer = bot.answer(userBotId, queryString);
					// At node 200 the reply also carries the stored user feedback.
					if(nodeid.equals("200")){
						String feedback = (String) bot.getMemory().load(userBotId).get("user_feedback");
						answer.put("user_feedback", feedback);
					}
					// nodeid is stored as a number here, where the other branches store the
					// string.
					answer.put("chat_id", chat_id).put("nodeid", new Long(nodeid));
					Long chat_infoid_ziareply = ZiaBotUtil.addZiaReply(answer);
					answer.put("user_chat_id", chat_infoid_userreply);
					answer.put("zia_chat_id", chat_infoid_ziareply);
					responseObj = MessageFormatter.botJSONObject(answer);
				}
				
				JSONObject output = new JSONObject();
				output.put("transcript", responseObj);
				SDPAPIUtil.writeResponse(response, output.toString(),"application/json", 200);
				// Notification runs after the response is written.
				ZiaBotUtil.notifyZiaBotMsg(userIdL);
				if(bot.getMemory().load(userBotId) != null){
         		   // clear the bot's memory when it has been flagged for clearing
         		   String clearmem = (String)bot.getMemory().load(userBotId,"clearmemory");
         		   // A "clearmemory" flag set to "true" during the turn clears the user's bot data
         		   // once the reply is sent.
         		   if("true".equalsIgnoreCase(clearmem)){
         			  bot.clear(userBotId);
         		   } 
         	   }

			}  else if (requestURI.equals("/api/v3/zia_skills/sessions")) {
				// Returns the user id and name wrapped as a GET entity response for "sessions".
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("sessions");
				JSONObject envObj = new JSONObject();
				envObj.put("zuid", userIdL.toString()).put("username", ServiceDeskUtil.getInstance().getUserName(userIdL));
				responseObj.put("current_user", envObj);
				responseObj.put("id", userIdL.toString());
				er.setData(responseObj);
				SDPAPIUtil.writeResponse(response, er.getResultJSON(EntityOperation.GET).toString(),"application/json", 200);
			}
		}catch (Exception ex) {
			response.setStatus(400);
			ex.printStackTrace();
		}

	}
	
	/**
	 * Builds a disabled-bot reply in the same shape as a normal transcript turn. Both chat ids
	 * come from the current time, the bot's id being one higher so the two differ, e.g. 1000 and
	 * 1001.
	 */
	private JSONObject getBotErrorMsg(String msg) throws Exception{
	    JSONObject answer = new JSONObject();
        JSONObject defMsg = new JSONObject();
        defMsg.put("text", msg);
        defMsg.put("action_status", "bot_disabled");
        defMsg.put("type", "text");
        JSONArray msgArray = new JSONArray();
        msgArray.put(defMsg);
        answer.put("messages", msgArray);
        Long uniqueID = System.currentTimeMillis();
        answer.put("user_chat_id", uniqueID);
        answer.put("zia_chat_id", uniqueID+1);
        answer.put("is_error_response", true);
        JSONObject responseObj = MessageFormatter.botJSONObject(answer);
        JSONObject output = new JSONObject();
        output.put("transcript", responseObj);
        return output;
	}

}
