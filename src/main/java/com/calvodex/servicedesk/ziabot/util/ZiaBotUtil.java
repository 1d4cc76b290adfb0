/*
 * Gathers the static helpers behind the service desk chat bot: loading the bot definition from a
 * JSON file, recording per-node metrics and hit counts, writing user and bot replies into chat
 * records, and building option lists for bot prompts from list API calls or direct queries.
 * Permission rules are built once in the static block, keyed both by command name and by node id,
 * and are checked through isOptionAllowed. Each user reply and each bot reply is stored as a chat
 * message, logged as a metrics row, and kept in bot memory under last_user_msg or last_zia_msg, so
 * the transcript and push notifications can replay it. The shared static bot must be loaded before
 * any method that reads its memory or state. Several lookup tables are read through the cache and
 * re-queried only when the cache entry is missing.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.api.SDPApprovalAPI;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.subroutines.SDPSubRoutines;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.bot.BotBuilder;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ZiaBotUtil {

	/**
	 * Single bot instance shared by every caller. It stays null until loadZiaBot builds it, so
	 * loadZiaBot must run before getUserActiveChat, the memory helpers or notifyZiaBotMsg, which
	 * call into it directly.
	 */
	public static Bot bot = null;

	private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

	/**
	 * Rule objects keyed by command internal name. The static block fills it and getZiaBotCommands
	 * reads it; a command with no entry here is listed for every user.
	 */
	public static JSONObject commandScopes = new JSONObject();

	/**
	 * The same rule objects keyed by node id string. For each entry both maps hold the very same
	 * JSONObject instance, so a change made through one map shows through the other.
	 */
	public static JSONObject nodeScopes = new JSONObject();

	/**
	 * Memory flag names mapped to the node ids on which the flag may stay set. clearFlagsInMemory
	 * drops a flag once the conversation is at any node outside its list.
	 */
	public static HashMap<String, ArrayList<String>> flags = new HashMap();
	
	static
	{
		// Each entry pairs a node id and a command name with one rule object. Its keys (role,
		// module, scope, field_name, additional_properties) are the checks isOptionAllowed
		// applies, in that method's order.
		JSONArray scopeArray = new JSONArray();

		// Nodes 2 and 78 carry the same command name, so commandScopes ends with one key for it
		// while nodeScopes keeps both node ids.
		scopeArray.put(new JSONObject().put("node_id", "2").put("command_internal_name","suggestSolutionAndCreateRequest").put("other",new JSONObject().put("role",new JSONObject().put("roles", new JSONArray().put("CreateRequests"))).put("additional_properties",new JSONObject().put("is_quick_create_enabled", true))));
		scopeArray.put(new JSONObject().put("node_id", "78").put("command_internal_name","suggestSolutionAndCreateRequest").put("other",new JSONObject().put("role",new JSONObject().put("roles", new JSONArray().put("CreateRequests"))).put("additional_properties",new JSONObject().put("is_quick_create_enabled", true))));
		// A field_name of request_template makes isOptionAllowed run a one-row template list call
		// and hide the option when no service template comes back.
		scopeArray.put(new JSONObject().put("node_id", "6").put("command_internal_name", "orderResource").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("CreateRequests"))).put("module", "ServiceCatalog").put("field_name", "request_template")));
		scopeArray.put(new JSONObject().put("node_id", "11").put("command_internal_name", "searchSolution").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("ViewSolutions"))).put("additional_properties", new JSONObject().put("can_requester_access_solution", true))));
		// This rule has both a field_name check (a one-row topic list) and a requester solution
		// access check; either one failing hides the option.
		scopeArray.put(new JSONObject().put("node_id", "12").put("command_internal_name", "viewAllSolutiions").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("ViewSolutions"))).put("field_name", "topic").put("additional_properties", new JSONObject().put("can_requester_access_solution", true))));
		scopeArray.put(new JSONObject().put("node_id", "15").put("command_internal_name", "searchAnnouncements").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("ViewAnnouncements")))));
		scopeArray.put(new JSONObject().put("node_id", "16").put("command_internal_name", "viewAllAnnouncements").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("ViewAnnouncements")))));
		scopeArray.put(new JSONObject().put("node_id", "19").put("command_internal_name", "viewRequestSummary").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("ViewRequests")))));
		scopeArray.put(new JSONObject().put("node_id", "21").put("command_internal_name", "showRequestDetails").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("ViewRequests")))));
		scopeArray.put(new JSONObject().put("node_id", "22").put("command_internal_name", "showRequestCount").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("ViewRequests")))));
		// Only a module check applies here, so any user type passes as long as ChangeModule is
		// enabled.
		scopeArray.put(new JSONObject().put("node_id", "24").put("command_internal_name", "changePendingApprovals").put("other", new JSONObject().put("module", "ChangeModule")));
		scopeArray.put(new JSONObject().put("node_id", "32").put("command_internal_name", "pickupRequest").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("AssigningTechnician")))));
		scopeArray.put(new JSONObject().put("node_id", "33").put("command_internal_name", "assignRequest").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("AssigningTechnician")))));
		scopeArray.put(new JSONObject().put("node_id", "37").put("command_internal_name", "addTask").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("AddingRequestTasks")))));
		// A scope rule is compared with the current user type ignoring case, so only Technician
		// users pass it.
		scopeArray.put(new JSONObject().put("node_id", "39").put("command_internal_name", "addTaskComment").put("other", new JSONObject().put("scope", "Technician")));
		scopeArray.put(new JSONObject().put("node_id", "42").put("command_internal_name", "updateTaskComment").put("other", new JSONObject().put("scope", "Technician")));
		scopeArray.put(new JSONObject().put("node_id", "46").put("command_internal_name", "pickupTask").put("other", new JSONObject().put("scope", "Technician")));
		scopeArray.put(new JSONObject().put("node_id", "49").put("command_internal_name", "assignTask").put("other", new JSONObject().put("scope", "Technician")));
		scopeArray.put(new JSONObject().put("node_id", "54").put("command_internal_name", "addNote").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("ViewRequests")))));
		// Two roles are listed with no shouldHaveAll key; optBoolean then yields false, and that
		// false is what isOptionAllowed hands to the role check.
		scopeArray.put(new JSONObject().put("node_id", "56").put("command_internal_name", "updateNote").put("other", new JSONObject().put("role", new JSONObject().put("roles", new JSONArray().put("DeletingOthersNotes").put("EditDeleteOwnNotes")))));
		
		for(int i=0;i<scopeArray.length();i++)
		{
			JSONObject scopeObj = scopeArray.getJSONObject(i);
			
			// A later entry with a name already present overwrites the earlier one; for
			// suggestSolutionAndCreateRequest both entries hold equal rules, so the result is the
			// same either way.
			commandScopes.put(scopeObj.getString("command_internal_name"), scopeObj.getJSONObject("other"));
			nodeScopes.put(scopeObj.getString("node_id"), scopeObj.getJSONObject("other"));
		}
		
		// Both flags may stay set only while the current node is 2, 3 or 5.
		flags.put("is_request_add_more_details", new ArrayList(Arrays.asList("2","3","5")));
		flags.put("is_mandatory_warning", new ArrayList(Arrays.asList("2","3","5")));
	}

	/**
	 * Reads sdpbot.json from the ZIA/bot folder under the root directory, parses it, and builds
	 * the bot with a memory object, a state object, the sdp subroutine set and dynamic options.
	 * The whole body runs only while bot is null, so later calls return at once. A missing or
	 * unreadable file, or invalid JSON, throws before bot is assigned, leaving it null.
	 */
	public static void loadZiaBot() throws Exception{

		if(bot == null)
		{
			// Json File Path
			String APPHOMENAME = SDDataManager.getInstance().getRootDir()+File.separator+"ZIA";
			String FILEPATH = APPHOMENAME+File.separator+"bot"+File.separator+"sdpbot.json";
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(FILEPATH))));

			// Lines are joined with no separator. JSON tolerates this because whitespace between
			// tokens is optional.
			String content = "";
			String line;
			while((line = br.readLine()) != null) {
				content += line;
			}
			JSONObject json = new JSONObject(content);
			BotBuilder bb = BotBuilder.fromJSON(json);
			BotMemory memory =  new InMemoryStorage();
			BotState state = new InMemoryState();
			// The memory and state objects are created once here and shared by all users; other
			// methods key them by userId_helpdesk.
			bot = bb.build(memory, state);
			bot.addSubRoutine("sdp", new SDPSubRoutines());

			DynamicBotOptions dynaOptions = new DynaBotOps();
			bot.setDynaOptions(dynaOptions);

			logger.log(Level.INFO,"Zia Bot loaded successfully");
		}
	}

	/**
	 * Returns IS_ENABLED from the ZiaBot_Details row, loading the whole table into the cache under
	 * ZIABOT_DETAILS_DO on a cache miss. The cache entry is registered against the ZiaBot_Details
	 * table name. With no row the bot counts as disabled.
	 */
	public static boolean isZiaBotEnabled() throws Exception{

		List tables = new ArrayList();
		tables.add("ZiaBot_Details");
		
		DataObject botDO = (DataObject) CacheUtil.getFromCache("ZIABOT_DETAILS_DO");
		if(botDO == null){
			botDO = ResourcesUtil.getInstance().get("ZiaBot_Details", (Criteria) null);
			CacheUtil.addToCache("ZIABOT_DETAILS_DO", botDO, tables);
		}
		
		// getRow returns the first row of the table, so only one ZiaBot_Details row is read.
		Row botRow = botDO.getRow("ZiaBot_Details");

		boolean isEnabled = botRow == null ? false: (boolean) botRow.getBoolean("IS_ENABLED");

		return isEnabled;
	}

	/**
	 * Maps a bot action status to a ZiaBot_Status name and returns the ID of the row with that
	 * name. Any other input, including the lowercase active used by the metrics methods, maps to
	 * Active. Example: action_cancelled becomes Cancelled, and the row whose STATUS_NAME is
	 * Cancelled supplies the ID. The status table must hold rows named Completed, Active,
	 * Cancelled, Interrupted and Transferred.
	 */
	public static Long getBotStatus(String statusname) throws Exception{

		switch (statusname)
		{
		case "action_completion" : statusname = "Completed";
		break;

		case "param_prompt" : statusname = "Active";
		break;

		case "action_cancelled" : statusname = "Cancelled";
		break;

		case "action_interrupted" : statusname = "Interrupted";
		break;

		case "action_transferred" : statusname = "Transferred";
		break;

		default : statusname = "Active";
		}

		List tableNames = new ArrayList();
		tableNames.add("ZiaBot_Status");
		
		// The status table is cached as a whole and filtered in memory, so each lookup after the
		// first costs no query.
		DataObject statusDO = (DataObject) CacheUtil.getFromCache("ZIABOT_STATUS_DO");
		if(statusDO == null){
			statusDO =  ResourcesUtil.getInstance().get("ZiaBot_Status",(Criteria) null);
			CacheUtil.addToCache("ZIABOT_STATUS_DO", statusDO, tableNames);
		}
		
		Criteria statusCri = new Criteria(Column.getColumn("ZiaBot_Status", "STATUS_NAME"),statusname,QueryConstants.EQUAL);
		Row statusRow = statusDO.getRow("ZiaBot_Status",statusCri);
		Long statusid = (Long)statusRow.get("ID");

		return statusid;
	}

	/**
	 * Writes one ZiaBot_Node_Metrics row for a chat message, then uses the status as received to
	 * update the chat's older Active rows. already_transferred is stored as Transferred but
	 * triggers none of the follow-up steps, because that dispatch checks originalStatus.
	 */
	public static void loadMetricsData(JSONObject nodeObj) throws Exception
	{
		String originalStatus = nodeObj.getString("status");
		String statusStr = originalStatus;

		if(originalStatus.equalsIgnoreCase("already_transferred"))
		{
			statusStr = "action_transferred";
		}

		Long chatID = nodeObj.getLong("chatid");

		DataObject metricsDO = ResourcesUtil.getInstance().constructDataObject();

		Row metricsRow = new Row("ZiaBot_Node_Metrics");

		metricsRow.set("CHATID", chatID);
		metricsRow.set("CHAT_INFOID",nodeObj.getLong("chat_infoid"));
		metricsRow.set("USERID", nodeObj.getLong("userid"));
		// The helpdesk id comes from the thread-local context, so this must run on a request
		// thread that has it set.
		metricsRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());

		Long nodeId = nodeObj.getLong("nodeid");
		// The node id from the bot is swapped for the ID column of the matching ZiaBot_NodeDetails
		// row, read from the cached node table. The metrics row stores that row ID, not the bot's
		// node number.
		nodeId = (Long) getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL));
		metricsRow.set("NODE_ID",nodeId);

		metricsRow.set("STATUS",getBotStatus(statusStr));

		if(nodeObj.has("ratings"))
		{
			metricsRow.set("RATINGS",nodeObj.getLong("ratings"));
		}

		// The new row is added before the follow-up step queries Active rows. For
		// action_completion and action_transferred it is already stored as Completed or
		// Transferred, so only older rows change. For action_cancellation the status falls to
		// Active in getBotStatus, so closeChat picks up this new row too.
		metricsDO.addRow(metricsRow);
		ResourcesUtil.getInstance().add(metricsDO);

		// Only these three status strings trigger a follow-up; any other status just leaves the
		// new row stored.
		if(originalStatus.equalsIgnoreCase("action_completion"))
		{
			completeChat(chatID);
		}
		
		else if(originalStatus.equalsIgnoreCase("action_cancellation"))
		{
			closeChat(chatID);
		}

		else if(originalStatus.equalsIgnoreCase("action_transferred"))
		{
			transferChat(chatID);
		}
	}
	
	/**
	 * Sets every Active metrics row of the chat to Completed in one update. Rows already in
	 * another status are left alone, and when nothing is Active the update has no rows.
	 */
	public static void completeChat(Long chatID) throws Exception
	{
		Long completedId = getBotStatus("action_completion");
		// active is not a case in getBotStatus and falls through to the default Active.
		Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"),getBotStatus("active"),QueryConstants.EQUAL);
		metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"),chatID,QueryConstants.EQUAL));

		DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics",metricsCri);
		Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");

		while(metricsItr.hasNext())
		{
			Row row = (Row)metricsItr.next(); 
			row.set("STATUS",completedId);

			metricsDO.updateRow(row);
		}

		ResourcesUtil.getInstance().update(metricsDO);
	}

	/**
	 * Marks every Active metrics row of the chat as Transferred and returns their CHAT_INFOID
	 * values in iteration order. transferChat passes this list to the message copy, the chat remap
	 * and the JSON delete. An empty list comes back when nothing is Active.
	 */
	public static ArrayList<Long> getTranferredList(Long chatID) throws Exception
	{
		ArrayList<Long> transferedList = new ArrayList();

		Long transferId = getBotStatus("action_transferred");
		Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"),getBotStatus("active"),QueryConstants.EQUAL);
		metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"),chatID,QueryConstants.EQUAL));

		DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics",metricsCri);

		Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");

		while(metricsItr.hasNext())
		{		        	
			Row row =(Row)metricsItr.next();

			// The id is collected before the status changes, so each transferred row contributes
			// exactly one entry.
			transferedList.add(row.getLong("CHAT_INFOID"));
			row.set("STATUS",transferId);
			metricsDO.updateRow(row);
		}

		ResourcesUtil.getInstance().update(metricsDO);

		return transferedList;

	}

	/**
	 * Copies the message text of each ChatJson row for the given chat info ids into new
	 * ChatMessages rows. Each JSON column is parsed with json-simple and read again through
	 * org.json only to get message. A row without a message key throws JSONException before
	 * anything is written, because all new rows go in with one add at the end.
	 */
	public static void moveMessages(ArrayList transferedList) throws Exception
	{

		Criteria crit = new Criteria(new Column("Chat_Info","CHAT_INFOID"), transferedList.toArray(), QueryConstants.IN);	          		  
		DataObject jsonDO = ResourcesUtil.getInstance().get("ChatJson",crit);

		//To move json into ChatMessages table..
		if (!jsonDO.isEmpty())
		{
			// A fresh container collects the new rows so they can be written with one call after
			// the loop.
			DataObject messageDO = ResourcesUtil.getInstance().constructDataObject();

			Iterator itr = jsonDO.getRows("ChatJson");				
			while(itr.hasNext())
			{
				Row jsonRow = (Row)itr.next(); 
				String json = (String)jsonRow.getString("JSON");

				JSONParser jsonParser = new JSONParser();
				Object messObj = jsonParser.parse(json);
				JSONObject messageObj = new JSONObject(messObj.toString());					
				String message = messageObj.getString("message");					

				Long chatinfoid = jsonRow.getLong("CHAT_INFOID");

				Row messageRow = new Row("ChatMessages"); 
				messageRow.set("CHAT_INFOID",chatinfoid);         		
				messageRow.set("MESSAGE",message);

				messageDO.addRow(messageRow);
			}

			ResourcesUtil.getInstance().add(messageDO);
		}
	}

	/**
	 * Starts a new chat for the current user, opened with a localized request for technician help,
	 * then points every transferred Chat_Info row at that chat with TYPE text. The bot exchange
	 * thus becomes history of the new chat. Returns the new chat id.
	 */
	public static Long mapNewChatID(ArrayList transferedList) throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		JSONObject chat_json = ChatUtil.getInstance().startNewChat(new JSONObject().put("message",new SDResourceBundle(userId).getString("zia.bot.need.technician.assistance")), null,userId,null, null, null);

		long newChatId = chat_json.getLong("id");

		Criteria crit1 = new Criteria(new Column("Chat_Info","CHAT_INFOID"), transferedList.toArray(), QueryConstants.IN);

		UpdateQueryImpl updateQuery = new UpdateQueryImpl("Chat_Info");
		updateQuery.setCriteria(crit1);
		updateQuery.setUpdateColumn("CHATID", newChatId);
		// TYPE text matches the plain copies moveMessages wrote into ChatMessages; deleteJSON
		// removes the ChatJson copies next.
		updateQuery.setUpdateColumn("TYPE", "text");

		ResourcesUtil.getInstance().update(updateQuery);

		return newChatId;
	}

	/**
	 * Only when the current user is a requester, offers the new chat to every logged-in technician
	 * other than that user, with one transfer call per technician. Technician ids are turned into
	 * Long through their string form before comparing; for other user types nothing happens.
	 */
	public static void transferToActiveTechs(Long newChatId) throws Exception
	{
		if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
			JSONObject inputJSON = new JSONObject();
			ArrayList techlist = NotificationUtil.getInstance().getLoggedInTechinicans();
			for(Object tech: techlist){
				if(!(new Long(tech.toString()).compareTo(ServiceDeskUtil.getInstance().getUserId()) == 0)){
					inputJSON = new JSONObject().put("technician",new Long(tech.toString()));						
					ChatUtil.getInstance().performChatOperation("transfer", inputJSON, ServiceDeskUtil.getInstance().getUserId(), newChatId, null);
				}
			}
		}          		
	}

	/**
	 * Deletes the ChatJson rows of the moved chat info ids; this has to follow moveMessages, which
	 * reads them.
	 */
	public static void deleteJSON(ArrayList transferedList) throws Exception
	{
		Criteria crit = new Criteria(new Column("ChatJson","CHAT_INFOID"), transferedList.toArray(), QueryConstants.IN);

		ResourcesUtil.getInstance().delete(crit);
	}

	public static void transferChat(Long chatID) throws Exception
	{
		/*
		 * Step 1: Change Active status to Transferred in ZiaBot_Node_Metrics
		 * Step 2: Move ChatJson into "Chat Messages" by creating new chat for transferred chatinfoids
		 * Step 3: Delete the existing entry in ChatJson table
		 * Step 4: Add the new chat to the active tech's in-box
		 */

		   ArrayList<Long> transferedList = getTranferredList(chatID);

		   // The order matters: moveMessages reads the ChatJson rows that deleteJSON later
		   // removes, and every step uses the ids gathered while the metrics rows switched to
		   // Transferred.
		   moveMessages(transferedList);

		   Long newId = mapNewChatID(transferedList);

		   deleteJSON(transferedList);

		   // Technicians are reached last, once the new chat already holds the moved messages.
		   transferToActiveTechs(newId);
	}

	/**
	 * Closes out the chat's Active metrics rows: after sorting by ID descending, the newest row
	 * becomes Interrupted and every older one Cancelled. completedId here holds the Cancelled
	 * status id. Example with Active rows 10, 11 and 12: row 12 is Interrupted, rows 11 and 10 are
	 * Cancelled.
	 */
	public static void closeChat(Long chatID) throws Exception
	{
		Long completedId = getBotStatus("action_cancelled");
		Long interruptedId = getBotStatus("action_interrupted");

		Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"),getBotStatus("active"),QueryConstants.EQUAL);
		metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"),chatID,QueryConstants.EQUAL));

		DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics",metricsCri);

		// The in-memory sort by ID descending puts the latest row first, which is the one count
		// equal to 1 selects.
		metricsDO.sortRows("ZiaBot_Node_Metrics",new SortColumn[]{ new SortColumn(Column.getColumn("ZiaBot_Node_Metrics", "ID"), false)});

		Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");

		int count = 1;

		while(metricsItr.hasNext())
		{		        	
			Row row =(Row)metricsItr.next();

			long status_id = count == 1 ? interruptedId : completedId;

			row.set("STATUS",status_id);

			metricsDO.updateRow(row);

			count++;
		}

		ResourcesUtil.getInstance().update(metricsDO);
	}

	/**
	 * Stores the user's text as a JSON chat message, logs a metrics row for the node it answered,
	 * and keeps the message in bot memory as last_user_msg. If the chat no longer exists, nothing
	 * is stored or logged and null is returned. The memory copy then has no id key, because
	 * org.json drops a key put with a null value.
	 */
	public static Long addUserReply(JSONObject messObj) throws Exception
	{
		String messageStr = messObj.getString("messageStr");
		Long chat_id = messObj.getLong("chatid");
		String status = messObj.getString("status");

		Long user_id = ServiceDeskUtil.getInstance().getUserId();

		JSONObject userObj = new JSONObject();
		userObj.put("id", user_id);
		// Time goes into the message JSON in milliseconds and into chat_message_time in seconds;
		// 1700000000123 ms becomes 1700000000.
		Long currentTime = System.currentTimeMillis();

		JSONObject messageJSON = new JSONObject();
		messageJSON.put("message",messageStr);
		messageJSON.put("mode", "chat");
		messageJSON.put("content_type", "text");
		messageJSON.put("sender", "user");
		messageJSON.put("user", userObj);
		messageJSON.put("time", currentTime.toString());

		JSONObject inputJSON = new JSONObject();
		inputJSON.put("type", "json");
		inputJSON.put("json", messageJSON);
		inputJSON.put("message", messageStr);
		inputJSON.put("chat_message_time", String.valueOf(currentTime/1000));

		Long chat_infoid = null;
		
		if(ChatUtil.getInstance().isChatExists(chat_id))
		{
			JSONObject chatObj = ChatUtil.getInstance().performChatOperation("new_message", inputJSON, user_id, chat_id, null);
			chat_infoid = chatObj.getLong("chat_infoid");
			
			//To load metrics
			JSONObject nodeObj = new JSONObject();
			
			// The status from the caller decides which follow-up loadMetricsData runs on the
			// chat's older rows.
			nodeObj.put("chatid",chat_id).put("chat_infoid", chat_infoid).put("userid",user_id).put("nodeid",messObj.getLong("nodeid")).put("status", status);
			
			loadMetricsData(nodeObj);
			
		}
		
		// The id added here is the chat info id; notifyZiaBotMsg later sends it as chat_id.
		loadLastReplyIntoBotMemory(messageJSON.put("id", chat_infoid).toString(),"last_user_msg");

		return chat_infoid;
	}

	/**
	 * Flattens the bot's response messages into one newline-joined text, decides the action status
	 * that ends the turn, and stores the text as a message from the bot user. When nodeid is given
	 * it also logs a metrics row, with a rating for happy or sad feedback. Returns the new chat
	 * info id, or null when the chat is missing or a JSONException is caught. The finally block
	 * clears the skip-validation flag on every exit.
	 */
	@SuppressWarnings("deprecation")
	public static Long addZiaReply(JSONObject json) throws Exception{
		try{
			JSONArray msgarray = json.getJSONArray("messages");
			Long chat_id = json.getLong("chat_id");
			String messageStr = "";
			String displayStr = "";
			Long time = System.currentTimeMillis();

			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

			// Once an invalid-input or no-data message has been seen, later text inputs are no
			// longer appended, so only the retry or empty notice is shown.
			boolean isInvalidInput = false;
			boolean isEmptyData = false;
			String actionStatus = "";

			JSONObject userObj = new JSONObject();
			// Bot replies are sent as the bot user, not the logged-in user; that id also goes into
			// the metrics row.
			Long user_id = ServiceDeskUtil.getInstance().getZiaBotUser();
			userObj.put("id", user_id);

			JSONObject data =  new JSONObject();
			data.put("sender", "zia");
			data.put("mode", "chat");
			data.put("content_type", "text");           			
			data.put("user", userObj);
			data.put("time", time.toString());

			for(int i=0;i<msgarray.length();i++){
				JSONObject obj = msgarray.getJSONObject(i);

				switch(obj.getString("type")){
				
				// Input messages add their text for text inputs or their title for other input
				// types, each passed through translate.
				case "input" :   if(obj.getString("inputType").equals("text"))
				{
					String msgText = translate(obj.getString("text"),bnd);

					if(!isInvalidInput && !isEmptyData)
					{	
						if(messageStr.isEmpty())
						{
							messageStr = msgText;
						}
						else
						{
							messageStr += "\n" + msgText;	  
						}
					}												
				}

				else
				{  
					// Non-text inputs add their title even after an invalid-input or no-data
					// message.
					String msgTtitle = translate(obj.getString("title"),bnd);

					if(messageStr.isEmpty())
					{
						messageStr = msgTtitle;	  
					}
					else
					{
						messageStr += "\n" + msgTtitle;	 
					}
				}												         
				break;

				// Only the first entry of list is read. Its message_type chooses the display text,
				// mostly a fixed localized label shown in place of structured content.
				case "text" : if(obj.has("list")){ 
					JSONArray list = obj.getJSONArray("list");

					JSONObject dataObj = list.getJSONObject(0);
					JSONObject messageObj = dataObj.getJSONObject("message_details");
					// A status taken from list content stays; the plain-text branch below only
					// fills in a status that is still empty.
					actionStatus = messageObj.optString("action_status");
					String messType = dataObj.optString("message_type");

					String msgText = messageObj.has("text") ? translate(messageObj.getString("text"),bnd) : null;

					if("text".equalsIgnoreCase(messType) || "feedback_followup".equals(messType))
					{
						// Line break tags become newlines; a non-empty link is then added on its
						// own line.
						displayStr = msgText != null ? msgText.replace("<br>", "\n") : "";

						String link = messageObj.optString("link");

						if(!link.isEmpty())
						{
							displayStr += "\n" + link;	
						}

					}

					else if("radio".equalsIgnoreCase(messType))
					{
						// Radio messages show no text of their own; their options are shown by
						// other means.
						displayStr = "";		
					}	

					else if("summary".equalsIgnoreCase(messType))
					{   
						displayStr = bnd.getString("zia.bot.summary.msg");
					}   

					else if("list".equalsIgnoreCase(messType))
					{   
						displayStr = bnd.getString("zia.bot.list.msg");
					}
					
					else if("show_count".equalsIgnoreCase(messType))
					{   
						displayStr = bnd.getString("zia.bot.count.msg");
					} 
					
					else if("take_action".equalsIgnoreCase(messType))
					{   
						displayStr = bnd.getString("sdp.approve.approval.takeAction");
					}
					
					else if("exit_bot".equalsIgnoreCase(messType))
					{
						displayStr = bnd.getString("zia.bot.exits");
					}
					
					else if("add_request_form".equalsIgnoreCase(messType))
					{
						displayStr = bnd.getString("zia.bot.request.form.label");
					}
					
					else if(messType.equalsIgnoreCase("invalid-input"))
					{
						// Setting this flag stops later text inputs in the same response from
						// being added.
						isInvalidInput = true;
						displayStr = msgText;
					}
					
					else if(messType.equalsIgnoreCase("no-data"))
					{
						isEmptyData = true;
						// no-data throws away everything gathered so far and keeps only the
						// empty-data notice.
						messageStr = "";
						displayStr = msgText;
					}
					
					else if(dataObj.getJSONObject("message_details").has("data") && dataObj.getJSONObject("message_details").optJSONArray("data").isEmpty()) // For user doesn't have data in permission scope 
	        		{
						displayStr = dataObj.getJSONObject("message_details").optString("empty_message");
	        		}

				}

				else{
					if(actionStatus.isEmpty())
					{
						// Plain text messages default the status to action_completion when none
						// was set. Example: already_transferred arriving here is reported as
						// action_completion.
						actionStatus = obj.optString("action_status").isEmpty() ? "action_completion" : obj.optString("action_status");
					}
					
					actionStatus = actionStatus.equalsIgnoreCase("already_transferred") ? "action_completion" : actionStatus;
					
					displayStr = translate(obj.getString("text"),bnd);
				}
				
				// Every text message appends displayStr, even an empty one, which adds a bare
				// newline when messageStr already has text.
				if(messageStr.isEmpty())
				{
					messageStr = displayStr;
				}
				else
				{
					messageStr += "\n" + displayStr;	 
				}
				break;
				}
			}

			// With no status seen, the turn counts as waiting for input, param_prompt, which
			// getBotStatus maps to Active.
			if(actionStatus.isEmpty())
			{
				actionStatus = "param_prompt";
			}
			
			data.put("status", actionStatus);
			data.put("message", messageStr);

			JSONObject inputJSON = new JSONObject();
			inputJSON.put("type", "json");
			inputJSON.put("json", data);
			inputJSON.put("message", messageStr);
			inputJSON.put("chat_message_time", String.valueOf(time/1000));

			Long chat_infoid = null;
			
			if(ChatUtil.getInstance().isChatExists(chat_id)){
				JSONObject chatObj = ChatUtil.getInstance().performChatOperation("new_message", inputJSON, user_id, chat_id, null);
				chat_infoid = chatObj.getLong("chat_infoid");
				
				if(json.has("nodeid"))
				{
				
					JSONObject nodeObj = new JSONObject();
					nodeObj.put("chatid",chat_id).put("chat_infoid", chat_infoid).put("userid", user_id).put("nodeid",json.optLong("nodeid")).put("status", actionStatus);
					
					if(json.has("user_feedback"))
					{
						String feedback = json.getString("user_feedback");
						
						if(feedback.equalsIgnoreCase("happy") || feedback.equalsIgnoreCase("sad"))
						{
							// The rating stored is the RATINGS_VALUE of the ZiaBot_Ratings row
							// that matches the feedback text.
							long ratingsid = getRatingsId(feedback);
							nodeObj.put("ratings", ratingsid);
						}
					}
					
					// The flag is set only around loadMetricsData; the finally block resets it
					// whether or not that call throws.
					MDHThreadLocal.setUserSkipValidation(true);
					loadMetricsData(nodeObj);
				}
			}

			return chat_infoid;
		}

		catch (JSONException e) {
			            e.printStackTrace();
			        }
			finally{
				MDHThreadLocal.setUserSkipValidation(false);
				}
			return null;
	}

	/**
	 * Runs the rule object's checks in a fixed order and returns false at the first one that
	 * fails: is_enabled, scope against user type, module enabled, roles, a non-empty one-row list
	 * for field_name, then chat, quick-create and requester solution access. A rule with none of
	 * these keys allows the option. is_enabled blocks only when present and false.
	 */
	public static boolean isOptionAllowed(JSONObject otherProps) throws Exception
	{
		if(otherProps.has("is_enabled") && !otherProps.getBoolean("is_enabled"))
		{
			return false;
		}

		if(otherProps.has("scope") && !otherProps.getString("scope").equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
		{
			return false;
		}

		if(otherProps.has("module") && !ServiceDeskUtil.getInstance().isModuleEnabled(otherProps.getString("module")))
		{
			return false;
		}

		if(otherProps.has("role"))
		{
			JSONObject roleObj = otherProps.getJSONObject("role");
			JSONArray roles = roleObj.getJSONArray("roles");

			// The role names are copied into an array because the role check takes a String array.
			String[] rolesToHave = new String[roles.length()];

			for(int i=0;i<roles.length();i++)
			{
				rolesToHave[i] = roles.getString(i);
			}
			
			boolean shouldHaveAll = roleObj.optBoolean("shouldHaveAll");
			
			if(!ServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, ServiceDeskUtil.getInstance().getUserId(),shouldHaveAll))
			{
				return false;	
			}

		}
		
		// field_name asks the list API for at most one record visible to the user; an empty result
		// hides the option.
		if(otherProps.has("field_name"))
		{
			String fieldName = otherProps.getString("field_name");
			
			JSONObject listInfo = new JSONObject();
			listInfo.put("row_count", 1);
			
			JSONArray dataArray = new JSONArray();
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			
			if(fieldName.equals("request_template"))
			{
				// request_template is listed through the template navigation path, filtered to
				// service templates, with the records read from the template key.
				String urlPath = "/requests/template";
				
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

				listInfo.put("search_criteria", new JSONObject().put("field", "is_service_template").put("condition", "=").put("value", true));
				 
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(fieldName, new JSONObject().put("list_info", listInfo), navInfo, null,null,userId,false,false,"allowed_values",null,null,false);
				
				JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
				
				if(statusObj.getLong("status_code") == 2000)
				{
					dataArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
				}
					
			}
			
			else
			{
				APIRequest apiRequest =  SDPAPIUtil.invokeListAPICall(fieldName, new JSONObject().put("list_info", listInfo), null, null,null,userId,false,false,null,null,null,false);
				
				Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");

				// The response status may come as an array or as a single object, so both shapes
				// are read.
				long status_code = statusObj instanceof JSONArray ? ((JSONArray)statusObj).getJSONObject(0).getLong("status_code") : ((JSONObject)statusObj).getLong("status_code");
				
				if(status_code == 2000)
				{
					dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
				}
			}
			
			if(dataArray.isEmpty())
			{
				return false;	
			}
		}
		
		if(otherProps.has("additional_properties"))
		{
			JSONObject addiitionalProps = otherProps.getJSONObject("additional_properties");
			
			// These keys act as gates by presence alone; their values are never read.
			if(addiitionalProps.has("is_chat_enabled") && !ChatUtil.getInstance().isChatEnabled(ServiceDeskUtil.getInstance().getUserId(), ServiceDeskUtil.getInstance().getUserType()))
			{
				return false;
			}
			
			if(addiitionalProps.has("is_quick_create_enabled") && !HdServiceDeskUtil.getInstance().isQuickCreateEnabled())
			{
				return false;
			}
			 
			// The solution access check applies only to requesters; other user types pass it.
			if(addiitionalProps.has("can_requester_access_solution") && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()){
				return false;
			}
		}

		return true;

	}

	/**
	 * Returns the user's current bot chat, creating one that opens with the localized start
	 * message when the user has no active bot chat. first_conversation is set only for a newly
	 * created chat; otherwise the first active chat in the list is used.
	 */
	public static JSONObject getChatId(Long currentUser) throws Exception{

		JSONObject chatObj = new JSONObject();

		JSONArray chatarr = ChatUtil.getInstance().getUserActiveZiaChats(currentUser);

		if(chatarr.isEmpty()){

			JSONObject userObj = new JSONObject().put("id", currentUser);
			Long time = System.currentTimeMillis();

			JSONObject inputData =  new JSONObject().put("sender","zia").put("mode", "chat").put("content_type", "text").put("user", userObj).put("time", time.toString()).put("status","param_prompt").put("message", new SDResourceBundle(currentUser).getString("zia.bot.start.title")).put("from", "zia_bot");

			JSONObject chat_json = ChatUtil.getInstance().startNewChat(inputData, null,currentUser,null, null, null);             	

			Long chat_id = chat_json.getLong("id");

			Criteria crit =  new Criteria(new Column("Chat", "ID"), chat_id, QueryConstants.EQUAL);
			// The new chat's Chat_Info id is read back so callers can refer to its opening
			// message.
			long chat_info_id  = (Long) DBUtilities.getInstance().getResultObject("Chat_Info", crit, "CHAT_INFOID");

			chatObj.put("chat_id", chat_id).put("chat_infoid", chat_info_id).put("first_conversation",true);
		}

		else{

			JSONObject chatDetails = (JSONObject) chatarr.get(0);
			Long chat_id = chatDetails.getLong("chat_id");

			chatObj.put("chat_id", chat_id).put("chat_infoid",chatDetails.getLong("chat_infoid"));
		}
		return chatObj;
	}

	/**
	 * Builds the user's bot transcript, oldest first. It fetches the latest bot_history_count
	 * messages of the user's bot chats, newest first, puts each message's chat info id into its
	 * stored JSON, then reverses the list. The row matching the last bot reply in memory is
	 * replaced by the reprocessed copy from memory. With no such reply in memory the bot is
	 * started, and its first reply is stored and appended.
	 */
	public static JSONArray getUserActiveChat(Long chat_id) throws Exception{

		JSONArray transcriptArray = new JSONArray();

		int chatEntityId = ChatUtil.getInstance().getZiaChatEntity();

		Long userId = ServiceDeskUtil.getInstance().getUserId();

		// reProcessData true refreshes the remembered bot reply with current options, approvals
		// and field details before it is shown.
		JSONObject lastReplyMsgObj = getLastReplyFromBotMemory(userId,"last_zia_msg",true);

		Long lastReplyChatId = lastReplyMsgObj.has("id") ? lastReplyMsgObj.getLong("id") : null;
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
		Join chatJoin = new Join("Chat","Chat_Info",new String[]{"ID"},new String[]{"CHATID"},1);
		Join chatJsonJoin = new Join("Chat_Info","ChatJson",new String[]{"CHAT_INFOID"},new String[]{"CHAT_INFOID"},1);		
		selectQuery.addJoin(chatJoin);
		selectQuery.addJoin(chatJsonJoin);

		selectQuery.addSelectColumn(new Column("Chat","*"));
		selectQuery.addSelectColumn(new Column("ChatJson","*"));
		selectQuery.addSelectColumn(new Column("Chat_Info","*"));

		Criteria crit = new Criteria(new Column("Chat","CHAT_ENTITY"),chatEntityId,QueryConstants.EQUAL).and(new Criteria(new Column("Chat","SENDERID"),userId,QueryConstants.EQUAL));

		selectQuery.setCriteria(crit);
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info","TIME"),false));
		// The range starts at 1 and holds bot_history_count rows; that property is stored as a
		// string and parsed here as an integer.
		selectQuery.setRange(new Range(1, Integer.valueOf(getZiaBotProperties().getString("bot_history_count"))));

		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);

		if(!chatObj.isEmpty()){

			Iterator iter = chatObj.getRows("Chat_Info");

			Row chatInfoRow = null;
			Row chatMsgRow = null;

			String msg;
			String replaceStr;

			Long chatInfoId = null;

			while(iter.hasNext()){

				chatInfoRow = (Row)iter.next();
				chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");

				JSONObject message;

				if(!chatInfoId.equals(lastReplyChatId))
				{
					crit = new Criteria(new Column("ChatJson","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
					chatMsgRow = chatObj.getRow("ChatJson", crit);

					msg = (String)chatMsgRow.get("JSON");

					// The stored JSON begins with an opening brace; replacing it with {"id":N,
					// makes the chat info id the first key. Example: {"message":"hi"} for id 42
					// becomes {"id":42,"message":"hi"}.
					replaceStr = "{\"id\":"+chatInfoId+",";
					msg = replaceStr+msg.substring(1);
					message =  new JSONObject(msg);
				}
				else
				{
					// The remembered copy replaces the stored row so the last bot reply shows its
					// refreshed content.
					message = lastReplyMsgObj.getJSONObject("last_reply_msg");	
				}

				transcriptArray.put(message);
			}
		}

		JSONArray newJsonArray = new JSONArray();
		// Rows arrive newest first, so copying from the end gives oldest-first order for display.
		for (int i = transcriptArray.length() - 1; i >= 0; i--) {
			newJsonArray.put(transcriptArray.get(i));
		}
		
		// no previous transcript is available, so start new bot
		if(lastReplyChatId == null)
		{
			JSONObject start = bot.start(userId+"_"+MDHThreadLocal.getHelpdesk());
			start.put("chat_id", chat_id);
			// The start message is saved like any bot reply, and its chat info id goes to the
			// formatter as zia_chat_id.
			Long chat_infoid_ziareply = addZiaReply(start);

			start.put("isInitialTranscript", true);
			// No user message exists yet, so user_chat_id is just the current time in
			// milliseconds.
			start.put("user_chat_id", System.currentTimeMillis());
			start.put("zia_chat_id",chat_infoid_ziareply);
			
			JSONObject responseObj = MessageFormatter.botJSONObject(start);
			
			newJsonArray.put(responseObj);
		}
		return newJsonArray;
	}

	/**
	 * Sets IS_ENABLED on every ZiaBot_Details row, as the update has no criteria: true only for
	 * enable_bot in any case, false for any other action. Then records an admin audit entry with
	 * entity id 1 under module zia-bot, naming the operation bot_enabled or bot_disabled.
	 */
	public static void updateZiaBotStatus(String action) throws Exception
	{
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_Details");

		boolean status = "enable_bot".equalsIgnoreCase(action) ? true : false;

		updateQuery.setUpdateColumn("IS_ENABLED", status);

		ResourcesUtil.getInstance().update(updateQuery);

		//Create Admin Audit History
		String operation = status ? "bot_enabled" : "bot_disabled";

		HashMap<String, Object> auditMap = new HashMap<String, Object>();

		auditMap.put("entityId", 1l);
		auditMap.put("module", "zia-bot");
		auditMap.put("operation", operation);

		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List) null, (EntityBeanObject) null, auditMap);  
	}

	/**
	 * Returns the action details joined with their bot commands, cached under ZIA_BOT_ACTIONS_DO
	 * against both table names so a change to either table is tied to the entry.
	 * loadActionHitCount looks up actions by INTERNAL_NAME in this object.
	 */
	public static DataObject getZiaBotActionsDO() throws Exception{
		
		List tableNames = new ArrayList();
		tableNames.add("ZiaBot_ActionDetails");
		tableNames.add("BotCommands");
		
		DataObject ziaBotActionsDO = (DataObject) CacheUtil.getFromCache("ZIA_BOT_ACTIONS_DO", tableNames, false);
		if(ziaBotActionsDO == null){

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_ActionDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "*"));
			selectQuery.addSelectColumn(Column.getColumn("BotCommands", "*"));

			selectQuery.addJoin(new Join("ZiaBot_ActionDetails","BotCommands",new String[]{"BOT_COMMAND_ID"},new String[]{"BOTCOMMANDID"},1));

			ziaBotActionsDO = ResourcesUtil.getInstance().get(selectQuery);
			CacheUtil.addToCache("ZIA_BOT_ACTIONS_DO", ziaBotActionsDO, tableNames);
		}

		return ziaBotActionsDO;
	}

	/**
	 * Collects the display text of each bot command the current user may use and sorts it
	 * alphabetically. Commands without a rule in commandScopes are always included. Any exception
	 * is printed and the list built so far is returned, unsorted if the failure came before the
	 * sort.
	 */
	public static List getZiaBotCommands()
	{
		ArrayList sortedList = new ArrayList();

		try
		{
			HashMap commandsMap = SDPBotUtil.getInstance().getBotCommands(null);

			Iterator iter = commandsMap.keySet().iterator();

			while(iter.hasNext()){

				String internalName = iter.next().toString();

				// Reads as: list the command when it has no rule, or when its rule passes
				// isOptionAllowed.
				if(!commandScopes.has(internalName) || (commandScopes.has(internalName) && isOptionAllowed(commandScopes.getJSONObject(internalName))))
				{
					JSONObject commandObject = (JSONObject)commandsMap.get(internalName);						
					sortedList.add(commandObject.getString("command"));
				}
			}

			//To sort the commands in Alphabetical..
			Collections.sort(sortedList, new AlphabeticSortImpl());
		}

		catch(Exception e){
			e.printStackTrace();
		}

		return sortedList;
	}

	/**
	 * Turns the sorted command list into sample sentences numbered from 1, with sentence and
	 * actual_sentence holding the same text. Example: commands A and B become ids 1 and 2.
	 */
	public static JSONArray getBotSampleSentences() throws Exception
	{
		JSONArray messageArray = new JSONArray();

		ArrayList commandList = (ArrayList) getZiaBotCommands();

		int count = 1;

		for(Object command : commandList)
		{
			JSONObject messageObj = new JSONObject();
			messageObj.put("id",count).put("sentence",command).put("actual_sentence",command);
			messageArray.put(messageObj);
			count++;
		}

		return messageArray;
	}

	/**
	 * Finds the user's active requester_chat and checks whether its last message is older than
	 * chat_idle_timeout minutes, as computed by the SLA timer for the requester's site. If so, the
	 * chat is closed as the bot user and false is returned. True comes back only when such a chat
	 * exists and is still within the timeout.
	 */
	public static boolean isRequesterChatActive(Long userId) throws Exception{
		boolean isRequesterChatActive= false;
		JSONArray activeChatsForRequester =ChatUtil.getInstance().getUserActiveChats(userId,null);
		Long active_chat_Id = null;
		
		// The loop runs from the end of the array down to index 0 and overwrites on each match, so
		// the lowest-index requester chat is the one chosen.
		for(int i=activeChatsForRequester.length()-1;i>-1;i--){				
			if(activeChatsForRequester.getJSONObject(i).getString("chat_entity").equals("requester_chat")){
			active_chat_Id = activeChatsForRequester.getJSONObject(i).getLong("id");
			}
		}
		
		if(active_chat_Id != null){
			Criteria chatCriteria = new Criteria(Column.getColumn("Chat", "ID"),active_chat_Id,QueryConstants.EQUAL);
			DataObject dataObject = ResourcesUtil.getInstance().get("Chat",chatCriteria);
			Long lastMsgTime = (Long)dataObject.getValue("Chat","LAST_MESG_TIME",chatCriteria);
			
			Long requesterSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
			// A site id of -1 is passed on as null.
			requesterSite = requesterSite == -1 ? null : requesterSite;
			
			//Prepare the Escalation and Escalation type conditions
			HashMap escalateHashMap = new HashMap();
			escalateHashMap.put("escAfterDays", 0L);
			escalateHashMap.put("escAfterHrs", 0L);
			escalateHashMap.put("escAfterMins", Long.valueOf(getZiaBotProperties().getString("chat_idle_timeout")));
			
			// Days and hours are zero, so the deadline is the last message time plus
			// chat_idle_timeout minutes as the timer util reckons it for that site. Example: a
			// timeout of 30 gives 30 minutes after the last message.
			Long chatIdleTimeout = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap,lastMsgTime, requesterSite, false);
			if(System.currentTimeMillis() > chatIdleTimeout)
			{
				logger.log(Level.INFO,"The Idle time is greater than the timeout, so zia bot will close the existing chat. CHAT ID: "+active_chat_Id);
				ChatUtil.getInstance().closeChat(active_chat_Id, ServiceDeskUtil.getInstance().getZiaBotUser(),null);
			}			
			else{
				isRequesterChatActive = true;
				logger.log(Level.INFO,"The Idle time is less than the timeout, hence zia bot will not close the chat");
			}
			
		}
		
		return isRequesterChatActive;
		
	}
	/**
	 * Loads every NAME and VALUE row of ZiaBot_Properties into a JSONObject of strings and caches
	 * it under ZIA_BOT_PROPERTIES; a repeated NAME keeps the last value read. Numeric settings
	 * such as bot_history_count and chat_idle_timeout are parsed by the callers.
	 */
	public static JSONObject getZiaBotProperties() throws Exception{
		
		List tableNames = new ArrayList();
		tableNames.add("ZiaBot_Properties");
		
		JSONObject ziaBotProperties = (JSONObject)CacheUtil.getFromCache("ZIA_BOT_PROPERTIES");
		
		if(ziaBotProperties ==  null){ 
			ziaBotProperties = new JSONObject();
			DataObject ziaBotPropsDO = DataAccessUtil.getInstance().get("ZiaBot_Properties",(Criteria) null);
			
			Iterator itr = ziaBotPropsDO.getRows("ZiaBot_Properties");
			
			while(itr.hasNext()){
				
				Row propRow  = (Row)itr.next();
				
				ziaBotProperties.put(propRow.getString("NAME"), propRow.getString("VALUE"));
			}
			
			CacheUtil.addToCache("ZIA_BOT_PROPERTIES", ziaBotProperties,tableNames);
		}
		
		return ziaBotProperties;
	}
	/**
	 * Adds one to the current user's hit count for the action whose INTERNAL_NAME matches,
	 * creating the row with a count of 1 on first use. An unknown action name changes nothing. The
	 * count row also records user type and helpdesk.
	 */
	public static void loadActionHitCount(String action) throws Exception{

		long userid = ServiceDeskUtil.getInstance().getUserId();

		Criteria actionCri = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"),action,QueryConstants.EQUAL);
		DataObject botDO = getZiaBotActionsDO();

		Row botRow = botDO.getRow("ZiaBot_ActionDetails",actionCri);
		if(botRow != null )
		{
			long action_id = (long) botRow.getLong("ID");

			Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "USER_ID"),userid,QueryConstants.EQUAL);
			hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "ACTION_ID"),action_id,QueryConstants.EQUAL));	

			DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Action_HitCount",hitCri);

			if(!hitDO.isEmpty())
			{
				Row hitRow = hitDO.getRow("ZiaBot_Action_HitCount");

				// Example: a stored count of 4 becomes 5.
				long hitcount = ((long)hitRow.getLong("NO_OF_HITS")) + 1;
				hitRow.set("NO_OF_HITS", hitcount);

				hitDO.updateRow(hitRow);
				ResourcesUtil.getInstance().update(hitDO);
			}

			else
			{
				Row hitRow = new Row("ZiaBot_Action_HitCount");

				hitRow.set("NO_OF_HITS", 1);
				hitRow.set("USER_ID", userid);
				hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
				hitRow.set("ACTION_ID", action_id);
				hitRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());

				// hitDO came back empty from the query, so it is reused to hold the new row.
				hitDO.addRow(hitRow);
				ResourcesUtil.getInstance().add(hitDO);
			}
		}

	}
	
	/**
	 * Counts hits the same way as loadActionHitCount but per node. The bot's node id is first
	 * turned into the ZiaBot_NodeDetails row ID, so NODE_ID stores that row ID, matching the
	 * metrics rows.
	 */
	public static void loadNodeHitCount(long nodeid) throws Exception{

		long userid = ServiceDeskUtil.getInstance().getUserId();

		Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "USER_ID"),userid,QueryConstants.EQUAL);
		
		nodeid = (Long) getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "NODE_ID"), nodeid, QueryConstants.EQUAL));
		
		// The user part of the criteria was built before the translation, but the node part uses
		// the translated ID.
		hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "NODE_ID"),nodeid,QueryConstants.EQUAL));	
	
		DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Node_HitCount",hitCri);
		
		if(!hitDO.isEmpty())
		{
			Row hitRow = hitDO.getRow("ZiaBot_Node_HitCount");
			
			long hitcount = ((long)hitRow.getLong("NO_OF_HITS")) + 1;
			hitRow.set("NO_OF_HITS", hitcount);

			hitDO.updateRow(hitRow);
			ResourcesUtil.getInstance().update(hitDO);
		}

		else
		{
			Row hitRow = new Row("ZiaBot_Node_HitCount");

			hitRow.set("NO_OF_HITS", 1);
			hitRow.set("USER_ID", userid);
			hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
			hitRow.set("NODE_ID", nodeid);
			hitRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());

			hitDO.addRow(hitRow);
			ResourcesUtil.getInstance().add(hitDO);
		}
	}
	
	/**
	 * Returns the whole ZiaBot_Ratings table, cached under ZIA_BOT_RATINGS on first use.
	 */
	public static DataObject getRatingsDO() throws Exception
		{
			List tableNames = new ArrayList();
			tableNames.add("ZiaBot_Ratings");
		  
			DataObject ziaBotRatings = (DataObject) CacheUtil.getFromCache("ZIA_BOT_RATINGS");
			
			if(ziaBotRatings == null)
			{
				ziaBotRatings = ResourcesUtil.getInstance().get("ZiaBot_Ratings",(Criteria) null);
				CacheUtil.addToCache("ZIA_BOT_RATINGS", ziaBotRatings, tableNames);
			}
			
			return ziaBotRatings;
		}
	
	/**
	 * Returns RATINGS_VALUE of the ratings row whose RATINGS matches the feedback text;
	 * addZiaReply calls it only for happy or sad, so those rows must exist.
	 */
	public static long getRatingsId(String feedback) throws Exception{
 		
 		Criteria ratingsCri = new Criteria(Column.getColumn("ZiaBot_Ratings", "RATINGS"),feedback,QueryConstants.EQUAL,false); 

 		DataObject ratingsDO = getRatingsDO();
 		Row ratingsRow = ratingsDO.getRow("ZiaBot_Ratings",ratingsCri);
 		
 		long ratingsid = ratingsRow.getLong("RATINGS_VALUE");
 		
 		return ratingsid;
         
     }
	
	/**
	 * Sends an option search to the builder for the given node id; every builder returns items
	 * made of an id and a label. Some node pairs share a builder, told apart by a flag or memory
	 * key, and an unlisted node gets an empty array.
	 */
	public static JSONArray getOptionSearch(JSONObject searchObj) throws Exception{

		JSONArray dataArray = new JSONArray();

		String nodeid = searchObj.getString("node_id");

		switch(nodeid){

		case "6" : dataArray = searchCatalog(searchObj,true);
			break;

		case "78" : dataArray = searchCatalog(searchObj,false);
		break;

		case "7" : dataArray = searchTemplate(searchObj,true);
		break;

		case "79" : dataArray = searchTemplate(searchObj,false);
		break;

		case "12": dataArray = searchSolutionTopic(searchObj);
		break;

		case "16": dataArray = searchAnnouncementType(searchObj);
		break;

		case "24": dataArray = searchPendingApproval(searchObj);
		break;

		case "40": dataArray = searchRequestTask(searchObj,"requestid_add_taskcomments");
		break;

		case "43": dataArray = searchRequestTask(searchObj,"requestid_update_taskcomments");
		break;

		case "44": dataArray = searchTaskComment(searchObj);
		break;

		case "50": dataArray = searchRequestTask(searchObj,"assigntask_requestid");
		break;

		case "47": dataArray = searchRequestTask(searchObj,"pickuptask_requestid");
		break;

		case "57" : dataArray = searchRequestNotes(searchObj);
		break;
		
		case "61" :
		case "65" : dataArray = searchRequestFields(searchObj,"category");
		break;
		
		case "62" :
		case "66" : dataArray = searchRequestFields(searchObj,"status");
		break;
		
		case "63" :
		case "67" : dataArray = searchRequestFields(searchObj,"priority");
		break;
		
		case "64" :
		case "68" : dataArray = searchRequestFields(searchObj,"mode");
		break;
		
		case "77" : dataArray = searchSite(searchObj);
		break;
		}

		return dataArray;
	}

	/**
	 * Lists the tasks of the request whose id is in memory under requestIdKey, sorted by title,
	 * narrowed by a title like match when search_str is given. The tasks become id and label
	 * items; an empty result is returned when the status code is not 2000.
	 */
	public static JSONArray searchRequestTask(JSONObject searchObj,String requestIdKey) throws Exception
	{
		JSONArray dataArray = new JSONArray();

		String searchStr = searchObj.optString("search_str");
		JSONObject memMap = searchObj.getJSONObject("memory_map");
		String id = (String) memMap.get(requestIdKey);

		JSONObject listInfo = new JSONObject();

		String urlPath = "/requests/"+id+"/tasks";

		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		fieldsReq.put("title");

		listInfo.put("fields_required", fieldsReq);
		listInfo.put("sort_order", "asc");
		listInfo.put("sort_field", "title");

		if(!searchStr.isEmpty()){

			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "title").put("condition","like").put("values", new JSONArray().put(searchStr));
			listInfo.put("search_criteria", searchCriteria);
		}
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("task", new JSONObject().put("list_info", listInfo), navInfo, null, null,Long.valueOf(searchObj.getLong("user_id")), false,false, null,null,null,false);

		// The status is read from the first element of the response_status array.
		JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
		Long status_code = statusObj.getLong("status_code");

		if(status_code == 2000)
		{
			JSONArray taskArray =  apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());

			for(int i=0;i<taskArray.length();i++){

				JSONObject obj    = (JSONObject)taskArray.get(i);	

				dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("title")));
			}
		}

		return dataArray;
	}
	
	/**
	 * Lists up to 10 service categories that have service templates when isService is true, or
	 * incident templates otherwise, optionally filtered by name, as id and label items.
	 */
	public static JSONArray searchCatalog(JSONObject searchObj,boolean isService) throws Exception{

		String searchStr = searchObj.optString("search_str");
		JSONArray dataArray = new JSONArray();
		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		fieldsReq.put("name");
		
		JSONObject listInfo = new JSONObject();
			
		if(!searchStr.isEmpty()){
			
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "name").put("condition","like").put("values", new JSONArray().put(searchStr));
			listInfo.put("search_criteria", searchCriteria);
		}
		
		listInfo.put("fields_required", fieldsReq);
		
		//filter_by
		if(isService){
			listInfo.put("filter_by", new JSONObject().put("name","hasServiceTemplates"));
		}
		
		else{
			listInfo.put("filter_by", new JSONObject().put("name","hasIncidentTemplates"));
		}

		listInfo.put("row_count",10);

		String urlPath = "/requests/service_category";
		
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		
		APIRequest apiRequest =  SDPAPIUtil.invokeListAPICall("service_category", new JSONObject().put("list_info", listInfo), navInfo, null, null,Long.valueOf(searchObj.getLong("user_id")), false,false,"allowed_values",null,null,false);
		
		JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
		 
		Long status_code = statusObj.getLong("status_code");
		
		 if(status_code == 2000){
				
			// The category array is read under the entity's singular name.
			JSONArray catelogArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
      
			int totalCount = catelogArray.length();
			JSONObject obj;

			for(int i=0;i<totalCount;i++){
				obj = (JSONObject)catelogArray.get(i);	

				dataArray.put(new JSONObject().put("id",obj.getString("id")).put("label", obj.getString("name")));
			}
		 }
		return dataArray;
	}

	/**
	 * Lists request templates of the category picked earlier and kept in memory
	 * (select_servicecatalog or select_incidentcatalog), limited to service or incident templates
	 * and optionally by name. For the incident case -1 becomes null; org.json drops a null value,
	 * so that condition then carries no value key.
	 */
	public static JSONArray searchTemplate(JSONObject searchObj,boolean isService) throws Exception{

		String searchStr = searchObj.optString("search_str");
		JSONObject memMap = searchObj.getJSONObject("memory_map");
		JSONArray dataArray = new JSONArray();
		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		fieldsReq.put("name");

		String service_catalog;
		
		if(isService){
			service_catalog = (String) memMap.get("select_servicecatalog");
		}
		
		else{
			service_catalog = (String) memMap.get("select_incidentcatalog");
			if(service_catalog.equals("-1")){
				service_catalog = null;
			}
		}

		String urlPath = "/requests/template";
		
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

		JSONObject listinfo=new JSONObject();
		
		JSONObject children = new JSONObject().put("field", "is_service_template").put("condition","=").put("value",isService).put("logical_operator", "AND");
		// All conditions go in one array; the template and name conditions carry AND as their
		// logical operator.
		JSONArray search_criteria = new JSONArray().put(new JSONObject().put("field", "service_category").put("condition","=").put("value", service_catalog));
		search_criteria.put(children);

		if(!searchStr.isEmpty()){

			JSONObject children1 = new JSONObject().put("field", "name").put("condition","like").put("value",searchStr).put("logical_operator", "AND");
			search_criteria.put(children1);
		}

		listinfo.put("search_criteria", search_criteria);
		
		JSONArray templateArray = new JSONArray();;
		
		listinfo.put("fields_required", fieldsReq);
		
		APIRequest apiRequest =  SDPAPIUtil.invokeListAPICall("request_template", new JSONObject().put("list_info", listinfo), navInfo, null, null,Long.valueOf(searchObj.getLong("user_id")), false,false, "allowed_values",null,null,false);
		
		JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
		
		long status_code = statusObj.getLong("status_code");

		if(status_code == 2000){
			
			templateArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
			int totalCount = templateArray.length();

			JSONObject obj;

			for(int i=0;i<totalCount;i++){
				obj = (JSONObject)templateArray.get(i);	

				dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
			}
		}
		
		return dataArray;
	}
	
	/**
	 * Returns up to 10 topics sorted by name ascending, starting at index 1, optionally filtered
	 * by a name like match, as id and label items.
	 */
	public static JSONArray searchSolutionTopic(JSONObject searchObj) throws Exception{

		String searchStr = searchObj.optString("search_str");
		JSONArray dataArray = new JSONArray();
		
		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		fieldsReq.put("name");
		fieldsReq.put("solution_count");
		
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 10);
		listInfo.put("get_total_count", true);
		listInfo.put("start_index", 1);
		listInfo.put("sort_order", "asc");
		listInfo.put("sort_field", "name");

		if(!searchStr.isEmpty()){
			
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "name").put("condition","like").put("values", new JSONArray().put(searchStr));
			listInfo.put("search_criteria", searchCriteria);
		}
		
		JSONArray topicArray = new JSONArray();
		
		APIRequest apiRequest =   SDPAPIUtil.invokeListAPICall("topic", new JSONObject().put("list_info", listInfo), null, null,null,Long.valueOf(searchObj.getLong("user_id")), false,false, null,null,null,false);
		
		Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");

		long status_code = statusObj instanceof JSONArray ? ((JSONArray)statusObj).getJSONObject(0).getLong("status_code") : ((JSONObject)statusObj).getLong("status_code");
		
		if(status_code == 2000){
			topicArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());

			for(int i=0;i<topicArray.length();i++){
				JSONObject obj = (JSONObject)topicArray.get(i);	
				dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
			}		
		}

		return dataArray;
	}
	
	/**
	 * Queries AnnouncementType directly for at most 10 types sorted by name. With search text, any
	 * literal asterisk is escaped and the text is wrapped in asterisks for a pattern match.
	 * Without it, a localized None entry with id string null comes first, so the result can hold
	 * up to 11 items.
	 */
	public static JSONArray searchAnnouncementType(JSONObject searchObj) throws Exception{

		String searchStr = searchObj.optString("search_str");
		JSONArray dataArray = new JSONArray();
		Criteria crit = null;

		if(!searchStr.isEmpty()){
			
			if(searchStr.contains("*"))
			{
				searchStr=searchStr.replace("*","\\*");
			}
			crit = new Criteria(Column.getColumn("AnnouncementType", "NAME"),"*"+searchStr+"*",2,false);
		}
		else{
			dataArray.put(new JSONObject().put("id", "null").put("label", new SDResourceBundle(Long.valueOf(searchObj.getLong("user_id"))).getString("common.none")));
		}

		SelectQuery sq = new SelectQueryImpl(Table.getTable("AnnouncementType"));
		sq.addSelectColumn(Column.getColumn("AnnouncementType", "ANNOUNCEMENTTYPEID"));
		sq.addSelectColumn(Column.getColumn("AnnouncementType", "NAME"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AnnouncementType", "NAME"),true));
		sq.setCriteria(crit);
		sq.setRange(new Range(1,10));

		DataObject announcementDO =  ResourcesUtil.getInstance().get(sq);

		if(!announcementDO.isEmpty()){
			Iterator itr = announcementDO.getRows("AnnouncementType");

			while(itr.hasNext()){
				Row annRow = (Row)itr.next();
				String id = (annRow.get("ANNOUNCEMENTTYPEID")).toString();
				String name = (String) annRow.get("NAME");

				dataArray.put(new JSONObject().put("id",id).put("label", name));
			}
		}

		return dataArray;
	}
	
	/**
	 * The memory key my_approval with value a selects request approvals, any other value change
	 * approvals; change returns empty when ChangeModule is off. Fetches the user's pending
	 * approvals and keeps those for the chosen module in the current helpdesk whose subject or
	 * title contains the search text, ignoring case.
	 */
	public static JSONArray searchPendingApproval(JSONObject searchObj) throws Exception{

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONArray dataArray = new JSONArray();
		String searchStr = searchObj.optString("search_str");
		JSONObject memMap = searchObj.getJSONObject("memory_map");
		
		String moduleOpt = (String) memMap.get("my_approval");
		// Requests are matched by subject and changes by title.
		String module = moduleOpt.equals("a") ? "request" : "change";  
		
		if(module.equals("change") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		{
			return dataArray;
		}

		JSONObject listInfo = new JSONObject();
		JSONObject filterObj = new JSONObject();
		filterObj.put("name", "MyPendingApprovals");
		listInfo.put("filter", filterObj);
		
		HashMap resultMap = SDPApprovalAPI.getInstance().getListOfApprovals(listInfo, null, null, "request", "approvals", userId);
		JSONArray apprArray = (JSONArray)resultMap.get("OUTPUT_DATA");

		Long portalID = MDHThreadLocal.getHelpdesk();

		for(int i=0; i<apprArray.length(); i++){

			JSONObject innerObj = new JSONObject();
			JSONObject dataObj = (JSONObject)apprArray.get(i);

			if(dataObj.getJSONObject("approval_level").has(module))
			{
				JSONObject moduleObj = dataObj.getJSONObject("approval_level").getJSONObject(module);                                  

				if(portalID.equals(moduleObj.getLong("portalid"))){

					Long approvalLevel = dataObj.getJSONObject("approval_level").getLong("level");

					String subject;

					if(module.equals("request"))
					{
						subject = moduleObj.getString("subject");
					}

					else
					{
						subject = moduleObj.getString("title");
					}

					String entity_id = moduleObj.get("id").toString();

					if(searchStr.isEmpty() || subject.toLowerCase().contains(searchStr.toLowerCase())){
						innerObj.put("id", entity_id).put("label",subject).put("approval_level_id", approvalLevel);
						dataArray.put(innerObj); 
					}
				}
			}

			// The check runs after every approval, matched or not, so the loop ends as soon as 10
			// items are collected.
			if(dataArray.length()==10){                   
				break;
			} 
		}                                        

		return dataArray;

	}
	
	/**
	 * Lists comments of the task chosen in memory; the search text is always sent as a content
	 * like condition, even when empty. Each label is the plain text of the comment followed by a
	 * dash, the localized added-by label and the author name, cut so the label stays at 2000
	 * characters at most.
	 */
	public static JSONArray searchTaskComment(JSONObject searchObj) throws Exception{

		JSONArray dataArray = new JSONArray();

		String searchStr = searchObj.optString("search_str");
		JSONObject memMap = searchObj.getJSONObject("memory_map");
		String id = (String) memMap.get("requestid_update_taskcomments");
		String task_id = (String) memMap.get("updatecomments_task");
		
		String urlPath = "/requests/"+id+"/tasks/"+task_id+"/comments";
		
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		
		JSONObject listInfo = new JSONObject();
		
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "content").put("condition","like").put("values", new JSONArray().put(searchStr));
		
		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		fieldsReq.put("created_by");
		fieldsReq.put("content");
		
		listInfo.put("fields_required", fieldsReq);
		listInfo.put("search_criteria", searchCriteria);
		
		APIRequest apiRequest =  SDPAPIUtil.invokeListAPICall("comment", new JSONObject().put("list_info", listInfo), navInfo, null, null,Long.valueOf(searchObj.getLong("user_id")), false,false, null,null,null,false);

	    JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
	    
		long status_code = statusObj.getLong("status_code");

		if(status_code == 2000){
			
			JSONArray commentArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("comments");

			if(!commentArray.isEmpty()){

				int count=commentArray.length();
				String addedByLabel=new SDResourceBundle(Long.valueOf(searchObj.getLong("user_id"))).getString("sdp.purchase.history.addedby");
				for(int i=0;i<count;i++){

					JSONObject obj    = (JSONObject)commentArray.get(i);	

					String comment = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("content"));

					String created_by = obj.getJSONObject("created_by").getString("name");
					created_by = " - "+addedByLabel+" "+created_by;

					// Example: a 2100 character comment with a 20 character suffix gets a 23
					// character suffix after the ellipsis, the comment is cut to 1977, and the
					// label totals 2000.
					if((comment.length() + created_by.length()) > 2000){
						created_by = "..."+created_by;
						comment  = comment.substring(0, 2000-created_by.length());
					}

					comment = comment+created_by;

					dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", comment));
				}
			}
		}

		return dataArray;
	}

	/**
	 * Lists up to 10 notes of the request chosen in memory, optionally filtered by a description
	 * like match. Labels are the plain text plus the added-by suffix, cut to 2000 characters the
	 * same way as task comments.
	 */
	public static JSONArray searchRequestNotes(JSONObject searchObj) throws Exception{

		JSONArray dataArray = new JSONArray();

		String searchStr = searchObj.optString("search_str");
		JSONObject memMap = searchObj.getJSONObject("memory_map");
		String id = (String) memMap.get("updatenotes_requestid");

		String urlPath = "/requests/"+id+"/notes";
		
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
		
		JSONObject listInfo = new JSONObject();

		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		fieldsReq.put("added_by");
		fieldsReq.put("description");

		listInfo.put("fields_required", fieldsReq);

		if(!searchStr.isEmpty()){

			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "description").put("condition","like").put("value", searchStr);
			listInfo.put("search_criteria", searchCriteria);
		}

		listInfo.put("row_count",10);

		APIRequest apiRequest =  SDPAPIUtil.invokeListAPICall("request_note", new JSONObject().put("list_info", listInfo), navInfo, null, null,Long.valueOf(searchObj.getLong("user_id")), false,false, null,null,null,false);
		
		Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
		
		long status_code = statusObj instanceof JSONArray ? ((JSONArray)statusObj).getJSONObject(0).getLong("status_code") : ((JSONObject)statusObj).getLong("status_code");

		if(status_code == 2000){

			JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
		
			JSONArray notesArray = resultJSON.optJSONArray("notes");
			
			if(!notesArray.isEmpty()){

				int count=notesArray.length();
				String addedByLabel=new SDResourceBundle(Long.valueOf(searchObj.getLong("user_id"))).getString("sdp.purchase.history.addedby");
				for(int i=0;i<count;i++){

					JSONObject obj    = (JSONObject)notesArray.get(i);	

					String noteText = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("description"));

					String addedBy =obj.getJSONObject("added_by").getString("name");
					addedBy = " - "+addedByLabel+" "+addedBy;				
					if((noteText.length() + addedBy.length()) > 2000){
						addedBy = "..."+addedBy;
						noteText  = noteText.substring(0, 2000-addedBy.length());
					}    

					noteText = noteText+addedBy;

					dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", noteText));
				}
			}
		}

		return dataArray;
	}

	/**
	 * Lists up to 10 values of a request field entity (category, status, priority or mode), sorted
	 * by name ascending and optionally filtered by a name like match, as id and label items.
	 */
	public static JSONArray searchRequestFields(JSONObject searchObj,String requestFieldEntity) throws Exception
	{
		String searchStr = searchObj.optString("search_str");

		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count",10);
		listInfo.put("get_total_count", true);
		listInfo.put("sort_order", "asc");
		listInfo.put("sort_field", "name");

		if(!searchStr.isEmpty())
		{
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field","name");
			searchCriteria.put("condition","like");
			searchCriteria.put("value",searchStr);
			listInfo.put("search_criteria",searchCriteria);
		}

		APIRequest apiRequest =  SDPAPIUtil.invokeListAPICall(requestFieldEntity, new JSONObject().put("list_info", listInfo), null, null,null,Long.valueOf(searchObj.getLong("user_id")), false,false, null,null,null,false);

		JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);

		JSONArray dataArray = new JSONArray();

		if(statusObj.getLong("status_code") == 2000)
		{
			JSONArray requestFieldArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());

			if(!requestFieldArray.isEmpty())
			{
				JSONObject requestFieldObj = null;
				int index = requestFieldArray.length();

				for(int i =0; i<index ; i++)
				{
					requestFieldObj = requestFieldArray.getJSONObject(i);
					dataArray.put(new JSONObject().put("id",requestFieldObj.getString("id")).put("label",requestFieldObj.getString("name")));							

				}
			}
		}

		return dataArray;
	}

	/**
	 * Escapes literal asterisks, then fetches up to 10 selectable sites for the user matching the
	 * text; the items follow the iteration order of the returned map.
	 */
	public static JSONArray searchSite(JSONObject searchObj) throws Exception
	{
		JSONArray siteArray = new JSONArray();
		
		String searchStr = searchObj.optString("search_str");
		
		if(searchStr.contains("*"))
		{
			searchStr=searchStr.replace("*","\\*");
		}
		
		Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllSitesToSelect(searchObj.getLong("user_id"), 10, searchStr, null, true);

		for (Long key : sites.keySet())
		{
			siteArray.put(new JSONObject().put("id", String.valueOf(key)).put("label", sites.get(key)));
		}

		return siteArray;
	}
	
	/**
	 * Searches up to 3 solutions by title: a single string goes into search_fields, while an array
	 * of strings becomes title contains conditions joined by or. The result is wrapped as a list
	 * message showing id and title, with a localized empty message. Backslashes are doubled in
	 * every search value first.
	 */
	public static JSONObject getSolutionResponse(JSONObject inputObj) throws Exception
	{
		JSONArray solutionArray = new JSONArray();
		JSONObject listInfo = new JSONObject();

		listInfo.put("row_count", 3);
		listInfo.put("get_total_count", true);
		listInfo.put("start_index", 1);

		Object search_str = inputObj.get("search_str");

		if(search_str instanceof String)
		{
			listInfo.put("search_fields",new JSONObject().put("title",escapeBackslash((String)search_str)));
		}

		else if(search_str instanceof JSONArray)
		{
			JSONArray search_criteria = new JSONArray();

			for(Object search_value : ((JSONArray)search_str))
			{
				search_value = escapeBackslash((String)search_value);

				search_criteria.put(new JSONObject().put("field", "title").put("condition", "contains").put("value", search_value).put("logical_operator", "or"));
			}

			listInfo.put("search_criteria",search_criteria);
		}

		JSONArray fieldsReq = new JSONArray();
		fieldsReq.put("id");
		fieldsReq.put("title");
		listInfo.put("fields_required", fieldsReq);

		APIRequest apiRequest =  SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info", listInfo), null, null,null,Long.valueOf(inputObj.getLong("user_id")), false,false, null,null,null,false);

		Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
		
		long status_code = statusObj instanceof JSONArray ? ((JSONArray)statusObj).getJSONObject(0).getLong("status_code") : ((JSONObject)statusObj).getLong("status_code");

		if(status_code == 2000)
		{
			solutionArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
		}

		//Response Object
		JSONObject responseObject = new JSONObject().put("response_format","json").put("module", "solution").put("show_entityid", false).put("data",solutionArray).put("display_columns", fieldsReq).put("list_info", listInfo).put("empty_message", ((SDResourceBundle)inputObj.get("bnd")).getString("sdp.solutions.home.popularsolutions.nosolutions"));
		JSONObject messageObject = new JSONObject().put("message_details", responseObject).put("message_type", "list");
		JSONObject resultObject = new JSONObject().put("list", new JSONArray().put(messageObject)).put("type", "list");

		// responseObject is already inside resultObject, so setting action_status after wrapping
		// still shows in the returned result.
		responseObject.put("action_status", "param_prompt");

		// solution_recommendation and create_incident_template_request forward with key
		// solutions_exists; search_solutions ends the action with success; any other action gets
		// no key and stays at param_prompt.
		if("solution_recommendation".equals(inputObj.getString("action")) || "create_incident_template_request".equals(inputObj.getString("action")) ){
			resultObject.put("key", "solutions_exists");
		}

		else if("search_solutions".equals(inputObj.getString("action"))){
			responseObject.put("action_status", "action_completion");
			resultObject.put("key", "success");		
		}

		return resultObject;
	}
	
	/**
	 * Builds the reply after an add call. On status_code 2000 it carries the configured success
	 * text, the configured action status and, when link_required is present, a link to the new
	 * entity's id. On 4000 it carries the first error message of the response. Any other status
	 * gives empty message_details. forward_key, when present, becomes key.
	 */
	public static JSONObject getOutputResponse(APIRequest apiRequest,JSONObject messObj) throws Exception
	{
		JSONObject outputObj  = new JSONObject();
		JSONObject responseObj = new JSONObject();
		
		//status_code
		JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
		
		long status_code = statusObj.getLong("status_code");
		
		//success
		if(status_code == 2000)
		{
			responseObj.put("text", messObj.getString("success_message"));
			
			if(messObj.has("link_required"))
			{
				long entityId = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject(messObj.getString("entity")).getLong("id");
				responseObj.put("link_required", messObj.getBoolean("link_required"));
				responseObj.put("link_details", new JSONObject().put("id", entityId).put("module", messObj.getString("entity")));
			}

			responseObj.put("action_status", messObj.getString("action_status"));
			
		}
		
		//failure
		else if(status_code == 4000)
		{
			JSONObject failureMsg = (JSONObject)statusObj.getJSONArray("messages").get(0);
			responseObj.put("text", failureMsg.getString("message"));
			
		}
		
		JSONObject messageObject = new JSONObject();
		messageObject.put("message_details",responseObj).put("message_type", messObj.getString("message_type"));
		outputObj.put("list", new JSONArray().put(messageObject));
		
		if(messObj.has("forward_key"))
		{
			outputObj.put("key", messObj.getString("forward_key"));	
		}
		
		return outputObj;
	}

	/**
	 * Builds a one-message list reply with key success from plain text, message type and action
	 * status.
	 */
	public static JSONObject getOutputResponse(String msg,String msgType,String action_status)
	{		
		JSONObject msgObject = new JSONObject().put("message_details",new JSONObject().put("text", msg).put("action_status",action_status)).put("message_type", msgType);

		return new JSONObject().put("key", "success").put("list", new JSONArray().put(msgObject));
	}

	/**
	 * The entity id must be all digits; for request entities it must also resolve to a work order,
	 * with any exception counting as not found. StringUtils.isNumeric is false for an empty
	 * string, so an empty id is invalid. A 20-digit request id passes isNumeric but overflows
	 * Long.valueOf, and the catch then marks it invalid.
	 */
	public static boolean isValidInput(JSONObject inputObj)
	{
		String entityId = inputObj.getString("entityid");

		boolean isValid = true;

		if(StringUtils.isNumeric(entityId))
		{
			if(inputObj.getString("entity").equals("request"))
			{
				try
				{
					Long reqId = Long.valueOf(entityId);
					WorkOrderUtil.getInstance().getWorkOrderPersonality(reqId);
				}

				catch(Exception e)
				{
					e.printStackTrace();
					logger.log(Level.WARNING,"The given request ID doesn't exist");
					isValid = false;
				}
			}
		}

		else
		{
			logger.log(Level.WARNING,"The given entity id is non-numeric");
			isValid = false;
		}

		return isValid;
	}

	/**
	 * On a retry only key invalid-input is returned, with no message. Otherwise a retry prompt is
	 * built, the feedback text for feedback entities and the request id text for all others, with
	 * status param_prompt.
	 */
	public static JSONObject getInvalidResponse(JSONObject inputObj) throws Exception
	{
		SDResourceBundle bnd = (SDResourceBundle)inputObj.get("bnd");
		
		JSONObject responseObject = new JSONObject();
		JSONObject messageObject = new JSONObject();
		
		//To handle retry attempts
		if(inputObj.optBoolean("is_retried"))
		{
			return new JSONObject().put("key", "invalid-input");
		}
		
		String message;
		
		if(inputObj.getString("entity").equalsIgnoreCase("feedback"))
		{
			message = bnd.getString("zia.bot.feedback.retry");
		}
		else
		{
			message = bnd.getString("zia.bot.request.id.retry");
		}
		
		responseObject.put("text", message).put("action_status","param_prompt");

		messageObject.put("message_details", responseObject).put("message_type", "invalid-input");

		return new JSONObject().put("key", "invalid-input").put("list", new JSONArray().put(messageObject));
	}

	/**
	 * Picks a localized empty-list message by action; an action not listed gives an empty text.
	 * The reply keeps the caller's forward value and is marked no-data with action_completion.
	 * Pending approval messages fill their placeholder with the localized word for requests or
	 * changes.
	 */
	public static JSONObject getEmptyResponse(JSONObject inputObj) throws Exception
	{	
		JSONObject messageObject = new JSONObject();
		SDResourceBundle bnd = (SDResourceBundle)inputObj.get("bnd");
		String message = "";

		String action = inputObj.getString("action");
		String forward = inputObj.getString("forward");

		if(action.equalsIgnoreCase("addcomments_task") || action.equalsIgnoreCase("updatecomments_task") || action.equals("pickuptask_taskid") || action.equals("assigntask_listtask"))
		{
			message = bnd.getString("zia.bot.tasks.empty");
		}

		else if(action.equalsIgnoreCase("updatecomments_comment"))
		{
			message = bnd.getString("zia.bot.comments.empty");
		}

		else if(action.equalsIgnoreCase("request_pendingapproval"))                          
		{
			message = bnd.getString("zia.bot.approval.empty",new String[]{bnd.getString("common.requests")});
		}

		else if(action.equalsIgnoreCase("change_pendingapproval"))                           
		{
			message = bnd.getString("zia.bot.approval.empty",new String[]{bnd.getString("common.changes")});
		}

		else if(action.equals("updatenotes_noteslist"))
		{
			message = bnd.getString("zia.bot.notes.empty");
		}

		messageObject.put("message_details", new JSONObject().put("text",message));
		messageObject.put("action_status","action_completion");
		messageObject.put("message_type", "no-data");

		return new JSONObject().put("type", "list").put("list", new JSONArray().put(messageObject)).put("forward",forward);
	}		
	
	/**
	 * Puts the message under the key in the memory map loaded for userId_helpdesk. The write goes
	 * straight into the map returned by load, with no separate save call, and nothing happens when
	 * no map exists. Errors are printed and not thrown, so a missing bot only logs a trace.
	 */
	public static void loadLastReplyIntoBotMemory(String lastReplyMsg,String replyMsgKey)
	{		
		try 
		{
			Long portalId = MDHThreadLocal.getHelpdesk();
			String userBotId = ServiceDeskUtil.getInstance().getUserId()+"_"+portalId;

			Map<String, String> botMemoryMap = bot.getMemory().load(userBotId);

			if(botMemoryMap != null)             		
			{
				botMemoryMap.put(replyMsgKey,lastReplyMsg);
			}
		} 

		catch (Exception e) 
		{
			e.printStackTrace();             			
		}	
	}
	
	/**
	 * Reads the stored message without the display refresh.
	 */
	public static JSONObject getLastReplyFromBotMemory(Long userID, String replyMsgKey) throws Exception
	{
		return getLastReplyFromBotMemory(userID,replyMsgKey,false);
	}

	/**
	 * Returns the stored message for the key as last_reply_msg along with its id, or an empty
	 * object when nothing is stored. With reProcessData the copy is refreshed for display: option
	 * cards rerun the option search for the current node, take_action messages get current
	 * approval comment settings, list and show_count messages become plain text, add_request_form
	 * gets fresh mandatory field details, and summary cards stay only for a still-pending
	 * approval.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getLastReplyFromBotMemory(Long userID,String replyMsgKey,boolean reProcessData) throws Exception{

		JSONObject lastReplyMsgObj = new JSONObject();

		Long portalId = MDHThreadLocal.getHelpdesk();
		String userBotId = userID+"_"+portalId;

		Map<String, String> botMemoryMap = bot.getMemory().load(userBotId);
		
		if(botMemoryMap != null)
		{
			String last_reply = botMemoryMap.get(replyMsgKey);

			if(last_reply != null)
			{
				JSONObject lastReplyMsg = new JSONObject(last_reply);
				
				if(reProcessData){
					
					if(lastReplyMsg.has("param")){
						
						JSONArray card = lastReplyMsg.getJSONArray("card");
						
						for(int i=0;i<card.length();i++){
							
							JSONObject cardObj = card.getJSONObject(i);
							
		        			if(cardObj.has("options")){
		        				
		        				JSONObject searchObj = new JSONObject();
		        				// The bot state string is split on ::: and its second part taken
		        				// as the node id; a state such as mainbot:::12 gives 12.
		        				searchObj.put("node_id", bot.getState().getState(userBotId).split(":::")[1]).put("memory_map", botMemoryMap).put("user_id", userID);
		        				
		        				cardObj.put("options", getOptionSearch(searchObj));
		        				// Only the first card with options is refreshed.
		        				break;
		        			}					
						}
					}
					
					if(lastReplyMsg.has("data")){

						JSONArray messageArray = lastReplyMsg.getJSONObject("data").getJSONObject("data").getJSONArray("messages");

						for(int i=0;i<messageArray.length();i++){

							JSONObject msgObject = messageArray.getJSONObject(i);
							String message_type = msgObject.optString("message_type");

							if(message_type.equals("take_action")){

								JSONObject message_details = msgObject.getJSONObject("message_details");
								String module = message_details.getString("module");

								if("request".equals(module)){
									// Request approvals follow the global mandatory-comment
									// settings; any other module always requires a comment.
									message_details.put("comment_mandatory",ServiceDeskUtil.getInstance().isMandateApprovalComments());
									message_details.put("mandate_comments_for_approval_action",ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString());
								}
								else
								{
									message_details.put("comment_mandatory", true);
								}
							}
							
							else if(message_type.equals("list"))
							{
								msgObject.put("message_details", new JSONObject().put("text", new SDResourceBundle(userID).getString("zia.bot.list.msg"))).put("message_type", "text");
							}
							
							else if(message_type.equals("show_count"))
							{
								msgObject.put("message_details", new JSONObject().put("text", new SDResourceBundle(userID).getString("zia.bot.count.msg"))).put("message_type", "text");
							}
							
							else if(message_type.equals("add_request_form"))
							{
								JSONObject message_details = msgObject.getJSONObject("message_details");
								// The service template id is used when present; otherwise
								// incident_template_id must be present.
								Long template_id = message_details.has("service_template_id") ? message_details.getLong("service_template_id") :  message_details.getLong("incident_template_id");
								message_details.put("mandatory_details",getMandatoryFieldDetails(template_id));							
								// The one-shot flags are removed so a replayed form does not show
								// them again.
								message_details.remove("is_add_more_details");
								message_details.remove("is_mandatory_warning");
							}
						}
					}
					
					if(lastReplyMsg.has("card")){
						
						JSONArray card = lastReplyMsg.getJSONArray("card");
						
						boolean isSummaryAllowed = false;
						
						for(int i=0;i<card.length();i++){	
							
							JSONObject cardObj = card.getJSONObject(i);
							
							// The first card decides for all: the summary stays only when it is an
							// approval summary and getApproval still finds the approval pending.
							// Otherwise its content becomes the generic summary text and vcard
							// cards are removed.
							if(i==0)
							{							
								if("approval".equals(cardObj.optString("summary_type")))
								{
									JSONObject approvalObj = getApproval(userID,cardObj.getString("entity"),cardObj.getLong("entity_id"));
									
									if(!approvalObj.isEmpty())
									{
										isSummaryAllowed = true;
									}
								}
								
								if(!isSummaryAllowed)
								{
									cardObj.put("content", new SDResourceBundle(userID).getString("zia.bot.summary.msg"));
								}
							}
							
							if(!isSummaryAllowed && cardObj.optString("type").equals("vcard"))
							{
								card.remove(i);
							}
						}
					}
				}

				lastReplyMsgObj.put("last_reply_msg",lastReplyMsg);
				// The id must be present in the stored message; getUserActiveChat and
				// notifyZiaBotMsg test for it in this result.
				lastReplyMsgObj.put("id", lastReplyMsg.getLong("id"));
			}
		}

		return lastReplyMsgObj;
	}
	
	/**
	 * Pushes the last user message and the last bot reply together as a zia_bot_msg notification
	 * to the user, only when both are in memory with ids. chat_id carries the chat info id of the
	 * user message. Errors are printed, not thrown.
	 */
	@SuppressWarnings("unchecked")
	public static void notifyZiaBotMsg(Long userId){
		try {
			JSONObject messageJson;
			JSONObject lastUserReplyMsg = getLastReplyFromBotMemory(userId,"last_user_msg");
			
			if(lastUserReplyMsg.has("id")){
				
				JSONObject lastZiaReplyMsg = getLastReplyFromBotMemory(userId,"last_zia_msg");
				
				if(lastZiaReplyMsg.has("id")){
					
					messageJson = new JSONObject();
				
					messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
					messageJson.put("module", "zia-bot");
					
					JSONArray lastReplyMsgArr = new JSONArray();
					lastReplyMsgArr.put(lastUserReplyMsg.getJSONObject("last_reply_msg"));
					lastReplyMsgArr.put(lastZiaReplyMsg.getJSONObject("last_reply_msg"));
					
					messageJson.put("last_reply_msg", lastReplyMsgArr);
					messageJson.put("chat_id",lastUserReplyMsg.getLong("id"));
				
					Message mesg = new Message(messageJson.toString(), 0L, null, "GeneralNotifications", "zia_bot_msg",null);
					NotificationServlet.sendUserMessage(userId.toString(), mesg);
				}				
			}
		} 
		catch (Exception e) {

			e.printStackTrace();			
		}
		
	}
	
	/**
	 * A key with an underscore is split into a message key and an argument key, and the argument's
	 * text fills the message's first placeholder; only the first two parts are used. Example:
	 * a.b_c.d returns the text of a.b with the text of c.d as its argument. On any error,
	 * including a missing key, the raw key is returned.
	 */
	public static String translate(String key,SDResourceBundle bnd)
	{
		try
		{
			if(key.contains("_"))
			{	
				String[] splitKeys = key.split("_");
				return bnd.getString(splitKeys[0],new String[]{bnd.getString(splitKeys[1])});
			}
			
			else
			{
				return bnd.getString(key);
			}
		}
		
		catch(Exception e)
		{
			logger.log(Level.INFO,"Can't find property value from Resource bundle for the Key: "+key);
			return key;
		}		                       
	}

	/**
	 * Returns the whole ZiaBot_NodeDetails table, cached under ZIABOT_NODEDETAILS_DO; the metrics
	 * and node hit count code use it to turn bot node ids into row IDs.
	 */
	public static DataObject getZiaBotNodeDetailsDO() throws Exception{
		
		List tables = new ArrayList();
		tables.add("ZiaBot_NodeDetails");
		
		DataObject nodeDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_NODEDETAILS_DO");
		if(nodeDetailsDO == null){
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));

			sql.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "*"));

			nodeDetailsDO = ResourcesUtil.getInstance().get(sql);
			CacheUtil.addToCache("ZIABOT_NODEDETAILS_DO", nodeDetailsDO, tables);
		}
		
		return nodeDetailsDO;

	}
	
	/**
	 * Applies only to technicians with restricted request access who lack
	 * ViewRequestsNotInAnySite. With exactly one selectable site, that site is set directly on the
	 * bean and false is returned. With zero or several (up to 10 fetched), the bean and the site
	 * map go into memory for the site prompt and true is returned.
	 */
	public static boolean isSiteOptionRequired(WorkOrder woBean,Long userId,Map memoryMap) throws Exception
	{
		boolean isUserSiteOptionRequired = false;
		
		if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userId) &&  !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userId)){
			
			Map<Long,String> sites = ServiceDeskUtil.getInstance().getAllSitesToSelect(userId, 10, null, null, true);

			if(sites.size() == 1)
			{
				woBean.setSiteID((Long)sites.keySet().toArray()[0]);
			}
			
			else
			{
			    isUserSiteOptionRequired = true;
			    memoryMap.put("request_properties",new JSONObject().put("workorder_bean", woBean));
			    memoryMap.put("site_map", sites);
			}
		}
		
		return isUserSiteOptionRequired; 
	}
	
	/**
	 * Ends the current step with the given title and forwards to mainbot:::77, which
	 * getOptionSearch answers with searchSite.
	 */
	public static JSONObject getSiteForwardResponse(String title)
	{
		JSONObject messageObject = new JSONObject().put("message_details",new JSONObject().put("text",title).put("action_status","action_completion")).put("message_type", "text");
		return new JSONObject().put("type", "list").put("list",new JSONArray().put(messageObject)).put("forward","mainbot:::77");
	}
	
	/**
	 * Stops at the first SITEID field of the template and sets defaultTemplateSite only when that
	 * field has a default value.
	 */
	public static void checkDefaultTemplateSite(JSONObject messObj,Long templateID) throws Exception
	{
		ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID,ServiceDeskUtil.getInstance().getUserType());
		Iterator<FieldDetail> fdIter = templateArray.iterator();
	
		while (fdIter.hasNext()) 
		{
			FieldDetail fd = fdIter.next();
		
			if(fd.getName().equals("SITEID"))
			{
				if(fd.getDefaultValue() != null)
				{
					messObj.put("defaultTemplateSite", (Long)fd.getDefaultValue());
				}

				break;
			}
		}
	}
	
	/**
	 * Scans the template fields for the user type. isOtherFieldsMandatory is set by any mandatory
	 * field with a position above 0 other than title, requester name and description; the
	 * description flags come from its own field, editable meaning position above 0. The loop stops
	 * once both mandatory flags are true.
	 */
	public static JSONObject getMandatoryFieldDetails(Long templateID) throws Exception
	{
		boolean isOtherFieldsMandatory = false;
		boolean isDescFieldMandatory = false;
		boolean isDescFieldEditable = false;

		ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID,ServiceDeskUtil.getInstance().getUserType());
		Iterator<FieldDetail> fdIter = templateArray.iterator();

		while (fdIter.hasNext()) 
		{
			FieldDetail fd = fdIter.next();

			if(!fd.getName().equals("TITLE") && !fd.getName().equals("REQUESTER_NAME") && !fd.getName().equals("DESCRIPTION") && fd.getMandatory() && fd.getPosition()>0)
			{
			    isOtherFieldsMandatory = true;
			}

			if(fd.getName().equals("DESCRIPTION"))
			{
				if(fd.getPosition()>0)
               	{
					isDescFieldEditable = true;
               	}
				if(fd.getMandatory())
             	{
					isDescFieldMandatory = true;
             	}
			}
			
			if(isOtherFieldsMandatory && isDescFieldMandatory)
			{
				break;
			}
		}

		return new JSONObject().put("isOtherFieldsMandatory", isOtherFieldsMandatory).put("isDescFieldMandatory", isDescFieldMandatory).put("isDescFieldEditable", isDescFieldEditable);
	}
    
	/**
	 * Returns the first pending approval of the user for the given module and entity id in the
	 * current helpdesk, or an empty object when none matches. org.json accepts the single-quoted
	 * filter text.
	 */
	public static JSONObject getApproval(Long userID, String module, Long entityId) throws Exception
	{	
		JSONObject listInfo = new JSONObject("{'filter':{'name':'MyPendingApprovals'}}");
		HashMap<String, Object> approvalMap = SDPApprovalAPI.getInstance().getListOfApprovals(listInfo, null, null, null, "approvals", userID);
		JSONArray appArray = (JSONArray)approvalMap.get("OUTPUT_DATA");

		JSONObject resultObj = new JSONObject();

		Long portalID = MDHThreadLocal.getHelpdesk();

		for(int i=0;i<appArray.length();i++){

			JSONObject appObj = appArray.getJSONObject(i);

			if(appObj.getJSONObject("approval_level").has(module))
			{
				JSONObject moduleObj = appObj.getJSONObject("approval_level").getJSONObject(module);

				if(portalID.equals(moduleObj.getLong("portalid")) && entityId.equals(moduleObj.getLong("id")))
				{
					resultObj = appObj;
					break;
				}
			}
		}

		return resultObj;                        		
	}

	/**
	 * Removes each flag the map holds unless the current node is among that flag's allowed nodes.
	 * Example: at node 4 both flags are removed; at node 3 both stay.
	 */
	public static void clearFlagsInMemory(String currentNodeID,Map memoryMap){
		
		for(String flag : flags.keySet())
		{
			if(memoryMap.containsKey(flag))
			{
				ArrayList<String> nodeArray = flags.get(flag);
				
				if(!nodeArray.contains(currentNodeID))
				{
					memoryMap.remove(flag);
				}
			}
		}
	}
	
	/**
	 * Removes every flag key, whatever the current node.
	 */
	public static void clearFlagsInMemory(Map memoryMap){
		
		memoryMap.keySet().removeAll(flags.keySet());
	}
	
	/**
	 * Doubles each backslash so it survives as a literal in search values; example: a\b becomes
	 * a\\b.
	 */
	public static String escapeBackslash(String escapeString)
    {
        if(escapeString.contains("\\"))
        {
            escapeString = escapeString.replace("\\","\\\\");
        }
        
        return escapeString;
    }
}
