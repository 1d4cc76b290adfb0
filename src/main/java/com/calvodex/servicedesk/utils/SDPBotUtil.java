/*
 * Connects a chat-bot integration (Microsoft Teams is the only service with its own branches) to
 * the service desk. It lists, searches and creates requests, lists pending approvals, runs
 * custom-function commands, keeps each service's enabled bot commands in a shared cache, maps
 * support groups to conversation channels, and relays chat messages between the bot and desk
 * chats. One lazily created instance holds `activeBotChats`, a map from service name to a per-user
 * map of active chat IDs. `getIntegrationChatID` fills that map from the database,
 * `handleIntegrationChat` reads it or adds to it, and `endIntegrationChat` closes the chat and
 * drops the entry.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.approval.api.SDPApprovalAPI;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDPBotUtil {
    private static SDPBotUtil sdpBotUtil;
    private static IntegrationUtil integrationUtil;
    private static Logger logger;
    /**
     * Two levels of synchronized LRU maps: service name to a map of desk user ID to chat ID. The
     * outer map holds at most 10 services and each inner map at most 1000 users; past those limits
     * the least recently used entry is evicted, so a chat can drop out of this map while it is
     * still ongoing.
     */
    private Map<String, Map> activeBotChats;

    /**
     * The constructor also sets the static `integrationUtil` and `logger`, so static methods that
     * use them depend on this having run once.
     */
    public static SDPBotUtil getInstance() throws Exception {
        if(sdpBotUtil == null) {
            sdpBotUtil = new SDPBotUtil();
        }
        return sdpBotUtil;
    }
    private SDPBotUtil() throws Exception {
        integrationUtil = IntegrationUtil.getInstance();
        logger = Logger.getLogger(SDPBotUtil.class.getName());
        activeBotChats = Collections.synchronizedMap(new LRUMap(10));
    }

    public void loadCredential(Long userId) throws Exception {
        String loginName = String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId));
        ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
    }

    /**
     * Technicians get the `All_User` view and everyone else gets `All_Requester`, so the result
     * depends on the role and not on any filter the caller passes.
     */
    public JSONObject getAllRequests(Long userID) throws Exception {
        JSONObject listInfo;
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
            listInfo = new JSONObject("{'filter_by':{'name': 'All_User'}}");
        } else {
            listInfo = new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
        }
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
        return apiRequest.er.getResultJSON(EntityOperation.GET);
    }

    public JSONObject getOpenRequests(Long userID) throws Exception {
        JSONObject listInfo;
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
            listInfo = new JSONObject("{'filter_by':{'name': 'Open_User'}}");
        } else {
            listInfo = new JSONObject("{'filter_by':{'name': 'Open_Requester'}}");
        }
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
        return apiRequest.er.getResultJSON(EntityOperation.GET);
    }

    /**
     * A technician searches the `All_Requests` view, which differs from the `All_User` view used
     * by `getAllRequests`; requesters search `All_Requester` in both cases.
     */
    public JSONObject searchRequests(Long userID, String searchText) throws Exception {
        JSONObject listInfo;
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
            listInfo = new JSONObject("{'filter_by':{'name': 'All_Requests'}}");
        } else {
            listInfo = new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
        }
        JSONArray searchCriteria = new JSONArray();
        // One criterion that matches on subject; for example, searchText "printer" gives
        // {"field":"subject","condition":"contains","values":"printer"}.
        searchCriteria.put(new JSONObject().put("field", "subject").put("condition", "contains").put("values", searchText));
        listInfo.put("search_criteria", searchCriteria);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
        return apiRequest.er.getResultJSON(EntityOperation.GET);
    }

    /**
     * `viewID` is used as the filter name as given, so it must be the name of a list view, not a
     * numeric ID.
     */
    public JSONObject getRequestsByFilter(Long userID, String viewID) throws Exception {
        JSONObject listInfo = new JSONObject().put("filter_by", new JSONObject().put("name", viewID));
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
        return apiRequest.er.getResultJSON(EntityOperation.GET);
    }

    public JSONArray getPendingApprovals(Long userID) throws Exception {
        JSONObject listInfo = new JSONObject("{'filter':{'name':'MyPendingApprovals'}}");
        // The flag is set on the current thread only for the duration of the approval lookup and
        // is removed right after it.
        MDHThreadLocal.setAdditionalInfo("isApprovalFromBot", true);
        HashMap<String, Object> approvalMap = SDPApprovalAPI.getInstance().getListOfApprovals(listInfo, null, null, null, "approvals", userID);
        MDHThreadLocal.removeAdditionalInfo("isApprovalFromBot");
        // The approval list is read from the `OUTPUT_DATA` entry and cast straight to a
        // `JSONArray`.
        return (JSONArray) approvalMap.get("OUTPUT_DATA");
    }

    public JSONObject quickCreateRequest(JSONObject valueObject, Long userID) throws Exception {
        JSONObject inputData = new JSONObject();
        // Commands are always taken from the msTeams service, whatever bot sent the value object.
        HashMap<String,JSONObject> commandMap = getBotCommands(integrationUtil.getIntegrationServiceID("msTeams"));
        // `action` is removed from the caller's object, so it is not copied into the request
        // fields below; the caller's JSON is changed by this call.
        String command = (String)valueObject.remove("action");
        // The check is made on the invoked command, but the default field values are always copied
        // from the `createRequest` command's configuration.
        if(commandMap.get(command).has("configuration")) {
            JSONObject commandConfig = commandMap.get("createRequest").getJSONObject("configuration");
            if (commandConfig != null) {
                // copy, so the cached configuration is not changed
                inputData = new JSONObject(commandConfig.toString());
            }
        }
        Iterator<String> values = valueObject.keys();
        while(values.hasNext()) {
            String value = values.next();
            // escape html and keep new lines as line breaks
            if("description".equals(value)){
                String description = valueObject.getString(value);
                description = StringEscapeUtils.escapeHtml(description);
                // Line breaks are replaced after escaping, so the inserted tags are not escaped.
                // Example: "a<b\nc" becomes "a&lt;b<br>c".
                description = description.replace("\n","<br>");
                valueObject.put(value,description);
            }
            // User-supplied values are written after the configured defaults, so a key present in
            // both ends up with the user's value.
            inputData.put(value, valueObject.get(value));
        }
        // The requester is always the calling user, even if the value object contained its own
        // `requester`.
        inputData.put("requester",new JSONObject("{'id':"+userID+"}"));
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, userID, false, false, true, false, null, false, false);
        return apiRequest.er.getResultJSON(EntityOperation.ADD);
    }

    public static JSONObject handleCustomCommandActions(JSONObject valueObject){
        JSONObject customFunctionJson = new JSONObject();
        // The lookup is for a custom function whose name matches the command's `name` and whose
        // type is `global`.
        JSONObject criteria = RuleParser.getCriteriaObject("name",valueObject.getString("name"), 0);
        criteria = RuleParser.combine(criteria, RuleParser.getCriteriaObject("function_type", "global", 0), "AND".trim());
        JSONObject listinfo = new JSONObject().put("search_criteria", criteria);
        APIRequest request = null;
        try {
            request = SDPAPIUtil.invokeListAPICall("custom_function",listinfo,null,null,true,false);
            if(SDPAPIUtil.isAPICallSuccessfull(request)){
                JSONObject result = request.result.er.getResultJSON(EntityOperation.GET);
                JSONArray customFunctions = new JSONArray(result.get("custom_functions").toString());
                if(customFunctions.length() > 0) {
                    // If several functions match, only the first one in the list result is used.
                    customFunctionJson = (JSONObject) customFunctions.get(0);
                }
            }

            // An empty object here means the lookup failed or found nothing. Either way the bot
            // gets a localized "function does not exist" message instead of an error.
            if(customFunctionJson.isEmpty()) {
                SDResourceBundle bnd = new SDResourceBundle(valueObject.getLong("user_id"));
                JSONObject returnObj = new JSONObject();
                // The name is wrapped in double asterisks before escaping; `escapeHtml` leaves the
                // asterisks alone, so "a&b" becomes "**a&amp;b**".
                String functionName = "**" + valueObject.getString("name") + "**";
                functionName = StringEscapeUtils.escapeHtml(functionName);
                returnObj.put("action", "sendActivity");
                returnObj.put("type", "message");
                returnObj.put("text", bnd.getString("dre.function.not.exists", new Object[]{functionName}));
                return returnObj;
            }
            Long functionId = customFunctionJson.getLong("id");
            // The whole value object is passed to the script as `metadata`, and only the script
            // result's `output` object is returned.
            return CustomFunctionUtil.executeScript(functionId, new JSONObject().put("metadata", valueObject)).getJSONObject("output");
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject handleCustomCommand(String text, Long userID,HashMap<String,JSONObject> commandMap) throws Exception {
        // Text is split on single quotes. For "deploy 'srv1' 'prod'" the parts are "deploy ",
        // "srv1", " " and "prod". The command becomes "deploy_custom", blank parts are skipped,
        // and the remaining parts become argument1 = "srv1" and argument2 = "prod".
        String[] str = text.split("'");
        String internalname = str[0].trim() + "_custom";
        // Returns null when the first word is not a configured custom command, so the caller can
        // treat the text some other way.
        if(commandMap.containsKey(internalname))
        {
            JSONObject value = new JSONObject();
            value.put("user_id", userID);
            if(str.length > 1){
                int count = 1;
                for(int iterate = 1;iterate < str.length;iterate++){
                    String argument = str[iterate].trim();
                    if(!argument.equals("")){
                        value.put("argument"+count, argument);
                        count ++;
                    }
                }
            }
            // The function ID comes from the cached command configuration, so a command whose
            // configuration lacks `custom_function` throws here.
            Long functionId = commandMap.get(internalname).getJSONObject("configuration").getJSONObject("custom_function").getLong("id");

            JSONObject responseObj = null;
            try {
                responseObj = CustomFunctionUtil.getCustomFunctionByID(functionId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A function that was deleted after the command was configured gives a null or empty
            // result, and the bot answers with the configured function name in bold.
            if(responseObj == null || responseObj.isEmpty()) {
                SDResourceBundle bnd = new SDResourceBundle(userID);
                JSONObject returnObj = new JSONObject();
                String functionName = "**" + commandMap.get(internalname).getJSONObject("configuration").getJSONObject("custom_function").getString("name") + "**";
                functionName = StringEscapeUtils.escapeHtml(functionName);
                returnObj.put("action", "sendActivity");
                returnObj.put("type", "message");
                returnObj.put("text", bnd.getString("dre.function.not.exists", new Object[]{functionName}));
                return returnObj;
            }

            return CustomFunctionUtil.executeScript(functionId, new JSONObject().put("metadata", value)).getJSONObject("output");
        }
        return null;
    }

    public void mapSupportGroups(String serviceName, JSONObject integConfigObj) throws Exception {
        Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
        // Each entry has an `action` of `map` or `remove`; entries with any other action are
        // ignored.
        JSONArray supportGroupArray = integConfigObj.optJSONArray("supportGroupAction");
        if(supportGroupArray != null) {
            for (int i = 0; i < supportGroupArray.length(); i++) {
                JSONObject supportGroup = supportGroupArray.getJSONObject(i);
                if (supportGroup.getString("action").equals("map")) {
                    Long supportGroupID = supportGroup.getLong("id");
                    JSONObject channel = supportGroup.getJSONObject("channel");
                    String channelName = getConversationName(channel.getString("channelID"), serviceName, integConfigObj);
                    // A mapping is saved only for an active group whose channel name could be
                    // resolved. It is stored as the channel JSON with its name added, keyed by the
                    // support group ID.
                    if(QueueUtil.getInstance().isActiveGroup(supportGroupID) && channelName != null) {
                        channel.put("name",channelName);
                        integrationUtil.saveFieldsData(serviceID, "support_group", supportGroupID.toString(), channel.toString());
                    }
                } else if (supportGroup.getString("action").equals("remove")) {
                    Long fieldsDataID = supportGroup.getLong("fieldsDataID");
                    integrationUtil.deleteFieldsData(fieldsDataID);
                }
            }
            // The whole integration configuration is saved once, after all entries are handled;
            // without a `supportGroupAction` array nothing is saved.
            integrationUtil.updateIntegrationServiceConfiguration(integConfigObj, serviceID);
        }
    }

    /**
     * Deletes support group mapping
     * @param supportGroupID
     * @param serviceID
     */
    public void deleteSupportGroupMapping(Long supportGroupID, Long serviceID) {
        if(serviceID != null) {
            integrationUtil.deleteFieldsData(serviceID, "support_group", supportGroupID.toString());
        }
    }

    public void deleteSupportGroupMapping(Long supportGroupID) {
        integrationUtil.deleteFieldsData(-1l, "support_group", supportGroupID.toString());
    }
    /**
     * Deletes support group mapping
     * @param serviceName
     * @param key
     * @param value
     */
    public void deleteSupportGroupMapping(String serviceName, String key, String value) {
       integrationUtil.deleteFieldsDataByValue(serviceName, key, value);
    }

    /**
     * Get Conversation name
     * @param conversationID
     * @param serviceName
     * @param integConfigObj
     * @return
     * @throws Exception
     */
    public String getConversationName(String conversationID, String serviceName, JSONObject integConfigObj) throws Exception {
        // Only msTeams looks up a real name. Any other service gets an empty string, which is not
        // null and so still passes the null check in `mapSupportGroups`.
        switch(serviceName) {
            case "msTeams":
                return MicrosoftTeamsHandler.getInstance().getConversationName(conversationID, integConfigObj);
        }
        return "";
    }

    /**
     * Gets list of support groups mapped to a bot instance.
     * @param serviceName
     * @return
     * @throws Exception
     */
    public JSONArray getSupportGroupsMapping(String serviceName) throws Exception {
        // Field data is keyed by support group ID, and each value is that group's stored channel
        // mapping.
        JSONObject fieldsData = integrationUtil.getFieldsData(serviceName, "support_group");
        if(fieldsData != null) {
            ArrayList<JSONObject> sortedList = new ArrayList<>();
            Iterator<String> groups = fieldsData.keys();
            while(groups.hasNext()) {
                String supportGroupID = groups.next();
                // Group IDs are stored as strings and converted back to `Long` for the queue
                // lookups.
                String groupName = QueueUtil.getInstance().getQueueName(new Long(supportGroupID));
                // skip groups whose name can't be found
                if(groupName != null) {
                    Long siteID = QueueUtil.getInstance().getSiteIDForQueueID(new Long(supportGroupID));
                    // The display name combines the group's site with its name, and that combined
                    // name is what the list is sorted on.
                    String queueName = QueueUtil.getInstance().getQueueNameWithSite(siteID, groupName, null);
                    JSONObject mappingData = fieldsData.getJSONObject(supportGroupID);
                    mappingData.put("supportGroupID", supportGroupID).put("supportGroupName", queueName);
                    sortedList.add(mappingData);
                }
            }
            // The sort is case-sensitive `String.compareTo`, so "Zeta" comes before "alpha". A
            // missing name is treated as "".
            Collections.sort(sortedList, (o1, o2) -> {
                String name1 = "";
                String name2 = "";
                String key = "supportGroupName";
                try {
                    name1 = o1.getString(key);
                    name2 = o2.getString(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return name1.compareTo(name2);
            });

            JSONArray groupsArray = new JSONArray(sortedList);
            return groupsArray;
        }
        return null;
    }

    public JSONObject getRequest(Long requestID, Long userID) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", requestID, null, userID, false, false, false, null);
        return apiRequest.er.getResultJSON(EntityOperation.GET);
    }

    /**
     * Notifies the user through Microsoft Teams if that integration exists
     * @param module
     * @param moduleID
     * @param event
     * @param userID
     */
    public void notifyUser(String module, Long moduleID, String event, Long userID) throws Exception {
        if(integrationUtil.getIntegrationService("msTeams") != null) {
            MicrosoftTeamsHandler.getInstance().notifyUser(module, moduleID, event, userID);
        }
    }

    /**
     * Notifies the support group through Microsoft Teams if that integration exists
     * @param module
     * @param moduleID
     * @param event
     * @param supportGroupID
     * @throws Exception
     */
    public void notifySupportGroup(String module, Long moduleID, String event, Long supportGroupID) throws Exception {
        if(integrationUtil.getIntegrationService("msTeams") != null) {
            MicrosoftTeamsHandler.getInstance().notifySupportGroup(module, moduleID, event, supportGroupID);
        }
    }


    /**
     * This method returns all the enabled commands configured for a particular service
     * @param serviceID serviceid of the bot
     * @return map of requested data
     */
    public HashMap<String,JSONObject> getBotCommands(Long serviceID) throws Exception {
        HashMap<String,JSONObject> serviceCommandMap;
        // The cache entry maps service ID to that service's command map, so each bot service is
        // loaded and cached separately.
        HashMap<Long, HashMap> commandMap = (HashMap<Long, HashMap>) CacheUtil.getFromCache("BOT_COMMANDS_MAP");
        ArrayList list = new ArrayList(1);
        list.add("BotCommands");
        // A missing or empty cache entry is replaced with an empty map first, so the re-read
        // further down finds a map to add to.
        if (commandMap == null || commandMap.size() == 0) {
            commandMap = new HashMap<Long, HashMap>();
            CacheUtil.addToCache("BOT_COMMANDS_MAP", commandMap, list);
        }
        serviceCommandMap = commandMap.get(serviceID);
        // A service with no enabled commands leaves an empty map behind, so it is queried again on
        // every call.
        if(serviceCommandMap == null || serviceCommandMap.size() == 0) {
            // At most 100 commands are read in one call, sorted by ID; commands beyond that are
            // not loaded.
            JSONObject listInfo = new JSONObject()
                    .put("row_count",100)
                    .put("search_fields",new JSONObject()
                            .put("service_id", serviceID))
                            .put("sort_field","id");
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("bot_command", listInfo, null, null, true, false);
            JSONObject respJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray botCommands = respJSON.getJSONArray("bot_commands");
            serviceCommandMap = new HashMap<String, JSONObject>();
            Iterator iter = botCommands.iterator();
            while(iter.hasNext()) {
                JSONObject row = (JSONObject)iter.next();
                String command = row.getString("name");
                String internalName = row.getString("internal_name");
                String description = row.getString("description");
                Boolean isEnabled = row.getBoolean("is_enabled");
                String config = null;
                // A missing or JSON-null configuration is left as null, and the command is cached
                // without a `configuration` key.
                if(row.has("configuration") && !row.isNull("configuration")) {
                    config = row.getString("configuration");
                }
                // Disabled commands are left out of the map completely, so lookups by their
                // internal name return null.
                if(isEnabled) {
                    JSONObject obj = new JSONObject()
                            .put("command", command)
                            .put("description", description)
                            .put("internalName", internalName);
                    if(config != null && !config.isEmpty()) {
                        try {
                            //Custom commands - the internal name will look like "<functionname>_custom". For other commands escape the backslashes
                            if(!internalName.contains("_custom")){
                                // Backslashes are doubled so they survive JSON parsing as literal
                                // characters; for example, the text C:\x is stored as C:\\x, which
                                // parses back to C:\x. Custom-command configurations are parsed as
                                // stored.
                                config = config.replace("\\","\\\\");
                            }
                            // If the configuration can't be parsed, the exception is printed and
                            // the command is still cached, just without a configuration.
                            obj.put("configuration",new JSONObject(config));
                        } catch(Exception e) {
                            // invalid configuration is skipped
                            e.printStackTrace();
                        }
                    }
                    // Commands are keyed by internal name; if two rows share an internal name, the
                    // later row (higher ID) replaces the earlier one.
                    serviceCommandMap.put(internalName, obj);
                }
            }
            // The cache is read again before this service's entry is added, and the whole map is
            // stored back under the same key.
            commandMap = (HashMap<Long,HashMap>) CacheUtil.getFromCache("BOT_COMMANDS_MAP");
            commandMap.put(serviceID, serviceCommandMap);
            CacheUtil.addToCache("BOT_COMMANDS_MAP", commandMap, list);
        }
        return serviceCommandMap;
    }

    /**
     * This method returns an array containing the commands view for client side
     * @param serviceID
     * @param userID
     * @return
     * @throws Exception
     */
    public JSONArray getBotCommandsArray(Long serviceID, Long userID) throws Exception {
        HashMap commandsMap = getBotCommands(serviceID);

        // sorted commands
        ArrayList<JSONObject> sortedList = new ArrayList<>(commandsMap.values());
        // Commands are shown in case-sensitive order of their display name; a name that can't be
        // read sorts as "".
        Collections.sort(sortedList, (o1,o2) -> {
            String name1 = "";
            String name2 = "";
            try {
                name1 = ((JSONObject)o1).getString("command");
                name2 = ((JSONObject)o2).getString("command");
            } catch(Exception e) {
                e.printStackTrace();
            }
            return name1.compareTo(name2);
        });


        JSONArray commandArray = new JSONArray();
        Iterator iter = sortedList.iterator();
        while(iter.hasNext()) {
            JSONObject commandObject = (JSONObject) iter.next();
            String internalName = commandObject.getString("internalName");
            // Technicians never see the `chat` or `endChat` commands. Users without the
            // `CreateRequests` role never see `createRequest`. Matching ignores case.
            if((ServiceDeskUtil.getInstance().isTechnicianCheck(userID)
                && (internalName.equalsIgnoreCase("chat") || internalName.equalsIgnoreCase("endChat")))
                    || ((! ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID))
                        && (internalName.equalsIgnoreCase("createRequest")))
            ) {
                continue;
            }
            commandArray.put(new JSONObject().put("command", commandObject.getString("command"))
                            .put("description", commandObject.getString("description"))
                            .put("internalName", internalName));
        }
        return commandArray;
    }

    public void initBotCommands(Long serviceID) throws Exception {
        if(serviceID != null) {
            String serviceName = integrationUtil.getIntegrationServiceName(serviceID);
            JSONArray commandArray = null;
            // Only msTeams has default commands; for any other service `commandArray` stays null
            // and nothing is added.
            switch (serviceName) {
                case "msTeams":
                    commandArray = MicrosoftTeamsHandler.getInstance().getDefaultCommands(serviceID);
                    break;
            }
            if(commandArray != null) {
                try {
                    // Failure of the bulk add is logged and printed, not thrown, so the service
                    // setup still finishes without commands.
                    SDPAPIUtil.invokeBulkAddAPI("bot_command", null, commandArray, null, true, false, false, false, null, false, false);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while adding bot command for service - " + serviceName);
                    e.printStackTrace();
                }
            }
        }
    }

    public JSONObject handleIntegrationChat(Long userID, JSONObject inputData, String serviceName) throws Exception {
        // When chat is disabled, msTeams gets a localized message and other services get null.
        if(ChatUtil.getInstance().isChatEnabled(userID, ServiceDeskUtil.getInstance().getUserType())){
            Long chatID = getIntegrationChatID(userID, serviceName);
            JSONObject chatObj ;
            if(chatID != null) {
                // chat messages from external applications are always text
                inputData.put("type", "text");
                // The current portal is saved so the thread can be reset after reading the user's
                // field data from the default portal.
                Long currentPortalID = MDHThreadLocal.getHelpdesk();
                // The integrated user's field data, which holds the selected portal ID, is read in the default portal.
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                // `selectedPortalID` is -1 when the user's field data has no value for it.
                Long selectedPortalID = integrationUtil.getFieldsData(serviceName, "user", userID.toString()).getJSONObject("value").optLong("selectedPortalID", -1);
                MDHThreadLocal.setHelpdeskId(currentPortalID);
                Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
                // The message is posted in the chat's own portal when that differs from the user's
                // selected portal.
                if(!chatPortalID.equals(selectedPortalID)){
                    MDHThreadLocal.setHelpdeskId(chatPortalID);
                }
                chatObj = ChatUtil.getInstance().performChatOperation("new_message", inputData, userID, chatID, null);
                // Afterwards the thread's portal is set to the selected portal ID, not to the
                // `currentPortalID` saved earlier.
                if(!chatPortalID.equals(selectedPortalID)){
                    MDHThreadLocal.setHelpdeskId(selectedPortalID);
                }
            } else {
                // A message that refers to a request ID for which `checkParentRequest` returns
                // null gets no reply at all.
                if(inputData.has("request") && WorkOrderUtil.getInstance().checkParentRequest(inputData.getLong("request")) == null) {
                    return null;
                }
                chatObj = ChatUtil.getInstance().startRequesterChat(userID, inputData, null, null, serviceName);
                // These two operation messages mean the chat could not be started. msTeams turns
                // them into a localized text reply; other services receive `chatObj` itself.
                if(chatObj.has("operationMesg") && (chatObj.getString("operationMesg").equals("api.new.request.chat.disabled.message") || chatObj.getString("operationMesg").equals("api.chat.support.group.mandate")) && "msTeams".equals(serviceName)) {
                    return new JSONObject().put("type", "message").put("text", ResourcesUtil.getInstance().getLocalisedValue(userID, chatObj.getString("operationMesg"))).put("action", "sendActivity");
                }
                // The new chat is registered for this user and service only if it exists, so later
                // messages from this user go to it through `getIntegrationChatID`.
                chatID = chatObj.getJSONObject("output_obj").getJSONObject("chat").getLong("id");
                if(chatID != null && ChatUtil.getInstance().isChatExists(chatID)) {
                    addBotChat(userID, chatID, serviceName);
                    if("msTeams".equals(serviceName)) {
                        return new JSONObject().put("type", "message").put("text", ChatUtil.getInstance().getChatWelcomeMessage()).put("action", "sendActivity");
                    }
                }
            }
            return chatObj;
        } else if("msTeams".equals(serviceName)) {
            return new JSONObject().put("type", "message").put("text", ResourcesUtil.getInstance().getLocalisedValue(userID, "api.chat.disabled.message")).put("action", "sendActivity");
        }
        return null;
    }

    public Long getIntegrationChatID(Long userID, String serviceName) throws Exception {
        // When the service is already in the map, a missing user returns null without a database
        // check.
        if(activeBotChats.containsKey(serviceName)) {
            if(activeBotChats.get(serviceName).containsKey(userID)) {
                return (Long)activeBotChats.get(serviceName).get(userID);
            }
        } else {
            // The first lookup for a service loads that service's ongoing chats from the `Chat`
            // table.
            Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(serviceName);
            if(serviceID != null) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
                sql.addSelectColumn(Column.getColumn("Chat", "ID"));
                sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
                Criteria chatCrit = new Criteria(new Column("Chat", "SERVICEID"), serviceID, 0);
                chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "STATUS"), ChatUtil.getInstance().getChatStatusID("ongoing"), 0));
                sql.setCriteria(chatCrit);

                DataObject chatObj = ResourcesUtil.getInstance().get(sql);
                if(chatObj.containsTable("Chat")) {
                    Iterator chatRows = chatObj.getRows("Chat");
                    while(chatRows.hasNext()) {
                        Row chatRow = (Row)chatRows.next();
                        // Each ongoing chat row is stored under the given user ID, so after the
                        // loop the user maps to the chat ID of the last row returned.
                        addBotChat(userID,(Long)chatRow.get("ID"), serviceName);
                    }
                }
            }
        }

        // Checked again after loading, since the service may have no ongoing chats or no
        // integration service ID.
        if(activeBotChats.containsKey(serviceName) && activeBotChats.get(serviceName).containsKey(userID)) {
            return (Long)activeBotChats.get(serviceName).get(userID);
        } else {
            return null;
        }
    }

    public void endIntegrationChat(Long userID, String serviceName) {
        // Only a chat recorded in `activeBotChats` is closed; for any other user this method does
        // nothing.
        if(activeBotChats.containsKey(serviceName) && activeBotChats.get(serviceName).containsKey(userID)){
            Long chatID = (Long)activeBotChats.get(serviceName).get(userID);
            try {
                Long currentPortalID = MDHThreadLocal.getHelpdesk();
                // The integrated user's field data, which holds the selected portal ID, is read in the default portal.
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                Long selectedPortalID = integrationUtil.getFieldsData(serviceName, "user", userID.toString()).getJSONObject("value").optLong("selectedPortalID", -1);
                MDHThreadLocal.setHelpdeskId(currentPortalID);
                // The chat is closed in its own portal when that differs from the user's selected
                // portal, in the same way as in `handleIntegrationChat`.
                Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
                if(!chatPortalID.equals(selectedPortalID)){
                    MDHThreadLocal.setHelpdeskId(chatPortalID);
                }
                ChatUtil.getInstance().closeChat(chatID, userID, null);
                if(!chatPortalID.equals(selectedPortalID)){
                    MDHThreadLocal.setHelpdeskId(selectedPortalID);
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // The entry is removed even if reading the portal or closing the chat fails, so
                // the next message starts a new chat.
                removeBotChat(userID, serviceName);
            }
        }
    }

    private void addBotChat(Long sdpUserID, Long chatID, String serviceName) {
        // The per-service map is created on first use, as a synchronized LRU map of up to 1000
        // users.
        if(activeBotChats.containsKey(serviceName)) {
            Map serviceChatMap = activeBotChats.get(serviceName);
            serviceChatMap.put(sdpUserID, chatID);
            activeBotChats.put(serviceName, serviceChatMap);
        } else {
            Map<Long,Long> serviceChatMap = Collections.synchronizedMap(new LRUMap(1000));
            serviceChatMap.put(sdpUserID, chatID);
            activeBotChats.put(serviceName,serviceChatMap);
        }
    }

    public void removeBotChat(Long userID, String serviceName) {
        Map<Long,Long> serviceMap = activeBotChats.get(serviceName);
        if(serviceMap != null) {
            serviceMap.remove(userID);
            // The same map object is put back under the service name; the removal has already
            // changed it in place.
            activeBotChats.put(serviceName, serviceMap);
        }
    }

    public void sendMessageToExtApplication(Long userID, String message, Long chatID, JSONObject chatObj) throws Exception {
        // The service name comes from the chat's service map, so chats that have no such map (null
        // `chatMap`) are not forwarded.
        HashMap chatMap = ChatUtil.getInstance().getServiceChatMap(chatID);
        String serviceName = null;
        if(chatMap != null){
            serviceName = (String)chatMap.get("serviceName");
        }
        JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);
        // A message is sent only if the service exists and its `isEnabled` flag is true, and only
        // msTeams has a sender.
        if(serviceObject != null && serviceObject.optBoolean("isEnabled", false)) {
            if("msTeams".equals(serviceName)) {
                MicrosoftTeamsHandler.getInstance().sendChatMessage(userID, message, chatObj);
            }
        }
    }

    public void toggleBotCommand(Long botCommandID, boolean isEnabled) throws Exception{
        // The `ISENABLED` flag is updated directly in the `BotCommands` table row whose ID matches
        // `botCommandID`.
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("BotCommands");
        updateQuery.setCriteria(new Criteria(new Column("BotCommands","BOTCOMMANDID"), botCommandID, 0));
        updateQuery.setUpdateColumn("ISENABLED", isEnabled);
        ResourcesUtil.getInstance().update(updateQuery);
    }
}
